/*
 * Starts one licence check and keeps its outcome in failed_, which the engine reads through
 * hasLicenseFailed. A grant counts only if its signed data verifies with PurchaseManager.verify
 * against the given key, a refusal fails, and an unreachable server leaves the flag as it was.
 * After close, answers that arrive late are ignored.
 */
package com.talrolio.engine.library;

import android.app.Activity;
import android.util.Log;

import com.talrolio.engine.stubs.LicenseServer;

/**
 * Asks the licence server whether this app is licensed to the user. A refusal, or an answer whose
 * signature does not verify against the app's key, fails the licence; no answer leaves it unfailed.
 */
public class LicenseManager
{
    private static final String TAG = "engine_library";

    private final Activity activity_;
    /**
     * Volatile, since the server's callback may set them on a thread other than the one that reads
     * them.
     */
    private volatile boolean failed_, closed_;

    public LicenseManager(Activity activity, libActivity lib) { activity_ = activity; }

    public void start(String userName, final String base64PublicKey) {
        new LicenseServer().check(activity_.getPackageName(), userName, new LicenseServer.Callback() {
            // verify gives true for a good signature, so its result is negated into the failed
            // flag.
            public void allow(String signedData, String signature) { answer(!PurchaseManager.verify(base64PublicKey, signedData, signature)); }
            public void dontAllow() { answer(true); }
            // An error leaves failed_ as it was: false unless an earlier answer failed.
            public void error() { Log.i(TAG, "licence server not reached"); }
        });
    }

    private void answer(boolean failed) { if (!closed_) { Log.i(TAG, "licence " + (failed ? "failed" : "ok")); failed_ = failed; } }

    public boolean hasLicenseFailed() { return failed_; }
    public void close() { closed_ = true; }
}
