package jobTable

import play.api.libs.json.{Json, OFormat}

/**
 * Filters the job table: jobs of jobType, when given, whose name contains searchValue, when given.
 */
case class JobTableInput(jobType: Option[String], searchValue: Option[String])

object JobTableInput {
  implicit val format: OFormat[JobTableInput] = Json.format[JobTableInput]
}
