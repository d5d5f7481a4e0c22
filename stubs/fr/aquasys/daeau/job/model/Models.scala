// Stand-in for the maker's data library: the job models and their JSON formats.
package fr.aquasys.daeau.job.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json, Reads}

case class Job(id: Long, name: String, description: Option[String], cron: Option[String], parameters: Option[String],
               login: String, jobType: String, managers: Option[String], jobNextId: Option[Long])

object Job {
  implicit val format: Format[Job] = Json.format[Job]
}

/**
 * duration in seconds; statusCode 0 error, 1 done, 6 aborted, 9 skipped as the previous run was still going,
 * none while running.
 */
case class JobExecution(id: Long, date: DateTime, jobId: Long, duration: Option[Long] = None, statusCode: Option[Int] = None)

object JobExecution {
  implicit val format: Format[JobExecution] = Json.format[JobExecution]
}

case class JobLog(id: Long, jobExecutionId: Long, date: DateTime, status: String, value: String, stationCode: Option[String]) {
  def toLight: JobLogLight = JobLogLight(id, date, status, value, stationCode)
}

case class JobLogLight(id: Long, date: DateTime, status: String, value: String, stationCode: Option[String])

object JobLogLight {
  implicit val format: Format[JobLogLight] = Json.format[JobLogLight]
}

object JobLog {
  implicit val format: Format[JobLog] = Json.format[JobLog]

  def parseJobLogInput(input: JobLogInput): JobLog =
    JobLog(0, input.executionId, new DateTime(), input.status, input.value, input.stationCode)
}

case class JobLogInput(executionId: Long, status: String, value: String, stationCode: Option[String])

object JobLogInput {
  val readJob: Reads[JobLogInput] = Json.reads[JobLogInput]
}

case class JobFilter(startDate: Option[DateTime], endDate: Option[DateTime])

object JobFilter {
  implicit val reads: Reads[JobFilter] = Json.reads[JobFilter]
}

case class JobParameters(jobId: Long, parameters: Seq[String])

object JobParameters {
  implicit val reads: Reads[JobParameters] = Json.reads[JobParameters]
}
