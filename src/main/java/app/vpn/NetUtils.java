/*
 * Turns textual IP addresses and the hex address:port fields of the kernel's /proc/net socket
 * tables into comparable byte arrays, and uses them to find which uid owns a connection. Addresses
 * from both sources are widened to 16 bytes by toIpv4Mapped, so an IPv4 literal equals the same
 * address found in a tcp6 or udp6 row. findConnectionOwner drives the rest: below API 29 it reads
 * tables through a TableReader (VpnPlatform passes readProcNet), splits each row on WHITESPACE and
 * parses its local and remote fields with parseHexAddressPort, swapping bytes according to
 * IS_LITTLE_ENDIAN.
 */
package app.vpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import android.net.ConnectivityManager;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class NetUtils {
    /**
     * True when the device stores multi-byte values least significant byte first; the /proc/net
     * hex fields then need each 4-byte word reversed.
     */
    public static final boolean IS_LITTLE_ENDIAN = Intrinsics.areEqual(ByteOrder.nativeOrder(), ByteOrder.LITTLE_ENDIAN);
    /**
     * Admits only hex digits, colons and dots, so a colon form that passes is read by
     * InetAddress.getByName as an address literal, not a host name.
     */
    public static final Regex ADDRESS_PATTERN = new Regex("^[0-9A-Fa-f:.]+$");
    /**
     * Table names tried by findConnectionOwner; its prefix test picks tcp and tcp6 for protocol 6,
     * udp and udp6 for 17.
     */
    public static final List PROTOCOLS = CollectionsKt.listOf(new String[]{"tcp", "tcp6", "udp", "udp6"});
    public static final Regex WHITESPACE = new Regex("\\s+");

    public static byte[] parseAddress(String text) {
        String trimmed = StringsKt.trim(text).toString();
        int colon = StringsKt.indexOf(trimmed, ':', 0, false);
        byte[] address = null;
        if (colon >= 0) {
            if (ADDRESS_PATTERN.matches(trimmed)) {
                try {
                    address = InetAddress.getByName(trimmed).getAddress();
                } catch (Throwable ignored) {
                }
                return address;
            }
        } else {
            List parts = StringsKt.split(trimmed, new char[]{'.'}, false, 0);
            if (parts.size() == 4) {
                byte[] octets = new byte[4];
                for (int i = 0; i < 4; i++) {
                    String part = (String) parts.get(i);
                    if (part.length() == 0 || part.length() > 3) {
                        return null;
                    }
                    for (int j = 0; j < part.length(); j++) {
                        char ch = part.charAt(j);
                        // digits only
                        if ('0' > ch || ch >= ':') {
                            return null;
                        }
                    }
                    // Leading zeros are accepted and read as decimal, so "010" is 10.
                    int value = Integer.parseInt(part);
                    if (value > 255) {
                        return null;
                    }
                    octets[i] = (byte) value;
                }
                return octets;
            }
        }
        return null;
    }

    /**
     * Reads indexes 0 to 11, so the array needs at least 12 bytes; true for ten zero bytes
     * followed by two 0xFF bytes, the prefix toIpv4Mapped writes.
     */
    public static boolean isIpv4Mapped(byte[] bytes) {
        for (int i = 0; i < 10; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return bytes[10] == -1 && bytes[11] == -1;
    }

    public static byte[] toIpv4Mapped(byte[] bytes) {
        int length = bytes.length;
        if (length != 4) {
            if (length != 16) {
                return null;
            }
            return Arrays.copyOf(bytes, bytes.length);
        }
        byte[] mapped = new byte[16];
        mapped[10] = -1;
        mapped[11] = -1;
        System.arraycopy(bytes, 0, mapped, 12, bytes.length);
        return mapped;
    }

    /**
     * Reads every line of /proc/net/<name> as UTF-8 into a list, header included. On a read
     * failure the reader is closed and the exception rethrown; a missing file throws from the
     * FileInputStream constructor.
     */
    public static ArrayList readProcNet(String name) throws IOException {
        File file = new File("/proc/net/".concat(name));
        Charset charset = Charsets.UTF_8;
        ArrayList lines = new ArrayList();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            Sequence lineSequence = TextStreamsKt.lineSequence(bufferedReader);
            for (Iterator iterator = SequencesKt.constrainOnce(lineSequence).iterator(); iterator.hasNext();) {
                String line = (String) iterator.next();
                lines.add(line);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(bufferedReader, th);
            }
        }
        bufferedReader.close();
        return lines;
    }

    public static Pair parseHexAddressPort(String line, boolean swapWords) {
        int colon = StringsKt.indexOf(line, ':', 0, false);
        if (colon <= 0) {
            return null;
        }
        String hex = line.substring(0, colon);
        byte[] address = null;
        parse:
        if (hex.length() == 8 || hex.length() == 32) {
            int length = hex.length() / 2;
            byte[] raw = new byte[length];
            for (int i = 0; i < length; i++) {
                String pair = hex.substring(i * 2, (i * 2) + 2);
                Integer value = StringsKt.toIntOrNull(pair, 16);
                if (value == null) {
                    break parse;
                }
                raw[i] = (byte) value.intValue();
            }
            if (swapWords) {
                // Reverse the byte order inside each 4-byte word.
                int last = ProgressionUtilKt.getProgressionLastElement(0, length - 1, 4);
                int word = 0;
                if (last >= 0) {
                    while (true) {
                        int fourth = word + 3;
                        byte fourthByte = raw[fourth];
                        raw[fourth] = raw[word];
                        raw[word] = fourthByte;
                        int third = word + 2;
                        byte thirdByte = raw[third];
                        raw[third] = raw[word + 1];
                        raw[word + 1] = thirdByte;
                        if (word == last) {
                            break;
                        }
                        word += 4;
                    }
                }
            }
            address = toIpv4Mapped(raw);
        }
        if (address == null) {
            return null;
        }
        String portHex = line.substring(colon + 1);
        Integer port = StringsKt.toIntOrNull(portHex, 16);
        if (port == null) {
            return null;
        }
        return new Pair(address, port);
    }

    /** Reads the lines of one /proc/net table by name. */
    public interface TableReader {
        /**
         * An IOException here makes findConnectionOwner skip that table and go on to the next one.
         */
        List read(String name) throws IOException;
    }

    /**
     * The uid that owns a connection, or -1. From API 29 the system answers; below, the /proc/net
     * tables of the protocol (6 TCP, 17 UDP) are searched, IPv4 addresses matching their mapped
     * form in the IPv6 tables. An unconnected UDP socket matches by its local end alone.
     */
    public static int findConnectionOwner(int sdk, int protocol, String srcIp, int srcPort, String dstIp, int dstPort, TableReader readTable, ScopeWrapper connectivity) throws IOException {
        // Exceptions from getByName or from the system call are not caught here and reach the
        // caller.
        if (sdk >= 29) {
            return ((ConnectivityManager) connectivity.invoke()).getConnectionOwnerUid(protocol,
                    new InetSocketAddress(InetAddress.getByName(srcIp), srcPort),
                    new InetSocketAddress(InetAddress.getByName(dstIp), dstPort));
        }
        byte[] source = parseAddress(srcIp);
        byte[] destination = parseAddress(dstIp);
        // Unparseable addresses or a protocol other than 6 or 17 end the search before any table
        // is read.
        if (source == null || destination == null || (protocol != 6 && protocol != 17)) {
            return -1;
        }
        // Both sides become 16 bytes so they compare equal to parsed rows from the IPv4 and IPv6
        // tables alike.
        source = toIpv4Mapped(source);
        destination = toIpv4Mapped(destination);
        for (Object table : PROTOCOLS) {
            if (!((String) table).startsWith(protocol == 6 ? "tcp" : "udp")) {
                continue;
            }
            List lines;
            try {
                lines = readTable.read((String) table);
            } catch (IOException e) {
                continue;
            }
            // The first line is the header.
            for (int i = 1; i < lines.size(); i++) {
                // Field 1 is the local address, field 2 the remote one and field 7 the uid; rows
                // with fewer than eight fields are skipped.
                List fields = WHITESPACE.split(StringsKt.trim((CharSequence) lines.get(i)), 0);
                if (fields.size() < 8) {
                    continue;
                }
                Pair local = parseHexAddressPort((String) fields.get(1), IS_LITTLE_ENDIAN);
                Pair remote = parseHexAddressPort((String) fields.get(2), IS_LITTLE_ENDIAN);
                if (local == null || remote == null || !Arrays.equals((byte[]) local.getFirst(), source)
                        || (Integer) local.getSecond() != srcPort) {
                    continue;
                }
                boolean remoteMatches = Arrays.equals((byte[]) remote.getFirst(), destination) && (Integer) remote.getSecond() == dstPort;
                boolean unconnected = protocol == 17 && (Integer) remote.getSecond() == 0;
                if (remoteMatches || unconnected) {
                    // The first matching row wins; a uid field that is not a decimal number throws
                    // NumberFormatException.
                    return Integer.parseInt((String) fields.get(7));
                }
            }
        }
        // -1 when no row of any chosen table matches.
        return -1;
    }
}
