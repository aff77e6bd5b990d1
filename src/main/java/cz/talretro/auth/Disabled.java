package cz.talretro.auth;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotace, která říká, že nějaká vlastnost je zakázaná.
 * <p>
 * V tuto chvíli je podporovaná jen pro {@link ElementType#TYPE} (třídy) a pro 
 * {@link RetentionPolicy#RUNTIME}, takže je dostupná za běhu.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Disabled
{

	public AuthAbility[] value() default {};
	
}
