/*
 * Joins the files matched by nested filesets into one string and stores it in the Ant property
 * named by setProperty. addFileset collects filesets in order. execute scans each fileset against
 * the project, puts pathPrefix before every relative name, optionally removes its version through
 * JarVersion, and puts the separator between names; the separator is a space unless set. init
 * resets the prefix to empty and stripVersion to false, so those setters only take effect when
 * applied after init.
 */
package com.melvonix.ant.manifest;

import com.melvonix.ant.util.JarVersion;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.FileSet;

public class ClasspathEntry extends Task
{
	private String propertyName;
	private List filesets;
	private String pathPrefix;
	private boolean stripVersion;
	private String separator;
	
	public ClasspathEntry()
	{
		this.filesets = new LinkedList();
		this.separator = " ";
	}

  public void init() throws BuildException
  {
  	try
    {
      this.pathPrefix = "";
      this.stripVersion = false;
    }
    catch (Exception e)
    {
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
  }
	
	public void addFileset(FileSet fs)
	{
		this.filesets.add(fs);
	}
	
	public void setSeparator(String s)
	{
		this.separator = s;
	}
	
	public void execute() throws BuildException
	{
		Iterator iterator = this.filesets.iterator();
		int i;
		String[] list;
		StringBuffer sb = new StringBuffer();
		FileSet current;
		JarVersion jarVersion;
		
		try
		{
			jarVersion = new JarVersion();
      while (iterator.hasNext())
      {
      	current = (FileSet)iterator.next();
      	list = current.getDirectoryScanner(getProject()).getIncludedFiles();
      	// Separate the entries of this fileset from those of the previous ones
      	if (sb.length() > 0 && list.length > 0)
      	{
      		sb.append(this.separator);
      	}
      	for (i = 0; i < list.length; i++)
      	{
      		sb.append(this.pathPrefix);
      		// With stripVersion, "lib/foo-1.2.jar" becomes "lib/foo.jar"; a name with no version
      		// match passes through unchanged.
      		sb.append(this.stripVersion ? jarVersion.stripVersionWithExt(list[i]) : list[i]);
      		if (i < (list.length - 1))
      		{
      			sb.append(this.separator);
      		}
      	}
      }
		}
		catch (Exception e)
		{
			BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
		}

		
		// The value is set through Ant's Property task, so a property that already exists keeps
		// its old value.
		Property prop = new Property();
		prop.setName(this.propertyName);
		prop.setValue(sb.toString());
		prop.setProject(getProject());
		prop.perform();
	}
	
	public void setPathPrefix(String s)
	{
		this.pathPrefix = s;
	}
	
	public void setProperty(String s)
	{
		this.propertyName = s;
	}
	
	public void setStripVersion(boolean b)
	{
		this.stripVersion = b;
	}

}
