/*
 * Jackrabbit database persistence manager that takes its JDBC connections from ExplorerFactory,
 * keyed by a data center name. Jackrabbit's getConnection and closeConnection calls are routed to
 * getMyConnection and closeMyConnection, which prefer a connection cached for that data center and
 * close only connections opened here.
 */
package com.dornemex.bos.ctrl.jcr.jrb.persistence;

import com.dornemex.bos.ctrl.jcr.ExplorerFactory;

import java.sql.Connection;

import org.apache.jackrabbit.core.persistence.db.DatabasePersistenceManager;
import org.apache.jackrabbit.core.state.ItemStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasPersistenceManager extends DatabasePersistenceManager {
  /**
   * Must be set before the first connection is requested, since both lookups use it as the key.
   */
  private String dataCenter;
  private static Logger log = LoggerFactory.getLogger(EasPersistenceManager.class); 
  
  public void setDataCenter(String dataCenter)
  {
    this.dataCenter = dataCenter;
  }
  
  public String getDataCenter()
  {
    return this.dataCenter;
  }
  
  protected Connection getMyConnection() throws ItemStateException
  {
    // A cached connection for the data center is reused and is never closed by this class.
    Connection con = ExplorerFactory.getCacheConnection(this.dataCenter);
    if (con != null) {
      return con;
    }
    try
    {
      con = ExplorerFactory.getConnection(getDataCenter());
    }
    catch (Exception e) {
      // Unlike the file system class, the failure is not logged, and only its message is passed
      // on.
      throw new ItemStateException(e.getMessage());
    }
    return con;
  }
  
  protected void closeMyConnection(Connection con)
  {
    // Closes only when no cached connection exists, so a shared cached connection stays open.
    if (ExplorerFactory.getCacheConnection(this.dataCenter) == null)
      ExplorerFactory.closeConnection(con);
  }

  /** Jackrabbit opens and closes its connection through these. */
  protected Connection getConnection() throws ItemStateException
  {
    return getMyConnection();
  }

  protected void closeConnection(Connection con)
  {
    closeMyConnection(con);
  }
}
