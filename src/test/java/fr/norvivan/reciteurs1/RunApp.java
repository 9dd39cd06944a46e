/*
 * Launches one launcher screen of the app under Robolectric, prints the texts it shows and saves a
 * screenshot of its window. The service bindings are registered before the activity is built,
 * because the activity binds during setup and must get binders from real service instances. The
 * services map is shared by bind and runServices, so a service that is first bound and later
 * started is one instance. Only after setup has queued its start requests does runServices deliver
 * them and idle the main looper until they stop coming.
 */
package fr.norvivan.reciteurs1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs one screen of the app under Robolectric (not a test: it asserts nothing). The screen named by the system
 * property "screen" (default Audio71094) is launched through its MAIN/LAUNCHER intent with its services bound and
 * started as the system would; its toolbar title, list rows and now-playing line are printed and its window is
 * written to target/screenshot-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, with at most one created controller per class, so every bind
     * and start goes to the same service object.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen", "Audio71094");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = null;
        // A match needs the simple name after a dot, so "Audio71094" matches
        // "fr.norvivan.reciteurs1.Audio71094" but not "XAudio71094"; if several activities match,
        // the last one listed wins.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("no launcher screen named " + screen);
        }
        // the screens bind these with their START (and PLAY) intents: hand them the real services' binders
        bind(new Intent("fr.norvivan.reciteurs1.audio.action.START"), AudioService.class);
        // The cache in service() returns the AudioService created for START, so the PLAY binder
        // comes from that same instance through a second onBind call.
        bind(new Intent("fr.norvivan.reciteurs1.audio.action.PLAY"), AudioService.class);
        bind(new Intent("fr.norvivan.reciteurs1.AudioCache.action.START"), AudioCacheService.class);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // The launcher intent is copied and made explicit; setup() takes the activity through
        // create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(app, name)).setup().get();
        runServices();

        System.out.println("Screen: " + screen);
        // The cast and the call assume an AppCompatActivity with a support action bar; any other
        // screen fails here.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out in the list, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)).trim());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException if the decor view was laid out with
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File png = new File("target/screenshot-" + screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        ComponentName component = new ComponentName(app, type);
        // The binder handed to the shadow comes from onBind on the cached, already created
        // service, and setComponent has made the stored intent explicit.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(component), component,
                service(type.getName(), intent).get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String name, Intent intent) {
        // create() runs only on the first request for a class; an unknown class name becomes an
        // IllegalStateException.
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services.get(name);
    }

    /** Starts the services the screen asked for and delivers their replies, for up to two quiet seconds. */
    private void runServices() throws InterruptedException {
        // Any delivered start resets quiet to 0, so the loop ends only after 20 rounds of 100 ms
        // with no new start request. A start found in round 5 restarts the count, so at least two
        // more seconds pass.
        for (int quiet = 0; quiet < 20; quiet++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Every start command is sent with flags 0 and start id 1.
                service(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, 1);
                quiet = 0;
            }
            // Idling runs tasks posted to the main thread, such as service replies, and the sleep
            // gives background work time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects TextView texts depth first, each followed by a space; a TextView is treated as a
     * leaf, and other non-group views add nothing. A row with the texts "A" and "B" gives "A B ",
     * which the caller trims to "A B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
