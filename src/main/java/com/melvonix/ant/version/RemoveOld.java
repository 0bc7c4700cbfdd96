package com.melvonix.ant.version;

import com.melvonix.ant.util.CheckDeprecated;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task to remove older versions of jar files.
 * <p>
 * The files in the filesets are handed to a {@link CheckDeprecated}
 * checker, and every file it reports as deprecated is deleted.
 */
public class RemoveOld extends Task
{
  private List filesets = new LinkedList();
  private boolean verbose;
  private CheckDeprecated checker;
  private List consideredLatest = new ArrayList();

  /**
   * @see org.apache.tools.ant.Task#init()
   */
  public void init() throws BuildException
  {
    try
    {
      checker = new CheckDeprecated();
    }
    catch (Exception e)
    {
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
  }

  /**
   * Add a fileset.
   *
   * @param fileset The added fileset.
   */
  public void addFileset(FileSet fileset)
  {
    this.filesets.add(fileset);
  }

  /**
   * Set file prefixes to be considered as the latest version.
   *
   * @param stringList A comma-delimited list of file prefixes
   * that are considered the latest version of their files.
   */
  public void setConsideredlatest(String stringList)
  {
    StringTokenizer st = new StringTokenizer(stringList, ",");
    // Each call replaces the previous list rather than adding to it; StringTokenizer skips empty
    // tokens, so "a,,b" yields two prefixes and tokens are not trimmed.
    consideredLatest.clear();
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      consideredLatest.add(token);
    }
  }

  /**
   * Execute this task.
   */
  public void execute() throws BuildException
  {
    log("Removing files considered deprecated", Project.MSG_INFO);
    try
    {
      // The checker receives every file from all filesets at once, so versions in different
      // filesets are compared against each other.
      for (Iterator i = checker.getDeprecated(buildFileList(), consideredLatest).iterator(); i.hasNext(); )
      {
        // Entries are turned back into files from their string form, which buildFileList supplies
        // as canonical paths.
        File toDelete = new File(i.next().toString());
        if (verbose)
          log("Deleting " + toDelete.getCanonicalPath(), Project.MSG_INFO);
        // The return value of delete is not checked, so a file that cannot be deleted is skipped
        // silently.
        toDelete.delete();
      }
    }
    catch (Exception e)
    {
      // Wrapping keeps the original exception as the cause so the build log shows where the
      // failure came from.
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
  }

  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  private String[] buildFileList() throws IOException
  {
    List result = new ArrayList();
    for (Iterator i = this.filesets.iterator(); i.hasNext(); )
    {
      FileSet targetFileSet = (FileSet)i.next();
      DirectoryScanner scanner
        = targetFileSet.getDirectoryScanner(getProject());
      File baseDir = scanner.getBasedir();
      String[] includedFiles = scanner.getIncludedFiles();
      for (int j = 0 ; j < includedFiles.length; j++)
      {
        File file = new File(baseDir, includedFiles[j]);
        // Canonical paths let the same file reached through different filesets or relative paths
        // compare as one entry.
        result.add(file.getCanonicalPath());
      }
    }
    // Returns an empty array when no filesets were added or none matched any file.
    return (String[])result.toArray(new String[0]);
  }
}
