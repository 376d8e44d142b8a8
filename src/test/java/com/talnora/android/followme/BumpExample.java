package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.bumptech.bumpapi.BumpAPI;
import com.bumptech.bumpapi.BumpAPIListener;
import com.bumptech.bumpapi.BumpConnection;
import com.bumptech.bumpapi.BumpDisconnectReason;
import com.talnora.android.followme.test_show.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubbump.BumpServer;

/**
 * The Bump example (not a test; see README): starts the server stand-in (its proxy hands the Bump lookup's host to the
 * pairing stand-in) and two phones, each a JVM of its own running the calling app's part: BumpAPI started with the
 * README's intent, bumped, and what the connection received printed. Alice bumps alone first.
 */
@RunWith(RobolectricTestRunner.class)
public class BumpExample {

    public static void main(String[] args) throws Exception {
        // An argument marks a child phone. It runs the test in this JVM, prints each failure's
        // trace, and exits 0 on success or 1 otherwise.
        if (args.length > 0) {
            Result result = JUnitCore.runClasses(BumpExample.class);
            for (Failure f : result.getFailures()) System.out.println(f.getTrace());
            System.exit(result.wasSuccessful() ? 0 : 1);
        }
        // Port 0 lets the server take any free port. Its proxy port is read below and passed to
        // the children.
        stubserver.Server server = stubserver.Server.start(0);
        BumpServer.start(server);
        Process[] phones = new Process[2];
        // Counts "ready" lines from both phones. It starts at zero, so acquire(2) blocks until
        // each phone has reported once.
        Semaphore ready = new Semaphore(0);
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "Alice" : "Bob";
            // Each child gets this JVM's java binary and classpath, an HTTPS proxy pointing at the
            // stub server, a truststore for its certificate, and -Dphone with its name. Its stderr
            // is discarded, so only stdout reaches the relay.
            phones[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "-Drobolectric.usePreinstrumentedJars=false", "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + server.proxyPort(),
                    "-Djavax.net.ssl.trustStore=stubs/server/stubserver.p12", "-Djavax.net.ssl.trustStorePassword=stubserver",
                    "-Djavax.net.ssl.trustStoreType=PKCS12", "-Dphone=" + name, BumpExample.class.getName(), name)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(phones[i].getInputStream(), StandardCharsets.UTF_8));
            // One reader thread per phone drains its stdout. A "ready" line releases one permit,
            // and any other line is printed with the phone's name in front.
            new Thread(() -> out.lines().forEach(line -> {
                if (line.equals("ready")) ready.release(); else System.out.println(name + ": " + line);
            })).start();
        }
        // twice: both phones bump at the same time, then both exit once each has received
        for (int step = 0; step < 2; step++) {
            // The two steps match the two together() calls in phone(): one before the shared bump,
            // and one before exit once each phone has received. Alice's solo bump comes before her
            // first "ready", so Bob waits for it.
            ready.acquire(2);
            for (Process p : phones) {
                // A single newline is the go signal that together() reads up to.
                p.getOutputStream().write('\n');
                p.getOutputStream().flush();
            }
        }
        // Waits for Alice, then Bob. The OR of the exit codes is 0 only if both exited 0.
        int failed = phones[0].waitFor() | phones[1].waitFor();
        System.exit(failed);
    }

    /** One phone: the calling app's part, with the user's bumps and Yes. */
    @Test
    public void phone() throws Exception {
        // Set by the parent with -Dphone. It is both the BumpAPI user name and the switch for
        // Alice's solo bump.
        String me = System.getProperty("phone");
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // BumpAPI can subscribe only to a registered accelerometer, and bump() sends its events to
        // whatever listeners are subscribed.
        sensors.addSensor(accelerometer);
        Intent bump = new Intent(app, BumpAPI.class)
                .putExtra(BumpAPI.EXTRA_USER_NAME, me)
                .putExtra(BumpAPI.EXTRA_API_KEY, "your-api-key")
                .putExtra(BumpAPI.EXTRA_ACTION_MSG, "Bump to swap contact cards");
        // setup() takes the activity through create, start and resume.
        Activity screen = Robolectric.buildActivity(BumpAPI.class, bump).setup().get();
        TextView status = screen.findViewById(R.id.status), notify = screen.findViewById(R.id.notify);
        // Bumping earlier would reach no listener. Waits until the screen shows bump_to_connect
        // and BumpAPI has registered a sensor listener.
        waitFor(() -> status.getText().toString().equals(app.getString(R.string.bump_to_connect)) && !sensors.getListeners().isEmpty());
        if (me.equals("Alice")) {
            // Bob is not bumping yet, so this bump finds no partner. The notify text it produces
            // is printed.
            bump(sensors, accelerometer);
            waitFor(() -> notify.getText().length() > 0);
            System.out.println("bumped alone: " + notify.getText());
        }
        // Both phones bump right after the parent's first go, so their bumps arrive close
        // together.
        together();
        bump(sensors, accelerometer);
        // The Yes button appears only once a match is proposed. Its prompt is printed followed by
        // " Yes".
        waitFor(() -> screen.findViewById(R.id.yes_button) != null);
        System.out.println(((TextView) screen.findViewById(R.id.confirm_prompt)).getText() + " Yes");
        screen.findViewById(R.id.yes_button).performClick();
        waitFor(screen::isFinishing);
        Intent data = shadowOf(screen).getResultIntent();
        // Anything but RESULT_OK carries a reason extra instead of a connection. The reason is
        // reported in the exception.
        if (shadowOf(screen).getResultCode() != Activity.RESULT_OK) {
            throw new IllegalStateException("no connection: " + data.getSerializableExtra(BumpAPI.EXTRA_REASON));
        }
        BumpConnection c = data.getParcelableExtra(BumpAPI.EXTRA_CONNECTION);
        // Filled by the listener and polled from this thread by waitFor. A thread-safe list is
        // used because the two may differ.
        List<String> received = new CopyOnWriteArrayList<>();
        c.setListener(new BumpAPIListener() {
            public void bumpDataReceived(byte[] bytes) { received.add(new String(bytes, StandardCharsets.UTF_8)); }
            public void bumpDisconnect(BumpDisconnectReason reason) {}
        });
        // The listener is installed before this phone sends. The other phone's message is expected
        // in return.
        c.send(("contact card of " + me).getBytes(StandardCharsets.UTF_8));
        waitFor(() -> !received.isEmpty());
        System.out.println("received from " + c.getOtherUserName() + ": " + received.get(0));
        // The second meeting point keeps both phones running until each has received. Then the
        // test returns and the child exits.
        together();
    }

    private static void bump(ShadowSensorManager sensors, Sensor accelerometer) {
        // A single accelerometer reading with timestamp 1 that is sent to every registered
        // listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 30f, 9.8f}).setTimestamp(1).build());
    }

    /** Tells the example this phone is ready and waits for its go, which comes once both are. */
    private static void together() throws Exception {
        System.out.println("ready");
        // Polling through waitFor keeps idling the main looper while this phone waits. The loop
        // then consumes input up to the newline.
        waitFor(() -> System.in.available() > 0);
        while (System.in.read() != '\n') { }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 300,000 ms, which is five minutes. The condition is checked first, so one
        // that is already true returns at once. Each miss idles the main looper and sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 300_000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
