package cz.talretro.net.server.services.stats;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.dao.WSDaoException;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.util.jdbc.JdbcPostgresqlUrlCreator;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read access to the statistics database: API request counts per instance and day, and database
 * sizes per instance. Without stats configuration the data source is null and the query methods
 * cannot be used.
 */
public class StatisticsController {

	private static final Logger LOG = LoggerFactory.getLogger(StatisticsController.class);

	private static final String DB_NAME = "fbStatistics";

	/**
	 * JDBC source for database connections
	 */
	private final ComboPooledDataSource dataSource;

	/**
	 * Initialize DataSource for connecting stats db
	 *
	 * @param config to obtain app config from
	 * @return data source for the stats db
	 */
	public synchronized ComboPooledDataSource initDataSource(ServerConfiguration config) {
		ComboPooledDataSource ds = new ComboPooledDataSource();

		String jdbcUrl = new JdbcPostgresqlUrlCreator(
				TalreTroServer.getApplicationNameAndVersion(),
				config.getJdbcConnectTimeout(),
				config.getJdbcLoginTimeout()
		).createFor(config.getDbStatsHost(), config.getDbStatsPort(), DB_NAME);
		ds.setJdbcUrl(jdbcUrl);
		ds.setUser(config.getDbStatsUser());
		ds.setPassword(config.getDbStatsPassword());

		// The pool starts empty and may shrink back to zero. Connections idle for 30 seconds are
		// closed, and at most 20 are open at once.
		ds.setInitialPoolSize(0);
		ds.setMaxPoolSize(20);
		ds.setMinPoolSize(0);
		ds.setMaxIdleTime(30);
		// The configuration gives seconds and c3p0 expects milliseconds, so 10 becomes 10000. A
		// checkout that waits longer fails with an SQLException.
		ds.setCheckoutTimeout(config.getJdbcPoolTimeout() * 1000);
		ds.setAcquireIncrement(0);
		// After a failed acquisition the pool is marked broken instead of retrying, so later
		// getConnection calls fail too.
		ds.setBreakAfterAcquireFailure(true);

		// When no thread count is configured, c3p0 keeps its default number of helper threads.
		Integer poolThreads = config.getDbPoolThreads();
		if (poolThreads != null) {
			ds.setNumHelperThreads(poolThreads);
		}

		return ds;
	}

	public StatisticsController(final ServerConfiguration config) {
		// Without stats configuration the data source stays null. Callers should check
		// isConfigured first.
		this.dataSource = config.isDbStatsConfigured() ? initDataSource(config) : null;
	}

	/**
	 * Initiate stopping connection mechanisms
	 */
	@PreDestroy
	public void stop() {
		if (dataSource != null) {
			dataSource.close();
		}
	}


	public boolean isConfigured() {
		return dataSource != null;
	}

	/**
	 * Get database connection from connection pool
	 *
	 * @return new connection
	 */
	private Connection getConnection() throws SQLException {
		// A missing configuration surfaces as an IllegalStateException instead of a null
		// dereference.
		if (dataSource == null) {
			throw new IllegalStateException("dataSource is not initialized");
		}
		return dataSource.getConnection();
	}

