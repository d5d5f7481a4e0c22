// Stand-in for the maker's helper library: dates as epoch milliseconds in JSON, JSON strings and
// paths.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

object DateTimeFormatUtil {
  implicit val dateTimeFormat: Format[DateTime] =
    Format(Reads.LongReads.map(new DateTime(_)), Writes[DateTime](date => JsNumber(date.getMillis)))
}

object StringUtil {
  def stringify[T: Writes](t: T): String = Json.stringify(Json.toJson(t))
}

object FileUtil {
  def toPath(path: String): String = path.replace('\\', '/').replaceAll("/{2,}", "/")
}
