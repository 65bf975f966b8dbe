package com.elvalio.itelmobiledialer.util;

import android.content.Intent;

/** Builds the intents that the screens broadcast to one another: an action with one string extra. */
public final class IntentFactory {

    private IntentFactory() {
    }

    public static Intent create(String action, String key, String value) {
        return new Intent(action).putExtra(key, value);
    }
}
