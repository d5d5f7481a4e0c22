/*
 * Groups a job count with lists of not-launched, failed and too-long job executions and full
 * directories, plus a JSON format for reading and writing it.
 */
package supervision.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class JobSupervisionResult (countJobs: Int,
                                 notLaunchedJobs: Seq[JobExecutionSupervision],
                                 errorJobs: Seq[JobExecutionSupervision],
                                 tooLongJobs: Seq[JobExecutionSupervision],
                                 fullDirectories: Seq[FullDirectory])

object JobSupervisionResult {
  /**
   * The derived JSON keys follow the field names, so renaming a field changes the JSON.
   */
  implicit val format: Format[JobSupervisionResult] = Jsonx.formatCaseClass[JobSupervisionResult]
}
