package com.velvorix.rdf_psf_lite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test databases: PostgreSQL and MariaDB on this machine (settings rdf.test.pg.url,
 * rdf.test.mariadb.url, rdf.test.user, rdf.test.pass), SQLite in a file under target/. Each test
 * class names its own database, which is created if missing and emptied.
 */
public class TestDatabases
{
	public static final String[] ALL = { "postgresql", "mariadb", "sqlite" };

	static final String USER = System.getProperty("rdf.test.user", "rdf");
	static final String PASS = System.getProperty("rdf.test.pass", "rdf");

	/** JDBC URL of the database, created if missing */
	public static String url(String kind, String database) throws SQLException
	{
		switch (kind)
		{
		case "postgresql":
			String pg = System.getProperty("rdf.test.pg.url", "jdbc:postgresql://localhost:5432/");
			// The admin connection goes to the database rdf_test, which must already exist.
			// PostgreSQL has no create database if not exists, so the catalog is checked first.
			try (Connection c = DriverManager.getConnection(pg + "rdf_test", USER, PASS); Statement s = c.createStatement())
			{
				// The name goes into the SQL unquoted, so it must be a plain lower-case
				// identifier: create folds it to lower case, while this lookup compares it as
				// written.
				if (!s.executeQuery("select 1 from pg_database where datname = '" + database + "'").next())
					s.executeUpdate("create database " + database);
			}
			return pg + database;
		case "mariadb":
			String my = System.getProperty("rdf.test.mariadb.url", "jdbc:mariadb://localhost:3306/");
			try (Connection c = DriverManager.getConnection(my + "rdf_test", USER, PASS); Statement s = c.createStatement())
			{
				s.executeUpdate("create database if not exists " + database);
			}
			return my + database;
		default:
			// SQLite creates the database file but not its directory.
			new File("target").mkdirs();
			return "jdbc:sqlite:target/" + database + ".db";
		}
	}

	public static String user(String kind)
	{
		// SQLite takes no user or password, so null is passed for it.
		return kind.equals("sqlite") ? null : USER;
	}

	public static String pass(String kind)
	{
		return kind.equals("sqlite") ? null : PASS;
	}

	/** Opens the database as a Map after dropping all its tables */
	public static Map openEmpty(String kind, String database, boolean loadLayers, boolean startTileLoader) throws Exception
	{
		String url = url(kind, database);
		// This Map opens without layers or tile loader and is used only to drop the tables. The
		// Map returned is a new one with the requested flags.
		Map m = new Map(url, user(kind), pass(kind), false, false);
		// The empty prefix matches every table.
		m.dropAllTablesWithPrefix("");
		m.close();
		return new Map(url, user(kind), pass(kind), loadLayers, startTileLoader);
	}
}
