package org.bitbucket.pshirshov.pbuild.model

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import sbt._
import spray.json._

/**
 * A repository to publish to: `repository` is the base URL of its `releases` and `snapshots` locations and
 * `credentials` the path of an sbt credentials file; with publishAll false it takes only framework modules.
 */
case class PublishingRepository(repository: String, credentials: String, publishAll: Boolean) {
  def resolver(isSnap: Boolean): Resolver = {
    val location = if (isSnap) "snapshots" else "releases"
    MavenRepository(s"$repository-$location", s"$repository/$location")
  }
}

case class BuildConfig(properties: Map[String, String], publishing: Seq[PublishingRepository])

object BuildConfig {
  object CfgProtocol extends DefaultJsonProtocol {
    implicit val repositoryFormat: RootJsonFormat[PublishingRepository] = jsonFormat3(PublishingRepository)
    implicit val configFormat: RootJsonFormat[BuildConfig] = jsonFormat2(BuildConfig.apply)
  }

  import CfgProtocol._

  def loadConfig(path: String): BuildConfig =
    new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).parseJson.convertTo[BuildConfig]
}
