package com.melvonix.ant.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Resolves a jar file name to a CVS module and tag using a properties mapping file loaded on first
 * use.
 */
public class JarToCvsMapper
{
	private File mappingFile;
	private String fileSpec;
	private boolean initialised;
	
	private Properties mapProperties;
	private JarVersion jarVersion;

	private static final String JAVASRC_MNEMONIC = "__javasrc__";
	private static final String ALL_MNEMONIC = "__all__";
	
	private static final String CVS_PROPERTY_SFX = ".cvs";
	private static final String JAVASRC_PROPERTY_SFX = ".javasrc";
	private static final String DEFAULT_SRC_PROPERTY = "mapping.default.javasrc";

	public JarToCvsMapper() throws Exception	
	{
		this.initialised = false;
		this.mapProperties = new Properties();
		this.jarVersion = new JarVersion();
	}
	
	public void setMapfile(File f)
	{
		this.mappingFile = f;
	}
	
	public void setFilespec(String fs)
	{
		this.fileSpec = fs;
	}
	
	public String resolveTagVersion(String filename) throws Exception
	{
		this.initialise();
    
    String version = jarVersion.getVersion(filename);
		
		// Tag built from the version, e.g. "-1.2.3" gives "PUR_1_2_3". A name with no version
		// makes getVersion return null and this line throws.
		return "PUR_" + version.replaceAll("-", "").replaceAll("\\.", "_");
	}
				
	public String resolveFileSpec(String filename) throws Exception
	{
		this.initialise();		
		Properties propertySubset;		
		String returnValue, thisFileSpec, jarName;
		
		jarName = jarVersion.stripVersion(filename);
	
		// Convert and get a subset of the properties
		propertySubset = this.getPropertySubset(jarName);				
		// Determine whether this jar is covered by a mapping or not.				
		thisFileSpec = this.fileSpec;
		
		// "__javasrc__" uses the jar's own ".javasrc" mapping, else the default; "__all__" returns
		// the module alone; any other filespec is appended as given.
		if (this.fileSpec.equalsIgnoreCase(JAVASRC_MNEMONIC))
		{					
			String javasrcKey = jarName + JAVASRC_PROPERTY_SFX;
			
			if (propertySubset.containsKey(javasrcKey))
			{
				thisFileSpec = propertySubset.getProperty(javasrcKey);
			}
			else
			{
				thisFileSpec = this.mapProperties.getProperty(DEFAULT_SRC_PROPERTY);
			}
			
			// Hmm specified javasrc, but not mapped...
			if (thisFileSpec == null)
			{
				throw new Exception("Could not map " + JAVASRC_MNEMONIC + " to a real cvs directory");
			}

		}
		// Otherwise if they ask us just to check out the whole module just chop the filespec up.
		else if (this.fileSpec.equalsIgnoreCase(ALL_MNEMONIC))
		{
			thisFileSpec = null;
		}										
		
		// A jar with no ".cvs" entry is an error even when a filespec resolved.
		returnValue = propertySubset.getProperty(jarName + CVS_PROPERTY_SFX, "");
		
		if (returnValue.equals(""))
		{
			throw new Exception("No CVS Module found to match " + filename);
		}
		
		return returnValue + (thisFileSpec == null ? "" : "/" + thisFileSpec);
	}	

	
	/**
	 * The mapping file is read once; later setMapfile calls have no effect after the first
	 * resolve.
	 */
	private void initialise() throws Exception
	{
		if (initialised) return;

		InputStream stream = new FileInputStream(this.mappingFile);

		try
		{
			this.mapProperties.load(stream);
		}
		finally
		{
			stream.close();
		}
		
		this.initialised = true;
	}
	
	private Properties getPropertySubset(String key)
	{
		Properties subSet = new Properties();
		Iterator iterator = this.mapProperties.keySet().iterator();
		String current;
		
		// Get the property subset that we're going to try and resolve.
		while (iterator.hasNext())
		{
			current = (String)iterator.next();
			// Both are lower-cased, so a jar name with capitals matches too.
			if (current.toLowerCase().startsWith(key.toLowerCase()))
			{
				subSet.setProperty(current, this.mapProperties.getProperty(current));
			}
		}		
		return subSet;
	}	
	
}
