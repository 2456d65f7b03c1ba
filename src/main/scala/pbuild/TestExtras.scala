/*
 * Writes JUnit results as one XML report per test class. JUnitFileReporting passes the listener
 * class and the reports folder to the JUnit run as options. XmlReportListener records each
 * finished test with any failure and writes the files when the run ends.
 */
package pbuild

import java.io.File

import org.junit.runner.notification.{Failure, RunListener}
import org.junit.runner.{Description, Result}
import sbt.Keys._
import sbt._

import scala.collection.mutable
import scala.xml.Utility.escape

object TestExtras {

  object JUnitFileReporting {
    val reportsDirProperty = "pb.junit.reports"

    /**
     * Writes a JUnit-XML report file per test class under target/test-reports, through JUnit's own options: a run
     * listener, and the reports folder as a system property of the test run.
     */
    def settings: Seq[Setting[_]] = Seq(
      testOptions in Test += Tests.Argument(TestFrameworks.JUnit,
        s"-D$reportsDirProperty=${target.value / "test-reports"}",
        s"--run-listener=${classOf[XmlReportListener].getName}")
    )
  }

  class XmlReportListener extends RunListener {
    private val cases = mutable.LinkedHashMap[String, mutable.Buffer[(Description, Option[Failure])]]()
    private val failures = mutable.Map[Description, Failure]()

    /**
     * JUnit reports a test's failure before its finish, so the failure is already in this map when
     * testFinished records the test.
     */
    override def testFailure(failure: Failure): Unit = failures(failure.getDescription) = failure

    override def testFinished(d: Description): Unit =
      // Tests are grouped by class in the order their classes were first seen, and within a class
      // in the order they finished.
      cases.getOrElseUpdate(d.getClassName, mutable.Buffer()) += (d -> failures.get(d))

    override def testRunFinished(result: Result): Unit = {
      // The folder comes from the -D option set in settings; sys.props throws if that property is
      // missing.
      val dir = new File(sys.props(JUnitFileReporting.reportsDirProperty))
      for ((suite, tests) <- cases) {
        val body = tests.map { case (d, failure) =>
          s"""  <testcase classname="${escape(suite)}" name="${escape(d.getMethodName)}">""" +
            failure.fold("")(f => s"""<failure message="${escape(String.valueOf(f.getMessage))}">${escape(f.getTrace)}</failure>""") +
            "</testcase>"
        }
        IO.write(new File(dir, s"TEST-$suite.xml"),
          s"""<?xml version="1.0" encoding="UTF-8"?>
             |<testsuite name="${escape(suite)}" tests="${tests.size}" failures="${tests.count(_._2.isDefined)}">
             |${body.mkString("\n")}
             |</testsuite>
             |""".stripMargin)
      }
    }
  }
}
