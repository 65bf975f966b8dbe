/*
 * Builds an analytics event Bundle from caller key/value pairs and adds shared context to it. That
 * context is a network label derived from DialerService.signalingMode, the app version, the
 * SIPProvider version and an op code read from SharedPreferences. One instance is created lazily
 * through getInstance. Its constructor binds the "MobileDialer" preferences that logEvent reads,
 * so logEvent relies on an instance obtained that way.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class AnalyticsTracker {
    private SharedPreferences preferences;
    /**
     * Pairs are written in order, so a repeated key keeps its later value. Any caller key equal to
     * one of the fixed keys added below is overwritten by that fixed value.
     */
    public void logEvent(StringPair... stringPairs){
        Bundle bundle = new Bundle();
        for(StringPair stringPair : stringPairs){
            bundle.putString(stringPair.first, stringPair.second);
        }
        // DialerService.signalingMode codes 100 to 107 map to named networks; any other value is reported as
        // "Other Network".
        bundle.putString("network_type", (DialerService.signalingMode == 100 ? "Etisalat WiFi" :
                DialerService.signalingMode == 101 ? "Etisalat Mobile Data" :
                        DialerService.signalingMode == 102 ? "Etisalat Social Pack" :
                                DialerService.signalingMode == 103 ? "Etisalat Free Data" :
                                        DialerService.signalingMode == 104 ? "DU Mobile Data" :
                                                DialerService.signalingMode == 105 ? "DU Social Pack" :
                                                        DialerService.signalingMode == 106 ? "DU Free Data" :
                                                                DialerService.signalingMode == 107 ? "DU Wifi" : "Other Network"));
        bundle.putString("app_version", AppVersion.version);
        bundle.putString("stun_version", SIPProvider.getVersion());
        // The stored op_code gets an "S" prefix for SILVER, a "P" prefix for PLUS and no prefix
        // for any other dialer type. For example, op_code "12" on SILVER gives "S12", and a
        // missing key gives "S" alone.
        bundle.putString("opcode", DialerService.dialerType == DialerService.DialerType.SILVER ? "S"+preferences.getString("op_code", "") : DialerService.dialerType != DialerService.DialerType.PLUS ? preferences.getString("op_code", "") : "P"+preferences.getString("op_code", ""));
    }

    private static AnalyticsTracker instance = null;
    private AnalyticsTracker(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }
    /**
     * Double-checked lazy creation. The first caller's context supplies the preferences, and
     * contexts passed on later calls are ignored.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker(context);
                }
            }
        }
        return instance;
    }
}
