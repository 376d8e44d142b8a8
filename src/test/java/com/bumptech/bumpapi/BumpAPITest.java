/*
 * Robolectric tests of the BumpAPI library run against local servers. The first test plays phone B
 * by hand: it posts the pairing form fields while the BumpAPI activity, as phone A, reacts to a
 * faked accelerometer reading. It then confirms in the UI and swaps one message each way over two
 * BumpConnection objects. The second test checks that a disconnect is delivered on the main
 * looper's thread. waitFor pumps the main looper between checks, so Handler callbacks are
 * delivered while the tests wait.
 */
package com.bumptech.bumpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.test_show.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubbump.BumpServer;

@RunWith(RobolectricTestRunner.class)
public class BumpAPITest {
    /** Phone A is the BumpAPI activity; phone B speaks the same protocol from here. */
    @Test
    public void phonesThatBumpTogetherPairAndExchangeMessages() throws Exception {
        // the run's routing: the server stand-in's proxy hands the lookup's host (InternetComms) to the pairing stand-in
        AppViewer.startServer();
        // Both servers are stopped in the finally block, BumpServer first.
        BumpServer server = BumpServer.start(AppViewer.server);
        try {
            String bump;
            try (InputStream in = new URL("https://www.hostone.example/servernameA1").openStream()) {
                // The reply is comma-separated, and its first field is the URL for phone B's
                // posts.
                bump = new String(in.readAllBytes(), StandardCharsets.UTF_8).split(",")[0];
            }
            Context app = RuntimeEnvironment.getApplication();
            // The shadow manager lets the test register an accelerometer and push readings to the
            // activity's listeners.
            ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            sensors.addSensor(accelerometer);

            BumpAPI a = Robolectric.buildActivity(BumpAPI.class, new Intent(app, BumpAPI.class)
                    .putExtra(BumpAPI.EXTRA_USER_NAME, "Alice").putExtra(BumpAPI.EXTRA_API_KEY, "key")).setup().get();
            // The reading must be sent only after the activity has registered, or it would reach
            // no listener.
            waitFor(() -> !sensors.getListeners().isEmpty());

            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 30f, 9.8f}).setTimestamp(1).build());
            // Seconds with a fraction, used for both handsettime and bumptime.
            String now = Double.toString(System.currentTimeMillis() / 1000.0);
            post(bump, "bumpid", "b0b", "myname", "Bob", "handsettime", now, "bumptime", now);
            // Created on empty input and reset with each reply. Groups 1 to 3 are the other bump
            // id, the session and the mailbox URL, the last cut at the first "/mailbox".
            Matcher meta = Pattern.compile("otherbumpid=(\\w+)&session=([\\w-]+)&mailboxurl=(\\S+?/mailbox)").matcher("");
            // Posts the confirmation again on every poll until a reply carries the pairing data.
            waitFor(() -> meta.reset(post(bump, "bumpid", "b0b", "iconfirm", "1")).find());

            waitFor(() -> a.findViewById(R.id.yes_button) != null);
            assertEquals("Connect with Bob?", ((android.widget.TextView) a.findViewById(R.id.confirm_prompt)).getText().toString());
            a.findViewById(R.id.yes_button).performClick();
            // The activity returns RESULT_OK, with the connection in its result intent, only after
            // the yes click.
            waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);

            BumpConnection connA = shadowOf(a).getResultIntent().getParcelableExtra(BumpAPI.EXTRA_CONNECTION);
            assertEquals("Bob", connA.getOtherUserName());
            // Phone B's side is built from the matched groups, with Alice as the other user's
            // name.
            BumpConnection connB = new BumpConnection("b0b", "key", "Alice", meta.group(1), meta.group(2), meta.group(3));
            List<String> gotA = new ArrayList<>(), gotB = new ArrayList<>();
            connA.setListener(listener(gotA));
            connB.setListener(listener(gotB));
            connB.send("hello Alice".getBytes(StandardCharsets.UTF_8));
            connA.send("hi Bob".getBytes(StandardCharsets.UTF_8));
            // Each side must receive the other's message, so both send paths and both listeners
            // are covered.
            waitFor(() -> gotA.contains("hello Alice") && gotB.contains("hi Bob"));
        } finally {
            server.stop();
            AppViewer.server.stop();
        }
    }

    /** A mailbox that can't be reached is reported on the listener's Handler, not on an HTTP thread. */
    @Test
    public void aLostConnectionIsReportedOnTheListenersThread() throws Exception {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // Port 1 on the loopback address, used as the mailbox.
        BumpConnection conn = new BumpConnection("b0b", "key", "Alice", "a11ce", "s1", "http://127.0.0.1:1/mailbox");
        conn.setListener(new BumpAPIListener() {
            public void bumpDataReceived(byte[] data) {}
            public void bumpDisconnect(BumpDisconnectReason reason) { threads.add(Thread.currentThread()); }
        });
        waitFor(() -> !threads.isEmpty());
        // The first disconnect callback must have run on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }

    private static BumpAPIListener listener(List<String> received) {
        return new BumpAPIListener() {
            public void bumpDataReceived(byte[] data) { received.add(new String(data, StandardCharsets.UTF_8)); }
            public void bumpDisconnect(BumpDisconnectReason reason) {}
        };
    }

    /** Up to 60 s: the library's five HTTP threads may all sit in long polls, which the stand-in holds up to 20 s each. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 60000 ms, and assertTrue fails the test once it passes. idle runs queued
        // main-looper tasks before each 50 ms sleep.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A post the way the client makes it: multipart fields, answer read as text. */
    private static String post(String url, String... fields) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // fields alternates name and value. Each part starts with CRLF and the boundary named in
        // the Content-Type header.
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("\r\n--B879ah3wiuh\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1]).getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends with two dashes.
        body.write("\r\n--B879ah3wiuh--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B879ah3wiuh");
        try (OutputStream out = c.getOutputStream()) { out.write(body.toByteArray()); }
        // ISO-8859-1 maps every byte to one character, so the reply text is read unchanged for the
        // regex.
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1); }
    }
}
