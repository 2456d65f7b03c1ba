/*
 * Publishes a module's artifacts to several repositories in turn, as sbt tasks. publishTask walks
 * the distinct repositories and skips those that accept only framework modules when isFramework is
 * false. For each remaining one it builds a publish config, registers that repository's resolver
 * with Ivy for that single publish, then puts back the resolvers that were there before.
 * MultiPublish passes the packaged artifacts and MultiPublishSigned passes the PGP-signed ones,
 * and both share the same settings.
 */
package pbuild

import java.io.File

import com.typesafe.sbt.pgp.PgpKeys
import org.bitbucket.pshirshov.pbuild.model.PublishingRepository
import org.bitbucket.pshirshov.pbuild.util.PropUtils
import sbt.Keys._
import sbt._

import scala.collection.JavaConversions._

object MultiPublishPlugin extends Plugin {
  lazy val MultiPublishSigned: TaskKey[Unit] = TaskKey[Unit]("multi-publish-signed", "Publish to list of repos")
  lazy val MultiPublish: TaskKey[Unit] = TaskKey[Unit]("multi-publish", "Publish to list of repos")

  /**
   * Both tasks read this key scoped to MultiPublish, so it must be set in that scope.
   */
  lazy val repositoryList = SettingKey[Seq[PublishingRepository]]("repositoryList", "List of repositories to publish to.")
  lazy val isFramework = SettingKey[Boolean]("isFramework", "Is framework part or not")
  lazy val allowOverwrite = SettingKey[Boolean]("allowOverwrite", "Allow release overvriting")

  def publishTask(
                   streams: Keys.TaskStreams,
                   ivyModule: IvySbt#Module,
                   repositories: Seq[PublishingRepository],
                   artifacts: Map[Artifact, File],
                   isSnap: Boolean,
                   allowOverwrite: Boolean,
                   isFw: Boolean,
                   publishMavenStyle: Boolean,
                   ivyFile: File,
                   checksums: Seq[String],
                   logging: UpdateLogging.Value
                 ): Unit = {
    ivyModule.withModule(streams.log) { case (ivy, module, _) =>
      // distinct removes equal repositories, so each one is published to only once.
      for (repo <- repositories.toList.distinct) {
        // A repository without publishAll receives only framework modules, for example when
        // isFramework is true.
        if (repo.publishAll || isFw) {
          val resolver = repo.resolver(isSnap)
          // With Maven-style publishing the ivy file is None, so no ivy.xml is published.
          val updatedConfig = Classpaths.publishConfig(
            artifacts = artifacts.toList.sortBy(_._1.name).toMap,
            ivyFile = if (publishMavenStyle) None else Some(ivyFile),
            resolverName = resolver.name,
            checksums = checksums,
            logging = logging,
            overwrite = allowOverwrite
          )

          streams.log.info(s"Processing resolver ${repo}")
          // The resolver list is copied before the target resolver is added so that the finally
          // block can restore it.
          val originalResolvers = ivy.getSettings.getResolvers.toList

          val ivyResolver = ResolverConverter.convert(resolver, ivy.getSettings, streams.log)

          // the target resolver is only registered for the duration of this publish
          ivy.getSettings.addResolver(ivyResolver)

          try {
            IvyActions.publish(ivyModule, updatedConfig, streams.log)
          } finally {
            // This runs even when publishing throws, so the temporary resolver is never left
            // behind for the next repository or later tasks.
            ivy.getSettings.getResolvers.clear()
            originalResolvers.foreach {
              r =>
                ivy.getSettings.addResolver(r)
            }
          }
        } else {
          streams.log.info(s"Module ${module.getModuleRevisionId} skipped for ${repo.repository}")
        }
      }

    }
  }

  private[this] def checkFilesPresent(artifacts: Seq[(org.apache.ivy.core.module.descriptor.Artifact, File)])
                                     (implicit log: Logger): Unit = {
    // Only logs the missing paths, one per line, and does not stop publishing.
    val missing = artifacts.filter(!_._2.exists())
    if (missing.nonEmpty) {
      log.error("Missing files for publishing:\n\t" + missing.map(_._2.getAbsolutePath).mkString("\n\t"))
    }
  }

  def MultiPublishPluginTasks: Seq[Def.Setting[_ >: Task[Unit] with Boolean]] = {
    Seq(
      allowOverwrite := PropUtils.propertyToBoolean("pb.publish.overwrite"),

      MultiPublishSigned := {
        (packageBin in Compile).value
        publishTask(
          streams.value
          , ivyModule.value
          , (repositoryList in MultiPublish).value
          , PgpKeys.signedArtifacts.value
          , isSnapshot.value
          , isSnapshot.value || allowOverwrite.value
          , (isFramework in MultiPublish).value
          , publishMavenStyle.value
          , deliver.value
          , (checksums in publish).value
          , ivyLoggingLevel.value
        )
      }
      ,

      MultiPublish := {
        (packageBin in Compile).value
        publishTask(
          streams.value
          , ivyModule.value
          , (repositoryList in MultiPublish).value
          , packagedArtifacts.value
          , isSnapshot.value
          , isSnapshot.value || allowOverwrite.value
          , (isFramework in MultiPublish).value
          , publishMavenStyle.value
          , deliver.value
          , (checksums in publish).value
          , ivyLoggingLevel.value
        )
      }

    )
  }

  override lazy val settings: Seq[Setting[_ >: Task[Unit] with Boolean]] = {
    MultiPublishPluginTasks
  }
}
