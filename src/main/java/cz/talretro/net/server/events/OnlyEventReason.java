/*
 * Class-level annotation, kept at runtime for reflective reads, that lists the EventReason values
 * a handler class declares.
 */
package cz.talretro.net.server.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OnlyEventReason {

	EventReason[] value();
}
