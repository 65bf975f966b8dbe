/*
 * Holds one operator's server settings as plain public fields whose names are also the keys of the
 * server's properties reply. parse maps each key onto the field of that name by reflection and
 * converts it by the field's type, and copyFrom overwrites every instance field of an existing
 * object from another, which is how reset and a cached or fetched info replace the current
 * settings in place. The other methods derive values from those fields, such as the signalling
 * address list or whether the switch address is usable.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The server info of one operator code: the switch's address, the transport, the feature flags
 * and the media settings. StunProvider fetches it and caches it Java-serialised in the file
 * STUN_INFO_&lt;op code&gt;[_&lt;suffix&gt;].
 */
public class StunInfo implements Serializable {
    /**
     * Java serialisation checks this value when a cached file is read back; a mismatch makes the
     * read throw.
     */
    private static final long serialVersionUID = 1L;

    public boolean VOIP, SMS, TOPUP, VAS, RATE, IM, AUTO_PROVISION, CALLTHROUGH, isVoucherEnabled,
            enableCustomization, mandatoryAutoUpdate, useXorEncoding, randomOutgoingPacket;
    /**
     * A field with no key in the reply keeps its default here, because parse starts from a new
     * StunInfo: rtpHeaderLength stays 12 unless the reply sets it.
     */
    public int enableSocialBypass, signallingPacketSendingLimit, socialPacketSendingLimit, SWITCH_PORT,
            moneyTransferPort, DID_AUTHENTICATION_TYPE, byteSaver, useXorRTP, duplicateOutgoingPacket,
            useOneByteSequence, jitterBufferLength, dialerMaxRandomLength, dialerMinRandomLength,
            useFixedPortMedia, OUTGOING_FRAME_PER_PACKET = 1, orgVoiceGain = 1, terVoiceGain = 1,
            rtpHeaderLength = 12;
    public long imageChecksum, splashDuration;
    public String imageDownloadURL, operatorName = "", signalingExtension = "0";
    /**
     * These start empty rather than null, so getHeaderLength and invalidSwitchIpAndPort work
     * before any info is loaded.
     */
    public ByteArray HEADER = new ByteArray(0), SWITCH_IP = new ByteArray(0), SUPPORT_EXTENSION = new ByteArray(0),
            VOICE_MAIL_EXTENSION = new ByteArray(0), IVR_EXTENSION = new ByteArray(0), billingUrl = new ByteArray(0),
            mediaEncodeExtension = new ByteArray(0), dialerVersion = new ByteArray(0),
            autoUpdateUrl = new ByteArray(0), mandatoryUpdateReason = new ByteArray(0),
            moneyTransferIP = new ByteArray(0), defaultAccessNumber = new ByteArray(0),
            defaultLanguage = new ByteArray(0);
    public ArrayList<String> country = new ArrayList<>(), accessNumbers = new ArrayList<>(),
            language = new ArrayList<>(), languageId = new ArrayList<>(), operatorWebsite = new ArrayList<>(),
            signupNumbers = new ArrayList<>(), signalingAddresses = new ArrayList<>();
    public List<InetSocketAddress> signallingReplySendingAddress = new ArrayList<>();
    /** Whether this info came from the server (a fresh StunInfo holds only defaults). */
    public boolean loaded;

    /** Back to the defaults (drops what the server sent). */
    public void reset() {
        copyFrom(new StunInfo());
    }

    void copyFrom(StunInfo other) {
        try {
            // Copies references, not contents, so afterwards the lists and ByteArrays are shared
            // with other; loaded is copied as well, which is why reset leaves it false.
            for (Field f : StunInfo.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.set(this, f.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            // Wrapped in an unchecked exception so callers such as reset need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public String getCurrentSignalingExtension() {
        return signalingExtension;
    }

    public ProtocolInfo getCurrentSignalingProtocol() {
        List<String> addresses = new ArrayList<>(signalingAddresses);
        if (addresses.isEmpty()) {
            addresses.add(SWITCH_IP + ":" + SWITCH_PORT);
        }
        return new ProtocolInfo(signalingExtension, addresses);
    }

    public int getHeaderLength() {
        return HEADER.length;
    }

    public int getRtpHeaderLength() {
        return rtpHeaderLength;
    }

    public boolean invalidSwitchIpAndPort() {
        // True when either half is missing: an empty IP, or a port of zero or less.
        return SWITCH_IP.isEmpty() || SWITCH_PORT <= 0;
    }

    /**
     * Fills the fields named by the keys of the server's reply. Lists are comma-separated,
     * addresses "host:port", booleans "true"/"1".
     */
    public static StunInfo parse(Properties p) throws IllegalAccessException {
        StunInfo info = new StunInfo();
        for (Field f : StunInfo.class.getDeclaredFields()) {
            String v = p.getProperty(f.getName());
            // Keys absent from the reply leave the default, and static fields such as
            // serialVersionUID are never set from it.
            if (v == null || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            v = v.trim();
            Class<?> t = f.getType();
            if (t == boolean.class) {
                // Any other text, such as "yes" or "0", gives false.
                f.setBoolean(info, v.equals("1") || v.equalsIgnoreCase("true"));
            } else if (t == int.class) {
                // A malformed number throws NumberFormatException out of parse, so one bad key
                // loses the whole reply.
                f.setInt(info, Integer.parseInt(v));
            } else if (t == long.class) {
                f.setLong(info, Long.parseLong(v));
            } else if (t == String.class) {
                f.set(info, v);
            } else if (t == ByteArray.class) {
                f.set(info, new ByteArray(v));
            } else if (f.getName().equals("signallingReplySendingAddress")) {
                for (String a : split(v)) {
                    info.signallingReplySendingAddress.add(ProtocolInfo.getSocketAddress(a));
                }
            } else {
                // Every remaining field is filled as a list of strings; wrapping the asList result
                // gives the declared ArrayList type and a list that can grow. "BD, IN" gives [BD,
                // IN].
                f.set(info, new ArrayList<>(split(v)));
            }
        }
        // Set after the loop, so a "loaded" key in the reply cannot leave it false.
        info.loaded = true;
        return info;
    }

    private static List<String> split(String v) {
        // An empty value gives an empty list instead of the single empty entry that splitting ""
        // would produce.
        return v.isEmpty() ? new ArrayList<>() : Arrays.asList(v.split("\\s*,\\s*"));
    }
}
