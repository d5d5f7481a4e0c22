// Stand-in for the maker's data library: the user service's answer to a user read.
package fr.aquasys.daeau.quality.domain.input

import play.api.libs.json.{Json, Reads}

case class UserInput(login: Option[String], error: Option[String])

object UserInput {
  val reads: Reads[UserInput] = Json.reads[UserInput]
}
