package com.melvonix.ant.util;

import org.apache.oro.text.awk.AwkCompiler;
import org.apache.oro.text.awk.AwkMatcher;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;

/**
* Utility class that strips the version from the file.
*/
public class JarVersion
{	
	/**
	 * First pattern that matches wins; the version begins at the first dash followed by a digit or
	 * "b" and a digit, looked for only after the last '/' or '\' of a path.
	 */
	private static final String[] ALL_PATTERNS = 
	{ 
		"-[0-9]",
		"-b[0-9]"
	};	
	private static AwkCompiler awkCompiler=new AwkCompiler();
	private Pattern[] patterns;
	private PatternMatcher matcher;
	public JarVersion() throws MalformedPatternException
	{
		patterns = new Pattern[ALL_PATTERNS.length];
		for (int i = 0; i < ALL_PATTERNS.length; i++)
		{
			patterns[i] = awkCompiler.compile(ALL_PATTERNS[i]);
		}
		
		
		matcher = new AwkMatcher();
	}
	

	public String stripVersionWithExt(String s) throws Exception
	{
		String extn = null;
		MatchResult results = matchPattern(s);
		String returnValue;
		
		if (results != null)
		{
	 		// The extension is everything from the last dot, so "a-1.0.tar.gz" keeps only ".gz";
	 		// with no dot after the version, as in "classes-2", there is none.
	 		extn = s.substring(versionEnd(s, results));
	 		returnValue = s.substring(0, results.beginOffset(0)) + extn;
		}
		else
		{
			returnValue = s;
		}
		return returnValue;
	}
	
	private MatchResult matchPattern(String s)
	{
		MatchResult results = null;
		for (int i = 0; i < patterns.length; i++)
		{
			PatternMatcherInput input = new PatternMatcherInput(s);
			input.setCurrentOffset(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
			if (matcher.contains(input, patterns[i]))
			{
				results = matcher.getMatch();
				break;
			}
		}
		return results;
	}

	/**
	 * The version runs to the last dot after its start, or to the end of a name with no such dot.
	 */
	private int versionEnd(String s, MatchResult results)
	{
		int dot = s.lastIndexOf(".");
		return dot < results.beginOffset(0) ? s.length() : dot;
	}

	public String stripVersion(String s) throws Exception
	{
		String temp = stripVersionWithExt(s);
		// A name with no dot is returned whole.
		int dot = temp.lastIndexOf(".");
		return dot < 0 ? temp : temp.substring(0, dot);
	}
	
	public String getVersion(String s) throws Exception
	{
		MatchResult results = matchPattern(s);
		String returnValue;
		
		if (results != null)
		{
	 		// Version includes the leading dash, e.g. "foo-1.2.jar" gives "-1.2" and "foo-2" gives
	 		// "-2"; null when no pattern matches.
	 		returnValue = s.substring(results.beginOffset(0), versionEnd(s, results));
		}		
		else
		{
			returnValue = null;
		}		
		return returnValue;
	}
}
