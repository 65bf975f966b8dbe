package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country as the sign-up screens pick it: ISO name code ("bd"), dial code ("880") and English
 * name. Passed between screens as a parcelable extra ("KEY_COUNTRY").
 */
public class Country implements Parcelable {
    public String nameCode;
    public String phoneCode;
    public String name;

    public Country(String nameCode, String phoneCode, String name) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    protected Country(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameCode);
        dest.writeString(phoneCode);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
