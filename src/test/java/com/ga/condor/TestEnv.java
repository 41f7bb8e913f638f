package com.ga.condor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.ga.condor.utils.Conf;

import stubs.StubServer;

/** What the tests share: the stand-in server behind the JVM's proxy, and fresh databases. */
public class TestEnv {

	private static StubServer stub;

	/** Starts the stand-in once and sends all plain http traffic to it. */
	public static synchronized StubServer stub() throws Exception {
		if (stub == null) {
			stub = new StubServer(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
			new File(System.getProperty("user.home")).mkdirs();
		}
		return stub;
	}

	public static Connection server() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://" + Conf.getHost() + "/?useSSL=false", Conf.getUser(),
				Conf.getPw());
	}

	/** Drops and creates the database, and connects to it. */
	public static Connection freshDb(String name) throws Exception {
		try (Connection con = server(); Statement st = con.createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS " + name);
			st.executeUpdate("CREATE DATABASE " + name);
		}
		return DriverManager.getConnection("jdbc:mysql://" + Conf.getHost() + "/" + name + "?useSSL=false",
				Conf.getUser(), Conf.getPw());
	}

	/** The rows of a query, columns joined by ',' and each row closed by ';'. */
	public static String rows(Connection con, String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "," : ";");
				}
			}
		}
		return sb.toString();
	}
}
