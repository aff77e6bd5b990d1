/*
 * Checked exception that extends Exception directly, not AuthnException, so a catch of
 * AuthnException does not catch it.
 */
package cz.talretro.net.server.services.authn;

public class AuthnInvalidResponseException extends Exception
{
	private static final long serialVersionUID = -2066058278698336007L;

	//~--- constructors ---------------------------------------------------------------------------

	public AuthnInvalidResponseException() {}

	public AuthnInvalidResponseException(String message)
	{
		super(message);
	}

	public AuthnInvalidResponseException(Throwable cause)
	{
		super(cause);
	}

	public AuthnInvalidResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
