package pbuild

import java.io.File

import com.typesafe.config.{ConfigFactory, Config => TsConfig}
import sbt.inc.Analysis
import sbt.{Def, _}
import Keys._
import sbtassembly.AssemblyPlugin.autoImport.{Assembly, assembly, assemblyMergeStrategy}
import sbtassembly.{MergeStrategy, PathList}
import _root_.scala.util.control.NonFatal

trait FlexProjects {

  val allProjects: Map[String, Project]

  def rootId = file(".").getCanonicalFile.getName

  /**
    * Any dependencies that you want added to a project that makes an "assembly". See [[mkProject()]]
    */
  def appDependencies: Seq[ClasspathDep[ProjectReference]] =
    Seq()
  def appEssentials: Seq[ModuleID] =
    Seq()

  def defaultSettings: Seq[Def.Setting[_]]

  /**
    * A reasonable default merge strategy for assembly-ing "uber jars", aka fatJars
    */
  def defaultAssemblyMergeStrategy: PartialFunction[String, MergeStrategy] = {
    // Cases are tried in order. Config files are concatenated wherever they sit, including under
    // META-INF, because this case precedes the META-INF one.
    case x if Assembly.isConfigFile(x) =>
      MergeStrategy.concat
    case PathList(ps @ _*) if Assembly.isReadme(ps.last) || Assembly.isLicenseFile(ps.last) =>
      MergeStrategy.rename
    case PathList(ps @ _*) if ps.last endsWith ".keep" =>
      MergeStrategy.discard
    case PathList("META-INF", xs @ _*) =>
      (customMetaInfAssemblyMergeStrategy orElse defaultMetaInfAssemblyMergeStrategy)(xs.map(_.toLowerCase))
    case PathList("org", "apache", "commons", "collections", xs @ _*) =>
      MergeStrategy.last
    case PathList("org", "joda", "time", xs @ _*) =>
      MergeStrategy.last
    case x =>
      // deduplicate fails the assembly when same-named entries differ in content.
      MergeStrategy.deduplicate
  }

  def defaultMetaInfAssemblyMergeStrategy: PartialFunction[Seq[String], MergeStrategy] = {
    case ("manifest.mf" :: Nil) | ("index.list" :: Nil) | ("dependencies" :: Nil) =>
      MergeStrategy.discard
    // Signature files from individual jars would no longer match the merged jar's contents.
    case ps @ (_ :: _) if ps.last.endsWith(".sf") || ps.last.endsWith(".dsa") =>
      MergeStrategy.discard
    case "plexus" :: xs =>
      MergeStrategy.discard
    // Service registrations from all jars are merged, with duplicate lines dropped.
    case "services" :: xs =>
      MergeStrategy.filterDistinctLines
    case ps @ (_ :: _) if ps.last.endsWith(".properties") =>
      MergeStrategy.concat
    case ("spring.schemas" :: Nil) | ("spring.handlers" :: Nil) =>
      MergeStrategy.filterDistinctLines
    case _ =>
      MergeStrategy.deduplicate

  }

  def customAssemblyMergeStrategy: PartialFunction[String, MergeStrategy] =
    PartialFunction.empty

  def customMetaInfAssemblyMergeStrategy: PartialFunction[Seq[String], MergeStrategy] =
    PartialFunction.empty

  def fullAssemblyMergeStrategy: PartialFunction[String, MergeStrategy] =
    // The default strategy applies only to paths the custom function is not defined at.
    customAssemblyMergeStrategy orElse defaultAssemblyMergeStrategy

