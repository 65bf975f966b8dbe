/*
 * Shared static helpers for the dialer, covering phone number formatting and normalization, a
 * cached per-install id, local IPv4 lookup, connectivity checks, private file I/O, hex and random
 * byte helpers, version comparison and the update dialog. Apart from the cached id, the Samsung
 * model flag and localIp, which keeps the last detected address, the methods share no state. The
 * update check and the update dialog both read the server data from SIPProvider.getStunInfo(), so
 * call them only after that data is loaded.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.logging.AppLogger;

public class AppUtils {
    /**
     * Set once at class load from the lowercased Build.MODEL, so the model match ignores case.
     */
    public static final boolean isSamsungGtI9003;


    static {
        isSamsungGtI9003 = Build.MODEL.toLowerCase().contains("gt-i9003");
    }

    /**
     * Per-process cache for getUniqueId; null until its first call, after which preferences are
     * not read again.
     */
    private static String uniqueId = null;


    public static String formatPhoneNumber(String phoneNumber) {

        String regionCode = "";
        PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
        try {
            // A leading "+" is added because the region code is empty, so the parser can only work
            // out the country from an international form; for example "15551234567" is parsed as
            // "+15551234567".
            Phonenumber.PhoneNumber p = instance.parse(phoneNumber.startsWith("+") ? phoneNumber : "+" + phoneNumber, regionCode);
            phoneNumber = instance.format(p, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (Exception ex) {
            AppLogger.log.error("Exception was thrown: " + "Processing - " + phoneNumber + " " +ex.toString());
        }
        // If parsing or formatting throws, the input is returned unchanged.
        return phoneNumber;
    }


    /**
     * Synchronized so that two threads starting together cannot each create and save a different
     * id.
     */
    public synchronized static String getUniqueId(Context ctx) {
        if (uniqueId == null) {
            SharedPreferences sPrefs = ctx.getSharedPreferences( "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sPrefs.getString("PREF_UNIQUE_ID", null);
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = UUID.randomUUID().toString();
                // The random UUID is hashed, and the hash is what gets saved and returned.
                uniqueId = Sha1Hex.sha1Hex(uniqueId);

                SharedPreferences.Editor editor = sPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                // apply() saves in the background; the static cache already holds the value, so
                // later calls in this process don't depend on the write finishing.
                editor.apply();
            }
        }
        return uniqueId;
    }

    /**
     * Holds the last result of getLocalIpAddress, or the loopback default when none was found.
     */
    public static String localIp="127.0.0.1";

    public static String getLocalIpAddress() {
        localIp = "127.0.0.1";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    AppLogger.log.info("ip1--: %s", inetAddress);
                    AppLogger.log.info("ip2--: %s", inetAddress.getHostAddress());
                    // Returns the first IPv4 address that is not loopback, in the order the
                    // interfaces are listed; IPv6 addresses are skipped.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        localIp = inetAddress.getHostAddress();
                        AppLogger.log.info("ip---:: %s", inetAddress.getHostAddress());
                        return localIp;
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.log.error(ex.toString());
        }

        return localIp;
    }


    /**
     * Wraps each entry in single quotes; a number with no matching contact keeps its raw text, so
     * {"+1 555", "777"} with ", " gives "'<name>', '777'", and an empty array gives "".
     */
    public static final String joinContactNames(Context context, String delimiter, String[] values) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < values.length - 1; i++) {
            // Non-digits are stripped only for the lookup, so "+1 (555)" is looked up as "1555".
            String contactName = ContactLookup.lookupName(context, values[i].replaceAll("\\D", ""));
            if (contactName == null) {
                contactName = values[i];
            }
            AppLogger.log.debug(values[i] + " : " + contactName);
            str.append("'").append(contactName).append("'").append(delimiter);
        }
        if (values.length > 0) {
            String contactName = ContactLookup.lookupName(context, values[values.length - 1].replaceAll("\\D", ""));
            if (contactName == null) {
                contactName = values[values.length - 1];
            }
            AppLogger.log.debug(values[values.length - 1] + " : " + contactName);
            str.append("'").append(contactName).append("'");
        }
        return str.toString();
    }

    /**
     * Reads into buff from index 0 until len bytes arrive or the stream ends; a return below len
     * means the stream ended early. buff must hold at least len bytes.
     */
    public static int readFully(InputStream is, byte[] buff, int len) throws IOException {
        int off = 0, toread = len;
        while (off < len) {
            int rc = is.read(buff, off, toread);
            if (rc < 0)
                break;
            off += rc;
            toread = len - off;

            AppLogger.log.info("crl:  %s",off);
        }
        return off;
    }

    public static int randomNonNegativeInt() {
        // Math.random() is below 1, so truncation gives 0 up to Integer.MAX_VALUE - 1.
        return (int) (Math.random() * Integer.MAX_VALUE);
    }

    // returns a random integer between 0 and max - 1
    public static int randomIntBelow(int max) {
        double f = Math.random();
        f *= max;
        // For max 256 this gives 0..255; max 0 always gives 0.
        return (int) f;
    }

    private static final String PLUS = "+";
    private static final String DOUBLEZERO = "00";

    /**
     *
     * This method cleanses and normalizes phone number strings.
     *
     *
     * @param number
     *             number to normalize
     * @param defaultCountryCode
     *             country calling code to use if the number does not contain one or it is invalid.
     * @return normalized number, or the original input if it could not be normalized
     */
    public static String normalizePhoneNumber(String number, int defaultCountryCode) {
        // USSD-style codes such as "*123#" are passed through untouched.
        if (number.startsWith("*") && number.endsWith("#")) {
            return number;
        }
        // Any letter means the input is not a plain number, so it is returned as is.
        Pattern p = Pattern.compile("[a-zA-Z]+");
        Matcher m = p.matcher(number);
        if (m.find()) {
            return number;
        }
        String digits = number.replaceAll("\\D", "");
        if (digits.startsWith(PLUS)) {
            digits = digits.substring(1);
        }
        // An "00" prefix is removed, so "00441234" becomes "441234".
        if (digits.startsWith(DOUBLEZERO)) {
            digits = digits.substring(2);
        } else if (digits.startsWith("0") && digits.length() >= 7) {
            // A number with a leading trunk 0 and at least 7 digits takes the default code in
            // place of the 0; with 880, "0171234567" becomes "880171234567".
            digits = defaultCountryCode + digits.substring(1);
        } else if (digits.startsWith("" + defaultCountryCode) && digits.length() >= 7) {

            // quick exit
        } else {
            // In the remaining cases libphonenumber parses the raw input against the region of the
            // default code; only a valid number is changed, to its international digits.
            PhoneNumberUtil u = PhoneNumberUtil.getInstance();
            String defaultRegion = u.getRegionCodeForCountryCode(defaultCountryCode);
            try {
                Phonenumber.PhoneNumber parsedNumber = u.parse(number, defaultRegion);
                if (u.isValidNumber(parsedNumber) == true) {
                    number = u.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    // Remove all except digits
                    number = number.replaceAll("\\D", "");
                }
            } catch (Exception ex) {
                AppLogger.log.error("Exception was thrown -- " + "processing Number: "
                        + number + " and CountryCode: " + defaultCountryCode + " \nReason: " + ex.toString());
            }
            // If the number was not valid or parsing failed, this is the original input with its
            // punctuation kept.
            digits = number;
        }
        return digits;
    }


    /**
     * Wi-Fi, then mobile, then the active network, so a connection of any other type also counts.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            return true;
        }

        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) {
            return true;
        } else {
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobile != null && mobile.isConnected());
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifi != null && wifi.isConnected());
    }

    /**
     * Returns count on success and -1 if any step throws; offset and count must fit inside data.
     */
    public static int writePrivateFile(Context context, String aFileName, byte[] data, int offset, int count) {
        int writeCount = -1;
        try {
            File file = new File(aFileName);
            if (file.exists()) {
                file.delete();
            }
            // MODE_PRIVATE replaces any existing content of the app-private file.
            FileOutputStream outputStream = context.openFileOutput(aFileName, Context.MODE_PRIVATE);

            outputStream.write(data, offset, count);
            writeCount = count;
            outputStream.close();
        } catch (Exception e) {
            return -1;
        }

        return writeCount;
    }

    /**
     * Makes a single read() call, so at most buff.length bytes are returned even if the file is
     * longer.
     */
    public static int readPrivateFile(Context context, String aFileName, byte[] buff) {
        int countRead = -1;
        try {
            FileInputStream in = context.openFileInput(aFileName);
            // An empty file returns -1, the same value as a missing file or a read error.
            countRead = in.read(buff);
            in.close();
        } catch (Exception ex) {
            return -1;
        }

        return countRead;
    }

    /**
     * Two lowercase hex digits per byte; {0x0a, -1} with len 2 gives "0aff".
     */
    public static String toHexString(byte[] buffer, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x", buffer[i]));
        }
        return sb.toString();
    }

    /**
     * Returns the index just past the bytes filled, so calls can be chained; arr must hold offset
     * + len bytes.
     */
    public static int fillRandomBytes(byte[] arr, int offset, int len) {
        for (int i = 0; i < len; i++) {
            // Values 128..255 become negative bytes when cast, so every bit pattern can occur.
            arr[offset + i] = (byte) randomIntBelow(256);
        }
        return offset + len;
    }

    public static byte[] randomBytes(int count) {
        byte[] ret = new byte[count];
        for (int i = 0; i < count; i++) {
            ret[i] = (byte) randomIntBelow(256);
        }
        return ret;
    }

    public static long computeResourceChecksum(Context context) {


        // The mask turns the signed hash into an unsigned 32-bit value; a hash of -1 becomes
        // 4294967295.
        long result = context.getPackageName().hashCode() & 0xffffffffl;
        byte[] buffer = new byte[] { (byte) (0xff & (result >> 24)), (byte) (0xff & (result >> 16)),
                (byte) (0xff & (result >> 8)), (byte) (0xff & (result >> 0)) };

        // Putting the four big-endian bytes back together gives the same unsigned value, so the
        // result is the package-name hash.
        result = buffer[0] & 0xffL;
        result = (result << 8) | (buffer[1] & 0xffL);
        result = (result << 8) | (buffer[2] & 0xffL);
        result = (result << 8) | (buffer[3] & 0xffL);


        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("resource_checksum", result);
        // commit() writes at once, so the value is saved before it is returned.
        editor.commit();

        return result;
    }


    public static String intToIpString(int ip) {
        StringBuilder sb = new StringBuilder(15);
        // The mask after each shift removes sign extension, so a negative int still gives octets
        // in 0..255.
        sb.append(((ip >> 24) & 0x000000ff)).append('.');
        sb.append(((ip >> 16) & 0x000000ff)).append('.');
        sb.append(((ip >> 8) & 0x000000ff)).append('.');
        sb.append(((ip >> 0) & 0x000000ff));
        return sb.toString();
    }


    public static boolean isUpdateAvailable() {

        // With no server version or no download URL, no update is reported.
        if (SIPProvider.getStunInfo().dialerVersion == null
                || SIPProvider.getStunInfo().dialerVersion.length == 0
                || SIPProvider.getStunInfo().autoUpdateUrl == null) {
            return false;
        }

        String[] currVerDigits = AppVersion.version.split("\\.");
        String[] newVerDigits = SIPProvider.getStunInfo().dialerVersion.toString().split("\\.");

        try {
            // Only the first three dot-separated parts are compared, as numbers, so "1.2.3"
            // against "1.10.0" finds 2 < 10 and reports an update.
            for (int i = 0; i < 3; i++) {
                int currSegment = Integer.parseInt(currVerDigits[i]);
                int newSegment = Integer.parseInt(newVerDigits[i]);

                if (currSegment != newSegment) {
                    // This runs only when the parts differ, so it is true only when the server
                    // part is larger; equal versions reach the final return false.
                    return currSegment <= newSegment;
                }
            }
        } catch (Exception ex) {
            // Fewer than three parts or a part that is not a number ends up here and counts as no
            // update.
            ex.printStackTrace();
            return false;
        }
        return false;
    }


    /** Common set-up of a screen, before its content view is set. */
    public static void setupActivity(Activity activity) {
        setTransparentStatusBar(activity);
    }

    /**
     * Does nothing below API 21, where setStatusBarColor does not exist.
     */
    public static void setTransparentStatusBar(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window w = context.getWindow();
            // The status bar colour set below only shows when the translucent flag is cleared and
            // system bar backgrounds are drawn.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(context, R.color.color_primary_dark));
        }
    }

    public static void showUpdateDialog(Activity activity, final int forced) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View pinDialogView = inflater.inflate(R.layout.dialogue_update_dialer, null);
        builder.setView(pinDialogView);

        TextView title = (TextView) pinDialogView.findViewById(R.id.title);
        TextView updateMsg = (TextView) pinDialogView.findViewById(R.id.message);
        Button updatePinBtn = (Button) pinDialogView.findViewById(R.id.update_button);
        Button cancelPinBtn = (Button) pinDialogView.findViewById(R.id.dont_update_button);
        CheckBox updateChk = (CheckBox) pinDialogView.findViewById(R.id.dont_ask_again_button);
        // With forced == 1 or a mandatory update, the user cannot opt out of future prompts.
        if (forced == 1 || SIPProvider.getStunInfo().mandatoryAutoUpdate) {
            updateChk.setVisibility(View.GONE);
        }
        final AlertDialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        // A transparent window lets the inflated layout's own background and shape show.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // The server's reason replaces the layout's default message only when it is not empty.
        if (!SIPProvider.getStunInfo().mandatoryUpdateReason.isEmpty()) {

            updateMsg.setText(SIPProvider.getStunInfo().mandatoryUpdateReason.toString());
        }

        if (SIPProvider.getStunInfo().mandatoryAutoUpdate) {
            title.setText(R.string.mandatory_update_available);
        }


        updatePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(SIPProvider.getStunInfo().autoUpdateUrl.toString()));
                activity.startActivity(intent);

                // Each tap on update is logged with whether the update was mandatory.
                AnalyticsTracker.getInstance(activity).logEvent(new StringPair("mandatory_update", "" + SIPProvider.getStunInfo().mandatoryAutoUpdate));

                // a mandatory update keeps the dialog open
                if (!SIPProvider.getStunInfo().mandatoryAutoUpdate) {
                    d.dismiss();
                }
            }
        });

        // A mandatory update removes every way out: no cancel button, no checkbox, and back does
        // not close the dialog.
        if (SIPProvider.getStunInfo().mandatoryAutoUpdate) {
            cancelPinBtn.setVisibility(View.GONE);
            updateChk.setVisibility(View.GONE);
            d.setCancelable(false);
        }
        cancelPinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });


        updateChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox means "don't ask again", so checking it saves false for automatic
                // update checks.
                SharedPreferences prefs = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                prefs.edit()
                        .putBoolean("check_update_automatically", !isChecked)
                        .commit();
            }
        });


        d.show();
    }

    /**
     * s must have an even length: an odd length makes charAt(i + 1) throw. "0aff" gives {10, -1}.
     */
    public static byte[] hexStringToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /// <summary>
    /// Takes an array of strings and joins them together
    /// separated by the given delimiter.
    /// </summary>
    /// <param name="values">The array to join.</param>
    /// <returns>The join string.</returns>
    public static final String joinStrings(String delimiter, String[] values) {
        // Every value but the last is followed by the delimiter; an empty array gives "".
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < values.length - 1; i++)
            str.append(values[i]).append(delimiter);
        if (values.length > 0)
            str.append(values[values.length - 1]);
        return str.toString();
    }

}
