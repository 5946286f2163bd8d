/*
 * Hosts a native game engine inside one Android activity and exposes static helpers that native
 * code calls for textures, files, audio, purchases, online services, adverts, dialogs and web
 * views. onCreate stores the instance in the static activity_, runs nativeInit, passes device
 * flags to native code, picks the orientation and builds the service managers. Most helpers then
 * read those statics and do nothing, or return a default, while the manager they need is null. The
 * GL surface and an overlay layout are created lazily on the first resume, and pausing and
 * resuming follow window focus as well as the lifecycle. View work is posted to the main thread
 * with runOnUiThread, and native callbacks that must run alongside the GL context go through
 * runOnRenderThread.
 */
package com.talrolio.engine.library;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class libActivity extends Activity
{
    private static final String TAG = "engine_library";

    /**
     * Seconds elapsed between the last two update calls. For example, calls 16 ms apart give
     * 0.016. The value is passed to the advert manager's tick.
     */
    protected float timePassed_;
    /**
     * Wall-clock millisecond stamp of the last update call, first seeded in onCreate.
     * sleepIfFrameCapped measures the current frame against it.
     */
    private long lastTimeCount_;
    /**
     * Target frames per second used by sleepIfFrameCapped. Zero or less disables the cap, and
     * onCreate resets it to 0.
     */
    private static int frameRateLock_;
    /**
     * Set by exitGame. The next update call sees it and finishes the activity, so quitting happens
     * on that call rather than at once.
     */
    private static boolean userRequestedQuit_;

    /**
     * Holds -1 until onCreate stores an ActivityInfo orientation constant. The lifecycle callbacks
     * reapply it only when it is 0 or more.
     */
    private static int requiredScreenOrientation_ = -1;

    /**
     * The live instance, set first in onCreate. Static helpers use it for context, assets, files
     * and the UI thread, so they depend on onCreate having run.
     */
    private static libActivity activity_;
    /**
     * Created by createGLViewIfNeeded on the first resume and cleared in onCreate and onDestroy.
     * Most helpers that touch it check for null, but the texture upload uses it directly.
     */
    private static EngineGLSurfaceView GLView_;
    private static BitmapFactory.Options bitmapOptionsNonPremult_;
    private static ProgressBar progressBar_;
    /**
     * Full-screen layout stacked over the GL view. The progress wheel and the web view are
     * attached to it.
     */
    static RelativeLayout matchParentLayout_;

    public static PurchaseManager purchaseManager_;
    static OnlineManager onlineManager_;
    private static AdvertManager advertManager_;
    static AudioSystem audioSystem_;
    static InputManager inputManager_;
    private static LicenseManager licenseManager_;
    /**
     * Non-null from the time startWebView's UI runnable creates it until endWebView destroys it.
     */
    static WebView webView_;

    /**
     * Set in onCreate when the device model matches, and read back through isAmazonStreambox.
     */
    private static boolean amazonStreambox_;

    private static boolean minimizeJavaCalls_; //when true, java functions do minimal work and return default values

    /**
     * Handler bound to the thread that constructs the activity, which is the main thread. It runs
     * the 500 ms UI update task.
     */
    private Handler              updateTimeHandler_      = new Handler();
    /**
     * Keeps the last focus state so that onResume can leave resuming to onWindowFocusChanged while
     * the window is unfocused.
     */
    private boolean windowHasFocus_ = true;
    /**
     * Created in setupOrientationCheck and disabled in onDestroy.
     */
    OrientationEventListener orientationListener_ = null;

    static {
        // Loaded once when the class is initialized, before any instance exists, so the native
        // methods declared below are bound by the time onCreate calls nativeInit. The two codec
        // libraries load ahead of the engine library.
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("game_ndk_library");
    }

    /**
     * Each advert helper forwards to the advert manager when one exists. Otherwise it does nothing
     * or reports false, so native code can call any of them at any point.
     */
    static void advertHideBanner() { if (advertManager_ != null) advertManager_.hideBanner(); }
    static boolean advertIsInterstitialLoaded() { return advertManager_ != null ? advertManager_.isInterstitialLoaded() : false; }
    static void advertPlayVideo(boolean shouldPlay) { if (advertManager_ != null) advertManager_.playVideo(shouldPlay); }
    static void advertRefreshBanner() { if (advertManager_ != null) advertManager_.refreshBanner(); }
    static void advertRequestInterstitial() { if (advertManager_ != null) advertManager_.requestInterstitial(); }
    static void advertSetBannerArea(float x, float y, float w, float h) { if (advertManager_ != null) { Log.i(TAG, "AdvertSetBannerArea"); advertManager_.setBannerArea(x, y, w, h); } }
    static void advertSetupBanners(String bannerId, String gameObjectName, boolean landscapeMode) { if (advertManager_ != null) { Log.i(TAG, "AdvertSetupBanners"); advertManager_.setupBanners(bannerId, gameObjectName, landscapeMode); } }
    static void advertSetupInterstitials(String interstitialId, String gameObjectName, String landscapeGameObjectName) { if (advertManager_ != null) advertManager_.setupInterstitials(interstitialId, gameObjectName, landscapeGameObjectName); }
    static void advertSetupVideos(String videoId, String gameObjectName) { if (advertManager_ != null) advertManager_.setupVideos(videoId, gameObjectName); }
    static void advertShowBanner() { if (advertManager_ != null) advertManager_.showBanner(); }
    static void advertShowInterstitial() { if (advertManager_ != null) advertManager_.showInterstitial(); }
    static void advertStopBanners() { if (advertManager_ != null) advertManager_.stopBanners(); }
    static void advertStopInterstitials() { if (advertManager_ != null) advertManager_.stopInterstitials(); }
    static void advertStopVideos() { if (advertManager_ != null) advertManager_.stopVideos(); }

    /**
     * Returns false straight away when the INTERNET permission is missing. Otherwise it connects
     * and opens the input stream on the calling thread, and any IOException along the way counts
     * as unreachable.
     */
    public static boolean canOpenFileAtURL(String sourcePathURL) {
        if (activity_.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            return false;

        URLConnection con = null;
        InputStream is = null;
        try {
            con = (new URL(sourcePathURL)).openConnection();
            con.connect();
            is = con.getInputStream();
            //is will not be null if you can open it
            is.close();
        } catch (IOException e) {
            //cannot open or connect
            return false;
        }

        return true;
    }

    /**
     * Both checks are true from API 11. isUsingGL2 also chooses the GL mode passed to
     * EngineGLSurfaceView in createGLViewIfNeeded.
     */
    public static boolean canPreserveGLcontext() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; }
    public static boolean canUseMipmaps() { return true; }
    public static boolean isUsingGL2() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; }

    /**
     * Decodes encoded image bytes and writes the width into dimensions[0] and the height into
     * dimensions[1]. It returns the texture handle the renderer produces, and it needs GLView_ to
     * exist, which only happens after a resume.
     */
    public static int convertLoadedTextureToGLTexture(int bytesPerPixel, byte[] srcPixelData, int dimensions[]) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(srcPixelData, 0, srcPixelData.length);

        dimensions[0] = bitmap.getWidth();
        dimensions[1] = bitmap.getHeight();
        return GLView_.GetRenderer().convertBitmapToGLTexture(bitmap);
    }

    /**
     * Decodes image bytes and hands the packed ARGB int pixels to native code instead of making a
     * GL texture. A zero-sized image returns false without calling native code.
     */
    public static boolean convertLoadedTextureToPixels(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int pixels[] = null;

        if (width <= 0 || height <= 0) {
            return false;
        }

        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The channel count only tells native code whether alpha matters. Each pixel int still
        // holds four bytes whatever the count.
        int numChannels = 3;
        if (bitmap.hasAlpha()) {
            numChannels = 4;
        }
        nativeTextureData(pixels, width, height, numChannels);

        return true;
    }

    /**
     * Renders the text in white on a transparent ARGB_8888 bitmap grown to power-of-two sides. It
     * then passes the raw bytes, the text size and the texture size to native code. Any exception
     * is logged and the method returns false.
     */
    public static boolean createTextureFromString(String text, String fontSlot, float fontSize) {
        try {
            Rect bounds = new Rect();
            Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Typeface font = Typeface.DEFAULT;
            // Only the slots "bold" and "serif" choose another face; any other value keeps the
            // default typeface.
            if (fontSlot.compareTo("bold") == 0) font = Typeface.DEFAULT_BOLD;
            else if (fontSlot.compareTo("serif") == 0) font = Typeface.SERIF;

            textPaint.setTypeface(font);
            textPaint.setTextSize(fontSize);
            textPaint.setAntiAlias(true);
            textPaint.setFilterBitmap(true);
            textPaint.setDither(true);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // Using bounds.right instead of the width keeps the gap between the origin and the
            // first glyph, because the text is drawn starting at x 0.
            final int texWidth = bounds.right;
            final int texHeight = bounds.height();
            // round the texture size up to a power of two, at least 8
            int safeTextureX = 8;
            // For example, a text box 37 wide and 12 high grows 8, 16, 32, 64 across and 8, 16
            // down, giving a 64 by 16 texture. A box 8 wide stays at 8 because the loop needs
            // strictly larger text.
            while (texWidth > safeTextureX) { safeTextureX *= 2; }
            int safeTextureY = 8;
            while (texHeight > safeTextureY) { safeTextureY *= 2; }

            Bitmap bitmap = Bitmap.createBitmap(safeTextureX, safeTextureY, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // bounds.top is negative above the baseline, so drawing at -bounds.top puts the top of
            // the tallest glyph on row 0.
            int baselineY = -bounds.top;
            canvas.drawText(text, 0, baselineY, textPaint);

            // Each ARGB_8888 pixel takes four bytes, so the 64 by 16 example needs 4096 bytes,
            // which is exactly what copyPixelsToBuffer fills.
            ByteBuffer buffer = ByteBuffer.allocate(safeTextureX * safeTextureY * 4);

            bitmap.copyPixelsToBuffer(buffer);

            // The bitmap is released once its pixels are in the buffer, since only the buffer's
            // array goes to native code.
            bitmap.recycle();

            return nativeTextureFromStringCallback(buffer.array(), texWidth, texHeight, safeTextureX, safeTextureY);
        }

        catch (Exception e) {
            Log.e(TAG, "getStringTexture failed.\n" + e.toString());
        }

        return false;
    }

    /**
     * Deletes a file from the app's private files directory, the same place openPlayerDataAsset
     * reads from and savePlayerDataAsset writes to. It returns false when the file is absent or
     * cannot be removed.
     */
    public static boolean deletePlayerDataAsset(String name) {
        return activity_.deleteFile(name);
    }

    public static boolean enableVisualizer(boolean enable) { return audioSystem_ != null ? audioSystem_.enableVisualizer(enable) : false; }
    /**
     * Runs on the UI thread, where views may be changed. Removing, destroying and nulling the view
     * in that order lets a later startWebView create a fresh one.
     */
    public static void endWebView() {
        activity_.runOnUiThread(new Runnable() { public void run() {
            if (webView_ != null) {
                if (matchParentLayout_ != null) {
                   matchParentLayout_.removeView(webView_);
                }
                webView_.destroy();
                webView_ = null;
            }
        }});
    }
    /**
     * This only raises the flag; update finishes the activity on its next call.
     */
    public static void exitGame() { Log.i(TAG, "Exiting game"); userRequestedQuit_ = true; }

    /**
     * Reports the memory currently available in whole megabytes. For example, 1,610,612,736 bytes
     * divided by 1,048,576 gives 1536. The clamp keeps the cast to int within range. Minimal mode
     * returns 0.
     */
    public static int getAvailableMemory() {
        if (!minimizeJavaCalls_) {
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) activity_.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long memSizeMegabytes = mi.availMem / 0x100000L;
            return (int)Math.min(Integer.MAX_VALUE, memSizeMegabytes);
        }

        return 0;
    }

    /**
     * Two-letter country code of the default locale, which can be empty. Minimal mode returns an
     * empty string.
     */
    public static String getCountryString() {
        if (!minimizeJavaCalls_) {
            Log.v(TAG, "User country = " + Locale.getDefault().getCountry());
            return Locale.getDefault().getCountry();
        }

        return "";
    }

    /**
     * The day of the month counts from 1, and minimal mode returns 0.
     */
    static int getCurrentDayOfMonth() { if (!minimizeJavaCalls_) return Calendar.getInstance().get(Calendar.DATE); else return 0; }
    /**
     * Calendar months count from 0 for January, so this value is zero-based.
     */
    static int getCurrentMonth() { if (!minimizeJavaCalls_) return Calendar.getInstance().get(Calendar.MONTH); else return 0; }
    /**
     * Counts years from 1900 rather than returning the full year.
     */
    static int getCurrentYear() { if (!minimizeJavaCalls_) return Calendar.getInstance().get(Calendar.YEAR) - 1900; else return 0; }

    /**
     * Three-letter ISO language code of the default locale, such as "eng". Minimal mode returns an
     * empty string.
     */
    public static String getLanguageString() {
        if (!minimizeJavaCalls_) {
            Log.v(TAG, "User Language = " + Locale.getDefault().getISO3Language());
            return Locale.getDefault().getISO3Language();
        }

        return "";
    }

    /**
     * Seconds since the epoch, the unit that readableDateFromTimeStamp expects back.
     */
    static long getTimeStamp() { return System.currentTimeMillis() / 1000; }
    /**
     * Without a license manager, no failure is ever reported.
     */
    public static boolean hasLicenseFailed() { if (licenseManager_ != null) return licenseManager_.hasLicenseFailed(); else return false; }

    /**
     * A lookup that throws NameNotFoundException means the package is absent; any lookup that
     * returns counts as installed.
     */
    public static boolean isAppInstalled(String packageName) {
        PackageManager pm = activity_.getPackageManager();
        boolean app_installed = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Defaults to true when there is no online manager, whereas the online queries below default
     * to false or "null".
     */
    public static boolean isNetworkAvailable() { if (onlineManager_ != null) return onlineManager_.isNetworkAvailable(); else return true; }
    public static boolean isXperia() { if (!minimizeJavaCalls_) return InputManager.isXperia(); else return false; }

    /**
     * Builds and shows a three-button dialog on the UI thread. The options map to the negative,
     * neutral and positive buttons, and the choice reaches native code as 0, 1 or 2 on the render
     * thread.
     */
    public static void launchAlertWithThreeOptions(final String title, final String message, final String option1, final String option2, final String option3) {
        activity_.runOnUiThread(new Runnable() {
            public void run() {
                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_);

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle(title);
                builder.setMessage(message);

                final DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                       //'which' is the button constant: negative -2, neutral -3, positive -1
                       dialog.cancel();
                       // The click arrives on the UI thread, so the native callback is queued on
                       // the GL thread. While GLView_ is null, runOnRenderThread does not queue
                       // it.
                       activity_.runOnRenderThread(new Runnable() {
                           public void run() {
                               // option1 sits on the negative button, so 0 means option1, 1 means
                               // option2 and 2 means option3.
                               if (which == DialogInterface.BUTTON_NEGATIVE) nativeHandleAlertOption(0);
                               else if (which == DialogInterface.BUTTON_NEUTRAL) nativeHandleAlertOption(1);
                               else if (which == DialogInterface.BUTTON_POSITIVE) nativeHandleAlertOption(2);

                           }});
                       }
                };

                builder.setNegativeButton(option1, alertClickListener);
                builder.setNeutralButton(option2, alertClickListener);
                builder.setPositiveButton(option3, alertClickListener);

                builder.show();

            }
        });
    }

    public static void licenseStart(String userName, String base64PublicKey) { if (licenseManager_ != null) licenseManager_.start(userName, base64PublicKey); }

    /**
     * The music, sound, voice and video helpers all forward to the audio system. While it is
     * absent they return false, 0 or nothing.
     */
    public static void musicPause() { if (audioSystem_ != null) audioSystem_.musicPause(); }
    public static boolean musicPlay(String path, boolean repeat) { return audioSystem_ != null ? audioSystem_.musicPlay(path, repeat) : false; }
    public static void musicResume() { if (audioSystem_ != null) audioSystem_.musicResume(); }
    public static void musicStop() { if (audioSystem_ != null) audioSystem_.musicStop(); }
    public static void musicVolume(float value) { if (audioSystem_ != null) audioSystem_.musicVolume(value); }

    /**
     * Native entry points from game_ndk_library. The instance methods act through this activity,
     * and the static ones can be called from the static helpers.
     */
    private native boolean nativeDoesPreferLandscape();
    private static native void nativeHandleAlertOption(int option);
    private native boolean nativeHandleBack();
    private native boolean nativeHandleMenu();

    /**
     * Receives the whole contents of a file or asset read by openAsset or openPlayerDataAsset,
     * together with its byte count.
     */
    public static native void nativeIFStream(byte[] data, int size);

    private native void nativeInit();
    private native void nativeQuitFromJava();
    /**
     * savePlayerDataAsset calls nativeOFStreamSize first and then has nativeOFStreamRead fill an
     * array of exactly that size.
     */
    public static native void nativeOFStreamRead(byte[] data);
    public static native int nativeOFStreamSize();
    private native void nativePassFlags(String flags);
    private native void nativeSetOrientationDegrees(int rot);
    /**
     * Called by convertLoadedTextureToPixels with ARGB ints in row order, width times height of
     * them.
     */
    public static native void nativeTextureData(int[] data, int width, int height, int numChannels);
    /**
     * Called by createTextureFromString with the text's measured size and the padded power-of-two
     * texture size.
     */
    public static native boolean nativeTextureFromStringCallback(byte[] data, int fontWidth, int fontHeight, int textureWidth, int textureHeight);

    public static boolean onlineAnyExternalCloudChanges() { return onlineManager_ != null ? onlineManager_.anyExternalCloudChanges() : false; }
    public static boolean onlineAreLeaderboardsAchievementsSupported() { return onlineManager_ != null ? onlineManager_.areLeaderboardsAchievementsSupported() : false; }
    public static void onlineAskUserToAcceptProviderTerms() { if (onlineManager_ != null) onlineManager_.askUserToAcceptProviderTerms(); }
    /**
     * With no online manager, these two return the string "null" rather than a null reference.
     */
    public static String onlineGetCurrentLeaderboardsAchievementsProvider() { return onlineManager_ != null ? onlineManager_.getCurrentLeaderboardsAchievementsProvider() : "null"; }
    public static String onlineGetSignedInUsername() { return onlineManager_ != null ? onlineManager_.getSignedInUsername() : "null"; }
    public static boolean onlineHasUserAcceptedProviderTerms() { return onlineManager_ != null ? onlineManager_.hasUserAcceptedProviderTerms() : false; }
    public static boolean onlineIsSignedIn() { return onlineManager_ != null ? onlineManager_.isSignedIn() : false; }
    /**
     * The manager is always asked with its extra flag set to true, and saveToCloud below does the
     * same.
     */
    public static boolean onlineLoadFromCloud(String saveName) { return onlineManager_ != null ? onlineManager_.loadFromCloud(saveName, true) : false; }
    public static void onlinePreferAchievementNotificationsAtBottom() { if (onlineManager_ != null) onlineManager_.preferAchievementNotificationsAtBottom(); }
    public static void onlinePreferAchievementNotificationsAtTop() { if (onlineManager_ != null) onlineManager_.preferAchievementNotificationsAtTop(); }
    public static void onlineRetrieveLeaderboardScoresAroundPlayer(String leaderboardId, int numberScores, boolean prefetch, boolean friends, int tabMode) { if (onlineManager_ != null) onlineManager_.retrieveLeaderboardScoresAroundPlayer(leaderboardId, numberScores, prefetch, friends, tabMode); }
    public static void onlineRetrieveLeaderboardTopScores(String leaderboardId, int numberScores, boolean prefetch, boolean friends, int tabMode) { if (onlineManager_ != null) onlineManager_.retrieveLeaderboardTopScores(leaderboardId, numberScores, prefetch, friends, tabMode); }
    public static void onlineSaveToCloud(String saveName, String metadata, String saveData) { if (onlineManager_ != null) onlineManager_.saveToCloud(saveName, metadata, saveData, true); }
    public static void onlineSetLeaderboardScore(String leaderboardId, int score) { if (onlineManager_ != null) onlineManager_.setLeaderboardScore(leaderboardId, score); }
    public static void onlineSetSignInMessages(String signInMessage, String signingInMessage, String signOutMessage) { if (onlineManager_ != null) onlineManager_.setSignInMessages(signInMessage, signingInMessage, signOutMessage); }
    public static void onlineSetupLeaderboardsAchievements(String provider) { if (onlineManager_ != null) onlineManager_.start(provider); }
    public static void onlineShowAchievements() { if (onlineManager_ != null) onlineManager_.showAchievements(); }
    public static void onlineShowLeaderboard(String leaderboardId) { if (onlineManager_ != null) onlineManager_.showLeaderboard(leaderboardId); }
    public static void onlineShowLeaderboards() { if (onlineManager_ != null) onlineManager_.showLeaderboards(); }
    public static void onlineSignIn(boolean interactive) { if (onlineManager_ != null) onlineManager_.signIn(interactive); }
    public static void onlineSignOut() { if (onlineManager_ != null) onlineManager_.signOut(); }
    public static void onlineUnlockAchievement(String achievementKey) { if (onlineManager_ != null) onlineManager_.unlockAchievement(achievementKey); }

    /**
     * Reads a bundled asset whole into one array, sized by available(), and passes it to
     * nativeIFStream. Try-with-resources closes the stream on success and on failure, and any
     * IOException falls through to the logged false return.
     */
    public static boolean openAsset(String assetPath) {
        AssetManager assetManager = activity_.getAssets();

        try (InputStream is = assetManager.open(assetPath)) {
            int size = is.available();
            byte[] bytes = new byte[size];
            new DataInputStream(is).readFully(bytes);

            nativeIFStream(bytes, size);

            return true;
        }

        catch (IOException e) {
        }

        Log.v(TAG, "openAsset fail " + assetPath);
        return false;
    }

    /**
     * Performs the same read as openAsset but from the app's private files directory. Failure
     * returns false without logging.
     */
    public static boolean openPlayerDataAsset(String fileName) {
        try (FileInputStream is = activity_.openFileInput(fileName)) {
            int size = is.available();
            byte[] bytes = new byte[size];
            new DataInputStream(is).readFully(bytes);

            nativeIFStream(bytes, size);
            return true;
        }

        catch (IOException e) {
        }

        return false;
    }

    /**
     * Starts an ACTION_VIEW intent for the URL on the UI thread, and the system picks the app that
     * handles it. Minimal mode does nothing.
     */
    public static void openURL(final String url) {
        if (!minimizeJavaCalls_) {
            activity_.runOnUiThread(new Runnable() {
                public void run() {
                    Log.i(TAG, "Opening URL " + url);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity_.startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * The purchase helpers forward to the purchase manager. While it is absent they do nothing or
     * return an empty price or false.
     */
    public static void purchaseAddItemToList(String productIdentifier) {
        if (purchaseManager_ != null) purchaseManager_.addItemToList(productIdentifier);
    }

    public static void purchaseClearItemList() {
        if (purchaseManager_ != null) purchaseManager_.clearItemList();
    }

    public static void purchaseConsumeItem(String identifier) {
        if (purchaseManager_ != null) purchaseManager_.consumeItem(identifier);
    }

    public static String purchaseGetItemPrice(String productIdentifier) {
        if (purchaseManager_ != null)
            return purchaseManager_.getItemPrice(productIdentifier);
        else return "";
    }

    public static boolean purchaseIsSupported() {
        if (purchaseManager_ != null) {
            return purchaseManager_.isPurchaseSupported();
        }
        else return false;
    }

    public static void purchaseItem(String productIdentifier) {
        if (purchaseManager_ != null) purchaseManager_.purchase(productIdentifier);
    }

    public static boolean purchaseQueryItemListDetails() {
        if (purchaseManager_ != null) {
            return purchaseManager_.queryItemListDetails();
        }

        return false;
    }

    public static void purchaseRestoreMissingPurchases() {
        if (purchaseManager_ != null) {
            purchaseManager_.restoreMissingPurchases();
        }
    }

    public static void purchaseStart(String userName, String base64PublicKey) {
        if (purchaseManager_ != null) purchaseManager_.start(userName, base64PublicKey);
    }

    /**
     * Reads the URL line by line and appends a space after each line, so "a" and "b" on two lines
     * give "a b ". An error while reading keeps what was gathered so far, and failing to open the
     * URL returns an empty string.
     */
    public static String readStringFromFileAtURL(String sourcePathURL) {
        String contents = new String();

        URL url = null;
        try {
            url = new URL(sourcePathURL);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                String str;

                while ((str = in.readLine()) != null) {
                    contents = contents + str;
                    contents = contents + " "; //append a space
                }
            } catch (IOException e) {
                //do nothing
            } finally {
                in.close();
            }

        } catch (IOException e1) {
            //do nothing
        }

        return contents;
    }

    /**
     * Current date and time in the default locale's date-time style. Minimal mode returns an empty
     * string.
     */
    static String readableCurrentDate() {
        String time = "";

        if (!minimizeJavaCalls_) {
            time = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        }

        return time;
    }

    /**
     * Takes seconds, as from getTimeStamp, and multiplies by 1000 because Calendar works in
     * milliseconds. For example, 60 formats as one minute past the epoch in the device time zone.
     * Errors and minimal mode give an empty string.
     */
    static String readableDateFromTimeStamp(long timeStamp) {
        String date = "";

        if (!minimizeJavaCalls_) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timeStamp * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, HH:mm:ss");
                date = sdf.format(cal.getTime());
            } catch (Exception e) {
            }
        }

        return date;
    }

    /**
     * The paths are used as given, and both files are marked writable before the rename. It
     * returns the result of renameTo, or false in minimal mode.
     */
    public static boolean renamePlayerDataAsset(String oldName, String newName) {
        if (!minimizeJavaCalls_) {
            Log.v(TAG, "renamePlayerDataAsset " + oldName + " " + newName);
            File from = new File(oldName);
            from.setWritable(true);
            File to = new File(newName);
            to.setWritable(true);
            return from.renameTo(to);

        }

        return false;
    }

    /**
     * Pulls the pending output buffer from native code and writes it to a private file, replacing
     * any earlier contents. When native code reports size 0, nothing is written but true is still
     * returned. An IOException is logged and returns false.
     */
    public static boolean savePlayerDataAsset(String fileName) {
        try {
            int size = nativeOFStreamSize();
            if (size > 0) {
                byte[] bytes = new byte[size];
                nativeOFStreamRead(bytes);

                FileOutputStream outputStream;

                outputStream = activity_.openFileOutput(fileName, Context.MODE_PRIVATE);

                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
            }

            return true;
        }

        catch (IOException e) {
        }

        Log.v(TAG, "savePlayerDataAsset fail");
        return false;
    }

    /**
     * A value of 0 removes the cap; sleepIfFrameCapped reads it.
     */
    public static void setFrameRateLock(int fps) { frameRateLock_ = fps; }

    /**
     * Offers plain text, with a subject, through the system share chooser on the UI thread.
     */
    public static void shareText(final String subject, final String text) {
        activity_.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "Sharing " + text);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                activity_.startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });
    }

    /**
     * True below API 21. The audio system is left to act on the answer.
     */
    public static boolean shouldUseSoundPoolForSounds() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP; }

    /**
     * Both branches post to the UI thread. Showing adds one indeterminate 150 by 150 pixel
     * spinner, centred in the overlay, only when none exists and the overlay is ready. Hiding
     * removes it and clears the field, so the next show builds a new one.
     */
    public static void showProgressWheel(boolean show) {
        if (show) {
            activity_.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBar_ == null && matchParentLayout_ != null) {
                        progressBar_ = new ProgressBar(activity_, null, android.R.attr.progressBarStyleLarge);
                        progressBar_.setIndeterminate(true);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(150, 150);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        matchParentLayout_.addView(progressBar_, lp);
                    }
                }
            });
        }

        else {
            activity_.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBar_ != null) {
                        if (matchParentLayout_ != null) {
                            matchParentLayout_.removeView(progressBar_);
                        }
                        progressBar_ = null;
                    }
                }
            });
        }
    }

    public static int soundLoad(String path, int id) { return audioSystem_ != null ? audioSystem_.soundLoad(path, id) : 0; }
    public static int soundPlay(int id, float volume, float pan) { return audioSystem_ != null ? audioSystem_.soundPlay(id, volume, pan) : 0; }
    public static void soundStop(int id) { if (audioSystem_ != null) audioSystem_.soundStop(id); }
    public static void soundUnload(int id) { if (audioSystem_ != null) audioSystem_.soundUnload(id); }
    public static void soundVolume(int streamId, float volume) { if (audioSystem_ != null) audioSystem_.soundVolume(streamId, volume); }

    /**
     * Creates a WebView in the overlay on the UI thread, and does nothing before the overlay
     * exists. The four floats are truncated to ints and used as left, top, right and bottom
     * margins on a match-parent view, so w and h act as distances from the right and bottom edges.
     */
    public static void startWebView(final String url, final float x, final float y, final float w, final float h) {
        activity_.runOnUiThread(new Runnable() {
            public void run() {
                if (matchParentLayout_ != null) {
                    webView_ = new WebView(activity_);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.setMargins((int) x, (int) y, (int) w, (int) h);
                    matchParentLayout_.addView(webView_, lp);
                    // Sets the initial zoom to 85 percent.
                    webView_.setInitialScale(85);
                    webView_.loadUrl(url);
                    // Loading the link in the same view and returning true keeps navigation inside
                    // the embedded view instead of handing it to another app.
                    webView_.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                }
            }
        });
    }

    public static void systemChangeToFullscreenImmersive() { if (GLView_ != null) GLView_.changeToFullscreenImmersive(); }
    public static void systemUILowProfile(boolean lowProfile) { if (GLView_ != null) GLView_.setDimUI(lowProfile); }

    /**
     * The telemetry entry points accept calls and do nothing with them.
     */
    public static void telemetryEvent(String eventID) {
    }

    public static void telemetryEventKeyValue(String eventID, String keyName, String keyValue) {
    }

    public static void telemetryStart(String ranch) {
    }

    public static boolean videoPlay(String path) {
        if (audioSystem_ != null) {
            return audioSystem_.videoPlay(path);
        }
        else return false;
    }

    public static void voicePause() { if (audioSystem_ != null) audioSystem_.voicePause(); }
    public static boolean voicePlay(String path, boolean loop) { return audioSystem_ != null ? audioSystem_.voicePlay(path, loop) : false; }
    public static void voiceResume() { if (audioSystem_ != null) audioSystem_.voiceResume(); }
    public static void voiceStop() { if (audioSystem_ != null) audioSystem_.voiceStop(); }
    public static void voiceVolume(float value) { if (audioSystem_ != null) audioSystem_.voiceVolume(value); }

    public static boolean xperiaAreXOkeysSwapped() { if (!minimizeJavaCalls_) return InputManager.xperiaAreXOkeysSwapped(); else return false; }

    /**
     * Runs on the first resume and builds nothing while GLView_ is already set. The GL view
     * becomes the content view, and a full-screen RelativeLayout is then added above it so other
     * views can be layered over the game.
     */
    void createGLViewIfNeeded() {
        if (GLView_ == null) {
            Log.i(TAG, "creating engingGLSurfaceView");
            GLView_ = new EngineGLSurfaceView(this, this, isUsingGL2());
            GLView_.setZOrderOnTop(false);
            this.setContentView(GLView_);

            matchParentLayout_ = new RelativeLayout(activity_);
            RelativeLayout.LayoutParams matchParentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            matchParentLayout_.setLayoutParams(matchParentParams);
            activity_.getWindow().addContentView(matchParentLayout_, matchParentParams);

            Log.i(TAG, "createGLViewIfNeeded completed");
        }
     }

    /**
     * Unlike the flag set by exitGame, this finishes the activity at once and also removes its
     * task.
     */
    public void exitGameFromJava() {
        Log.i(TAG, "Exiting game");

        this.finishAndRemoveTask();
    }

    RelativeLayout getRelativeParentLayout() { return matchParentLayout_; }
    EngineGLSurfaceView getSurfaceView() { return GLView_; }
    boolean isAmazonStreambox() { return amazonStreambox_; }

    /**
     * Shows a message that cannot be cancelled with back, so only its OK button dismisses it.
     */
    public void launchToast(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public native void nativeDone();

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // The purchase manager gets the result first, and the base class sees it only when
        // purchase code did not handle it. The online manager receives every result regardless.
        boolean handled = false;
        if (!handled && purchaseManager_ != null) { handled = purchaseManager_.onActivityResult(requestCode, responseCode, intent); }
        if (!handled) super.onActivityResult(requestCode, responseCode, intent);
        if (onlineManager_ != null) onlineManager_.onActivityResult(requestCode, responseCode, intent);
       }

    @Override
    public void onBackPressed() {
        // The advert manager may consume the back press first. Otherwise native code is asked, and
        // default back handling runs only when native code declines.
        if (advertManager_ != null && advertManager_.onBackPressed()) { }
        else { if (!nativeHandleBack()) super.onBackPressed(); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + getIntent() + " this=" + this);
        super.onCreate(savedInstanceState);
        // Set before anything else, because the managers and static helpers used below read
        // activity_.
        activity_ = this;
        userRequestedQuit_ = false;
        windowHasFocus_ = true;

        // Cleared so that the first resume builds a new GL view for this instance instead of
        // reusing one still held in the static field.
        GLView_ = null;
        // Seeds the frame timing so the first update measures from creation.
        lastTimeCount_ = System.currentTimeMillis();
        frameRateLock_ = 0;

        Log.i(TAG, "NativeInit");
        // Native initialization has to come before the flag and orientation calls below, which
        // also go into native code.
        nativeInit();
        Log.i(TAG, "NativeInitDone");

        Bundle extras = getIntent().getExtras();

        // An empty flag string is always sent first; the device check and the launch extras may
        // add more afterwards.
        nativePassFlags("");

        Log.v(TAG, "Model = " + Build.MODEL);
        Log.v(TAG, "SDK_INT = " + Build.VERSION.SDK_INT);
        // The model match takes precedence, so on these devices the ANDROID_FLAGS extra is not
        // read.
        if (Build.MODEL.contains("bueller") || Build.MODEL.contains("AFT")) {
            nativePassFlags("AMAZONSTREAMBOX_VERSION");
            amazonStreambox_ = true;
        }
        else if (extras != null) {
            String flags = extras.getString("ANDROID_FLAGS");
            if (flags != null) {
                nativePassFlags(flags);
            }
        }

        // Native code chooses the orientation: portrait unless it prefers landscape.
        requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (nativeDoesPreferLandscape()) {
            requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        // During creation the orientation is left unspecified. The pause, restart, resume and
        // focus callbacks lock it to the required value afterwards.
        if (requiredScreenOrientation_ >= 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        bitmapOptionsNonPremult_ = new BitmapFactory.Options();

        // Each manager gets the activity as both its context and its owner. The input manager is
        // set up right after construction, before the others are created.
        audioSystem_ = new AudioSystem(this, this);
        Log.i(TAG, "audioSystem created");
        inputManager_ = new InputManager(this, this);
        Log.i(TAG, "inputManager created");
        inputManager_.setup();
        purchaseManager_ = new PurchaseManager(this, this);
        Log.i(TAG, "purchaseManager created");
        onlineManager_ = new OnlineManager(this, this);
        Log.i(TAG, "onlineManager created");
        advertManager_ = new AdvertManager(this, this);
        Log.i(TAG, "advertManager created");
        licenseManager_ = new LicenseManager(this, this);
        Log.i(TAG, "licenseManager created");
        setupOrientationCheck();
        Log.i(TAG, "onCreate complete");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false stops the menu from showing, so a menu press that native code handles
        // shows no menu.
        return !nativeHandleMenu();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Sensor updates stop before nativeDone, so none are forwarded during or after native
        // shutdown.
        if (orientationListener_ != null) orientationListener_.disable();

        nativeDone();

        // Cleared after native shutdown so that the static helpers see no surface from this
        // instance.
        GLView_ = null;

        if (purchaseManager_ != null) purchaseManager_.close();
        if (onlineManager_ != null) onlineManager_.close();
        if (inputManager_ != null) inputManager_.close();
        if (licenseManager_ != null) licenseManager_.close();

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //so getIntent() returns the latest intent
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // Reasserts the locked orientation on every pause.
        if (requiredScreenOrientation_ >= 0) {
            Log.i(TAG, "setRequestedOrientation");
            setRequestedOrientation(requiredScreenOrientation_);
            Log.i(TAG, "after setRequestedOrientation");
        }

        // The managers pause before the game loop and the GL surface do.
        if (inputManager_ != null) inputManager_.pause();
        if (onlineManager_ != null) onlineManager_.pause();
        if (advertManager_ != null) advertManager_.pause();

        Log.i(TAG, "pausing from onPause");
    	pauseGameInternal();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (requiredScreenOrientation_ >= 0) {
            setRequestedOrientation(requiredScreenOrientation_);
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume ");
        super.onResume();
        if (requiredScreenOrientation_ >= 0) {
            setRequestedOrientation(requiredScreenOrientation_);
        }

        //only resume the game here if the window has focus; otherwise onWindowFocusChanged resumes it
        if (windowHasFocus_) {
            resumeGameInternal();
        }

        if (inputManager_ != null) inputManager_.resume();
        if (advertManager_ != null) advertManager_.resume();
        if (onlineManager_ != null) {
            onlineManager_.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Gaining focus locks the orientation and resumes the game. Losing focus pauses it even
        // while the activity itself stays resumed.
        if (hasFocus) {
            if (requiredScreenOrientation_ >= 0) {
                setRequestedOrientation(requiredScreenOrientation_);
            }

            resumeGameInternal();
        }

        else {
            Log.i(TAG, "pausing game from windowFocusChanged");
            pauseGameInternal();
        }

        // Stored last, so onResume's check reflects the newest focus state.
        windowHasFocus_ = hasFocus;
    }

    /**
     * Stops the 500 ms UI task and pauses the GL surface when one exists.
     */
    protected void pauseGameInternal() {
        Log.i(TAG, "pauseGameInternal");
        stopTimer();

        if (GLView_ != null) {
        	GLView_.onPause();
        }

        Log.i(TAG, "Finished pauseGameInternal");
    }

    /**
     * Creates the GL view on first use, resumes it and restarts the UI task. onResume and
     * onWindowFocusChanged can both call this during one return to the foreground.
     */
    protected void resumeGameInternal() {
        Log.i(TAG, "resumeGameInternal");
        createGLViewIfNeeded();

        if (GLView_ != null) {
            GLView_.onResume();
        }

        startTimer();
    }

    /**
     * Queues work on the GL thread; with no GL view, the runnable is not run at all.
     */
    public void runOnRenderThread(Runnable runnable) {
        if (GLView_ != null) {
            GLView_.queueEvent(runnable);
        }
    }

    /**
     * Listens to device rotation and forwards each known angle, 0 to 359 degrees, to native code
     * on the render thread, skipping ORIENTATION_UNKNOWN.
     */
    public void setupOrientationCheck()
    {
        orientationListener_ = new OrientationEventListener(this) {
            public void onOrientationChanged(final int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) runOnRenderThread(() -> nativeSetOrientationDegrees(degrees));
            }
        };
        orientationListener_.enable();
    }

    /**
     * Blocks the calling thread until one frame period has passed since the last update. At 30 fps
     * the period is 1000 / 30 = 33 ms, so if 10 ms have passed it waits 33 - 10 - 3 = 20 ms. An
     * interrupt ends the wait early.
     */
    public void sleepIfFrameCapped() {
        if (frameRateLock_ > 0) {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastTimeCount_;
            // This is integer division, so any lock above 1000 fps gives 0 ms and nothing sleeps.
            int millisecondsPerFrame = (1000 / frameRateLock_);
            if (diff < millisecondsPerFrame) {
                int timeToSleep = millisecondsPerFrame;
                timeToSleep -= (int)diff;
                timeToSleep = timeToSleep - 3; //compensate for a few ms over when sleeping

                if (timeToSleep > 0) {
                    long eventStartTime = currentTime;

                    // Sleeping in 1 ms slices and rereading the clock each time lets the wait end
                    // close to the target even when a single sleep overshoots.
                    while (currentTime < eventStartTime + timeToSleep) {
                        try {
                            Thread.sleep(1);
                            currentTime = System.currentTimeMillis();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }

            }
        }
    }

    /**
     * Removing first keeps only one chain of the task running, and the first run comes 500 ms
     * after the start.
     */
    public void startTimer() { updateTimeHandler_.removeCallbacks(mUpdateTimeTask); updateTimeHandler_.postDelayed(mUpdateTimeTask, 500); }
    public void stopTimer() { updateTimeHandler_.removeCallbacks(mUpdateTimeTask); }

    /**
     * Refreshes the GL view's UI state and reposts itself every 500 ms until stopTimer removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
        	if (GLView_ != null) {
        		GLView_.updateUI();
        	}
            updateTimeHandler_.postDelayed(this, 500);
        }
    };

    /**
     * Records the seconds elapsed since the previous call and finishes the activity if exitGame
     * was requested. Otherwise it polls input and ticks adverts with the elapsed time.
     */
    public void update() {
        long currentTime = System.currentTimeMillis();
        timePassed_ = (currentTime - lastTimeCount_) / 1000.0f;
        lastTimeCount_ = currentTime;

        // On quit the rest of the update is skipped, so input is not polled once finish has been
        // requested.
        if (userRequestedQuit_) {
            Log.i(TAG, "Finish");
            finish();
            return;
        }

        if (inputManager_ != null) { inputManager_.poll(); }
        // The field is read once into a local, so the null check and the tick use the same
        // reference.
        AdvertManager ad = advertManager_;
        if (ad != null) { ad.tick(timePassed_); }
    }
}
