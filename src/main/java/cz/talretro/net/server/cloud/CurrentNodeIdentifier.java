/*
 * Supplies the name of the current node.
 */
package cz.talretro.net.server.cloud;

public interface CurrentNodeIdentifier {
    String getName();
}
