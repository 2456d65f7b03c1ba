/* Stand-in for sbt 0.13, the host program: its plain value types, IO and paths. */
package sbt

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardCopyOption}
import java.util.jar.{JarEntry, JarOutputStream, Manifest}

final case class ModuleID(organization: String, name: String, revision: String,
    configurations: Option[String] = None, crossVersion: Option[CrossVersion] = None) {
  def cross(v: CrossVersion): ModuleID = copy(crossVersion = Some(v))
}
final case class CrossVersion(kind: String)
object CrossVersion { val full = CrossVersion("full") }
final case class SbtExclusionRule(organization: String, name: String = "*")
final case class Artifact(name: String, `type`: String = "jar", extension: String = "jar")
final case class Credentials(path: File)
trait Resolver { def name: String }
final case class MavenRepository(name: String, root: String) extends Resolver
final case class Attributed[T](data: T)
object Attributed { def blank[T](data: T): Attributed[T] = Attributed(data) }
final case class UpdateOptions(cachedResolution: Boolean = false) {
  def withCachedResolution(b: Boolean): UpdateOptions = copy(cachedResolution = b)
}
final case class IncOptions(nameHashing: Boolean = false) {
  def withNameHashing(nameHashing: Boolean): IncOptions = copy(nameHashing = nameHashing)
}
/**
 * Only Mixed is defined here, while sbt's CompileOrder also has JavaThenScala and ScalaThenJava.
 */
object CompileOrder extends Enumeration { val Mixed = Value }
/**
 * Only Quiet and Default exist here, while sbt's UpdateLogging also has Full and DownloadOnly.
 */
object UpdateLogging extends Enumeration { val Quiet, Default = Value }
object Tags {
  final case class Tag(name: String)
  final case class Rule(limit: Int, tag: Option[Tag])
  def limitAll(n: Int): Rule = Rule(n, None)
  def limit(tag: Tag, n: Int): Rule = Rule(n, Some(tag))
}

trait TestOption
final case class TestFramework(implClassName: String)
object TestFrameworks { val JUnit = TestFramework("com.novocode.junit.JUnitFramework") }
object Tests {
  final case class Argument(framework: Option[TestFramework], args: List[String]) extends TestOption
  object Argument {
    def apply(args: String*): Argument = Argument(None, args.toList)
    def apply(tf: TestFramework, args: String*): Argument = Argument(Some(tf), args.toList)
  }
}
trait PackageOption
object Package { final case class ManifestAttributes(attributes: (String, String)*) extends PackageOption }

class Logger {
  def info(message: => String): Unit = println("[info] " + message)
  def warn(message: => String): Unit = println("[warn] " + message)
  def error(message: => String): Unit = println("[error] " + message)
}

trait FileFilter { def accept(f: File): Boolean }
final class PathFinder(files: => Seq[File]) {
  def get: Seq[File] = files
  def **(filter: FileFilter): PathFinder = new PathFinder(get.flatMap(IO.walk).filter(filter.accept).distinct)
}

object IO {
  def walk(f: File): Seq[File] = f +: Option(f.listFiles).toSeq.flatten.sorted.flatMap(walk)
  def write(f: File, content: String): Unit = { f.getAbsoluteFile.getParentFile.mkdirs(); Files.write(f.toPath, content.getBytes(UTF_8)) }
  def read(f: File): String = new String(Files.readAllBytes(f.toPath), UTF_8)
  def delete(f: File): Unit = walk(f).reverse.foreach(_.delete())
  def delete(fs: Iterable[File]): Unit = fs.foreach(f => delete(f))
  def copyFile(from: File, to: File): Unit = {
    to.getAbsoluteFile.getParentFile.mkdirs()
    Files.copy(from.toPath, to.toPath, StandardCopyOption.REPLACE_EXISTING)
  }
  /** The files under `dir`, each with its path relative to `dir`, `/`-separated. */
  def allSubpaths(dir: File): Seq[(File, String)] =
    walk(dir).filter(_.isFile).map(f => f -> dir.toPath.relativize(f.toPath).toString.replace(File.separatorChar, '/'))
  /**
   * This method takes the jar, the manifest and the entries' bytes here, while sbt's IO.jar takes
   * (file, path) pairs, then the jar, then the manifest.
   */
  def jar(out: File, manifest: Manifest, entries: Seq[(String, Array[Byte])]): Unit = {
    out.getAbsoluteFile.getParentFile.mkdirs()
    val jar = new JarOutputStream(new FileOutputStream(out), manifest)
    try entries.foreach { case (path, bytes) => jar.putNextEntry(new JarEntry(path)); jar.write(bytes) } finally jar.close()
  }
  def createTemporaryDirectory: File = Files.createTempDirectory("sbt_").toFile
}
