/*
 * Enumerates the two storage areas, each paired with a fixed directory name.
 */
package cz.talretro.net.server.objectstore;

public enum ObjectStoreMode {
    TEMP("temp"),
    PERSISTENT("persistent");

    private final String directoryName;

    ObjectStoreMode(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getDirectoryName() {
        return directoryName;
    }
}
