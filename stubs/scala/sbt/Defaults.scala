/* Stand-in for sbt 0.13, the host program: plain definitions of the host tasks this build reads. */
package sbt

import java.io.File
import java.lang.reflect.Modifier
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.{Attributes, Manifest}
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor
import org.apache.ivy.core.module.id.ModuleRevisionId
import org.apache.ivy.core.settings.IvySettings
import org.apache.ivy.plugins.parser.m2.{PomModuleDescriptorWriter, PomWriterOptions}
import org.apache.ivy.plugins.parser.xml.XmlModuleDescriptorWriter
import org.junit.runner.JUnitCore
import org.junit.runner.notification.RunListener
import Keys._

object Defaults {
  private def thisProject = Def.context.value.evaluator.project

  /**
   * In this stub resources are only the generators' output; sbt also includes the unmanaged files
   * under resourceDirectory.
   */
  def configSettings(c: Configuration): Seq[Setting[_]] = Seq(
    sourceDirectory in c := baseDirectory.value / "src" / (if (c == Test) "test" else "main"),
    resourceDirectory in c := (sourceDirectory in c).value / "resources",
    resourceManaged in c := target.value / "resource_managed" / c.name,
    classDirectory in c := target.value / (if (c == Test) "test-classes" else "classes"),
    resourceGenerators in c := Nil,
    resources in c := (resourceGenerators in c).value.flatMap(_.run),
    compile in c := Compiler(((sourceDirectory in c).value / "scala" ** "*.scala").get,
      (dependencyClasspath in c).value.map(_.data), (classDirectory in c).value, (scalacOptions in c).value),
    // Test sees its own main classes; each dependency brings, by its "from->to,to" mapping, the classes of its
    // `to` configurations and their own classpath; then the project's unmanaged lib/*.jar.
    dependencyClasspath in c := {
      val own = if (c == Test) {
        (compile in Compile).value
        (classDirectory in Compile).value +: (dependencyClasspath in Compile).value.map(_.data)
      } else Nil
      val deps = thisProject.dependencies.flatMap { d =>
        val Array(from, to) = d.configuration.split("->")
        if (from != c.name) Nil else to.split(",").toSeq.flatMap { t =>
          Main.valueAt(d.project.id, t + ":compile")
          Main.valueAt(d.project.id, t + ":classDirectory").asInstanceOf[File] +:
            Main.valueAt(d.project.id, t + ":dependencyClasspath").asInstanceOf[Seq[Attributed[File]]].map(_.data)
        }
      }
      (own ++ deps ++ (baseDirectory.value / "lib" * "*.jar").get).distinct.map(Attributed.blank)
    }
  )

  def coreDefaultSettings: Seq[Setting[_]] = configSettings(Compile) ++ configSettings(Test) ++ Seq(
    target := baseDirectory.value / "target",
    streams := new TaskStreams,
    updateOptions := UpdateOptions(),
    incOptions := IncOptions(),
    isSnapshot := version.value.endsWith("-SNAPSHOT"),
    publishMavenStyle := true,
    checksums := Seq("sha1", "md5"),
    ivyLoggingLevel := UpdateLogging.Default,
    clean := IO.delete(target.value),
    test := {
      (compile in Test).value
      val dir = (classDirectory in Test).value
      val loader = new URLClassLoader((dir +: (dependencyClasspath in Test).value.map(_.data)).map(_.toURI.toURL).toArray,
        getClass.getClassLoader)
      val classes = IO.allSubpaths(dir).map(_._2).filter(n => n.endsWith(".class") && !n.contains("$"))
        .map(n => loader.loadClass(n.stripSuffix(".class").replace('/', '.')))
        .filter(k => !Modifier.isAbstract(k.getModifiers) && k.getMethods.exists(_.isAnnotationPresent(classOf[org.junit.Test])))
      if (classes.nonEmpty) {
        val junit = new JUnitCore
        (testOptions in Test).value.foreach {
          case Tests.Argument(None | Some(TestFrameworks.JUnit), args) => args.foreach {
            case a if a.startsWith("--run-listener=") =>
              junit.addListener(loader.loadClass(a.stripPrefix("--run-listener=")).newInstance.asInstanceOf[RunListener])
            case a if a.startsWith("-D") && a.contains("=") =>
              val Array(k, v) = a.drop(2).split("=", 2)
              sys.props(k) = v
            case _ =>
          }
          case _ =>
        }
        val result = junit.run(classes: _*)
        result.getFailures.forEach(f => streams.value.log.error(f.toString))
        streams.value.log.info(s"Tests: ${result.getRunCount} run, ${result.getFailureCount} failed")
        if (!result.wasSuccessful) sys.error("Tests unsuccessful")
      }
    },
    packageBin := {
      (compile in Compile).value
      val manifest = new Manifest
      manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
      packageOptions.value.foreach {
        case Package.ManifestAttributes(attributes @ _*) =>
          attributes.foreach { case (k, v) => manifest.getMainAttributes.putValue(k, v) }
        case _ =>
      }
      val out = target.value / s"${name.value}-${version.value}.jar"
      IO.jar(out, manifest, IO.allSubpaths((classDirectory in Compile).value).map { case (f, p) => p -> Files.readAllBytes(f.toPath) })
      out
    },
    Keys.`package` := packageBin.value,
    ivyModule := {
      val ivy = new IvySbt(new IvySettings)
      new ivy.Module(DefaultModuleDescriptor.newDefaultInstance(
        ModuleRevisionId.newInstance(organization.value, name.value, version.value)))
    },
    deliver := ivyModule.value.withModule(streams.value.log) { (_, md, _) =>
      val ivyXml = target.value / "ivy.xml"
      XmlModuleDescriptorWriter.write(md, ivyXml)
      ivyXml
    },
    packagedArtifacts := {
      val jar = packageBin.value
      val pom = target.value / s"${name.value}-${version.value}.pom"
      ivyModule.value.withModule(streams.value.log)((_, md, _) => PomModuleDescriptorWriter.write(md, pom, new PomWriterOptions))
      // Only the jar and the pom are packaged here; sbt by default also packages sources and
      // javadoc jars.
      Map(Artifact(name.value) -> jar, Artifact(name.value, "pom", "pom") -> pom)
    }
  )
}
