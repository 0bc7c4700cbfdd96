/*
 * Tests for the Ant tasks, each of which loads a fresh project from the test build file, runs one
 * target and then checks the files that target left under the project's "work" directory or the
 * properties it set. The helpers resolve every relative path against that "work" property, so they
 * depend on setUp having configured the project first. Targets that are meant to stop with an
 * error go through assertFails, and the test then checks the work the target finished before it
 * failed.
 */
package com.melvonix.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Runs the tasks through Ant, from the targets of the test build file, as users load them.
 */
public class AntTasksTest
{
  @Rule
  public BuildFileRule buildRule = new BuildFileRule();

  @Before
  public void setUp()
  {
    buildRule.configureProject("src/test/resources/build-test.xml");
  }

  /**
   * If "work" is unset, the parent passed to File is null and the path is resolved as a bare
   * relative path.
   */
  private File work(String path)
  {
    return new File(buildRule.getProject().getProperty("work"), path);
  }

  /**
   * Files.readAllLines decodes as UTF-8 and drops line terminators, so expected lists hold the
   * bare line text.
   */
  private List lines(String path) throws Exception
  {
    return Files.readAllLines(work(path).toPath());
  }

  private String text(String path) throws Exception
  {
    return new String(Files.readAllBytes(work(path).toPath()), "UTF-8");
  }

  /**
   * fail throws an AssertionError, which the BuildException catch does not trap, so a target that
   * succeeds makes the test fail. A failure with a different message fails the containsString
   * check instead.
   */
  private void assertFails(String target, String message)
  {
    try
    {
      buildRule.executeTarget(target);
      fail(target + " should fail");
    }
    catch (BuildException e)
    {
      assertThat(e.getMessage(), containsString(message));
    }
  }

  private String property(String name)
  {
    return buildRule.getProject().getProperty(name);
  }

  @Test
  public void unjarExpandsJarsAndMergesManifests() throws Exception
  {
    buildRule.executeTarget("unjar");
    assertTrue(work("unjar/dest/one.txt").exists());
    assertTrue(work("unjar/dest/two.txt").exists());
    // The stream is closed only after Manifest has read it fully; the main attributes are then
    // independent of the file.
    FileInputStream in = new FileInputStream(work("unjar/MANIFEST.MF"));
    Attributes attr = new Manifest(in).getMainAttributes();
    in.close();
    assertEquals("com.acme.Main", attr.getValue("Main-Class"));
    assertEquals("1", attr.getValue("X-One"));
    assertEquals("2", attr.getValue("X-Two"));
    // Built-By must match the user running the JVM, while Created-By and Ant-Version must be
    // missing from the merged manifest.
    assertEquals(System.getProperty("user.name"), attr.getValue("Built-By"));
    assertNull(attr.getValue("Created-By"));
    assertNull(attr.getValue("Ant-Version"));
  }

  @Test
  public void listpackagesJoinsDirectoriesBySeparator()
  {
    buildRule.executeTarget("listpackages");
    // "all" lists every directory, META-INF included, joined by commas. "filtered" keeps only the
    // com.acme packages, joined by semicolons.
    assertEquals("META-INF,com,com.acme,com.acme.util", property("all"));
    assertEquals("com.acme;com.acme.util", property("filtered"));
  }

  @Test
  public void classpathentryPrefixesAndStripsVersions()
  {
    buildRule.executeTarget("classpathentry");
    assertEquals("lib/demo-2.1.jar lib/acme-1.2.jar", property("prefixed"));
    assertEquals("demo.jar,acme.jar", property("stripped"));
  }

  @Test
  public void unversionRenamesAndFailsOnTwoVersions()
  {
    // The target is expected to stop on a second version of the same jar. The checks after it show
    // that the rename done before the error, acme-1.2.jar to acme.jar in "one", stays in place.
    assertFails("unversion", "already exists");
    assertTrue(work("unversion/one/acme.jar").exists());
    assertFalse(work("unversion/one/acme-1.2.jar").exists());
  }

  @Test
  public void classpathunversionDropsCommentsAndStripsOnlyFileNames() throws Exception
  {
    buildRule.executeTarget("classpathunversion");
    assertEquals(Arrays.asList("lib/acme.jar", "../app-2/lib/foo.jar", "classes"),
                 lines("cpu/classpath.txt"));
  }

  @Test
  public void jardiffreportListsChangedRemovedAndAddedJars() throws Exception
  {
    buildRule.executeTarget("jardiffreport");
    // Each line is name,old,new: a jar missing from the new set shows " <removed>" with a leading
    // space, and a jar missing from the old set shows n/a.
    assertEquals(Arrays.asList("acme.jar,1.0,1.2", "gone.jar,3.0, <removed>", "new.jar,n/a,0.1"),
                 lines("jardiff/out/report.txt"));
  }

  @Test
  public void jarlistdiffListsNewEntriesAndLeavesOutSupersededOnes() throws Exception
  {
    buildRule.executeTarget("jarlistdiff");
    assertEquals(Arrays.asList("acme-1.5.jar", "new-0.1.jar"), lines("jarlistdiff/new.txt"));
    // acme-1.5.jar counts as new but not as latest, so only new-0.1.jar appears in latest.txt.
    assertEquals(Arrays.asList("new-0.1.jar"), lines("jarlistdiff/latest.txt"));
  }

  @Test
  public void removeoldDeletesOlderVersionsAndKeepsConsideredLatest()
  {
    buildRule.executeTarget("removeold");
    assertFalse(work("removeold/app-2/lib/acme-1.0.jar").exists());
    assertTrue(work("removeold/app-2/lib/acme-1.2.jar").exists());
    assertTrue(work("removeold/app-2/lib/demo-2.1.jar").exists());
    assertFalse(work("removeold/app-2/lib/tool-1").exists());
    assertTrue(work("removeold/app-2/lib/tool-2").exists());
    // In the "latest" directory acme-1.0.jar survives and acme-1.2.jar is removed, the reverse of
    // app-2/lib.
    assertTrue(work("removeold/latest/acme-1.0.jar").exists());
    assertFalse(work("removeold/latest/acme-1.2.jar").exists());
  }

  @Test
  public void getdependenciesChecksOutTheJarsTaggedSources() throws Exception
  {
    // The checkout stops at demo-2.1.jar, but the sources already fetched for earlier jars must
    // remain on disk.
    assertFails("getdependencies", "No CVS Module found to match demo-2.1.jar");
    assertThat(text("cvs/src/acme/src/com/acme/A.java"), containsString("1.0"));
    assertFalse(work("cvs/src/acme/README").exists());
    assertThat(text("cvs/all/src/com/acme/A.java"), containsString("1.2"));
    assertTrue(work("cvs/all/README").exists());
  }

  @Test
  public void cvstagchangelogTakesTheRangeFromTheJarsTimes() throws Exception
  {
    buildRule.executeTarget("cvstagchangelog");
    assertThat(text("cvs/changes.xml"), containsString("Change for 1.2"));
    // none.xml must not contain the 1.2 change, so the range taken from the jar times has to
    // exclude it.
    assertThat(text("cvs/none.xml"), not(containsString("Change for 1.2")));
  }
}
