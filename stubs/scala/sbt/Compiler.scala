/* Stand-in for sbt 0.13's compiler bridge: the embedded scalac, whole sources at once. */
package sbt

import java.io.File
import scala.tools.nsc.{Global, Settings}
import scala.tools.nsc.reporters.StoreReporter

object Compiler {
  /** Compiles the sources into a fresh `out` against `classpath` and the host's own; fails with the errors. */
  def apply(sources: Seq[File], classpath: Seq[File], out: File, options: Seq[String] = Nil): inc.Analysis = {
    // Each call deletes the output and recompiles every source with warnings off, whereas sbt's
    // own compiler works incrementally.
    IO.delete(out)
    out.mkdirs()
    if (sources.isEmpty) return new inc.Analysis(Map())
    val settings = new Settings
    settings.processArguments(options.toList, processAll = true)
    settings.classpath.value = (classpath.map(_.getPath) :+ sys.props("java.class.path")).mkString(File.pathSeparator)
    settings.outputDirs.setSingleOutput(out.getPath)
    settings.nowarn.value = true
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    import global._
    val run = new Run
    run.compile(sources.map(_.getPath).toList)
    if (reporter.hasErrors) sys.error(reporter.infos.filter(_.severity == reporter.ERROR)
      .map(i => s"${i.pos.source.path}:${i.pos.line}: ${i.msg}").mkString("", "\n", "\nCompilation failed"))
    new inc.Analysis(run.units.map { unit =>
      val classes = unit.body.collect { case c: ClassDef => c.symbol }.flatMap { s =>
        val name = s.javaBinaryNameString
        val mirror = s.isModuleClass && exitingPickler(s.owner.isPackageClass && s.companionClass == NoSymbol)
        (if (mirror) Seq(name.stripSuffix("$")) else Nil) :+ name
      }
      new File(unit.source.path).getCanonicalFile -> classes.map(n => new File(out, n + ".class"))
    }.toMap)
  }
}
