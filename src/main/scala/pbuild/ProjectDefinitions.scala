/*
 * Builds the root sbt project and the classpath dependency lists for subprojects from allProjects
 * and rootId, which come from FlexProjects. dep always adds every project whose id starts with
 * "commons-", then passes each project to refineDependency to choose its configurations.
 */
package pbuild

import pbuild.MultiPublishPlugin._
import sbt.Keys._
import sbt._

trait ProjectDefinitions extends FlexProjects {
  def parentSettings: Seq[Setting[_]]

  def projects: Seq[Project]

  def root: Project = {
    // projects.tail skips the first entry and throws on an empty Seq. Root only aggregates, so
    // publishing and assembly are turned off.
    Project(rootId, file("."), settings = parentSettings, aggregate = projects.tail.map(Project.projectToRef))
      .settings(
      publish := {},
      isFramework in MultiPublish := false,
      repositoryList in MultiPublish := Seq()
    ).disablePlugins(sbtassembly.AssemblyPlugin)
  }

  implicit final def toProjectReferencePair(ps: Seq[Project]): Seq[(Project, ProjectReference)] = ps.map(p => (p, p: ProjectReference))

  final def commons: Seq[(Project, ProjectReference)] = allProjects.values.filter(_.id.startsWith("commons-")).toSeq

  final def customDep(args: ClasspathDep[ProjectReference]*): Seq[ClasspathDep[ProjectReference]] = {
    Seq(args: _*)
  }

  @inline final def dep(deps: String*): Seq[ClasspathDep[ProjectReference]] = {
    (commons ++ toProjectReferencePair(deps.map(d => allProjects(d)))).flatMap(refineDependency)
  }

  protected final def prj(p: Project): (String, Project) = {
    p.id -> p
  }

  /**
   * An id containing "-test", such as commons-testkit, yields only test->compile. Any other id
   * yields compile->compile plus test->compile,test.
   */
  final def refineDependency(pair: (Project, ProjectReference)): Seq[ClasspathDep[ProjectReference]] = {
    pair match {
      case (p, ref) if p.id.contains("-test") =>
        Seq(ref % "test->compile")
      case (p, ref) =>
        Seq(ref % "compile->compile", ref % "test->compile,test")
    }
  }
}
