/*
 * Serves both as a standalone test and as the toolkit the other tests use. launch builds
 * MainActivity from the launcher intent and polls homeCoverShown. run advances the main looper in
 * 20 ms steps against wall-clock time. runService plays the system's part for started services,
 * including repeated and nested starts. The only state is Robolectric's application and main
 * looper, which all the helpers share.
 */
package de.tordevo.rocket.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.standin.server.PublisherServer;

/**
 * The app's start here: Robolectric is the host that a device would be. It starts the stand-in
 * server, then MainActivity with the application class from the manifest, lets the main looper run
 * until the home cover shows the current issue, and writes a screenshot of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * FileOutputStream does not create missing directories, so the target directory must exist
     * before the screenshot is written.
     */
    public static final File SCREENSHOT = new File("target/home-cover.png");

    @Test
    public void start() throws Exception {
        // The server reads its answers from stubs/server/data and keeps its state under
        // target/server-state. The finally block stops it even when the test fails.
        PublisherServer server = PublisherServer.start(new File("stubs/server/data"), new File("target/server-state"));
        try {
            // Runs until the current issue's cover and buttons show and its TOC is loaded, then
            // a little longer for the images.
            View decor = launch(300).get().getWindow().getDecorView();
            // launch(300) waits up to 300 rounds of 200 ms, about a minute, and returns even if
            // the cover never shows. The printed line below reports which of the two happened.
            run(3000);
            // The bitmap is sized from the decor's laid-out width and height, which follow the 360
            // by 640 dp xhdpi qualifiers at two pixels per dp.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // A first frame starts the images' cross-fades; the second shows them done.
            decor.draw(new Canvas(bitmap));
            run(500);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Home cover " + (homeCoverShown(decor) ? "shown" : "not shown") + "; screenshot: " + SCREENSHOT.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** The intent the launcher starts MainActivity with. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Starts MainActivity as the launcher does and runs the host until the home cover shows, for
     * at most the given number of 200 ms rounds.
     */
    public static ActivityController<MainActivity> launch(int rounds) throws Exception {
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // decor is attached and laid out before the polling starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        View decor = controller.get().getWindow().getDecorView();
        // The check runs before each round. A cover already shown after setup returns without
        // running the host, and rounds of 0 never run it.
        for (int i = 0; i < rounds && !homeCoverShown(decor); i++) {
            run(200);
        }
        return controller;
    }

    /**
     * Does the host's part for the given time: runs the main looper, and runs each service the app
     * starts until it stops itself.
     */
    public static void run(long millis) throws Exception {
        // The loop is timed by the wall clock. A 2000 ms run makes at most about 2000 / 20 = 100
        // passes, and fewer when services or looper work take time. Each pass moves the looper's
        // clock forward 20 ms and then sleeps 20 ms, so background threads can post back.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each pass takes at most one newly started service; any others stay queued for later
            // passes.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                runService(intent);
            }
        }
    }

    /** Runs one started service until it stops itself. */
    private static void runService(Intent intent) throws Exception {
        // The class name comes from the intent's component, so only explicit intents work; an
        // implicit intent has no component and throws a NullPointerException here. The first start
        // gets start id 1, matching startId below.
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
        // As on a device, a start of the same service while it runs goes to the running instance
        // (an IntentService queues it), another service runs alongside, and the service stops once
        // its last start is handled.
        int startId = 1;
        while (true) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            if (next != null && intent.getComponent().equals(next.getComponent())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // A repeated start goes to the running instance with the next start id, like a
                // device's second onStartCommand.
                service.withIntent(next).startCommand(0, ++startId);
            } else if (next != null) {
                // A start of another service runs to its end inside this call, before this
                // service's loop resumes.
                runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            } else if (shadowOf(service.get()).isStoppedBySelf()
                    && (shadowOf(service.get()).getStopSelfId() == 0 || shadowOf(service.get()).getStopSelfId() == startId)) {
                // The loop ends only on a stop id of 0 or the latest start id. After two starts, a
                // stop naming id 1 keeps the service running, because startId is 2.
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The short sleep gives the service's own worker threads time to run between looper
            // passes.
            Thread.sleep(10);
        }
        // The system's stop reaches the main thread after what the service posted there.
        shadowOf(Looper.getMainLooper()).idle();
        // destroy runs the service's onDestroy only after the idle above has handled what the
        // service posted.
        service.destroy();
    }

    public static boolean homeCoverShown(View decor) {
        // isShown also requires every parent to be visible. The TOC check reads the same
        // IssueStatusProvider instance that the tests query.
        View button = decor.findViewById(R.id.button_main);
        return button != null && button.isShown()
                && IssueStatusProvider.getInstance(decor.getContext()).getCurrentToc() != null;
    }
}
