/*
 * Test helper that writes a framework.xml for an HSQL repository, starts a Framework on it and
 * reads that database back through plain JDBC, apart from the framework's own connections.
 */
package bof;

import bof.framework.Framework;
import bof.framework.FrameworkConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: configuration folders on HSQL repositories, and plain JDBC reads of them.
 */
public class Repositories {
	/** A new folder conf/ holding a framework.xml on this repository. */
	public static File conf(String type, String databaseName, String pass) throws IOException {
		// A fresh temporary directory on each call, so tests never share a configuration folder.
		File conf = new File(Files.createTempDirectory("bof").toFile(), "conf");
		conf.mkdir();
		writeConf(conf, type, databaseName, pass);
		return conf;
	}

	public static void writeConf(File conf, String type, String databaseName, String pass) throws IOException {
		try (FileWriter writer = new FileWriter(new File(conf, "framework.xml"))) {
			// Server name, user SA, a limit of 5 connections and the validation query are fixed;
			// type, database name and password are written as given.
			writer.write("<framework><dao><databaseType>" + type + "</databaseType><serverName>localhost</serverName>"
					+ "<databaseName>" + databaseName + "</databaseName><username>SA</username><pass>" + pass
					+ "</pass><maxCount>5</maxCount><validationQuery>values(1)</validationQuery></dao></framework>");
		}
	}

	/** Replaces a piece of the folder's framework.xml. */
	public static void edit(File conf, String from, String to) throws IOException {
		File xml = new File(conf, "framework.xml");
		// Replaces every occurrence, reading and writing in the platform's default charset.
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath())).replace(from, to).getBytes());
	}

	public static Framework start(String databaseName) throws IOException {
		// HSQL with user SA and an empty password.
		Framework framework = new Framework(new FrameworkConfiguration(conf("HSQL", databaseName, "")));
		framework.start();
		return framework;
	}

	public static Connection connect(String databaseName) throws SQLException {
		// E.g. "mem:config" opens jdbc:hsqldb:mem:config; the tests read the framework's data this
		// way, so the name must match the one given to start.
		return DriverManager.getConnection("jdbc:hsqldb:" + databaseName, "SA", "");
	}

	/** Each row of the query, its columns joined by "|". */
	public static List<String> rows(String databaseName, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = connect(databaseName); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// A SQL null is appended as "null", e.g. a row of "a" and null becomes "a|null".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
