package at.zenvobex.twa;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the images and videos that other apps shared into this one (queued by MainActivity)
 * until the page takes them with consumePending.
 */
@CapacitorPlugin(name = "JBShare")
public class JBSharePlugin extends Plugin {

    /** Filled on the main thread, emptied on the plugin thread. */
    private static final ConcurrentLinkedQueue<SharedItem> PENDING = new ConcurrentLinkedQueue<>();

    static final class SharedItem {
        final String mime;
        final String base64;
        final String label;

        SharedItem(String mime, String base64, String label) {
            this.mime = mime;
            this.base64 = base64;
            this.label = label;
        }
    }

    /** The content resolver's type for the URI, else the intent's header type; null when neither is known. */
    static String resolveMime(Context context, Uri uri, String headerMime) {
        String type = context.getContentResolver().getType(uri);
        return type != null ? type : headerMime;
    }

    /** The whole stream as Base64 without line breaks; null when it cannot be opened or read. */
    static String readBlobAsBase64(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    static void enqueue(SharedItem item) {
        PENDING.add(item);
    }

    /** Resolves {items: [{mime, base64, label}, …]} in arrival order and empties the queue. */
    @PluginMethod
    public void consumePending(PluginCall call) {
        JSArray items = new JSArray();
        for (SharedItem item; (item = PENDING.poll()) != null; ) {
            JSObject o = new JSObject();
            o.put("mime", item.mime);
            o.put("base64", item.base64);
            o.put("label", item.label);
            items.put(o);
        }
        JSObject ret = new JSObject();
        ret.put("items", items);
        call.resolve(ret);
    }
}
