/*
 * Looks up a server variable's visibility, editability and value by its name.
 */
package cz.talretro.net.server;

public interface ServerVariableAccessor {
	public boolean getVariableVisible(String name);
	public boolean getVariableEditable(String name);
	public Object getVariableValue(String name);

}
