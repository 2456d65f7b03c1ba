package pbuild

import java.io.File
import java.net.URLClassLoader

import com.typesafe.config.Config
import play.twirl.compiler.TwirlCompiler

import scala.tools.nsc.reporters.StoreReporter
import scala.tools.nsc.{Global, Settings}

object TwirlHelper {

  /**
   * Renders the templates under sourceDir: Twirl writes each as Scala into generatedDir, scalac compiles that into
   * generatedClasses against the classpath and the build's own, and the template object renders the config.
   */
  class CompilerHelper(sourceDir: File,
                       generatedDir: File,
                       generatedClasses: File,
                       classpath: Seq[File],
                       coffeescriptCompile: Boolean) {

    def compile(templatePath: String, formatterType: String)(config: Config): Any = {
      val generated = TwirlCompiler.compile(new File(sourceDir, templatePath), sourceDir, generatedDir, formatterType).get
      val settings = new Settings
      settings.classpath.value = (classpath.map(_.getPath) :+ sys.props("java.class.path")).mkString(File.pathSeparator)
      settings.outputDirs.setSingleOutput(generatedClasses.getPath)
      val reporter = new StoreReporter
      val global = new Global(settings, reporter)
      new global.Run().compile(List(generated.getPath))
      if (reporter.hasErrors) {
        throw new IllegalStateException(s"$templatePath: " + reporter.infos.map(_.msg).mkString("; "))
      }
      // "mail/welcome.scala.txt" is the object mail.txt.welcome
      val parts = templatePath.split('/')
      val Array(name, _, extension) = parts.last.split('.')
      val objectName = (parts.init :+ extension :+ name).mkString(".")
      val loader = new URLClassLoader(Array(generatedClasses.toURI.toURL), getClass.getClassLoader)
      val template = loader.loadClass(objectName + "$")
      template.getMethod("render", classOf[Config]).invoke(template.getField("MODULE$").get(null), config)
    }
  }
}
