package cz.talretro.util.jdbc;

import java.sql.SQLException;

/**
 * Unchecked wrapper of an SQLException raised by JdbcTemplate or TxManager. The SQLException is
 * the cause; the failing SQL, if known, is kept for the message.
 */
public class JdbcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String sql;

	public JdbcException(String message, String sql, SQLException cause) {
		super(sql == null ? message : message + " [" + sql + "]", cause);
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * Returns the wrapped SQLException, or this exception when there is none.
	 */
	public Exception preferSQLException() {
		return getCause() instanceof SQLException ? (SQLException) getCause() : this;
	}
}
