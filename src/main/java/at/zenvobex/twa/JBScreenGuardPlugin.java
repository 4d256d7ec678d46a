/*
 * Both page methods go through setSecure, which sets or clears FLAG_SECURE on the activity's
 * window.
 */
package at.zenvobex.twa;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the page block screenshots and the recents thumbnail with the window's FLAG_SECURE. */
@CapacitorPlugin(name = "JBScreenGuard")
public class JBScreenGuardPlugin extends Plugin {

    @PluginMethod
    public void enable(PluginCall call) {
        setSecure(call, true);
    }

    @PluginMethod
    public void disable(PluginCall call) {
        setSecure(call, false);
    }

    private void setSecure(PluginCall call, boolean secure) {
        // Window flags are changed on the UI thread. The call resolves only after the flag has
        // changed, so the page's promise settles once the window is secured or released.
        getActivity().runOnUiThread(() -> {
            if (secure) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            call.resolve();
        });
    }
}
