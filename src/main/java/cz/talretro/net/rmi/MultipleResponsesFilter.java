package cz.talretro.net.rmi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Says how the answers of several servers to one call through a {@link RemoteStubMultiple} become
 * one return value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MultipleResponsesFilter {

	Class<? extends ResponsesFilter> type();
}
