/* Replacement for the sbt-pgp plugin's keys. */
package com.typesafe.sbt.pgp

import java.io.File
import sbt._

object PgpKeys {
  val signedArtifacts = TaskKey[Map[Artifact, File]]("signedArtifacts", "Packaged artifacts with their signatures.")
}
