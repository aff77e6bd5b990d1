package cz.talretro.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Factory of typed JDBC parameters. A null value is bound as SQL NULL of the matching type.
 */
public final class Parameters {

	public static final Parameter[] NO_PARAMS = new Parameter[0];

	private Parameters() {
	}

	public static Parameter string(final String value) {
		return (st, i) -> {
			if (value == null) {
				st.setNull(i, Types.VARCHAR);
			} else {
				st.setString(i, value);
			}
		};
	}

	public static Parameter integer(final Integer value) {
		return (st, i) -> {
			if (value == null) {
				st.setNull(i, Types.INTEGER);
			} else {
				st.setInt(i, value);
			}
		};
	}

	public static Parameter longInt(final long value) {
		return (st, i) -> st.setLong(i, value);
	}

	public static Parameter bool(final Boolean value) {
		return (st, i) -> {
			if (value == null) {
				st.setNull(i, Types.BOOLEAN);
			} else {
				st.setBoolean(i, value);
			}
		};
	}

	/**
	 * Binary value for a bytea column.
	 */
	public static Parameter bytes(final byte[] value) {
		return (st, i) -> {
			if (value == null) {
				st.setNull(i, Types.BINARY);
			} else {
				st.setBytes(i, value);
			}
		};
	}

	/**
	 * Binary value stored as a blob; with PostgreSQL the driver writes a large object and binds
	 * its oid, so the statement must run inside a transaction.
	 */
	public static Parameter serialBlob(final byte[] value) {
		return (st, i) -> {
			if (value == null) {
				st.setNull(i, Types.BLOB);
			} else {
				st.setBlob(i, new SerialBlob(value));
			}
		};
	}

	public static Parameter timestamp(final Date value) {
		return timestamp(value == null ? null : Long.valueOf(value.getTime()));
	}

	/**
	 * Timestamp given in milliseconds since the epoch.
	 */
	public static Parameter timestamp(final Long millis) {
		return (st, i) -> {
			if (millis == null) {
				st.setNull(i, Types.TIMESTAMP);
			} else {
				st.setTimestamp(i, new Timestamp(millis));
			}
		};
	}

	static void bindAll(PreparedStatement statement, Parameter... params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			params[i].bind(statement, i + 1);
		}
	}
}
