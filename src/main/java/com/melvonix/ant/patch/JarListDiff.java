/*
 * Writes to the output file each line of the current list that does not appear in the original
 * list. readFile loads both lists without blank or "#" lines. mergeEntries optionally removes
 * names that CheckDeprecated reports as superseded, then subtracts the original list from the
 * current one, and execute prints what remains. When nothing remains, no output file is created or
 * overwritten.
 */
package com.melvonix.ant.patch;

import com.melvonix.ant.util.CheckDeprecated;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class JarListDiff extends Task
{
	private File previous;
	private File current;
	private File output;
	
	private ArrayList previousEntries;
	private ArrayList currentEntries;
	private boolean removeDeprecated=false;
	private boolean createDirs=false;
	private List consideredLatest;
	
	public JarListDiff()
	{		
		this.consideredLatest = new ArrayList();
	}

	public void init() throws BuildException
	{

	}
	
	/** 
  * Optional: A comma separated list of jars if (in the event that we remove
  * deprecated jars) that we know we need to consider because they are (for example)
  * the most up to date versions of that particular module.
  */
	public void setConsideredlatest(String s)
	{
		// Each call replaces the earlier list; StringTokenizer skips empty tokens, so
		// "a.jar,,b.jar" yields two names.
		StringTokenizer st = new StringTokenizer(s,",");
		consideredLatest.clear();
		while (st.hasMoreTokens())
		{
			consideredLatest.add(st.nextToken());
		}
	}
	
	public void setOriginalTagFile(File f)
	{
		this.previous = f;
	}
	
	public void setCurrentTagFile(File f)
	{
		this.current = f;
	}
	
	public void setOutputFile(File f)
	{
		this.output = f;
	}
	
	public void setRemoveDeprecated(boolean b)
	{
		this.removeDeprecated = b;
	}
	
	public void setCreatedirs(boolean b)
	{
		this.createDirs = b;
	}
	
	public void execute() throws BuildException
	{
		try
		{
			previousEntries = readFile(previous);
			currentEntries = readFile(current);			
			List returnItems = mergeEntries();
			
			if (returnItems.size() > 0)
			{
				if (this.createDirs)
				{
					if (this.output.getParentFile() != null)
					{
						this.output.getParentFile().mkdirs();
					}
				}
				PrintStream ps = new PrintStream(new FileOutputStream(output));
				
				Iterator iterator = returnItems.iterator();
				while (iterator.hasNext())
				{
					ps.println(iterator.next().toString());
				}
				ps.flush();
				ps.close();
			}
			
		}
		catch (Exception e)
		{
			BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
		}
		
	}
	
	private ArrayList readFile(File f) throws IOException
	{
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line; 
		ArrayList returnList = new ArrayList();
		while ((line = br.readLine()) != null)
		{
			if ("".equals(line) || line.startsWith("#"))
			{
				continue;
			}			
			returnList.add(line);					
		}
		br.close();
		
		return returnList;
	}
	
	private List mergeEntries() throws Exception
	{
		if (removeDeprecated)
		{
			CheckDeprecated cd = new CheckDeprecated();
			// The current entries go first, so CheckDeprecated meets them before the original ones
			// when it walks the combined array in order.
			List allEntries = (List)currentEntries.clone();
			allEntries.addAll(previousEntries);
			List deprecated = cd.getDeprecated( (String[])allEntries.toArray(new String[]{}),consideredLatest);
			// removeAll drops every occurrence of a reported name from both lists, so it is left
			// out of the comparison on both sides.
			currentEntries.removeAll(deprecated);
			previousEntries.removeAll(deprecated);
		}
		List outputItems = (List)currentEntries.clone();
		// Example: original [a-1.jar, b-1.jar] and current [a-1.jar, b-2.jar] give [b-2.jar];
		// duplicates within the current list survive unless the original also has that line.
		outputItems.removeAll(previousEntries);
		
		return outputItems;
	}
}
