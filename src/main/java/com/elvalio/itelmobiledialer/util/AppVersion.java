package com.elvalio.itelmobiledialer.util;

/** The app's version, as the manifest's versionName gives it ("major.minor.patch"). */
public final class AppVersion {

    public static final String version = "4.2.8";
    public static final String versionName = version;

    private AppVersion() {
    }
}
