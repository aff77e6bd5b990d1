package cz.talretro.net.server.database;

import com.mchange.v2.c3p0.AbstractConnectionCustomizer;

import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.jdbc.TracedApplicationName;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects a code which executes SET SESSION AUTHORIZATION in the PostgreSQL,
 * thus adjusting privileges of the DB sessions in the session pool
 * to the privileges of the current user (one that logs into TalreTro server).
 */
public final class ImpersonatingConnectionCustomizer extends AbstractConnectionCustomizer {

    private static final Logger LOG = LoggerFactory.getLogger(ImpersonatingConnectionCustomizer.class);

    private static final String SET_APPLICATION_NAME
            = "select set_config('application_name', ?, false)";

    /**
     * Per-thread switch. Only Boolean.TRUE enables impersonation, and an absent value means
     * disabled.
     */
    private static final ThreadLocal<Boolean> ENABLED_IN_THIS_THREAD = new ThreadLocal<>();

    private final Supplier<DbConnConfig> dbConnConfig;

    public ImpersonatingConnectionCustomizer() {
        this(() -> DatabaseManagerFactory.instance().getDbConnConfig());
    }

    ImpersonatingConnectionCustomizer(Supplier<DbConnConfig> dbConnConfig) {
        this.dbConnConfig = dbConnConfig;
    }

    /**
     * Sets for the current thread that the C3P0 customizer should set SESSION AUTHORIZATION
     * for the particular requesting user after the DB connection is checked out from the pool.
     */
    public static void enable() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Database connection impersonification enabled.");
        }
        ENABLED_IN_THIS_THREAD.set(Boolean.TRUE);
    }

    /**
     * Sets for the current thread that the C3P0 customizer should not set SESSION AUTHORIZATION
     * for the particular requesting user after the DB connection is checked out from the pool.
     */
    public static void disable() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Database connection impersonification disabled.");
        }
        // remove() rather than set(false), so reused pool threads keep no entry.
        ENABLED_IN_THIS_THREAD.remove();
    }

    @Override
    public void onCheckOut(Connection connection, String parentDataSourceIdentityToken) throws Exception {
        StringBuilder sql = new StringBuilder();
        if (Boolean.TRUE.equals(ENABLED_IN_THIS_THREAD.get())) {
            // Reset to the pool login first, so a role left on the connection never carries over,
            // even when no user is known.
            sql.append("set session authorization default;");

            DbConnConfig dbConnConfig = this.dbConnConfig.get();

            Authenticator authenticator = PreferredAuthenticator.get();
            if (authenticator != null) {
                String user = authenticator.getUser();
                if (user != null && !user.isEmpty()) {
                    // The role comes from the lower-cased login, so "Admin" and "admin" map to the
                    // same role.
                    user = user.toLowerCase();
                    sql
                            .append("set session authorization ")
                            .append(WSDatabaseUtil.getWrappedString(dbConnConfig.nameMangling().mangleRoleName(user)))
                            .append(';');
                }
            }
        }

        String applicationName = null;
        SpanContext spanContext = Span.current().getSpanContext();
        if (spanContext.isValid()) {
            // Appended last, so its '?' is the only parameter in the batch and receives
            // applicationName.
            sql.append(SET_APPLICATION_NAME);
            // The trace id is embedded in application_name, so database sessions can be matched to
            // the current trace.
            applicationName = TracedApplicationName.withTraceId(
                    TalreTroServer.getApplicationNameAndVersion(),
                    spanContext.getTraceId()
            );
        }

        // Nothing runs when impersonation is off and no valid span is active.
        if (sql.length() > 0) {
            execute(connection, sql.toString(), applicationName);

        }
    }

    @Override
    public void onCheckIn(Connection connection, String parentDataSourceIdentityToken) throws Exception {
        // On return to the pool, authorization is reset and the plain application name restored,
        // so the next borrower starts from the pool identity.
        String sql = "set session authorization default;" + SET_APPLICATION_NAME;
        execute(connection, sql, TalreTroServer.getApplicationNameAndVersion());
    }

    /**
     * A null applicationName means sql has no placeholder. A non-null one requires exactly one
     * '?'.
     */
    private static void execute(Connection connection, String sql, String applicationName) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            if (applicationName != null) {
                stmt.setString(1, applicationName);
            }
            stmt.execute();
        }
    }

}
