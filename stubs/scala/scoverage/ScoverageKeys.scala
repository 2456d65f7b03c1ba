/* Replacement for the sbt-scoverage plugin's keys; its coverage work is not rebuilt here. */
package scoverage

import sbt._

object ScoverageKeys {
  val coverageMinimum = SettingKey[Double]("coverageMinimum")
  val coverageFailOnMinimum = SettingKey[Boolean]("coverageFailOnMinimum")
}
