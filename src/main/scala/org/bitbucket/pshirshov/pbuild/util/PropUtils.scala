package org.bitbucket.pshirshov.pbuild.util

object PropUtils {
  /**
   * A JVM system property read as a boolean; `default` when it is not set.
   */
  def propertyToBoolean(name: String, default: Boolean = true): Boolean =
    sys.props.get(name).fold(default)(_.toBoolean)
}
