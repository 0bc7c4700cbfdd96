/*
 * Compares two lists of versioned file names and writes a sorted report of version changes, one
 * comma-separated line per name. readFile turns each list into a map from version-stripped name to
 * version. execute emits "name,old,new" for changed versions, "name,old, <removed>" for names only
 * in the original list and "name,n/a,new" for names only in the current one. init must run first,
 * since it creates the JarVersion that readFile uses.
 */
package com.melvonix.ant.patch;

import com.melvonix.ant.util.JarVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class JarDiffReport extends Task
{
	private File previous;
	private File current;
	private File output;
	
	private Map previousEntries;
	private Map currentEntries;
	
	private JarVersion jv;
	private boolean createDirs=false;
	
	public JarDiffReport()
	{

	}
	
	public void init() throws BuildException
	{
		try
		{
			jv = new JarVersion();
		}
		catch (MalformedPatternException me)
		{
			throw new BuildException(me);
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
			
			if (this.createDirs)
			{
				if (this.output.getParentFile() != null)
				{
					this.output.getParentFile().mkdirs();
				}
			}
			
			ArrayList returnItems = new ArrayList();
			Iterator iterator = previousEntries.entrySet().iterator();
			Map.Entry entry;
			while (iterator.hasNext())
			{				
				entry = (Map.Entry)iterator.next();				
				if (currentEntries.containsKey(entry.getKey()))
				{
					// Versions compare as strings, so "1.2" against "1.2.0" is reported as a
					// change.
					if (!currentEntries.get(entry.getKey()).equals(entry.getValue()))
					{
						returnItems.add(entry.getKey() + "," + entry.getValue() + "," 
						+ this.currentEntries.get(entry.getKey()));
					}
				}
				else
				{
					returnItems.add(entry.getKey() + "," + entry.getValue() + ", <removed>");
				}
			}
			
			iterator = currentEntries.entrySet().iterator();
			while (iterator.hasNext())
			{				
				entry = (Map.Entry)iterator.next();				
				if (!previousEntries.containsKey(entry.getKey()))
				{
					returnItems.add(entry.getKey() + "," + "n/a" + "," 
						+ entry.getValue());					
				}
			}
			
			// Sorting whole lines orders the report by name first.
			Collections.sort(returnItems);			
			PrintStream ps = new PrintStream(new FileOutputStream(output));
			iterator = returnItems.iterator();
			while (iterator.hasNext())
			{
				ps.println(iterator.next());
			}
			ps.flush();
			ps.close();			
		}
		catch (Exception e)
		{			
			BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
		}
		
	}
	
	private Map readFile(File f) throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line; 
		Map returnMap = new HashMap();
		ArrayList lines = new ArrayList();
		while ((line = br.readLine()) != null)
		{
			if ("".equals(line) || line.startsWith("#"))
			{
				continue;
			}	
			lines.add(line);					
		}
		br.close();		
		// Lines are sorted before insertion, so when two lines reduce to the same key the later
		// one in sort order wins: of "foo-1.1.jar" and "foo-1.2.jar", version "1.2" is kept.
		Collections.sort(lines);
		Iterator iterator = lines.iterator();
		while (iterator.hasNext())
		{
			line = (String)iterator.next();
			String version = jv.getVersion(line);
			// For "lib/foo-1.2.jar" the key is "lib/foo.jar", and substring(1) drops the dash to
			// give "1.2"; a name with no version maps to "n/a".
			returnMap.put(jv.stripVersionWithExt(line), (version != null ? version.substring(1) : "n/a"));
		}		

		return returnMap;
	}

}
