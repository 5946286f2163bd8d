/*
 * Runs store purchases through libActivity against Store, answering the store's buy screen the way
 * Android would. It checks prices, the support flag and the results reported to the engine.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talrolio.engine.stubs.EngineStub;
import com.talrolio.engine.stubs.Store;

import org.junit.Test;

public class PurchaseManagerTest extends EngineTest
{
    /** Not a key of this app's: no purchase can verify against it. */
    static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";

    /** The store's buy screen answers, and Android hands its result back. */
    void answerBuyScreen() throws Exception {
        // Takes the buy screen's intent, lets Store.answer fill in the data and choose the result
        // code, then hands both back; settle() lets the result reach the engine.
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        shadowOf(activity).receiveResult(buy, Store.answer(buy, data), data);
        settle();
    }

    @Test
    public void pricesOfTheListedProducts() {
        Store.addProduct("gems", "$0.99");
        libActivity.purchaseAddItemToList("gems");
        // Before purchaseStart the store is unsupported and the query fails, even though gems is
        // already listed.
        assertFalse(libActivity.purchaseIsSupported());
        assertFalse(libActivity.purchaseQueryItemListDetails());
        libActivity.purchaseStart("user", KEY);
        assertTrue(libActivity.purchaseIsSupported());
        libActivity.purchaseAddItemToList("coins");
        assertTrue(libActivity.purchaseQueryItemListDetails());
        assertEquals("$0.99", libActivity.purchaseGetItemPrice("gems"));
        // A product that the store does not know has an empty price.
        assertEquals("", libActivity.purchaseGetItemPrice("coins"));
        libActivity.purchaseClearItemList();
        // An empty list makes the query fail.
        assertFalse(libActivity.purchaseQueryItemListDetails());
    }

    @Test
    public void unpaidOrUnverifiedPurchasesAreNotBought() throws Exception {
        libActivity.purchaseStart("user", KEY);
        libActivity.purchaseItem("gems");
        answerBuyScreen();
        Store.markPaid("gems", "c2lnbmF0dXJl");
        libActivity.purchaseItem("gems");
        answerBuyScreen();
        libActivity.purchaseRestoreMissingPurchases();
        settle();
        // Two false results: the first buy is unpaid, and the second is paid but its signature
        // cannot verify against KEY. The restore adds no line.
        assertArrayEquals(new String[] { "purchase gems false", "purchase gems false" }, EngineStub.events.toArray());
        // Request code 1 with null data is not handled and returns false.
        assertFalse(libActivity.purchaseManager_.onActivityResult(1, Activity.RESULT_OK, null));
    }
}
