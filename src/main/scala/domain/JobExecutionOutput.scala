/*
 * Holds a JSON-ready summary of one job run: the execution's id, date, job id, optional duration
 * and status, its error, warning and file logs, and four counts. The companion builds it from a
 * JobExecution plus logs and counts gathered elsewhere.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.job.model.{JobExecution, JobLog}
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json.Reads._
import play.api.libs.json._

case class JobExecutionOutput(
                               id: Long,
                               date: DateTime,
                               jobId: Long,
                               duration: Option[Long] = None,
                               status: Option[Int] = None,
                               errors: Seq[JobLog],
                               warnings: Seq[JobLog],
                               files: Seq[JobLog],
                               stations: Int,
                               operations: Int,
                               analysis: Int,
                               parameters: Int
                             )

object JobExecutionOutput {
  import DateTimeFormatUtil._
  /**
   * Jsonx derives both reading and writing from the case class fields, so any field change alters
   * the JSON shape.
   */
  implicit val format = Jsonx.formatCaseClass[JobExecutionOutput]
  /**
   * Reads only a top-level "jobName" string and yields a JsError when it is missing or not a
   * string.
   */
  val nameRead: Reads[String] = (JsPath \ "jobName").read[String]

  def toOutput(jobExecution: JobExecution,
               errors: Seq[JobLog],
               warnings: Seq[JobLog],
               files: Seq[JobLog],
               stations: Int,
               operations: Int,
               analysis: Int,
               parameters: Int) =
    // The execution's statusCode fills status.
    JobExecutionOutput(jobExecution.id, jobExecution.date, jobExecution.jobId,
      jobExecution.duration, jobExecution.statusCode, errors,
      warnings, files, stations, operations, analysis, parameters)
}
