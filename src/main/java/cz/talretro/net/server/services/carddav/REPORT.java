/*
 * Annotation that binds a JAX-RS resource method to the HTTP REPORT verb; it is kept at runtime so
 * the framework can see it.
 */
package cz.talretro.net.server.services.carddav;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("REPORT")
public @interface REPORT {
}
