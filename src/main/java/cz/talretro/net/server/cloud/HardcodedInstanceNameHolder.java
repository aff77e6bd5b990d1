/*
 * Holds a fixed instance name, rejecting null at construction so getName never returns null.
 */
package cz.talretro.net.server.cloud;

public class HardcodedInstanceNameHolder {

	private String name;

	public HardcodedInstanceNameHolder(String name) {
		if (name == null) {
			throw new NullPointerException("instanceName is null");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
