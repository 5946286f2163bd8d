/*
 * Stand-in for the ad network, which is not rebuilt here. An ad is a plain view that names its
 * unit; a request loads at once, unless a test's own call makes requests fail.
 */
package com.talrolio.engine.stubs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdNetwork
{
    public static volatile boolean failRequests;

    public interface Listener { void closed(boolean watchedToEnd); }

    public static Ad load(Context context, String unitId) { return failRequests ? null : new Ad(context, unitId); }

    public static class Ad extends TextView
    {
        private Listener listener_;

        Ad(Context context, String unitId) {
            super(context);
            setText("Ad " + unitId);
            setTextColor(Color.WHITE);
            setBackgroundColor(Color.rgb(0x20, 0x50, 0xA0));
            setGravity(Gravity.CENTER);
            setOnClickListener(v -> close(false));
        }

        public void setListener(Listener listener) { listener_ = listener; }

        /** The ad ends: watched to the end, or closed before. */
        public void close(boolean watchedToEnd) { if (listener_ != null) listener_.closed(watchedToEnd); listener_ = null; }
    }
}
