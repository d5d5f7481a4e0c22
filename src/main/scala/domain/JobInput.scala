/*
 * Defines a job input record whose implicit Play JSON reader and writer are generated by macro
 * from its fields.
 */
package domain

import play.api.libs.json.{JsValue, Json, Reads, Writes}

/**
 * All fields are Option, so the reader yields None for any missing key.
 */
case class JobInput (id: Option[Long], name: Option[String], description: Option[String], cron: Option[String],
                     parameters: Option[JsValue], user: Option[String], jobType:Option[String], managers: Option[String] = None)

object JobInput {
  implicit val readJob: Reads[JobInput] = Json.reads[JobInput]
  implicit val writeJob: Writes[JobInput] = Json.writes[JobInput]
}
