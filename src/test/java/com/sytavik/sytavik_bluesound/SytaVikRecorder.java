package com.sytavik.sytavik_bluesound;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Plays sytaVik's side in the tests: records what the app sends and sends to it. */
class SytaVikRecorder {
    final List<Message> received = new ArrayList<>();
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        received.add(Message.obtain(msg));
        return true;
    }));

    List<Message> of(int what) {
        return received.stream().filter(m -> m.what == what).collect(Collectors.toList());
    }

    /** The values sent for one object of one element (101), in order. */
    List<String> values(int element, int object) {
        return of(101).stream().filter(m -> m.arg1 == element && m.arg2 == object)
                .map(m -> ((Bundle) m.obj).getString("Objekt_Wert_to_sytaVik")).collect(Collectors.toList());
    }

    String last(int element, int object) {
        List<String> v = values(element, object);
        return v.isEmpty() ? null : v.get(v.size() - 1);
    }

    List<String> infos() {
        return of(103).stream().map(m -> ((Bundle) m.obj).getString("Info")).collect(Collectors.toList());
    }

    /** Sends to the app over the replyTo of its registration (102). */
    void send(int what, int arg1, Bundle b) throws RemoteException {
        Message msg = Message.obtain(null, what, arg1, 0, b);
        msg.replyTo = messenger;
        of(102).get(0).replyTo.send(msg);
        idle();
    }

    /** Parameter list for a player stand-in on this machine. */
    void addPlayer(int element, int port, String update, String scroll) throws RemoteException {
        Bundle b = new Bundle();
        b.putStringArray("Parameter", new String[]{"127.0.0.1", String.valueOf(port), "5", "5", update, scroll, "cover"});
        b.putInt("Element_ID", element);
        b.putString("Geraet", "Player " + element);
        send(100, 0, b);
    }

    /** 108: values with update flags; null values are not flagged. */
    void set(int element, String... values) throws RemoteException {
        boolean[] update = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            update[i] = values[i] != null;
        }
        Bundle b = new Bundle();
        b.putStringArray("Objekt_Wert_from_sytaVik", values);
        b.putBooleanArray("Objekt_update_from_sytaVik", update);
        b.putInt("Element_ID", element);
        send(108, 0, b);
    }

    static String[] object(int index, String value) {
        String[] values = new String[24];
        values[index] = value;
        return values;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the player threads, letting 50 ms of Android time pass each round. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            idleFor(50);
            Thread.sleep(20);
        }
    }
}
