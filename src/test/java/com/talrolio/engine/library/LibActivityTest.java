/*
 * Covers libActivity's static bridge to the engine: the launched layout, textures made from text
 * and images, assets and player files, reads over HTTP, intents, overlay views, alert dialogs,
 * device facts and dates, exit, the frame cap, back and menu, and orientation. Results are read
 * from EngineStub's static fields, so most checks follow their call directly. settle() is used
 * where a value travels through the render thread.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.talrolio.engine.stubs.EngineStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LibActivityTest extends EngineTest
{
    @Test
    public void launchShowsTheGameWithItsOverlayAndManagers() {
        assertTrue(activity.isResumed());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The surface view is the content's first child and the overlay is the second, so views
        // added to the overlay draw above the game.
        assertSame(activity.getSurfaceView(), content.getChildAt(0));
        assertSame(activity.getRelativeParentLayout(), content.getChildAt(1));
        assertNotNull(libActivity.audioSystem_);
        assertNotNull(libActivity.inputManager_);
        assertNotNull(libActivity.purchaseManager_);
        assertNotNull(libActivity.onlineManager_);
        assertTrue(EngineStub.init);
        // nativePassFlags is called once, with an empty string, under Robolectric's plain launch
        // intent.
        assertEquals(Arrays.asList(""), EngineStub.flags);
    }

    /** The host measures no glyphs, so the text is 0 x 0 and its texture the smallest, 8 x 8. */
    @Test
    public void textBecomesAPowerOfTwoTexture() {
        assertTrue(libActivity.createTextureFromString("Score 120", "bold", 20));
        assertArrayEquals(new int[] { 0, 0, 8, 8 }, EngineStub.sizes);
        // Four bytes per pixel, so 8 x 8 x 4 = 256 bytes.
        assertEquals(8 * 8 * 4, EngineStub.textPixels.length);
        assertFalse(libActivity.createTextureFromString(null, "bold", 20));
    }

    /**
     * Builds a PNG of the given width and height filled with one ARGB colour;
     * EngineGLSurfaceViewTest uses it too. PNG is lossless, so the colour decodes unchanged.
     */
    static byte[] png(int width, int height, int argb) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void imageBecomesPixels() {
        assertTrue(libActivity.convertLoadedTextureToPixels(png(2, 3, 0xFF112233)));
        // Only the width and height are compared; the third entry, the channel count, is not
        // checked.
        assertArrayEquals(new int[] { 2, 3 }, Arrays.copyOf(EngineStub.sizes, 2));
        // Index 5 is the last of the 2 x 3 = 6 pixels. With a single fill colour, it must still
        // hold 0xFF112233 in ARGB order.
        assertEquals(0xFF112233, EngineStub.pixels[5]);
    }

    @Test
    public void assetsAndPlayerDataReachTheEngine() {
        assertTrue(libActivity.openAsset("data.txt"));
        assertEquals("hello engine", new String(EngineStub.stream));
        assertFalse(libActivity.openAsset("missing.txt"));

        // Saving writes what nativeOFStreamSize and nativeOFStreamRead return, which is the asset
        // just loaded. Emptying stream afterwards proves that the reopen reads from the file.
        assertTrue(libActivity.savePlayerDataAsset("save"));
        EngineStub.stream = new byte[0];
        assertTrue(libActivity.openPlayerDataAsset("save"));
        assertEquals("hello engine", new String(EngineStub.stream));
        // Rename takes full paths from getFileStreamPath, while open, save and delete take bare
        // names.
        assertTrue(libActivity.renamePlayerDataAsset(activity.getFileStreamPath("save").getPath(), activity.getFileStreamPath("save2").getPath()));
        assertFalse(libActivity.openPlayerDataAsset("save"));
        assertTrue(libActivity.deletePlayerDataAsset("save2"));
        assertFalse(libActivity.openPlayerDataAsset("save2"));
        // A second delete of the same file returns false.
        assertFalse(libActivity.deletePlayerDataAsset("save2"));
    }

    @Test
    public void urlReads() throws Exception {
        // Port 0 lets the system pick a free port, and every path answers with "a\nb".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "a\nb".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        try {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            assertTrue(libActivity.canOpenFileAtURL(url));
            // Each of the two lines comes back followed by a space, so "a" and "b" give "a b ".
            assertEquals("a b ", libActivity.readStringFromFileAtURL(url));
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
            // The server is still running here, so the denied INTERNET permission alone makes the
            // check fail.
            assertFalse(libActivity.canOpenFileAtURL(url));
        } finally {
            server.stop(0);
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Past the finally block the server is stopped. Even with the permission granted, the URL
        // cannot be opened and the read yields an empty string.
        assertFalse(libActivity.canOpenFileAtURL(url));
        assertEquals("", libActivity.readStringFromFileAtURL(url));
    }

    @Test
    public void intentsAndInstalledApps() {
        libActivity.openURL("https://example.com/page");
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        libActivity.shareText("Subject", "Text");
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser intent does.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Text", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(libActivity.isAppInstalled(activity.getPackageName()));
        assertFalse(libActivity.isAppInstalled("no.such.app"));
    }

    @Test
    public void webViewAndProgressWheelComeAndGo() {
        ViewGroup overlay = activity.getRelativeParentLayout();
        libActivity.startWebView("about:blank", 10, 10, 10, 10);
        libActivity.showProgressWheel(true);
        // Both views are in the overlay at once, web view first, with no looper idled.
        assertTrue(overlay.getChildAt(0) instanceof WebView && overlay.getChildAt(1) instanceof ProgressBar);
        libActivity.endWebView();
        libActivity.showProgressWheel(false);
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void alertButtonsGiveTheirOptionToTheEngine() throws Exception {
        // The button order fixes the option number: negative gives 0, neutral gives 1 and positive
        // gives 2.
        int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };
        for (int option = 0; option < 3; option++) {
            libActivity.launchAlertWithThreeOptions("Title", "Message", "A", "B", "C");
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(buttons[option]).performClick();
            // The chosen option reaches the engine only after settle() has let the render thread
            // run.
            settle();
            assertEquals(option, EngineStub.alertOption);
        }
        activity.launchToast("Saved");
        // The toast is shown as a non-cancelable alert dialog, which is why it is read through
        // ShadowAlertDialog.
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    @Test
    public void deviceFactsAndDates() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 3 << 30 bytes is 3 GiB, and dividing by 2^20 gives 3072, so the expected result is in
        // MiB.
        assertEquals(3072, libActivity.getAvailableMemory());

        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            // The country comes back as the two-letter code and the language as the three-letter
            // code.
            assertEquals("FR", libActivity.getCountryString());
            assertEquals("fra", libActivity.getLanguageString());
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Timestamp 0, in a zone nine hours ahead of UTC, reads as 09:00 in the US locale's
            // medium date-and-time format.
            assertEquals("Jan 1, 1970, 09:00:00", libActivity.readableDateFromTimeStamp(0));
            Calendar now = Calendar.getInstance();
            // The year comes back minus 1900 and the month zero-based, as Calendar gives it; the
            // timestamp that follows is in seconds.
            assertEquals(now.get(Calendar.YEAR) - 1900, libActivity.getCurrentYear());
            assertEquals(now.get(Calendar.MONTH), libActivity.getCurrentMonth());
            assertEquals(now.get(Calendar.DATE), libActivity.getCurrentDayOfMonth());
            assertEquals(ShadowSystem.currentTimeMillis() / 1000, libActivity.getTimeStamp());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void exitFinishesAtTheNextUpdate() {
        libActivity.exitGame();
        // exitGame alone does not finish the activity; the next update() does.
        assertFalse(activity.isFinishing());
        activity.update();
        assertTrue(activity.isFinishing());
    }

    /** The host's clock only moves when the test moves it: 20 fps leaves 50 - 3 ms to wait. */
    @Test
    public void frameCapWaitsOutTheFrame() throws Exception {
        libActivity.setFrameRateLock(20);
        activity.update();
        Future<?> frame = Executors.newSingleThreadExecutor().submit(activity::sleepIfFrameCapped);
        // 40 ms of host time is less than the wait, so after 100 ms of real time the capped frame
        // is still blocked. The next 10 ms push it past the cap, and get() returns.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 40);
        Thread.sleep(100);
        assertFalse(frame.isDone());
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 10);
        frame.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void backAndMenuGoToTheEngineFirst() {
        EngineStub.handleMenu = true;
        // When the engine takes the menu, no options menu is created and the call returns false;
        // otherwise it returns true, even with a null menu.
        assertFalse(activity.onCreateOptionsMenu(null));
        EngineStub.handleMenu = false;
        assertTrue(activity.onCreateOptionsMenu(null));
        EngineStub.handleBack = true;
        // When the engine handles back, the activity stays open; otherwise back finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        EngineStub.handleBack = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationReachesTheEngine() throws Exception {
        activity.orientationListener_.onOrientationChanged(90);
        settle();
        // The angle is expected to reach the engine unchanged, but only after settle().
        assertEquals(90, EngineStub.degrees);
    }
}
