package com.elvalio.itelmobiledialer.protocol;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * One signalling protocol offered by the switch: its extension (the transport code) and the
 * "host:port" addresses it is reached at.
 */
public class ProtocolInfo implements Serializable {
    public String extension = "0";
    private final ArrayList<String> addressList = new ArrayList<>();

    public ProtocolInfo() {
    }

    public ProtocolInfo(String extension, List<String> addresses) {
        this.extension = extension;
        addressList.addAll(addresses);
    }

    public List<String> getAddressList() {
        return addressList;
    }

    /** Parses "host:port". */
    public static InetSocketAddress getSocketAddress(String hostPort) {
        return getSocketAddress(hostPort, 0);
    }

    /** Parses "host:port" and adds portOffset to the port. */
    public static InetSocketAddress getSocketAddress(String hostPort, int portOffset) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon).trim(),
                Integer.parseInt(hostPort.substring(colon + 1).trim()) + portOffset);
    }
}
