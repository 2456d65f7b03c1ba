/*
 * Supplies the help text for this build, and when an object mixing in the trait is constructed,
 * prints that text and calls nothing() on a new CrossVersionBuildDependencySample. Both statements
 * sit in the trait body, so they run during the initialization of every instance.
 */
package pbuild

trait BuildBanner {
  /**
   * This is a def rather than a val, so the body's println prints a subclass override. stripMargin
   * drops each line's indentation up to the '|' marker.
   */
  def banner: String =
    """
      |Useful commands:
      |
      | - to compile test sources:
      |   test:compile
      |
      | - to generate resources:
      |   resources
      |
      | - to continuosly compile
      |   ~;compile
      |
      | - to continuosly test
      |   ~;test
      |
      | - to run all tests but tagged as Communication _or_ Database
      |   test-only * -- -l "Communication Database"
      |
      | - to run only tests tagged as Communication _or_ Database
      |   test-only * -- -n "Communication Database"
      |
      | - to build uber-jars
      |   pb-uber == ;clean;test;assembly
      |
      | - to produce coverage reports (scala-only)
      |   pb-coverage == ;clean;coverage;test;coverageOff;coverageReport;coverageAggregate
      |
      | - to produce coverage reports (java+scala)
      |   TODO
      |
      | - to run single test ( http://www.scala-sbt.org/0.13.5/docs/Detailed-Topics/Testing.html ):
      |   test-only com.company.repo.CustomerRepoTest com.company.repo.*RepoTest
      |
      | To avoid tag version matching:
      |   -Dpb.strict-version=false
      |
      | To override default config:
      |   -Dpb.config=custom-config.json
      |
      |Static analysis:
      | - scalastyle ( config generation: scalastyleGenerateConfig )
      | - stats
      | - scapegoat ( temporarily disabled )
    """.stripMargin

  import org.bitbucket.pshirshov.CrossVersionBuildDependencySample

  println(banner)
  (new CrossVersionBuildDependencySample).nothing()

}
