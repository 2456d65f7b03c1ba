/* Stand-in for sbt 0.13, the host program: the keys this build's code and the host's tasks use. */
package sbt

import java.io.File

object Keys {
  /**
   * Each log here only prints to standard output, while sbt's task streams also write each task's
   * log to its own file under target/streams.
   */
  final class TaskStreams { val log = new Logger }

  val baseDirectory = SettingKey[File]("baseDirectory")
  val name = SettingKey[String]("name")
  val organization = SettingKey[String]("organization")
  val version = SettingKey[String]("version")
  val target = SettingKey[File]("target")
  val shellPrompt = SettingKey[State => String]("shellPrompt")
  val libraryDependencies = SettingKey[Seq[ModuleID]]("libraryDependencies")
  val excludeDependencies = SettingKey[Seq[SbtExclusionRule]]("excludeDependencies")
  val credentials = SettingKey[Seq[Credentials]]("credentials")
  val updateOptions = SettingKey[UpdateOptions]("updateOptions")
  val incOptions = SettingKey[IncOptions]("incOptions")
  val concurrentRestrictions = SettingKey[Seq[Tags.Rule]]("concurrentRestrictions")
  val publishArtifact = SettingKey[Boolean]("publishArtifact")
  val parallelExecution = SettingKey[Boolean]("parallelExecution")
  val pomIncludeRepository = SettingKey[MavenRepository => Boolean]("pomIncludeRepository")
  val compileOrder = SettingKey[CompileOrder.Value]("compileOrder")
  val ivyLoggingLevel = SettingKey[UpdateLogging.Value]("ivyLoggingLevel")
  val logBuffered = SettingKey[Boolean]("logBuffered")
  val fork = SettingKey[Boolean]("fork")
  val sourceDirectory = SettingKey[File]("sourceDirectory")
  val resourceDirectory = SettingKey[File]("resourceDirectory")
  val resourceManaged = SettingKey[File]("resourceManaged")
  val resourceGenerators = SettingKey[Seq[Task[Seq[File]]]]("resourceGenerators")
  val classDirectory = SettingKey[File]("classDirectory")
  val isSnapshot = SettingKey[Boolean]("isSnapshot")
  val publishMavenStyle = SettingKey[Boolean]("publishMavenStyle")
  val checksums = SettingKey[Seq[String]]("checksums")

  val streams = TaskKey[TaskStreams]("streams")
  val scalacOptions = TaskKey[Seq[String]]("scalacOptions")
  val javacOptions = TaskKey[Seq[String]]("javacOptions")
  val testOptions = TaskKey[Seq[TestOption]]("testOptions")
  val packageOptions = TaskKey[Seq[PackageOption]]("packageOptions")
  val compile = TaskKey[inc.Analysis]("compile")
  val doc = TaskKey[File]("doc")
  val dependencyClasspath = TaskKey[Seq[Attributed[File]]]("dependencyClasspath")
  val resources = TaskKey[Seq[File]]("resources")
  val clean = TaskKey[Unit]("clean")
  val test = TaskKey[Unit]("test")
  val packageBin = TaskKey[File]("packageBin")
  val `package` = TaskKey[File]("package")
  val packagedArtifacts = TaskKey[Map[Artifact, File]]("packagedArtifacts")
  val ivyModule = TaskKey[IvySbt#Module]("ivyModule")
  val deliver = TaskKey[File]("deliver")
  val publish = TaskKey[Unit]("publish")
}
