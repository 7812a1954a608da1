/*
 * Runs as an Android service that binds to sytaVik's external-apps service, registers itself there
 * and then exchanges Messenger messages with it. onCreate registers a network receiver, creates
 * the notification channel, binds and arms startup timers on one Handler. sytaVik's messages reach
 * IncomingHandler through the Messenger returned by onBind; that handler builds DeviceAudio
 * devices from parameter messages, passes object values to them and runs a heartbeat that ends the
 * service when sytaVik stops answering. onStartCommand handles the start, stop and copy-log-files
 * actions, and finishService tears down timers, devices, receiver, notification and binding.
 */
package com.sytavik.sytavik_bluesound;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ch.qos.logback.classic.Level;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Service_Framework extends Service {
    /**
     * Runtime class name of this instance, so a subclass reports its own name; sent as
     * Service_Name when registering with sytaVik.
     */
    private final String NameService = this.getClass().getName();
    private final static org.slf4j.Logger Logger = LoggerFactory.getLogger(Service_Framework.class);

    /**
     * Shared by startForeground, setColorTextFromNotification and the cancel in finishService, so
     * each update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 209;

    // Nachrichten (what) zwischen sytaVik und diesem Dienst
    private static final int WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter = 100;
    /**
     * The what values form the message protocol with sytaVik; both sides must use the same
     * numbers.
     */
    private static final int WHAT_EXTERN_toknXpresso_bind_ANMELDEN = 102;
    private static final int WHAT_EXTERN__toknXpresso_beenden = 105;
    private static final int WHAT_EXTERN_toknXpresso_send_set_Objekte_Objektname = 107;
    private static final int WHAT__sytaVik_____nach_EXTERN_set_Objekte = 108;
    /**
     * This value and ERROR, ERROR_keine_Verbindung, GET_CONNECTED_SYTAVIK and Zeige_OK are posted
     * by this service to its own handler as timers; they share one queue with sytaVik's messages,
     * so no two what values may be equal.
     */
    private static final int WHAT_NACH_EXTERN_STOP_ERROR_TIMER = 111;
    private static final int WHAT_EXTERN_toknXpresso_send_CONNECTED_SYTAVIK = 119;
    private static final int WHAT_NACH_EXTERN_INTERNET = 120;
    private static final int WHAT_EXTERN_toknXpresso_get_set_Objektwerte = 122;
    private static final int WHAT_EXTERN_sytaVik_no_license = 123;
    private static final int WHAT__sytaVik_____nach_EXTERN_Loggerlevel = 126;
    private static final int WHAT_NACH_EXTERN_ERROR = 1000;
    private static final int WHAT_NACH_EXTERN_ERROR_keine_Verbindung = 1001;
    private static final int WHAT_NACH_EXTERN_GET_CONNECTED_SYTAVIK = 1002;
    private static final int WHAT_EXTERN_Please_Restart = 1003;
    private static final int WHAT_EXTERN_Info_Please_Restart = 1004;
    private static final int WHAT_Zeige_OK_Nachricht_STATT_TEXT_NachKopierenLoggerFiles = 1005;

    /**
     * Each Parameter string array received, kept as a list; the device name is read from index 0
     * in the no-license case.
     */
    private final List<List<String>> parameters = new ArrayList<>();
    /**
     * Filled together with devicenames from every parameter message that carries a bundle, even
     * one without a Parameter array.
     */
    private final List<Integer> deviceids = new ArrayList<>();
    private final List<String> devicenames = new ArrayList<>();
    /**
     * Devices in creation order; index 0 is the device reported in the heartbeat and the only one
     * kept without a license.
     */
    private final List<IDevice> devices = new ArrayList<>();

    /**
     * Taken from the VERSION extra of the latest start intent and shown in the notification title;
     * onStartCommand sets it before showNotification reads it.
     */
    private String version = "unknown";

    /**
     * Handler(Callback) uses the looper of the thread that creates the service, so sytaVik's
     * messages and the self-posted timers run one at a time and the lists above are touched from
     * one thread.
     */
    private Handler handler = new Handler(new IncomingHandler());
    private Messenger messenger = new Messenger(handler);
    /**
     * Set in onServiceConnected and cleared by the disconnect callbacks; each DeviceAudio receives
     * the value current when it is created.
     */
    private Messenger messenger_sytaVik; // mit diesem Messenger wird Nachricht an sytaVik geschickt !!!

    /**
     * Created only in showNotification, so the copy-log action and the no-license message rely on
     * the startforeground action having run first.
     */
    private   NotificationCompat.Builder builder;

    private final ServiceConnection connection          = new RemoteServiceConnection();
    /**
     * Registered in onCreate and unregistered in finishService.
     */
    private BroadcastReceiver broadcastReceiverNetworkState;

    @Override
    public void onCreate() {
        super.onCreate();

        // Start at INFO until sytaVik sends a logger level.
        final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.
                getLogger(Logger.ROOT_LOGGER_NAME);
        if (rootLogger != null) {
            // Replaced later by the level in a WHAT__sytaVik_____nach_EXTERN_Loggerlevel message.
            rootLogger.setLevel(Level.toLevel("INFO"));
        }

        initBroadcastReceiverNetworkStateChanged();

        Logger.info("onCreate");
        createNotificationChannel();
        // On a failed bind the service ends at once and returns before any timer is queued.
        if (!bind_to_Service()) {
            finishService();
            return;
        }
        // Startup timers. After 20 s a missing sytaVik ends the service. The 2 s message removes
        // that pending 20 s message. After 10 s the heartbeat cycle starts.
        handler.sendEmptyMessageDelayed(WHAT_NACH_EXTERN_ERROR, 20000);
        handler.sendEmptyMessageDelayed(WHAT_NACH_EXTERN_STOP_ERROR_TIMER, 2000);
        handler.sendEmptyMessageDelayed(WHAT_NACH_EXTERN_GET_CONNECTED_SYTAVIK, 10000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service restarted by the system gets a null intent; it is accepted without
        // changing any state.
        if(intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        // Version is read before the action is dispatched, so a startforeground intent shows the
        // version it carries; a missing extra gives "unknown".
        Bundle bundle = intent.getExtras();
        if(bundle == null){
            version = "unknown";
        } else {
            version = bundle.getString("VERSION", "unknown");
        }

       // Without an action the app is scheduled to relaunch and this service ends.
       if(action == null) {
            Logger.error("intent == null");
            restart();
            return START_STICKY;
        }
        else
        if(action.equalsIgnoreCase("com.sytavik.sytavik_framework.action.startforeground")) {
            Logger.info("start service");
            // Builds the builder first; startForeground needs the built notification.
            showNotification();
            startForeground(NOTIFICATION_ID, builder.build());
        } else if (action.equals("com.sytavik.sytavik_framework.action.stopforeground")) {
            Logger.info("stop service.");
            // Removes the notification and then runs the full teardown.
            stopForeground(true);
            finishService();
        } else
        if (action.equals("com.sytavik.sytavik_framework.action.copyLoggerFiles") ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The title change below is posted silently; setting silent back to false
                // afterwards only affects later builds of the builder.
                builder.setSilent(true);
                setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                builder.setSilent(false);
                // The log folder path comes from a system property whose name is stored as a
                // string resource; every file listed there is handed to the copier.
                String logHome = System.getProperty(getString(R.string.key_LogHome));
                File logFolder = new File(logHome);
                new Files_sytaVik_PlugIn(getApplicationContext()).copyLoggerFiles(logFolder.listFiles());
            }
            // One second later the handler puts back the normal action title and green color, so
            // the OK text is shown briefly; e.g. a tap at 0 ms shows OK text until about 1000 ms.
            handler.sendEmptyMessageDelayed(WHAT_Zeige_OK_Nachricht_STATT_TEXT_NachKopierenLoggerFiles, 1000);
        }
        return START_STICKY;
    }

    // Nur Farbe und Titel der Logger-Action werden geaendert, alles andere in der Notification bleibt erhalten.
    private void setColorTextFromNotification(String Text, int color){
        builder.setColor(color);
        // Matching either the normal or the OK title lets one method switch in both directions:
        // called with the OK text it replaces the normal title, and later called with the normal
        // text it replaces the OK title.
        for (NotificationCompat.Action action : builder.mActions) {
            if(action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files)) ) {
                action.title = Text;
            }
            else if(action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files_OK)) ){
                action.title = Text;
            }
        }
        // Reposted under NOTIFICATION_ID so it replaces the foreground notification instead of
        // adding one.
        NotificationManagerCompat.from(getApplicationContext()).notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * sytaVik sends its messages through this binder to IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("onBind");
        // The same messenger is set as replyTo on every message sent to sytaVik, so its answers
        // also arrive at IncomingHandler.
        return messenger.getBinder();
    }

    /**
     * Reached from the stop action, restart, a failed bind, the startup timeout, the heartbeat
     * deadline and sytaVik's end message.
     */
    public void finishService() {
        Logger.info("finish service");
        if (handler != null) {
            try {
                // Drops all pending timers first so no queued heartbeat or deadline runs during or
                // after the teardown.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            } catch (Exception e) {
                Logger.error("error at finish" , e);
            }
        }
        // Each device gets finishDevice before the binding to sytaVik is released.
        stopDeviceMain();
        if(broadcastReceiverNetworkState != null) {
            unregisterReceiver(broadcastReceiverNetworkState);
        }
        // Cancels the notification by ID, so it also goes when stopForeground was not called.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        try {
            if (connection != null) {
                Logger.info("unbind service");
                unbindService(connection);
            }
        } catch (Exception e1) {
            Logger.error("cannot unbind service" , e1);
        }
        // stopSelf ends the service; the messenger is cleared afterwards, so replyTo on any later
        // send is null.
        stopSelf();
        messenger=null;
    }

    /**
     * Schedules the app's launcher activity to open again after 10 s, then ends this service
     * whether or not the alarm could be set.
     */
    private void restart() {

        Intent intentToRestart = getApplicationContext().getPackageManager().
                getLaunchIntentForPackage(getApplicationContext().getPackageName());

        if (intentToRestart != null) {
            intentToRestart.addCategory(Intent.CATEGORY_LAUNCHER);
            intentToRestart.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so repeated restarts leave one pending launch.
            PendingIntent mainIntent = PendingIntent.getActivity(getBaseContext(), 12345, intentToRestart, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (mgr != null)  {
                // With the clock at T ms the launch is due at T + 10000 ms; RTC alarms do not wake
                // a sleeping device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, mainIntent);
                Logger.info("sytaVik Bluesound wird in 10 Sekunden neu gestartet");
            }
        }
        else {
            Logger.error("restart intent == null");
        }
        finishService();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Binding      //////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private class RemoteServiceConnection implements ServiceConnection {
        /**
         * The first message after connecting registers this plugin. Service_Name is the runtime
         * class name, so sytaVik can address this service.
         */
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The messenger is set before the registration is sent, because send_to_sytaVik drops
            // messages while it is null.
            messenger_sytaVik = new Messenger(binder);
            Logger.info("connected to sytaVik");

            Bundle bundle = new Bundle();
            // These three bundle keys must match the names sytaVik reads on
            // WHAT_EXTERN_toknXpresso_bind_ANMELDEN.
            bundle.putString   ("APP_Name"     , getApplicationContext().getResources().getString(R.string.app_name));
            bundle.putString   ("Package_Name" , getPackageName());
            bundle.putString   ("Service_Name" , NameService); // es wird der richtige klassen namen geschickt !!!
            send_to_sytaVik(Message.obtain(null, WHAT_EXTERN_toknXpresso_bind_ANMELDEN, bundle));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here sends, including heartbeats, are logged and dropped until a new connection
            // arrives.
            messenger_sytaVik = null;
            Logger.info("Disconnected to sytaVik");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            messenger_sytaVik = null;
            Logger.info("BindingDied to sytaVik");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Called when sytaVik's service returns a null binder from onBind; no messages can be
            // sent.
            messenger_sytaVik = null;
            Logger.info("onNullBinding to sytaVik:");
        }
    }

    /**
     * Flags 0 omit BIND_AUTO_CREATE, so this bind does not create sytaVik's service.
     * onServiceConnected runs only while that service exists.
     */
    public boolean bind_to_Service() {
        try {
            Intent i = new Intent();
            // The extra carries this app's name to sytaVik's service in the bind intent.
            i.putExtra("extern", getString(R.string.app_name));
            // Package and class of sytaVik's service are fixed; binding fails if they do not
            // match the installed app.
            i.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
            if(connection == null) {
                Logger.error("connection == null") ;
                return  false;
            }
            // true means the bind request was accepted; the connection itself is reported later
            // through RemoteServiceConnection on the main thread.
            if( bindService(i, connection, 0) ) {
                Logger.info("binding to sytaVik succeeded.") ;
                return true;
            }
            Logger.error("could not bind to sytaVik.") ;
            return false;
        } catch (Exception e) {
            Logger.error("could not bind", e);
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Notification //////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; on older versions the channel ID given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.channel_name);
            final String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Channel ID "sytaVik" must match the one passed to NotificationCompat.Builder. Low
            // importance posts without sound.
            NotificationChannel channel = new NotificationChannel("sytaVik", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    private void showNotification() {

        // Tapping the notification opens MainActivity in a fresh task within this package.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.sytavik.sytavik_framework.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());

        PendingIntent pendingIntent;
        // From Android S a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
        // there and no flag before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        // The title is the app name, " V" and the version extra, or "unknown" when none came;
        // silent and no sound keep updates quiet.
        builder = new NotificationCompat.Builder(this, "sytaVik")
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setSound(null)
                .setSilent(true)
        ;

        // The format string receives the first local IPv4 address, or an empty string when none is
        // found.
        builder.setContentText(String.format(getString(R.string.notification_text_Main), getLocalIpAddress()));

        builder.setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss  )
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntent);

        try {
            // If the bitmap cannot be decoded or scaled, the exception is caught and logged and
            // the copy-logs action is not added; title, text and small icon remain set.
            Bitmap logo_app = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            Bitmap bitmap_app = Bitmap.createScaledBitmap(logo_app, 128, 128, false);
            builder.setLargeIcon(bitmap_app);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent2 = new Intent(this, Service_Framework.class);
                // The action sends a copyLoggerFiles intent back to this service's onStartCommand.
                intent2.setAction("com.sytavik.sytavik_framework.action.copyLoggerFiles");
                intent2.setPackage(getPackageName());
                PendingIntent click;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    click = PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_MUTABLE);
                }
                else {
                    click = PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // This title must equal notification_text_copy_Logger_Files, because
                // setColorTextFromNotification finds the action by its title.
                NotificationCompat.Action act2 = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files)
                        , click);
                builder.addAction(act2);
           }
        } catch (Exception e) {
            Logger.error("bei setLageIcon beim Notification bilder  e:" + e.toString());
        }
    }
    //////////////////////////////////////////////////////////////////
    /////////////// kurz vor beenden des Services ////////////////////
    //////////////////////////////////////////////////////////////////
    private void stopDeviceMain() {
        // Only tells each device to finish; the lists themselves are left as they are.
        for (IDevice device: devices) {
            device.finishDevice();
        }
    }

    private void initBroadcastReceiverNetworkStateChanged() {
        final IntentFilter filter = new IntentFilter();

        // Only logs network changes; no service state depends on them.
        broadcastReceiverNetworkState = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();

                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // A missing EXTRA_NO_CONNECTIVITY counts as connected.
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        Logger.info("connection to network has been changed : " + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
                        Logger.error("no internet connection.");
                    } else {
                        Logger.info("connection to network has been changed : " + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
                        Logger.info("internet connection established.");
                    }
                }
            }
        };
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        super.registerReceiver(broadcastReceiverNetworkState, filter);
    }

    /**
     * Returns the first non-loopback IPv4 address in interface order, skipping IPv6; an empty
     * string is returned when none is found or the lookup throws, for example when
     * getNetworkInterfaces returns null.
     */
    static String getLocalIpAddress() {
        try {
            for (Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); interfaces.hasNext(); ) {
                NetworkInterface intf = interfaces.next();
                Iterator<InetAddress> addresses = Collections.list(intf.getInetAddresses()).iterator();

                while(addresses.hasNext()) {
                    InetAddress addr = addresses.next();
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (!addr.isLoopbackAddress()) {
                            if (isIPv4) { return sAddr;}
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("cannot determine local ip address: ", e);
        }

        return "";
    }

    /**
     * Records one parameter message: the Parameter array goes into parameters only when present,
     * while Element_ID and Geraet are appended whenever a bundle exists; Bundle.getInt gives 0 for
     * a missing ID.
     */
    void set_Parameters(Message msg) {
        String[] parameter = null;
        String deviceName;
        int deviceId = -1;

        if (msg.obj != null) {
            Bundle b = (Bundle) msg.obj;
            parameter = b.getStringArray("Parameter");
            if (parameter != null){
                parameters.add(Arrays.asList(parameter));
            }
            deviceId = b.getInt ("Element_ID");
            deviceids.add(deviceId);
            deviceName = b.getString ("Geraet");
            devicenames.add(deviceName);
        }

        if (parameter != null ) {
            if(deviceId != -1) {
                // E.g. Parameter of five strings with Element_ID 7 logs the first four strings and
                // ",ID:7"; shorter arrays log only the ID.
                if(parameter.length >= 4) {
                    Logger.info("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  " + parameter[0] + "   " + parameter[1] + "   " + parameter[2] + "   " + parameter[3] + "    ,ID:" + deviceId);
                } else {
                    Logger.info("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  ,ID:" + deviceId);
                }
            }
        }
        else{
            // Also reached when a bundle arrives without a Parameter array; then the logged ID is
            // the one from the bundle, and -1 only when msg.obj is null.
            Logger.error("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received without ID:" + deviceId) ;
        }
    }
    /**
     * Handles sytaVik's messages and the self-posted timers; any exception is logged per message
     * so the handler keeps running, and returning true stops Handler from handling the message
     * again.
     */
    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // A parameter message proves sytaVik is present, so the 20 s startup timeout
                    // is cancelled first.
                    case WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter: {
                        Logger.info("got parameter.") ;

                        handler.removeMessages(WHAT_NACH_EXTERN_ERROR);
                        set_Parameters(msg);

                        // Uses the newest parameter list; if no Parameter array has arrived yet,
                        // get(-1) throws, the outer catch logs it and no device is created.
                        List<String> deviceparameter = parameters.get(parameters.size()-1);
                        // devicenames has an entry after any bundle, so a device is built from the
                        // newest ID and the newest parameter list.
                        if(!devicenames.isEmpty()) {
                            int deviceid = deviceids.get(deviceids.size()-1);
                            devices.add(new DeviceAudio(deviceparameter, deviceid, messenger_sytaVik, handler));
                        }

                        if(!devices.isEmpty()) {
                            IDevice device = devices.get(devices.size()-1);
                            // The device reports its object names as string resource IDs; they are
                            // resolved here and sent with types and flags under the device's ID.
                            int[] resIds = device.getObjectNames();
                            String[] objectnames = new String[resIds.length];
                            for (int i = 0; i < resIds.length; i++) {
                                objectnames[i] = getResources().getString(resIds[i]);
                            }
                            send_to_sytaVik_set_Objectname(device.getDeviceId(), objectnames,
                                    device.getObjectTypes(), device.getObjectFlags());
                            // Starts another heartbeat 10 s later; e.g. a parameter message at t
                            // schedules a heartbeat at t + 10 s.
                            handler.sendEmptyMessageDelayed(WHAT_NACH_EXTERN_GET_CONNECTED_SYTAVIK, 10000);
                        }

                        break;
                    }
                    // Index i of the update flags decides whether value i is passed on: flags
                    // {false, true} with values {"a", "5"} call setObject(1, "5") only; a values
                    // array shorter than the flags throws and is logged.
                    case WHAT__sytaVik_____nach_EXTERN_set_Objekte :
                        try {
                            Bundle b = (Bundle) msg.obj;
                            String[] objektWerte = b.getStringArray("Objekt_Wert_from_sytaVik");
                            boolean[] updateObjects = b.getBooleanArray("Objekt_update_from_sytaVik");
                            if (objektWerte == null || updateObjects == null) break;
                            int deviceId = b.getInt("Element_ID");
                            // nur das erste Geraet mit passender ID wird aktualisiert
                            for (IDevice device : devices) {
                                if (device.getDeviceId() == deviceId) {

                                    for (int actUpdate = 0; actUpdate < updateObjects.length; actUpdate++) {
                                        if (updateObjects[actUpdate])
                                            device.setObject(actUpdate, objektWerte[actUpdate]);
                                    }
                                    break;
                                }
                            }

                            // Null or empty entries become "0" in the received array after the
                            // update loop has run.
                            for(int i = 0 ; i < objektWerte.length;i++) {
                                if(objektWerte[i] != null) {
                                    if (objektWerte[i].isEmpty()) {
                                        objektWerte[i] = "0";
                                    }
                                }
                                else {
                                    objektWerte[i] = "0";
                                }
                            }

                        } catch (Exception e) {
                            Logger.error("WHAT__sytaVik_____nach_EXTERN_set_Objektwerte" , e);
                        }
                        break;
                    case WHAT_EXTERN_toknXpresso_get_set_Objektwerte:
                        // wird ignoriert
                        break;
                    case WHAT_EXTERN_sytaVik_no_license:
                        Logger.info("no licence");
                        // The text starts with the no-license string and appends index 0 of the
                        // first parameter list when one exists; the loop runs only for i = 0, so
                        // at most one name is appended.
                        StringBuilder textmit_no_License = new StringBuilder(getApplicationContext().getString(R.string.notification_text_Main_no_License1));
                        for (int i = 0; i < 1; i++) {
                            if (i < parameters.size()) {
                                String Devicename = parameters.get(i).get(0);
                                textmit_no_License.append(Devicename);
                            }
                            if (i + 1 < 1) {
                                textmit_no_License.append(", ");
                            }
                        }
                        NotificationManagerCompat notifyManager = NotificationManagerCompat.from(getApplicationContext());
                        builder.setContentText(textmit_no_License.toString());
                        // Posted under ID 0, so it appears beside the foreground notification; the
                        // changed content text also shows on the next rebuild under
                        // NOTIFICATION_ID.
                        notifyManager.notify(0, builder.build());
                        // ohne Lizenz bleibt nur das erste Geraet
                        while (devices.size() > 1) {
                            devices.remove(1);
                        }
                        break;
                    case WHAT__sytaVik_____nach_EXTERN_Loggerlevel: {
                        Bundle bundle = (Bundle) (msg.obj);
                        String Loggerlevel = bundle.getString("Logger_Level");
                        // Logged at error level so the change is recorded even when the current
                        // level is above INFO.
                        MainApplication.Logger.error("Logger Level to Level: " + Loggerlevel);
                        MainApplication.setLoggerLevel(Loggerlevel);
                        break;
                    }
                    case WHAT_NACH_EXTERN_STOP_ERROR_TIMER:
                        // Clears the startup timeout armed in onCreate.
                        handler.removeMessages(WHAT_NACH_EXTERN_ERROR);
                        break;
                    case WHAT_NACH_EXTERN_INTERNET :
                        // Lets sytaVik keep the heartbeat alive: heartbeat at t arms a deadline at
                        // t + 22 s, an answer at t + 1 s schedules the next heartbeat at t + 11 s,
                        // which moves the deadline to t + 33 s.
                        handler.sendEmptyMessageDelayed(WHAT_NACH_EXTERN_GET_CONNECTED_SYTAVIK, 10000);
                        break;
                    case WHAT_NACH_EXTERN_ERROR:
                        // Fires only when the 20 s startup timeout was not cleared.
                        Logger.error("service can only be started by sytaVik.");
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
                        finishService();
                        break;
                    // Heartbeat with sytaVik. Each run reports the first device's ID and re-arms
                    // the 22000 ms (20000+2000) no-response deadline. The next run comes 10 s
                    // after a WHAT_NACH_EXTERN_INTERNET or a parameter message, so it clears the
                    // old deadline before it expires. Without such a message the deadline fires
                    // and the service ends.
                    case WHAT_NACH_EXTERN_GET_CONNECTED_SYTAVIK:
                        if (!devices.isEmpty()) {
                            send_to_sytaVik(WHAT_EXTERN_toknXpresso_send_CONNECTED_SYTAVIK, devices.get(0).getDeviceId());
                        }
                        // Removing first keeps a single deadline pending no matter how many
                        // heartbeats are queued.
                        handler.removeMessages(WHAT_NACH_EXTERN_ERROR_keine_Verbindung);
                        handler.sendEmptyMessageDelayed(WHAT_NACH_EXTERN_ERROR_keine_Verbindung, 20000+2000);
                        break;
                    case WHAT_NACH_EXTERN_ERROR_keine_Verbindung:
                        Logger.error("sytaVik does not respond, finish service.");
                        finishService();
                        break;
                    case WHAT_EXTERN__toknXpresso_beenden:
                        // sytaVik asks this service to end.
                        finishService();
                        break;
                    case WHAT_Zeige_OK_Nachricht_STATT_TEXT_NachKopierenLoggerFiles:
                        // Restores the normal action title and green color after the OK text of
                        // the copy-logs action.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files),  ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    case WHAT_EXTERN_Please_Restart:
                    // Both restart requests are only logged.
                    case WHAT_EXTERN_Info_Please_Restart:
                        Logger.info("Restart !!!!!!!!!!!!!!!!!!!!");
                        break;
                    default:
                        Logger.error("unknown message, what:" + msg.what);
                }
            } catch (Exception e) {
                Logger.error("fatal error, what:" + msg.what, e);
            }
            return true;
        }
    }

    /**
     * Null names send nothing; the device ID travels in arg1, and the bundle keys must match what
     * sytaVik reads, including the trailing space in the name key.
     */
    void send_to_sytaVik_set_Objectname(int deviceId ,String[] sobjekte, int[] objekttypen, int[] objektflags) {
        if (sobjekte == null) return;
        try {
            Bundle bundle = new Bundle();
            bundle.putStringArray("Objekt_NAME ", sobjekte);
            bundle.putIntArray("Objekt_Type" , objekttypen);
            bundle.putIntArray("Objekt_Flag" , objektflags);
            send_to_sytaVik(Message.obtain(null, WHAT_EXTERN_toknXpresso_send_set_Objekte_Objektname, deviceId, 0, bundle));
        } catch (Exception e) {
            Logger.error("send_to_sytaVik_set_Objectname:", e);
        }

    }

    void send_to_sytaVik(int what, Integer deviceId) {
        // The device ID is unboxed into arg1 with arg2 0 and no bundle.
        send_to_sytaVik(Message.obtain(null, what, deviceId, 0));
    }

    /**
     * replyTo lets sytaVik answer to this service's Messenger. While disconnected, messages are
     * logged and dropped, not queued.
     */
    void send_to_sytaVik(Message message) {
        try {
            // After finishService the messenger is null, so replyTo is null as well.
            message.replyTo = messenger;
            if(messenger_sytaVik != null) {
                messenger_sytaVik.send(message);
            }
            else {
                Logger.error("could not send to sytaVik, what:" + message.what + " messenger_sytaVik == null");
            }
        }
        catch (RemoteException e) {
            // A RemoteException, such as when sytaVik's process has died, is logged and the
            // message is lost.
            Logger.error("exception sending to sytaVik, what:" + message.what + "  e:" + e.toString());
        }
    }
}
