package com.solnetro.db.xml;

import com.solnetro.db.manager.DatabaseConnection;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads connection settings from an XML file of this form:
 * <pre>
 * &lt;DatabaseConnections&gt;
 *   &lt;DatabaseConnection&gt;
 *     &lt;DriverClassName&gt;...&lt;/DriverClassName&gt;
 *     &lt;DatabaseURL&gt;...&lt;/DatabaseURL&gt;
 *     &lt;User&gt;...&lt;/User&gt;            (optional)
 *     &lt;Password&gt;...&lt;/Password&gt;    (optional)
 *   &lt;/DatabaseConnection&gt;
 * &lt;/DatabaseConnections&gt;
 * </pre>
 */
public class DatabaseXMLDAO
{
	private final Document document;

	/**
	 * The file name is relative to the working directory unless absolute.
	 */
	public DatabaseXMLDAO(String fileName) throws Exception
	{
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
	}

	/**
	 * Returns the file's first connection.
	 */
	public DatabaseConnection getDefaultDatabaseConnection()
	{
		Element element = (Element) document.getElementsByTagName("DatabaseConnection").item(0);
		return new DatabaseConnection(getText(element, "DriverClassName"), getText(element, "DatabaseURL"),
				getText(element, "User"), getText(element, "Password"));
	}

	private static String getText(Element element, String tagName)
	{
		NodeList nodes = element.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
