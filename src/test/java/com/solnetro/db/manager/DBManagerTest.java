/*
 * Runs DBManagerFailed and DBManagerSMS against a live database. The tests borrow and return
 * pooled connections, run a SQL script through executeFile, draw sequence ids from the vbSequencer
 * table and capture what main prints to standard error. Both managers are singletons on shared
 * databases, so each test frees every connection it takes. The sequence test first runs
 * vbSequencer.sql, resolved from the working directory, to have the table.
 */
package com.solnetro.db.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBManagerTest
{
	/**
	 * Binds the single string parameter, requires at least one row and returns its first column as
	 * a long.
	 */
	private static long selectLong(Connection connection, String query, String parameter) throws Exception
	{
		try (PreparedStatement ps = connection.prepareStatement(query))
		{
			ps.setString(1, parameter);
			ResultSet r = ps.executeQuery();
			assertTrue(r.next());
			return r.getLong(1);
		}
	}

	@Test
	void poolsHandOutWorkingConnectionsAndTakeThemBack() throws Exception
	{
		DBManagerFailed failed = DBManagerFailed.getInstance();
		Connection connection = failed.getConnection();
		// The database turns the string "7" into a number for the addition, so this proves the
		// connection can run a query.
		assertEquals(7, selectLong(connection, "select ? + 0", "7"));
		failed.freeConnection(connection);
		// Getting the same object back right after freeing it shows the freed connection went back
		// into the pool.
		assertSame(connection, failed.getConnection());
		failed.freeConnection(connection);

		DBManagerSMS sms = DBManagerSMS.getInstance();
		connection = sms.getConnection();
		assertEquals(7, selectLong(connection, "select ? + 0", "7"));
		sms.freeConnection(connection);
		assertSame(connection, sms.getConnection());
		sms.freeConnection(connection);
	}

	@Test
	void executeFileRunsEachStatementOfAScript(@TempDir Path dir) throws Exception
	{
		Path script = dir.resolve("script.sql");
		// The expected result below checks three things. The failing duplicate insert leaves row 1
		// as 'first'. The script still runs past that failure, since row 2 is inserted later. The
		// statement split over two lines runs, while no row 3 comes from the indented line.
		Files.writeString(script, String.join("\n",
				"-- a comment begins no statement",
				"drop table if exists script_test;",
				"create table script_test (",
				"	id int primary key,",
				"	name varchar(20)",
				");",
				"insert into script_test values (1, 'first');",
				"insert into script_test values (1, 'duplicate');",
				"select * from script_test;",
				"  insert into script_test values (3, 'indented');",
				"insert into script_test values (2,",
				"	'second');"));
		DBManagerFailed manager = DBManagerFailed.getInstance();
		manager.executeFile(script.toString());

		Connection connection = manager.getConnection();
		try (Statement stmt = connection.createStatement())
		{
			ResultSet r = stmt.executeQuery("select group_concat(id, name order by id) from script_test");
			assertTrue(r.next());
			assertEquals("1first,2second", r.getString(1));
		}
		finally
		{
			manager.freeConnection(connection);
		}
	}

	@Test
	void getNextSequenceIdHandsOutIdsInBlocks() throws Exception
	{
		DBManagerFailed.getInstance().executeFile("vbSequencer.sql");
		DBManagerSMS sms = DBManagerSMS.getInstance();
		Connection connection = sms.getConnection();
		// replace into sets next_id to 500 whether or not a row for the name already exists.
		try (PreparedStatement ps = connection.prepareStatement(
				"replace into vbSequencer (table_name, next_id) values (?, 500)"))
		{
			ps.setString(1, "sequence_test");
			ps.executeUpdate();

			// The first call reserves 500 to 599 and moves the row to 600, and the next 99 ids
			// come from memory.
			for (long id = 500; id < 600; id++)
				assertEquals(id, sms.getNextSequenceId("sequence_test"));
			String query = "select next_id from vbSequencer where table_name = ?";
			assertEquals(600, selectLong(connection, query, "sequence_test"));

			// At 600 the block is used up, so another is read and the row moves on to 700.
			assertEquals(600, sms.getNextSequenceId("sequence_test"));
			assertEquals(700, selectLong(connection, query, "sequence_test"));

			// The connection that fetched the block goes back to the pool committing on its own.
			Connection used = sms.getConnection();
			assertTrue(used.getAutoCommit());
			sms.freeConnection(used);

			// A table without a row gets one that reserves its first block.
			try (PreparedStatement delete = connection.prepareStatement("delete from vbSequencer where table_name = ?"))
			{
				delete.setString(1, "sequence_new");
				delete.executeUpdate();
			}
			// A name with no row starts at 0, and the row it gets already points past the first
			// block, at 100.
			assertEquals(0, sms.getNextSequenceId("sequence_new"));
			assertEquals(100, selectLong(connection, query, "sequence_new"));
		}
		finally
		{
			sms.freeConnection(connection);
		}
	}

	@Test
	void mainConnectsToTheUrlItIsGiven() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error is captured here and restored in finally, so tests that run later print
		// to the real stream.
		System.setErr(new PrintStream(printed, true));
		try
		{
			DBManagerFailed.main(new String[] { "jdbc:mysql://localhost:3306/iTelSBC101" });
			// main reports a bad URL by printing to standard error rather than throwing, so the
			// first URL must print nothing and the second something.
			assertEquals("", printed.toString());
			DBManagerFailed.main(new String[] { "jdbc:mysql://localhost:3306/no_such_database" });
			assertFalse(printed.toString().isEmpty());
		}
		finally
		{
			System.setErr(err);
		}
	}
}
