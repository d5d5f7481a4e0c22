/*
 * JSON readers for job request bodies. Most return plain tuples or single values rather than a
 * JobReadInput.
 */
package domain

import play.api.libs.json.{JsPath, Reads}
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class JobReadInput(id: Long, user: String)

object JobReadInput {

  val defaultReads : Reads[(Long, String)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * Every field after id and user uses readNullable, so a missing or null key gives None, while a
   * missing id or user fails the whole read.
   */
  val jobFullRead : Reads[(Long, String, Option[Int], Option[Boolean], Option[Int], Option[Boolean],
    Option[Boolean])] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "user").read[String] and
      (JsPath \ "limit").readNullable[Int] and
      (JsPath \ "excludeEmpty").readNullable[Boolean] and
      (JsPath \ "fileLimit").readNullable[Int] and
      (JsPath \ "showHistory").readNullable[Boolean] and
      (JsPath \ "withoutFiles").readNullable[Boolean]
    ).tupled

  val jobTypeRead : Reads[(String, String)] = (
    (JsPath \ "jobType").read[String] and
      (JsPath \ "user").read[String]
    ).tupled
  val userRead: Reads[String] = (JsPath \ "user").read[String]
  val executionRead : Reads[Long] = (JsPath \ "jobExecutionId").read[Long]
}
