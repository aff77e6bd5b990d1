package cz.talretro.net.server.monitor.data;

import java.util.Comparator;

/**
 * Interface pro objekty vztažené k serveru, které lze řadit
 * podle serveru.
 * 
 * @see ServerPoolInfo
 * @see ConnPoolInfo
 */
public interface ServerRelatedInfo {

    /**
     * Used to sort instances by server.
     */
    public static final Comparator<ServerRelatedInfo> BY_SERVER_COMPARATOR = new Comparator<ServerRelatedInfo>() {

        // Both getServer values must be non-null, or compareTo throws NullPointerException. The
        // order is plain String order and is case-sensitive.
        @Override
        public int compare(ServerRelatedInfo o1, ServerRelatedInfo o2) {
            return o1.getServer().compareTo(o2.getServer());
        }
    };

    /**
     * @return the server
     */
    public String getServer();

}
