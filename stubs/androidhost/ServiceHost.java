/*
 * Stand-in for the Android service manager, which Robolectric leaves out (it only records service
 * starts and hands back null binders). It does the device's part only:
 * - startService / startForegroundService create the service (onCreate) when it is not running,
 *   then deliver onStartCommand with the intent;
 * - bindService connects the running instance's binder, or connects it once the service starts;
 * - stopSelf (ServiceStopShadow) ends the instance with onDestroy, so the next start makes a new one;
 * - ActivityManager.getRunningServices lists the running services.
 * Everything is posted to the main looper, as the device delivers it.
 */
package androidhost;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<ServiceConnection, String> bound = new HashMap<>();
    private static final Map<ServiceConnection, Intent> pending = new LinkedHashMap<>();
    private static Application application;
    private static int startId;

    @Implementation
    protected ComponentName startService(Intent intent) {
        return start(intent);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return start(intent);
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        post(new Runnable() {
            @Override
            public void run() {
                services();
                pending.put(connection, intent);
                connectPending();
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        services();
        if (bound.remove(connection) == null && pending.remove(connection) == null) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
    }

    static void stop(final Service service) {
        post(new Runnable() {
            @Override
            public void run() {
                ServiceController<? extends Service> controller = services().get(service.getClass().getName());
                if (controller != null && controller.get() == service) {
                    services().remove(service.getClass().getName());
                    publish();
                    controller.destroy();
                }
            }
        });
    }

    private ComponentName start(final Intent intent) {
        post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services().get(name);
                if (controller == null) {
                    try {
                        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services().put(name, controller);
                    publish();
                }
                controller.get().onStartCommand(intent, 0, ++startId);
                connectPending();
            }
        });
        return intent.getComponent();
    }

    // connects the bindings whose service runs now
    private static void connectPending() {
        for (Map.Entry<ServiceConnection, Intent> binding : new ArrayList<>(pending.entrySet())) {
            Intent intent = binding.getValue();
            ServiceController<? extends Service> controller = running.get(intent.getComponent().getClassName());
            if (controller != null) {
                pending.remove(binding.getKey());
                bound.put(binding.getKey(), intent.getComponent().getClassName());
                binding.getKey().onServiceConnected(intent.getComponent(), controller.get().onBind(intent));
            }
        }
    }

    // a new application means a new test: what ran for the last one is gone
    private static Map<String, ServiceController<? extends Service>> services() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            bound.clear();
            pending.clear();
        }
        return running;
    }

    private static void publish() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : services().keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application, name);
            info.started = true;
            infos.add(info);
        }
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(activityManager).setServices(infos);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
