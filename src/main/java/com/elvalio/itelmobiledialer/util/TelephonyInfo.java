/*
 * Collects the device's own phone numbers, first from each active subscription, and only when
 * those give none, from TelephonyManager's line-1 number. The result is a new list with no empty
 * or repeated entries, and it is empty when nothing can be read.
 */
package com.elvalio.itelmobiledialer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the device's SIM cards, for the sign-up screens.
 */
public class TelephonyInfo {
    private final Context context;

    private TelephonyInfo(Context context) {
        // Keeps the application context, so the instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static TelephonyInfo getInstance(Context context) {
        // Each call builds a new instance; instances share no state.
        return new TelephonyInfo(context);
    }

    /** The numbers the SIMs report (none when the permission is missing or they report none). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (subs != null) {
                for (SubscriptionInfo s : subs) {
                    // Skips null and empty numbers and ones already listed, so two SIMs that
                    // report the same number give one entry.
                    if (s.getNumber() != null && !s.getNumber().isEmpty() && !numbers.contains(s.getNumber())) {
                        numbers.add(s.getNumber());
                    }
                }
            }
            // The single-line lookup runs only as a fallback, when no subscription reported a
            // number.
            if (numbers.isEmpty()) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String n = tm == null ? null : tm.getLine1Number();
                if (n != null && !n.isEmpty()) {
                    numbers.add(n);
                }
            }
        } catch (SecurityException e) {
            // no permission to read the numbers
        }
        return numbers;
    }
}
