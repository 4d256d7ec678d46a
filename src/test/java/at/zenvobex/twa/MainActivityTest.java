/*
 * Drives MainActivity end to end under Robolectric. Each test launches the activity with a chosen
 * intent, then talks to its Capacitor bridge the way the page does: it posts JSON messages to the
 * WebView's JavaScript interface and parses the script the bridge evaluates in reply. A test
 * content provider serves shared files, and a probe plugin counts forwarded push launches. The
 * shadowed ServiceWorkerController stands in for the missing WebView provider. Tests rely on
 * call() draining both the bridge thread and the main looper before they read any result.
 */
package at.zenvobex.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Robolectric.setupContentProvider(Files.class, "files");
    }

    @Test
    public void startLoadsThePageWithThePlugins() {
        Bridge bridge = launch(new Intent(Intent.ACTION_MAIN)).getBridge();
        // Start-up must load the bridge's app URL into the WebView and register all three plugins.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String name : new String[] {"JBClipboard", "JBShare", "JBScreenGuard"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
    }

    @Test
    public void pushLaunchIsHandedToThePlugins() {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1");
        Robolectric.buildActivity(ProbeActivity.class, push).setup();
        // Once at the bridge's start-up, once more forwarded as a push launch.
        assertEquals(2, Probe.intents);
    }

    @Test
    public void renderProcessGoneRebuildsTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().getBridge().getWebView();
        // A crash detail whose didCrash is true. Returning true from onRenderProcessGone tells
        // WebView the loss was handled.
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, crash));
        // Idling runs any work posted to the main thread before the new WebView is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Bridge bridge = controller.get().getBridge();
        assertNotSame(webView, bridge.getWebView());
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void inputTuningIsAppliedOnCreateAndResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        WebView webView = controller.get().getBridge().getWebView();
        // Round 0 checks what onCreate applied. Each round then resets autofill importance to AUTO
        // and turns form saving back on, so round 1 passes only if onResume applies the tuning
        // again.
        for (int round = 0; round < 2; round++) {
            assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, decor.getImportantForAutofill());
            assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView.getImportantForAutofill());
            assertFalse(webView.getSettings().getSaveFormData());
            decor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            webView.getSettings().setSaveFormData(true);
            controller.pause().resume();
        }
    }

    @Test
    public void coldStartShareQueuesEachReadableImageOnce() throws Exception {
        // Six URIs, traced: a.png and b.jpg are queued, and the repeated a.png is dropped. c.txt
        // is text/plain, not an image. untyped has no extension, so neither the provider nor the
        // intent gives it a type. missing.png cannot be opened. That leaves 2 items, in order.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            uris("a.png", "b.jpg", "a.png", "c.txt", "untyped", "missing.png"));
        MainActivity activity = launch(share);
        JSONArray items = pending(activity);
        assertEquals(2, items.length());
        assertItem(items.getJSONObject(0), "image/png", "a.png");
        assertItem(items.getJSONObject(1), "image/jpeg", "b.jpg");
        // A second consume returns nothing, because the first one emptied the queue.
        assertEquals(0, pending(activity).length());
    }

    @Test
    public void warmShareIsQueuedOncePerIntent() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, uri("v.mp4"));
        // Delivering the same Intent object twice must queue it only once.
        controller.newIntent(share);
        controller.newIntent(share);
        JSONArray items = pending(controller.get());
        assertEquals(1, items.length());
        assertItem(items.getJSONObject(0), "video/mp4", "v.mp4");
    }

    @Test
    public void clipboardWritesAndReadsText() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(call(activity, "JBClipboard", "write", "{\"text\":\"hello\"}").getBoolean("success"));
        assertEquals("hello", call(activity, "JBClipboard", "read", "{}").getJSONObject("data").getString("text"));
        // A write without text fails, and the clipboard check below shows it left "hello" in
        // place.
        assertFalse(call(activity, "JBClipboard", "write", "{}").getBoolean("success"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void screenGuardSetsAndClearsFlagSecure() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // call() idles the main looper, so the flag change posted through runOnUiThread has
        // happened before the assertion.
        call(activity, "JBScreenGuard", "enable", "{}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call(activity, "JBScreenGuard", "disable", "{}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Posts the page's message to the bridge, as the page does, and returns the answer handed back to it. */
    private static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        ShadowWebView webView = shadowOf(bridge.getWebView());
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        // Builds one message shaped like the page's, with the plugin id, method name and options.
        // The callbackId is fixed because only one call is in flight at a time.
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", "1").put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        CountDownLatch done = new CountDownLatch(1);
        // A marker queued behind the plugin call on the bridge's executor; once it fires, the call
        // has run.
        bridge.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The main looper is then idled so the reply's JavaScript evaluation, done on the main
        // thread, gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        String script = webView.getLastEvaluatedJavascript();
        // The reply script wraps one JSON object in a single call. The text after the first '(',
        // minus the final ')', is that object, which holds success and, on success, data.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    private static JSONArray pending(MainActivity activity) throws Exception {
        return call(activity, "JBShare", "consumePending", "{}").getJSONObject("data").getJSONArray("items");
    }

    private static void assertItem(JSONObject item, String mime, String name) throws Exception {
        assertEquals(mime, item.getString("mime"));
        // Files serves a file's name as its contents, so the expected Base64 is encoded from the
        // name itself.
        assertEquals(Base64.encodeToString(name.getBytes(), Base64.NO_WRAP), item.getString("base64"));
        assertEquals(name, item.getString("label"));
    }

    private static Uri uri(String name) {
        return Uri.parse("content://files/" + name);
    }

    private static ArrayList<Uri> uris(String... names) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) uris.add(uri(name));
        return uris;
    }

    /** Serves content://files/NAME: NAME's bytes, typed by its extension; "missing…" cannot be opened. */
    public static class Files extends ContentProvider {
        @Override
        public String getType(Uri uri) {
            // The type is guessed from the extension: a.png gives image/png, c.txt gives
            // text/plain, and "untyped" gives null.
            return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String name = uri.getLastPathSegment();
            // Names starting with "missing" fail to open, which the share path sees as an
            // unreadable stream.
            if (name.startsWith("missing")) throw new FileNotFoundException(name);
            File file = new File(getContext().getCacheDir(), name);
            try {
                // Each open rewrites the cache file with the name's bytes, then hands out a
                // read-only descriptor.
                java.nio.file.Files.write(file.toPath(), name.getBytes());
            } catch (IOException e) {
                throw new FileNotFoundException(name);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only type lookup and file opening are used; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** MainActivity with a probe plugin registered before the bridge is built. */
    public static class ProbeActivity extends MainActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The probe is registered before super.onCreate, which builds the bridge, so it exists
            // when the launch intent is handed to the plugins.
            registerPlugin(Probe.class);
            super.onCreate(savedInstanceState);
        }
    }

    @CapacitorPlugin(name = "Probe")
    public static class Probe extends Plugin {
        /**
         * Counts the intents carrying "google.message_id" that reach this plugin. It is static so
         * the test can read it without the plugin instance.
         */
        static int intents;

        @Override
        protected void handleOnNewIntent(Intent intent) {
            if (intent.hasExtra("google.message_id")) intents++;
        }
    }
}
