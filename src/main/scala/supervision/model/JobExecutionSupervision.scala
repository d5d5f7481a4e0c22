/*
 * Describes one supervised job execution and converts it to and from JSON and from SQL result
 * rows. The row parser reads seven positional columns, and the JSON format is derived from the
 * case class fields.
 */
package supervision.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only lastExecution has no default, so every instance must carry a DateTime while the other
 * fields may be absent.
 */
case class JobExecutionSupervision(id: Int, name: Option[String] = None, jobType: Option[String] = None, cron: Option[String] = None,
                                   lastExecution: DateTime, status:Option[Int] = None,
                                   duration: Option[Long] = None)

object JobExecutionSupervision {

  import fr.aquasys.utils.DateTimeFormatUtil._

  implicit val format: Format[JobExecutionSupervision] = Jsonx.formatCaseClass[JobExecutionSupervision]
  // Columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[JobExecutionSupervision] = {
    // Anorm column indexes start at 1, not 0.
    SqlParser.get[Int](1) ~
      SqlParser.get[Option[String]](2) ~
      SqlParser.get[Option[String]](3) ~
      SqlParser.get[Option[String]](4) ~
      SqlParser.get[DateTime](5) ~
      SqlParser.get[Option[Int]](6) ~
      SqlParser.get[Option[Long]](7) map {
      // The parsers chain into nested `~` pairs, which this pattern takes apart left to right.
      case id ~ name ~ jobType~ cron ~ lastExecution ~ status ~ duration =>
        JobExecutionSupervision(id, name, jobType, cron, lastExecution, status, duration)
    }
  }
}
