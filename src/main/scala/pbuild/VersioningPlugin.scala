/*
 * An sbt plugin whose tasks raise the version held in JSON build configs under a project root.
 * Each task derives a target version from the current one, then passes both to doUpdate, which may
 * split the change into two doSingleUpdate passes. Each pass checks the git tree is clean and
 * writes the new version into every matching config. It then optionally commits, and for
 * unqualified versions tags and merges into a release branch.
 */
package pbuild

import org.bitbucket.pshirshov.pbuild.model.{BuildConfig, Version}
import org.bitbucket.pshirshov.pbuild.util.PropUtils
import org.eclipse.jgit.api.MergeCommand.FastForwardMode
import org.eclipse.jgit.api.ResetCommand.ResetType
import org.eclipse.jgit.api.{Git, Status}
import sbt.Keys._
import sbt._
import spray.json._
import BuildConfig.CfgProtocol._

object VersioningPlugin extends AutoPlugin {

  /**
   * Task and setting keys, imported below. settings gives currentVersion, gitRepository,
   * projectRoot and releaseBranch no value, so the build defining this plugin must.
   */
  object Keys {
    lazy val updateBugfix = TaskKey[Unit]("updateBugfix", "Update bugfix version")
    lazy val updateMinor = TaskKey[Unit]("updateMinor", "Update minor version")
    lazy val updateMajor = TaskKey[Unit]("updateMajor", "Update minor version")
    lazy val setCustom = TaskKey[Unit]("setCustom", "Update to custom version")

    lazy val nextBugfixVersion = TaskKey[Version]("nextBugfixVersion", "New bugfix version to set")
    lazy val nextMinorVersion = TaskKey[Version]("nextMinorVersion", "New minor version to set")
    lazy val nextMajorVersion = TaskKey[Version]("nextMajorVersion", "New major version to set")
    lazy val nextCustomVersion = TaskKey[Version]("nextCustomVersion", "New major version to set")

    lazy val currentVersion = SettingKey[Version]("currentVersion", "Current version")
    lazy val gitRepository = SettingKey[Git]("gitRepository", "Git repository object")
    lazy val projectRoot = SettingKey[String]("projectRoot", "Project root")

    lazy val doCommit = SettingKey[Boolean]("doCommit", "Merge release versions into release branch")
    lazy val doMerge = SettingKey[Boolean]("doMerge", "Merge release versions into release branch")
    lazy val releaseBranch = SettingKey[Option[String]]("releaseBranch", "Release branch to merge stable versions into")
  }

  import Keys._

  /**
   * Next versions come from the current one; the four update tasks differ only in which
   * next-version key they read.
   */
  def settings = Seq(
    nextBugfixVersion := currentVersion.value.bumpBugfix,
    nextMinorVersion := currentVersion.value.bumpMinor,
    nextMajorVersion := currentVersion.value.bumpMajor,
    nextCustomVersion := {
      // The custom target comes from a JVM system property, parsed and unwrapped with get.
      Option(System.getProperty("pb.next.version")) match {
        case Some(v) =>
          Version(v).get

        case None =>
          // Without the property the target equals the current version, so doSingleUpdate's
          // greater-than check rejects it.
          currentVersion.value
      }
    },

    doCommit := PropUtils.propertyToBoolean("pb.do.commit"),
    doMerge := PropUtils.propertyToBoolean("pb.do.merge"),

    updateBugfix := ((doCommit, doMerge, gitRepository, releaseBranch, projectRoot, nextBugfixVersion, currentVersion, streams) map {
      (doCommit, doMerge, git, releaseBranch, projectRoot, nextVersion, currentVersion, streams) =>
        doUpdate(streams, currentVersion, nextVersion, projectRoot, releaseBranch, git, doMerge, doCommit)
    }).value,

    updateMinor := ((doCommit, doMerge, gitRepository, releaseBranch, projectRoot, nextMinorVersion, currentVersion, streams) map {
      (doCommit, doMerge, git, releaseBranch, projectRoot, nextVersion, currentVersion, streams) =>
        doUpdate(streams, currentVersion, nextVersion, projectRoot, releaseBranch, git, doMerge, doCommit)
    }).value,

    updateMajor := ((doCommit, doMerge, gitRepository, releaseBranch, projectRoot, nextMajorVersion, currentVersion, streams) map {
      (doCommit, doMerge, git, releaseBranch, projectRoot, nextVersion, currentVersion, streams) =>
        doUpdate(streams, currentVersion, nextVersion, projectRoot, releaseBranch, git, doMerge, doCommit)
    }).value,

    setCustom := ((doCommit, doMerge, gitRepository, releaseBranch, projectRoot, nextCustomVersion, currentVersion, streams) map {
      (doCommit, doMerge, git, releaseBranch, projectRoot, nextVersion, currentVersion, streams) =>
        // doSingle = true keeps a custom target from being split into a release step plus a bump.
        doUpdate(streams, currentVersion, nextVersion, projectRoot, releaseBranch, git, doMerge, doCommit, doSingle = true)
    }).value
  )

