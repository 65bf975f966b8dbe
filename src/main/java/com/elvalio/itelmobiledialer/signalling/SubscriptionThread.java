package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import app.logging.AppLogger;

/**
 * Sends queued SUBSCRIBE entries in key order, with type 0 for subscribe and 1 for unsubscribe,
 * every 3 s until each entry is removed.
 */
public class SubscriptionThread extends Thread {

    private SortedMap<Integer, SubscriptionEntry> pending = Collections.synchronizedSortedMap(new TreeMap<Integer, SubscriptionEntry>());
    private SIPProvider provider;
    private volatile boolean running = false;
    private int nextKey;

    private class SubscriptionEntry {
        public SubscriptionEntry(int t, String b) {
            type = t;
            body = b;
        }

        int type;
        String body;
    }

    public SubscriptionThread(SIPProvider provider) {
        this.provider = provider;
    }

    void removeEntry(int key) {
        // Entries stay queued and are resent every cycle until they are removed here.
        pending.remove(key);
        AppLogger.log.info("jordan: removing sub  %s", key);

    }

    void addEntry(int type, String body) {
        // Pre-increments as enqueueChunks does, so a new entry never takes a queued entry's key;
        // the interrupt wakes the send loop.
        pending.put(++nextKey, new SubscriptionEntry(type, body));

        if (running) {
            this.interrupt();
        }
    }

    private void enqueueChunks(Set<String> contacts) {
        StringBuilder buf = new StringBuilder();

        for (String contact : contacts) {
            List<String> names = DialerService.contactNames.get(contact);

            StringBuilder nameInfo = new StringBuilder();
            try {
                for (String name : names) {
                    if (nameInfo.length() != 0)
                        nameInfo.append(",");
                    nameInfo.append("\"").append(name).append("\"");
                }
                nameInfo.append("<").append(contact).append(">");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If adding the new name would reach 375 characters, enqueue the
            // current chunk and start a new one.
            if (buf.length() + nameInfo.length() < 375) {
                buf.append(nameInfo).append(";");
            } else {
                pending.put(++nextKey, new SubscriptionEntry(0, buf.toString()));
                buf.setLength(0);
                buf.append(nameInfo).append(";");
            }
        }

        if (buf.length() != 0) {
            // Enqueue last chunk.
            pending.put(++nextKey, new SubscriptionEntry(0, buf.toString()));
        }
    }

    public void stopThread() {
        if (running) {
            running = false;
            this.interrupt();
            try {
                this.join();
                AppLogger.log.debug(getName() + " exited successully.");
            } catch (InterruptedException e) {
                AppLogger.log.error(e.getMessage());
            }
        }
    }

    @Override
    public void run() {
        running = true;

        // Polls every 100 ms until the contact name list is ready.
        while (DialerService.contactNames == null) {
            try {
                synchronized (DialerService.contactsLock) {
                    DialerService.contactsLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (DialerService.lastContacts == null
                || DialerService.lastContacts.size() == 0) {
            // No previous contact list: subscribe to all contacts.
            DialerService.lastContacts = new ArrayList<>(DialerService.contactNames.keys());
            enqueueChunks(DialerService.contactNames.keys());
            if (pending.size() == 0) {
                // The "*" entry is queued when no contacts produced any chunk.
                pending.put(++nextKey, new SubscriptionEntry(0, "*"));
            }
        } else {
            // A previous contact list exists. Just subscribe to new contacts, and
            // unsubscribe contacts that we should no longer be
            // checking for.
            pending.put(++nextKey, new SubscriptionEntry(0, "*"));
            ArrayList<String> newContacts = new ArrayList<>(DialerService.contactNames.keys());
            ArrayList<String> oldContacts = new ArrayList<>(DialerService.lastContacts);
            newContacts.removeAll(DialerService.lastContacts);
            // The HashSet removes duplicate numbers before they are chunked.
            enqueueChunks(new HashSet<String>(newContacts));
            // This now covers all of our contacts.
            DialerService.lastContacts.addAll(newContacts);
            oldContacts.removeAll(DialerService.contactNames.keys());
            // Now this only contains the contacts we should remove.
            DialerService.lastContacts.removeAll(oldContacts);
            // Now this is freed from contacts to remove.
            for (int i = 0; i < oldContacts.size(); i++) {
                pending.put(++nextKey, new SubscriptionEntry(1, oldContacts.get(i)));
                // Remove it from our database now, so that if at some
                // point in the future we are re-added, we won't have
                // stale info.
                if (provider.database.hasPresenceEntry(oldContacts.get(i)))
                    provider.database.deletePresenceEntry(oldContacts.get(i));
            }
        }

        // Holds this monitor for the whole loop; stopThread takes no lock, so it can end it.
        synchronized (this) {
            while (running) {
                try {
                    // While unregistered, the loop only waits an extra second and still sends.
                    if (!SIPProvider.registered) {
                        sleep(1000);
                    }

                    // populate the local map with contents of the synchronized map
                    SortedMap<Integer, SubscriptionEntry> localSubscriptions = new TreeMap<>(pending);
                    // An empty queue means all entries were acknowledged, so the current contacts
                    // become the baseline.
                    if (localSubscriptions.size() == 0) {
                        DialerService.lastContacts.clear();
                        DialerService.lastContacts.addAll(DialerService.contactNames.keys());
                        provider.onSubscriptionsSent();
                    }

                    for (Map.Entry<Integer, SubscriptionEntry> entry : localSubscriptions.entrySet()) {
                        if (!running)
                            break;

                        Integer key = entry.getKey();
                        SubscriptionEntry subscription = entry.getValue();

                        // Empty bodies are never sent, yet they stay queued.
                        if (subscription.body.length() == 0)
                            continue;

                        provider.sendSubscribe(subscription.body, subscription.type, key);

                        AppLogger.log.info("jordan testing sending subscription" + subscription.body + " and type " + subscription.type);
                        sleep(30);
                        AppLogger.log.info("jordan: sending sub  %s", key);
                    }
                    sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
