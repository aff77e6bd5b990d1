package cz.talretro.util.jdbc;

/**
 * Work done by TxManager inside a transaction that returns a value and may throw E.
 */
@FunctionalInterface
public interface FailableTxManagerFunction<T, E extends Exception> {

	T getInTransaction(JdbcTemplate jdbc) throws E;
}
