/*
 * Binds this app to sytaVik's external-app service and exchanges Messenger messages with it. When
 * connected, it asks for object values. Each parameter answer adds an element id and, from the
 * second answer on, a DeviceAudio, whose object names, types and flags are sent back. One
 * main-looper handler serves sytaVik's messages, the internal timer codes and the shared device,
 * id, name and parameter lists. Once devices exist, a ping/timeout cycle watches sytaVik, and
 * finishService tears everything down on timeouts, end or stop requests. onStartCommand manages
 * the foreground notification, which shows the version and local IPv4 address and offers a
 * logger-file copy action.
 */
package com.sytavik.sytavik_bluesound;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_bluesound.watchDog.WatchDog;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ServiceFramework extends Service {

    // Message codes exchanged with sytaVik
    private static final int WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter = 100;
    /**
     * These values have to match the codes sytaVik uses. They share one handler with the
     * internal codes from 1000 upward, so the two ranges must not overlap.
     */
    private static final int WHAT__sytaVik_____nach_EXTERN_get_Objektwerte = 102;
    private static final int WHAT__sytaVik_____nach_EXTERN_ENDE__Del_Obj = 105;
    private static final int WHAT__sytaVik_____nach_EXTERN_set_Objektname = 107;
    private static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte = 108;
    private static final int WHAT__sytaVik_____nach_EXTERN_ping = 119;
    private static final int WHAT__sytaVik_____nach_EXTERN_PingMitSpace = 120;
    private static final int WHAT__sytaVik_____nach_EXTERN_set_Form_Layout = 122;
    private static final int WHAT__sytaVik_____nach_EXTERN_no_Licence = 123;
    private static final int WHAT__sytaVik_____nach_EXTERN_set_Setup = 126;

    // Internal message codes
    private static final int MESSAGE_cancel_wait_for = 1000;
    private static final int MESSAGE_cancel_wait_ping_answer = 1001;
    private static final int MESSAGE_start_ping_to_sytaVik = 1002;
    /**
     * The handler's only reaction to this code and the next one is a log line.
     */
    private static final int MESSAGE_sytaVik_killed = 1003;
    private static final int MESSAGE_sytaVik_not_start = 1004;
    private static final int MESSAGE_timer_notification_copy_Logger_files = 1005;
    private static final int MESSAGE_start_watchDog = 1023;

    /**
     * Shared by startForeground and setColorTextFromNotification, so the copy-logger-files label
     * updates replace the foreground notification in place instead of adding a second one.
     */
    private static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 209;
    /**
     * Used both when creating the channel and when building the notification; on API 26+ the
     * channel must exist before anything is posted under this id.
     */
    private static final String CHANNEL_ID = "sytaVik";

    /**
     * Fully qualified class name of this service, sent to sytaVik as Service_Name by
     * setBundelInfo.
     */
    private final String NameService = getClass().getName();
    /**
     * Created only in showNotification, so it exists only after a startforeground action; the
     * copyLoggerFiles branch, setColorTextFromNotification and the no-licence case all dereference
     * it.
     */
    private NotificationCompat.Builder builder;

    /**
     * Overwritten from the VERSION extra on every non-null start intent; an intent without extras
     * resets it to "unknown". It is read only when the notification title is built.
     */
    private String version = "unknown";

    @Override
    public void onDestroy() {
        // Only the static flag is cleared here; the teardown of receiver, handler, devices and
        // binding happens in finishService.
        isRunning = false;
        MainApplication.Logger.info("onDestroy");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // finishService unregisters this receiver and nulls the field, so a repeated finishService
        // call skips the unregister.
        initBroadcastReceiverNetworkStateChanged();
        MainApplication.Logger.info("onCreate");
        // Must run before showNotification can post under CHANNEL_ID.
        createNotificationChannel();
        // Only constructed here; it binds when MESSAGE_start_watchDog fires 25 s after a
        // successful bind.
        watchDog = new WatchDog(getApplicationContext());
        // If the explicit bind fails, the activity is opened with "kein_sytavik" and no timers
        // are armed. Otherwise sytaVik has 10 s to send parameters before
        // MESSAGE_cancel_wait_for finishes the service, and the watchdog binds after 25 s.
        if (!bind_to_Service()) {
            intentToActivty("kein_sytavik");
            MainApplication.Logger.error("sytaVik nicht vorhanden");
        }else{
            handler.sendEmptyMessageDelayed(MESSAGE_cancel_wait_for, 10000);     // 10 sekunden warte auf Antwort von  sytaVik
            handler.sendEmptyMessageDelayed(MESSAGE_start_watchDog, 25000);
        }
    }

    /**
     * This method will be called everytime
     * a client starts the service by calling startService(Intent). Regardless if
     * it already runs or not.
     *
     * @param intent
     *            The Intent supplied to startService(Intent), as given.
     * @param flags
     *            Additional data about this start request. Currently either 0,
     *            START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId
     *            A unique integer representing this specific request to start.
     *            Use with stopSelfResult(int).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service after killing it;
        // nothing is reapplied and the service stays sticky.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        Bundle b = intent.getExtras();
        if (b == null) {
            version = "unknown";
        }
        else{
            version = b.getString("VERSION", "unknown");
        }

        // Checked before the action switch. Returning START_NOT_STICKY keeps the system from
        // recreating the service after finishService has called stopSelf.
        if ("StopService".equals(intent.getAction())) {
            finishService();
            return START_NOT_STICKY;
        }


        if (action != null) {
            // The notification is built before startForeground because builder is null until
            // showNotification runs.
            if (action.equalsIgnoreCase("com.sytavik.sytavik_framework.action.startforeground")) {
                MainApplication.Logger.info("start service");
                showNotification();
                startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, builder.build());
            } else if (action.equals("com.sytavik.sytavik_framework.action.stopforeground")) {
                MainApplication.Logger.info("stop service.");
                // STOP_FOREGROUND_DETACH leaves the notification visible, but finishService then
                // cancels all notifications of this app anyway.
                stopForeground(STOP_FOREGROUND_DETACH);
                finishService();
            } else if (action.equals("com.sytavik.sytavik_framework.action.copyLoggerFiles")) {
                // Silent only while the label switches to the OK text and push colour;
                // MESSAGE_timer_notification_copy_Logger_files restores the normal text and colour
                // 1 s later.
                builder.setSilent(true);
                setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                builder.setSilent(false);

                // The log directory comes from a system property whose key is a string resource.
                // When the property is unset nothing is copied, but the label is still reset after
                // 1 s.
                String strPath = System.getProperty(getString(R.string.key_LogHome));
                if (strPath != null) {
                    File file = new File(strPath);
                    // listFiles returns null when the path is not a readable directory; the result
                    // is handed on unchanged.
                    File[] mfolderarray = file.listFiles();
                    Files_sytaVik_PlugIn addons = new Files_sytaVik_PlugIn(getApplicationContext());
                    addons.copyLoggerFiles(mfolderarray);
                }
                handler.sendEmptyMessageDelayed(MESSAGE_timer_notification_copy_Logger_files, 1000);
            }
        } else {
            // Reached when the intent has no action. The app is relaunched through an alarm in 10
            // s and this service is finished.
            MainApplication.Logger.error("intent == null");
            restart();
        }
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Finds the copy-logger-files action by either of its two titles, so switching back and forth
     * between the normal and OK text keeps finding it. The builder always changes, but the
     * notification is reposted only when POST_NOTIFICATIONS is granted.
     */
    private void setColorTextFromNotification(String str, int iColor) {
        builder.setColor(iColor);
        for (NotificationCompat.Action action : builder.mActions) {
            if (action.title.equals(getString(R.string.notification_text_copy_Logger_Files)) ||
                    action.title.equals(getString(R.string.notification_text_copy_Logger_Files_OK))
            ) {
                action.title = str;
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIFICATION_ID_FOREGROUND_SERVICE, builder.build());
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The binder handed out here delivers into the same handler that serves sytaVik. A ping
        // follows 10 s later, which also arms the 22 s answer timeout.
        MainApplication.Logger.info("onBind");

        intentToActivty("beenden");
        handler.sendEmptyMessageDelayed(MESSAGE_start_ping_to_sytaVik, 10000);
        return messenger.getBinder();
    }

    /**
     * Starts MainActivity at once with the Framework extra set to the given code. Request code 0
     * with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras, so the latest
     * code is what the activity receives.
     */
    private void intentToActivty(String Setup) {
        Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
        intent2.putExtra("Framework", Setup);
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getActivity(ServiceFramework.this, 0, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // A cancelled PendingIntent only produces a warning; the activity is then not opened.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}",e.toString());
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MainApplication.Logger.info("Application unbind");
        // Any client unbinding ends the whole service, devices and sytaVik binding included, not
        // just that client's connection.
        finishService();
        return true;
    }

    /**
     * Teardown order: notifications, watchdog, pending handler messages (so no timeout, ping or
     * watchdog start fires later), devices, network receiver, sytaVik binding, then stopSelf.
     * Handler and receiver are nulled, so a second call skips them. connection is never null, so
     * unbind is attempted each time; a second attempt throws IllegalArgumentException, which is
     * logged below.
     */
    public void finishService() {
        MainApplication.Logger.info("finish service");
        NotificationManagerCompat.from(this).cancelAll();
        if (watchDog != null) {
            watchDog.abmelden();
        }
        if (handler != null) {
            try{
                // Passing null removes every pending callback and message of this handler,
                // whatever its code.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }catch(Exception e){
                MainApplication.Logger.error("error at finish", e);
            }
        }
        stopDeviceMain();
        if (broadcastReceiverNetworkState != null) {
            unregisterReceiver(broadcastReceiverNetworkState);
            broadcastReceiverNetworkState = null;
        }
        try {
            if (connection != null) {
                MainApplication.Logger.info("unbind service");
                this.unbindService(connection);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("cannot unbind service", e);
        }
        this.stopSelf();
        // The handler this Messenger wrapped has already been cleared above.
        messenger = null;
    }

    /**
     * Schedules the app's launcher activity 10 s from now with a one-shot RTC alarm, then finishes
     * this service. Request code 12345 keeps this PendingIntent apart from the request-code-0 ones
     * used elsewhere. Without a launch intent only finishService runs.
     */
    private void restart() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 12345, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, pendingIntent);
                MainApplication.Logger.info("sytaVik Bluesound wird in 10 Sekunden neu gestartet");
            }
        } else {
            MainApplication.Logger.error("restart intent == null");
        }
        finishService();
    }

    /**
     * Explicit component in sytaVik's package. BIND_IMPORTANT | BIND_ABOVE_CLIENT raise the
     * importance of sytaVik's service relative to this process. Returns false when the bind is
     * refused or throws. The info bundle identifies this app to sytaVik.
     */
    public boolean bind_to_Service() {
        Intent intent = new Intent();
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        // The same info bundle is sent again with the get_Objektwerte request once
        // onServiceConnected fires.
        intent.putExtras(setBundelInfo());
        if (connection == null) {
            MainApplication.Logger.error(" m_Connection == null");
            return false;
        }
        try {
            // A true result only means the bind request was accepted. The Messenger to sytaVik
            // exists only after onServiceConnected, so sends before that are dropped.
            if (bindService(intent, connection, BIND_IMPORTANT | BIND_ABOVE_CLIENT)) {
                MainApplication.Logger.info(" verbinde mit sytaVik");
                return true;
            }
            MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false)");
        } catch (SecurityException e) {
            MainApplication.Logger.error(" SecurityException beim Binden: {}", String.valueOf(e));
        } catch (IllegalArgumentException e) {
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {}", String.valueOf(e));
        } catch (Exception e) {
            MainApplication.Logger.error(" Fehler beim Binden: {}", String.valueOf(e));
        }
        return false;
    }

    // ************************************************************************************************
    // *                          Services
    // ************************************************************************************************
    public static boolean isRunning;
    /**
     * Bound to the main looper, so every incoming and internal message, and all list fields below,
     * are handled on the main thread without locking. messenger wraps this handler; its binder is
     * what onBind returns and what replyTo carries to sytaVik.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
    private Messenger messenger = new Messenger(handler);


    /**
     * Set in onServiceConnected and cleared on disconnect or a dead or null binding. While it is
     * null, every send_to_sytaVik call only logs.
     */
    private Messenger messenger_sytaVik;
    /**
     * set_Parameters appends to deviceids and devicenames for every bundle, but to parameters only
     * when a Parameter array is present. The three lists are therefore read by their last element
     * rather than through a shared index.
     */
    private final List<List<String>> parameters = new ArrayList<>();
    private final List<Integer> deviceids = new ArrayList<>();
    private final List<String> devicenames = new ArrayList<>();
    /**
     * Device 0 is the ping target and the one kept after a no-licence message. stopDeviceMain
     * finishes each device but leaves the entries in the list.
     */
    private final List<IDevice> devices = new ArrayList<>();
    WatchDog watchDog;

    /**
     * Final and created with the instance, so it is never null.
     */
    private final ServiceConnection connection = new RemoteServiceConnection();


    /**
     * Returns true for every code, unknown ones included. Any exception thrown inside a case is
     * caught, logged with its code, and never reaches the main looper.
     */
    private class IncomingHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msgIn) {
            try {
                switch (msgIn.what) {
                    // Fires 10 s after a successful bind if no parameter message has arrived. The
                    // service then treats itself as not started by sytaVik.
                    case MESSAGE_cancel_wait_for:
                        MainApplication.Logger.error("service can only be started by sytaVik.");
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
                        finishService();
                        break;
                    case WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter:{
                        MainApplication.Logger.info("got parameter.");
                        // Stops the 10 s start timeout. On later parameter messages there is
                        // nothing left to remove.
                        handler.removeMessages(MESSAGE_cancel_wait_for);
                        set_Parameters(msgIn);
                        // Throws IndexOutOfBoundsException if no message has carried a Parameter
                        // array yet; the outer catch logs it and no device is created.
                        List<String> Parameter = parameters.get(parameters.size() - 1);
                        if (!devicenames.isEmpty()) {
                            // Pairs the newest parameter list with the newest id. Example: after
                            // messages with ids 5 and 7 that both carry parameters, the device
                            // gets the second list and id 7.
                            int element_id = deviceids.get(deviceids.size() - 1);
                            // Receives the current sytaVik Messenger, which may be null if the
                            // binding has dropped, and this handler.
                            DeviceAudio device = new DeviceAudio(Parameter, element_id, messenger_sytaVik, handler);
                            devices.add(device);
                        }
                        // Announces the newest device. If this message created none, because its
                        // bundle was missing, the previous newest device is announced again.
                        if (!devices.isEmpty()) {
                            IDevice device = devices.get(devices.size() - 1);
                            // getObjectNames returns string resource ids; they are resolved here
                            // so sytaVik receives text in the current locale.
                            int[] objectNames = device.getObjectNames();
                            // resolve the string resources of the object names
                            String[] sObjektnammen = new String[objectNames.length];
                            for (int i = 0; i < objectNames.length; i++) {
                                sObjektnammen[i] = getResources().getString(objectNames[i]);
                            }
                            send_to_sytaVik_set_Objectname(device.getDeviceId(),
                                    sObjektnammen,
                                    device.getObjectTypes(),
                                    device.getObjectFlags());
                            // Each parameter message that reaches here posts another ping 10 s
                            // later. Earlier pending pings are not removed, so several can be
                            // queued.
                            handler.sendEmptyMessageDelayed(MESSAGE_start_ping_to_sytaVik, 10000);
                        }
                        break;
                    }
                    case WHAT__sytaVik_____nach_EXTERN_set_Objektwerte: {
                        try{
                            // A null obj or a non-Bundle obj throws here, and the inner catch logs
                            // it.
                            Bundle b = (Bundle) msgIn.obj;
                            String[] Objekt_Wert = b.getStringArray("Objekt_Wert_from_sytaVik");
                            boolean[] Objekt_Update_Flag = b.getBooleanArray("Objekt_update_from_sytaVik");
                            if (Objekt_Wert != null) {
                                if (Objekt_Update_Flag != null) {
                                    int id = b.getInt("Element_ID");
                                    for (IDevice iDevice : devices) {
                                        if (iDevice.getDeviceId() == id) {
                                            // Bounded by the flag array. If a flagged index lies
                                            // past the end of the value array,
                                            // ArrayIndexOutOfBoundsException stops the loop and
                                            // the inner catch logs it.
                                            for (int Objekt_Nr = 0; Objekt_Nr < Objekt_Update_Flag.length; Objekt_Nr++) {
                                                if (Objekt_Update_Flag[Objekt_Nr]) {
                                                    iDevice.setObject(Objekt_Nr, Objekt_Wert[Objekt_Nr]);
                                                }
                                            }
                                            // Only the first device with a matching id receives
                                            // the values. An id no device has is ignored silently.
                                            break;
                                        }
                                    }
                                    for (int i = 0; i < Objekt_Wert.length; i++) {
                                        String obj = Objekt_Wert[i];
                                        if (obj != null) {
                                            if (obj.isEmpty()) {
                                                Objekt_Wert[i] = "0";
                                            }
                                        } else {
                                            Objekt_Wert[i] = "0";
                                        }
                                    }
                                }
                            }
                        }catch(Exception e){
                            MainApplication.Logger.error("WHAT__sytaVik_____nach_EXTERN_set_Objektwerte", e);
                        }
                        break;
                    }
                    // Needs builder, which exists only after a startforeground command. The text
                    // is posted under id 0, separate from the foreground notification, and only
                    // when POST_NOTIFICATIONS is granted. Afterwards only the first device is
                    // kept; the others are finished.
                    case WHAT__sytaVik_____nach_EXTERN_no_Licence: {
                        MainApplication.Logger.info("no licence");

                        StringBuilder notificationText = new StringBuilder();
                        notificationText.append(getString(R.string.notification_text_Main_no_License1));
                        if (parameters.size() > 0) {
                            // First string of the first stored parameter list. If that list is
                            // empty, get(0) throws and the outer catch logs it before any
                            // notification is posted.
                            notificationText.append(parameters.get(0).get(0));
                        }
                        notificationText.append(", ");

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        builder.setContentText(notificationText.toString());
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            notificationManager.notify(0, builder.build());
                        }
                        // remove(1) shifts the tail left each time. Example: with three devices it
                        // removes the second, then the former third, leaving one device.
                        while (devices.size() > 1) {
                            devices.remove(1).finishDevice();
                        }
                        break;
                    }
                    case WHAT__sytaVik_____nach_EXTERN_set_Form_Layout: {
                        // Accepted without action so it is not logged as an unknown code.
                        break;
                    }
                    case WHAT__sytaVik_____nach_EXTERN_PingMitSpace: {
                        handler.sendEmptyMessageDelayed(MESSAGE_start_ping_to_sytaVik, 10000);
                        break;
                    }
                    case WHAT__sytaVik_____nach_EXTERN_ENDE__Del_Obj: {
                        // sytaVik's end message tears down the whole service, not just one device.
                        finishService();
                        break;
                    }
                    case WHAT__sytaVik_____nach_EXTERN_set_Setup: {
                        // Requires a Bundle in obj. A missing Logger_Level key yields null, which
                        // is passed on to setLoggerLevel as it is.
                        String strLogLevel = ((Bundle)msgIn.obj).getString("Logger_Level");
                        MainApplication.Logger.error("Logger Level to Level: {}" , strLogLevel);
                        MainApplication.setLoggerLevel(strLogLevel);
                        break;
                    }
                    case MESSAGE_timer_notification_copy_Logger_files:
                        // Posted 1 s after a copy request; it restores the normal action title and
                        // colour.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    case MESSAGE_start_watchDog:
                        // Fires 25 s after a successful bind. If the service was finished first,
                        // finishService has already removed this message.
                        watchDog.bind_to_WatchDog();
                        break;
                    case MESSAGE_cancel_wait_ping_answer: {
                        //
                        //  sytaVik do not response to Ping
                        //
                        MainApplication.Logger.error("sytaVik does not respond, finish service.");
                        finishService();
                        break;
                    }
                    // Ping cycle: each ping re-arms a 22 s timeout, and sytaVik's PingMitSpace
                    // answer schedules the next ping 10 s later. Handling that next ping removes
                    // the pending timeout before posting a new one. While answers keep arriving,
                    // the timeout never fires. After a lost answer it fires 22 s after the last
                    // ping and finishes the service. With no devices, no ping goes out, but the
                    // timeout is still armed.
                    case MESSAGE_start_ping_to_sytaVik: {
                        if (!devices.isEmpty()) {
                            // The ping carries the first device's id in arg1 and no bundle.
                            send_to_sytaVik(WHAT__sytaVik_____nach_EXTERN_ping, devices.get(0).getDeviceId());
                        }

                        //
                        //  everytime the timer is started, first remove message and start new.
                        //
                        handler.removeMessages(MESSAGE_cancel_wait_ping_answer);
                        handler.sendEmptyMessageDelayed(MESSAGE_cancel_wait_ping_answer, 22000);
                        break;
                    }
                    case MESSAGE_sytaVik_killed:
                    case MESSAGE_sytaVik_not_start:
                        // Restart is only logged here; nothing is restarted.
                        MainApplication.Logger.info("Restart !!!!!!!!!!!!!!!!!!!!");
                        break;

                    default:
                        // Unknown codes are still reported as handled by the return below.
                        MainApplication.Logger.error("unknown message, what:{}", msgIn.what);
                }
                return true;
            } catch (Exception e) {
                MainApplication.Logger.error("fatal error, what:{}", msgIn.what, e);
                return true;
            }
        }
    }


    // *******************************************************************************************************************
    // *  onServiceConnected                                                                                             *
    // *******************************************************************************************************************
    private class RemoteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The first message asks for object values and carries this app's info bundle.
            // replyTo, set in send_to_sytaVik, routes the parameter answers into handler.
            messenger_sytaVik = new Messenger(iBinder);
            MainApplication.Logger.info("connected to sytaVik");
            send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____nach_EXTERN_get_Objektwerte, setBundelInfo()));
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // From now on sends are dropped until the system calls onServiceConnected again, which
            // repeats the get_Objektwerte request.
            messenger_sytaVik = null;
            MainApplication.Logger.info("Disconnected to sytaVik");
        }
        @Override
        public void onBindingDied(ComponentName name) {
            MainApplication.Logger.error("BindingDied to sytaVik");
            // Both a dead binding and a null binder from sytaVik's onBind are handled as a start
            // by the user rather than by sytaVik.
            wahrscheinlich_vom_Anwender_gestartet();
        }
        @Override
        public void onNullBinding(ComponentName name) {
            MainApplication.Logger.error("onNullBinding xyyx");
            ServiceFramework.this.wahrscheinlich_vom_Anwender_gestartet();
        }
    }

    /**
     * Shows a toast, unbinds 1 s later on the main thread and clears the sytaVik Messenger. The
     * service itself keeps running; only the pending timeouts or a stop command end it later.
     */
    private void wahrscheinlich_vom_Anwender_gestartet() {
        //
        // Service wurde vom Nutzer gestartet
        //
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
        if (connection != null) {
            Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.postDelayed(() -> {
                try {
                    ServiceFramework.this.unbindService(connection);
                } catch (Exception ignored) {
                }
            }, 1000);                                 // Nach 1 Sekunde unbind
        }
        messenger_sytaVik = null;
    }


    private BroadcastReceiver broadcastReceiverNetworkState;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // Low importance lets the ongoing notification appear without sound. Creating a
            // channel with an existing id only updates its name and description.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            if (notificationManager!=null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    /**
     * Builds the foreground notification into the builder field. Its content intent opens
     * MainActivity in a fresh task. The IP address is read once here and is not refreshed when the
     * network changes.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.sytavik.sytavik_framework.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_MUTABLE);
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setSound(null)
                .setSilent(true)
                .setOngoing(true)
                .setContentText(String.format(getString(R.string.notification_text_Main), getLocalIpAddress()))
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntent);
        try {
            // Set large Icon
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            // If decodeResource returns null, createScaledBitmap throws. Because both share one
            // try block, the catch then also skips adding the copy action.
            icon = Bitmap.createScaledBitmap(icon, 128, 128, false);
            builder.setLargeIcon(icon);

            // Notification action to copy the logger files
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Tapping the action sends a copyLoggerFiles start command back into
                // onStartCommand of this service.
                Intent copyIntent = new Intent(this, ServiceFramework.class);
                copyIntent.setAction("com.sytavik.sytavik_framework.action.copyLoggerFiles");
                copyIntent.setPackage(getPackageName());
                PendingIntent pendingCopyIntent;
                // From API 31 a PendingIntent must state its mutability; older levels use
                // FLAG_UPDATE_CURRENT instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingCopyIntent = PendingIntent.getService(this, 0, copyIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingCopyIntent = PendingIntent.getService(this, 0, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // This title is what setColorTextFromNotification matches to find the action again
                // later.
                NotificationCompat.Action copyAction = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), pendingCopyIntent);
                builder.addAction(copyAction);
            }

        } catch (Exception e) {
            MainApplication.Logger.error("bei setLageIcon beim Notification bilder  e:{}" , e.toString());
        }
    }

    /**
     * Logs connectivity changes only; it does not touch the binding, the devices or the
     * notification text.
     */
    private void initBroadcastReceiverNetworkStateChanged() {
        final IntentFilter filters = new IntentFilter();
        filters.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        broadcastReceiverNetworkState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                        String reason = intent.getStringExtra("reason");
                        MainApplication.Logger.info("connection to network has been changed : {}", reason);
                        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))   {
                            MainApplication.Logger.error("no internet connection.");
                        } else {
                            MainApplication.Logger.info("internet connection established.");
                        }
                    }
                }
            }
        };
        // Registered at runtime, because the connectivity broadcast is not delivered to
        // manifest-declared receivers on newer Android versions.
        super.registerReceiver(broadcastReceiverNetworkState, filters);
    }


    /**
     * Get IPv4 address from first non-loopback address
     *
     * @return address or empty string
     */
    static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = Objects.requireNonNull(addr.getHostAddress()).toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (!addr.isLoopbackAddress()) {
                            if (isIPv4)
                                return sAddr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MainApplication.Logger.error("cannot determine local ip address: ", e);
        }
        return "";
    }


    /**
     * Expects a Bundle in obj. The local array shadows the parameters field, so the field is
     * reached through this. A bundle without Element_ID gives getInt's default 0, not -1, so the
     * -1 case occurs only when obj is null; then nothing is appended and the error below is
     * logged.
     */
    void set_Parameters(Message inputMessage) {
        String[] parameters = null;
        int element_ID = -1;
        if (inputMessage.obj != null) {
            Bundle b = (Bundle) inputMessage.obj;
            parameters = b.getStringArray("Parameter");
            if (parameters != null) {
                this.parameters.add(Arrays.asList(parameters));
            }
            element_ID = b.getInt("Element_ID");
            // Id and device name are appended even when the bundle has no Parameter array.
            this.deviceids.add(element_ID);
            devicenames.add(b.getString("Geraet"));
        }
        if (parameters != null) {
            if (element_ID != -1) {
                // The first four entries are logged only when at least four exist; shorter arrays
                // log just the id.
                if (parameters.length >= 4) {
                    MainApplication.Logger.info("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  {}   {}   {}   {}    ,ID:{}",
                            parameters[0],
                            parameters[1],
                            parameters[2],
                            parameters[3],
                            element_ID);
                }else{
                    MainApplication.Logger.info("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  ,ID:{}",
                            element_ID);
                }
            }
        } else {
            MainApplication.Logger.error("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received without ID:{}", element_ID);
        }
    }


    // ************************************************************************************************
    //
    //                                 send ---->  sytaVik
    //

    void send_to_sytaVik_set_Objectname(int element, String[]Name,int[] ObjektType,int[] ObjektFlag) {
        if (Name != null) {
            try {
                Bundle b=new Bundle();
                b.putStringArray("Objekt_NAME ", Name);
                b.putIntArray("Objekt_Type", ObjektType);
                b.putIntArray("Objekt_Flag", ObjektFlag);
                send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____nach_EXTERN_set_Objektname, element, 0,b));
            } catch (Exception e) {
                MainApplication.Logger.error("send_to_sytaVik_set_Objectname:", e);
            }
        }
    }


    /**
     * element_id is unboxed into arg1, so it must not be null.
     */
    void send_to_sytaVik(int what, Integer element_id) {
        // No bundle is attached; only what and arg1 carry data.
        send_to_sytaVik( Message.obtain(null, what, element_id, 0));
    }

    void send_to_sytaVik(Message msgText) {
        try {
            // replyTo lets sytaVik answer into this service's handler. Without a connection, the
            // message is dropped after logging. A RemoteException typically means the remote
            // process is gone.
            msgText.replyTo = messenger;
            if (messenger_sytaVik!= null) {
                messenger_sytaVik.send(msgText);
            } else {
                MainApplication.Logger.error("could not send to sytaVik, what:{} messenger_sytaVik == null",msgText.what);
            }
        } catch (RemoteException e) {
            MainApplication.Logger.error("exception sending to sytaVik, what:{}  e:{}", msgText.what, e.toString());
        }
    }

    /**
     * Identifies this app to sytaVik by display name, package and fully qualified service class
     * name.
     */
    private Bundle setBundelInfo() {
        Bundle b = new Bundle();
        b.putString("APP_Name", getResources().getString(R.string.app_name));
        b.putString("Package_Name", getPackageName());
        b.putString("Service_Name", NameService);
        return b;
    }


    private void stopDeviceMain() {
        // Finishes each device but does not clear the list. Only finishService calls this.
        for (IDevice device : devices) {
            device.finishDevice();
        }
    }
}
