/*
 * Static argument guards that throw IllegalArgumentException on null values or empty character
 * sequences.
 */
package cz.talretro.net.server.services.authn;

public final class Args
{
	//~--- constructors ---------------------------------------------------------------------------

	private Args() {}

	//~--- methods --------------------------------------------------------------------------------

	public static void notNull(Object value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("Argument is null");
		}
	}

	public static void notEmpty(CharSequence str)
	{
		if (str == null)
		{
			throw new IllegalArgumentException("Argument is null");
		}

		// Only zero length is rejected; a string of spaces passes.
		if (str.length() == 0)
		{
			throw new IllegalArgumentException("Argument is empty string");
		}
	}
}
