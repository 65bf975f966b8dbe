/*
 * Runs the periodic SIP registration loop on its own thread: each tick, while a username and
 * password are saved, it sends either a REGISTER (plus a presence publish when IM is on) or a
 * keep-alive through SIPProvider. Ticks are 200 ms in the faster mode and 500 ms otherwise. pause,
 * resumeRegistration, unpause and shutdown steer the loop through the volatile flags and this
 * object's monitor, and setDelay injects a one-off sleep by interrupting. Each constructor call
 * bumps a static counter, and an instance quits once a newer one exists.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;

import app.logging.AppLogger;
import app.signalling.recv.NetworkStateChecker;

public class RegistrationThread extends Thread {

    private static int threadCounter = 0;
    private volatile boolean running = false;
    private volatile boolean started = false;
    /**
     * Starts true so isActive reports false until run has begun.
     */
    private volatile boolean paused = true;
    private int sleepMillis = 0;
    private SIPProvider provider;
    private long lastSentTime = 0;
    public static int expiresSeconds;
    private SharedPreferences prefs = null;
    private int counter = 0;
    private int threadIndex = 0;

    public RegistrationThread(SIPProvider provider, String userName) {
        super(new StringBuilder("SIPRegistration_").append(userName).append("_").append(++threadCounter).toString());
        threadIndex = threadCounter;
        this.provider = provider;
        this.prefs = this.provider.service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    public void run() {
        started = true;
        running = true;
        paused = false;
        expiresSeconds = 60;
        while (running) {
            // One-off delay from setDelay; an interrupt during it continues with sleepMillis
            // unchanged, so the full wait starts again.
            if (sleepMillis > 0) {
                try {
                    Thread.sleep(sleepMillis);
                    sleepMillis = 0;
                } catch (InterruptedException ignored) {
                    continue;
                }
            }
            if (paused) {
                AppLogger.log.debug("pausing registration");
                synchronized (this) {
                    try {
                        // Cleared by resumeRegistration, unpause or shutdown before they notify under
                        // this lock, so checking it again here keeps an earlier notify from being lost.
                        if (paused) {
                            wait();
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // A newer registration thread has been created
            if (!running || threadIndex < threadCounter) {
                break;
            }
            try {

                boolean aggressiveFlag = false;

                // Faster 200 ms ticks for extension 116 or 110 or signaling mode 106, except while
                // the call state is 183 progress.
                if (StunProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("116") || StunProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("110") || DialerService.signalingMode == 106) {
                    aggressiveFlag = true;
                }

                if (aggressiveFlag && SIPProvider.callState != CallState._183_PROGRESS) {
                    aggressiveFlag = true;
                } else {
                    aggressiveFlag = false;
                }

                int delay = aggressiveFlag ? 200 : 500;
                // At 500 ms this is 60 ticks, so about 30 s; at 200 ms it is 150 ticks. Register
                // spacing comes to 4 or 10 ticks and keep-alive spacing to 6 or 15.
                int ticksForPublish = (int) (1000 * 30L / delay);
                int intervalForRegister = (int) (1000 * 2L / delay);
                int intervalForKeepAlive = (int) (1000 * 3L / delay);
                counter += 1;

                // After the full sleep that ends the previous tick this exits at once; it only
                // waits when that sleep was cut short by an interrupt, keeping ticks at least
                // delay apart.
                while (true) {
                    long dif = System.currentTimeMillis() - lastSentTime;
                    if (!(dif < delay)) {
                        break;
                    }
                    Thread.sleep(delay - dif);
                }

                boolean invalidSwitch = false;

                if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {// SIP user name and password have been entered

                    if (StunProvider.getStunInfo().invalidSwitchIpAndPort()) {
                        invalidSwitch = true;
                    }

                    // Registers once per publish period while registered; when unregistered, in a
                    // call, or when IM is not registered, it registers every intervalForRegister
                    // ticks.
                    if (!invalidSwitch && ((counter >= ticksForPublish && SIPProvider.registered) || (provider.activeCalls > 0 || !SIPProvider.registered
                            || (StunProvider.getStunInfo().IM && !SIPProvider.imRegistered))
                            && counter % intervalForRegister == 0)) {
                        provider.sendRegister(expiresSeconds);
                        if (StunProvider.getStunInfo().IM) {
                            provider.publishPresence(prefs.getString("presence_status", ""), prefs.getString("presence_note", ""));
                        }
                        // counter keeps growing between register-every-interval sends and resets
                        // only after a send at or past the publish period; e.g. at 500 ms while
                        // unregistered, sends happen at ticks 4, 8, and so on, and tick 60 resets
                        // it.
                        if (counter >= ticksForPublish) {
                            counter = 0;
                        }
                    } else if (!invalidSwitch && (((StunProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("0") || StunProvider.getStunInfo().getCurrentSignalingExtension().startsWith("1")) && counter % intervalForKeepAlive == 0 && SIPProvider.registered && StunProvider.getStunInfo().enableSocialBypass == 1) || (DialerService.signalingMode == 103 && NetworkStateChecker.isAvailable()) || DialerService.signalingMode == 106 || StunProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("110") || StunProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("116"))) {

                        // Otherwise a keep-alive goes out every intervalForKeepAlive ticks for
                        // extension 0 or one starting with 1 while registered with social bypass
                        // 1, and on every tick in mode 103 with network available, in mode 106, or
                        // for extension 110 or 116.
                        provider.sendKeepAlive();
                    }
                }
                lastSentTime = System.currentTimeMillis();
                Thread.sleep(delay);
            } catch (Exception e) {
                // Any exception, including an interrupt from setDelay or shutdown during a sleep,
                // is printed and the loop goes round again, where running is checked once more.
                e.printStackTrace();
            }
        }
    }

    /**
     * The interrupt cuts the current sleep short so the new delay starts on the next pass.
     */
    public void setDelay(int millis) {

        sleepMillis = millis;
        if (running) {
            this.interrupt();
        }
    }

    /**
     * Only sets the flag; the loop sees it at the top of its next tick and then waits on this
     * monitor.
     */
    public void pause() {
        AppLogger.log.verbose("Pausing registration");
        paused = true;
    }

    public void resumeRegistration() {
        AppLogger.log.verbose("Resuming registration");
        paused = false;
        synchronized (RegistrationThread.this) {
            this.notify();
        }
    }

    public void unpause() {
        AppLogger.log.verbose("unPausing registration");
        paused = false;
        synchronized (RegistrationThread.this) {
            this.notify();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isActive() {
        return isAlive() && running && !paused;
    }

    public boolean isStarted() {
        return started;
    }
    /**
     * Clears paused and notifies so a waiting loop wakes, interrupts any sleep, then blocks in
     * join until run has returned; called from the registration thread itself it would wait
     * forever. Does nothing if the loop is not running.
     */
    public void shutdown() {
        if (running) {
            running = false;
            paused = false;

            synchronized (this) {
                this.notify();
            }

            this.interrupt();
            try {
                this.join();
                AppLogger.log.debug(getName() + " exited successully.");
                AppLogger.log.info(getName() + " exited successully.");
            } catch (InterruptedException e) {
                e.printStackTrace();
                AppLogger.log.error(getName() + " error ocured during exit");
            }
        }
    }

}
