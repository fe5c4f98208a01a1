/*
 * Stand-in for the device ending a service: stopSelf hands the instance to ServiceHost, which
 * destroys it (Robolectric alone only sets a flag).
 */
package androidhost;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ServiceStopShadow extends ShadowService {

    @RealObject
    private Service service;

    @Implementation
    protected void stopSelf() {
        super.stopSelf();
        ServiceHost.stop(service);
    }

    @Implementation
    protected void stopSelf(int startId) {
        super.stopSelf(startId);
        ServiceHost.stop(service);
    }
}
