/*
 * Fixed set of four roles an app server entry can carry.
 */
package cz.talretro.net.server.cloud;

public enum AppServerRole {
    UNIVERSAL,
    HTTP,
    JDBC,
    WUI,
}
