package pbuild

import sbt.Keys._
import sbt._

object GitStampPlugin {
  /**
   * The build repository's head commit, branch and whether its tracked files are unchanged, as manifest attributes.
   */
  def gitStampSettings: Seq[Setting[_]] = Seq(
    packageOptions += {
      val git = VersioningPlugin.Keys.gitRepository.value
      Package.ManifestAttributes(
        "X-Git-Head-Rev" -> git.getRepository.resolve("HEAD").name
        , "X-Git-Branch" -> git.getRepository.getBranch
        , "X-Git-Repo-Is-Clean" -> (!git.status().call().hasUncommittedChanges).toString
      )
    }
  )
}
