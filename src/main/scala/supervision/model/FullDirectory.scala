/*
 * Pairs a path with an integer count and supplies its Play JSON format.
 */
package supervision.model

case class FullDirectory(path: String, count: Int)

object FullDirectory {
  implicit val format: play.api.libs.json.Format[FullDirectory] = {
    import ai.x.play.json.Encoders.encoder
    // Macro derives reading and writing from both case class fields.
    ai.x.play.json.Jsonx.formatCaseClass[FullDirectory]
  }
}
