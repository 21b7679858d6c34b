package com.solnetro.db.manager;

import java.util.Properties;

/**
 * The settings of one connection, as read from an XML settings file by DatabaseXMLDAO.
 */
public class DatabaseConnection
{
	private final String driverClassName;
	private final String databaseURL;
	private final Properties userInfo;

	/**
	 * A null user leaves userInfo null, so that the URL alone is used to connect.
	 */
	public DatabaseConnection(String driverClassName, String databaseURL, String user, String password)
	{
		this.driverClassName = driverClassName;
		this.databaseURL = databaseURL;
		if (user == null)
			userInfo = null;
		else
		{
			userInfo = new Properties();
			userInfo.setProperty("user", user);
			if (password != null)
				userInfo.setProperty("password", password);
		}
	}

	public String getDriverClassName()
	{
		return driverClassName;
	}

	public String getDatabaseURL()
	{
		return databaseURL;
	}

	public Properties getUserInfo()
	{
		return userInfo;
	}
}
