/*
 * Orders addresses by byte length first, so 4-byte addresses sort before 16-byte ones, then byte
 * by byte as unsigned values.
 */
package cz.talretro.net.server.tcp;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Comparator;

/**
 * A class for comparing IP addresses.
 */
public class InetAddressComparator implements Comparator<InetAddress>, Serializable {
    private static final long serialVersionUID = 4786902883296518809L;

    @Override
    public int compare(InetAddress a, InetAddress b) {
        byte[] addrA = a.getAddress();
        byte[] addrB = b.getAddress();
        if (addrA.length != addrB.length) {
            return addrA.length - addrB.length;
        }
        for (int i = 0; i < addrA.length; ++i) {
            if (addrA[i] != addrB[i]) {
                // Masking with 0xff makes byte 200 (signed -56) compare above 10, giving
                // 200-10=190.
                return (addrA[i] & 0xff) - (addrB[i] & 0xff);
            }
        }
        return 0;
    }
}
