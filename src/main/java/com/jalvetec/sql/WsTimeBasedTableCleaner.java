package com.jalvetec.sql;

import com.jalvetec.util.WsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used for monitoring a collection of tables within a given database.
 * For each monitored table:<br/>
 * The deletion of all rows older than x days.
 * Before the deletion, all rows to be deleted
 * are exported to a CSV file (if exportPath is defined).
 * If the automatic clean is not required, the user may override
 * the process(export &amp; delete) in order to fit his requirement.
 */
public class WsTimeBasedTableCleaner {
	/**
	 * Rows strictly older than the cutoff match; a row dated exactly at the cutoff is kept.
	 */
	protected static final String SELECT_QUERY_FORMAT="SELECT * FROM %1$s WHERE %2$s < ?";
	protected static final String DELETE_QUERY_FORMAT="DELETE FROM %1$s WHERE %2$s < ?";
	protected static final SimpleDateFormat CSV_FILE_DATE_FORMATTER=new SimpleDateFormat("ddMMyyyyHHmm");
	
	protected Map<String, TableParams> tables2DaysMap = new HashMap<String, TableParams>();
	
	protected WsDatabaseManager databaseManager;
	protected long interval;  
	protected String exportPath;
	protected Logger logger;
	
	public WsTimeBasedTableCleaner(String dbDriver,String dbUrl, String dbUsername, String dbPassword, 
			long interval, String exportPath) throws SQLException {
		super();
		databaseManager=WsDatabaseManager.createManager(dbDriver, dbUrl, dbUsername, dbPassword);
		this.interval=interval;
		this.exportPath=exportPath;
		logger=Logger.getLogger("com.jalvetec.sql");
	}
	
