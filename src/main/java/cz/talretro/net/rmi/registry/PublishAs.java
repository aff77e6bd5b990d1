package cz.talretro.net.rmi.registry;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.rmi.Remote;

/**
 * Říká servleru že objekt implementující (dědí) i jiné rozhraní se má publikovat jako jiné rozhraní.
 * 
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface PublishAs
{
	
	public Class<? extends Remote> as();

}
