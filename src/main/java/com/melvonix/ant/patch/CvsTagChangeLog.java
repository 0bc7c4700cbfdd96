/*
 * Runs Ant's CVS change log over the span between two jar files. The original jar's modification
 * time becomes the start date and the patch jar's becomes the end date, each only when that file
 * was given.
 */
package com.melvonix.ant.patch;

import java.io.File;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.cvslib.ChangeLogTask;

public class CvsTagChangeLog extends ChangeLogTask
{
	private File previous;
	private File current;
	
	public void init() throws BuildException
	{
		super.init();
	}
	
	public void setOriginalJar(File f)
	{
		this.previous = f;
	}
	
	public void setPatchJar(File f)
	{
		this.current = f;
	}
	
	public void execute() throws BuildException
	{	
		if (this.previous != null)
		{			
			setStart(new Date(this.previous.lastModified()));
		}
		
		if (this.current != null)
		{			
			setEnd(new Date(this.current.lastModified()));
		}
	
		super.execute();
	}



}
