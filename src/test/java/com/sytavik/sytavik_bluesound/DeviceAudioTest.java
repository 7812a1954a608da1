/*
 * Unit tests for DeviceAudio under Robolectric, run against a loopback HTTP server. The server
 * records every request path with its query and answers /Status with a mutable XML body and status
 * code; every other path gets a short ok document. A SytaVikRecorder takes the device's messages
 * and keeps the values reported per element and object index. Tests mix idleFor, which lets
 * Android-scheduled time pass, with real sleeps and polling waits, because the HTTP work runs on
 * other threads. tearDown finishes every device that was created.
 */
package com.sytavik.sytavik_bluesound;

import static com.sytavik.sytavik_bluesound.SytaVikRecorder.await;
import static com.sytavik.sytavik_bluesound.SytaVikRecorder.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/** The rules DeviceMain and DeviceAudio rest on, against a player that answers a fixed status. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAudioTest {
    /**
     * Fourteen spaces, the expected value of a text object whose element is absent from the
     * status; it matches the 14-character cut applied to long texts.
     */
    private static final String BLANK = "              ";

    private SytaVikRecorder sytaVik;
    private HttpServer server;
    /**
     * Volatile because the server's pool threads read these fields while the test thread changes
     * them mid-test to present a new player state.
     */
    private volatile String status = "<status etag=\"1\"></status>";
    private volatile int statusCode = 200;
    /**
     * The server's threads append to this list, hence the synchronized wrapper.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every device made by device(), so that tearDown can finish them all.
     */
    private final List<DeviceAudio> devices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        sytaVik = new SytaVikRecorder();
        // Port 0 lets the system pick a free port, which device() reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Daemon threads keep a hanging exchange from holding the JVM open after the tests end.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // Stored as path plus raw query, e.g. "/Volume?db=5&tell_slaves=0", the exact form
            // that count compares with.
            requests.add(path + (query == null ? "" : "?" + query));
            boolean isStatus = path.equals("/Status");
            byte[] body = (isStatus ? status : "<ok/>").getBytes(StandardCharsets.UTF_8);
            // Only /Status replies use statusCode, so a test can make polls fail with 500 while
            // commands still get 200.
            exchange.sendResponseHeaders(isStatus ? statusCode : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Devices are finished before the server stops, so that their polls do not run into a
        // closed port.
        devices.forEach(DeviceAudio::finishDevice);
        server.stop(0);
    }

    /** Parameters from index 2 on follow host and port. */
    private DeviceAudio device(int id, String... more) {
        List<String> parameters = new ArrayList<>(Arrays.asList("127.0.0.1", String.valueOf(server.getAddress().getPort())));
        parameters.addAll(Arrays.asList(more));
        // The handler sits on the main looper, whose time under Robolectric moves only when the
        // test lets it.
        DeviceAudio device = new DeviceAudio(parameters, id, sytaVik.messenger, new Handler(Looper.getMainLooper()));
        devices.add(device);
        return device;
    }

    private long count(String request) {
        // Exact match on path and query, so count("/Play") ignores status polls and every other
        // command.
        return requests.stream().filter(request::equals).count();
    }

    private long commands() {
        // Every request except status polls, used to check whether any command at all went out in
        // a window.
        return requests.stream().filter(r -> !r.startsWith("/Status")).count();
    }

    /** Waits without letting Android time pass. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 20 ms apart, about 10 s of real time, then asserts, so a timeout fails
        // the test instead of passing silently.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long statusPolls() {
        return requests.stream().filter(r -> r.startsWith("/Status")).count();
    }

    /** Starts a ramp with 9, lets 4 x 50 ms pass, stops it with 8; returns the steps sent. */
    private long rampSteps(DeviceAudio device) throws Exception {
        // Cleared first so that earlier commands to the server do not count as steps.
        requests.clear();
        device.setObject(2, "9");
        // Code 9 on index 2 sends a first +5 dB step at once; the wait confirms it before any ramp
        // time passes.
        waitFor(() -> count("/Volume?db=5&tell_slaves=0") == 1);
        for (int i = 0; i < 4; i++) {
            idleFor(50);
            // Each 50 ms of Android time is followed by 150 ms of real time, so a step due in that
            // window reaches the server before the next advance.
            Thread.sleep(150);
        }
        device.setObject(2, "8");
        // /Play is sent after the stop and serves as a marker: once it is seen, the steps sent
        // before it are counted.
        device.setObject(12, "1");
        waitFor(() -> count("/Play") == 1);
        return count("/Volume?db=5&tell_slaves=0");
    }

    @Test
    public void parameterDefaultsAndInvalidValues() throws Exception {
        // The ramp parameter is multiplied by 50 ms: 100 gives 5000 ms and the default 5 gives 250
        // ms, so only the first step falls within 200 ms, while 101, out of range, acts as 50 ms
        // and yields the first step plus at least three more.
        assertTrue("ramp 101 is out of range: 50 ms", rampSteps(device(1, "5", "101")) >= 4);
        assertEquals("ramp 100: 5000 ms", 1, rampSteps(device(2, "5", "100")));
        assertEquals("ramp not a number: default 5, 250 ms", 1, rampSteps(device(3, "5", "x")));

        // A step that is not a number falls back to 5 dB, so setting index 1 to 0 must send
        // exactly one -5 dB step.
        DeviceAudio noStep = device(4, "x");
        noStep.setObject(1, "0");
        await(() -> count("/Volume?db=-5&tell_slaves=0") == 1);

        // Id 5 tells this device's what-103 reports apart by arg1; two 3 s idles with a real wait
        // between them show that no third report follows the first two.
        device(5);
        idleFor(3000);
        await(() -> sytaVik.of(103).stream().filter(m -> m.arg1 == 5).count() == 2);
        idleFor(3000);
        // The real sleep gives a late report time to arrive before the final count.
        Thread.sleep(200);
        assertEquals("no update interval: one info at start, one after 1 s", 2,
                sytaVik.of(103).stream().filter(m -> m.arg1 == 5).count());
    }

    @Test
    public void dimmingCodes() throws Exception {
        // Step 5 dB and ramp parameter 1, i.e. a step every 50 ms; index 2 ramps the tell_slaves=0
        // volume and index 8 ramps the tell_slaves=1 volume.
        DeviceAudio device = device(1, "5", "1");
        device.setObject(2, "1");
        await(() -> count("/Volume?db=-5&tell_slaves=0") >= 2);
        device.setObject(2, "0");
        device.setObject(8, "9");
        await(() -> count("/Volume?db=5&tell_slaves=1") >= 2);
        device.setObject(8, "8");
        device.setObject(2, "7");
        device.setObject(12, "1");
        await(() -> count("/Play") == 1);
        // Snapshot taken after /Play: the following 200 ms of Android time and 300 ms of real time
        // must add no request at all.
        long commands = commands();
        idleFor(200);
        Thread.sleep(300);
        assertEquals("0, 8 stop the ramps and 7 starts none", commands, commands());
    }

    @Test
    public void repeatAndMuteMapping() throws Exception {
        DeviceAudio device = device(1);
        // Between them, the two repeat values must produce states 0 and 2; index 4 set to 1 mutes
        // the tell_slaves=0 volume, and index 10 set to 0 unmutes the tell_slaves=1 volume.
        device.setObject(16, "1");
        device.setObject(16, "0");
        device.setObject(4, "1");
        device.setObject(10, "0");
        await(() -> requests.containsAll(Arrays.asList("/Repeat?state=0", "/Repeat?state=2",
                "/Volume?mute=1&tell_slaves=0", "/Volume?mute=0&tell_slaves=1")));

        // The reverse direction: repeat 0 is reported as 1 on index 17 and repeat 1 as 0; the etag
        // is raised with each new body.
        status = "<status etag=\"2\"><repeat>0</repeat></status>";
        await(() -> "1".equals(sytaVik.last(1, 17)));
        status = "<status etag=\"3\"><repeat>1</repeat></status>";
        await(() -> "0".equals(sytaVik.last(1, 17)));
    }

    @Test
    public void volumeScalesBetween255AndPercent() throws Exception {
        DeviceAudio device = device(1);
        // The expected requests match truncating division: 255 * 100 / 255 = 100, 128 gives 50.19
        // → 50 and 129 gives 50.58 → 50, so the third value repeats the last percentage and is not
        // sent.
        device.setObject(0, "255");
        device.setObject(0, "128");
        device.setObject(0, "129");
        device.setObject(12, "1");
        await(() -> count("/Play") == 1);
        assertEquals(1, count("/Volume?level=100&tell_slaves=0"));
        assertEquals("129 is 50 % again: not resent", 1, count("/Volume?level=50&tell_slaves=0"));

        // Back to the 0–255 scale: 50 % gives 127 (127.5 cut down) on index 3, group volume 100
        // gives 255 on index 9, and 30 % gives 76.
        status = "<status etag=\"2\"><volume>50</volume><groupVolume>100</groupVolume></status>";
        await(() -> "127".equals(sytaVik.last(1, 3)) && "255".equals(sytaVik.last(1, 9)));
        status = "<status etag=\"3\"><volume>30</volume></status>";
        await(() -> "76".equals(sytaVik.last(1, 3)));
        // After the player reported 30 %, 128 differs from the last known value again and is sent
        // a second time.
        device.setObject(0, "128");
        await(() -> count("/Volume?level=50&tell_slaves=0") == 2);
    }

    @Test
    public void statusParsing() throws Exception {
        DeviceAudio device = device(1);
        // Index 13 is 1 for stream and for play, and 0 for pause.
        status = "<status etag=\"5\"><state>stream</state></status>";
        await(() -> "1".equals(sytaVik.last(1, 13)));
        // Indexes 21 to 23 are all reported as fourteen spaces when their elements are absent.
        assertEquals("missing metadata is blank", BLANK, sytaVik.last(1, 21));
        assertEquals(BLANK, sytaVik.last(1, 22));
        assertEquals(BLANK, sytaVik.last(1, 23));
        // The newline before the closing tag checks that whitespace in the body does not disturb
        // parsing.
        status = "<status etag=\"6\"><state>pause</state><repeat>2</repeat>\n</status>";
        await(() -> "0".equals(sytaVik.last(1, 13)));
        status = "<status etag=\"7\"><state>play</state></status>";
        await(() -> "1".equals(sytaVik.last(1, 13)));

        // From here on, /Status answers 500; getStatus, called directly with the last etag, must
        // return an empty etag and report nothing new on index 13.
        statusCode = 500;
        int sent = sytaVik.values(1, 13).size();
        assertEquals("a non-200 reply gives no etag", "", device.getStatus("7"));
        assertEquals(sent, sytaVik.values(1, 13).size());
    }

    @Test
    public void valuesAreCutTo14CharactersAndNotRepeated() throws Exception {
        // The title is 20 characters long; only its first 14 are expected.
        status = "<status etag=\"1\"><state>play</state><title1>ABCDEFGHIJKLMNOPQRST</title1><title2>Artist</title2></status>";
        device(1);
        // Three polls of an unchanged status, yet each value is reported only once.
        await(() -> statusPolls() >= 3);
        assertEquals(Collections.singletonList("ABCDEFGHIJKLMN"), sytaVik.values(1, 21));
        assertEquals(Collections.singletonList("Artist"), sytaVik.values(1, 22));
    }

    @Test
    public void longTextsScrollAndShortOnesStay() throws Exception {
        status = "<status etag=\"1\"><state>play</state><title1>ABCDEFGHIJKLMNOP</title1><title2>Short</title2></status>";
        // Unlike the test above, these parameters end with 1, and the 16-character title scrolls:
        // a 14-character window moves one character per tick, making 16 - 14 = 2 shifts, then
        // starts over; the 5-character artist is sent once and stays.
        device(1, "5", "5", "0", "1");
        await(() -> sytaVik.values(1, 21).size() >= 4);
        assertEquals(Arrays.asList("ABCDEFGHIJKLMN", "BCDEFGHIJKLMNO", "CDEFGHIJKLMNOP", "ABCDEFGHIJKLMN"),
                sytaVik.values(1, 21).subList(0, 4));
        assertEquals(Collections.singletonList("Short"), sytaVik.values(1, 22));
    }

    @Test
    public void coverUrlOnlyWithAWebViewNameAndWhenItChanged() throws Exception {
        status = "<status etag=\"1\"><state>play</state><image>/a.jpg</image></status>";
        // Only device 1 has the web view name "cover" as a further parameter; device 2 polls the
        // same status but must send no URL message.
        device(1, "5", "5", "0", "0", "cover");
        device(2);
        // Four polls with the same image still give exactly one what-121 message.
        await(() -> statusPolls() >= 4);
        assertEquals(1, sytaVik.of(121).size());
        Bundle url = (Bundle) sytaVik.of(121).get(0).obj;
        assertEquals("cover", url.getString("Name_WebView"));
        assertEquals("/a.jpg", url.getString("URL_WebView"));
        // A new image path yields a second message, again only from the device that has a web view
        // name.
        status = "<status etag=\"2\"><state>play</state><image>/b.jpg</image></status>";
        await(() -> sytaVik.of(121).size() == 2);
        assertTrue(sytaVik.of(121).stream().allMatch(m -> "cover".equals(((Bundle) m.obj).getString("Name_WebView"))));
    }
}
