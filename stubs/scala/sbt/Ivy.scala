/* Stand-in for sbt 0.13, the host program: its Ivy module and publishing, on real Apache Ivy. */
package sbt

import java.io.File
import java.util.Date
import org.apache.ivy.Ivy
import org.apache.ivy.core.module.descriptor.{DefaultArtifact, DefaultModuleDescriptor, MDArtifact}
import org.apache.ivy.core.settings.IvySettings
import org.apache.ivy.plugins.resolver.RepositoryResolver

/**
 * This class is built directly from IvySettings here, while sbt's IvySbt takes an IvyConfiguration
 * and builds its Ivy instance from that.
 */
final class IvySbt(settings: IvySettings) {
  val ivy: Ivy = Ivy.newInstance(settings)
  final class Module(descriptor: DefaultModuleDescriptor) {
    def withModule[T](log: Logger)(f: (Ivy, DefaultModuleDescriptor, String) => T): T = f(ivy, descriptor, "default")
  }
}

final case class PublishConfiguration(artifacts: Map[Artifact, File], ivyFile: Option[File], resolverName: String,
    checksums: Seq[String], logging: UpdateLogging.Value, overwrite: Boolean)

object Classpaths {
  def publishConfig(artifacts: Map[Artifact, File], ivyFile: Option[File], checksums: Seq[String],
      resolverName: String, logging: UpdateLogging.Value, overwrite: Boolean): PublishConfiguration =
    PublishConfiguration(artifacts, ivyFile, resolverName, checksums, logging, overwrite)
}

object IvyActions {
  /** Uploads the artifacts, and the ivy file when given, through the named resolver in one transaction. */
  def publish(module: IvySbt#Module, c: PublishConfiguration, log: Logger): Unit = module.withModule(log) { (ivy, md, _) =>
    val resolver = ivy.getSettings.getResolver(c.resolverName)
    resolver match { case r: RepositoryResolver => r.setChecksums(c.checksums.mkString(",")) case _ => }
    val mrid = md.getModuleRevisionId
    val files = c.artifacts.toSeq.map { case (a, f) => new DefaultArtifact(mrid, new Date, a.name, a.`type`, a.extension) -> f } ++
      c.ivyFile.map(MDArtifact.newIvyArtifact(md) -> _)
    resolver.beginPublishTransaction(mrid, c.overwrite)
    try {
      files.foreach { case (a, f) => log.info(s"Publishing $f to ${c.resolverName}"); resolver.publish(a, f, c.overwrite) }
      resolver.commitPublishTransaction()
    } catch { case e: Throwable => resolver.abortPublishTransaction(); throw e }
  }
}
