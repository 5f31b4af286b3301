package com.jalvetec.event;

import com.adventnet.snmp.snmp2.SnmpException;
import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;
import com.jalvetec.net.http.server.WsRequeststHandler;
import com.jalvetec.net.snmp.DataModel;
import com.jalvetec.net.snmp.DataServerImpl;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.sql.WsTableUpdater;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.ReturnValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract event manager for http events client.
 * To get events to the client, they should be sent to this manager using <code>addEvent()</code> method.
 * The class handles all the http requests from the client, and notifies it of new events.
 * everything is logged to the given data base.
 */
public abstract class WsAbstractHttpEventManager implements WsHttpServerUpdateable, DataModel {
    
    // extracts the IP written in brackets at the end of an event source
    public static final Pattern SOURCE_IP_PATTERN = Pattern.compile(".*?\\[(.*?)\\]");
       
    /**
     * This is the database text format. Client dates are parsed with WsEvent.dateForamtter and
     * then rewritten in this format.
     */
    public static SimpleDateFormat dateForamtter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public static final ID APP_ID = new ID(new Integer(899737243));
    
    // data base constants
    public static final String eventsTable = "events";
    
    public static final String evnetTypesTable = "eventtypes";
    
    // op codes
    public static final OpCode OPCODE_ACK_EVENT = new OpCode("Acknowledge Event");
    
    public static final OpCode OPCODE_UNACK_EVENT = new OpCode("UnAcknowledge Event");
    
    public static final OpCode OPCODE_SET_FILTER = new OpCode("Set Filter");
    
    public static final OpCode OPCODE_ADD_EVENT = new OpCode("Add Event");
    
    public static final OpCode OPCODE_VIEW_EVENTS = new OpCode("View Events");
    
    public static final OpCode OPCODE_GET_TYPES = new OpCode("Get Types");
    
    /**
	 * The data server, used for trap listening
	 */
      protected  DataServerImpl dataServer = null;
    
    protected WsDatabaseManager databaseManager;
    
    /** Map of users to filters */
    protected Map<User, WsEventFilter>  usersToFilters = new HashMap<User, WsEventFilter>();
    
    /** Port to listen for traps */
    protected int trapListenerPort = 162;
    
    /**
     * An id or index of -1 in a filter means no bound throughout this class.
     */
    protected static final int MAX_RESULTS = 1000; 
    /**
     * Add an event. This event will be matched up with each user's filter.
     * 
     * Here we add the information from the event to the data base as well.
     * @param event the given event
     * 
     */
    public void addEvent(WsEvent event) {
        // handle data base logging....
        addEventToDB(event);
        // The event is stored first, so it carries its new database ID when it reaches users.
        // Filters without paging (start index -1) skip the count query.
        Iterator<User> iter = this.usersToFilters.keySet().iterator();
        while (iter.hasNext()) {
            User user = iter.next();
            WsEventFilter eventFilter = this.usersToFilters.get(user);
            if (eventFilter.getStartIndex() != -1){
                // we need to check if we have more records in the database for this user.
                Connection connection = null;
                Statement statement = null;
                ResultSet resultSet = null;
                // assume we have a lot of entries
                int tableCount = -1;
                
                try{
                    connection = this.databaseManager.openConnection();
                    statement = connection.createStatement();
                    String sql = "SELECT COUNT(*) FROM " + eventsTable;
                    resultSet = statement.executeQuery(sql);
                    if (resultSet.next()){
                        tableCount = resultSet.getInt(1);
                    }
                } catch (SQLException e){
                    Logger.getLogger("com.jalvetec.event").log(Level.WARNING,e.getMessage(),e);
                } finally{
                    WsDatabaseUtils.closeResultSet(resultSet);
                    WsDatabaseUtils.closeStatement(statement);
                    WsDatabaseUtils.closeConnection(connection);
                }
                
                // Paged users are notified only when they view the first page, which holds the
                // newest events (see the ORDER BY in buildSelectQuery).
                if (!isInRange(tableCount, eventFilter.getStartIndex(), eventFilter.getPageSize())){
                    continue;
                }
            }
            if (eventFilter.filter(event)) {
                // add the message, in http it means save it in a queue.
              WsMessagesManagerImpl.getInstance().addMessage(user.targetID, this.getAppID(), user.sessionID, OPCODE_ADD_EVENT, event);
            }
        }
    }
    
    /**
     * Add a filter for a given user. This would replace an existing filter.
     * @param user the user that this filter belongs to
     * @param filter the given filter.
     */
    public void addFilter(User user, WsEventFilter filter) {
       // Users compare by sessionID only, so a session can hold just one filter.
       this.usersToFilters.put(user, filter);
    }
    
