/* Replacement for the sbt-dependency-graph plugin: its settings list; the dependency-tree work is not rebuilt here. */
package net.virtualvoid.sbt.graph

import sbt._

object DependencyGraphSettings {
  val graphSettings: Seq[Setting[_]] = Nil
}
