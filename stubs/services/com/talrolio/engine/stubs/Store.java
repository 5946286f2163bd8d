/*
 * Stand-in for the app store's in-app billing, which is not rebuilt here. It answers unpaid: it
 * knows no product and sells nothing, unless a test's own call adds a product with its price or
 * marks a purchase paid, with the signature that the test gives.
 */
package com.talrolio.engine.stubs;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store
{
    private static final Map<String, String> prices_ = new HashMap<>();
    private static final Map<String, String> owned_ = new LinkedHashMap<>(); // product -> signature

    /** A test's own calls. */
    public static void addProduct(String id, String price) { prices_.put(id, price); }
    public static void markPaid(String id, String signature) { owned_.put(id, signature); }
    public static void reset() { prices_.clear(); owned_.clear(); }

    /** The buy screen's answer: the product's signed data and signature when it is paid, else cancelled. */
    public static int answer(Intent buyIntent, Intent data) {
        String id = buyIntent.getStringExtra("id");
        if (!owned_.containsKey(id)) return Activity.RESULT_CANCELED;
        // The signed data is the bare product id and the signature is whatever the test gave to
        // markPaid, so it is signed by no store key, unlike a real purchase.
        data.putExtra("data", id).putExtra("signature", owned_.get(id));
        return Activity.RESULT_OK;
    }

    private boolean connected_;

    public boolean connect() { return connected_ = true; }
    public void disconnect() { connected_ = false; }

    public Map<String, String> prices(List<String> ids) {
        Map<String, String> found = new HashMap<>();
        for (String id : ids) if (connected_ && prices_.containsKey(id)) found.put(id, prices_.get(id));
        return found;
    }

    public Intent buyIntent(String id) { return new Intent("store.BUY").putExtra("id", id); }

    /** Each owned product as its signed data and signature. */
    public List<String[]> owned() {
        List<String[]> list = new ArrayList<>();
        for (Map.Entry<String, String> e : owned_.entrySet()) if (connected_) list.add(new String[] { e.getKey(), e.getValue() });
        return list;
    }

    public boolean consume(String id) { return connected_ && owned_.remove(id) != null; }
}
