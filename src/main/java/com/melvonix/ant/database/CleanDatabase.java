package com.melvonix.ant.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;

/**
 * Delete all the data in a MySQL database by  'Dopping' or 
 * 'Deleting' all of the data in each table.
 * <br>Needs a 'catalog' property naming the database.
 * 
 * 
 */
public class CleanDatabase extends MySqlDatabaseTask
{
  

  private String operationMode;

  /**
   * Default Constructor.
   */
  public CleanDatabase()
  {
    super();    
    operationMode = "DELETE FROM ";
  }
  
  
  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#init()
   */
  public void init() throws BuildException
  {
    super.init();
  }
  
  public void setOperation(String op)
  {
    // Matching ignores case, so "drop" and "Drop" also select DROP TABLE. Any other value,
    // including an unknown one, falls back to DELETE FROM.
    if("DROP".equals(op.toUpperCase()))
    {
      operationMode = "DROP TABLE ";
    }
    else
    {
      operationMode = "DELETE FROM ";
    }
  }

  
  public void execute() throws BuildException
  {
    try
    {
    
      Connection con = this.getConnection();
      // Each statement commits on its own, so every table deleted or dropped stays that way even
      // if a later table fails.
      con.setAutoCommit(true);
      DatabaseMetaData meta = con.getMetaData();
      String catalog = this.findMatchingCatalogs(meta);
      con.setCatalog(catalog);

      
      
      Statement stmt = con.createStatement();
      // Foreign key checks are off so tables can be emptied or dropped in any order. Without this,
      // a parent table fails while its child still holds rows.
      stmt.execute("SET FOREIGN_KEY_CHECKS=0");
      
      
      
      ResultSet rs = meta.getTables(catalog, null, "%", new String[] {"TABLE"});
      try
      {
        ArrayList tables = new ArrayList();
        while(rs.next())
        {
          tables.add(rs.getString("TABLE_NAME"));
        }
          
        int failedCount = 0;
        int tried;
        SQLException failure = null;
        // repeat over the tables whose statement failed until none fails, or a pass gets no further
        do
        {
          tried = tables.size();
          failedCount = 0;
          Iterator it = tables.iterator();
          while(it.hasNext())
          {
            String table = (String)it.next();
            try
            {
              String sql = this.operationMode + table;
              this.log("Executing "+sql);
              stmt.executeUpdate(sql);
              it.remove();
            }
            catch(SQLException sqle)
            {
              // SQL exception for this one; tried again on the next pass
              failedCount++;
              failure = sqle;
            }
          }
        }while(failedCount != 0 && failedCount < tried);
        if(failedCount != 0)
        {
          throw failure;
        }
      }
      finally
      {
        rs.close();
      }
      stmt.execute("SET FOREIGN_KEY_CHECKS=1");
      stmt.close();
      con.close();
    }
    catch(Exception e)
    {
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
  }
}
