/*
 * End-to-end tests of the app under Robolectric. MainActivity is launched as a launcher would
 * launch it, the service is then built from the start intent the activity recorded, and a
 * SytaVikRecorder's binder is registered for the sytaVik component. Every message the service
 * sends there is therefore recorded, and tests can answer through the recorder. Each entry of
 * players serves HTTP on a local port and logs its requests. Tests combine idleFor, for the
 * service's scheduled work, with await and real sleeps for player traffic on other threads;
 * tearDown finishes the service and stops the players.
 */
package com.sytavik.sytavik_bluesound;

import static com.sytavik.sytavik_bluesound.SytaVikRecorder.await;
import static com.sytavik.sytavik_bluesound.SytaVikRecorder.idleFor;
import static com.sytavik.sytavik_bluesound.SytaVikRecorder.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Level;
import stubs.BluOsPlayerStandIn;

/** One test per job of ../shared/JOBS.md, then the service's rules, through ServiceFramework. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final ComponentName SYTAVIK =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    private Application app;
    private SytaVikRecorder sytaVik;
    /**
     * Entry i is the player for element id i + 1; setUp always adds entry 0.
     */
    private final List<BluOsPlayerStandIn> players = new ArrayList<>();
    /**
     * Set by launch, so that tearDown can finish the last service it built.
     */
    private ServiceController<ServiceFramework> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted so that the foreground notification is posted and can be inspected.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sytaVik = new SytaVikRecorder();
        // Binding to the sytaVik component then succeeds and connects to the recorder's messenger.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(SYTAVIK), SYTAVIK, sytaVik.messenger.getBinder());
        players.add(new BluOsPlayerStandIn(0));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // finishService releases devices, bindings and receivers, so no threads carry over
            // into the next test.
            controller.get().finishService();
        }
        players.forEach(BluOsPlayerStandIn::stop);
    }

    /** MainActivity as the launcher starts it, then the service from the intent it sends. */
    private ServiceFramework launch() {
        // setup() runs onCreate, which asks for the service to start and then finishes;
        // Robolectric only records that request, so the service is built here from the recorded
        // intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = nextStart();
        controller = Robolectric.buildService(ServiceFramework.class, start).create().startCommand(0, 1);
        return controller.get();
    }

    /** The next start of the app's service; Robolectric lists the bindService calls there too. */
    private Intent nextStart() {
        Intent intent;
        do {
            // Each call consumes one recorded start, so later calls see only newer ones.
            intent = shadowOf(app).getNextStartedService();
        } while (!ServiceFramework.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private ServiceFramework launchWithPlayers() throws Exception {
        ServiceFramework service = launch();
        for (int i = 0; i < players.size(); i++) {
            // Element ids start at 1, so players.get(0) serves element 1 and players.get(1) serves
            // element 2.
            sytaVik.addPlayer(i + 1, players.get(i).port(), "1", "1");
        }
        return service;
    }

    private boolean requested(int player, String request) {
        return players.get(player).requests().contains(request);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so a wrong key
        // fails the equality check.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static Bundle bundle(Message m) {
        return (Bundle) m.obj;
    }

    /** The live DeviceMain threads that were not there before. */
    private static List<Thread> deviceThreadsSince(Set<Thread> before) {
        // Device threads are found by name among all live threads; excluding those alive
        // beforehand keeps out threads left from earlier tests.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("DeviceMain_BlueSound") && !before.contains(t)).collect(Collectors.toList());
    }

    private List<Message> pings() {
        // What-119 messages without a bundle; the same code with a bundle is the watchdog
        // registration.
        return sytaVik.of(119).stream().filter(m -> m.obj == null).collect(Collectors.toList());
    }

    @Test
    public void launchStartsTheForegroundServiceAndRegistersWithSytaVik() {
        ServiceFramework service = launch();
        // Id 209 is looked up again later for the copy action's notification updates.
        assertEquals(209, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("sytaVik Bluesound V1.0", text(n, Notification.EXTRA_TITLE));
        // The text carries the address that ServiceFramework.getLocalIpAddress computes.
        assertEquals("IP address: " + ServiceFramework.getLocalIpAddress(), text(n, Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Copy log files", n.actions[0].title.toString());
        // The first what-102 message to sytaVik identifies the app by name, package and service
        // class.
        Bundle b = bundle(sytaVik.of(102).get(0));
        assertEquals("sytaVik Bluesound", b.getString("APP_Name"));
        assertEquals("com.sytavik.sytavik_bluesound", b.getString("Package_Name"));
        assertEquals(ServiceFramework.class.getName(), b.getString("Service_Name"));
    }

    @Test
    public void missingSytaVikIsToldAndItsBindClosesTheActivity() {
        // With sytaVik unbindable, the service opens MainActivity with "kein_sytavik", and that
        // activity shows the toast and finishes.
        shadowOf(app).declareComponentUnbindable(SYTAVIK);
        ServiceFramework service = launch();
        Intent told = shadowOf(app).getNextStartedActivity();
        assertEquals("kein_sytavik", told.getStringExtra("Framework"));
        Activity activity = Robolectric.buildActivity(MainActivity.class, told).setup().get();
        assertEquals("sytaVik is not installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A later bind makes the service open MainActivity with "beenden", which only finishes.
        service.onBind(new Intent());
        Intent closing = shadowOf(app).getNextStartedActivity();
        assertEquals("beenden", closing.getStringExtra("Framework"));
        assertTrue(Robolectric.buildActivity(MainActivity.class, closing).setup().get().isFinishing());
    }

    @Test
    public void withoutParametersTheServiceFinishesAfterTenSeconds() {
        ServiceFramework service = launch();
        // Without element parameters the service stops itself at 10 s and not before: it is still
        // running at 9900 ms, and at 10000 ms it has stopped after showing TOAST_APP_Start.
        idleFor(9900);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(100);
        assertEquals(app.getString(R.string.TOAST_APP_Start), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void parametersCreateADeviceThatNamesItsObjects() throws Exception {
        ServiceFramework service = launchWithPlayers();
        // Element 1's names arrive as one what-107 message with arg1 1, holding 24 names, types
        // and flags, checked here at indexes 0, 3 and 23.
        Message names = sytaVik.of(107).get(0);
        assertEquals(1, names.arg1);
        String[] texts = bundle(names).getStringArray("Objekt_NAME ");
        assertEquals(24, texts.length);
        assertEquals("Player volume", texts[0]);
        assertEquals("Album", texts[23]);
        assertEquals(5, bundle(names).getIntArray("Objekt_Type")[0]);
        assertEquals(16, bundle(names).getIntArray("Objekt_Type")[23]);
        assertEquals(29, bundle(names).getIntArray("Objekt_Flag")[0]);
        assertEquals(11, bundle(names).getIntArray("Objekt_Flag")[3]);
        // Once parameters have arrived, the 10 s self-stop seen without them does not happen.
        idleFor(10000);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void objectValuesBecomePlayerRequests() throws Exception {
        launchWithPlayers();
        // One set call fills several objects: object() sets index 0, and further indexes are set
        // by hand.
        String[] values = object(0, "128");
        values[6] = "128";
        values[7] = "1";
        values[10] = "1";
        values[12] = "1";
        values[20] = "0";
        // Together the values must give a level-50 request for each tell_slaves setting, a +5 dB
        // step, a mute, /Play, and preset -1 from index 20's 0.
        sytaVik.set(1, values);
        await(() -> requested(0, "/Volume?level=50&tell_slaves=0") && requested(0, "/Volume?level=50&tell_slaves=1")
                && requested(0, "/Volume?db=5&tell_slaves=1")
                && requested(0, "/Volume?mute=1&tell_slaves=1") && requested(0, "/Play")
                && requested(0, "/Preset?id=-1"));
    }

    @Test
    public void playerStateReachesSytaVik() throws Exception {
        launchWithPlayers();
        // Both the title on index 21 and a cover URL must have arrived before the other values are
        // read.
        await(() -> "Blue in Green".equals(sytaVik.last(1, 21)) && !sytaVik.of(121).isEmpty());
        // Volume on indexes 3 and 9 uses the 0–255 scale, where 76 corresponds to 30 %.
        assertEquals("76", sytaVik.last(1, 3));
        assertEquals("0", sytaVik.last(1, 5));
        assertEquals("76", sytaVik.last(1, 9));
        assertEquals("0", sytaVik.last(1, 13));
        assertEquals("Miles Davis", sytaVik.last(1, 22));
        Bundle url = bundle(sytaVik.of(121).get(0));
        assertEquals("cover", url.getString("Name_WebView"));
        // The URL is expected to be absolute, with the player's host and port.
        assertEquals("http://127.0.0.1:" + players.get(0).port() + "/Artwork?track=1", url.getString("URL_WebView"));
    }

    @Test
    public void connectionInfoFollowsTheLastPoll() throws Exception {
        launchWithPlayers();
        // infos() holds the connection reports in order; the last one turns to NOK while the
        // player is stopped and back to OK once it serves again.
        await(() -> "127.0.0.1:OK".equals(lastInfo()));
        players.get(0).stop();
        await(() -> "127.0.0.1:NOK".equals(lastInfo()));
        players.get(0).start();
        await(() -> "127.0.0.1:OK".equals(lastInfo()));
    }

    private String lastInfo() {
        List<String> infos = sytaVik.infos();
        // null until the first report, so the await keeps polling.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    @Test
    public void longTitlesScrollOneCharacterPerTick() throws Exception {
        launchWithPlayers();
        // Play is started and index 18 set to 1; the 14-character window over the title then moves
        // one character per step, as the entries that follow "A Love Supreme" show.
        sytaVik.set(1, object(12, "1"));
        sytaVik.set(1, object(18, "1"));
        await(() -> sytaVik.values(1, 21).contains("Love Supreme, "));
        List<String> titles = sytaVik.values(1, 21);
        int at = titles.indexOf("A Love Supreme");
        assertEquals(" Love Supreme,", titles.get(at + 1));
        assertEquals("Love Supreme, ", titles.get(at + 2));
    }

    @Test
    public void unansweredPingFinishesTheService() throws Exception {
        ServiceFramework service = launchWithPlayers();
        // One ping for element 1 after 10 s; a what-120 answer lets a second ping follow 10 s
        // later, and with that ping unanswered the service is still running at 41.9 s and has
        // stopped at 42 s.
        idleFor(10000);
        assertEquals(1, pings().size());
        assertEquals(1, pings().get(0).arg1);
        sytaVik.send(120, 0, null);
        idleFor(10000);
        assertEquals(2, pings().size());
        idleFor(21900);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutLicenceOnlyTheFirstPlayerStays() throws Exception {
        // With two players, a what-123 message leaves the notification reporting no licence and
        // only one new device thread; a set for element 2 must not reach the second player.
        players.add(new BluOsPlayerStandIn(0));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceFramework service = launchWithPlayers();
        sytaVik.send(123, 0, null);
        assertEquals("no licence, player: 127.0.0.1, ", text(notifications().getNotification(0), Notification.EXTRA_TEXT));
        await(() -> deviceThreadsSince(before).size() == 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
        sytaVik.set(2, object(12, "1"));
        sytaVik.set(1, object(12, "1"));
        await(() -> requested(0, "/Play"));
        // A real wait, so that any /Play to the second player would have time to arrive before the
        // check.
        Thread.sleep(200);
        assertFalse(requested(1, "/Play"));
    }

    @Test
    public void loggerLevelChanges() throws Exception {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        Level before = root.getLevel();
        try {
            launch();
            Bundle b = new Bundle();
            b.putString("Logger_Level", "WARN");
            // A what-126 message with Logger_Level sets the root logger's level; finally restores
            // the earlier level so that later tests log as before.
            sytaVik.send(126, 0, b);
            assertEquals(Level.WARN, root.getLevel());
        } finally {
            root.setLevel(before);
        }
    }

    @Test
    public void copyActionCopiesTheLogFilesAndShowsOkForOneSecond() throws Exception {
        ServiceFramework service = launch();
        // Firing the action's PendingIntent records a start with the copy action, which the test
        // then delivers to the running service by hand.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        Intent copy = nextStart();
        assertEquals("com.sytavik.sytavik_framework.action.copyLoggerFiles", copy.getAction());
        service.onStartCommand(copy, 0, 2);
        // The log file that MainApplication writes ends up in the Downloads sub-folder named after
        // the app.
        File copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "sytaVik Bluesound/sytavik_bluesound.log");
        assertTrue(copied.isFile());
        // Right after the copy, notification 209 shows another title and colour; 1 s of Android
        // time later both are back.
        Notification shown = notifications().getNotification(209);
        assertEquals("Log files copied", shown.actions[0].title.toString());
        assertEquals(app.getColor(R.color.colorFileTansferPush), shown.color);
        idleFor(1000);
        shown = notifications().getNotification(209);
        assertEquals("Copy log files", shown.actions[0].title.toString());
        assertEquals(app.getColor(R.color.colorknXpressoGruen), shown.color);
    }

    @Test
    public void stopFinishesDevicesAndReleasesEverything() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceFramework service = launchWithPlayers();
        // Waiting for a first volume value makes sure the device is polling before the stop.
        await(() -> sytaVik.last(1, 3) != null);
        List<Thread> deviceThreads = deviceThreadsSince(before);
        assertFalse(deviceThreads.isEmpty());
        // The checks run right after a what-105 message, with no idling: notifications, receivers
        // and the sytaVik binding must already be released, and the device threads must end
        // shortly after.
        sytaVik.send(105, 0, null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // A single unbound connection, because the watchdog's own binding is made only at 25 s.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        await(() -> deviceThreads.stream().noneMatch(Thread::isAlive));
        int polls = players.get(0).requests().size();
        // 1.5 s of real time without a new player request shows that polling has ended.
        Thread.sleep(1500);
        assertEquals(polls, players.get(0).requests().size());
    }

    @Test
    public void watchdogRegistersAfter25SecondsAndDeregistersAtFinish() throws Exception {
        ServiceFramework service = launchWithPlayers();
        idleFor(24900);
        // Before 25 s every what-119 message is a ping; the registration with its bundle appears
        // at 25 s, and finishService then unbinds both the sytaVik and the watchdog connections.
        assertEquals(0, sytaVik.of(119).size() - pings().size());
        idleFor(100);
        Message registration = sytaVik.of(119).stream().filter(m -> m.obj != null).findFirst().orElse(null);
        assertNotNull(registration);
        assertEquals("com.sytavik.sytavik_bluesound", bundle(registration).getString("Package_Name"));
        assertEquals(ServiceFramework.class.getName(), bundle(registration).getString("Service_Name"));
        service.finishService();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void startWithoutActionSchedulesARelaunch() {
        ServiceFramework service = launch();
        long now = System.currentTimeMillis();
        // A start with no action schedules an RTC alarm about 10 s ahead, checked to within 500
        // ms, that reopens MainActivity as a launcher intent; the service then stops itself.
        service.onStartCommand(new Intent(app, ServiceFramework.class), 0, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(now + 10000.0, (double) alarm.getTriggerAtMs(), 500.0);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // ---- the service's rules ----

    @Test
    public void stopActionAndUnbindFinishToo() {
        ServiceFramework service = launch();
        service.onStartCommand(new Intent(app, ServiceFramework.class)
                .setAction("com.sytavik.sytavik_framework.action.stopforeground"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller = null;
        ServiceFramework bound = launch();
        // onUnbind alone, with no stop action, also stops the service.
        bound.onUnbind(new Intent());
        assertTrue(shadowOf(bound).isStoppedBySelf());
    }

    @Test
    public void objectValuesGoOnlyToTheMatchingElementAndFlaggedIndices() throws Exception {
        players.add(new BluOsPlayerStandIn(0));
        launchWithPlayers();
        // Only index 12 is flagged and Element_ID is 2, so only the second player gets /Play;
        // index 0's 128 is ignored and gives no /Volume, and element 1 gets nothing.
        String[] values = object(12, "1");
        values[0] = "128";
        boolean[] flags = new boolean[24];
        flags[12] = true;
        Bundle b = new Bundle();
        b.putStringArray("Objekt_Wert_from_sytaVik", values);
        b.putBooleanArray("Objekt_update_from_sytaVik", flags);
        b.putInt("Element_ID", 2);
        sytaVik.send(108, 0, b);
        await(() -> requested(1, "/Play"));
        // A real wait, so that any stray request has time to reach a player before the checks.
        Thread.sleep(200);
        assertFalse(players.get(1).requests().stream().anyMatch(r -> r.startsWith("/Volume")));
        assertFalse(requested(0, "/Play"));
    }

    @Test
    public void parameterMessagesWithoutBundleOrIdStillFollowTheCode() throws Exception {
        ServiceFramework service = launch();
        // A what-100 message with no bundle creates no device and sends no names, yet the 10 s
        // self-stop no longer happens.
        sytaVik.send(100, 0, null);
        idleFor(10000);
        assertTrue(sytaVik.of(107).isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        Bundle b = new Bundle();
        b.putStringArray("Parameter", new String[]{"127.0.0.1", String.valueOf(players.get(0).port())});
        // A parameter bundle without an element id yields a device with id 0, which shows as arg1
        // of the names message.
        sytaVik.send(100, 0, b);
        assertEquals(0, sytaVik.of(107).get(0).arg1);
    }
}
