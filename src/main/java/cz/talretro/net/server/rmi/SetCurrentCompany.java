/*
 * Runtime-retained method marker telling CurrentCompanySettingProxy which zero-based argument
 * holds the company DatabaseInfo.
 */
package cz.talretro.net.server.rmi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface SetCurrentCompany {
    int fromArgument();
}
