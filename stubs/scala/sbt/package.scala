/* Stand-in for sbt 0.13, the host program: the package-level members this build's code calls. */
import java.io.File
import java.util.regex.Pattern

package object sbt {
  type Setting[T] = Def.Setting[T]
  type File = java.io.File
  val Compile = Configuration("compile")
  val Test = Configuration("test")
  val Global, GlobalScope, ThisBuild: ScopeAxis = new ScopeAxis { def axis: Option[String] = None }

  def file(path: String): File = new File(path)
  def singleFileFinder(f: File): PathFinder = new PathFinder(Seq(f))
  implicit def globFilter(expression: String): FileFilter = {
    val regex = expression.split("\\*", -1).map(Pattern.quote).mkString(".*")
    new FileFilter { def accept(f: File): Boolean = f.getName.matches(regex) }
  }
  implicit class RichFile(f: File) {
    def /(child: String): File = new File(f, child)
    def **(filter: FileFilter): PathFinder = singleFileFinder(f) ** filter
    def *(filter: FileFilter): PathFinder = new PathFinder(Option(f.listFiles).toSeq.flatten.filter(filter.accept).sorted)
  }

  def addCompilerPlugin(m: ModuleID): Setting[Seq[ModuleID]] =
    Keys.libraryDependencies += m.copy(configurations = Some("plugin->default(compile)"))
  def addCommandAlias(name: String, value: String): Seq[Setting[_]] =
    // The alias is stored here as a setting under the alias configuration, which Main's command
    // looks up, while sbt adds the alias to the state through onLoad and onUnload.
    Seq(SettingKey[String](name) in Configuration("alias") := value)

  implicit class SeqSetting[A](k: SettingKey[Seq[A]]) {
    def +=(v: => A): Setting[Seq[A]] = k := k.value :+ v
    def ++=(vs: => Seq[A]): Setting[Seq[A]] = k := k.value ++ vs
  }
  implicit class SeqTask[A](k: TaskKey[Seq[A]]) {
    def +=(v: => A): Setting[Task[Seq[A]]] = k := k.value :+ v
    def ++=(vs: => Seq[A]): Setting[Task[Seq[A]]] = k := k.value ++ vs
  }
  implicit class InitTask[T](i: Def.Initialize[Task[T]]) {
    def value: T = i.eval().run
    def taskValue: Task[T] = i.eval()
  }
  implicit class Map3[A, B, C](t: (Scoped[A], Scoped[B], Scoped[C])) {
    def map[R](f: (A, B, C) => R): Def.Initialize[Task[R]] = Def.task(f(t._1.value, t._2.value, t._3.value))
  }
  implicit class Map8[A, B, C, D, E, F, G, H](
      t: (Scoped[A], Scoped[B], Scoped[C], Scoped[D], Scoped[E], Scoped[F], Scoped[G], Scoped[H])) {
    def map[R](f: (A, B, C, D, E, F, G, H) => R): Def.Initialize[Task[R]] =
      Def.task(f(t._1.value, t._2.value, t._3.value, t._4.value, t._5.value, t._6.value, t._7.value, t._8.value))
  }
}
