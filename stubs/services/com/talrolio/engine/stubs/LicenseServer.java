/*
 * Stand-in for the app store's licence server, which is not rebuilt here. It always refuses: no
 * app is licensed to any user through it.
 */
package com.talrolio.engine.stubs;

import android.os.Handler;
import android.os.Looper;

public class LicenseServer
{
    public interface Callback
    {
        void allow(String signedData, String signature);
        void dontAllow();
        void error();
    }

    /** Answers later, on the main thread, as a server would. */
    public void check(String packageName, String userName, final Callback callback) {
        // Ignores its arguments and always refuses, unlike a real licence check.
        new Handler(Looper.getMainLooper()).post(callback::dontAllow);
    }
}
