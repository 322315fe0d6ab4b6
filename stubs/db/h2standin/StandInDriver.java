/*
 * Stand-in for the product's database servers (SQL Server, Oracle), which cannot be had here: the JDBC drivers
 * named like the real ones (stubs/db/com/microsoft/..., stubs/db/oracle/...) take the product's own JDBC URLs and
 * open an H2 file database in the server's compatibility mode, one database per host, port and database name,
 * under the directory of the system property "stubs.db.dir" (default target/db). They add what H2 lacks for the
 * product's scripts and report the real driver's name, so that DatabaseTypeDetector picks the real type.
 * They are on the test and run class path only; the war keeps the real drivers.
 */
package h2standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public abstract class StandInDriver implements Driver {

    private static final Set<String> prepared = ConcurrentHashMap.newKeySet();

    /** The URL prefix that the real driver takes. */
    protected abstract String prefix();

    /** H2's compatibility mode. */
    protected abstract String mode();

    /** The real driver's name. */
    protected abstract String driverName();

    /** Host, port and database of the URL, as the name of the database file. */
    protected abstract String database(String url);

    /** Statements that give H2 what the product's SQL needs. */
    protected abstract String[] additions();

    /** The current time in UTC (GETUTCDATE). */
    public static Timestamp utcNow() {
        return Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));
    }

    /** A time with time zone in UTC (SYS_EXTRACT_UTC). */
    public static Timestamp utcOf(OffsetDateTime time) {
        return Timestamp.valueOf(time.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        File dir = new File(System.getProperty("stubs.db.dir", "target/db"));
        String name = database(url).replaceAll("[^A-Za-z0-9]+", "_");
        // Opens a local H2 file instead of reaching a server; AUTO_SERVER lets several processes
        // share that file.
        String h2Url = "jdbc:h2:" + new File(dir, name).getAbsolutePath() + ";MODE=" + mode() + ";AUTO_SERVER=TRUE";
        Properties h2Info = new Properties();
        h2Info.setProperty("user", info.getProperty("user", "sa"));
        h2Info.setProperty("password", info.getProperty("password", ""));
        Connection connection = new org.h2.Driver().connect(h2Url, h2Info);
        if (prepared.add(h2Url)) {
            try (Statement statement = connection.createStatement()) {
                for (String addition : additions()) {
                    statement.execute(addition);
                }
            }
        }
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
            (proxy, method, args) -> {
                Object result = invoke(connection, method, args);
                return method.getName().equals("getMetaData") ? metaData((DatabaseMetaData) result) : result;
            });
    }

    private DatabaseMetaData metaData(DatabaseMetaData metaData) {
        return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { DatabaseMetaData.class },
            (proxy, method, args) -> method.getName().equals("getDriverName") ? driverName()
                : invoke(metaData, method, args));
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