    /**
     * Constructor
     * @param trapListenerPort port to listen too for traps
     */
    public WsAbstractHttpEventManager(int trapListenerPort, String driver, String url, String username, String password) throws SQLException, SnmpException, SQLException{
        this.trapListenerPort = trapListenerPort;
        
        this.databaseManager= WsDatabaseManager.createManager(driver,url, username, password);
        // Runs after databaseManager is set. The port given here replaces the default of 162.
        init();
    }
    
    public WsAbstractHttpEventManager(int trapListenerPort, String driver, String url) throws SQLException, SnmpException,SQLException{
    	this.trapListenerPort = trapListenerPort;

        this.databaseManager= WsDatabaseManager.createManager(driver,url);       
        init();
    }
    
    private void init () throws SQLException, SnmpException{
     // create new data server with defaults
    	dataServer = new DataServerImpl(1 , 1000, 5, 5);   	
    	dataServer.setTrapListenerPort(trapListenerPort);
        }
    
    public void onHttpRequest(WsRequeststHandler handler,
            String requestID, ID sessionID, ID sourceAppID, OpCode opcode,
            Object data) throws Exception {
        // Unknown opcodes and data of the wrong type get this "OK" reply.
        Object returnValue = new ReturnValue("OK");
        
        if (opcode.equals(OPCODE_VIEW_EVENTS)) {
            // the user wants to see the entries
            if (data != null) {
                if (data instanceof WsEventFilter) {
                    this.addFilter(new User(sessionID, sourceAppID), (WsEventFilter)data);
                    returnValue = this.getEvents((WsEventFilter)data);
                }
                
            } else {
                // user no longer wants to view the entries
                User requestingUser = new User(sessionID, sourceAppID);
                // Null data toggles viewing. A registered session is removed. Otherwise the
                // session is registered with an empty filter and gets that filter's events.
                if (this.usersToFilters.containsKey(requestingUser)) {
                    this.usersToFilters.remove(requestingUser);
                } else {
                    WsEventFilter emptyFilter = new WsEventFilter();
                    this.usersToFilters.put(new User(sessionID, sourceAppID), emptyFilter);
                    returnValue = this.getEvents(emptyFilter);
                }
            }
        } else if (opcode.equals(OPCODE_GET_TYPES)) {
            returnValue = this.getTypes();
        } else if (opcode.equals(OPCODE_SET_FILTER)) {
            // set a new filter
            if (data instanceof WsEventFilter) {
                this.addFilter(new User(sessionID, sourceAppID), (WsEventFilter)data);
                returnValue = this.getEvents((WsEventFilter)data);
            }
        } else if (opcode.equals(OPCODE_ACK_EVENT)) {
            // Data must be a Vector of WsEvent, or the cast exception leaves this method. Other
            // sessions are informed even when the result is an ErrorMessage.
            returnValue = changeEventState(true, (Vector)data);
            this.informUsers(OPCODE_ACK_EVENT, data, sessionID);
        } else if (opcode.equals(OPCODE_UNACK_EVENT)) {
            returnValue = changeEventState(false, (Vector)data);
            this.informUsers(OPCODE_UNACK_EVENT, data, sessionID);
        }
        handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, returnValue);
    }
    
    /**
     * The requesting session is skipped, since it already receives the result in its reply.
     */
    protected void informUsers(OpCode opcode, Object data, ID sessionID) {
        Iterator<User> iter = this.usersToFilters.keySet().iterator();
        while (iter.hasNext()) {
            User user = iter.next();
            if (!user.sessionID.equals(sessionID)) {
                WsMessagesManagerImpl.getInstance().addMessage(user.targetID, this.getAppID(), user.sessionID, opcode, data);
            }
        }
    }
    
    /**
     * Marks the given events as acknowledged/unacknowledged according to the given state.
     * @param state wanted state
     * @param events the vector of events
     * @return the given vector of events, or an <code>ErrorMessage</code> on failure.
     */
    protected Object changeEventState(boolean state, Vector<?> events) {
        try {
            Connection connection = this.databaseManager.openConnection();
            Iterator<?> iter = events.iterator();
            while (iter.hasNext()) {
                WsEvent event = (WsEvent)iter.next();
                WsTableUpdater updater = new WsTableUpdater(eventsTable);
                updater.addUpdate("AckStatus", String.valueOf( state ? 1 : 0));
                if (state) {
                    Date d = null;
                    try{
                        // The client's ack date is reformatted for the database. An unparseable
                        // date falls back to the current time.
                        d = WsEvent.dateForamtter.parse(event.getAckStatus().getDate());
                    } catch (ParseException ex) {
                        d = new Date();
                    }
                    updater.addUpdate("AckTimeDate", dateForamtter.format(d));
                    updater.addUpdate("Username", event.getAckStatus().getUserName());
                } else {
                    // Unacknowledging clears the date but still writes the user name.
                    updater.addUpdate("AckTimeDate", null);
                    updater.addUpdate("Username", event.getAckStatus().getUserName());
                }
                updater.restrictTo("ID", event.getId());
                updater.update(connection);
            }
            connection.close();
            return events;
        }catch (SQLException ex) {
            System.out.println(ex.getMessage());
            return new ErrorMessage(ex.getMessage());
        }
    }
    
    /**
     * Get the types of events that are managed by this event manager.
     * @return vector of types.
     */
    protected Object getTypes() {
        Vector<Object> v = new Vector<Object>();
        String sql = "SELECT * FROM " + evnetTypesTable;
        try {
            Connection c = this.databaseManager.openConnection();
            Statement statement = c.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);
            int id;
            String name ;
            while (resultSet.next()) {
                id = resultSet.getInt("ID");
                name = resultSet.getString("Name");
                WsEvent.EventType type = new WsEvent.EventType(id, name);
                v.addElement(type);
            }
            c.close();
            return v;
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
            return new ErrorMessage(ex.getMessage());
        }
    }
    
    /**
     * Decides whether a user with a paged filter should be notified of new events.
     * Only the first page is considered in range.
     * @param tableCount number of events in the table
     * @param startIdx start index of the user's page
     * @param pageSize size of the user's page
     * @return true if the page starts at index 0
     */
    protected boolean isInRange(int tableCount , int startIdx, int pageSize){
    	
        // tableCount and pageSize are ignored; only the start index decides.
        if (startIdx == 0)
            return true;
        
        return false;
    }
    
    /**
     * Query for the events that belong under the given filter.
     * @param filter the given filter
     * @return vector of events under this filter.
     */
    protected Object getEvents(WsEventFilter filter) {
        Vector<Object> v = new Vector<Object>();
        try {
            Connection connection = this.databaseManager.openConnection();
            String sql = this.buildSelectQuery(filter);
            PreparedStatement statement = connection.prepareStatement(sql);
            // Exactly one parameter is bound, matching the single "?" that buildSelectQuery adds
            // last when a source path is set.
            if (filter.getSourcePath() != null) {
                // Type 2 is an exact match. Any other type is a substring LIKE, e.g. path a\b is
                // bound as %a\\b%, with backslashes doubled so they match literally where
                // backslash escapes LIKE.
                if (filter.getSourceFilterType() == 2) {
                    statement.setString(1, filter.getSourcePath());
                } else {
                    statement.setString(1, "%" + filter.getSourcePath().replace("\\", "\\\\") + "%");
                }
            }
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                v.addElement(this.createEvent(resultSet));
            }
            connection.close();
            return v;
        } catch (SQLException | ParseException ex) {
            System.out.println(ex.getMessage());
            return new ErrorMessage(ex.getMessage());
        }
    }
    
    /**
     * Build an event query from a given filter
     * @param filter event filter
     * @return expression of the filter, to be used for query 
     * @throws ParseException if a date of the filter does not parse
     */
    protected String buildSelectQuery(WsEventFilter filter) throws ParseException {
        StringBuffer sql = new StringBuffer("SELECT " + eventsTable + ".*," + evnetTypesTable + ".Name FROM " + eventsTable + "," + evnetTypesTable + " WHERE ");
        //ID
        if (filter.getStartID() != -1) {
            sql.append(eventsTable);
            sql.append(".ID >= ");
            sql.append(filter.getStartID());
            sql.append(" AND ");
        }
        if (filter.getEndID() != -1) {
            sql.append(eventsTable);
            sql.append(".ID <= ");
            sql.append(filter.getEndID());
            sql.append(" AND ");
        }
        
        //Date
        if (filter.getStartDate() != null) {
            // An unparseable date throws ParseException, which getEvents turns into an
            // ErrorMessage.
            Date sd = WsEvent.dateForamtter.parse(filter.getStartDate());
            String startDate = dateForamtter.format(sd);
            sql.append("TimeDate >= '");
            sql.append(startDate);
            sql.append("' AND ");
        }
        
        if (filter.getEndDate() != null) {
            Date ed = WsEvent.dateForamtter.parse(filter.getEndDate());
            String endDate = dateForamtter.format(ed);
            sql.append("TimeDate <= '");
            sql.append(endDate);
            sql.append("' AND ");
        }
        
        //Severity
        if (filter.getStartSeverity() != -1) {
            sql.append("Severity >= ");
            sql.append(filter.getStartSeverity());
            sql.append(" AND ");
        }
        if (filter.getEndSeverity() != -1) {
            sql.append("Severity <= ");
            sql.append(filter.getEndSeverity());
            sql.append(" AND ");
        }
        
        //Acknowledged or not?
        if (filter.getAcknowledged() != -1) {
            sql.append("AckStatus = ");
            // Any value other than 1 selects unacknowledged events.
            if (filter.getAcknowledged() == 1) {
                sql.append(1);
            } else {
                sql.append(0);
            }
            sql.append(" AND ");
        }
        
        // join events with their types
        sql.append(eventsTable);
        sql.append(".Type = ");
        sql.append(evnetTypesTable);
        sql.append(".ID ");
        sql.append(" AND ");
        
        //Type
        if (filter.getEventType() != -1) {
            sql.append(eventsTable);
            sql.append(".Type = ");
            sql.append(filter.getEventType());
            sql.append(" AND ");
        }
        
        //Source
        if (filter.getSourcePath() != null) {
            // the path is bound as a statement parameter
            sql.append("Source");
            if (filter.getSourceFilterType() == 2) {
                sql.append(" = ?");
            } else {
                sql.append(" LIKE ?");
            }
        }
        
        //now handle bad syntaxed strings
        String s =sql.toString();
        if (s.endsWith(" WHERE ")) {
            s=s.replaceAll(" WHERE ", "");
        }
        
        // Every clause ends with " AND ", so only the last one is removed. A query ending in the
        // source "?" is left as it is.
        if (s.endsWith(" AND ")) {
            int idx = s.lastIndexOf(" AND ");
            s = s.substring(0, idx);
        }
        //Order by Database ID 
        s += " ORDER BY ID DESC";
        
        // Uses the offset, count form: start 50 and size 25 return rows 51 to 75 of the
        // newest-first list.
        if (filter.getStartIndex() != -1) {
            s += " LIMIT " + filter.getStartIndex() + ", " + filter.getPageSize();
        }
        
        return s;
    }
    
    /**
     * Create an event from a <code>ResultSet</code> intance.
     * The source is split into its path and the IP written in brackets.
     * @param resultSet the result of query
     * @return an event
     * @throws SQLException if fails to get records from <code>ResultSet</code>.
     */
    protected WsEvent createEvent(ResultSet resultSet) throws SQLException  {
        WsEvent event = new WsEvent();
        event.setId(new ID(new Integer(resultSet.getInt("ID"))));
        event.setTimeDate(WsEvent.dateForamtter.format(resultSet.getTimestamp("TimeDate")));
        event.setSeverity(resultSet.getInt("Severity"));
        
        boolean ackStatus = resultSet.getBoolean("AckStatus");
        WsEvent.Acknowledgment ack = new WsEvent.Acknowledgment(null, null, ackStatus);
        if (ackStatus) {
            ack.setUserName(resultSet.getString("Username"));
            // The ack date column is read only for acknowledged rows.
            ack.setDate(WsEvent.dateForamtter.format(resultSet.getTimestamp("AckTimeDate")));
        }
        event.setAckStatus(ack);
        
        // The description comes from the events' own Descr column, not from the type name.
        int type = resultSet.getInt("Type");
        String descr = resultSet.getString("Descr");
        WsEvent.EventType eventType = new WsEvent.EventType(type, descr);
        event.setType(eventType);
        
        // Worked example: source a\b\c[x] gives path {"a","b","c"} and ip "x". Source dev[x] gives
        // an empty path and device name "dev".
        String fullSource = resultSet.getString("Source");
        String source = "";
        if ( fullSource.indexOf("[") >-1){
        	 source = fullSource.substring (0, fullSource.indexOf("["));
        }
        else{ source = fullSource;} // no IP part
        String[] path = source.split("\\\\");
        
        Matcher m = SOURCE_IP_PATTERN.matcher(fullSource);
        String ip = null;
        // matches() needs the whole string, so ip stays null unless the source ends with "]".
        if (m.matches()){
        	ip = m.group(1); 
        }    
                       
        // A multi-part path has an empty device name. A single part is used as the device name
        // with an empty path.
        if (path != null && path.length >1){    
        	 WsEvent.EventSource eventSource = new WsEvent.EventSource();
             eventSource.setSourcePath(path);
             eventSource.setDeviceName("");
             eventSource.setIp(ip);
             event.setSource(eventSource);
        }
        else{
        	WsEvent.EventSource eventSource = new WsEvent.EventSource();
        	eventSource.setSourcePath(new String[0]);
        	eventSource.setDeviceName(path[0]); //deviceName 
            eventSource.setIp(ip);
            event.setSource(eventSource);
        }        
                
        return event;
    }

	@Override
	public ID getAppID() {
		return this.APP_ID;
	}

	@Override
	public void onUpdateTable(String IP, Vector varBinds, int requestID) {
		
	}

	@Override
	public void onUpdateScalar(String IP, Vector varBinds, int requestID) {
		
	}

	@Override
	public void onSNMPTimeout(String IP, int requestID) {
		
	}

	@Override
	public void onSNMPError(String IP, int ErrorNumber, int requestID,
			Vector varBinds) {
		
	}
      
    public void addTrapSource(String IP){
    	String[] array = new String[1];
    	array[0] = IP;
    	this.addTrapSource(array);
    }
    
    /**
     * Add trap source(addresses)...
     * @param IP addresses of trap sources...
     */
     public void addTrapSource(String[] IP){
    	 	// Registers this manager as the receiver for traps from these addresses.
    	 	dataServer.receiveTrap(this, IP);
     }
     
     
     public void removeTrapSource(String IP){
    	 String[] array = new String[1];
    	 array[0] = IP;
    	 this.removeTrapSource(array);
     }
     
     public void removeTrapSource(String[] IP){
    	 dataServer.stopTrap(this, IP);
     }
 
    
    /**
     * Basic info needed to send messages to the right users
     */
    private class User {
        ID sessionID;
        
        ID targetID;
        
        @Override
		public int hashCode() {
        	// Only sessionID takes part in hashCode and equals, so targetID never distinguishes
        	// users.
        	return this.sessionID.hashCode();
        }
        
        public User(ID sessionID, ID targetID) {
            this.sessionID= sessionID;
            this.targetID = targetID;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof User) {
                return ((User)obj).sessionID.equals(this.sessionID);
            } else {
                return false;
            }
        }
    }
    
    protected void addEventToDB (WsEvent event) {
        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        
        try {
            // open connection
            c = this.databaseManager.openConnection();
            // create statement
            s = c.createStatement();
            // query for last id
            r = s.executeQuery("SELECT MAX(ID) FROM " + eventsTable);
            // extract id
            int maxID = 1;
            if (r.next()) {
                // MAX of an empty table is SQL NULL, which getInt reads as 0, so the first event
                // gets ID 1.
                maxID = r.getInt("MAX(ID)");
            }
            
            // update event ID manually
            event.setId(new ID(new Integer(maxID+1)));
            
            // perform update
            PreparedStatement insertStatement = c.prepareStatement(
                    "insert into " + eventsTable + " (ID,TimeDate,Severity,AckStatus,Type,Descr,Source)" +" Values(?,?,?,?,?,?,?)");
            // The ID assigned above overwrites any ID the event arrived with.
            insertStatement.setInt(1,(Integer)event.getId().getId());
            try {
                java.sql.Date d = new java.sql.Date(WsEvent.dateForamtter.parse(event.getTimeDate()).getTime());
                System.out.println(WsEvent.dateForamtter.parse(event.getTimeDate()).getTime());
                System.out.println(new Date(d.getTime()));
                insertStatement.setTimestamp(2, new Timestamp(d.getTime()));
            } catch (ParseException ex) {
                // An unparseable event time is stored as the current time.
                insertStatement.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            }
            insertStatement.setInt(3,event.getSeverity());
            // New events are always stored unacknowledged.
            insertStatement.setBoolean(4,false);
            insertStatement.setInt(5,event.getType().getType());
            insertStatement.setString(6,event.getType().getDescription());
            // createEvent splits this stored text back on backslashes and a trailing bracketed IP.
            insertStatement.setString(7, event.getSource().toString());
            insertStatement.executeUpdate();
            insertStatement.close();
            
        } catch (SQLException ex) {
            // Failure is only logged. addEvent still goes on to notify users.
            Logger.getLogger(this.getClass().getPackage().getName()).warning("Error occurred while adding event to database");
            Logger.getLogger(this.getClass().getPackage().getName()).log(Level.WARNING, ex.getMessage(),ex);
        } finally{
            // clean up
            WsDatabaseUtils.closeResultSet(r);
            WsDatabaseUtils.closeStatement(s);
            WsDatabaseUtils.closeConnection(c);
        }
   }
    
}
