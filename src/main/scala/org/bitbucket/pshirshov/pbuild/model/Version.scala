/*
 * Parses, bumps and orders versions made of three numbers and an optional dash qualifier. The
 * companion's apply gives None for any string not wholly of that shape, such as "1.2" or
 * "v-1.2.3". Every bump keeps the qualifier.
 */
package org.bitbucket.pshirshov.pbuild.model

/**
 * `major.minor.bugfix[-qualifier]`; a qualified version comes before the same one without qualifier.
 */
case class Version(major: Int, minor: Int, bugfix: Int, qualifier: Option[String]) extends Ordered[Version] {
  def string: String = s"$major.$minor.$bugfix" + qualifier.fold("")("-" + _)

  def withoutQualifier: Version = copy(qualifier = None)

  def bumpBugfix: Version = copy(bugfix = bugfix + 1)

  def bumpMinor: Version = copy(minor = minor + 1, bugfix = 0)

  def bumpMajor: Version = copy(major = major + 1, minor = 0, bugfix = 0)

  override def compare(that: Version): Int = {
    // The isEmpty flag ranks a bare version above any qualified one with the same numbers:
    // 1.2.3-RC1 keys as (1,2,3,false,"RC1") and so sorts before (1,2,3,true,"").
    def key(v: Version) = (v.major, v.minor, v.bugfix, v.qualifier.isEmpty, v.qualifier.getOrElse(""))
    Ordering[(Int, Int, Int, Boolean, String)].compare(key(this), key(that))
  }
}

object Version {
  private val Pattern = """(\d+)\.(\d+)\.(\d+)(?:-(.+))?""".r

  def apply(version: String): Option[Version] = version match {
    case Pattern(major, minor, bugfix, qualifier) => Some(Version(major.toInt, minor.toInt, bugfix.toInt, Option(qualifier)))
    case _ => None
  }
}
