/*
 * Copies example/ into a temporary folder, makes it a git repository with one commit on master,
 * and runs the stubs/sbt launcher there. The companion's assertHas puts the whole output in the
 * message when a part is missing.
 */
package pbuild

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.jar.{JarEntry, JarOutputStream}

import org.junit.Assert.assertTrue

import scala.sys.process._

object Fixture {
  def assertHas(out: String, parts: String*): Unit = parts.foreach(p => assertTrue(s"no '$p' in:\n$out", out.contains(p)))
}

/** A temporary copy of example/ made a git repository on master, and the launcher run in it. */
class Fixture {
  /**
   * The tests' working folder, which must hold example/ and stubs/sbt.
   */
  private val home = new File(".").getCanonicalFile
  val dir: File = Files.createTempDirectory("pbuild").toFile
  /**
   * Passed only to launcher processes, so a test sets it before the sbt call that needs it.
   */
  var env: Seq[(String, String)] = Nil
  Seq("cp", "-r", new File(home, "example").getPath + "/.", dir.getPath).!!
  git("init", "-q", "-b", "master")
  commit()

  def git(args: String*): String =
    // A fixed committer identity lets commits work without any global git setup. Output is
    // trimmed, and a non-zero exit throws.
    Process(Seq("git", "-c", "user.name=t", "-c", "user.email=t@example.com") ++ args, dir).!!.trim

  def commit(): Unit = { git("add", "-A"); git("commit", "-qm", "change") }

  def write(path: String, content: String): File = {
    val f = new File(dir, path)
    f.getParentFile.mkdirs()
    Files.write(f.toPath, content.getBytes(UTF_8))
    f
  }

  def read(path: String): String = new String(Files.readAllBytes(new File(dir, path).toPath), UTF_8)

  def jar(path: String, entries: (String, String)*): Unit = {
    // write creates the empty file and its parent folders, which the stream then overwrites.
    val out = new JarOutputStream(new FileOutputStream(write(path, "")))
    entries.foreach { case (name, text) => out.putNextEntry(new JarEntry(name)); out.write(text.getBytes(UTF_8)) }
    out.close()
  }

  /** Runs stubs/sbt here with `input` on its standard input: its exit code and its output. */
  def sbtWithInput(input: String, args: String*): (Int, String) = {
    val out = new StringBuilder
    val code = (Process(new File(home, "stubs/sbt").getPath +: args, dir, env: _*) #< new ByteArrayInputStream(input.getBytes))
      .!(ProcessLogger(l => out.append(l).append('\n')))
    (code, out.toString)
  }

  def sbt(args: String*): (Int, String) = sbtWithInput("", args: _*)
}
