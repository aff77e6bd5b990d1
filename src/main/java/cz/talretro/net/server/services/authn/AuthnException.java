/*
 * Checked exception whose constructors hand message and cause directly to Exception, covering
 * every combination of the two.
 */
package cz.talretro.net.server.services.authn;

public class AuthnException extends Exception
{
	private static final long serialVersionUID = -6174131361533116052L;

	//~--- constructors ---------------------------------------------------------------------------

	public AuthnException() {}

	public AuthnException(String message)
	{
		super(message);
	}

	public AuthnException(Throwable cause)
	{
		super(cause);
	}

	public AuthnException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
