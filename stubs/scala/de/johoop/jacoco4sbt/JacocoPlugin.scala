/* Replacement for the jacoco4sbt plugin: keys and settings only; its coverage work is not rebuilt here. */
package de.johoop.jacoco4sbt

import sbt._

trait FormattedReport
final case class XMLReport(encoding: String = "utf-8") extends FormattedReport
final case class ScalaHTMLReport(encoding: String = "utf-8", withJS: Boolean = false) extends FormattedReport

object JacocoPlugin {
  object jacoco {
    val Config = Configuration("jacoco")
    val reportFormats = SettingKey[Seq[FormattedReport]]("reportFormats")
    val settings: Seq[Setting[_]] = Seq(reportFormats in Config := Seq(ScalaHTMLReport()))
  }
}
