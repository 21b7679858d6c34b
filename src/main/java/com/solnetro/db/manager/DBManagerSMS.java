/*
 * Keeps a pool of JDBC connections configured from an XML file and hands out unique ids per table
 * name in blocks reserved from the vbSequencer table. The single instance is built lazily, and its
 * constructor retries reLoad until the pool opens. getConnection reuses idle connections first,
 * opens new ones when none are idle, and closes those older than one hour. getNextSequenceId
 * serves ids from memory and touches the database only when a table's block runs out. It reserves
 * the next block in one transaction that reads, then raises, next_id.
 */
package com.solnetro.db.manager;

import com.solnetro.db.xml.DatabaseXMLDAO;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBManagerSMS
{
	static Logger logger = LoggerFactory.getLogger(DBManagerSMS.class);
	
	private final int INITIAL_CONNECTIONS = 1;
	
	private final long CONNECTION_HOLD_TIME = 60 * 60 * 1000;

	/**
	 * Volatile so that the unsynchronized check in getInstance sees an instance fully built by
	 * createDatabaseManager.
	 */
	private static volatile DBManagerSMS dbManagerSMS = null;

	private DatabaseConnection m_databaseConnection;

	/**
	 * getConnection takes idle connections from the front and freeConnection appends, so reuse is
	 * first-in first-out.
	 */
	private final Vector<Connection> freeConnections = new Vector<Connection>();
	private final Vector<Connection> allocatedConnections = new Vector<Connection>();
	private final HashMap<Connection, Long> connectionTimeMap = new HashMap<Connection, Long>();

	/**
	 * Per table, currentID is the next id to hand out and maxID is the first id not yet reserved.
	 * The map is read and written only inside the synchronized getNextSequenceId.
	 */
	private final HashMap<String, SequenceDTO> nextIDMap;

	/**
	 * The number of ids reserved per database round trip.
	 */
	public static final int JUMP_RANGE = 100;

	public static String XML_FILE_NAME = "DatabaseConnection_SMS.xml";
	
	/**
	 * reLoad sets this when the URL contains 'oracle'. When set, getNextSequenceId skips its table
	 * lock and unlock statements.
	 */
	boolean isOracle = false;

	public synchronized String getDatabaseURL()
	{
		return m_databaseConnection.getDatabaseURL();
	}

	private DBManagerSMS()
	 {
	    nextIDMap = new HashMap<String, SequenceDTO>(64);
	    // Calls reLoad up to 20 times and sleeps i seconds after failure i. Each failure is
	    // logged, and the constructor returns even if every attempt failed.
	    for(int i = 0; i < 20; i++){
                try {
                        reLoad();
                        break;
                }
                catch(Throwable t){
                        logger.error(t.getMessage(), t);
                        try {
                                Thread.sleep(i*1000);
                        }catch(InterruptedException inte){
                                logger.error(inte.getMessage(), inte);
                        }
                }
           }
	}

	public static DBManagerSMS getInstance()
	 {
		if (dbManagerSMS == null) 
			createDatabaseManager();
		return dbManagerSMS;	
	}

	private static synchronized void createDatabaseManager()
	{
		// The second check runs under the class lock, so only one instance is ever assigned.
		if(dbManagerSMS == null) 
			dbManagerSMS = new DBManagerSMS();
		
	}

	/**
	 * Closes the existing pool, reloads settings from XML_FILE_NAME and registers the driver
	 * class. It then opens INITIAL_CONNECTIONS connections and returns them to the free list at
	 * once. Errors are logged and rethrown, so the constructor can retry.
	 */
	public void reLoad() throws Exception 
	{
		 try
		  {
			closeAllConnections();
			DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
			m_databaseConnection = xml.getDefaultDatabaseConnection();
		
			if(m_databaseConnection.getDatabaseURL().contains("oracle"))
				isOracle = true;
			
			DriverManager.registerDriver((Driver) Class.forName(m_databaseConnection.getDriverClassName()).newInstance());

			Connection[] con = new Connection[INITIAL_CONNECTIONS];
			logger.debug("Initial Connections:" + INITIAL_CONNECTIONS);

			for (int i = 0; i < INITIAL_CONNECTIONS; i++)
				con[i] = getConnection();
			for (int i = 0; i < INITIAL_CONNECTIONS; i++)
				freeConnection(con[i]);
		}
		catch (Exception e)
		 {
			logger.error(e.getMessage(), e);
			throw e;
		 }
	}

	public synchronized  Connection getConnection()
			throws SQLException
	{
		try
		 {
			while (true)
			 {
				// Refilling an empty free list with one new connection guarantees the removal
				// below succeeds.
				if (freeConnections.isEmpty())
				 {
					Connection conn;
					if (m_databaseConnection.getUserInfo() == null)
						conn = DriverManager.getConnection(m_databaseConnection.getDatabaseURL());
					else
						conn = DriverManager.getConnection(m_databaseConnection.getDatabaseURL(),
								m_databaseConnection.getUserInfo());

					connectionTimeMap.put(conn, System.currentTimeMillis());
					freeConnections.add(conn);
				}

				Connection connection = freeConnections.remove(0);
				if (connection != null && !connection.isClosed())
				{
					Long creationTime = connectionTimeMap.get(connection);

					// Example: a connection opened at T is handed out until T + 3,600,000 ms.
					// After that it is closed, and the loop takes or opens another.
					if (creationTime + CONNECTION_HOLD_TIME > System.currentTimeMillis())
					{
						allocatedConnections.add(connection);
						return connection;
					}
					else
					{
						connectionTimeMap.remove(connection);
						try
						{
							connection.close();
						}
						catch (Throwable th)
						{
							logger.error("Failed to Close Connection", th);
						}
					}
				}
			}
		}
		catch (SQLException e)
		 {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Taking the connection out of the allocated list and checking contains keeps a repeated free
	 * from listing it twice.
	 */
	public synchronized void freeConnection(Connection connection) {
		allocatedConnections.remove(connection);
		if (!freeConnections.contains(connection))
			freeConnections.add(connection);
	}

	/**
	 * Closes idle and allocated connections alike and clears the age map. A close failure is
	 * logged and does not stop the rest.
	 */
	public synchronized void closeAllConnections() {
		for(Connection connection: freeConnections) {
			try {
				if (!connection.isClosed())
					connection.close();
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		freeConnections.removeAllElements();

	    for(Connection connection: allocatedConnections) {
			try {
				if (!connection.isClosed())
					connection.close();
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		allocatedConnections.removeAllElements();

		connectionTimeMap.clear();
	}

	protected void finalized() {
		closeAllConnections();
	}
	
	/**
	 * Returns the next id for tableName. Example: if vbSequencer holds next_id 500, the block
	 * becomes 500 to 599 and the row is raised to 600. Calls then return 500, 501, ... 599 from
	 * memory. When currentID reaches 600, which equals maxID, a new block is reserved.
	 */
	public synchronized long getNextSequenceId(String tableName) throws Exception
	{
		SequenceDTO dto = nextIDMap.get(tableName);
		if (dto == null || dto.currentID == dto.maxID)
		{
			if (dto == null)
			{
				dto = new SequenceDTO();
				nextIDMap.put(tableName, dto);
			}

			Connection connection = null;
			Statement stmt = null;
			try 
			{
				connection = getConnection();
				stmt = connection.createStatement();

				// Autocommit is off so that reading and advancing next_id commit together. It is
				// turned back on before the connection goes back to the pool.
				connection.setAutoCommit(false);

				// On non-Oracle databases a write lock on vbSequencer keeps other sessions from
				// reading the same next_id before this one raises it.
				if(!isOracle)
					stmt.execute("lock table vbSequencer WRITE");

				try
				{
					String query = "select next_id from vbSequencer where table_name = ?";
					PreparedStatement ps = connection.prepareStatement(query);
					ps.setString(1, tableName);
					ResultSet r = ps.executeQuery();

					// With no row for tableName, one is added at currentID, so that the update below
					// reserves its block like any other.
					if (r.next())
					{
						dto.currentID = r.getLong("next_id");
					}
					else
					{
						PreparedStatement insert = connection.prepareStatement(
								"insert into vbSequencer (table_name, next_id) values (?, ?)");
						insert.setString(1, tableName);
						insert.setLong(2, dto.currentID);
						insert.executeUpdate();
						insert.close();
					}
					// The block runs from currentID up to currentID + JUMP_RANGE - 1, and maxID is
					// what the next reservation will start from.
					dto.maxID = dto.currentID + JUMP_RANGE;

					r.close();
					ps.close();

					// Writing maxID back reserves this block, so another caller's read starts
					// after it.
					query = "update vbSequencer set next_id = ? where table_name = ?";

					ps = connection.prepareStatement(query);
					ps.setLong(1, dto.maxID);
					ps.setString(2, tableName);
					ps.executeUpdate();
					ps.close();
				}
				catch(Exception ex)
				{
					// Undoes the partial read and update before the error reaches the caller.
					connection.rollback();
					throw ex;
				}
				finally 
				{
					// Runs after both success and rollback, so the table lock is released before
					// the connection returns to the pool.
					if(!isOracle)
						stmt.execute("unlock tables");
					connection.commit();
					connection.setAutoCommit(true);
				}
			}
			finally 
			{
				// Errors while closing the statement are ignored, so the connection below is still
				// returned to the pool.
				if (stmt != null)
				{
					try 
					{
						stmt.close();
					}
					catch (Exception ex) 
					{
					}
				}

				if(connection != null) 
					freeConnection(connection);
			}
		}

		// Post-increment returns the current id and advances the block by one.
		return dto.currentID++;
	}

}
