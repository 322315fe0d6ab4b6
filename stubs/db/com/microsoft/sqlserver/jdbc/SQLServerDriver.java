/*
 * Stand-in for Microsoft's SQL Server JDBC driver (see h2standin.StandInDriver): jdbc:sqlserver://host[:port][;databaseName=db]
 * opens an H2 database in MSSQLServer mode.
 */
package com.microsoft.sqlserver.jdbc;

import h2standin.StandInDriver;

import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLServerDriver extends StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String prefix() {
        return "jdbc:sqlserver://";
    }

    @Override
    protected String mode() {
        return "MSSQLServer";
    }

    @Override
    protected String driverName() {
        return "Microsoft JDBC Driver 12.8 for SQL Server";
    }

    @Override
    protected String database(String url) {
        // Unlike Microsoft's driver, which connects to a server, this stub turns the URL into an
        // H2 file name made of host:port and the database.
        String[] parts = url.substring(prefix().length()).split(";");
        String server = parts[0].contains(":") ? parts[0] : parts[0] + ":1433";
        String database = "master";
        for (String part : parts) {
            String[] keyValue = part.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].trim().matches("(?i)databaseName|database")) {
                database = keyValue[1].trim();
            }
        }
        return server + "_" + database;
    }

    @Override
    protected String[] additions() {
        return new String[] { "CREATE ALIAS IF NOT EXISTS GETUTCDATE FOR 'h2standin.StandInDriver.utcNow'" };
    }
}
