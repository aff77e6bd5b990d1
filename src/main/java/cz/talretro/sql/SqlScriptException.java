package cz.talretro.sql;

import java.sql.SQLException;

/**
 * An SQL script resource could not be read or failed to run.
 */
public class SqlScriptException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String script;

	public SqlScriptException(String script, String message, Throwable cause) {
		super("SQL script " + script + ": " + message, cause);
		this.script = script;
	}

	public SqlScriptException(String script, SQLException cause) {
		this(script, cause.getMessage(), cause);
	}

	/**
	 * Classpath name of the script.
	 */
	public String getScript() {
		return script;
	}
}
