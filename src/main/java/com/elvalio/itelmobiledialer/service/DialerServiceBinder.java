/*
 * Wraps an Android bound-service connection to DialerService so callers can request a bind and
 * then block until the connection callback delivers the service. bind() starts the asynchronous
 * bind, onServiceConnected stores the service and notifies the shared lock, and getService() waits
 * on that lock.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.logging.AppLogger;

public class DialerServiceBinder {
    private volatile DialerService service = null;
    private volatile boolean bound = false;
    private Context context = null;
    private Object lock = new Object();

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder localBinder) {
            // The cast only succeeds when the service hands back its LocalBinder, which means it
            // runs in the same process.
            service = ((DialerService.LocalBinder) localBinder).getService();
            AppLogger.log("Service connected");

            synchronized (lock) {
                try {
                    // A notify that arrives before getService waits is lost, but the waiter still
                    // wakes after its one-second timeout and rechecks service.
                    lock.notify();
                    AppLogger.log("Releasing Service Lock");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.log("Service disconnected");
            service = null;
            bound = false;
        }
    };

    public DialerServiceBinder(Context context) {
        this.context = context;
    }

    public DialerServiceBinder bind() {
        if (bound == false) {
            AppLogger.log("Requested for binding service");
            context.bindService(new Intent(context, DialerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            // The flag is set as soon as the bind is requested, so getService waits for the
            // connection instead of returning null.
            bound = true;
            AppLogger.log("Requested for binding service");
        }
        return this;
    }

    public void unbind() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            AppLogger.log("Service unbinded");
        }
    }

    public DialerService getService() {

        if (bound) {
            AppLogger.log("Get bounded service");
            int counter = 0;

            while (service == null) {

                AppLogger.log("Service not yet connected");

                synchronized (lock) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // After 20 one-second waits, about 20 seconds, this returns whatever service
                // holds, which may still be null.
                if (++counter == 20) {
                    return service;
                }
            }
            AppLogger.log("Returning service object");
            return service;
        } else {

            // Without a prior bind() there is nothing to wait for.
            return null;
        }
    }
}
