/*
 * Controls one networked music player over its HTTP API and reports back to a host app through a
 * Messenger. The public setters only post messages to a Handler on this HandlerThread. Its
 * callback turns each message into a blocking HTTP GET, so commands run one at a time in the order
 * they were sent. A separate polling thread keeps requesting the player's status, hands the XML to
 * a DevicesChangeListener and records whether the player answered. The periodic update message on
 * the handler thread then reports that result as an OK/NOK info string. Failures become delayed
 * restart messages on the framework handler, and a later success removes them.
 */
package com.sytavik.sytavik_bluesound;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class DeviceMain extends HandlerThread
{
    private static  final Logger logger = LoggerFactory.getLogger(DeviceMain.class);

    /**
     * Set by setHandler and set back to null by the finish message; every setter below posts
     * through it, so they only work between construction and finish.
     */
    private Handler handler = null;

    private final Messenger messenger;
    private final Handler handlerFramework;
    private DevicesChangeListener listener;
    /**
     * Written by the status polling thread and read by the update message on the handler thread;
     * it starts as false, so the first report says NOK.
     */
    private boolean connection = false;
    private final int ID;

    /**
     * Milliseconds between two steps of a volume ramp.
     */
    private final int timeRamp;
    /**
     * Size of each relative volume step; each message's arg1 chooses its sign.
     */
    private final int relVolume;
    private int updatetime;
    private int scrolltime;
    /**
     * Used both as the host in every request URL and as the label in the connection info string.
     */
    private final String PlayerName;
    private final String PlayerPort;
    private boolean threadRun = false;

    /**
     * Scheme prefix for every request URL; all requests go over plain HTTP.
     */
    private static final String BASE_URL = "http://";

    /**
     * Reads the parameters, reports the initial state, then starts the thread and builds the
     * handler. That order matters: getLooper in setHandler waits until the started thread has its
     * looper, and the first update can only be posted once the handler exists.
     */
    DeviceMain(List<String> Parameter, Integer ID, Messenger messenger, Handler handlerFramework)
    {
        super("DeviceMain_BlueSound");

        this.ID = ID;
        this.messenger = messenger;
        this.handlerFramework = handlerFramework;

        //Parameter anlegen
        PlayerName = getParameterValue(Parameter, Constants.INDEX_PARAM_NAME_PLAYER, "");
        PlayerPort = getParameterValue(Parameter, Constants.INDEX_PARAM_PORT_PLAYER, "11000");

        // updatetime has no initializer and is still 0 here, so a missing or bad value gives 0 and
        // the update is never rescheduled. A value of 30 becomes 30000 ms.
        updatetime = getParameterValue(Parameter, Constants.INDEX_Parameter_updateTime, updatetime)*1000;
        // As with updatetime, a missing value gives 0, which turns the scroll timer off.
        scrolltime = getParameterValue(Parameter, Constants.INDEX_Parameter_ScrollTime, scrolltime)*1000;

        // Accepts 1 to 100 steps of 50 ms. The default 5 gives 250 ms between ramp steps and 100
        // gives 5000 ms; anything else is logged and falls back to 50 ms.
        int value = getParameterValue(Parameter, Constants.INDEX_PARAM_VOLUME_TIME_RAMP, 5);
        if (value > 0 && value < 101) timeRamp = value*50;
        else
        {
            logger.error("invalid value for time ramp: " + value);
            timeRamp = 50;
        }

        relVolume = getParameterValue(Parameter, Constants.INDEX_PARAM_VOLUME_RELATIVE, 5);

        //Verbindungsstatus des BlueSound Players melden
        setConnectionState();

        //wartet als HandlerThread auf Nachrichten
        start();

        //Handler zuweisen
        setHandler();

        //starte mit Connection-Abfrage
        handler.sendEmptyMessageDelayed(WHAT_DEVICE_update, 1000);

        // The state poll is started by the subclass once its listener is set.

        if (scrolltime > 0)
            handler.sendEmptyMessageDelayed(WHAT_ONSCROLL, scrolltime);
    }

    /**
     * Every case runs on this one thread, so a slow HTTP request delays all messages queued behind
     * it.
     */
    private void setHandler()
    {
        handler = new Handler(getLooper(), msg ->
        {
            try
            {
                switch (msg.what)
                {
                    // Reports the connection state and reposts itself every updatetime ms; with
                    // updatetime 0 it runs once.
                    case WHAT_DEVICE_update:
                        setConnectionState();
                        if (updatetime > 0)
                            handler.sendEmptyMessageDelayed(WHAT_DEVICE_update, updatetime);
                        // Drops a restart timer left by an earlier exception in this callback,
                        // since reaching this point shows the thread still handles messages.
                        if (handlerFramework.hasMessages(ExternalConstants.WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart_Timer_update))
                            handlerFramework.removeMessages(ExternalConstants.WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart_Timer_update);
                        break;

                    case WHAT_SETVOLUME:
                        setVolume(PlayerName, PlayerPort, msg.arg1, msg.arg2);
                        break;

                    case WHAT_SETVOLUMEREL:
                        // arg1 only picks the direction: with relVolume 5, up sends db=5 and down
                        // sends db=-5. arg2 is passed on as tell_slaves.
                        setVolumeRelative(PlayerName, PlayerPort, msg.arg1 > 0 ? relVolume : -relVolume, msg.arg2);
                        break;

                    case WHAT_SETMUTE:
                        setMute(PlayerName, PlayerPort, msg.arg1, msg.arg2);
                        break;

                    case WHAT_PLAY:
                        play(PlayerName, PlayerPort, msg.arg1);
                        break;

                    case WHAT_SHUFFLE:
                        setShuffle(PlayerName, PlayerPort, msg.arg1);
                        break;

                    case WHAT_REPEAT:
                        setRepeat(PlayerName, PlayerPort, msg.arg1);
                        break;

                    case WHAT_SKIP:
                        skip(PlayerName, PlayerPort, msg.arg1);
                        break;

                    case WHAT_PRESETTRACK:
                        // arg2 selects the mode: above 0 it steps to the next or previous preset
                        // by arg1's sign, otherwise arg1 is the preset id itself.
                        if (msg.arg2 > 0)
                            setPresetSkip(PlayerName, PlayerPort, msg.arg1);
                        else
                            setPreset(PlayerName, PlayerPort, msg.arg1);
                        break;

                    case WHAT_VOLUMEDIMMEN:
                        // 0 and 8 end a running ramp. 1 starts one with the negated step and 9
                        // with the positive one; only the sign reaches the volume request.
                        switch (msg.arg1)
                        {
                            case 0  :
                            case 8  : handler.removeMessages(WHAT_SETVOLUMERAMP); break;
                            case 1  : handler.sendMessage(Message.obtain(null, WHAT_SETVOLUMERAMP, -Constants.STEP_RELATIVE_DIMMEN, msg.arg2)); break;
                            case 9  : handler.sendMessage(Message.obtain(null, WHAT_SETVOLUMERAMP,  Constants.STEP_RELATIVE_DIMMEN, msg.arg2)); break;
                            default : logger.info("unknown dimm value: " + msg.arg1); break;
                        }
                        break;

                    case WHAT_SETVOLUMERAMP:
                        setVolumeRelative(PlayerName, PlayerPort, msg.arg1 > 0 ? relVolume : -relVolume, msg.arg2);
                        // The handled message is recycled after this callback, so a copy is
                        // reposted. The chain repeats every timeRamp ms until a dimm value of 0 or
                        // 8, or finish, removes it.
                        handler.sendMessageDelayed(Message.obtain(msg), timeRamp);
                        break;

                    case WHAT_CREATE_GROUP:
                        // msg.obj must hold a single host or host:port string; it is wrapped in an
                        // array because createGroup joins any number of slaves.
                        String[] slaveSpots = {(String)msg.obj};
                        createGroup(PlayerName, PlayerPort, slaveSpots);
                        break;

                    case WHAT_ONSCROLL:
                        // The listener must be set before the first tick, which comes scrolltime
                        // ms after construction.
                        listener.onScroll();
                        if (scrolltime > 0)
                            handler.sendEmptyMessageDelayed(msg.what, scrolltime);
                        break;

                    // The WHAT_ constants must not take the finish code's value.
                    case Constants.WHAT__Application________nach_finish:
                        // After this case the handler field is null and the looper stops, so
                        // getHandler returns null and no later message is handled.
                        logger.info("finish Device Main");
                    //stoppe Status-Abfrage
                        stopStatus();
                    //höre auf Nachricht zu empfangen
                        if (handler != null)
                            try
                            {
                                // Removes pending ramp, scroll and update messages so none of them
                                // is left queued once the looper quits.
                                handler.removeCallbacksAndMessages(null);
                                handler.getLooper().quit();
                                handler = null;
                                this.quit();
                            }
                            catch (Exception e)
                            {
                                logger.error("error at finish, e:" + e);
                            }
                        break;
                }
            }
            catch (Exception e)
            {
                // Any exception from a case lands here. The thread keeps running, and the
                // framework handler gets a restart timer in 10 s, which the next update message
                // cancels.
                logger.error("message handler: " + msg.what + ", e:" + e);
                handlerFramework.sendEmptyMessageDelayed(ExternalConstants.WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart_Timer_update, 10000);
            }
            return true;
        });
    }

    /**
     * Returns defaultvalue when the index is past the end, the entry is null or empty, or it does
     * not parse. For ["7", "abc"], index 0 gives 7, index 1 logs and gives the default, and index
     * 5 gives the default.
     */
    private int getParameterValue(List<String> Parameter, int Parameternumber, int defaultvalue)
    {
        if (Parameternumber<Parameter.size())
        {
            String value = Parameter.get(Parameternumber);
            if (value != null && !value.isEmpty())
                try
                {
                    return Integer.parseInt(value);
                }
                catch (Exception e)
                {
                    logger.error("value is not a number: " + value + ", e:" + e);
                }
        }
        return defaultvalue;
    }

    /**
     * Same rules without parsing; a string of spaces counts as a value.
     */
    String getParameterValue(List<String> Parameter, int Parameternumber, String defaultvalue)
    {
        if (Parameternumber<Parameter.size())
        {
            String value = Parameter.get(Parameternumber);
            if (value != null && !value.isEmpty())
                return value;
        }
        return defaultvalue;
    }

    /**
     * Reports the last poll result as PlayerName plus ":OK" or ":NOK", for example "kitchen:NOK"
     * before any poll has succeeded.
     */
    private void setConnectionState()
    {
        send_to_sytaVik_info(ID, PlayerName + ':' + (connection ? "OK" : "NOK"));
    }

    Handler getHandler()
    {
        return handler;
    }

    /**
     * 1 pushes the next scroll tick out to twice scrolltime, so 3000 ms becomes 6000 ms, and -1
     * stops ticking; other values change nothing. After -1, ticking resumes only when a later 1
     * reposts it.
     */
    void setScroll(int flag)
    {
        switch (flag)
        {
            case  1 :

                handler.removeMessages(WHAT_ONSCROLL);
                if (scrolltime > 0)
                    handler.sendEmptyMessageDelayed(WHAT_ONSCROLL, 2L * scrolltime);
                break;
            case -1 : handler.removeMessages(WHAT_ONSCROLL);
        }
    }

    /**
     * This and the setters below return at once. The request runs later on the handler thread,
     * with each boolean packed into arg1 or arg2 as 1 or 0.
     */
    void setVolume(int level, boolean groupControl)
    {
        handler.sendMessage(Message.obtain(null, WHAT_SETVOLUME, level, groupControl ? 1 : 0));
    }

    void setVolumeRelative(boolean up, boolean groupControl)
    {
        handler.sendMessage(Message.obtain(null, WHAT_SETVOLUMEREL, up ? 1 : 0, groupControl ? 1 : 0));
    }

    /**
     * objValue is passed through unchanged; the handler acts only on 0, 1, 8 and 9.
     */
    void setVolumeDimmen(int objValue, boolean groupControl)
    {
        handler.sendMessage(Message.obtain(null, WHAT_VOLUMEDIMMEN, objValue, groupControl ? 1 : 0));
    }

    void setMute(boolean mute, boolean groupControl)
    {
        handler.sendMessage(Message.obtain(null, WHAT_SETMUTE, mute ? 0 : 1, groupControl ? 1 : 0));
    }

    void setPlay(boolean play)
    {
        handler.sendMessage(Message.obtain(null, WHAT_PLAY, play ? 1 : 0, 0));
    }

    void setShuffle(boolean ShuffleOn)
    {
        handler.sendMessage(Message.obtain(null, WHAT_SHUFFLE, ShuffleOn ? 1 : 0, 0));
    }

    void setRepeat(boolean RepeatOn)
    {
        handler.sendMessage(Message.obtain(null, WHAT_REPEAT, RepeatOn ? 0 : 2, 0));
    }

    void setSkip(boolean Skip)
    {
        handler.sendMessage(Message.obtain(null, WHAT_SKIP, Skip ? 1 : 0, 0));
    }

    void setPreset(int Preset)
    {
        handler.sendMessage(Message.obtain(null, WHAT_PRESETTRACK, Preset, 0));
    }

    /**
     * arg2 of 1 marks a step to the next or previous preset rather than a preset id.
     */
    void setPresetSkip(boolean Skip)
    {
        handler.sendMessage(Message.obtain(null, WHAT_PRESETTRACK, Skip ? 1 : 0, 1));
    }

    //------------------------------------
    //          handle state
    //------------------------------------

    public void startStatus()
    {
        // Set before the thread starts so its first loop check passes.
        threadRun = true;

        new Thread()
        {
            @Override
            public void run()
            {
                // Starts empty, so the first poll asks without an etag; each etag the listener
                // returns goes into the next request.
                String  etag = "";
                while (threadRun)
                {
                    etag = getStatus(etag);
                    try
                    {
                        // Waits 1 s between polls, also after a failed one. An unreachable player
                        // is therefore retried about once a second, plus up to 15 s of connect
                        // timeout.
                        sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        logger.error("sleep interrupted: " + e.getMessage());
                    }
                }
            }
        }.start();
    }

    /**
     * Clearing threadRun ends the loop after the current poll. Disconnecting the request in flight
     * breaks a read that has no timeout. Because the flag is cleared first, getStatus sees it
     * false and does not log the resulting IOException.
     */
    public void stopStatus()
    {
        threadRun = false;
        // Copied to a local so the check and the disconnect use the same object even if the
        // polling thread replaces the field in between.
        HttpURLConnection connection = statusConnection;
        if (connection != null)
            connection.disconnect();
    }

    /**
     * Holds the poll in progress so stopStatus, running on another thread, can disconnect it.
     */
    HttpURLConnection statusConnection;
    String getStatus(String etag)
    {
        try
        {
            statusConnection = createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Status?timeout=100&etag=%s", PlayerName, PlayerPort, etag));
            // 0 disables the read timeout, so the read waits until the player answers or
            // stopStatus disconnects.
            statusConnection.setReadTimeout(0);
            statusConnection.setConnectTimeout(15000);
            statusConnection.setDoOutput(false);
            statusConnection.setDoInput(true);

            statusConnection.connect();

            String state = "";

            // On any other status the body is skipped and the parser gets an empty string.
            if (statusConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                state =readStream(statusConnection.getInputStream()).toString();

            statusConnection.disconnect();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(state));

            // The listener's return value becomes the next etag. The player counts as reached once
            // parsing returns, even when the status was not 200.
            etag = listener.onParseState(parser);
            this.connection = true;
        }
        catch (IOException e)
        {
            // An IOException after stopStatus is the expected result of the disconnect and is not
            // logged. Otherwise the player was not reached, and the next update reports NOK.
            if (this.threadRun)
            {
                logger.error(e.getMessage());
                this.connection = false;
            }
        }
        catch (XmlPullParserException e)
        {
            logger.error("parsing state: " + e);
        }
        // After a parse or IO failure the etag passed in is returned unchanged, so the next poll
        // repeats it.
        return etag;
    }

    //------------------------------------
    //          handle request
    //------------------------------------

    static void setMute(final String Player, final String Port, final int mute, final int groupControl)
    {
        try
        {
            // groupControl becomes tell_slaves, as in the other volume requests.
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Volume?mute=%d&tell_slaves=%d", Player, Port, mute, groupControl)));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void setVolume(final String Player, final String Port, final int step, final int groupControl)
    {
        try
        {
            // step is an absolute level here, unlike the db step sent by setVolumeRelative.
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Volume?level=%d&tell_slaves=%d", Player, Port, step, groupControl)));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void setVolumeRelative(final String Player, final String Port, final int step, final int groupControl)
    {
        try
        {
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Volume?db=%d&tell_slaves=%d", Player, Port, step, groupControl)));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void createGroup(final String Player, final String Port, final String[] slaveSpots)
    {
        try
        {
            StringBuilder slave = new StringBuilder();
            StringBuilder ports = new StringBuilder();
            int control = 0;

            for (String slaveSpot: slaveSpots)
            {
                // control counts the spots already appended, so a comma goes only between entries.
                if (control>0)
                {
                    slave.append(",");
                    ports.append(",");
                }

                // Splits host from port, and a spot without a colon gets 11000, the same default
                // as PlayerPort. For {"a:11001", "b"} the request carries slaves=a,b and
                // ports=11001,11000.
                String[] slavePort = slaveSpot.split(":");

                slave.append(slavePort[0]);
                ports.append((slavePort.length > 1) ? slavePort[1] : "11000");

                control++;
            }

            // SendRequest returns null only for a non-200 status, so any other outcome is followed
            // by a Play request to the master.
            if (SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/AddSlaves?slaves=%s&ports=%s", Player, Port, slave, ports))) != null)
                play(Player, Port, 1);
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void setShuffle(final String Player, final String Port, final int shuffleOn)
    {
        try
        {
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Shuffle?state=%d", Player, Port, shuffleOn)));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void setRepeat(final String Player, final String Port, final int repeatOn)
    {
        try
        {
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Repeat?state=%d", Player, Port, repeatOn)));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void play(final String Player, final String Port, final int playOn)
    {
        try
        {
            // playOn above 0 requests Play, otherwise Pause.
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/%s", Player, Port, (playOn > 0) ? "Play" : "Pause")));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void skip(final String Player, final String Port, final int skipOn)
    {
        try
        {
            // skipOn above 0 requests Skip, otherwise Back.
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/%s", Player, Port, (skipOn > 0) ? "Skip" : "Back")));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void setPreset(final String Player, final String Port, final int Preset)
    {
        try
        {
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Preset?id=%d", Player, Port, Preset)));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    static void setPresetSkip(final String Player, final String Port, final int Preset)
    {
        try
        {
            // Preset is only a direction here: above 0 sends id=+1, otherwise id=-1.
            SendRequest(createApiConnection(String.format(Locale.US, BASE_URL + "%s:%s/Preset?id=%s", Player, Port, ((Preset > 0) ? "+1" : "-1"))));
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
    }

    /**
     * Only creates the connection object; nothing is sent until connect. A malformed host or port
     * throws MalformedURLException, an IOException, which each caller catches and logs.
     */
    private static HttpURLConnection createApiConnection(String url) throws IOException
    {
        URL mURL = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection)mURL.openConnection();
        urlConnection.setRequestProperty("Content-Type", "application/xml");
        urlConnection.setRequestMethod("GET");
        return urlConnection;
    }

    private static StringBuilder SendRequest(HttpURLConnection urlConnection)
    {   //sendet den Request
        // Stays an empty builder if an IOException occurs before the response is read, so callers
        // get null only for a non-200 status.
        StringBuilder res = new StringBuilder();
        try
        {
            // Commands use a 10 s read timeout, unlike the status poll, which has none.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                res =readStream(urlConnection.getInputStream());
            else
                res = null;
            urlConnection.disconnect();
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
        return res;
    }

    private static StringBuilder readStream(InputStream stream)
    {   //liest den Response
        // A large starting capacity lets long replies be appended without regrowing the builder.
        StringBuilder result = new StringBuilder(0x100000 - 1);

        try
        {
            String line;
            //оборачиваем поток
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null)
            {
                // readLine strips the line ending and "\n" is added back, so CRLF endings come out
                // as LF.
                result.append(line).append("\n");
            }

            reader.close();
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
        }
        // Text read before an IOException is still returned.
        return result;
    }

    /**
     * Must be called before startStatus and before the first scroll tick, since both call the
     * listener.
     */
    void set_DevicesChangeListener(DevicesChangeListener listener)
    {
        this.listener = listener;
    }

    //-----------------------------------
    //          call back
    //-----------------------------------

    int getID()
    {
        return ID;
    }

    /**
     * arg1 carries this device's ID and arg2 the object ID; the value itself travels in the
     * bundle.
     */
    void sendValue_sytaVik(int ObjID, String value)
    {
        //auf sytaVik upload aufrufen
        Bundle b = new Bundle();
        b.putString(ExternalConstants.BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik, value);
        Message msg = Message.obtain(null, ExternalConstants.WHAT_Extern.WHAT__sytaVik_____von__EXTERN_send_Objekt, ID, ObjID, b);
        send_to_sytaVik(msg);
    }

    void sendImageUrl_sytaVik(String element, String URL)
    {
        Bundle b = new Bundle();
        // An empty URL is sent as a single space.
        b.putString(ExternalConstants.BUNDEL_URL_from_WebView, URL.isEmpty() ? " " : URL);
        b.putString(ExternalConstants.BUNDEL_Name_from_WebView, element);
        Message msg = Message.obtain(null, ExternalConstants.WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_URL_in_WebView, b);
        send_to_sytaVik(msg);
    }

    private void send_to_sytaVik_info(int ID, String info)
    {
        Bundle b = new Bundle();
        b.putString(ExternalConstants.BUNDEL_Objekt_Info, info);
        Message msg = Message.obtain(null, ExternalConstants.WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Info, ID, 0, b);
        send_to_sytaVik(msg);
    }

    private void send_to_sytaVik(final Message msg)
    {
        try
        {
            // replyTo is the same messenger the message goes out on. A successful send then
            // cancels any pending resend restart.
            msg.replyTo = messenger;
            messenger.send(msg);
            //anstehenden Neustart verwerfen
            if (handlerFramework.hasMessages(ExternalConstants.WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik))
                handlerFramework.removeMessages(ExternalConstants.WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik);
        }
        catch (DeadObjectException e)
        {
            // DeadObjectException is a subclass of RemoteException, so it has to be caught first.
            // Here the restart is posted with no delay, while other remote errors wait 10 s.
            logger.error("could not send to sytaVik, what:" + msg.what + ", e:" + e);
            //Neustart sofort erzeugen
            handlerFramework.sendEmptyMessageDelayed(ExternalConstants.WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik, 0);
        }
        catch (RemoteException e)
        {
            logger.error("could not send to sytaVik, what:" + msg.what + ", e:" + e);
            //Neustart nach 10 sek  erzeugen
            handlerFramework.sendEmptyMessageDelayed(ExternalConstants.WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik, 10000);
        }
    }

    //Handler Nachrichten-Bude-Nummern

    private static final int WHAT_SETVOLUME = 201;
    /**
     * Codes for this device's own handler. Each must be unique and differ from the finish code.
     */
    private static final int WHAT_SETVOLUMEREL = 202;
    private static final int WHAT_SETMUTE = 203;
    private static final int WHAT_PLAY = 204;
    private static final int WHAT_SHUFFLE = 205;
    private static final int WHAT_REPEAT = 206;
    private static final int WHAT_PRESETTRACK = 208;
    private static final int WHAT_CREATE_GROUP = 214;
    private static final int WHAT_SKIP = 207;
    private static final int WHAT_ONSCROLL = 215;
    /**
     * Also posted once by the constructor, 1 s after the thread starts, for the first report.
     */
    private static final int WHAT_DEVICE_update = 200;
    private static final int WHAT_VOLUMEDIMMEN = 211;
    /**
     * The ramp message reposts itself, so this is the code that removeMessages must target to stop
     * a dimming run.
     */
    private static final int WHAT_SETVOLUMERAMP = 212;
}
