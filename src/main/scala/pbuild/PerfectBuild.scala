/*
 * Assembles a multi-project sbt build from a JSON config whose name comes from the pb.config
 * system property. While the trait is being constructed, the config's properties are merged into
 * the system properties, and the enclosing git repository is opened. The organization and version
 * are then read back from those system properties, and the version can be overridden by a git tag.
 * The concrete build must supply versions, essentials, testEssentials, globalExclusions and
 * scalaMacros. Projects compose parentSettings, defaultSettings and the build-level settings from
 * these abstract members.
 */
package pbuild

import java.io.File
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.{Date, TimeZone}

import de.johoop.jacoco4sbt._
import de.johoop.jacoco4sbt.JacocoPlugin.jacoco
import net.virtualvoid.sbt.graph.DependencyGraphSettings
import org.bitbucket.pshirshov.pbuild.model.{BuildConfig, Version}
import org.bitbucket.pshirshov.pbuild.util.PropUtils._
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.CoreConfig.AutoCRLF
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import sbt.Keys._
import sbt._
import scoverage.ScoverageKeys

trait PerfectBuild extends Build with ProjectDefinitions with BuildBanner {

  /**
   * The root project comes first, followed by each value of allProjects in that map's iteration
   * order.
   */
  override def projects: Seq[Project] = Seq(root) ++ allProjects.values.toSeq

  val configName: String = sys.props.get("pb.config").getOrElse("perfect-build.json")

  lazy val config: BuildConfig = {
    BuildConfig.loadConfig(configName)
  }

  def updateProperties(): sys.SystemProperties = {
    // Entries on the right win in ++, so a property already given with -D overrides the config
    // value; for example, config project.version=1.0 with -Dproject.version=2.0 keeps 2.0.
    sys.props ++= config.properties ++ sys.props
  }

  /**
   * Throws NoSuchElementException if neither the config nor the command line defines
   * project.organization.
   */
  def organization: String = sys.props.get("project.organization").get

  // Runs during construction and forces the lazy config, so anything reading sys.props afterwards
  // sees the merged values.
  updateProperties()

  // Opens the enclosing git repository and forces core.autocrlf=input in its config
  val gitRepository: Git = {
    val gitBuilder = new FileRepositoryBuilder
    val repository = gitBuilder.readEnvironment.findGitDir.build
    val gitConfig = repository.getConfig
    // Writes core.autocrlf=input to the repository's config file on disk every time the build is
    // loaded.
    gitConfig.setEnum("core", null, "autocrlf", AutoCRLF.INPUT)
    gitConfig.save()
    new Git(repository)
  }

  val parallelExecutionByDefault = true

  /**
   * Example: a tag described as v-1.2.3 becomes 1.2.3; if Version gives it an empty qualifier, it
   * is used. With check on and project.version 1.2.2, this throws instead. If Version yields
   * nothing or a qualified version, the defined version is kept.
   */
  def extractVersionString(check: Boolean): String = {
    val definedVersion = sys.props.get("project.version").get

    if (propertyToBoolean("pb.version.notag", default = false)) {
      definedVersion
    } else {
      // Option turns a null describe result, returned when no tag is reachable, into the None
      // branch.
      Option(gitRepository.describe().call()) match {
        case Some(v) =>
          val withoutPrefix = commitDescriptionToVersion(v)
          Version(withoutPrefix) match {
            case Some(ver) if ver.qualifier.isEmpty =>
              if (check & withoutPrefix != definedVersion) {
                throw new IllegalStateException(s"Version set by tag $withoutPrefix doesn't match to $definedVersion")
              } else {
                println(s"Version set by tag to $withoutPrefix instead of $definedVersion")
                withoutPrefix
              }
            case _ =>
              println(s"No correct version defined by tag, project version is $definedVersion")
              definedVersion
          }
        case None =>
          println(s"No version defined by tag, project version is $definedVersion")
          definedVersion
      }

    }
  }

  protected def commitDescriptionToVersion(v: String): String = {
    // Removes these markers anywhere in the string, not only at the start; for example,
    // release-2.0 becomes 2.0.
    v.replace("v-", "").replace("release-", "")
  }



  def loadProjectVersion: String = {
    // With pb.strict-version set, a release tag that disagrees with project.version fails the
    // build instead of overriding it.
    extractVersionString(check = propertyToBoolean("pb.strict-version"))
  }

  /**
   * Lazy, so git describe runs only on first use and the result is shared by all settings.
   */
  lazy val projectVersion: String = loadProjectVersion

  def projectRoot: String = file(".").getCanonicalPath

  def versions: Seq[Setting[_]]
  def essentials: Seq[ModuleID]
  def testEssentials: Seq[ModuleID]
  def globalExclusions: Seq[SbtExclusionRule]
  def scalaMacros: ModuleID

  /**
   * Version(projectVersion).get throws if the resolved version string does not parse.
   */
  def buildSettings: Seq[Setting[_]] = {
    versions ++
      Seq(
        Keys.organization := PerfectBuild.this.organization,
        version := projectVersion,
        VersioningPlugin.Keys.currentVersion := Version(projectVersion).get,
        VersioningPlugin.Keys.gitRepository := gitRepository,
        VersioningPlugin.Keys.projectRoot := projectRoot,

        addCompilerPlugin(scalaMacros cross CrossVersion.full)
      ) ++ addCommandAlias("pb-coverage", ";clean;coverage;test;coverageOff;coverageReport;coverageAggregate") ++
      addCommandAlias("pb-uber", ";clean;test;assembly")
  }

