package at.zenvobex.twa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "JBMainActivity";

    /** Marker extra so the same share intent is not ingested twice. */
    private static final String EXTRA_JB_SHARE_CONSUMED = "_jb_share_consumed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the native clipboard, share and screen-guard plugins
        // before the bridge is created in super.onCreate().
        registerPlugin(JBClipboardPlugin.class);
        registerPlugin(JBSharePlugin.class);
        registerPlugin(JBScreenGuardPlugin.class);
        super.onCreate(savedInstanceState);
        // Ingest a share intent on cold start.
        handleIncomingShareIntent(getIntent());

        // Forward a push-notification launch intent to the bridge.
        try {
            Intent i = getIntent();
            if (i != null && getBridge() != null) {
                final Bundle extras = i.getExtras();
                // Only launch intents carrying "google.message_id" are forwarded. Other launch
                // intents are left to the normal bridge start-up.
                if (extras != null && extras.containsKey("google.message_id")) {
                    getBridge().onNewIntent(i);
                }
            }
        } catch (Throwable ignored) {
        }

        installRenderProcessRecovery();

        applyWebViewInputTuning();
    }

    /**
     * Excludes the decor view and the WebView (with their descendants) from
     * Android autofill, cancels any pending autofill session and turns off
     * form-data saving. Safe to re-run from onResume.
     */
    private void applyWebViewInputTuning() {
        try {
            if (getWindow() != null && getWindow().getDecorView() != null) {
                getWindow().getDecorView().setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                );
            }
            AutofillManager af =
                getSystemService(AutofillManager.class);
            if (af != null) {
                // This has its own try so that a failing cancel() still lets the WebView exclusion
                // and form-data setting below run.
                try { af.cancel(); } catch (Throwable ignored) {}
            }
            if (getBridge() != null) {
                WebView wv = getBridge().getWebView();
                if (wv != null) {
                    wv.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                    WebSettings settings = wv.getSettings();
                    if (settings != null) {
                        settings.setSaveFormData(false);
                    }
                    Log.i(TAG, "WebView input tuning applied (autofill disabled app-wide)");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "applyWebViewInputTuning failed", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply on every resume.
        applyWebViewInputTuning();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Share intent delivered to the running activity.
        try {
            // A failure is only logged so that it does not propagate out of onNewIntent.
            handleIncomingShareIntent(intent);
        } catch (Throwable t) {
            Log.w(TAG, "handleIncomingShareIntent on warm intent failed", t);
        }
    }

    /**
     * Inspects the Intent for SEND / SEND_MULTIPLE stream URIs and hands
     * each one to ingestUri, which queues image and video items in
     * JBSharePlugin.
     */
    private void handleIncomingShareIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (action == null) return;
        final boolean isSendSingle = Intent.ACTION_SEND.equals(action);
        final boolean isSendMulti  = Intent.ACTION_SEND_MULTIPLE.equals(action);
        // Other actions return before the marker is set, so such an intent stays unmarked.
        if (!isSendSingle && !isSendMulti) return;

        // A marker extra keeps the same intent from being ingested twice.
        if (intent.getBooleanExtra(EXTRA_JB_SHARE_CONSUMED, false)) {
            Log.i(TAG, "share intent already consumed — skip");
            return;
        }
        // The marker is set before any URI is read, so a later check on this same Intent object
        // returns early even if ingestion below fails or finds no URIs.
        intent.putExtra(EXTRA_JB_SHARE_CONSUMED, true);

        final String headerMime = intent.getType();
        final ArrayList<Uri> uris = new ArrayList<>();
        if (isSendSingle) {
            Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (p instanceof Uri) uris.add((Uri) p);
        } else {
            // Entries that are not Uri instances are skipped here and in the single-item branch.
            ArrayList<Parcelable> multi = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (multi != null) {
                // Drop duplicate URIs, keeping their order.
                LinkedHashSet<Uri> dedup = new LinkedHashSet<>();
                for (Parcelable p : multi) {
                    if (p instanceof Uri) dedup.add((Uri) p);
                }
                uris.addAll(dedup);
            }
        }
        if (uris.isEmpty()) return;

        for (Uri uri : uris) {
            ingestUri(uri, headerMime);
        }
    }

    /**
     * Per-URI ingestion. Errors on one URI are caught here so they do not
     * abort the remaining URIs.
     */
    private void ingestUri(Uri uri, String headerMime) {
        try {
            if (uri == null) return;
            String resolved = JBSharePlugin.resolveMime(this, uri, headerMime);
            if (resolved == null) {
                Log.w(TAG, "share intent URI without MIME — skipping: " + uri);
                return;
            }
            // The prefix test is case-sensitive, so a type such as "IMAGE/png" is rejected.
            // Anything other than image or video types is dropped.
            if (!resolved.startsWith("image/") && !resolved.startsWith("video/")) {
                Log.w(TAG, "share intent MIME not allowed: " + resolved);
                return;
            }
            String b64 = JBSharePlugin.readBlobAsBase64(getContentResolver(), uri);
            // A null result drops this URI without a log line. The other URIs are still processed.
            if (b64 == null) return;
            // This can be null when the URI has no path segments. The item is still queued with a
            // null label.
            String label = uri.getLastPathSegment();
            JBSharePlugin.enqueue(new JBSharePlugin.SharedItem(resolved, b64, label));
            Log.i(TAG, "share enqueued: " + resolved + " (" + b64.length() + " base64 chars)");
        } catch (Throwable t) {
            Log.w(TAG, "ingestUri failed for " + uri, t);
        }
    }

    /**
     * Replaces the bridge's WebViewClient with one that recreates the activity,
     * and with it the WebView, when its render process is gone.
     */
    private void installRenderProcessRecovery() {
        try {
            if (getBridge() == null) return;
            final WebView wv = getBridge().getWebView();
            if (wv == null) return;
            // This replaces the client the bridge installed in super.onCreate(). Subclassing
            // BridgeWebViewClient keeps the bridge's own page handling, and the call only works
            // once the bridge exists.
            wv.setWebViewClient(new TerminationRecoveryClient(getBridge()));
            Log.i(TAG, "WebView render-process recovery installed");
        } catch (Throwable t) {
            Log.w(TAG, "installRenderProcessRecovery failed", t);
        }
    }

    /**
     * Extends BridgeWebViewClient so the Capacitor bridge keeps working,
     * but overrides onRenderProcessGone to recover with a new WebView.
     */
    private static class TerminationRecoveryClient extends BridgeWebViewClient {
        TerminationRecoveryClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            boolean crashed = detail.didCrash();
            Log.w(TAG, "WebView render process gone (crashed=" + crashed + ") — recreating the activity");
            try {
                // The dead WebView cannot render again: the recreated activity builds a new bridge
                // and WebView, and the dead one leaves the view hierarchy now.
                ((Activity) view.getContext()).recreate();
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Throwable t) {
                Log.e(TAG, "Activity recreate after render-process-gone failed", t);
            }
            // Returning false instead would let the system kill the app process along with the
            // render process.
            return true; // handled, so the app is not killed
        }
    }
}