  /**
   * Example: current version carries a qualifier, doCommit is on, and updateMinor runs. The first
   * pass goes current to unqualified, which can tag and merge. The second pass goes unqualified to
   * the bumped minor.
   */
  def doUpdate(s: TaskStreams, cv: Version, nv: Version, projectRoot: String, releaseBranch: Option[String], git: Git, doMerge: Boolean, doCommit: Boolean, doSingle: Boolean = false): Unit = {
    // a qualified version is first released without its qualifier, then bumped; without a commit
    // the release step would only leave edits that fail the next step's clean-tree check
    if (cv.qualifier.isDefined && !doSingle && doCommit) {
      doSingleUpdate(s, cv, cv.withoutQualifier, projectRoot, releaseBranch, git, doMerge, doCommit)
      doSingleUpdate(s, cv.withoutQualifier, nv, projectRoot, releaseBranch, git, doMerge, doCommit)
    } else {
      doSingleUpdate(s, cv, nv, projectRoot, releaseBranch, git, doMerge, doCommit)
    }
  }

  def doSingleUpdate(s: TaskStreams, cv: Version, nv: Version, projectRoot: String, releaseBranch: Option[String], git: Git, doMerge: Boolean, doCommit: Boolean): Unit = {
    val cvs = cv.string
    val nvs = nv.string
    s.log.info(s"Updating: `$cvs` ==> `$nvs`")

    // Equal or lower targets abort before any file or git change.
    if (cv >= nv) {
      throw new IllegalStateException("New version must be greater than current one")
    }

    // Requiring a clean tree first means the later commit-all holds only these config edits.
    checkStatus(s, git)

    s.log.info(s"Looking for config files in `${projectRoot}`")
    configFiles(file(projectRoot))
      .foreach {
        file =>
          s.log.info(s"Updating ${file.getCanonicalPath} with version $nvs")
          // Each config's properties map gets project.version set or replaced; the rest of the
          // config is copied unchanged.
          val config = BuildConfig.loadConfig(file.getCanonicalPath)
          val newConfig = config.copy(
            properties = config.properties.updated("project.version", nvs)
          )

          // The whole file is rewritten from the re-serialised config, so its original formatting
          // is not kept.
          val newConfigString = newConfig.toJson.prettyPrint
          IO.write(file, newConfigString)
          s.log.info(s"Done")
      }

    if (doCommit) {
      git.commit()
        .setMessage(s"devops: version bumped from $cvs to $nvs")
        .setAll(true)
        .call()

      // Tags and release merges happen only for versions without a qualifier.
      if (nv.qualifier.isEmpty && doMerge) {
        val currentBranch = git.getRepository.getBranch
        // HEAD is captured before switching branches so the merge brings in the version-bump
        // commit just made.
        val currentCommit = git.getRepository.getRef("HEAD")

        git.tag().setName(s"v-$nvs").call()

        releaseBranch match {
          case Some(rb) =>
            git.checkout().setName(rb).call()
            // Submodules are synced to the release branch before its cleanliness is checked.
            git.submoduleUpdate().call()
            checkStatus(s, git)
            // NO_FF always records a merge commit on the release branch, even when fast-forward
            // were possible.
            git.merge()
              .include(currentCommit)
              .setFastForward(FastForwardMode.NO_FF)
              .setCommit(true)
              .call()
            git.tag().setName(s"release-$nvs").call()
            git.checkout().setName(currentBranch).call()

          case None =>
        }
      }

      // A hard reset to HEAD drops any leftover working-tree changes after committing.
      git.reset().setMode(ResetType.HARD).setRef("HEAD").call()
    }
  }

  /**
   * Throws rather than returning when anything is uncommitted, after logging the changed paths.
   */
  private def checkStatus(s: TaskStreams, git: Git): Status = {
    val status = git.status().call()
    if (!status.isClean) {
      s.log.error(s"Uncommitted changes: ${status.getUncommittedChanges}")
      throw new IllegalStateException("Repository is not clean!")
    }
    status
  }

  def configFiles(base: File): Seq[File] = {
    // ** searches base and all its descendants for names matching the glob.
    val finder: PathFinder = singleFileFinder(base) ** globFilter("*perfect-build.*json*")
    finder.get
  }
}
