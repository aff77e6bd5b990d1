package cz.talretro.util.jdbc;

/**
 * Work done by TxManager inside a transaction that returns nothing and may throw E. It can also
 * be passed where a FailableTxManagerFunction is expected; it then yields null.
 */
@FunctionalInterface
public interface FailableTxManagerAction<E extends Exception> extends FailableTxManagerFunction<Object, E> {

	void doInTransaction(JdbcTemplate jdbc) throws E;

	@Override
	default Object getInTransaction(JdbcTemplate jdbc) throws E {
		doInTransaction(jdbc);
		return null;
	}
}
