/* Stand-in for sbt 0.13's incremental-compile analysis: the class files each compiled source produced. */
package sbt.inc

import java.io.File

final class Analysis(productsBySource: Map[File, Seq[File]]) {
  override def toString: String = s"Analysis: ${productsBySource.size} sources"
  object relations {
    def allSources: Set[File] = productsBySource.keySet
    def products(source: File): Seq[File] = productsBySource.getOrElse(source, Nil)
  }
}
