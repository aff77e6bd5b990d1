/*
 * Reasons an AsyncEvent can carry; handlers can filter on them via OnlyEventReason.
 */
package cz.talretro.net.server.events;

public enum EventReason {
    CREATED,UPDATED,DELETED,UPDATED_EET,SEND_MAIL
}
