/* Replacement for the sbt-assembly plugin: builds the fat jar, settling duplicate paths by the merge strategy. */
package sbtassembly

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.jar.{Attributes, JarFile, Manifest}
import sbt._
import sbt.Keys._
import scala.collection.JavaConverters._

/** Settles the files one path has in the assembly's sources, each as (source name, contents). */
abstract class MergeStrategy(val name: String) {
  def apply(path: String, files: Seq[(String, Array[Byte])]): Seq[(String, Array[Byte])]
  override def toString: String = name
}

object MergeStrategy {
  private def of(name: String)(f: (String, Seq[(String, Array[Byte])]) => Seq[(String, Array[Byte])]) =
    new MergeStrategy(name) { def apply(path: String, files: Seq[(String, Array[Byte])]) = f(path, files) }
  private def lines(files: Seq[(String, Array[Byte])]) = files.flatMap(f => new String(f._2, UTF_8).linesIterator)

  val concat = of("concat")((path, files) => Seq(path -> lines(files).mkString("", "\n", "\n").getBytes(UTF_8)))
  val filterDistinctLines =
    of("filterDistinctLines")((path, files) => Seq(path -> lines(files).distinct.mkString("", "\n", "\n").getBytes(UTF_8)))
  val rename = of("rename")((path, files) =>
    if (files.size == 1) Seq(path -> files.head._2) else files.map { case (source, b) => s"${path}_${source.stripSuffix(".jar")}" -> b })
  val discard = of("discard")((_, _) => Nil)
  val last = of("last")((path, files) => Seq(path -> files.last._2))
  val deduplicate = of("deduplicate")((path, files) =>
    if (files.map(_._2.toSeq).distinct.size == 1) Seq(path -> files.head._2)
    else sys.error(s"deduplicate: different file contents found in the following:\n" + files.map(f => s"${f._1}:$path").mkString("\n")))
}

object PathList {
  def unapplySeq(path: String): Option[List[String]] = Some(path.split("/").toList)
}

object Assembly {
  def isConfigFile(path: String): Boolean = path.endsWith(".conf")
  def isReadme(name: String): Boolean = name.toLowerCase.startsWith("readme")
  def isLicenseFile(name: String): Boolean = Seq("license", "licence").exists(name.toLowerCase.startsWith)

  /** The entries of class folders and jars, in order, merged path by path. */
  def apply(out: File, sources: Seq[File], strategy: String => MergeStrategy): File = {
    val entries = sources.filter(_.exists).flatMap { s =>
      if (s.isDirectory) IO.allSubpaths(s).map { case (f, p) => (s.getName, p, Files.readAllBytes(f.toPath)) }
      else {
        val jar = new JarFile(s)
        try jar.entries.asScala.filterNot(_.isDirectory).map(e => (s.getName, e.getName, jar.getInputStream(e).readAllBytes)).toList
        finally jar.close()
      }
    }
    val byPath = entries.groupBy(_._2)
    val merged = entries.map(_._2).distinct.flatMap(p => strategy(p)(p, byPath(p).map(e => e._1 -> e._3)))
    // The manifest here carries only its version, while sbt-assembly also writes a Main-Class when
    // one is set for assembly.
    val manifest = new Manifest
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    IO.jar(out, manifest, merged)
    out
  }
}

object AssemblyPlugin extends AutoPlugin {
  object autoImport {
    val Assembly = sbtassembly.Assembly
    val assembly = TaskKey[File]("assembly", "Builds a jar of the project with its dependencies.")
    val assemblyMergeStrategy = SettingKey[String => MergeStrategy]("assemblyMergeStrategy")
  }
  import autoImport._

  /**
   * Every path defaults to deduplicate here, while sbt-assembly's default strategy discards the
   * manifest and signature files under META-INF and settles several other paths before falling
   * back to deduplicate.
   */
  override def projectSettings: Seq[Setting[_]] = Seq(
    test in assembly := test.value,
    assemblyMergeStrategy in assembly := (_ => MergeStrategy.deduplicate),
    assembly := {
      (test in assembly).value
      (compile in Compile).value
      val out = target.value / s"${name.value}-assembly-${version.value}.jar"
      streams.value.log.info(s"Packaging $out")
      sbtassembly.Assembly(out, (classDirectory in Compile).value +: (dependencyClasspath in Compile).value.map(_.data),
        (assemblyMergeStrategy in assembly).value)
    }
  )
}
