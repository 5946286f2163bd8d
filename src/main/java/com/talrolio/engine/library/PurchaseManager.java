/*
 * Works through one Store connection opened in start: item ids are gathered in items_, their
 * prices fetched into prices_, and a purchase opens the store's buy screen, whose result comes
 * back through onActivityResult. A purchase is reported as bought only when the screen succeeded,
 * its data names the pending item and the signature verifies with the stored key;
 * restoreMissingPurchases reports again every owned item that verifies. Reports go to the engine
 * on the render thread, and verify is shared with LicenseManager.
 */
package com.talrolio.engine.library;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.talrolio.engine.stubs.Store;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app purchases through the app store. Only a purchase whose signed data verifies against the
 * app's public key is reported to the engine as bought.
 */
public class PurchaseManager
{
    private static final String TAG = "engine_library";
    static final int REQUEST_CODE = 0x5EED;

    private final Activity activity_;
    private final libActivity lib_;
    private Store store_;
    private String publicKey_;
    /**
     * The item whose buy screen is open; checked against the result and cleared after it.
     */
    private String pendingId_;
    private final List<String> items_ = new ArrayList<>();
    private final Map<String, String> prices_ = new HashMap<>();

    public PurchaseManager(Activity activity, libActivity lib) { activity_ = activity; lib_ = lib; }

    public void start(String userName, String base64PublicKey) {
        publicKey_ = base64PublicKey;
        store_ = new Store();
        // A failed connection leaves store_ null, which every other call treats as no purchasing
        // at all.
        if (!store_.connect()) store_ = null;
    }

    public void close() { if (store_ != null) store_.disconnect(); store_ = null; }
    public boolean isPurchaseSupported() { return store_ != null; }
    public void addItemToList(String id) { items_.add(id); }
    public void clearItemList() { items_.clear(); }

    public boolean queryItemListDetails() {
        if (store_ == null || items_.isEmpty()) return false;
        // Fetched prices add to any fetched before; nothing is cleared here.
        prices_.putAll(store_.prices(items_));
        return true;
    }

    /**
     * An id that is unknown or not yet fetched gives an empty string.
     */
    public String getItemPrice(String id) { String price = prices_.get(id); return price != null ? price : ""; }

    public void purchase(String id) {
        if (store_ == null) return;
        pendingId_ = id;
        activity_.startActivityForResult(store_.buyIntent(id), REQUEST_CODE);
    }

    /** Takes the buy screen's result alone. */
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != REQUEST_CODE) return false;
        // With "coins" pending, data "coins" and a good signature, it counts as bought;
        // RESULT_CANCELED, a missing intent or data naming another item is reported as not bought.
        boolean bought = responseCode == Activity.RESULT_OK && intent != null && pendingId_ != null
                && pendingId_.equals(intent.getStringExtra("data")) && verify(publicKey_, intent.getStringExtra("data"), intent.getStringExtra("signature"));
        report(pendingId_, bought);
        pendingId_ = null;
        // Returns true for this request code whether or not the purchase went through, so the
        // caller knows the result was taken.
        return true;
    }

    public void consumeItem(String id) { if (store_ != null) store_.consume(id); }

    public void restoreMissingPurchases() {
        if (store_ == null) return;
        // Each owned entry holds the data and its signature, and the data is reported as the item
        // id.
        for (String[] owned : store_.owned()) if (verify(publicKey_, owned[0], owned[1])) report(owned[0], true);
    }

    private void report(final String id, final boolean bought) {
        Log.i(TAG, "purchase " + id + (bought ? " bought" : " not bought"));
        lib_.runOnRenderThread(() -> nativePurchaseResult(id, bought));
    }

    /** Whether the signature is the RSA SHA-1 one of the data under the key; anything missing or malformed is not. */
    static boolean verify(String base64PublicKey, String data, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is Base64 of X.509 public key bytes; a bad key, null data or bad Base64
            // throws into the catch and gives false.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.v(TAG, "signature does not verify " + e);
            return false;
        }
    }

    private static native void nativePurchaseResult(String id, boolean bought);
}
