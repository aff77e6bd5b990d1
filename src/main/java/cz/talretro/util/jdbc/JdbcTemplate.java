package cz.talretro.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs parameterized SQL on one connection that the caller owns; it neither commits nor closes
 * the connection. Every SQLException is rethrown as JdbcException.
 */
public class JdbcTemplate {

	public final Connection connection;

	public JdbcTemplate(Connection connection) {
		this.connection = connection;
	}

	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Parameter... params) {
		try (PreparedStatement st = prepare(sql, params);
				ResultSet rs = st.executeQuery()) {
			List<T> result = new ArrayList<>();
			while (rs.next()) {
				result.add(rowMapper.mapRow(rs));
			}
			return result;
		} catch (SQLException e) {
			throw new JdbcException("Query failed", sql, e);
		}
	}

	public <T> List<T> query(String sql, RowMapper<T> rowMapper, List<Parameter> params) {
		return query(sql, rowMapper, toArray(params));
	}

	/**
	 * Maps the first row of the result; defaultValue when there is no row.
	 */
	public <T> T queryForSingle(String sql, RowMapper<T> rowMapper, T defaultValue, Parameter... params) {
		try (PreparedStatement st = prepare(sql, params);
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rowMapper.mapRow(rs) : defaultValue;
		} catch (SQLException e) {
			throw new JdbcException("Query failed", sql, e);
		}
	}

	public <T> T queryForSingle(String sql, RowMapper<T> rowMapper, T defaultValue, List<Parameter> params) {
		return queryForSingle(sql, rowMapper, defaultValue, toArray(params));
	}

	/**
	 * First column of the first row; 0 when there is no row or the value is NULL.
	 */
	public int queryForInt(String sql, Parameter... params) {
		return queryForSingle(sql, rs -> rs.getInt(1), 0, params);
	}

	/**
	 * First column of the first row; 0 when there is no row or the value is NULL.
	 */
	public long queryForLong(String sql, Parameter... params) {
		return queryForSingle(sql, rs -> rs.getLong(1), 0L, params);
	}

	/**
	 * First column of the first row; null when there is no row.
	 */
	public String queryForString(String sql, Parameter... params) {
		return queryForSingle(sql, rs -> rs.getString(1), null, params);
	}

	/**
	 * First column of the first row; false when there is no row or the value is NULL.
	 */
	public boolean queryForBoolean(String sql, Parameter... params) {
		return queryForSingle(sql, rs -> rs.getBoolean(1), Boolean.FALSE, params);
	}

	/**
	 * First column of the first row as bytes; null when there is no row.
	 */
	public byte[] queryForBytes(String sql, Parameter... params) {
		return queryForSingle(sql, rs -> rs.getBytes(1), null, params);
	}

	/**
	 * Runs a query for its side effects and discards the result.
	 */
	public void queryVoid(String sql, Parameter... params) {
		try (PreparedStatement st = prepare(sql, params)) {
			st.execute();
		} catch (SQLException e) {
			throw new JdbcException("Query failed", sql, e);
		}
	}

	/**
	 * Runs an insert, update, delete or DDL statement and returns the number of rows changed.
	 */
	public int update(String sql, Parameter... params) {
		try (PreparedStatement st = prepare(sql, params)) {
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new JdbcException("Update failed", sql, e);
		}
	}

	public int update(String sql, List<Parameter> params) {
		return update(sql, toArray(params));
	}

	private PreparedStatement prepare(String sql, Parameter... params) throws SQLException {
		PreparedStatement st = connection.prepareStatement(sql);
		try {
			Parameters.bindAll(st, params);
			return st;
		} catch (SQLException | RuntimeException e) {
			st.close();
			throw e;
		}
	}

	private static Parameter[] toArray(List<Parameter> params) {
		return params == null ? Parameters.NO_PARAMS : params.toArray(new Parameter[0]);
	}
}
