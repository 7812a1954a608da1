/*
 * Registers the app with a service in the sytaVik package over a binding of its own.
 * bind_to_WatchDog binds to that service; once the connection comes up, one message carrying this
 * package name and ServiceFramework's class name is sent through a Messenger on the returned
 * binder. The bound flag records whether bindService succeeded, so abmelden unbinds only in that
 * case and only once; a failed bind is just logged.
 */
package com.sytavik.sytavik_bluesound.watchDog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_bluesound.MainApplication;
import com.sytavik.sytavik_bluesound.ServiceFramework;

/**
 * Registers this app with sytaVik's watchdog through its own binding to sytaVik's service;
 * abmelden() deregisters by unbinding.
 */
public class WatchDog {
    private static final int WHAT__sytaVik_____von__EXTERN_Watchdog = 119;

    private final Context context;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on every connection, including a reconnection after the remote process
            // restarts, so the registration is sent again each time.
            Bundle b = new Bundle();
            b.putString("Package_Name", context.getPackageName());
            b.putString("Service_Name", ServiceFramework.class.getName());
            try {
                new Messenger(binder).send(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_Watchdog, b));
                MainApplication.Logger.info("registered with the watchdog");
            } catch (RemoteException e) {
                MainApplication.Logger.error("cannot register with the watchdog: {}", e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainApplication.Logger.info("watchdog disconnected");
        }
    };

    public WatchDog(Context context) {
        this.context = context;
    }

    public void bind_to_WatchDog() {
        Intent intent = new Intent();
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        // BIND_AUTO_CREATE starts the remote service if it is not running; bindService returns
        // false when the component cannot be found or bound.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            MainApplication.Logger.error("cannot bind to the watchdog");
        }
    }

    public void abmelden() {
        if (bound) {
            // bound is reset after this, so a second abmelden skips unbindService, which would
            // throw IllegalArgumentException for a connection that is no longer registered.
            context.unbindService(connection);
            bound = false;
        }
    }
}
