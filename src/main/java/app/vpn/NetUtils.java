package app.vpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class NetUtils {
    public static final boolean IS_LITTLE_ENDIAN = a3.g.a(ByteOrder.nativeOrder(), ByteOrder.LITTLE_ENDIAN);
    public static final h3.e_2 ADDRESS_PATTERN = new h3.e_2("^[0-9A-Fa-f:.]+$");
    public static final List PROTOCOLS = P2.j_2.p(new String[]{"tcp", "tcp6", "udp", "udp6"});
    public static final h3.e_2 WHITESPACE = new h3.e_2("\\s+");

    public static byte[] parseAddress(String text) {
        String trimmed = h3.l_2.x(text).toString();
        int colon = h3.l_2.r(trimmed, ':', 0, 2);
        byte[] address = null;
        if (colon >= 0) {
            if (ADDRESS_PATTERN.a(trimmed)) {
                try {
                    address = InetAddress.getByName(trimmed).getAddress();
                } catch (Throwable ignored) {
                }
                return address;
            }
        } else {
            List parts = h3.l_2.u(trimmed, new char[]{'.'});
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
     * Needs at least 12 bytes. True only for ten zero bytes followed by two 0xFF bytes, which read
     * as -1 in a signed byte.
     */
    public static boolean isIpv4Mapped(byte[] bytes) {
        for (int i = 0; i < 10; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return bytes[10] == -1 && bytes[11] == -1;
    }

    /**
     * Brings both families to 16 bytes. Example: 0A 00 00 01 becomes ten zeros, then FF FF, then
     * 0A 00 00 01. A 16-byte input is copied unchanged, and any other length gives null.
     */
    public static byte[] toIpv4Mapped(byte[] bytes) {
        int length = bytes.length;
        if (length != 4) {
            if (length != 16) {
                return null;
            }
            byte[] copy = Arrays.copyOf(bytes, bytes.length);
            return copy;
        }
        byte[] mapped = new byte[16];
        mapped[10] = -1;
        mapped[11] = -1;
        System.arraycopy(bytes, 0, mapped, 12, bytes.length);
        return mapped;
    }

    /**
     * Reads every line of /proc/net/<name> into memory. Read errors propagate after the reader is
     * passed to the cleanup helper.
     */
    public static ArrayList readProcNet(String name) throws IOException {
        File file = new File("/proc/net/".concat(name));
        Charset charset = h3.a_2.a;
        ArrayList lines = new ArrayList();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            X2.b_2 lineSequence = new X2.b_2(0, bufferedReader);
            for (Iterator iterator = new g3.a_2(lineSequence).iterator(); iterator.hasNext();) {
                String line = (String) iterator.next();
                lines.add(line);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                com.google.android.gms.internal.auth.m_2.b(bufferedReader, th);
            }
        }
        bufferedReader.close();
        return lines;
    }

    /**
     * Parses "HEX:PORT" with an 8- or 32-digit hex address and a hex port. Returns null on a bad
     * length, bad hex, no colon, or a colon at index 0. A returned address is always 16 bytes.
     */
    public static O2.c_2 parseHexAddressPort(String line, boolean swapWords) {
        int colon = h3.l_2.r(line, ':', 0, 6);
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
                Integer value = h3.l_2.w(pair, 16);
                if (value == null) {
                    break parse;
                }
                raw[i] = (byte) value.intValue();
            }
            // Example: bytes 01 02 03 04 become 04 03 02 01, and a 16-byte address is handled one
            // word at a time.
            if (swapWords) {
                // Reverse the byte order inside each 4-byte word.
                int last = com.google.android.gms.internal.auth.h_2.i(0, length - 1, 4);
                int i2 = 0;
                if (last >= 0) {
                    while (true) {
                        int i3 = i2 + 3;
                        byte b = raw[i3];
                        raw[i3] = raw[i2];
                        raw[i2] = b;
                        int i4 = i2 + 2;
                        byte b2 = raw[i4];
                        raw[i4] = raw[i2 + 1];
                        raw[i2 + 1] = b2;
                        if (i2 == last) {
                            break;
                        }
                        i2 += 4;
                    }
                }
            }
            address = toIpv4Mapped(raw);
        }
        if (address == null) {
            return null;
        }
        String portHex = line.substring(colon + 1);
        Integer port = h3.l_2.w(portHex, 16);
        if (port == null) {
            return null;
        }
        return new O2.c_2(address, port);
    }
}
