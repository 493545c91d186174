/*
 * Stand-in for the system process's display service. boot() lets the stand-in hook framework load
 * HookEntry, then builds the main display's power controller and its peers (the stand-in classes
 * under com.android.server, through HookFramework.SystemLoader), a light sensor, an auxiliary
 * "zte.sensor.light_second" sensor and a twilight service. step() is one display pass on the
 * display thread: ambient lux in, panel brightness out. main() runs that loop and, as the
 * Settings provider would, announces changes other processes make to the keys the hooks observe.
 */
package top.pribenix.lumacurve.stubs;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.android.server.LocalServices;
import com.android.server.twilight.TwilightListener;
import com.android.server.twilight.TwilightManager;
import com.android.server.twilight.TwilightState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

public final class DisplayService {
    public final ClassLoader loader;
    public final Handler handler;
    public final Object owner;
    public final Object tasks;
    public final Twilight twilight = new Twilight();
    final Method update;
    final ShadowSensorManager sensors;
    final Sensor[] lights;

    DisplayService(Handler handler) throws Exception {
        this.handler = handler;
        loader = system();
        Context context = ActivityThread.currentApplication();
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor light = sensor("light", Sensor.TYPE_LIGHT, Sensor.STRING_TYPE_LIGHT, 1);
        this.sensors = Shadow.extract(sensors);
        lights = new Sensor[]{light, sensor("light_second", 0x10001, "zte.sensor.light_second", 2)};
        for (Sensor each : lights) this.sensors.addSensor(each);
        // The battery service's state: charged and cool.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        LocalServices.removeServiceForTest(TwilightManager.class);
        LocalServices.addService(TwilightManager.class, twilight);
        Class<?> type = loader.loadClass("com.android.server.display.DisplayPowerControllerImpl");
        owner = type.getMethod("boot", Context.class, Handler.class, Sensor.class, SensorManager.class)
                .invoke(null, context, handler, light, sensors);
        update = type.getMethod("update", float.class);
        tasks = loader.loadClass("com.android.server.wm.ActivityTaskManagerService").getConstructor().newInstance();
    }

    static ClassLoader system;

    /** One system server per process: its classes are loaded, and hooked, once. */
    static synchronized ClassLoader system() throws Exception {
        if (system == null) {
            system = new HookFramework.SystemLoader(DisplayService.class.getClassLoader());
            HookFramework.start(system);
        }
        return system;
    }

    public static DisplayService boot(Handler handler) throws Exception {
        return new DisplayService(handler);
    }

    static Sensor sensor(String name, int type, String stringType, int handle) throws Exception {
        Constructor<Sensor> constructor = Sensor.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Sensor sensor = constructor.newInstance();
        Object[] values = {"mName", name, "mType", type, "mStringType", stringType, "mMaxRange", 10000f,
                "mResolution", 1f, "mFlags", 2, "mHandle", handle, "mRequiredPermission", ""};
        for (int i = 0; i < values.length; i += 2) {
            Field field = Sensor.class.getDeclaredField((String) values[i]);
            field.setAccessible(true);
            field.set(sensor, values[i + 1]);
        }
        return sensor;
    }

    /** One display pass; runs on the display thread and waits for it from any other. */
    public float step(float lux) throws Exception {
        if (Looper.myLooper() == handler.getLooper()) return pass(lux);
        CompletableFuture<Float> result = new CompletableFuture<>();
        handler.post(() -> {
            try {
                result.complete(pass(lux));
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    /** Both light sensors report the ambient lux to their listeners, then the display takes it in. */
    float pass(float lux) throws Exception {
        for (Sensor light : lights) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                    .setValues(new float[]{lux}).build(), light);
        }
        return (Float) update.invoke(owner, lux);
    }

    /** The window manager asks for a window's brightness, as an app with a QR code does. */
    public void override(float brightness, String tag) throws Exception {
        Class<?> type = loader.loadClass("android.hardware.display.DisplayManagerInternal$DisplayBrightnessOverrideRequest");
        Object request = type.getConstructor().newInstance();
        type.getField("brightness").setFloat(request, brightness);
        type.getField("tag").set(request, tag);
        Object brightnessController = field(field(owner, "mDisplayPowerController"), "mDisplayBrightnessController");
        brightnessController.getClass().getMethod("updateWindowManagerBrightnessOverride", type).invoke(brightnessController, request);
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** An activity comes to the front on the main display. */
    public void resume(String pkg) throws Exception {
        Class<?> record = loader.loadClass("com.android.server.wm.ActivityRecord");
        tasks.getClass().getMethod("setLastResumedActivityUncheckLocked", record, String.class)
                .invoke(tasks, record.getConstructor(String.class, int.class).newInstance(pkg, 0), "resume");
    }

    /** The system switches its UI night mode and announces the new configuration. */
    public void night(boolean on) {
        RuntimeEnvironment.setQualifiers(on ? "+night" : "+notnight");
        ActivityThread.currentApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /** Stand-in for the system twilight service: the sunrise and sunset it last computed. */
    public static final class Twilight implements TwilightManager {
        public volatile TwilightState state;
        final List<TwilightListener> listeners = new ArrayList<>();

        @Override public void registerListener(TwilightListener listener, Handler handler) { listeners.add(listener); }
        @Override public void unregisterListener(TwilightListener listener) { listeners.remove(listener); }
        @Override public TwilightState getLastTwilightState() { return state; }

        /** A new sunrise and sunset, announced to the listeners. */
        public void set(TwilightState next) {
            state = next;
            for (TwilightListener listener : new ArrayList<>(listeners)) listener.onTwilightStateChanged(next);
        }
    }

    /**
     * The stand-in system process: the display loop feeds ambient lux (a slow day cycle) and
     * prints the panel brightness, while the hooks publish their status into Settings.Global.
     * "night on" / "night off" typed on stdin switch the system's UI night mode.
     */
    public static void main(String[] args) throws Exception {
        // The device boots with automatic brightness on.
        Settings.System.putInt(ActivityThread.currentApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        HandlerThread thread = new HandlerThread("android.display");
        thread.start();
        DisplayService service = boot(new Handler(thread.getLooper()));
        float[] day = {2f, 30f, 300f, 3000f, 20000f, 3000f, 300f, 30f};
        ContentResolver resolver = ActivityThread.currentApplication().getContentResolver();
        Map<String, String> seen = new HashMap<>();
        Queue<String> typed = new ConcurrentLinkedQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = lines.readLine()) != null; ) typed.add(line.trim());
            } catch (Exception closed) {
                // No terminal: the night mode stays as it is.
            }
        });
        input.setDaemon(true);
        input.start();
        for (int i = 0; ; i++) {
            // The provider's change notice for keys other processes write (the app's saved
            // configuration through root, SystemUI's node requests).
            for (String key : new String[]{"lumacurve_refactor_config_v1", "hyperlux_control_center_node_request_v3"}) {
                String value = Settings.Global.getString(resolver, key);
                if (!Objects.equals(value, seen.put(key, value)) && i > 0) {
                    resolver.notifyChange(Settings.Global.getUriFor(key), null);
                }
            }
            for (String command; (command = typed.poll()) != null; ) {
                if (!command.equals("night on") && !command.equals("night off")) continue;
                service.night(command.equals("night on"));
                System.out.println(command);
            }
            float lux = day[(i / 40) % day.length];
            float brightness = service.step(lux);
            if (i % 40 == 39) System.out.println("lux " + lux + " -> brightness " + brightness);
            Thread.sleep(100);
        }
    }
}
