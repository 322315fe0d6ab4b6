/*
 * Stand-in for Oracle's JDBC driver (see h2standin.StandInDriver): jdbc:oracle:thin:@host:port:sid and
 * jdbc:oracle:thin:@[//]host:port/service open an H2 database in Oracle mode.
 */
package oracle.jdbc.driver;

import h2standin.StandInDriver;

import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDriver extends StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String prefix() {
        return "jdbc:oracle:thin:@";
    }

    @Override
    protected String mode() {
        return "Oracle";
    }

    @Override
    protected String driverName() {
        return "Oracle JDBC driver";
    }

    @Override
    protected String database(String url) {
        // Unlike Oracle's driver, which opens a network connection, this stub keeps everything
        // after the @ as the H2 database name.
        String rest = url.substring(prefix().length());
        return rest.startsWith("//") ? rest.substring(2) : rest;
    }

    @Override
    protected String[] additions() {
        return new String[] { "CREATE ALIAS IF NOT EXISTS SYS_EXTRACT_UTC FOR 'h2standin.StandInDriver.utcOf'",
            "CREATE VIEW IF NOT EXISTS USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_SCHEMA = 'PUBLIC'" };
    }
}
