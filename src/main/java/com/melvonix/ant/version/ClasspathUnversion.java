package com.melvonix.ant.version;

import com.melvonix.ant.util.JarVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileUtils;

/**
 * Ant task to strip the versions off jar files referenced in classpath.
 * <p>
 * Classpath files are expected to be plain text; one entry per line.
 * Lines starting with a hash character are dropped.
 * Every other line is trimmed, treated as a file entry
 * and its version portion (if any) is stripped.
 * </p>
 */
public class ClasspathUnversion extends Task
{
  private static final String COMMENT = "#";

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
        File toModify = new File(baseDir, includedFiles[j]);
        processMatch(toModify);
      }
    }
  }

  private void processMatch(File toModify) throws BuildException
  {
    try
    {
      // The temporary file only holds the original contents while the classpath file is rewritten
      // in place under its own name, and is deleted afterwards.
      File tempFile = File.createTempFile("cpuv","");

      log("Processing " + toModify.getCanonicalPath(), Project.MSG_VERBOSE);
      // The original is moved aside first so the output stream below can recreate the file at its
      // original path; Ant's rename copies across filesystems and fails if the move does.
      FileUtils.getFileUtils().rename(toModify, tempFile);

      FileReader fr = new FileReader(tempFile);
      BufferedReader reader = new BufferedReader(fr);
      String line = null;

      FileOutputStream fos = new FileOutputStream(toModify);
      PrintWriter pw = new PrintWriter(fos);

      while ((line = reader.readLine()) != null)
      {
        String strippedLine = line.trim();
        // Comment detection runs on the trimmed line, so indented hash lines are dropped too;
        // blank lines are kept and passed to stripVersionWithExt as empty strings.
        if (strippedLine.startsWith(COMMENT))
          continue;

        pw.println(jarVersion.stripVersionWithExt(strippedLine));
      }

      reader.close();
      pw.flush();
      pw.close();
      tempFile.delete();
    }
    catch (Exception e)
    {
      // Any IO or parsing failure stops the whole task, leaving files already processed rewritten
      // and later ones untouched.
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }
  }
}
