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
      String findDB = this.findMatchingCatalogs(meta);
      con.setCatalog(findDB);

      
      
      Statement stmt = con.createStatement();
      // Foreign key checks are off so tables can be emptied or dropped in any order. Without this,
      // a parent table fails while its child still holds rows.
      stmt.execute("SET FOREIGN_KEY_CHECKS=0");
      
      
      
      ResultSet rs = meta.getTables(findDB, null, "%", new String[] {"TABLE"});
      try
      {
        ArrayList l = new ArrayList();
        while(rs.next())
        {
          l.add(rs.getString("TABLE_NAME"));
        }
          
        int nullCount = 0;
        int tried;
        SQLException failure = null;
        // repeat over the tables whose statement failed until none fails, or a pass gets no further
        do
        {
          tried = l.size();
          nullCount = 0;
          Iterator it = l.iterator();
          while(it.hasNext())
          {
            String thisOne = (String)it.next();
            try
            {
              String f = this.operationMode + thisOne;
              this.log("Executing "+f);
              stmt.executeUpdate(f);
              it.remove();
            }
            catch(SQLException swallow)
            {
              // SQL exception for this one; tried again on the next pass
              nullCount++;
              failure = swallow;
            }
          }
        }while(nullCount != 0 && nullCount < tried);
        if(nullCount != 0)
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
