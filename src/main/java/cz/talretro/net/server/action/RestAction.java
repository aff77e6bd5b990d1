/*
 * Marker for REST actions; it adds nothing beyond Documentable.
 */
package cz.talretro.net.server.action;

public interface RestAction extends Documentable {
}
