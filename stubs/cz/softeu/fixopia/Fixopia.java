/*
 * Stand-in for the maker's fixopia error-report library (not served by any registry). The real
 * library mails error reports to the maker; with no such server to mail, this one writes the
 * report (the exception, the message and the values of every registered FixopiaAddon) to the log.
 */
package cz.softeu.fixopia;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Fixopia {

	private static final Logger LOG = LoggerFactory.getLogger(Fixopia.class);

	private Fixopia() {
	}

	public static void sendErrorMail(Throwable ex) {
		sendErrorMail(ex, null);
	}

	public static void sendErrorMail(Throwable ex, String message) {
		FixopiaArgs args = new FixopiaArgs();
		for (FixopiaAddon addon : ServiceLoader.load(FixopiaAddon.class)) {
			try {
				args = addon.getMap(args);
			} catch (RuntimeException e) {
				LOG.warn("Error report addon {} failed", addon.getClass().getName(), e);
			}
		}
		StringBuilder report = new StringBuilder("Error report");
		if (message != null) {
			report.append(": ").append(message);
		}
		for (FixopiaArg arg : args.getArgs()) {
			if (arg.isSend()) {
				report.append("\n  ").append(arg.getDescription()).append(" (").append(arg.getName()).append("): ").append(arg.getValue());
			}
		}
		LOG.error(report.toString(), ex);
	}
}
