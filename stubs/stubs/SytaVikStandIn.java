// Stand-in for sytaVik, the host app that binds this plug-in (a host program: plain, not rebuilt).
// It speaks the Messenger codes the plug-in uses, hands each player its parameters, prints every
// message it receives, and as the licence authority always refuses (123).
package stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Everything it sends goes to the replyTo messenger kept from the plug-in's registration (102), so
 * a command typed before that is only logged. Each registration binds the plug-in's service again
 * and resends every player's parameters, with settings 2 to 6 shared by all players.
 */
public class SytaVikStandIn {
    private static final int OBJECTS = 24;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::receive));
    private final Map<Integer, String[]> objectNames = new HashMap<>();
    private final List<BluOsPlayerStandIn> players;
    private final String[] settings;
    private final boolean sendParameters;
    private final Supplier<IBinder> bindPlugIn;
    private Messenger plugIn;
    private boolean answerPing = true;

    /**
     * @param settings parameters 2 to 6 (dB step, ramp factor, update s, scroll s, web view)
     * @param bindPlugIn binds sytaVik to the plug-in's service
     */
    public SytaVikStandIn(List<BluOsPlayerStandIn> players, String[] settings, boolean sendParameters,
                          Supplier<IBinder> bindPlugIn) {
        this.players = players;
        this.settings = settings;
        this.sendParameters = sendParameters;
        this.bindPlugIn = bindPlugIn;
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    public void setAnswerPing(boolean answerPing) {
        this.answerPing = answerPing;
    }

    private boolean receive(Message msg) {
        Bundle b = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
        switch (msg.what) {
            case 102:
                print("102 register " + b.getString("APP_Name") + " package " + b.getString("Package_Name")
                        + " service " + b.getString("Service_Name"));
                plugIn = msg.replyTo;
                bindPlugIn.get();
                if (!sendParameters) {
                    print("sending no parameters");
                    break;
                }
                for (int i = 0; i < players.size(); i++) {
                    String[] parameter = new String[7];
                    parameter[0] = "127.0.0.1";
                    parameter[1] = String.valueOf(players.get(i).port());
                    System.arraycopy(settings, 0, parameter, 2, 5);
                    Bundle p = new Bundle();
                    p.putStringArray("Parameter", parameter);
                    p.putInt("Element_ID", i + 1);
                    p.putString("Geraet", "Player " + (i + 1));
                    print("100 element " + (i + 1) + " parameters " + Arrays.toString(parameter));
                    send(Message.obtain(null, 100, p));
                }
                break;
            case 107: {
                String[] names = b.getStringArray("Objekt_NAME ");
                int[] types = b.getIntArray("Objekt_Type");
                int[] flags = b.getIntArray("Objekt_Flag");
                objectNames.put(msg.arg1, names);
                StringBuilder s = new StringBuilder("107 element " + msg.arg1 + ", " + names.length + " objects:");
                for (int i = 0; i < names.length; i++) {
                    s.append("\n    ").append(i).append(' ').append(names[i])
                            .append(" type ").append(types[i]).append(" flag ").append(flags[i]);
                }
                print(s.toString());
                print("licence refused: 123");
                send(Message.obtain(null, 123));
                break;
            }
            case 101:
                print("101 element " + msg.arg1 + " object " + msg.arg2 + " " + name(msg.arg1, msg.arg2)
                        + " = '" + b.getString("Objekt_Wert_to_sytaVik") + "'");
                break;
            case 103:
                print("103 element " + msg.arg1 + " info " + b.getString("Info"));
                break;
            case 121:
                print("121 web view " + b.getString("Name_WebView") + " url " + b.getString("URL_WebView"));
                break;
            case 119:
                if (b.containsKey("Package_Name")) {
                    print("119 watchdog registration " + b.getString("Package_Name") + " " + b.getString("Service_Name"));
                } else if (answerPing) {
                    print("119 ping element " + msg.arg1 + ", answer 120");
                    send(Message.obtain(null, 120));
                } else {
                    print("119 ping element " + msg.arg1 + ", not answered");
                }
                break;
            default:
                print(msg.what + " arg1 " + msg.arg1 + " arg2 " + msg.arg2 + " " + b);
        }
        return true;
    }

    /** 108: one object value with its update flag. */
    public void set(int element, int index, String value) {
        String[] values = new String[OBJECTS];
        boolean[] update = new boolean[OBJECTS];
        values[index] = value;
        update[index] = true;
        Bundle b = new Bundle();
        b.putStringArray("Objekt_Wert_from_sytaVik", values);
        b.putBooleanArray("Objekt_update_from_sytaVik", update);
        b.putInt("Element_ID", element);
        send(Message.obtain(null, 108, b));
    }

    /** 126: the logger level. */
    public void level(String level) {
        Bundle b = new Bundle();
        b.putString("Logger_Level", level);
        send(Message.obtain(null, 126, b));
    }

    /** 105: ends the plug-in. */
    public void stop() {
        send(Message.obtain(null, 105));
    }

    private void send(Message msg) {
        if (plugIn == null) {
            print("plug-in not registered, " + msg.what + " not sent");
            return;
        }
        msg.replyTo = messenger;
        try {
            plugIn.send(msg);
        } catch (RemoteException e) {
            print("cannot send " + msg.what + ": " + e);
        }
    }

    private String name(int element, int index) {
        String[] names = objectNames.get(element);
        return names != null && index >= 0 && index < names.length ? "(" + names[index] + ")" : "";
    }

    private static void print(String text) {
        System.out.println("[sytaVik] " + text);
    }
}
