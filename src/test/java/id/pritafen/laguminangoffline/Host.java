/*
 * Keeps one instance per service class, registers AudioService and AudioCacheService as the
 * binders Robolectric returns for their bind intents, and then drains Robolectric's record of
 * started services, handing each to its instance. Tests build a Host before opening screens so the
 * bindings already exist when a screen binds, and call run after each user action. run alternates
 * looper idling and service commands, so broadcasts sent by a command and further starts that they
 * cause are handled within the same call.
 */
package id.pritafen.laguminangoffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, which binds no service and runs no started one by itself: it binds the
 * screens to the real AudioService and AudioCacheService, hands each started intent to its service as Android
 * would, and lets MediaPlayer open every source as a one-second track.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled lazily by service(); bindable and run both go through it, so a screen's binding and a
     * started command reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The bind intents registered here; run compares with filterEquals (action, data, type, class,
     * categories, not extras) to skip the start records Robolectric keeps for binds.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Incremented before each command, so the start ids passed to onStartCommand run 1, 2, 3 and
     * so on.
     */
    private int startId;

    Host() throws ClassNotFoundException {
        // Every source becomes a 1000 ms track with no error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindable(new Intent("id.pritafen.laguminangoffline.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** The one instance of a service, created when first asked for. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Only create() runs, so onCreate has been called but no command or bind yet.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private void bindable(Intent intent) throws ClassNotFoundException {
        // The binder comes from the instance stored in services, so a screen that binds talks to
        // the object that run later drives.
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
        bindIntents.add(intent);
    }

    /** Starts a screen as the launcher does and runs what its start set going. */
    Activity open(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        run();
        return activity;
    }

    /** The user picks the context menu entry of group on a row (the row's index is the item id). */
    static void select(Activity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Runs the main looper and every started service's intent until nothing more is queued. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService takes each intent off Robolectric's list as it returns it, so
        // starts queued during the loop are picked up before run returns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue; // Robolectric records a bind as a start too; a bind starts no command
            }
            Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            // An IntentService's work would run on its own worker thread; calling onHandleIntent
            // here on the test thread means it has finished before run continues.
            if (service instanceof IntentService) {
                // getDeclaredMethod looks only at the service's own class, so that class itself
                // must declare onHandleIntent.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
            // Idling after each command delivers what the command posted, and any services those
            // deliveries start join the list for the next loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
