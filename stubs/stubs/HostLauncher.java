// Stand-in for the phone: boots the plug-in under Robolectric and plays Android's part. It starts
// the launcher activity and the services the app asks for, delivers sytaVik's bind, the activity
// intents and due alarms, lets Android time pass with the wall clock, and reads typed commands.
// Started by the README's start command through JUnitCore; it is no test.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.sytavik.sytavik_bluesound.MainActivity;
import com.sytavik.sytavik_bluesound.ServiceFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app from one loop. Each round hands the app Android's queued activity and service
 * starts, due alarms and self-stops, and prints new toasts and changed notifications. It then runs
 * at most one typed command and advances the main looper by the wall time since the last round.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    private static final ComponentName SYTAVIK =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    private Application app;
    private ServiceController<ServiceFramework> service;
    private int startId;
    private int toasts;
    private String shownNotifications = "";

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<BluOsPlayerStandIn> players = new ArrayList<>();
        for (int i = 0; i < Integer.getInteger("players", 1); i++) {
            players.add(new BluOsPlayerStandIn(0));
        }
        String[] settings = {System.getProperty("dbStep", "5"), System.getProperty("ramp", "5"),
                System.getProperty("updateSeconds", "5"), System.getProperty("scrollSeconds", "3"),
                System.getProperty("webView", "cover")};
        SytaVikStandIn sytaVik = new SytaVikStandIn(players, settings, !Boolean.getBoolean("noParameters"), this::bind);
        if (Boolean.getBoolean("sytaVikAbsent")) {
            shadowOf(app).declareComponentUnbindable(SYTAVIK);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(SYTAVIK), SYTAVIK, sytaVik.getBinder());
        }

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line.trim());
                }
            } catch (Exception e) {
                print("stdin: " + e);
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        print("launching MainActivity; commands: set <element> <object> <value>, level <LEVEL>, copy,"
                + " ping off, player off, player on, stop, restart, quit");
        app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        long last = System.nanoTime();
        while (true) {
            deliver();
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            if (command != null && !command.isEmpty()) {
                print("> " + command);
                String[] w = command.split("\\s+");
                try {
                    switch (w[0]) {
                        case "quit":
                            players.forEach(BluOsPlayerStandIn::stop);
                            return;
                        case "set":
                            sytaVik.set(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "");
                            break;
                        case "level":
                            sytaVik.level(w[1]);
                            break;
                        case "stop":
                            sytaVik.stop();
                            break;
                        case "ping":
                            sytaVik.setAnswerPing(!"off".equals(w[1]));
                            break;
                        case "player":
                            for (BluOsPlayerStandIn player : players) {
                                if ("off".equals(w[1])) {
                                    player.stop();
                                } else {
                                    player.start();
                                }
                            }
                            break;
                        case "copy":
                            copy();
                            break;
                        case "restart":
                            app.startService(new Intent(app, ServiceFramework.class));
                            break;
                        default:
                            print("unknown command");
                    }
                } catch (Exception e) {
                    print("command failed: " + e);
                }
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** sytaVik binds the plug-in's service. */
    private IBinder bind() {
        print("sytaVik binds ServiceFramework");
        // Calls onBind on every registration sytaVik makes, while Android calls onBind only once
        // for an intent and hands later binders the cached IBinder.
        return service.get().onBind(new Intent(app, ServiceFramework.class));
    }

    private void deliver() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            print("activity " + intent.getComponent().getShortClassName() + " Framework=" + intent.getStringExtra("Framework"));
            // Builds a fresh MainActivity for every started intent, whatever its flags, while
            // Android may bring an existing instance forward, depending on the launch mode.
            Robolectric.buildActivity(MainActivity.class, intent).setup();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // bindService calls are listed here too; only starts of the app's own service count
            if (!ServiceFramework.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            print("service start, action " + intent.getAction() + ", VERSION " + intent.getStringExtra("VERSION"));
            boolean create = service == null;
            if (create) {
                service = Robolectric.buildService(ServiceFramework.class, intent);
            }
            // as on Android, the start command is queued right behind onCreate
            ServiceController<ServiceFramework> started = service;
            Intent start = intent;
            int id = ++startId;
            new Handler(Looper.getMainLooper()).post(() -> started.get().onStartCommand(start, 0, id));
            if (create) {
                service.create();
            }
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                print("alarm fires");
                alarms.fireAlarm(alarm);
            }
        }
        // Destroys the service as soon as it has stopped itself, whether or not it is bound, while
        // Android keeps a stopped service running as long as clients are still bound to it.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            print("service stopped itself, destroyed");
            service.destroy();
            service = null;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        StringBuilder shown = new StringBuilder();
        for (StatusBarNotification n : notifications()) {
            Notification nn = n.getNotification();
            shown.append("notification ").append(n.getId()).append(": ")
                    .append(nn.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(nn.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" | colour #")
                    .append(Integer.toHexString(nn.color));
            if (nn.actions != null) {
                for (Notification.Action a : nn.actions) {
                    shown.append(" | action '").append(a.title).append('\'');
                }
            }
            shown.append('\n');
        }
        if (!shown.toString().equals(shownNotifications)) {
            shownNotifications = shown.toString();
            System.out.print(shownNotifications.isEmpty() ? "[android] no notification\n"
                    : shownNotifications.replaceAll("(?m)^", "[android] "));
        }
    }

    private StatusBarNotification[] notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications();
    }

    /** Taps the notification's copy-logs action. */
    private void copy() throws Exception {
        for (StatusBarNotification n : notifications()) {
            if (n.getNotification().actions != null) {
                n.getNotification().actions[0].actionIntent.send();
                return;
            }
        }
        print("no notification action");
    }

    private static void print(String text) {
        System.out.println("[android] " + text);
    }
}
