package com.solnetro.example;

import com.solnetro.db.manager.DBManagerFailed;
import com.solnetro.db.manager.DBManagerSMS;
import com.solnetro.db.util.TableRollingStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

/**
 * Creates vbSequencer, prints three ids for the table named by the first argument, then the daily
 * tables of that name for the last three days and whether each exists.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String tableName = args.length > 0 ? args[0] : "orders";
		DBManagerFailed.getInstance().executeFile("vbSequencer.sql");

		DBManagerSMS manager = DBManagerSMS.getInstance();
		Connection connection = manager.getConnection();
		// A table's first ids start at 1; later runs go on from the block that the last one left.
		PreparedStatement ps = connection.prepareStatement(
				"insert ignore into vbSequencer (table_name, next_id) values (?, 1)");
		ps.setString(1, tableName);
		ps.executeUpdate();
		ps.close();
		for (int i = 0; i < 3; i++)
			System.out.println("Next id for " + tableName + ": " + manager.getNextSequenceId(tableName));

		TableRollingStrategy strategy = new TableRollingStrategy(TableRollingStrategy.DAILY, 1);
		long now = System.currentTimeMillis();
		long start = now - 3 * 24 * 60 * 60 * 1000L;
		Statement stmt = connection.createStatement();
		List<String> existing = strategy.getExistingTables(start, now, stmt, tableName);
		stmt.close();
		manager.freeConnection(connection);
		for (String extension : strategy.getAllExtensions(start, now))
		{
			String table = tableName + "_" + extension;
			System.out.println(table + (existing.contains(table) ? " exists" : " does not exist"));
		}
	}
}
