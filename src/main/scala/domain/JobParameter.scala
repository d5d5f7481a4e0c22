/*
 * Holds the routing key, job type and optional settings of a job, with JSON read and write
 * conversions derived from its fields.
 */
package domain

import play.api.libs.json.Json
import play.api.libs.json.Reads
import play.api.libs.json.Writes

case class JobParameter(
    routingKey: String,
    jobType: String,
    message: Option[String],
    path: Option[String],
    pathType: Option[String],
    propertiesFile: Option[Boolean],
    parameters: Option[Seq[String]],
    filters: Option[Seq[String]],
    dataTypes: Option[Seq[String]],
    alertTypes: Option[Seq[String]],
    emails: Option[Seq[String]],
    emailsAlert: Option[Seq[String]],
    contactsIds: Option[Seq[Int]],
    nextJobId: Option[Long],
    debugMode: Option[Boolean] = None
)
object JobParameter {
  /**
   * Derived by macro: reading fails without routingKey or jobType, while an absent or null
   * optional key reads as None, and writing leaves out None fields.
   */
  implicit val reads: Reads[JobParameter]   = Json.reads[JobParameter]
  implicit val writes: Writes[JobParameter] = Json.writes[JobParameter]
}
