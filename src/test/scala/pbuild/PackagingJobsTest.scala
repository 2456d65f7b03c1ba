/*
 * Checks publishing, signing, Twirl rendering, exposed test classes and uber-jar assembly of the
 * example build. Each test uses a fresh Fixture and judges by the files left in the temporary
 * repository and by the launcher's output.
 */
package pbuild

import java.io.File
import java.nio.file.Files
import java.util.jar.JarFile

import org.junit.Assert._
import org.junit.Test
import pbuild.Fixture.assertHas

import scala.collection.JavaConverters._
import scala.sys.process._

class PackagingJobsTest {
  private def publishingFixture(): Fixture = {
    val f = new Fixture
    // Each repository is a file: URL inside the temp folder. r1 is listed twice, and r2, with
    // publishAll false, is expected to skip app.
    def repo(name: String, all: Boolean) = s"""{"repository": "file:${f.dir}/$name", "credentials": ".c", "publishAll": $all}"""
    f.write("perfect-build.json", s"""{"properties": {"project.organization": "com.example.perfect",
      "project.version": "1.0.0-SNAPSHOT"}, "publishing": [${repo("r1", all = true)}, ${repo("r2", all = false)}, ${repo("r1", all = true)}]}""")
    f.write("lib/src/main/scala/L.scala", "object L")
    f.commit()
    f
  }

  /**
   * Path of a published artifact in Maven layout: organisation folders, module, version, then
   * module-version.ext.
   */
  private def published(f: Fixture, repo: String, module: String, version: String, ext: String = "jar") =
    new File(f.dir, s"$repo/com/example/perfect/$module/$version/$module-$version.$ext")

  @Test def publishesToEachRepositoryOnce(): Unit = {
    val f = publishingFixture()
    val (code, out) = f.sbt("publish")
    assertEquals(out, 0, code)
    for (repo <- Seq("r1", "r2"); module <- Seq("commons-util", "lib", "lib-test"); ext <- Seq("jar", "jar.sha1", "jar.md5"))
      // Snapshots go to each repository's snapshots folder, each jar with sha1 and md5 checksum
      // files.
      assertTrue(s"$repo $module $ext", published(f, s"$repo/snapshots", module, "1.0.0-SNAPSHOT", ext).isFile)
    assertTrue(published(f, "r1/snapshots", "app", "1.0.0-SNAPSHOT").isFile)
    assertFalse(published(f, "r2/snapshots", "app", "1.0.0-SNAPSHOT").exists)
    assertHas(out, s"Module com.example.perfect#app;1.0.0-SNAPSHOT skipped for file:${f.dir}/r2")
    // r1 is configured twice, yet lib's jar must be written there only once.
    assertEquals(1, s"published lib to ${f.dir}/r1/snapshots/\\S+\\.jar\n".r.findAllIn(out).size)
    // A release version goes to the releases folder. Publishing it again succeeds, and fails only
    // when pb.publish.overwrite is false.
    assertEquals(0, f.sbt("-Dproject.version=1.0.0", "lib/publish")._1)
    assertTrue(published(f, "r2/releases", "lib", "1.0.0").isFile)
    assertEquals(0, f.sbt("-Dproject.version=1.0.0", "lib/publish")._1)
    val (again, refused) = f.sbt("-Dproject.version=1.0.0", "-Dpb.publish.overwrite=false", "lib/publish")
    assertNotEquals(0, again)
    assertHas(refused, "overwrite is false")
  }

  @Test def publishesSignedArtifacts(): Unit = {
    val f = publishingFixture()
    // A throwaway GNUPGHOME with a key that has no passphrase lets gpg sign unattended; f.env
    // hands the same home to the launcher.
    val gnupg = Files.createTempDirectory("gpg").toFile
    f.env = Seq("GNUPGHOME" -> gnupg.getPath)
    Process(Seq("gpg", "--batch", "--passphrase", "", "--quick-gen-key", "T <t@example.com>", "default", "default", "never"),
      None, f.env: _*).!!
    val (code, out) = f.sbt("lib/multi-publish-signed")
    assertEquals(out, 0, code)
    val jar = published(f, "r2/snapshots", "lib", "1.0.0-SNAPSHOT")
    // The detached .asc must verify against the published jar.
    assertEquals(0, Process(Seq("gpg", "--verify", jar.getPath + ".asc", jar.getPath), None, f.env: _*).!)
  }