  /**
    * Creates a project; makes a fat jar if makeAssembly is true.
    *
    * Test classes compiled from sources containing @ExposedTestScope are copied to a "test-classes-exposed"
    * directory, which replaces "test-classes" entries on the test dependency classpath.
    *
    * @param base       base directory
    * @param id         defaults to base directory's name
    * @param aggregate  see [[Project]]
    * @param dependencies list of other projects that this project depends on
    * @param delegates  see [[Project]]
    * @param settings   defaults to [[defaultSettings]] which you should probably include in your overridden set
    * @param configurations additional configurations
    * @param auto       see [[AddSettings]]
    * @param makeAssembly Set true if this project is intended to create a fat jar.
    * @param isApp  if true, the [[appDependencies]] are added to the project's dependencies and the [[appEssentials]]
    *               to its [[libraryDependencies]].
    *               Default: the value of makeAssembly
    * @param isFramework if true (and makeAssembly is false), then project will be setup as a framework for
    *                    publishing a multi-artifact release.
    *                    Default: true.
    */
  def mkProject(
      base: File,
      id: Option[String] = None,
      aggregate: => Seq[ProjectReference] = Nil,
      dependencies: => Seq[ClasspathDep[ProjectReference]] = Nil,
      delegates: => Seq[ProjectReference] = Nil,
      settings: => Seq[Setting[_]] = defaultSettings,
      configurations: Seq[Configuration] = Nil,
      auto: AddSettings = AddSettings.allDefaults,
      makeAssembly: Boolean = false,
      isApp: Option[Boolean] = None,
      isFramework: Boolean = true): Project = {

    // An explicit isApp wins; None follows makeAssembly.
    val addAppDependency = isApp.getOrElse(makeAssembly)
    val ret = Project(
      id = id.getOrElse(base.getCanonicalFile.getName),
      base = base,
      aggregate = aggregate,
      dependencies = if (addAppDependency) dependencies ++ appDependencies else dependencies,
      delegates = delegates,
      settings = settings,
      configurations = configurations,
      auto = auto
    ).settings(
        compile in Test := extractExposableTestScopeParts.value,
        dependencyClasspath in Test := modifyTestScopeDependency.value,
        resourceGenerators in Compile += generateTwirlResources.taskValue
    )

    val withLibs =
      if (addAppDependency) ret.settings(libraryDependencies ++= appEssentials)
      else ret

    val withPublish = withLibs.settings(
        MultiPublishPlugin.isFramework in MultiPublishPlugin.MultiPublish := (isFramework && !makeAssembly)
    )

    if (makeAssembly) {
      addAssemblyTask(withPublish)
    } else {
      withPublish.disablePlugins(sbtassembly.AssemblyPlugin)
    }
  }

  // only generates twirl resources from the "twirl-static" source directory
  def generateTwirlResources: Def.Initialize[Task[Seq[File]]] = Def.task {
    val staticTwirlPath = (sourceDirectory in Compile).value.toPath.resolve("twirl-static")
    val staticTwirlDir = staticTwirlPath.toFile
    // Without a twirl-static directory nothing is generated and the task yields an empty list.
    if (staticTwirlDir.exists()) {
      val resourceDir = (resourceDirectory in Compile).value
      val finder = staticTwirlDir ** "*.scala.*"
      val outDir = (resourceManaged in Compile).value
      val log = (streams in Compile).value.log
      val tmpDir = IO.createTemporaryDirectory
      val tmpClassesDir = IO.createTemporaryDirectory
      val config = loadBuildConfig(resourceDir)
      val projectClasspath = (dependencyClasspath in Compile).value.map(_.data)
      val twirlHelper = new TwirlHelper.CompilerHelper(staticTwirlDir,
                                                       tmpDir,
                                                       tmpClassesDir,
                                                       projectClasspath,
                                                       coffeescriptCompile = false)
      try {
        val ret = finder.get.map { template =>
          val relativeTemplatePath = staticTwirlPath.relativize(template.toPath)
          val parts = template.getName.split('.')
          val format = parts.last match {
            case "xml"  => "play.twirl.api.XmlFormat"
            case "html" => "play.twirl.api.HtmlFormat"
            case "txt"  => "play.twirl.api.TxtFormat"
            case "js"   => "play.twirl.api.JavaScriptFormat"
            case _      => "play.twirl.api.TxtFormat"
          }
          val result =
            twirlHelper.compile(relativeTemplatePath.toString, format)(config).toString.trim
          val relativeTemplateDir = relativeTemplatePath.getParent
          // String.replace removes every ".scala" in the name, not just the first.
          val targetName          = relativeTemplatePath.getFileName.toString.replace(".scala", "")
          val targetPath          =
            // A template at the top of twirl-static has no parent directory. For example,
            // "page.scala.html" becomes "page.html", while "mail/a.scala.txt" becomes
            // "mail/a.txt".
            if (relativeTemplateDir == null) relativeTemplatePath.resolveSibling(targetName)
            else relativeTemplateDir.resolve(targetName)
          val target              = outDir.toPath.resolve(targetPath).toFile
          log.info(s"Twirl: $relativeTemplatePath => $target")
          IO.write(target, result)
          template
        }.toSeq
        // This is reached only when every template compiled, so the temporary directories survive
        // a failure.
        IO.delete(Seq(tmpDir, tmpClassesDir))
        ret
      } catch {
        case NonFatal(t) =>
          // give people a chance to check these before they get cleaned
          log.error(s"Twirl compilation failed, you may wish to check $tmpClassesDir and $tmpDir")
          throw t
      }
    } else {
      Seq()
    }
  }

