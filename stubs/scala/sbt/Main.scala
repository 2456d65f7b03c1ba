/* Stand-in for sbt 0.13, the host program: loads the build in project/ of the current folder and runs commands. */
package sbt

import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import scala.io.StdIn
import Keys._

object Main {
  private var projects: Seq[Project] = Nil
  private var evaluators: Map[String, Evaluator] = Map()
  private var current: Project = _
  /** Plugins that the host adds to every project, as sbt does for those triggered on all. */
  private val autoPlugins: Seq[AutoPlugin] = Seq(com.typesafe.sbt.SbtPgp)

  def valueAt(projectId: String, id: String): Any = evaluators(projectId)(id) match {
    case t: Task[_] => t.run
    case v => v
  }

  def main(args: Array[String]): Unit = {
    val (props, commands) = args.toSeq.partition(_.startsWith("-D"))
    props.foreach { p => val Array(k, v) = p.drop(2).split("=", 2); sys.props(k) = v }
    attempt(load(), exit = true)
    if (commands.nonEmpty) commands.foreach(c => attempt(command(c), exit = true))
    else Iterator.continually {
      print(valueAt(current.id, "shellPrompt").asInstanceOf[State => String](new State(current)))
      Console.flush()
      StdIn.readLine()
    }.takeWhile(_ != null).foreach(c => attempt(command(c), exit = false))
  }

  private def attempt(f: => Unit, exit: Boolean): Unit = try f catch {
    case e: Throwable =>
      def cause(t: Throwable): Throwable = t match {
        case _: InvocationTargetException | _: ExceptionInInitializerError if t.getCause != null => cause(t.getCause)
        case _ => t
      }
      val c = cause(e)
      println("[error] " + Option(c.getMessage).getOrElse(c.toString))
      if (exit) sys.exit(1)
  }

  private def hostSettings(p: Project): Seq[Setting[_]] = Seq(
    baseDirectory := p.base.getCanonicalFile, name := p.id,
    libraryDependencies := Nil, excludeDependencies := Nil, credentials := Nil, scalacOptions := Nil,
    javacOptions := Nil, testOptions := Nil, packageOptions := Nil)

  private def load(): Unit = {
    val out = file("project/target/classes")
    Compiler((file("project") * "*.scala").get, Nil, out)
    val loader = new URLClassLoader(Array(out.toURI.toURL), getClass.getClassLoader)
    val build = IO.allSubpaths(out).map(_._2).filter(_.endsWith("$.class"))
      .map(n => loader.loadClass(n.stripSuffix(".class").replace('/', '.'))).find(classOf[Build].isAssignableFrom)
      .getOrElse(sys.error("No build definition in project/*.scala")).getField("MODULE$").get(null).asInstanceOf[Build]
    projects = build.projects
    evaluators = projects.map(p => p.id -> new Evaluator(p, hostSettings(p) ++ build.settings ++
      (autoPlugins ++ p.plugins).flatMap(_.projectSettings) ++ p.allSettings)).toMap
    // The first project becomes current here, while sbt starts in the project whose base is the
    // build's root folder.
    current = projects.head
    evaluators.values.foreach(e => e.keys.foreach(e(_)))
  }

  private def byId(id: String): Project = projects.find(_.id == id).getOrElse(sys.error(s"Not a valid project ID: $id"))
  private def aggregated(p: Project): Seq[Project] = p.aggregate.map(r => byId(r.id)).flatMap(a => a +: aggregated(a))

  /** `;a;b`, an alias, `projects`, `project ID`, or `[project/][config:]key` at that project and those it aggregates. */
  def command(line: String): Unit = {
    evaluators.values.foreach(_.reset())
    line.trim match {
      case "" =>
      case c if c.startsWith(";") => c.split(";").foreach(command)
      case "projects" => projects.foreach(p => println(s"[info] \t${if (p eq current) "*" else " "} ${p.id}"))
      case c if c.startsWith("project ") => current = byId(c.stripPrefix("project ").trim)
      case c if evaluators(current.id).keys.contains("alias:" + c) => command(valueAt(current.id, "alias:" + c).toString)
      case c =>
        val (p, key) = c.split("/", 2) match {
          case Array(pid, k) => (byId(pid), k)
          case _ => (current, c)
        }
        val id = if (key.contains(":")) key else "compile:" + key
        val targets = (p +: aggregated(p)).filter(t => evaluators(t.id).defined(id))
        if (targets.isEmpty) sys.error(s"Not a valid key: $key")
        // Every result that is not Unit is printed here, tasks included, while sbt prints a task's
        // result only under show.
        targets.foreach(t => valueAt(t.id, id) match {
          case () =>
          case v => println(s"[info] ${t.id}/$key: $v")
        })
    }
  }
}
