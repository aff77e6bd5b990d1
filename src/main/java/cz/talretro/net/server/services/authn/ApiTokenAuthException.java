/*
 * Checked exception that carries a status code, an item name that also serves as the message, and
 * format parameters.
 */
package cz.talretro.net.server.services.authn;

public class ApiTokenAuthException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final String itemName;
	private final Object[] params;

	public ApiTokenAuthException(int statusCode, String itemName, Object... params) {
	    super(itemName);
	    this.statusCode = statusCode;
	    this.itemName = itemName;
	    // The array is copied here and in getParams, so callers cannot change the stored
	    // parameters.
	    this.params = params.clone();
    }

	public int getStatusCode() {
		return statusCode;
	}
	public String getItemName() {
		return itemName;
	}
	public Object[] getParams() {
		return params.clone();
	}
}