  /**
   * Formats epoch milliseconds in UTC; for example, 0 gives 1970-01-01 00:00:00. A new formatter
   * is built per call because SimpleDateFormat is not thread-safe.
   */
  def timestamp(time: Long): String = {
    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    sdf.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC))
    val date = new Date(time)
    sdf.format(date)
  }

  def publishSettings: Seq[Setting[_]] = {
    Seq(
      publish := MultiPublishPlugin.MultiPublish.value
    )
  }

  /**
   * Registers one credentials file per publishing entry. It runs at most cores minus one tasks at
   * a time, never fewer than one (8 cores give 7), and one assembly task at a time.
   */
  def baseSettings: Seq[Setting[_]] = Defaults.coreDefaultSettings ++ DependencyGraphSettings.graphSettings ++ Seq(
    credentials ++= config.publishing.map(r => Credentials(new File(r.credentials))),
    MultiPublishPlugin.repositoryList in MultiPublishPlugin.MultiPublish := config.publishing,

    updateOptions := updateOptions.value.withCachedResolution(true),

    concurrentRestrictions in Global := Seq(
      Tags.limitAll(math.max(1, Runtime.getRuntime.availableProcessors() - 1))
      , Tags.limit(Tags.Tag("assembly"), 1)
    )
  )

  /**
   * For aggregating projects, which publish no artifact of their own.
   */
  def parentSettings: Seq[Setting[_]] = baseSettings ++ Seq(
    publishArtifact := false,
    parallelExecution in GlobalScope := parallelExecutionByDefault

  ) ++ VersioningPlugin.settings

  /**
   * The shell prompt shows the id of the currently selected project.
   */
  override def settings: Seq[Setting[_]] = super.settings ++ buildSettings ++ Seq(
    shellPrompt := { s => Project.extract(s).currentProject.id + " > " }
  ) ++ resolverSettings

  /**
   * Leaves every repository out of generated POM files.
   */
  def resolverSettings: Seq[Setting[MavenRepository => Boolean]] = Seq(
    pomIncludeRepository := { _ => false }
  )

  /**
   * The full setting set for ordinary modules: dependencies, compiler options, forked tests,
   * manifest stamps, coverage, git stamping, multi-repository publishing and versioning.
   */
  def defaultSettings: Seq[Setting[_]] = baseSettings ++ resolverSettings ++ TestExtras.JUnitFileReporting.settings ++ Seq(

    libraryDependencies ++= essentials,
    libraryDependencies ++= testEssentials,
    excludeDependencies ++= globalExclusions,

    compileOrder in Compile := CompileOrder.Mixed,
    compileOrder in Test := CompileOrder.Mixed,
    scalacOptions in Compile ++= Seq(
      "-encoding", "UTF-8",
      "-target:jvm-1.8",
      "-feature",
      "-unchecked",
      "-Xlog-reflective-calls",
      "-Xlint"
    ),
    scalacOptions ++= Seq(
      "-deprecation"
    ),

    scalacOptions in Test := (scalacOptions in Test).value.filterNot {
      // Test compilation drops reflective-call logging and any genjavadoc plugin option.
      opt =>
        opt == "-Xlog-reflective-calls" || opt.contains("genjavadoc")
    },

    javacOptions in compile ++= Seq(
      "-encoding", "UTF-8",
      "-source", "1.8",
      "-target", "1.8",
      "-Xlint:unchecked",
      "-XDignore.symbol.file"
    ),

    javacOptions in compile ++= Seq(
      "-Xlint:deprecation"
    ),

    javacOptions in doc ++= Seq(
      "-encoding", "UTF-8",
      "-source", "1.8"
    ),
    incOptions := incOptions.value.withNameHashing(nameHashing = true),

    ivyLoggingLevel in ThisBuild := UpdateLogging.Quiet,

    parallelExecution in Test := parallelExecutionByDefault,
    logBuffered in Test := false,
    fork := true,
    testOptions in Test += Tests.Argument("-oDF"),
    testOptions += Tests.Argument(TestFrameworks.JUnit, "-v", "-a"),

    packageOptions ++= Seq(
      Package.ManifestAttributes(
        "X-Built-By" -> System.getProperty("user.name")
        , "X-Build-JDK" -> System.getProperty("java.version")
        , "X-Version" -> version.value
      )
    ),
    ScoverageKeys.coverageMinimum := 50,
    ScoverageKeys.coverageFailOnMinimum := false
  ) ++ jacoco.settings ++ Seq(
    jacoco.reportFormats in jacoco.Config := Seq(XMLReport("utf-8"), ScalaHTMLReport(withJS = true))
  ) ++ Seq(
    GitStampPlugin.gitStampSettings: _*
  ) ++ Seq(
    MultiPublishPlugin.settings: _*
  ) ++ Seq(
    VersioningPlugin.buildSettings: _*
  ) ++ publishSettings
}
