package cz.talretro.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs work in a transaction on a connection from its ConnectionSource: the connection is opened
 * with autocommit off, committed when the work returns, rolled back when it throws, and closed in
 * both cases.
 * <p>
 * A manager created by the constructor is shared: a transaction started by it is bound to the
 * current thread, and work started from inside that transaction joins it (same connection, the
 * outermost call commits). A manager from {@link #onetime(ConnectionSource)} serves a single use
 * and never joins.
 */
public class TxManager {

	private static final Logger LOG = LoggerFactory.getLogger(TxManager.class);

	private final ConnectionSource connectionSource;
	private final ThreadLocal<JdbcTemplate> current;

	public TxManager(ConnectionSource connectionSource) {
		this(connectionSource, true);
	}

	private TxManager(ConnectionSource connectionSource, boolean joinable) {
		this.connectionSource = connectionSource;
		this.current = joinable ? new ThreadLocal<>() : null;
	}

	/**
	 * A manager for one transaction on the given source.
	 */
	public static TxManager onetime(ConnectionSource connectionSource) {
		return new TxManager(connectionSource, false);
	}

	/**
	 * True while the current thread runs inside a transaction of this manager.
	 */
	boolean isInTransaction() {
		return current != null && current.get() != null;
	}

	public void doInTransaction(FailableTxManagerAction<RuntimeException> action) {
		execute(action, RuntimeException.class);
	}

	public <E extends Exception> void doInTransaction(FailableTxManagerAction<E> action, Class<E> exceptionClass) throws E {
		execute(action, exceptionClass);
	}

	public <T> T getInTransaction(FailableTxManagerFunction<T, RuntimeException> function) {
		return execute(function, RuntimeException.class);
	}

	public <T, E extends Exception> T getInTransaction(FailableTxManagerFunction<T, E> function, Class<E> exceptionClass) throws E {
		return execute(function, exceptionClass);
	}

	/**
	 * Runs the work on a connection of its own in autocommit mode, so every statement is visible
	 * to others as soon as it finishes. It never joins a running transaction.
	 */
	public <T> T getWithAutoCommit(FailableTxManagerFunction<T, RuntimeException> function) {
		Connection connection = connectionSource.createConnection();
		try {
			boolean autoCommit = connection.getAutoCommit();
			connection.setAutoCommit(true);
			try {
				return function.getInTransaction(new JdbcTemplate(connection));
			} finally {
				connection.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			throw new JdbcException("Autocommit work failed", null, e);
		} finally {
			closeQuietly(connection);
		}
	}

	private <T, E extends Exception> T execute(FailableTxManagerFunction<T, E> function, Class<E> exceptionClass) throws E {
		if (isInTransaction()) {
			return function.getInTransaction(current.get());
		}

		Connection connection = connectionSource.createConnection();
		if (connection == null) {
			throw new IllegalStateException("The connection source gave no connection");
		}
		try {
			final boolean autoCommit;
			try {
				autoCommit = connection.getAutoCommit();
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				throw new JdbcException("Transaction could not be started", null, e);
			}
			JdbcTemplate jdbc = new JdbcTemplate(connection);
			if (current != null) {
				current.set(jdbc);
			}
			try {
				T result;
				try {
					result = function.getInTransaction(jdbc);
				} catch (Throwable t) {
					rollbackQuietly(connection, t);
					throw t;
				}
				try {
					connection.commit();
				} catch (SQLException e) {
					rollbackQuietly(connection, e);
					throw new JdbcException("Commit failed", null, e);
				}
				return result;
			} finally {
				if (current != null) {
					current.remove();
				}
				try {
					connection.setAutoCommit(autoCommit);
				} catch (SQLException e) {
					LOG.warn("Autocommit could not be restored", e);
				}
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			if (exceptionClass.isInstance(e)) {
				throw exceptionClass.cast(e);
			}
			// A checked exception the work did not declare (thrown sneakily).
			throw new IllegalStateException("Undeclared exception in transaction", e);
		} catch (Throwable t) {
			throw new IllegalStateException("Unexpected throwable in transaction", t);
		} finally {
			closeQuietly(connection);
		}
	}

	private static void rollbackQuietly(Connection connection, Throwable reason) {
		try {
			connection.rollback();
		} catch (SQLException e) {
			reason.addSuppressed(e);
		}
	}

	private static void closeQuietly(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			LOG.warn("Connection could not be closed", e);
		}
	}
}
