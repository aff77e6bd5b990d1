/*
 * Routes log4j events to one appender picked when each instance is built: the Windows NT event log
 * when the OS check passes and its native library loads, otherwise a console appender on standard
 * error. Every Appender method simply delegates to that appender, so filters, layout, name and
 * error handler all live on it.
 */
package cz.talretro.net.server;

import cz.talretro.util.WSOSUtil;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.nt.NTEventLogAppender;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class TalreTroLogger implements Appender {

	/**
	 * Only constructing NTEventLogAppender is guarded, so a missing native library or a
	 * non-Windows OS both end in the console branch below.
	 */
	private static Appender initAppender() {
		if (WSOSUtil.isWindows()) try {
			NTEventLogAppender app = new NTEventLogAppender();
			return app;
		} catch (UnsatisfiedLinkError err) {
			// native event log library missing, fall back to the console
		}

		ConsoleAppender app = new ConsoleAppender();
		app.setTarget("System.err");
		// The pattern prints an ISO8601 timestamp, the thread name padded to 20, the MDC key
		// instanceCompany, the level, the short logger name with line number and the message.
		app.setLayout(new PatternLayout(
			"%d{ISO8601} [%-20t] %X{instanceCompany}%5p %c{1}:%L - %m%n"));
		app.activateOptions();
		return app;
	}
	/**
	 * Initialized per instance, so each TalreTroLogger builds its own appender rather than sharing
	 * one.
	 */
	private final Appender real = initAppender();

	@Override
	public void addFilter(Filter filter) {
		real.addFilter(filter);
	}

	@Override
	public void clearFilters() {
		real.clearFilters();
	}

	@Override
	public void close() {
		real.close();
	}

	@Override
	public void doAppend(LoggingEvent event) {
		real.doAppend(event);
	}

	@Override
	public ErrorHandler getErrorHandler() {
		return real.getErrorHandler();
	}

	@Override
	public Filter getFilter() {
		return real.getFilter();
	}

	@Override
	public Layout getLayout() {
		return real.getLayout();
	}

	@Override
	public String getName() {
		return real.getName();
	}

	@Override
	public boolean requiresLayout() {
		return real.requiresLayout();
	}

	@Override
	public void setErrorHandler(ErrorHandler errorHandler) {
		real.setErrorHandler(errorHandler);
	}

	@Override
	public void setLayout(Layout layout) {
		real.setLayout(layout);
	}

	@Override
	public void setName(String name) {
		real.setName(name);
	}
}
