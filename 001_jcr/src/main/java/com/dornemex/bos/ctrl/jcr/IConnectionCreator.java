package com.dornemex.bos.ctrl.jcr;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplied by the caller: opens a connection to the database of a dataCenter.
 */
public interface IConnectionCreator {
	Connection getConnection(String dataCenter) throws SQLException;
}
