/*
 * Opens a fresh database, runs the bundled schema of the same name statement by statement, then
 * runs each extra insert, and returns the still-open connection for the caller to close.
 */
package com.ga.condor.people.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

import com.ga.condor.TestEnv;

/** Loads a shipped schema (src/main/resources/sql/NAME.sql) into a fresh database NAME. */
public class Schemas {

	public static Connection load(String name, String... inserts) throws Exception {
		Connection con = TestEnv.freshDb(name);
		try (InputStream in = Schemas.class.getResourceAsStream("/sql/" + name + ".sql");
				Scanner sc = new Scanner(in, "UTF-8").useDelimiter(";");
				Statement st = con.createStatement()) {
			while (sc.hasNext()) {
				// Whole-line "--" comments are removed from each chunk; chunks left empty, such as
				// the one after the last semicolon, are skipped.
				String sql = sc.next().replaceAll("(?m)^--.*$", "").trim();
				if (!sql.isEmpty()) {
					st.execute(sql);
				}
			}
			for (String sql : inserts) {
				st.execute(sql);
			}
		}
		return con;
	}
}
