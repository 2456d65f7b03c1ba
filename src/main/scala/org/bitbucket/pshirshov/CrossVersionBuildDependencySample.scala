package org.bitbucket.pshirshov

/**
 * A class of the build's own classpath that the build definition uses, showing that such a dependency loads.
 */
class CrossVersionBuildDependencySample {
  def nothing(): Unit = ()
}
