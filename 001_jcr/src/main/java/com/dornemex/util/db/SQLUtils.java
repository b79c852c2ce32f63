package com.dornemex.util.db;

import java.sql.Connection;
import java.sql.SQLException;

public class SQLUtils {
	/**
	 * Commits what is pending and closes the connection, if any; a failure is ignored. A database
	 * such as Derby refuses to close a connection whose transaction is still open, which would
	 * keep it and its locks.
	 */
	public static void cleanup(Connection con) {
		if (con == null) {
			return;
		}
		try {
			if (!con.isClosed() && !con.getAutoCommit()) {
				con.commit();
			}
			con.close();
		} catch (SQLException e) {
			// nothing left to do with a connection that cannot be closed
		}
	}
}
