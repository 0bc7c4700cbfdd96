package com.melvonix.ant.installer;

import com.melvonix.ant.util.JarToCvsMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.oro.io.GlobFilenameFilter;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Cvs;
import org.apache.tools.ant.types.FileSet;

/**
 * Get the Jar Dependencies from a runtime application, using the specific Jar filter
 * and get the source code for those classes from CVS.
 * <p>The destination directory is set with the dest paramater</p>
 * <p>This task is dependent on a <code>JarToCvsMapper</code> element.
 * <p>This task can fail on CVS errors.
 * <p>When Getting the CVS versions of Jar Files, Ant jars and internal use Jars can be ommted by 
 * using the <code>prefixFilter</code> parameter.
 * 
 * <p>Having got all the Jars, execute the CVS Task</p>
 * 
 * 
 */
public class GetDependencies extends Task
{
  /**
   * <i>List of FileSets chosen.</i>
   */
  private List            filesets;

  /**
   * <i>Destination Directory for files.</i>
   */
  private File            destDir;

  /**
   * Glob applied to each included jar path before mapping. The default "*" accepts every jar.
   */
  private String          prefixFilter;

  /**
   * <i>Configuration element to map between a Jar FileName / Version or CVS
   * Package.</i>
   */
  private JarToCvsMapper  jarToCvs        = null;

  /**
   * <i>Whether or not to track and create directorys in the Filesets</i>
   */
  private boolean         createDirs;

  /**
   * <i>Fail on Error reporter</i>
   */
  private boolean         failOnError;

  /**
   * <i>Use a temp Directory to store CVS detritus </i>
   */
  private boolean         useTempDir;

  private File            tempDir;

  /**
   * Default Constructor.
   */
  public GetDependencies()
  {
    filesets = new LinkedList();
    prefixFilter = "*";
    createDirs = false;
    failOnError = false;
    useTempDir = false;
    tempDir = null;
  }

  /**
   * A fileset, with inclusion patterns, of locations of all Jars that we need
   * to check
   * 
   * @param fs the fileset of jars.
   */
  public void addFileset(FileSet fs)
  {
    filesets.add(fs);
  }

  /**
   * @param fail true or false for fail on error reporting.
   */
  public void setFailonerror(boolean fail)
  {
    failOnError = fail;
  }

  /**
   * <p>Filter our prefix jar names using wilcards.</p>
   * @param filter the wildcard filter.
   */
  public void setFilter(String filter)
  {
    this.prefixFilter = filter;
  }

  /**
   * <p>Use a Temp Directory to get CVS files in, this option only copies over
   * the checked out package and not the rest of the CVS checkout.
   * </p>
   * @param tDir the temporary directory for the checkout
   */
  public void setTempdir(File tDir)
  {
    // Giving a temp dir switches to copy mode. The checkout goes to the temp dir and only the
    // module path is copied into dest.
    useTempDir = true;
    tempDir = tDir;
  }

  /**
   * Where to place the files that are checked out.
   * 
   * @param f the directory to use
   */
  public void setDest(File f)
  {
    destDir = f;
  }

  /**
   * <i>Create the embedded JarToCvsMapper.</i>
   * 
   * @return the JarToCvsMapper instance
   */
  public JarToCvsMapper createMapper() throws Exception
  {
    // A second nested mapper element fails the build instead of replacing the first.
    if (this.jarToCvs != null)
    {
      throw new BuildException("Only 1 JarToCvsMapper allowed");
    }
    this.jarToCvs = new JarToCvsMapper();
    this.log("Internal JarToCvsMapper object created", Project.MSG_VERBOSE);
    return jarToCvs;
  }

  /*
   * (non-Javadoc)
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException
  {
    if (jarToCvs == null)
      throw new BuildException("No JarToCvs element");
    // Checkouts go to tempdir when set, otherwise to dest. At least one of the two must be set, or
    // the log call below throws and the build stops.
    File cvsDir = (this.tempDir == null) ? this.destDir : this.tempDir;
    try
    {
      // need to know the jars first....
      List jarList = this.getFilesForProcessing();
      this.log("Storing CVS checkout files in " + cvsDir.getCanonicalPath(),
               Project.MSG_VERBOSE);
      Iterator iter = jarList.iterator();
      while (iter.hasNext())
      {
        String jar = (String) iter.next();
        // The mapper receives the path relative to its fileset base, as returned by the scanner,
        // not an absolute path.
        String pk = jarToCvs.resolveFileSpec(jar);
        String tag = jarToCvs.resolveTagVersion(jar);
        this.log("Processing with CVS Task - jar[" + jar + "] package[" + pk
          + "] tag[" + tag + "]", Project.MSG_VERBOSE);
        checkoutCvs(tag, pk, cvsDir);
        if (this.useTempDir == true)
        {
          // Only the checked-out module is copied. For example, pk "lib/foo" copies
          // tempDir/lib/foo and leaves the rest of the checkout behind.
          File copy = new File(cvsDir + "/" + pk);
          copyToDestDir(copy);
        }
      }
      // all done
    }
    catch (Exception e)
    {
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;
    }

  }

  /**
   * <i>Scan the Filesets.</i>
   * 
   * @return a List of Jar Files.
   */
  private List getFilesForProcessing()
  {
    List li = new ArrayList();
    GlobFilenameFilter filter = new GlobFilenameFilter(this.prefixFilter);
    Iterator iter = filesets.iterator();
    while (iter.hasNext())
    {
      FileSet fs = (FileSet) iter.next();
      DirectoryScanner ds = fs.getDirectoryScanner(getProject());
      String[] includedFiles = ds.getIncludedFiles();
      for (int j = 0; j < includedFiles.length; j++)
      {
        // The File is built from the relative path only to give the glob filter something to test.
        // It is never opened.
        File file = new File(includedFiles[j]);
        // can just be a File name
        if (filter.accept(file) == true)
          li.add(includedFiles[j]);
      }
    }
    return li;
  }

  /**
   * Checkout a Jar Version from CVS with an Ant Task.
   * 
   * @param tag the CVS tag to check out.
   * @param module the CVS package to check out.
   * @param dest the directory to check out into.
   */
  private void checkoutCvs(String tag, String module, File dest)
  {
    Cvs jarCheckout = new Cvs();
    jarCheckout.setProject(getProject());
    jarCheckout.setDest(dest);
    jarCheckout.setTag(tag);
    // With failonerror false (the default), a failed checkout is logged and the next jar is still
    // processed.
    jarCheckout.setFailOnError(this.failOnError);
    jarCheckout.setReallyquiet(true);
    jarCheckout.setPackage(module);
    // Reusing this task's name makes the nested task's log lines appear under this task.
    jarCheckout.setTaskName(getTaskName());
    jarCheckout.perform();
  }

  private void copyToDestDir(File src)
  {
    // A module path absent after checkout, such as after an ignored CVS failure, is skipped
    // without error.
    if (src.exists() == false)
      return;
    Copy copier = new Copy();
    copier.setProject(getProject());
    // Overwrite forces replacement even when dest holds newer files from an earlier run.
    copier.setOverwrite(true);
    copier.setTodir(this.destDir);
    FileSet fs = new FileSet();
    // A directory is copied with its whole tree. A single file is copied by including just its
    // name from the parent directory.
    if (src.isDirectory() == true)
      fs.setDir(src);
    else
    {
      fs.setDir(src.getParentFile());
      fs.setIncludes(src.getName());
    }
    copier.addFileset(fs);
    copier.setTaskName(getTaskName());
    copier.perform();
    return;
  }
}
