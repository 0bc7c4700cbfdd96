/*
 * Database task tests that, before each test, rebuild the mx_shop schema with one order row (id 1)
 * and one item row (id 10) pointing at it, over a JDBC connection built from the project's db.url,
 * db.user and db.password. The project's catalog property is set to mx_shop, and individual tests
 * override it or "operation" before running a target. Results are checked either by querying
 * through the same connection or by reading the Ant log. The connection is closed after each test.
 */
package com.melvonix.ant;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Runs the database tasks through Ant against the MariaDB server that .ci/run starts, on a
 * database mx_shop holding two tables linked by a foreign key and a view that takes no DELETE.
 */
public class DatabaseTasksTest
{
  @Rule
  public BuildFileRule buildRule = new BuildFileRule();

  private Connection con;

  @Before
  public void setUp() throws Exception
  {
    buildRule.configureProject("src/test/resources/build-test.xml");
    Project p = buildRule.getProject();
    // This runs before executeTarget, so the targets see mx_shop unless a test sets another
    // catalog.
    p.setProperty("catalog", "mx_shop");
    con = DriverManager.getConnection(p.getProperty("db.url"), p.getProperty("db.user"),
                                      p.getProperty("db.password"));
    Statement stmt = con.createStatement();
    // Dropping first means each test starts from the same rows, with no trigger or table left over
    // from a previous test or run.
    stmt.execute("DROP DATABASE IF EXISTS mx_shop");
    stmt.execute("CREATE DATABASE mx_shop");
    stmt.execute("USE mx_shop");
    stmt.execute("CREATE TABLE orders (id INT PRIMARY KEY) ENGINE=InnoDB");
    // Because of the foreign key, item 10 refers to order 1, so order 1 cannot be deleted while
    // that item still exists.
    stmt.execute("CREATE TABLE items (id INT PRIMARY KEY, order_id INT, "
                 + "FOREIGN KEY (order_id) REFERENCES orders (id)) ENGINE=InnoDB");
    // A view over an aggregate accepts no DELETE, so the clean target has to cope with a non-table
    // object in the catalog.
    stmt.execute("CREATE VIEW agg AS SELECT COUNT(*) c FROM orders");
    stmt.close();
    PreparedStatement order = con.prepareStatement("INSERT INTO orders VALUES (?)");
    order.setInt(1, 1);
    order.execute();
    order.close();
    PreparedStatement item = con.prepareStatement("INSERT INTO items VALUES (?, ?)");
    item.setInt(1, 10);
    item.setInt(2, 1);
    item.execute();
    item.close();
  }

  @After
  public void tearDown() throws Exception
  {
    con.close();
  }

  /**
   * Returns column 1 of the first row, so the query must yield at least one row. Closing the
   * Statement also closes its ResultSet.
   */
  private int count(String sql) throws Exception
  {
    Statement stmt = con.createStatement();
    ResultSet rs = stmt.executeQuery(sql);
    rs.next();
    int n = rs.getInt(1);
    stmt.close();
    return n;
  }

  @Test(timeout = 60000)
  public void cleandatabaseDeletesRowsOfLinkedTablesBesideAView() throws Exception
  {
    buildRule.executeTarget("cleandatabase");
    // A sum of 0 proves both linked tables were emptied.
    assertEquals(0, count("SELECT COUNT(*) FROM orders") + count("SELECT COUNT(*) FROM items"));
  }

  @Test(timeout = 60000)
  public void cleandatabaseDropsTheTables() throws Exception
  {
    buildRule.getProject().setProperty("operation", "drop");
    buildRule.executeTarget("cleandatabase");
    // Only BASE TABLE rows are counted, so the view agg does not affect this check.
    assertEquals(0, count("SELECT COUNT(*) FROM information_schema.TABLES "
                          + "WHERE TABLE_SCHEMA = 'mx_shop' AND TABLE_TYPE = 'BASE TABLE'"));
  }

  private void assertCleanFails(String catalog, String message)
  {
    // Sets the catalog for this target run only; the assertion below expects a BuildException
    // containing the given text.
    buildRule.getProject().setProperty("catalog", catalog);
    try
    {
      buildRule.executeTarget("cleandatabase");
      fail("cleandatabase should fail");
    }
    catch (BuildException e)
    {
      assertThat(e.getMessage(), containsString(message));
    }
  }

  @Test(timeout = 60000)
  public void cleandatabaseFailsForAnUnknownCatalogOrATableThatKeepsItsRows() throws Exception
  {
    assertCleanFails("mx_nosuch", "Can't find Database - mx_nosuch");
    Statement stmt = con.createStatement();
    // The trigger raises SQLSTATE 45000 for any delete on items, so its MESSAGE_TEXT must surface
    // in the BuildException.
    stmt.execute("CREATE TRIGGER items_kept BEFORE DELETE ON items FOR EACH ROW "
                 + "SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'items are kept'");
    stmt.close();
    assertCleanFails("mx_shop", "items are kept");
    // After the refused items delete, the orders table is still expected to be empty.
    assertEquals(0, count("SELECT COUNT(*) FROM orders"));
  }

  @Test
  public void optimizedatabaseOptimizesEachTableOfOneCatalog()
  {
    buildRule.executeTarget("optimizedatabase");
    // The log records one "Executing OPTIMIZE TABLE" line per table of the catalog.
    assertThat(buildRule.getLog(), containsString("Executing OPTIMIZE TABLE items"));
    assertThat(buildRule.getLog(), containsString("Executing OPTIMIZE TABLE orders"));
  }

  @Test
  public void optimizedatabaseOptimizesAllDatabases()
  {
    // With "*" the target goes through every database, logging each one by name before its tables.
    buildRule.getProject().setProperty("catalog", "*");
    buildRule.executeTarget("optimizedatabase");
    assertThat(buildRule.getLog(), containsString("Optimizing database mx_shop"));
    assertThat(buildRule.getLog(), containsString("Executing OPTIMIZE TABLE orders"));
  }
}
