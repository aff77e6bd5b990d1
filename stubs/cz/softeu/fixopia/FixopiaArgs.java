/*
 * Stand-in for the maker's fixopia error-report library (not served by any registry): the values
 * of one error report, in the order they were added.
 */
package cz.softeu.fixopia;

import java.util.ArrayList;
import java.util.List;

public class FixopiaArgs {

	private final List<FixopiaArg> args = new ArrayList<>();

	public void add(FixopiaArg arg) {
		args.add(arg);
	}

	public List<FixopiaArg> getArgs() {
		return args;
	}
}