	/**
	 * @param instanceName to get statistics for
	 * @param days         in past to get statistics from
	 * @return list of api request statistics
	 * @throws WSDaoException on database error
	 */
	public List<ApiRequestStat> listOneApi(String instanceName, int days) throws WSDaoException {
		String sql = "SELECT * FROM api_requests WHERE instancename = ? AND date >= ?";
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, instanceName);
			// The lower bound is inclusive and counts back from today on the server clock. With
			// days = 7 on day 10 of a month, rows from day 3 onwards are included.
			final Date sqlDate = Date.valueOf(LocalDate.now().minusDays(days));
			statement.setDate(2, sqlDate);
			// The instance name is not read back, because every row belongs to the requested
			// instance.
			return getApiStatistics(statement, false);
		} catch (SQLException e) {
			LOG.error("SQL Exception while listing statistics", e);
			throw new WSDaoException("SQL Exception while listing statistics", e);
		}
	}

	/**
	 * Summary of api usage for specific day
	 *
	 * @param instanceName to get statistics for or null for all
	 * @param date         to get statistics for
	 * @param minCount     minimum request count used as filter
	 * @param maxCount     maximum request count used as filter
	 * @return list of api request statistics
	 * @throws WSDaoException on database error
	 */
	public List<ApiRequestStat> listAllApi(String instanceName, LocalDate date, Integer minCount, Integer maxCount) throws WSDaoException {
		// Only the date filter is mandatory. Each optional filter appends one placeholder and its
		// value in the same order, so list index plus one is the placeholder index.
		StringBuilder sqlBuilder = new StringBuilder("SELECT * FROM api_requests WHERE date = ?");
		List<Object> parameters = new ArrayList<>();

		parameters.add(Date.valueOf(date));

		if (instanceName != null) {
			sqlBuilder.append(" AND instancename = ?");
			parameters.add(instanceName);
		}
		if (minCount != null) {
			sqlBuilder.append(" AND count >= ?");
			parameters.add(minCount);
		}
		if (maxCount != null) {
			sqlBuilder.append(" AND count <= ?");
			parameters.add(maxCount);
		}

		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sqlBuilder.toString())) {
			// Only String, Integer and Date values are bound here.
			for (int i = 0; i < parameters.size(); i++) {
				Object param = parameters.get(i);
				if (param instanceof String) {
					statement.setString(i + 1, (String) param);
				} else if (param instanceof Integer) {
					statement.setInt(i + 1, (Integer) param);
				} else if (param instanceof Date) {
					statement.setDate(i + 1, (Date) param);
				}
			}
			return getApiStatistics(statement, true);
		} catch (SQLException e) {
			LOG.error("SQL Exception while listing statistics", e);
			throw new WSDaoException("SQL Exception while listing statistics", e);
		}
	}

	private List<ApiRequestStat> getApiStatistics(PreparedStatement statement, boolean includeInstanceName) throws SQLException {
		// An empty list is returned when no row matches.
		ResultSet resultSet = statement.executeQuery();
		List<ApiRequestStat> statistics = new ArrayList<>();
		while (resultSet.next()) {
			// The date is formatted as ISO yyyy-MM-dd.
			ApiRequestStat stat = new ApiRequestStat(
					resultSet.getDate("date").toLocalDate().toString(),
					includeInstanceName ? resultSet.getString("instancename") : null,
					resultSet.getInt("count"),
					resultSet.getDouble("duration"));
			statistics.add(stat);
		}
		return statistics;
	}


	/**
	 * Get database statistics for given instance with database name
	 *
	 * @param instanceName to get statistics for
	 * @return list of database statistics
	 * @throws WSDaoException on database error
	 */
	public List<DbStat> listOneDb(String instanceName) throws WSDaoException {
		// Returns the rows of the most recent day that has data for this instance, which is not
		// necessarily today. The name is bound twice: once for the outer query and once for the
		// subquery.
		String sql = "SELECT * FROM statistics WHERE instancename = ? AND DATE(dt) = (SELECT MAX(DATE(dt)) FROM statistics WHERE instancename = ?)";
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, instanceName);
			statement.setString(2, instanceName);
			return getDbStatistics(statement, false);
		} catch (SQLException e) {
			LOG.error("SQL Exception while listing statistics", e);
			throw new WSDaoException("SQL Exception while listing statistics", e);
		}
	}

	/**
	 * Get all possible database statistics with database name from given day
	 *
	 * @param instanceName to get statistics with or null for all
	 * @param date         to get statistics for
	 * @return list of database statistics
	 */
	public List<DbStat> listAllDb(String instanceName, LocalDate date) throws WSDaoException {
		// DATE(dt) truncates the timestamp to its day before comparing.
		String sql = "SELECT * FROM statistics WHERE DATE(dt) = ?";
		if (instanceName != null) {
			sql += " AND instancename = ?";
		}
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			// When an instance name is given, it is always the second placeholder.
			statement.setDate(1, Date.valueOf(date));
			if (instanceName != null) {
				statement.setString(2, instanceName);
			}
			return getDbStatistics(statement, true);
		} catch (SQLException e) {
			LOG.error("SQL Exception while listing statistics", e);
			throw new WSDaoException("SQL Exception while listing statistics", e);
		}
	}

	/**
	 * Executes query encapsulated in given statement and returns resulting list of database statistics.
	 *
	 * @param statement prepared statement to be executed
	 * @param includeInstanceName whether to fill in the instance name
	 * @return list of database statistics
	 * @throws SQLException on database error
	 */
	private List<DbStat> getDbStatistics(PreparedStatement statement, boolean includeInstanceName) throws SQLException {
		ResultSet resultSet = statement.executeQuery();
		List<DbStat> statistics = new ArrayList<>();
		while (resultSet.next()) {
			DbStat stat = new DbStat(
					resultSet.getTimestamp("dt").toLocalDateTime().toLocalDate().toString(),
					includeInstanceName ? resultSet.getString("instancename") : null,
					resultSet.getString("databasename"), resultSet.getLong("size")
			);
			statistics.add(stat);
		}
		return statistics;
	}

}
