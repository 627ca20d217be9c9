/*
 * Stand-in for Greenplum's JDBC driver, which no registry serves: takes its URL,
 * jdbc:pivotal:greenplum://host:port;DatabaseName=db, and hands the connection on to
 * PostgreSQL's driver (PostgreSQL stands in for Greenplum).
 */
package com.pivotal.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class GreenplumDriver implements Driver {

	private static final String PREFIX = "jdbc:pivotal:greenplum://";

	private final Driver postgresql = new org.postgresql.Driver();

	static {
		try {
			DriverManager.registerDriver(new GreenplumDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** @return the PostgreSQL URL of a Greenplum URL */
	static String toPostgresql(String url) {
		String[] parts = url.substring(PREFIX.length()).split(";");
		String database = "";
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].regionMatches(true, 0, "DatabaseName=", 0, 13)) {
				database = parts[i].substring(13);
			}
		}
		return "jdbc:postgresql://" + parts[0] + "/" + database;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? postgresql.connect(toPostgresql(url), info) : null;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return postgresql.getPropertyInfo(toPostgresql(url), info);
	}

	@Override
	public int getMajorVersion() {
		return 5;
	}

	@Override
	public int getMinorVersion() {
		return 1;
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
