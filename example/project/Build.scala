/*
 * Defines an example multi-project build on PerfectBuild: a release branch, shared and test-scoped
 * libraries, one global exclusion and the macro paradise plugin, then a map of four projects,
 * where app lists lib and lib-test, is assembled, and stamps its manifest with X-Built-At.
 */
import pbuild.{PerfectBuild, VersioningPlugin}
import sbt.Keys._
import sbt._

object ExampleBuild extends PerfectBuild {
  def versions: Seq[Setting[_]] = Seq(VersioningPlugin.Keys.releaseBranch := Some("release"))
  def essentials: Seq[ModuleID] = Seq(ModuleID("com.typesafe", "config", "1.4.3"))
  def testEssentials: Seq[ModuleID] = Seq(ModuleID("junit", "junit", "4.13.2", Some("test")))
  def globalExclusions: Seq[SbtExclusionRule] = Seq(SbtExclusionRule("commons-logging"))
  def scalaMacros: ModuleID = ModuleID("org.scalamacros", "paradise", "2.1.1")

  val allProjects: Map[String, Project] = Map(
    prj(mkProject(file("commons-util"))),
    prj(mkProject(file("lib"), dependencies = dep())),
    prj(mkProject(file("lib-test"), dependencies = dep("lib"))),
    prj(mkProject(file("app"), dependencies = dep("lib", "lib-test"), makeAssembly = true)
      .settings(packageOptions += Package.ManifestAttributes("X-Built-At" -> timestamp(System.currentTimeMillis))))
  )
}
