package com.melvonix.ant.jar;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;

/**
 * Simple Task that lists all the packages in a specified Jar file and 
 * assigns it to a property.
 * 
 *
 */
public class ListPackages extends Task
{
  
  private String filter;
  private File source;
  private String property;
  private String separator;
  
  /**
   * Default Constructor.
   */
  public ListPackages()
  {
    super();
  }

  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#init()
   */
  public void init() throws BuildException
  {
    super.init();
    // Defaults are set in init so that attribute setters, which Ant calls after init, can override
    // them.
    setSeparator(",");
    setFilter(".*");
  }

  /* 
   *  List the directories in the source jar that match the filter as package
   *  names and assign them, joined by the separator, to the property.
   *  @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException
  {
    String s = "";
    try
    {
      StringBuffer packages = new StringBuffer();
      JarFile jf = new JarFile(source);
      Pattern pattern = Pattern.compile(this.filter);
      Enumeration e = jf.entries();
      while(e.hasMoreElements())
      {
        JarEntry entry = (JarEntry)e.nextElement();
        // Only explicit directory entries count. A jar stored without directory entries yields an
        // empty list.
        if(entry.isDirectory() == true)
        {
          String thisStr = entry.getName();
          if(thisStr.endsWith("/"))
            thisStr = thisStr.substring(0, thisStr.length()-1);
          // matches() needs the whole name to match, in slash form. For example,
          // "com/melvonix/ant" matches "com/.*" and is added as "com.melvonix.ant".
          if(pattern.matcher(thisStr).matches() == true)
            packages.append(thisStr.replaceAll("/", ".")).append(separator);         
        }
      }
      jf.close();
      s = packages.toString();
      // Drops the final separator. With no matches, the property is set to an empty string.
      if(s.endsWith(separator))
        s = s.substring(0, packages.length() - separator.length());
    }
    catch(Exception e)
    {
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
    
    // Ant properties are immutable, so an already defined property keeps its old value.
    Property assigned = new Property();
    assigned.setName(property);
    assigned.setValue(s);
    assigned.setProject(getProject());
    assigned.perform();
    
  }

  /**
   * @param string the filter
   */
  public void setFilter(String string)
  {
    filter = string;
  }

  /**
   * @param file the source
   */
  public void setSource(File file)
  {
    source = file;
  }

  /**
   * @param string the property
   */
  public void setProperty(String string)
  {
    property = string;
  }

  /**
   * @param string the separator
   */
  public void setSeparator(String string)
  {
    separator = string;
  }

}
