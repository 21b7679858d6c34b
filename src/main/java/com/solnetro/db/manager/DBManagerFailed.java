/*
 * Keeps a small pool of JDBC connections to one database whose settings are read from an XML file,
 * and runs SQL script files through it. The one shared instance is built lazily by getInstance,
 * and its constructor retries reLoad until the pool opens. getConnection reuses idle connections
 * first and opens new ones when none are idle. It closes connections older than one hour instead
 * of handing them out. Callers must return each connection with freeConnection, and reLoad and
 * closeAllConnections close every connection the pool tracks.
 */
package com.solnetro.db.manager;

import com.solnetro.db.xml.DatabaseXMLDAO;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBManagerFailed
 {
	static Logger logger = LoggerFactory.getLogger(DBManagerFailed.class);
	
	private static final int INITIAL_CONNECTIONS = 1;
	
	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), counted from when a connection was
	 * opened.
	 */
	private static final long CONNECTION_HOLD_TIME = 60 * 60 * 1000;

	/**
	 * Volatile so that the unsynchronized null check in getInstance sees an instance fully built
	 * by createDatabaseManager.
	 */
	private static volatile DBManagerFailed m_databaseManagerFailed = null;

	private DatabaseConnection m_databaseConnection;

	/**
	 * getConnection takes idle connections from index 0 and freeConnection appends them, so idle
	 * connections are reused first-in first-out.
	 */
	private final Vector<Connection> freeConnections = new Vector<Connection>();
	private final Vector<Connection> allocatedConnections = new Vector<Connection>();
	/**
	 * Holds the time each connection was opened, used for the age check in getConnection.
	 */
	private final HashMap<Connection, Long> connectionTimeMap = new HashMap<Connection, Long>();

	public static String XML_FILE_NAME = "DatabaseConnection_Failed.xml";

	private DBManagerFailed()
	 {
		// Tries reLoad up to 20 times and sleeps i seconds after failure i (0, 1, ... 19 s). If
		// every attempt fails, the constructor still returns and the instance is created.
		for(int i = 0; i < 20; i++){
	                try {
	                        reLoad();
	                        break;
	                }
	                catch(Throwable t){
	                        t.printStackTrace();
	                        try {
	                                Thread.sleep(i*1000);
	                        }catch(InterruptedException inte){
	                                inte.printStackTrace();
	                        }
	                }
	        }
	}
	
	public synchronized String getDatabaseURL()
	{
		return m_databaseConnection.getDatabaseURL();
	}

	public static DBManagerFailed getInstance() throws Exception
	{
		if (m_databaseManagerFailed == null)
			createDatabaseManager();
		return m_databaseManagerFailed;
	}

	private static synchronized void createDatabaseManager()
	{
		// The second null check runs under the class lock, so concurrent first callers build only
		// one instance.
		if (m_databaseManagerFailed == null)
			m_databaseManagerFailed = new DBManagerFailed();
	}

	/**
	 * Closes the current pool, then reads settings from XML_FILE_NAME and registers the driver by
	 * reflection. It opens INITIAL_CONNECTIONS connections and returns them at once to the free
	 * list, so the pool starts warm. Any exception is printed and rethrown, which lets the
	 * constructor retry.
	 */
	public void reLoad() throws Exception
	{
		try
		 {
			closeAllConnections();
			DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
			m_databaseConnection = xml.getDefaultDatabaseConnection();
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
			e.printStackTrace();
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
				// An empty free list gets one new connection, so the removal below always finds an
				// element.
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
				// A closed connection is dropped, and the loop takes or opens another.
				if (connection != null && !connection.isClosed())
				{
					Long creationTime = connectionTimeMap.get(connection);

					// Example: a connection opened at T is handed out until T + 3,600,000 ms.
					// After that it is removed from the time map and closed, and the loop
					// continues.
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
							th.printStackTrace();
						}
					}
				}
			}
		}
		catch (SQLException e)
		 {
			 e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Opens one connection to args[0], or a built-in URL, with fixed user properties. The
	 * connection is neither used nor closed, and only an SQLException is printed.
	 */
	public static void main(String []args)
	 {
		 Properties properties = new Properties();
	        properties.setProperty("user", "non_ssl_user");
	        properties.setProperty("password", "<password>");
	         
	        String url = args.length > 0 ? args[0] : "jdbc:mysql://203.0.113.10:3306/iTelSBC101";
	         
	        try {
				DriverManager.getConnection(url, properties);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	 }
	 
	/**
	 * A connection freed twice is still listed only once among the idle ones.
	 */
	public synchronized void freeConnection(Connection connection) {
		allocatedConnections.remove(connection);
		if (!freeConnections.contains(connection))
			freeConnections.add(connection);
	}

	/**
	 * Callers still holding an allocated connection find it closed afterwards. A failure to close
	 * one connection is printed and the rest are still closed.
	 */
	public synchronized void closeAllConnections() {
		for (int i = 0; i < freeConnections.size(); i++) {
			Connection con = freeConnections.get(i);
			try {
				if (!con.isClosed())
					con.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		freeConnections.removeAllElements();

		for (int i = 0; i < allocatedConnections.size(); i++) {
			Connection con = allocatedConnections.get(i);
			try {
				if (!con.isClosed())
					con.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		allocatedConnections.removeAllElements();

		connectionTimeMap.clear();
	}
	
	protected void finalized()
	{
		closeAllConnections();
	}
	
	/**
	 * Runs a script file's statements one by one on a single pooled connection and returns it to
	 * the pool at the end.
	 */
	public void executeFile(String fileName) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		
		Connection connection = getConnection();
		
		Statement stmt = connection.createStatement();
		
		String sql;
		
		while((sql = reader.readLine()) != null)
		{
			String st = sql.toLowerCase();
			
			// The test uses the lower-cased line before trimming, so only lines that start with
			// one of these keywords in the first column begin a statement. Other lines, such as
			// selects or blank lines, are skipped.
			if(st.startsWith("create") || st.startsWith("insert") || 
					st.startsWith("update") || st.startsWith("alter") || 
					st.startsWith("drop") || st.startsWith("delete"))
			{
				sql = sql.trim();
				// Example: 'CREATE TABLE t (' followed by '  a int);' joins into 'CREATE TABLE t (
				// a int);', and the trailing ';' is cut off before execution.
				while(!sql.endsWith(";"))
				{
					String nlStr = reader.readLine();
					if(nlStr == null)
						break;
					
					sql += " " + nlStr.trim();
				}
				
				// statement left unterminated at end of file is not executed
				if(!sql.endsWith(";"))
					break;
				
				sql = sql.substring(0, sql.length() - 1);
				try
				{
					stmt.execute(sql);
					System.out.println(sql);
				}
				catch(Exception ex)
				{
					// A failing statement is printed with its cause, and the script goes on with
					// the next line.
					System.out.println("Failed:" + sql + " Cause:" + ex.getMessage());
				}
			}
		}
		
		reader.close();
		
		stmt.close();
		
		freeConnection(connection);
	}
}