  @Test def rendersStaticTwirlTemplates(): Unit = {
    val f = new Fixture
    val header = "@(config: com.typesafe.config.Config)\n"
    // Templates render into resource_managed with .scala dropped and subfolders kept, so
    // mail/welcome.scala.txt becomes mail/welcome.txt.
    f.write("lib/src/main/twirl-static/page.scala.html", header + "<h1>@config.getString(\"site.title\")</h1>")
    f.write("lib/src/main/twirl-static/mail/welcome.scala.txt", header + "Hello @config.getString(\"site.user\")")
    f.write("lib/src/main/twirl-static/title.scala.js", header + "var t = '@config.getString(\"site.title\")'")
    f.write("lib/src/main/resources/build.conf", "site.title = \"Tom & Co\"")
    // site.title comes from lib's build.conf and site.user from a system property; only the HTML
    // output escapes the ampersand.
    val (code, out) = f.sbt("-Dsite.user=Ann", "lib/resources", "app/resources")
    assertEquals(out, 0, code)
    // app has no templates, so its resources are empty.
    assertHas(out, "Twirl: page.scala.html => ", "[info] app/resources: List()")
    assertEquals("<h1>Tom &amp; Co</h1>", f.read("lib/target/resource_managed/compile/page.html"))
    assertEquals("Hello Ann", f.read("lib/target/resource_managed/compile/mail/welcome.txt"))
    assertEquals("var t = 'Tom & Co'", f.read("lib/target/resource_managed/compile/title.js"))

    f.write("lib/src/main/twirl-static/bad.scala.txt", header + "@config.noSuchMember")
    // A template that does not compile fails the task, and the two folders named in the message
    // must still exist.
    val (failed, error) = f.sbt("lib/resources")
    assertNotEquals(0, failed)
    val kept = "you may wish to check (\\S+) and (\\S+)\n".r.findFirstMatchIn(error).get
    assertTrue(new File(kept.group(1)).isDirectory && new File(kept.group(2)).isDirectory)
  }

  @Test def exposesMarkedTestClassesToDependents(): Unit = {
    val f = new Fixture
    f.write("lib/src/main/scala/L.scala", "package l\nobject L { val y = 1 }")
    // Only test sources with the // @ExposedTestScope marker get their classes copied into
    // test-classes-exposed, which replaces lib's test-classes on app's test classpath.
    val fixture = f.write("lib/src/test/scala/l/Fixture.scala", "package l\n// @ExposedTestScope\nobject Fixture { val v = L.y }")
    f.write("lib/src/test/scala/l/LTest.scala", "package l\nclass LTest")
    f.write("app/src/test/scala/AppTest.scala", "class AppTest { def v = l.Fixture.v }")
    val (code, out) = f.sbt("lib/test:compile", "app/test:dependencyClasspath", "app/test:compile")
    assertEquals(out, 0, code)
    val exposed = new File(f.dir, "lib/target/test-classes-exposed")
    def files = sbt.IO.allSubpaths(exposed).map(_._2).sorted
    assertEquals(Seq("l/Fixture$.class", "l/Fixture.class"), files)
    assertHas(out, s"Attributed(${f.dir.getCanonicalPath}/lib/target/test-classes-exposed)")
    assertFalse(out.contains("lib/target/test-classes)"))
    // Without the marker, recompiling leaves the exposed folder empty.
    f.write("lib/src/test/scala/l/Fixture.scala", "package l\nobject Fixture")
    f.sbt("lib/test:compile")
    assertEquals(Nil, files)
  }

  /**
   * Writes jars a and b into app/lib with entries for each merge case; x/Same.class differs
   * between them unless other is "same".
   */
  private def libJars(f: Fixture, other: String): Unit = Seq("a", "b").foreach { n =>
    f.jar(s"app/lib/$n.jar", "reference.conf" -> s"$n = 1", "META-INF/MANIFEST.MF" -> s"X-From: $n\n", "LICENSE" -> n,
      "x/.keep" -> "", "META-INF/services/x.Y" -> s"impl.Common\nimpl.$n", "META-INF/$n.SF" -> n,
      "org/joda/time/A.class" -> n, "x/Same.class" -> (if (n == "a") "same" else other))
  }

  @Test def assemblesTheUberJar(): Unit = {
    val f = new Fixture
    f.write("lib/src/main/scala/L.scala", "object L")
    libJars(f, "same")
    val (code, out) = f.sbt("pb-uber")
    assertEquals(out, 0, code)
    val jar = new JarFile(new File(f.dir, "app/target/app-assembly-1.0.0-SNAPSHOT.jar"))
    def text(path: String) = new String(jar.getInputStream(jar.getEntry(path)).readAllBytes)
    // reference.conf and service files are concatenated in jar order and LICENSE is renamed per
    // jar. Signature files, x/.keep and the libraries' manifests are dropped, and the later jar's
    // joda-time class is kept.
    assertEquals(Set("META-INF/MANIFEST.MF", "L.class", "L$.class", "reference.conf", "LICENSE_a", "LICENSE_b",
      "META-INF/services/x.Y", "org/joda/time/A.class", "x/Same.class"), jar.entries.asScala.map(_.getName).toSet)
    assertEquals("a = 1\nb = 1\n", text("reference.conf"))
    assertEquals("impl.Common\nimpl.a\nimpl.b\n", text("META-INF/services/x.Y"))
    assertEquals("b", text("org/joda/time/A.class"))
    assertNull(jar.getManifest.getMainAttributes.getValue("X-From"))
  }

  @Test def failsOnDifferentDuplicatesUnlessTheBuildDecides(): Unit = {
    val f = new Fixture
    libJars(f, "other")
    val (code, out) = f.sbt("app/assembly")
    assertNotEquals(0, code)
    // Different contents under one path fail assembly, and the error names both jar:entry sources.
    assertHas(out, "a.jar:x/Same.class", "b.jar:x/Same.class")
    // Overriding customAssemblyMergeStrategy in the build settles the conflict, here by keeping
    // the last copy.
    f.write("project/Build.scala", f.read("project/Build.scala").replace("extends PerfectBuild {",
      "extends PerfectBuild {\n  override def customAssemblyMergeStrategy = { case \"x/Same.class\" => sbtassembly.MergeStrategy.last }"))
    assertEquals(0, f.sbt("app/assembly")._1)
  }
}
