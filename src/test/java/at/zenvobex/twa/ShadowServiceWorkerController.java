/*
 * Shadows ServiceWorkerController for the whole MainActivityTest class through its @Config, so
 * getInstance() no longer needs a WebView provider. Each call returns a new controller whose
 * service-worker settings are null and whose client setter ignores the client passed in.
 */
package at.zenvobex.twa;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: Robolectric has no WebView provider to answer ServiceWorkerController.getInstance(). */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
