package com.melvonix.ant.database;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.JDBCTask;

/**
 * A Class for MySql Database Operations.
 * <br>Needs a database name.
 * <br>* for all
 * 
 * 
 */
public abstract class MySqlDatabaseTask extends JDBCTask
{

  protected String databaseCatalog;

  /**
   * Default Constructor.
   */
  public MySqlDatabaseTask()
  {
    super();
    // "*" means "any". findMatchingCatalogs only accepts it when a catalog is literally named "*"
    // or when there is just one catalog.
    this.databaseCatalog = "*";
  }
  
  
  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#init()
   */
  public void init() throws BuildException
  {
    super.init();
  }
  
  
  public void setCatalog(String catalog)
  {
    databaseCatalog = catalog;
  }
  
  
  /* 
   * Find a matching catalog i.e. a datatabese that matches the input;
   * if there is only one catalog, that one is used.
   */
  protected String findMatchingCatalogs(DatabaseMetaData meta) throws SQLException
  {

    List l = getAllCatalogs(meta);
    
    // An exact name match always wins, even when other catalogs exist.
    if(l.contains(databaseCatalog))
    {
      // this one is fine
      return databaseCatalog;
    }

    // With no match, the sole catalog is used. For example, catalogs [shop] with catalog "x" gives
    // "shop", while [shop, logs] with "x" throws.
    if(l.size() == 1)
    {
      return (String)l.get(0);
    }      
    throw new SQLException("Can't find Database - "+databaseCatalog);
  }
  
  protected List getAllCatalogs(DatabaseMetaData meta) throws SQLException
  {
    // Column 1 of getCatalogs is the catalog name. Order is whatever the driver returns.
    ResultSet catalogs = meta.getCatalogs();
    ArrayList l = new ArrayList();
    while(catalogs.next())
    {
      l.add(catalogs.getString(1));
    }
    catalogs.close();
    return l;
    
  }
}
