/* Replacement for the sbt-pgp plugin: signs the packaged artifacts with Debian's gpg and the default key. */
package com.typesafe.sbt

import java.io.File
import sbt._
import sbt.Keys._
import scala.sys.process._

object SbtPgp extends AutoPlugin {
  override def projectSettings: Seq[Setting[_]] = Seq(
    pgp.PgpKeys.signedArtifacts := packagedArtifacts.value.flatMap { case (a, f) =>
      val asc = new File(f.getPath + ".asc")
      if (Seq("gpg", "--batch", "--yes", "--armor", "--detach-sign", "--output", asc.getPath, f.getPath).! != 0)
        sys.error(s"gpg could not sign $f")
      Seq(a -> f, a.copy(`type` = a.`type` + ".asc", extension = a.extension + ".asc") -> asc)
    }
  )
}
