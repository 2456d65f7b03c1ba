package pbuild

import java.net.URI

import org.apache.ivy.core.settings.IvySettings
import org.apache.ivy.plugins.resolver.{DependencyResolver, FileSystemResolver, IBiblioResolver, RepositoryResolver}
import sbt._

object ResolverConverter {
  /**
   * The sbt resolver as an Ivy resolver of the same name, in Maven layout: a `file:` root as a file system
   * resolver, which can publish, any other root as a Maven repository.
   */
  def convert(resolver: Resolver, ivySettings: IvySettings, log: Logger): DependencyResolver = resolver match {
    case MavenRepository(name, root) =>
      val ivyResolver: RepositoryResolver =
        if (root.startsWith("file:")) {
          val fs = new FileSystemResolver
          fs.addArtifactPattern(new URI(root).getPath + "/[organisation]/[module]/[revision]/[artifact]-[revision](-[classifier]).[ext]")
          fs
        } else {
          val maven = new IBiblioResolver
          maven.setRoot(root)
          maven
        }
      ivyResolver.setName(name)
      ivyResolver.setM2compatible(true)
      ivyResolver.setSettings(ivySettings)
      log.info(s"Resolver $name: $root")
      ivyResolver
  }
}
