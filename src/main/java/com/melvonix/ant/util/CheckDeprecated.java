/*
 * Finds which names in a list are superseded by another name with the same version-stripped key.
 * getDeprecated walks the names in order and keeps, per key, the FileVersion currently retained;
 * whenever a second name for that key arrives, one of the pair is reported and the other retained.
 * FileVersion reduces the version that JarVersion finds in a name to major, minor and patch
 * numbers. isOlderThan compares those numbers and falls back to modification times when all three
 * are equal.
 */
package com.melvonix.ant.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.oro.text.awk.AwkCompiler;
import org.apache.oro.text.awk.AwkMatcher;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Util;

public class CheckDeprecated 
{	
	/**
	 * Matches any single non-digit; FileVersion replaces each with a dot so the version splits
	 * into numbers.
	 */
	private static final String VERSION_PATTERN = "\\D";
	/**
	 * Matches runs of letters, each replaced by one dot before the non-digit pass.
	 */
	private static final String REMOVE_STRING_PATTERN = "[a-zA-Z]+";
	private JarVersion jarVersion;	
	private static AwkCompiler awkCompiler=new AwkCompiler();
	private Pattern vPattern;
	private Pattern sPattern;
	private PatternMatcher matcher;
	private StringSubstitution dots;
	
	public CheckDeprecated() throws MalformedPatternException
	{
		jarVersion = new JarVersion();
		dots = new StringSubstitution(".");
		vPattern = awkCompiler.compile(VERSION_PATTERN);
		sPattern = awkCompiler.compile(REMOVE_STRING_PATTERN);		
		matcher = new AwkMatcher();
	}
	
	/**
	 * Returns each deprecated name in the form it was given.
	 */
	public List getDeprecated(String[] files, List ignoreable) throws Exception
	{
		Map previousVersions = new HashMap();
		FileVersion previousVersion;
		ArrayList returnList = new ArrayList();
		List fileList = Arrays.asList(files);
		Iterator iter = fileList.iterator();
		while (iter.hasNext())
		{
			String filename = (String)iter.next();
			File f = new File(filename);
			FileVersion fv = new FileVersion(f);
			
			// The key keeps directories and extension, so "a/foo-1.jar" and "b/foo-2.jar" never
			// compete.
			String mapKey = jarVersion.stripVersionWithExt(filename);	
			previousVersion = (FileVersion)previousVersions.get(mapKey);	
			

			// Names listed in ignoreable always become the kept version for their key; any
			// other entry of that key, earlier or later, is reported deprecated.
			if (!ignoreable.contains(f.getName()))
			{			
				// If we've already had this entry.
				if (previousVersion != null)
				{
					// Of the two, the older is reported and the newer stays as the comparison
					// point for later files, unless the earlier one is listed in ignoreable.
					boolean older = previousVersion.isOlderThan(fv) && !ignoreable.contains(previousVersion.getFile().getName());
					returnList.add(older ? previousVersion.getFilename() : fv.getFilename());
					previousVersions.put(mapKey, older ? fv : previousVersion);
				}
				else
				{
					previousVersions.put(mapKey, fv);
				}
			}
			else
			{
				// Equality is by File path, so the same name listed twice does not report itself.
				if (previousVersion != null && !previousVersion.equals(fv))
				{
					returnList.add(previousVersion.getFilename());
				}
				previousVersions.put(mapKey, fv);
			}
		}		
		return returnList;
	}
	
	private class FileVersion
	{
		private File versionedFile;
		private String versionedFilename;
		private int major = 0;
		private int minor = 0;
		private int patch = 0;
		
		FileVersion(File f) throws Exception
		{
			versionedFile = f;
			versionedFilename = versionedFile.getPath();
			String v = jarVersion.getVersion(versionedFile.getCanonicalPath());
			String version;
			if (v != null)
			{
		 	  // Example: "-1.0-rc2" becomes "-1.0-.2" after the letter pass and ".1.0..2" after
		 	  // the non-digit pass; trimming the outer dots and splitting gives [1, 0, "", 2], so
		 	  // the empty field reads as patch 0.
		 	  String minusStrings = Util.substitute(matcher, sPattern, dots, v, -1);
		 	  version = Util.substitute(matcher, vPattern, dots, minusStrings, -1);
		 	}
		 	else
		 	{
		 		version = "0.0.0";
		 	}
	 		while (version.startsWith("."))
	 		{
	 			version = version.substring(1);
	 		}
	 		while (version.endsWith("."))
	 		{
	 			version = version.substring(0, version.length() -1);
	 		}
	 		 		
	 		// Fields past the third are ignored. A digit run beyond int range makes parseInt throw
	 		// NumberFormatException out of this constructor, and getDeprecated passes it on.
	 		String[] results = version.split("\\."); 		
	 		switch(results.length)
	 		{
	 			case 0: major = 0;
	 							minor = 0;
	 							patch = 0;
	 							break;	 			
	 			case 1:	major = consideredNull(results[0]) ? 0 : Integer.parseInt(results[0]);
	 							minor = 0;
	 							patch = 0;
	 							break;	 			
	 			case 2:	major = consideredNull(results[0]) ? 0 : Integer.parseInt(results[0]);
	 							minor = consideredNull(results[1]) ? 0 : Integer.parseInt(results[1]);
	 							patch =0;
	 							break;	 			
	 			default:	major = consideredNull(results[0]) ? 0 : Integer.parseInt(results[0]);
	 							minor = consideredNull(results[1]) ? 0 : Integer.parseInt(results[1]);
	 							patch = consideredNull(results[2]) ? 0 : Integer.parseInt(results[2]);	 			
	 							break;
	 		}	 			
		}

		boolean isOlderThan(FileVersion other)
		{
			// Modification time decides only when major, minor and patch are all equal;
			// File.lastModified gives 0 for a missing file.
			boolean returnValue = (getFile().lastModified() < other.getFile().lastModified());
			if (major != other.major)
			{
				returnValue = major < other.major;
			}
			else if (minor != other.minor)
			{
				returnValue = minor < other.minor;
			}
			else if (patch != other.patch)
			{
				returnValue = patch < other.patch;
			}
			return returnValue;
		}

		File getFile()
		{
			return versionedFile;
		}
		
		String getFilename()
		{
			return toString();
		}

		public String toString()
		{
			return versionedFilename;
		}		

	 	boolean consideredNull(String s)
	 	{
	 		return s == null || "".equals(s);	
	 	}
	 	
	 	/**
	 	 * Equality and hash code both follow the File, which keeps them consistent for hashed
	 	 * collections.
	 	 */
	 	public boolean equals(Object other)
	 	{
	 		if (other instanceof FileVersion)
	 			return this.versionedFile.equals( ((FileVersion)other).getFile() );	 		
	 		else
	 			return false;
	 	}
	 	
	 	public int hashCode()
	 	{
	 		return this.versionedFile.hashCode();
	 	}
	}
}
