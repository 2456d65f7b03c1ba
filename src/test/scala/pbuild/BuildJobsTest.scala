/*
 * Runs the example build through the launcher in fresh git copies and checks its output, exit
 * codes, files and git history. It covers loading, where versions come from, classpaths, releasing
 * with a bump and jar stamping, and tests Version directly.
 */
package pbuild

import java.util.jar.JarFile

import org.bitbucket.pshirshov.pbuild.model.Version
import org.junit.Assert._
import org.junit.Test
import pbuild.Fixture.assertHas

class BuildJobsTest {
  @Test def loadsTheBuild(): Unit = {
    val f = new Fixture
    val root = f.dir.getName
    val (code, out) = f.sbt("version", "organization", "projects")
    assertEquals(out, 0, code)
    // The help text is expected exactly once in the output of the three commands.
    assertEquals(1, "Useful commands:".r.findAllIn(out).size)
    // The root project takes the temporary folder's name; the versions come from
    // perfect-build.json.
    assertHas(out, s"[info] $root/version: 1.0.0-SNAPSHOT", "[info] app/version: 1.0.0-SNAPSHOT",
      "[info] lib/organization: com.example.perfect", s"* $root", "  commons-util", "  lib-test")
    // Loading the build is expected to set core.autocrlf to input in the fixture's repository.
    assertTrue(f.read(".git/config").contains("autocrlf = input"))
    // pb.config points the build at another config file, and a project.version system property
    // overrides the file's version.
    f.write("other.json", f.read("perfect-build.json").replace("1.0.0-SNAPSHOT", "2.0.0-SNAPSHOT"))
    assertHas(f.sbt("-Dpb.config=other.json", "lib/version")._2, "lib/version: 2.0.0-SNAPSHOT")
    assertHas(f.sbt("-Dproject.version=3.0.0-SNAPSHOT", "lib/version")._2, "lib/version: 3.0.0-SNAPSHOT")
    // Lines on standard input run as shell commands; the prompt shows the root project first, then
    // app after switching.
    assertHas(f.sbtWithInput("project app\nversion\n")._2, s"$root > ", "app > [info] app/version: 1.0.0-SNAPSHOT")
  }

  @Test def takesTheVersionFromAnUnqualifiedTag(): Unit = {
    val f = new Fixture
    // An annotated v-1.2.3 tag on HEAD fixes the version. A different property fails, unless
    // pb.strict-version=false keeps 1.2.3 or pb.version.notag=true ignores the tag.
    f.git("tag", "-a", "v-1.2.3", "-m", "release")
    assertHas(f.sbt("-Dproject.version=1.2.3", "lib/version")._2, "lib/version: 1.2.3")
    val (code, out) = f.sbt("-Dproject.version=1.0.0", "lib/version")
    assertNotEquals(0, code)
    assertHas(out, "Version set by tag 1.2.3 doesn't match to 1.0.0")
    assertHas(f.sbt("-Dproject.version=1.0.0", "-Dpb.strict-version=false", "lib/version")._2,
      "Version set by tag to 1.2.3 instead of 1.0.0", "lib/version: 1.2.3")
    assertHas(f.sbt("-Dproject.version=1.0.0", "-Dpb.version.notag=true", "lib/version")._2, "lib/version: 1.0.0")
    // After another commit the tag no longer points at HEAD, so 1.0.0 is accepted.
    f.write("notes.txt", "after the tag")
    f.commit()
    assertHas(f.sbt("-Dproject.version=1.0.0", "lib/version")._2, "lib/version: 1.0.0")
  }

  @Test def putsDependenciesOnTheClasspaths(): Unit = {
    val f = new Fixture
    val (_, out) = f.sbt("lib/dependencyClasspath", "app/dependencyClasspath", "app/test:dependencyClasspath")
    val lines = out.split('\n')
    def classpath(key: String) = lines.find(_.startsWith(s"[info] $key:")).get
    assertTrue(classpath("lib/dependencyClasspath").contains("commons-util/target/classes"))
    assertHas(classpath("app/dependencyClasspath"), "commons-util/target/classes", "lib/target/classes")
    assertFalse(classpath("app/dependencyClasspath").contains("lib-test"))
    assertHas(classpath("app/test:dependencyClasspath"), "lib-test/target/classes")
  }

