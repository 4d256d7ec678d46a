/*
 * Bridges the page's write and read calls to the system ClipboardManager. write stores the given
 * text as a plain-text clip labelled "text". read returns the first clip item as text, or an empty
 * string when there is no clip or it has no items.
 */
package at.zenvobex.twa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the page write text to and read text from the Android clipboard. */
@CapacitorPlugin(name = "JBClipboard")
public class JBClipboardPlugin extends Plugin {

    @PluginMethod
    public void write(PluginCall call) {
        String text = call.getString("text");
        // A missing "text" key rejects the call and leaves the current clip untouched.
        if (text == null) {
            call.reject("Must provide text");
            return;
        }
        clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
        call.resolve();
    }

    @PluginMethod
    public void read(PluginCall call) {
        ClipData clip = clipboard().getPrimaryClip();
        CharSequence text = "";
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText also turns a URI or intent item into text, so a non-text clip still
            // yields a string.
            text = clip.getItemAt(0).coerceToText(getContext());
        }
        JSObject ret = new JSObject();
        ret.put("text", text.toString());
        call.resolve(ret);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
