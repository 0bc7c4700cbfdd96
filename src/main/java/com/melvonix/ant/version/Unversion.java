/*
 * Renames each jar file matched by the task's filesets to its name with the version portion
 * stripped, in the same directory. The JarVersion helper is built in init, so execute relies on
 * init having run. Execute walks every fileset's included files and hands each to processMatch.
 */
package com.melvonix.ant.version;

import com.melvonix.ant.util.JarVersion;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task to strip the version portion from jar file names.
 * <p>
 * In case of conflict, will fail.
 * </p>
 */
public class Unversion extends Task
{
  private JarVersion jarVersion;
  private List filesets = new LinkedList();

  /**
   * @see org.apache.tools.ant.Task#init()
   */
  public void init() throws BuildException
  {
    try
    {
      jarVersion = new JarVersion();
    }
    catch (Exception e)
    {
      // The original exception is kept as the cause so Ant reports the underlying failure.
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
   * Execute this task.
   */
  public void execute() throws BuildException
  {
    for (Iterator i = this.filesets.iterator(); i.hasNext(); )
    {
      FileSet targetFileSet = (FileSet)i.next();
      DirectoryScanner scanner
        = targetFileSet.getDirectoryScanner(getProject());
      File baseDir = scanner.getBasedir();
      String[] includedFiles = scanner.getIncludedFiles();
      for (int j = 0 ; j < includedFiles.length; j++)
      {
        File toRename = new File(baseDir, includedFiles[j]);
        processMatch(toRename);
      }
    }
  }

  private void processMatch(File toRename) throws BuildException
  {
    try
    {
      String fileName = toRename.getName();
      File targetFile
        = new File(toRename.getParentFile(),
                   jarVersion.stripVersionWithExt(fileName));
      // Comparing canonical paths skips files whose stripped name resolves back to themselves, so
      // unversioned files are left untouched.
      if (targetFile.getCanonicalPath().equals(toRename.getCanonicalPath()))
        return;
      // If two matched files in one directory strip to the same name, the second finds the first's
      // renamed file here and fails the build instead of overwriting it.
      if (targetFile.exists())
        throw new IOException
          ("Can't rename to " + targetFile + " because it already exists");

      toRename.renameTo(targetFile);
    }
    catch (Exception e)
    {
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
  }
}