  @Test def releasesAndBumpsTheBugfixVersion(): Unit = {
    val f = new Fixture
    // The release branch must exist beforehand; the copy in sub checks that config files below the
    // root are bumped too.
    f.git("branch", "release")
    f.write("sub/perfect-build.json", f.read("perfect-build.json"))
    f.commit()
    val (code, out) = f.sbt("updateBugfix")
    assertEquals(out, 0, code)
    Seq("perfect-build.json", "sub/perfect-build.json").foreach(p => assertTrue(f.read(p).contains("\"1.0.1-SNAPSHOT\"")))
    // updateBugfix drops the qualifier and tags that commit v-1.0.0. It merges it into release as
    // the second parent and tags the merge release-1.0.0. It then bumps master to 1.0.1-SNAPSHOT
    // and leaves it checked out and clean.
    assertEquals("devops: version bumped from 1.0.0 to 1.0.1-SNAPSHOT\ndevops: version bumped from 1.0.0-SNAPSHOT to 1.0.0",
      f.git("log", "-2", "--format=%s"))
    assertEquals("release-1.0.0\nv-1.0.0", f.git("tag"))
    assertEquals(f.git("rev-parse", "release"), f.git("rev-parse", "release-1.0.0^{commit}"))
    assertEquals(f.git("rev-parse", "v-1.0.0^{commit}"), f.git("rev-parse", "release^2"))
    assertTrue(f.git("show", "release:sub/perfect-build.json").contains("\"1.0.0\""))
    assertEquals("master", f.git("rev-parse", "--abbrev-ref", "HEAD"))
    assertEquals("", f.git("status", "--porcelain"))
    // With pb.do.commit=false the next bump to 1.0.2-SNAPSHOT is only written to the files, and no
    // commit is added.
    assertEquals(0, f.sbt("-Dpb.do.commit=false", "updateBugfix")._1)
    assertTrue(f.read("perfect-build.json").contains("\"1.0.2-SNAPSHOT\""))
    assertEquals("devops: version bumped from 1.0.0 to 1.0.1-SNAPSHOT", f.git("log", "-1", "--format=%s"))
  }

  @Test def refusesToBumpADirtyTree(): Unit = {
    val f = new Fixture
    // An uncommitted .gitignore change makes the tree dirty. updateMinor must fail before editing
    // the config or committing, so HEAD keeps the fixture's single commit.
    f.write(".gitignore", "changed\n")
    val (code, out) = f.sbt("updateMinor")
    assertNotEquals(0, code)
    assertHas(out, "Repository is not clean!")
    assertTrue(f.read("perfect-build.json").contains("\"1.0.0-SNAPSHOT\""))
    assertEquals("1", f.git("rev-list", "--count", "HEAD"))
  }

  @Test def versionsParseBumpAndOrder(): Unit = {
    assertEquals(Some(Version(1, 2, 3, Some("SNAPSHOT"))), Version("1.2.3-SNAPSHOT"))
    assertEquals(None, Version("1.2"))
    assertEquals(None, Version("v-1.2.3"))
    val v = Version("1.2.3-RC1").get
    assertEquals(Seq("1.2.4-RC1", "1.3.0-RC1", "2.0.0-RC1", "1.2.3"),
      Seq(v.bumpBugfix, v.bumpMinor, v.bumpMajor, v.withoutQualifier).map(_.string))
    val ordered = Seq("1.2.3-SNAPSHOT", "1.2.3", "1.2.4-SNAPSHOT", "1.10.0").map(Version(_).get)
    // Sorting the reversed list must restore it: a qualified version sorts before its bare one.
    // Numbers compare as numbers, so 1.10.0 comes after 1.2.4.
    assertEquals(ordered, ordered.reverse.sorted)
  }

  @Test def stampsTheJarAndSetsTheOptions(): Unit = {
    val f = new Fixture
    f.write("lib/src/main/scala/L.scala", "object L")
    val (code, out) = f.sbt("lib/package", "lib/scalacOptions", "lib/test:scalacOptions", "lib/test:testOptions",
      "app/libraryDependencies", "lib/coverageMinimum", "lib/jacoco:reportFormats")
    assertEquals(out, 0, code)
    def manifest() = new JarFile(new java.io.File(f.dir, "lib/target/lib-1.0.0-SNAPSHOT.jar")).getManifest.getMainAttributes
    assertEquals("1.0.0-SNAPSHOT", manifest().getValue("X-Version"))
    assertEquals(sys.props("user.name"), manifest().getValue("X-Built-By"))
    assertEquals(f.git("rev-parse", "HEAD"), manifest().getValue("X-Git-Head-Rev"))
    assertEquals("master", manifest().getValue("X-Git-Branch"))
    assertEquals("true", manifest().getValue("X-Git-Repo-Is-Clean"))
    assertHas(out, "lib/scalacOptions: List(-deprecation, -encoding, UTF-8", "-Xlog-reflective-calls, -Xlint)",
      "lib/test:scalacOptions: List(-deprecation, -encoding, UTF-8, -target:jvm-1.8, -feature, -unchecked, -Xlint)",
      "List(-oDF)", "List(-v, -a)", "--run-listener=pbuild.TestExtras", "paradise,2.1.1,Some(plugin->default(compile))",
      "lib/coverageMinimum: 50.0", "List(XMLReport(utf-8), ScalaHTMLReport(utf-8,true))")
    // A trailing space changes a tracked file, so the next jar reports the repository as not
    // clean.
    f.write("perfect-build.json", f.read("perfect-build.json") + " ")
    f.sbt("lib/package")
    assertEquals("false", manifest().getValue("X-Git-Repo-Is-Clean"))
    assertHas(f.sbt("pb-coverage")._2, "Not a valid key: coverage")
    // JAVA_TOOL_OPTIONS limits the launched JVM to one processor, which is expected to show in
    // lib's concurrentRestrictions.
    f.env = Seq("JAVA_TOOL_OPTIONS" -> "-XX:ActiveProcessorCount=1")
    assertHas(f.sbt("lib/concurrentRestrictions")._2, "List(Rule(1,None)")
  }
}
