/*
 * Drives one screen through a full start under Robolectric and reports what it shows. The start
 * method brings up the media host, gives every media source a fixed duration, and registers the
 * services that binding returns before the activity is set up. Then it delivers queued service
 * starts, lays out the window, taps the first row, delivers starts again and lays out once more
 * before printing and saving a screenshot. The app field and the running map are shared state:
 * services created for binding are kept in running so that later start commands reach the same
 * instances.
 */
package com.torvilia.nickyjamxremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app the way a person does, with Robolectric as the host: the stand-in media host on
 * loopback, the screen named by -Dscreen (default: the first launcher entry) through the launcher
 * intent, a tap on the first row. The host's part is done here: started services are run and bound
 * services connected. Prints the visible title, rows and control-bar text, and leaves a screenshot
 * in target/. Run: mvn -B -q test -Dtest=StartScreen [-Dscreen=Audio350000]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    /**
     * Set at the start of the test; screen(), start() and runServices() all rely on it.
     */
    private Application app;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 8642 and the default folder stubs/media, resolved against the working directory.
        MediaHost host = new MediaHost(8642);
        host.start();
        try {
            // Every data source, whatever its URL, reports a 1000 ms duration and no preparation
            // delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Binding hands out the cache service, except for the screens' START intent of AudioService
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                    start(AudioCacheService.class).onBind(null));
            // This mapping matches only an intent equal to this action and class; both services
            // are created through start(), so they are recorded in running.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.torvilia.nickyjamxremix.audio.action.START", null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), start(AudioService.class).onBind(null));
            // launcherIntent() calls screen() again, so the class is resolved twice; setup() runs
            // the activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(screen(), launcherIntent()).setup().get();
            // Delivers the starts queued during setup before the list is touched.
            runServices();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The RecyclerView has no view holders until it is laid out; without this, position 0
            // gives null and performClick throws.
            layout(activity.getWindow().getDecorView());
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Delivers the starts caused by the tap.
            runServices();
            View decor = activity.getWindow().getDecorView();
            // Lays out again so views changed by the tap have sizes; a zero-sized decor would make
            // the screenshot bitmap fail.
            layout(decor);
            print(activity, list);
            screenshot(decor, new File("target", activity.getClass().getSimpleName() + ".png"));
        } finally {
            host.stop();
        }
    }

    /**
     * With no property, takes the first launcher activity of the package and throws if there is
     * none; a name without a dot gets the package prefixed, e.g. Audio350000 becomes the package
     * name plus ".Audio350000"; a dotted name is used as is.
     */
    private Class<? extends Activity> screen() throws ClassNotFoundException {
        String name = System.getProperty("screen");
        if (name == null || name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
            name = entries.get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            name = app.getPackageName() + "." + name;
        }
        return Class.forName(name).asSubclass(Activity.class);
    }

    private Intent launcherIntent() throws ClassNotFoundException {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen());
    }

    /**
     * setupService creates the service and runs its onCreate; the instance is recorded under its
     * class name for runServices to reuse.
     */
    private Service start(Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        running.put(type.getName(), service);
        return service;
    }

    /**
     * Keyed by the service's class name.
     */
    private final java.util.Map<String, Service> running = new java.util.HashMap<>();

    /** Delivers every started-service intent, as the system would, until none are left. */
    private void runServices() throws Exception {
        // Each round delivers at most one intent, and the 50-round cap bounds chains of services
        // starting each other.
        for (int round = 0; round < 50; round++) {
            // Idling first runs posted main-thread work, which may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // On an empty queue it waits 100 ms and idles again to catch starts from other
            // threads, and stops only if the queue is still empty.
            if (intent == null) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                if ((intent = shadowOf(app).getNextStartedService()) == null) {
                    return;
                }
            }
            String name = intent.getComponent().getClassName();
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            // Each IntentService intent gets a fresh instance, and onHandleIntent, which is
            // protected, is called by reflection so the work finishes before the next round.
            // getDeclaredMethod finds it only if the service class itself declares it. Other
            // intents with no action, or whose action ends in ".action.START", are dropped.
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = (IntentService) Robolectric.buildService(type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (intent.getAction() != null && !intent.getAction().endsWith(".action.START")) {
                // Bind intents are listed too; only started actions are delivered
                Service service = running.get(name);
                // Reuses the instance made by start() or an earlier round, otherwise creates one.
                if (service == null) {
                    running.put(name, service = Robolectric.setupService(type));
                }
                // Flags 0 and start id 1 on every delivery.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Exact 360 by 640 pixel measure specs, so the size does not depend on the host display.
     */
    private static void layout(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 360, 640);
    }

    /**
     * The adapter must be an AudioListAdapter or the cast throws; rows are printed numbered from
     * 1.
     */
    private static void print(Activity activity, RecyclerView list) {
        System.out.println("Title: " + activity.getTitle());
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + adapter.getItem(i).title);
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
    }

    /**
     * The id must name a TextView in the activity, or this throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The bitmap takes the decor's laid-out size; PNG ignores the quality value, and the target
     * folder must already exist for the file to open.
     */
    private static void screenshot(View decor, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
