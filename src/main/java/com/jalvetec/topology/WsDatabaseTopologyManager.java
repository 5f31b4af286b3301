/*
 * Keeps an in-memory topology, held by the parent class, mirrored in one database table with one
 * row per object. Each public add, remove or update first changes the in-memory model through the
 * parent, then writes the matching row over a connection opened for that call. A listener event
 * fires only when both steps succeed. loadTopology reads every row back and rebuilds objects
 * through the injected factory, registering them in memory only. The public mutators are
 * synchronized on this instance; the protected ...DB methods are not, and they return either the
 * object or an ErrorMessage instead of throwing.
 */
package com.jalvetec.topology;

import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsTableInserter;
import com.jalvetec.sql.WsTableUpdater;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class WsDatabaseTopologyManager extends WsAbstractTopologyManager {
  
  /**
   * Written as the strings "1" and "0" into the IsDevice and IsSnmp columns; loadTopology reads
   * them back with getBoolean.
   */
  protected static final int   TRUE              = 1;
  protected static final int   FALSE             = 0;


  /**
   * Returned whenever the parent's in-memory add, remove or update reports false, whatever the
   * reason.
   */
  protected static final String OBJECT_NOT_FOUND = "Object Not Found";

  /**
   * The order here must match the order in which addTopologyObjectDB appends values to a row: four
   * common columns, then seven device and SNMP columns, eleven in all.
   */
  protected static final String[] tableColumns   = {          "ID",
                                                     "ParentID", 
                                                         "Type", 
                                                         "Name", 
                                                    "IsDevice",
                                                      "IsSnmp",
                                                  "IpAddress",
                                                      "Status",
                                                   "SnmpPort",
                                                 "GetCommunity",
                                                 "SetCommunity"};

  // Tables
  protected static final String topologyTable = "topology";
    
  /**
   * Supplies a fresh connection for each database call; no connection is kept open between calls.
   */
  protected WsDatabaseManager            databaseManager;
  /**
   * Used only by loadTopology, to turn table rows into objects; the write paths read values
   * straight from the objects.
   */
  protected WsTopologyObjectFactory      objectFactory;
  
  /**
   * Fails with SQLException if the database manager cannot be created, so no instance exists
   * without a database.
   */
  public WsDatabaseTopologyManager (WsTopologyObjectFactory factory, String driver, String databaseURL, String user, String password) throws SQLException {
    super();
    objectFactory = factory;
    databaseManager  = WsDatabaseManager.createManager(driver, databaseURL, user, password);
  }
  
  /**
   * Same as above, but without a user name and password.
   */
  public WsDatabaseTopologyManager (WsTopologyObjectFactory factory, String driver, String databaseURL) throws SQLException {
    super();
    objectFactory = factory;
    databaseManager  = WsDatabaseManager.createManager(driver, databaseURL);
  }
  
  protected Object addTopologyObjectDB(ITopologyObject topoObject) {
    // The in-memory add comes first, so an object the parent rejects never reaches the table.
    if(super.addTopologyObject(topoObject)){
      
      WsTableInserter tableInserter = new WsTableInserter(topologyTable, tableColumns);
      Vector <Object> row = new Vector <Object>();
      
      row.add(topoObject.getID().toString());
      row.add(topoObject.getParentID().toString());
      row.add(String.valueOf(topoObject.getType()));
      row.add(topoObject.getName());
      
      // Folders get placeholder device values: IsDevice and IsSnmp 0, empty address and community
      // fields, and Status -1.
      if(topoObject instanceof IFolder) {
        row.add(String.valueOf(FALSE));
        row.add(String.valueOf(FALSE));
        row.add(String.valueOf(""));
        row.add(String.valueOf(-1));
        row.add(String.valueOf(""));
        row.add(String.valueOf(""));
        row.add(String.valueOf(""));
      } else if(topoObject instanceof IDevice) {
        row.add(String.valueOf(TRUE));
        row.add(String.valueOf((topoObject instanceof ISnmpDevice)?TRUE:FALSE));
        row.add(String.valueOf(((IDevice)topoObject).getIpAddress()));
        row.add(String.valueOf(((IDevice)topoObject).getStatus()));

        // Plain devices store empty SNMP fields, and IsSnmp 0 keeps loadTopology from building
        // them as SNMP devices.
        if(topoObject instanceof ISnmpDevice) {
          row.add(String.valueOf(((ISnmpDevice)topoObject).getSnmpPort()));
          row.add(String.valueOf(((ISnmpDevice)topoObject).getGetCommunity()));
          row.add(String.valueOf(((ISnmpDevice)topoObject).getSetCommunity()));
        } else {
          row.add(String.valueOf(""));
          row.add(String.valueOf(""));
          row.add(String.valueOf(""));
        }
      }

      tableInserter.addRow( row );

      Connection connection = null;

      try { 
        connection = databaseManager.openConnection();
        tableInserter.insert(connection);
        // Closed here only on success; the catch block closes it on failure.
        connection.close();
      } catch (Exception ex) {
        // Undoes the in-memory add so memory and table agree after a failed insert; the
        // ErrorMessage carries the driver's message back to the caller.
        super.removeTopologyObject(topoObject);
        closeConnection (connection);
        System.out.println("SQLException: " + ex.getMessage());
        return new ErrorMessage(ex.getMessage());
      }
    } else {
      return new ErrorMessage(OBJECT_NOT_FOUND);
    }
    
    return topoObject;
  }

  protected Object removeTopologyObjectDB(ITopologyObject topoObject) {
    // Rows are deleted only if removing the object from memory succeeded.
    boolean failed = !super.removeTopologyObject(topoObject);
    if(!failed) {
      Connection connection = null;
      try {
        connection = databaseManager.openConnection();
        Statement statement = connection.createStatement();
        // Deletes the object's own row, then every row whose ParentID is the object's ID; both
        // statements put the ID's string form directly into the SQL text.
        String query = "DELETE FROM " + topologyTable + " WHERE ID=" + topoObject.getID();
        statement.executeUpdate( query );
        statement.close();

        statement = connection.createStatement();
        query = "DELETE FROM " + topologyTable + " WHERE ParentID=" + topoObject.getID();
        statement.executeUpdate( query );
        statement.close();
        connection.close();
      } catch (Exception ex) {
        closeConnection (connection);
        System.out.println("SQLException: " + ex.getMessage());
        return new ErrorMessage(ex.getMessage());
      }
    } else {
      return new ErrorMessage(OBJECT_NOT_FOUND);
    }
    
    return topoObject;
  }
  
  protected Object updateTopologyObjectDB(ITopologyObject topoObject) {
    // Only the in-memory update decides whether the table is touched; a false result skips the
    // database entirely.
    boolean isOk = super.updateTopologyObject(topoObject);
    if(isOk) {
      WsTableUpdater tableUpdater = new WsTableUpdater(topologyTable);
      tableUpdater.addUpdate( "ParentID",   topoObject.getParentID()                                );
      tableUpdater.addUpdate( "Type",       String.valueOf(topoObject.getType())                    );
      tableUpdater.addUpdate( "Name",       String.valueOf(topoObject.getName())                    );
      tableUpdater.addUpdate( "IsDevice",   String.valueOf((topoObject instanceof IDevice)?TRUE:FALSE)   );
      tableUpdater.addUpdate( "IsSnmp",     String.valueOf((topoObject instanceof ISnmpDevice)?TRUE:FALSE)   );

      // Address and status are written only for devices, and the three SNMP columns only for SNMP
      // devices; for other objects those columns keep whatever values are stored.
      if(topoObject instanceof IDevice) {
        tableUpdater.addUpdate( "IpAddress",        ((IDevice)topoObject).getIpAddress()              );
        tableUpdater.addUpdate( "Status",     String.valueOf(((IDevice)topoObject).getStatus())       );

        if(topoObject instanceof ISnmpDevice) {
          tableUpdater.addUpdate( "SnmpPort",      String.valueOf(((ISnmpDevice)topoObject).getSnmpPort())       );
          tableUpdater.addUpdate( "GetCommunity",  ((ISnmpDevice)topoObject).getGetCommunity()                  );
          tableUpdater.addUpdate( "SetCommunity",  ((ISnmpDevice)topoObject).getSetCommunity()                  );
        }
      }      

      // ID is the key for the update, so exactly the row written by addTopologyObjectDB for this
      // object is changed.
      tableUpdater.restrictTo ( "ID", topoObject.getID() );

      Connection connection = null;
      try { 
        connection = databaseManager.openConnection();
        tableUpdater.update(connection);
        connection.close();
      }
      catch (Exception ex) {
        closeConnection (connection);
        System.out.println("SQLException: " + ex.getMessage());
        return new ErrorMessage(ex.getMessage());
      }
    } else {
      return new ErrorMessage(OBJECT_NOT_FOUND);
    }

    return topoObject;
  }
    
  /**
   * Best-effort close for catch blocks. A null connection means openConnection itself failed, and
   * a failed close is only printed, so the caller still gets the original error.
   */
  private void closeConnection( Connection connection ) {
    if (connection == null) {
      return;
    }
    
    try {
      connection.close();    
    } catch (SQLException ex) {
      System.out.println("SQLException: " + ex.getMessage());
    }
  }
    
  /**
   * Rebuilds objects from every table row and registers each one through the parent's add
   * directly, so nothing is written back to the table and no added events fire. Example: a row
   * with IsDevice 1, IsSnmp 1 and SnmpPort 161 becomes an SNMP device through createSnmpDevice,
   * while a row with both flags 0 becomes a plain object through createTopologyObject.
   */
  public synchronized void loadTopology () throws SQLException {
    Connection connection = databaseManager.openConnection();
    Statement statement = connection.createStatement();
    ResultSet resultSet = statement.executeQuery( "SELECT * FROM " + topologyTable );
 
    while ( resultSet.next() ) {
      int    type     = resultSet.getInt   ( "Type" );
      boolean isDevice = resultSet.getBoolean("IsDevice");
      boolean isSnmp = resultSet.getBoolean ("IsSnmp");

      // ID and ParentID are read back as ints and wrapped in new ID objects.
      ID     objectID = new ID  (    new Integer( resultSet.getInt("ID")       ));
      ID     parentID = new ID  (new Integer( resultSet.getInt("ParentID")   )); 
      String name     = resultSet.getString( "Name"     );

      if (isDevice || isSnmp) {
        if(isDevice) {
          String ipAddress = resultSet.getString( "IpAddress" );
          int    status    = resultSet.getInt( "Status" );
          
          if (isSnmp) {
            int    snmpPort     = resultSet.getInt( "SnmpPort" );
            String getCommunity = resultSet.getString( "GetCommunity" );
            String setCommunity = resultSet.getString( "SetCommunity" );
            ISnmpDevice device = objectFactory.createSnmpDevice(type, objectID, parentID, name, ipAddress, status, snmpPort , getCommunity, setCommunity);
            super.addTopologyObject(device);
          } else {
            IDevice device = objectFactory.createDevice(type, objectID, parentID, name, ipAddress, status);
            super.addTopologyObject(device);
          }
        }        
      } else {
        ITopologyObject topoObject = objectFactory.createTopologyObject(type, objectID, parentID, name);
        super.addTopologyObject(topoObject);
      }   
    }
    connection.close();
  }
  
  @Override
  public synchronized boolean addTopologyObject(ITopologyObject topoObject) {
    // Fires the added event only when the DB method returned the object rather than an
    // ErrorMessage; the caller sees just true or false, and the message text is dropped.
    Object result = addTopologyObjectDB(topoObject);
    if(! (result instanceof ErrorMessage)) {
      fireTopologyObjectAdded(topoObject);
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public synchronized boolean removeTopologyObject(ITopologyObject topoObject) {
    // Same pattern as add: the removed event fires only after both the in-memory and the table
    // deletion succeed.
    Object result = removeTopologyObjectDB(topoObject);
    if(! (result instanceof ErrorMessage)) {
      fireTopologyObjectRemoved(topoObject);
      return true;
    } else {
      return false;
    }  
  }
  
  @Override
  public synchronized boolean updateTopologyObject(ITopologyObject topoObject) {
    // Same pattern: the updated event fires only after both the in-memory and the table update
    // succeed.
    Object result = updateTopologyObjectDB(topoObject);
    if(! (result instanceof ErrorMessage)) {
      fireTopologyObjectUpdated(topoObject);
      return true;
    } else {
      return false;
    }  
  }

}
