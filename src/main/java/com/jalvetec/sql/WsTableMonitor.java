/*
 * Watches the row count or stored data size of registered tables on a fixed timer and tells
 * listeners when a value passes one of three thresholds. The constructor starts the timer, so
 * tables and listeners added afterwards are picked up on the next tick. Each tick, monitor opens
 * one connection and sends each table, by its registered type, to monitorByCount or monitorBySize.
 * Those compare the measured value with the table's thresholds and call fireThresholdViolated at
 * most once per table.
 */
package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/*
 *  Monitors the size of a table in a database.
 */

public class WsTableMonitor {
    /**
     * These are the type codes matched in monitor's switch; any other code means the table is
     * measured by neither method and never fires.
     */
    public static final int BY_COUNT=1;
    public static final int BY_SIZE=2;
	private WsDatabaseManager databaseManager;
	private Vector<DatabaseTableMonitorListener> listeners=new Vector<DatabaseTableMonitorListener>();
	/**
	 * Table names are kept in registration order. A name added twice is checked twice per tick,
	 * both times with its latest thresholds, because the maps below keep one entry per name.
	 */
	private Vector<String> monitoredTables=new Vector<String>();
	private Map<String,Integer> level1Thresh=new HashMap<String,Integer>();
 	private Map<String,Integer> level2Thresh=new HashMap<String,Integer>();
 	private Map<String,Integer> level3Thresh=new HashMap<String,Integer>();
 	private Map<String,Integer> monitoringType=new HashMap<String,Integer>();
 	private String databaseName;
 	
	/**
	 * new Timer() runs its tasks on a non-daemon thread, so that thread keeps the JVM alive.
	 */
	private Timer monitorTimer=new Timer();
	private int monitorInterval; //in ms
	
	public WsTableMonitor(int monitorInterval,String driver,String  url,String username,String password) throws SQLException{
		this(monitorInterval,WsDatabaseManager.createManager(driver,url,username, password));
	}
	
	public WsTableMonitor(int monitorInterval,WsDatabaseManager databaseManager) {
		this.databaseManager=databaseManager;
		this.databaseName=databaseManager.getDatabaseName();
		this.monitorInterval=monitorInterval;
		init();
	}
	
	private void init(){
		TimerTask task=new TimerTask() {
			public void run() {
				try{
					monitor();
				}catch(Exception ex){
					//TODO: add a logger
					System.out.println(ex.getMessage());
				}				
			}
		};
		// The first check runs one interval after construction and then repeats every interval.
		// Because the task catches every exception, a failed check does not cancel the timer.
		monitorTimer.schedule(task,monitorInterval,monitorInterval);
	}
	
	/*
	 * Add a table to the monitored table list.
	 * 
	 * 'table' is the table name in the database.
	 * 'monitorType' can be ::
	 * 		(BY_SIZE)
	 * 		(BY_COUNT)
	 * 'level1Thresh' is the size of the level 1 threshold.
	 * 'level2Thresh' is similar to level1Thresh.
	 * 'level3Thresh' is similar to level1Thresh.
	 */
	public void addMonitoredTable(String table,int monitorType,int level1Thresh,int level2Thresh,int level3Thresh){
		monitoredTables.add(table);
		this.monitoringType.put(table,new Integer(monitorType));
		this.level1Thresh.put(table,new Integer(level1Thresh));
		this.level2Thresh.put(table,new Integer(level2Thresh));
		this.level3Thresh.put(table,new Integer(level3Thresh));
	}
	
	//add a listener.
	public void addMonitoredTableListener(DatabaseTableMonitorListener listener) {
		listeners.add(listener);
	}
		
	//notifies all listeners that a threshold violation occurred.
	protected void fireThresholdViolated(String table,int threshold,int currentValue){
		for(int i=0;i<listeners.size();i++){
			listeners.get(i).thresholdViolated(table,threshold,currentValue);
		}
	}
	
	protected void monitor() throws SQLException{
		Connection connection=null;
		SQLException failure=null;
		try {
			connection=databaseManager.openConnection();
			for(int i=0;i<monitoredTables.size();i++){
				String table=monitoredTables.get(i);
				Integer monitorType=monitoringType.get(table);
				// addMonitoredTable fills all four maps for each name it lists, so these lookups
				// find a value for every listed table.
				int level1Thresh=this.level1Thresh.get(table).intValue();
				int level2Thresh=this.level2Thresh.get(table).intValue();
				int level3Thresh=this.level3Thresh.get(table).intValue();
				try{
					switch(monitorType){
						case BY_COUNT: monitorByCount(connection,table, level1Thresh, level2Thresh, level3Thresh); break;
						case BY_SIZE: monitorBySize(connection,table, level1Thresh, level2Thresh, level3Thresh); break;
					}
				}catch(SQLException e){
					//the other tables are still checked; the first failure is thrown at the end
					if(failure==null) failure=e; else failure.addSuppressed(e);
				}
			}
		}finally{
			// The connection is closed before the collected failure is rethrown, even when every
			// table fails.
			WsDatabaseUtils.closeConnection(connection);
		}
		if(failure!=null) throw failure;
	}
	
	private void monitorBySize(Connection connection,String table,int level1Thresh,int level2Thresh,int level3Thresh) throws SQLException{
		Statement statement = connection.createStatement();
		// The status of every table in the database is read and then filtered by name, ignoring
		// case. If no row matches, nothing fires.
		ResultSet rSet = statement.executeQuery("show table status from "+databaseName);
		while(rSet.next()){
			if(rSet.getString("Name").equalsIgnoreCase(table)){
				int size = rSet.getInt("Data_length");
				// Levels are tested from the highest down with a strict >, so each check reports
				// only the highest level passed. With 100, 200 and 300, a value of 250 reports
				// 200, and exactly 300 also reports 200.
				if (size>level3Thresh) fireThresholdViolated(table,level3Thresh,size);
				else if(size>level2Thresh) fireThresholdViolated(table,level2Thresh,size);
				else if(size>level1Thresh) fireThresholdViolated(table,level1Thresh,size);
			}
		}
		statement.close();
	}
	
	private void monitorByCount(Connection connection,String table,int level1Thresh,int level2Thresh,int level3Thresh) throws SQLException{
		String sql = "SELECT COUNT(*) FROM "+table;
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery(sql);
		
		if(resultSet.next()){
			int count = resultSet.getInt("COUNT(*)");
			if(count>level3Thresh) 
				fireThresholdViolated(table, level3Thresh, count);
			else if(count>level2Thresh) 
				fireThresholdViolated(table, level2Thresh, count);
			else if(count>level1Thresh) 
				fireThresholdViolated(table, level1Thresh, count);
		}
		statement.close();
	}
}