  def loadBuildConfig(resourceDir: File): TsConfig = {
    val buildConfig = resourceDir.toPath.resolve("build.conf").toFile
    if (buildConfig.exists()) {
      // withFallback lets the receiver win, so build.conf keys beat environment variables, which
      // beat system-property overrides.
      ConfigFactory parseFile buildConfig withFallback ConfigFactory.systemEnvironment() withFallback ConfigFactory
        .defaultOverrides()
    } else {
      ConfigFactory.systemEnvironment() withFallback ConfigFactory.defaultOverrides()
    }
  }

  def addAssemblyTask(ret: Project): Project =
    ret.enablePlugins(sbtassembly.AssemblyPlugin) settings (
        assembly := assembly.tag(Tags.Tag("assembly")).value,
        test in assembly := {},
        assemblyMergeStrategy in assembly := fullAssemblyMergeStrategy
    )

  // copies test classes whose sources mention @ExposedTestScope into a "test-classes-exposed" directory
  def extractExposableTestScopeParts: Def.Initialize[Task[Analysis]] =
    (streams in Test, classDirectory in Test, compile in Test) map {

      case (streams, file, m: Analysis) =>
        val parentPath = file.getParentFile.toPath
        val targetExposed = parentPath.resolve("test-classes-exposed")
        // Clearing the directory first stops classes from lingering after their source was deleted
        // or lost the annotation.
        IO.delete(targetExposed.toFile)
        targetExposed.toFile.mkdirs()
        m.relations.allSources foreach { source =>
          val logger = streams.log
          // The filter ignores the product and reads the source text. So either every class file
          // from a source is copied or none is. Any textual mention counts, even one in a comment,
          // and a source that can't be read contributes nothing.
          m.relations.products(source) filter { _ =>
            val sourcePath = source.getCanonicalPath
            try {
              IO.read(source).contains("@ExposedTestScope")
            } catch {
              case NonFatal(e) =>
                logger.warn(s"Exception while processing $sourcePath: $e")
                false
            }
          } foreach { p =>
            // Keeps the package layout, so test-classes/a/B.class is copied to
            // test-classes-exposed/a/B.class.
            val targetProduct = targetExposed.resolve(file.toPath.relativize(p.toPath))
            IO.copyFile(p, targetProduct.toFile)
          }
        }
        // The analysis is returned unchanged, so the copying is purely a side effect of compile in
        // Test.
        m
    }

  // replaces "test-classes" entries of the test dependency classpath with their "test-classes-exposed" siblings
  def modifyTestScopeDependency: Def.Initialize[Task[Seq[Attributed[File]]]] = (dependencyClasspath in Test) map {
    _.flatMap { c =>
      // Any entry whose path contains "test-classes" is replaced by a bare "test-classes-exposed"
      // sibling, and its attributes are dropped. For example, x/target/scala-2.11/test-classes
      // becomes x/target/scala-2.11/test-classes-exposed.
      if (c.data.getPath.contains("test-classes"))
        Seq(Attributed.blank(c.data.getParentFile / "test-classes-exposed"))
      else
        Seq(c)
    }
  }

}