	/**
	 * Starts the monitor.<br/> 
	 * The monitor is scanning the list of tables in a periodic interval, and checks if there
	 * is a need for table cleaning.
	 */
	public void start(){
		// This non-daemon thread loops forever and keeps the JVM alive; each call to start() runs
		// another such loop.
		new Thread("TimeBasedTableCleaner"){
			public void run(){
				while(true){
					try{
						monitor();
					}catch(Exception e){
						logger.log(Level.WARNING, "Error occurred while monitoring tables");
						logger.log(Level.WARNING,e.getMessage(),e);
					}finally{
						// Sleeping in finally makes a failed pass wait as long as a good one. The
						// interval is read anew each pass, so setInterval applies from the next
						// sleep.
						WsUtils.sleep(getInterval());
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * Adds a table to the monitor list.  
	 * @param tableName.
	 * @param dateColumn - The table column that identifies the row date/timestamp.
	 * @param days2keep - The number of days to keep all rows from.
	 * @throws Exception - In case the table add fail. 
	 * The fail can be from table or column non existence, entries type not supported.
	 */
	public void addTable(String tableName,String dateColumn,int days2keep) throws Exception { 
		if(dateColumn==null || dateColumn.length()==0)
			throw new IllegalArgumentException("Null or invalid dateColumn - "+dateColumn);
		if(days2keep<=0)
			throw new IllegalArgumentException("Invalid days2keep value - "+days2keep);
		
		Connection c=null;
		boolean success=true;
		try {
			c=databaseManager.openConnection();
			// The column type is probed once here and stored; any SQLException while probing or
			// adding is reported as a plain Exception.
			Class<?> cls = getColumnType(c, tableName, dateColumn);
			addTable(tableName, dateColumn, cls, days2keep);
		} catch (SQLException e) {
			success=false;
		}finally{
			WsDatabaseUtils.closeConnection(c);
		}
		if(!success) throw new Exception("Failed to add "+tableName+" to the monitored table list");
	}
	
	/**
	 * Adds a table to the monitor list.  
	 * @param tableName.
	 * @param dateColumn - The table column that identifies the row date/timestamp.
	 * @param dateColumnType - The type of the date column. 
	 * @param days2keep - The number of days to keep all rows from.
	 * @throws Exception - In case the table add fail. 
	 * The fail can be from table or column non existence, entries type not supported.
	 */
	public void addTable(String tableName,String dateColumn,Class<?> dateColumnType,int days2keep) throws Exception { 
		if(dateColumn==null || dateColumn.length()==0)
			throw new IllegalArgumentException("Null or invalid dateColumn - "+dateColumn);
		if(days2keep<=0)
			throw new IllegalArgumentException("Invalid days2keep value - "+days2keep);
		
		// Keyed by table name, so adding a table again replaces its earlier settings.
		tables2DaysMap.put(tableName, new TableParams(tableName,dateColumn, dateColumnType, days2keep));
	}
	
	
	/**
	 * Removes table from the monitor list.
	 * @param tableName.
	 */
	public void removeTable(String tableName) {
		tables2DaysMap.remove(tableName);
	}
	
	//monitors the tables in the list. 
	protected void monitor(){
		Set<String> keys = tables2DaysMap.keySet();
		for(String tableName: keys){
			try{
				 // A failure on one table is logged, and the remaining tables are still processed.
				 monitor(tableName);				 
			}catch(Exception e){
				logger.warning("Error occured while monitoring table "+tableName);
				logger.log(Level.WARNING,e.getMessage(),e);
			}
		}
	}
	
	//monitors a specific table. 
	protected void monitor(String tableName){
		if(logger.isLoggable(Level.FINE)) logger.fine("Going to monitor table "+tableName);
		TableParams tParams = tables2DaysMap.get(tableName);
		
		Connection c = null;
		try {
			c = databaseManager.openConnection();
			// The same cutoff is used for the select and the delete, so the rows exported and the
			// rows deleted are both measured against one instant.
			long startTime = createStartTimeMillis(tParams.days2keep);
			PreparedStatement ps = createSelectPreparedStatement(c, tParams.tableName, tParams.dateColumn, tParams.dateColumnType, startTime);
			ResultSet rs = ps.executeQuery();
			// A table with no old rows is neither exported nor cleaned.
			if(rs.next()){
				if(logger.isLoggable(Level.FINE)) logger.fine("Rows to delete where found in "+tableName);
				// export() relies on the cursor already standing on the first row, which the
				// next() call above has done.
				if(exportPath!=null) export(tableName, rs);
				
				clean(tableName, c, startTime);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.warning("Error occured while quering table "+tableName);
			logger.log(Level.WARNING,e.getMessage(),e);
		}finally{
			WsDatabaseUtils.closeConnection(c);
		}
	}
	
	
	//creates the PreparedStatement for quering rows older than the start time provided. 
	protected PreparedStatement createSelectPreparedStatement(Connection c, 
			String tableName, String columnName, Class<?> columnType, long startTime) throws SQLException 
	{
		String selectQuery = String.format(SELECT_QUERY_FORMAT, tableName, columnName);
		PreparedStatement pStatement = c.prepareStatement(selectQuery);
		// For a null or unrecognised column type no parameter is bound.
		if(Date.class.equals(columnType)) 
			pStatement.setDate(1,new java.sql.Date(startTime));
		else if (Timestamp.class.equals(columnType))
			pStatement.setTimestamp(1, new Timestamp(startTime));
		else if(Long.class.equals(columnType))
			pStatement.setLong(1,startTime);
		return pStatement;
	}

	//creates the PreparedStatement for deleting rows older than the start time provided.
	protected PreparedStatement createDeletePreparedStatement(Connection c, String tableName, String columnName, 
				Class<?> columnType, long startTime) throws SQLException
	{
		String deleteQuery = String.format(DELETE_QUERY_FORMAT, tableName, columnName);
		PreparedStatement pStatement = c.prepareStatement(deleteQuery);
		if(Date.class.equals(columnType))
			pStatement.setDate(1,new java.sql.Date(startTime));
		else if (Timestamp.class.equals(columnType))
			pStatement.setTimestamp(1, new Timestamp(startTime));
		else if(Long.class.equals(columnType))
			pStatement.setLong(1,startTime);
		return pStatement;
	}

	/**
	 * Get the column SQL Type (Long, Timestamp, Date).
	 * @return The column's SQL Type.
	 */
	public Class<?> getColumnType(Connection c,String tableName, String columnName) throws SQLException {
		String query = new StringBuilder("SELECT MAX(").append(columnName).append(") FROM ").
					append(tableName).toString();
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery(query);
		Class<?> cls=null;
		// MAX over the column still gives one row on an empty table, and its result type stands
		// for the column type.
		if(rs.next()){
			ResultSetMetaData metaData = rs.getMetaData();
			int columnType = metaData.getColumnType(1);
			// DECIMAL and INTEGER columns are treated as epoch milliseconds, like BIGINT; any
			// other type leaves cls null.
			switch(columnType){
				case Types.DATE:cls=Date.class;break;
				case Types.TIMESTAMP:cls=Timestamp.class;break;
				case Types.BIGINT:
				case Types.DECIMAL:
				case Types.INTEGER: cls=Long.class;break;
			}
		}
		
		return cls;
	}
	
	//Exports the data to CSV (uses the ResultSet for that - assumes given table cursor is on first row).
	protected void export(String tableName, ResultSet result) throws Exception {
		if(logger.isLoggable(Level.FINE)) logger.fine("Going to export "+tableName+" to CSV");
		
		ResultSetMetaData metaData = result.getMetaData();
		
		File exportPathFile = new File(exportPath);
		
		if(!exportPathFile.exists() && !exportPathFile.mkdirs())
			throw new IllegalArgumentException("Failed to create export destination directory: "+exportPath);
		
		// The name is catalog_table_ddMMyyyyHHmm.csv. Two exports of one table within the same
		// minute share a name, and the later overwrites the earlier.
		File csvFile = new File(new StringBuilder(exportPath).append(File.separator).append(metaData.getCatalogName(1)).append("_").
				append(tableName).append("_").append(CSV_FILE_DATE_FORMATTER.format(new Date())).append(".csv").toString());
		if(logger.isLoggable(Level.FINE)) logger.fine("The CSV file name is "+csvFile.getAbsolutePath());
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile));
		int rowsCounter=0;
		
		//writing the header of the table
		StringBuilder header = new StringBuilder();
		// Columns are joined by commas with none after the last one, and lines end in CRLF.
		for(int i=0;i<metaData.getColumnCount()-1;i++){
			String columnName = metaData.getColumnName(i+1);
			header.append(columnName);
			header.append(',');
		}
		header.append(metaData.getColumnName(metaData.getColumnCount()));
		header.append("\r\n");
		writer.write(header.toString());
		
		// Values are written unquoted, and a SQL NULL becomes the text null.
		do{
			StringBuilder row = new StringBuilder();
			for(int i=0;i<metaData.getColumnCount()-1;i++){
				String value = metaData.getColumnName(i+1);
				value = result.getString(value);
				row.append(value);
				row.append(',');
			}
			row.append(result.getString(metaData.getColumnCount()));
			row.append("\r\n");
			writer.write(row.toString());
			rowsCounter++;
		}while(result.next());
		
		writer.flush();//write the CSV file.
		writer.close();
		if(logger.isLoggable(Level.INFO)) logger.info(rowsCounter+" from table "+tableName+" where written to CSV file "+csvFile.getAbsolutePath());
	}
	
	//Cleaning rows older than the start time (the one of the export) from the table in the connection given.
	protected void clean(String tableName, Connection connection, long startTime) throws SQLException {
		// Settings are looked up again by name, so the table must still be registered.
		TableParams tParams = tables2DaysMap.get(tableName);
		PreparedStatement ps = createDeletePreparedStatement(connection, tParams.tableName, tParams.dateColumn, 
				tParams.dateColumnType, startTime);
		ps.executeUpdate();
		
		if(logger.isLoggable(Level.INFO)) logger.info("Table "+tableName+" was exported and cleaned");
	}
	
	
	//creates the start time (in ms) for rows deletion.
	protected long createStartTimeMillis(int days2keep) {
		// The long literals keep the product in long arithmetic. 3 days give 259,200,000 ms, while
		// in int arithmetic 25 days (2,160,000,000) would already overflow.
		long days2millis = days2keep *24L*60L*60L*1000L;
		return System.currentTimeMillis()-days2millis;
	}

	/**
	 * Returns the interval for checking if there are tables that required to be cleaned.
	 * @return the interval at which the cleaner monitors the table list for cleaning requirement
	 */
	public long getInterval() {
		return interval;
	}

	/**
	 * Sets the interval at which the cleaner will monitor the table list for cleaning requirement.
	 * If a clean was just executed, it will be executed again on the next time interval.
	 * @param interval the interval to set
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	
	/**
	 * Settings of one monitored table; dateColumnType may be null when the column type was not
	 * recognised.
	 */
	private class TableParams{
		String tableName;
		String dateColumn;
		int days2keep;
		Class<?> dateColumnType;
		
		public TableParams(String tableName, String columnName, Class<?> dateColumnType, int days2keep){
			this.tableName=tableName;
			this.dateColumn=columnName;
			this.dateColumnType=dateColumnType;
			this.days2keep=days2keep;
		}
	}


	/**
	 * @return the export path
	 */
	public String getExportPath() {
		return exportPath;
	}


	/**
	 * Sets the location where the CSV files are exported.
	 * This location includes all tables that are exported (a file for each exported table).
	 * If null - the data will not be exported to CSV. Instead it will be deleted.
	 * @param exportPath the export path to set
	 */
	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}
	
	
	public static void main(String[] args) throws Exception {
		WsTimeBasedTableCleaner wsTimeBasedTableCleaner = new WsTimeBasedTableCleaner("com.mysql.jdbc.Driver",
				"jdbc:mysql://localhost/exampledb","root","password", 3600000, "backup");
		wsTimeBasedTableCleaner.addTable("etherhaulmodulationstats", "DATESAMPLED", 3);
		wsTimeBasedTableCleaner.start();
	}
}
