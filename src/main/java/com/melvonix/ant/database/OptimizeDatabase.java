/*
 * Runs MySQL's OPTIMIZE TABLE on each table of one database, or of every database when the catalog
 * is "*". execute opens the connection and picks the databases, then hands each one to doDatabase,
 * which lists its tables from the metadata and runs one statement per table on the shared
 * connection.
 */
package com.melvonix.ant.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Optimize a given MySql Database.
 * <br>Needs a database name.
 * <br>* for all
 * 
 * 
 */
public class OptimizeDatabase extends MySqlDatabaseTask
{
  

  private String operationMode;

  /**
   * Default Constructor.
   */
  public OptimizeDatabase()
  {
    super();    
    operationMode = "OPTIMIZE TABLE ";
  }
  
  
  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#init()
   */
  public void init() throws BuildException
  {
    super.init();
  }

  
  public void execute() throws BuildException
  {
    try
    {
    
      Connection con = this.getConnection();
      DatabaseMetaData meta = con.getMetaData();    
      // "*" is the default. Any other name goes through findMatchingCatalogs, which falls back to
      // the only catalog when exactly one exists and throws otherwise.
      if(databaseCatalog.equals("*"))
      {
        // all databases
        Iterator it = getAllCatalogs(meta).iterator();
        while(it.hasNext())
        {
          this.doDatabase((String)it.next(), con, meta);
        }
      }
      else
      {
        String catalog = findMatchingCatalogs(meta);
        this.doDatabase(catalog, con, meta);        
      }
      con.close();

    }
    catch(Exception e)
    {
      // Any failure, SQLException included, is rethrown as a BuildException that keeps the
      // original as its cause.
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
  }
  
  
  private void doDatabase(String db, Connection con,
                          DatabaseMetaData meta) throws SQLException
  {
    this.log("Optimizing database "+db);
    // Switches the connection to this database so that the bare table names built below resolve
    // there.
    con.setCatalog(db);
    Statement stmt = con.createStatement();      
    ResultSet rs = meta.getTables(db, null, "%", new String[] {"TABLE"});
    while(rs.next())
    {
      String sql = operationMode + rs.getString("TABLE_NAME");
      this.log("Executing "+sql);
      // A failing statement throws straight out, which skips the remaining tables and databases.
      stmt.execute(sql);      
    }
    rs.close();
    stmt.close();
    
  }
}
