/* Stand-in for sbt 0.13, the host program: keys, settings, tasks and their one evaluator. */
package sbt

import java.io.File
import scala.collection.mutable
import scala.util.DynamicVariable

trait ScopeAxis { def axis: Option[String] }

/** A key, as `[scope:]name`; `in` gives it a configuration, another key's name or none (Global, ThisBuild). */
abstract class Scoped[T](val name: String, val scope: Option[String]) extends ScopeAxis {
  def axis: Option[String] = Some(name)
  def id: String = scope.fold(name)(_ + ":" + name)
  def value: T
  def map[R](f: T => R): Def.Initialize[Task[R]] = Def.task(f(value))
}

final class SettingKey[T](name: String, scope: Option[String] = None) extends Scoped[T](name, scope) {
  /**
   * Any axis replaces the whole scope here, so a configuration and a task axis cannot be combined,
   * while sbt keeps the project, configuration and task axes apart.
   */
  def in(a: ScopeAxis): SettingKey[T] = new SettingKey[T](name, a.axis)
  def :=(v: => T): Setting[T] = new Def.Setting(id, () => v)
  def value: T = Def.get(id).asInstanceOf[T]
}
object SettingKey { def apply[T](name: String, description: String = ""): SettingKey[T] = new SettingKey[T](name) }

final class TaskKey[T](name: String, scope: Option[String] = None) extends Scoped[T](name, scope) {
  def in(a: ScopeAxis): TaskKey[T] = new TaskKey[T](name, a.axis)
  def :=(v: => T): Setting[Task[T]] = new Def.Setting(id, () => Def.newTask(v))
  def value: T = Def.get(id).asInstanceOf[Task[T]].run
  /**
   * The tags are dropped here, while sbt attaches them to the task so that concurrentRestrictions
   * can limit it.
   */
  def tag(tags: Tags.Tag*): Def.Initialize[Task[T]] = Def.task(value)
}
object TaskKey { def apply[T](name: String, description: String = ""): TaskKey[T] = new TaskKey[T](name) }

/** Runs once, in the context of the setting that made it, when first asked. */
final class Task[T](context: Def.Context, body: () => T) {
  /**
   * Tasks run here one at a time, when a body asks for their value and in that order, while sbt
   * runs a task's inputs first and runs independent tasks in parallel.
   */
  lazy val run: T = Def.context.withValue(context)(body())
}

object Def {
  final class Setting[T](val key: String, val init: () => T)
  final class Initialize[T](val eval: () => T)
  final class Context(val evaluator: Evaluator, val key: String, val index: Int)
  val context = new DynamicVariable[Context](null)

  def task[T](v: => T): Initialize[Task[T]] = new Initialize(() => newTask(v))
  def newTask[T](v: => T): Task[T] = new Task(context.value, () => v)
  /** Inside the setting of a key, that key gives its value before the setting; any other key its final value. */
  def get(id: String): Any = {
    val c = context.value
    c.evaluator(id, if (id == c.key) c.index else Int.MaxValue)
  }
}

/** One project's settings in order; a key falls back from test to compile, then to no scope. */
final class Evaluator(val project: Project, settings: Seq[Setting[_]]) {
  private val defs = settings.groupBy(_.key).map { case (k, ds) => k -> ds.toIndexedSeq }
  private val cache = mutable.Map[(String, Int), Any]()
  def reset(): Unit = cache.clear()
  def keys: collection.Set[String] = defs.keySet
  def defined(id: String): Boolean = defs.contains(id) || fallback(id).exists(defined)
  def apply(id: String, before: Int = Int.MaxValue): Any = {
    val ds = defs.getOrElse(id, IndexedSeq())
    val i = math.min(before, ds.size) - 1
    if (i >= 0) cache.getOrElseUpdate((id, i), Def.context.withValue(new Def.Context(this, id, i))(ds(i).init()))
    else apply(fallback(id).getOrElse(sys.error(s"Reference to undefined setting: ${project.id}/$id")))
  }
  private def fallback(id: String): Option[String] = id.split(":", 2) match {
    case Array("test", k) => Some("compile:" + k)
    case Array(_, k) => Some(k)
    case _ => None
  }
}

final case class Configuration(name: String) extends ScopeAxis { def axis: Option[String] = Some(name) }
final class AddSettings
object AddSettings { val allDefaults = new AddSettings }
final class State(val currentProject: Project)

final case class ProjectReference(id: String) {
  def %(configuration: String): ClasspathDep[ProjectReference] = ClasspathDep(this, configuration)
}
final case class ClasspathDep[P](project: P, configuration: String)

final class Project(val id: String, val base: File, aggregates: () => Seq[ProjectReference],
    deps: () => Seq[ClasspathDep[ProjectReference]], own: () => Seq[Setting[_]], val plugins: Seq[AutoPlugin]) {
  def aggregate: Seq[ProjectReference] = aggregates()
  def dependencies: Seq[ClasspathDep[ProjectReference]] = deps()
  def allSettings: Seq[Setting[_]] = own()
  private def copy(ss: () => Seq[Setting[_]], ps: Seq[AutoPlugin]) = new Project(id, base, aggregates, deps, ss, ps)
  def settings(ss: Setting[_]*): Project = copy(() => own() ++ ss, plugins)
  def enablePlugins(ps: AutoPlugin*): Project = copy(own, plugins ++ ps)
  def disablePlugins(ps: AutoPlugin*): Project = copy(own, plugins.filterNot(ps.contains))
}
object Project {
  def apply(id: String, base: File, aggregate: => Seq[ProjectReference] = Nil,
      dependencies: => Seq[ClasspathDep[ProjectReference]] = Nil, delegates: => Seq[ProjectReference] = Nil,
      settings: => Seq[Setting[_]] = Nil, configurations: Seq[Configuration] = Nil,
      auto: AddSettings = AddSettings.allDefaults): Project =
    // The delegates, configurations and auto arguments are ignored here, while sbt uses each of
    // them.
    new Project(id, base, () => aggregate, () => dependencies, () => settings, Nil)
  implicit def projectToRef(p: Project): ProjectReference = ProjectReference(p.id)
  def extract(s: State): State = s
}

trait Build {
  def projects: Seq[Project]
  def settings: Seq[Setting[_]] = Nil
}
trait Plugin { def settings: Seq[Setting[_]] = Nil }
abstract class AutoPlugin {
  def projectSettings: Seq[Setting[_]] = Nil
  def buildSettings: Seq[Setting[_]] = Nil
}
