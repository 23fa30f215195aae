package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the services the app started, as Android would (Robolectric only records startService),
 * one instance per service class, and waits for an IntentService's work.
 */
public final class AppHost {
    /**
     * One controller per class, so repeated starts reach the same instance, as on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Service service(Class<?> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once, on first use.
            controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
            services.put(type, controller);
        }
        return controller.get();
    }

    /** Lets activities bind the service with this action, as Android would: the connection gets the service's own binder. */
    public void bindable(String action, Class<?> type) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), type);
        // A bindService with a matching intent then gets what this service's onBind returned.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(type).onBind(intent));
    }

    /** Starts every service the app asked for since the last call, until none is left. */
    public void runStartedServices() {
        // Services started from inside this loop are queued and run in the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Service service;
            try {
                service = service(Class.forName(intent.getComponent().getClassName()));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // The startId rises with every start, as Android's does.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService works on its own looper; idling it runs onHandleIntent before
                // the next step.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // Delivers what the work posted to the main thread, broadcasts included.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void destroy() {
        // Clearing afterwards means the next test creates fresh instances.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }
}
