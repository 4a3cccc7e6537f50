/*
 * Static network and JSON helpers: one lists the device's IPv4 addresses by walking every network
 * interface and every address on it, the other turns a JSON object into a SpecialAlert, filling in
 * defaults for missing keys.
 */
package app.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import app.server.SpecialAlert;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The device's IPv4 addresses, loopback left out; empty when none can be read. */
    public static List<String> getLocalIpAddresses() {
        List<String> ips = new ArrayList<>();
        // Any exception, such as a failure to enumerate interfaces, is swallowed, and the
        // addresses collected before it are still returned.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        ips.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return ips;
    }

    /** Reads a special alert written by SpecialAlert.toJson. */
    public static SpecialAlert parseSpecialAlert(JSONObject o) {
        // Missing keys fall back to an empty id, name, audioId and playlistId, type "single", 15
        // seconds and volume 100; values are not range-checked here.
        return new SpecialAlert(o.optString("id", ""), o.optString("name", ""), o.optString("type", "single"),
                o.optString("audioId", ""), o.optString("playlistId", ""), o.optInt("durationSeconds", 15),
                o.optInt("volume", 100));
    }
}
