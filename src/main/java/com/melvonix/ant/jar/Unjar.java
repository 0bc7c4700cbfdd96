package com.melvonix.ant.jar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.oro.io.GlobFilenameFilter;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.types.FileSet;

/**
 * 
 * 
 * Ant Task to unjar a set of Jars and Merge the Manifest files, for setting up a 
 * "jar in a jar" construction.
 * <br />The Manifest.MF file governs any setting up ClassPath stuff and
 * the main() class.
 * <br />The destination directory is set as "dest".
 *
 * Parameters are:
 * <tt>manifest</tt> for the output <tt>Manifest.mf</tt> file.
 * <tt>dest</tt> for all the jar files expanded together
 * <tt>filter</tt> Wildcard/Filter of filenames to 
 * apply to the incoming filesets
 * <tt>main</tt> the "Main-Class" for the output manifest
 * @ant.task category="packaging"
 */
public class Unjar extends Task
{
  /**
   * <i>The class to containing the Main() method for the application to 
   * be executed.</i>
   */
  private String            mainClass;

  /**
   * <i>This is the list of the filesets for the jar list.</i>
   */
  private List              filesets;
  
  
  private String filterString;



  private Manifest manifest;


  private File manifestOutput;


  private File destDir;

  
  /**
   * Default Constructor.
   */
  public Unjar()
  {
    filesets = new LinkedList();
    // "*" accepts every file from the filesets.
    filterString = "*";

  }
  
  /* 
   * @see org.apache.tools.ant.Task#init()
   */
  public void init() throws BuildException
  {
   
  }

  /**
   * Adds a fileset to the list of filesets to use to generate the jar file.
   *
   * @param fileset a fileset to add to our list.
   */
  public void addFileset(FileSet fileset)
  {
    filesets.add(fileset);
  }
  
  /*
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException
  {
    try
    {
      GlobFilenameFilter filter = new GlobFilenameFilter(this.filterString);
      ArrayList jarList = new ArrayList();
      File baseDir = null;
      String[] includedFiles = null;
      // A fresh Manifest on each run stops attributes merged by a previous execute from leaking
      // into this output.
      manifest = new Manifest();
      Iterator it = filesets.iterator();
      while (it.hasNext())
      {
        FileSet fs = (FileSet) it.next();
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        // The base dir is taken per fileset so that each relative path is resolved against its own
        // fileset.
        baseDir = ds.getBasedir();
        includedFiles = ds.getIncludedFiles();
        for (int j = 0; j < includedFiles.length; j++)
        {
          this.log(includedFiles[j], Project.MSG_VERBOSE);
          File theJar = new File(includedFiles[j]);
          // The glob is tested against the relative path as returned by the scanner.
          if(filter.accept(theJar) == true)
            jarList.add(new File(baseDir, includedFiles[j]));          
        }
      }
      this.log(jarList.toString(), Project.MSG_VERBOSE );
      it = jarList.iterator();
      while(it.hasNext())
      {
        File thisJar = (File) it.next();
        // Order matters. The manifest must be read right after each expansion, before the next jar
        // overwrites META-INF/MANIFEST.MF. Attributes are merged, so later jars win on duplicate
        // keys. A jar without a manifest leaves the previous file in place, and that file is read
        // again.
        this.performUnjar(thisJar);
        // Stash current Manifest
        this.readCurrentManifest();

      }
      // Write out the merged Manifest
      this.writeFinalManifest();


    }
    catch(IOException e)
    {
      BuildException be = new BuildException(e.getMessage());
      be.initCause(e);
      throw be;      
    }
  }
  

  /**
   *  Set the Filter on Jar Files e.g. org.springframework-*.jar
   * @param f the filter String
   */
  public void setFilter(String f)
  {
    filterString = f;
  }
  
  /**
   * Set the destination directory, all the Jar files will be expanded
   * into here, overwriting existing files.
   * @param destDir the destination directory
   */
  public void setDest(File destDir)
  {
    this.destDir = destDir;
  }
  
  /**
   * Set the Manifest Output File for the distributable Jar file.
   * @param file the manifest output file
   */
  public void setManifest(File file)
  {
    manifestOutput = file;
  }
  
  /**
   * Set the Main Class for the distributable jar.
   * 
   * @param clz the class to append for "Main-Class"
   */
  public void setMain(String clz)
  {
    this.mainClass = clz;
  }
  
  /**
   * Unjar a specified file into the Destination Dir.
   * @param file the jar file to expand
   * @throws BuildException
   */
  private void performUnjar(File file) throws BuildException
  {
    Expand ex = new Expand();
    ex.setProject(getProject());
    ex.setTaskName(getTaskName());
    ex.setLocation(getLocation());
    ex.setDest(this.destDir);
    ex.setSrc(file);
    // Overwrite lets later jars replace same-named files from earlier ones, including the
    // manifest.
    ex.setOverwrite(true);
    ex.execute();
  }
  
  /**
   * Read in the Current Manifest file and add attributes to the Map
   * @throws IOException
   */
  private void readCurrentManifest() throws IOException
  {
    // This is the manifest left by the jar most recently expanded into dest.
    File thisManifest = new File(this.destDir.getCanonicalFile() + File.separator
                             + "META-INF" + File.separator + "MANIFEST.MF");
    if(thisManifest.exists() == true)
    {
      FileInputStream fIn = new FileInputStream(thisManifest);
      manifest.read(fIn);
      fIn.close();  
    }
  }
  
  /**
   * Write the Final merged Manifest file, setting "Built-By" and "Main-Class"
   * and removing the Ant attributes.
   */
  private void writeFinalManifest() throws IOException
  {
    Attributes attr = manifest.getMainAttributes();
    // Built-By comes from the Ant project's user.name property.
    attr.putValue("Built-By", getProject().getProperty("user.name"));
    // Attributes carried in from the expanded jars' manifests are removed so they do not describe
    // the merged jar.
    attr.remove(new Attributes.Name("Ant-Version"));
    attr.remove(new Attributes.Name("Created-By"));
    
    // Without main, any Main-Class merged in from the jars stays in the output.
    if(this.mainClass != null)
      attr.putValue("Main-Class", mainClass);
    
    // manifest must be set. Its parent directory must already exist.
    FileOutputStream fOs = new FileOutputStream(manifestOutput);
    manifest.write(fOs);
    fOs.close();      
  }
}
