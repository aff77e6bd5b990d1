package cz.talretro.launcher.tool;

import org.codehaus.classworlds.ClassRealm;
import org.codehaus.classworlds.ClassWorld;
import org.codehaus.classworlds.NoSuchRealmException;

/**
 * A part of the application started in its own class realm of the launcher's class world.
 * Subclasses name the realm, say which jars it leaves out and prepare the realm (imports from
 * other realms).
 */
public abstract class LauncherRunner {

	/** The launcher's class world, in which the realm lives. */
	protected final ClassWorld classWorld;

	protected LauncherRunner(ClassWorld classWorld) {
		this.classWorld = classWorld;
	}

	/**
	 * Id of the class realm.
	 */
	public abstract String getId();

	/**
	 * Whether the jar of the given name stays out of the realm.
	 */
	public abstract boolean isExcluded(String name);

	/**
	 * Text appended to the log line about the started part, e.g. its version.
	 */
	public abstract String getInfo();

	/**
	 * Prepares the newly created realm before its classes are loaded.
	 */
	public abstract void prepareClassRealm(ClassRealm cr) throws NoSuchRealmException;
}
