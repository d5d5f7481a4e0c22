/*
 * Starts a job run at most once per short time window. It records an execution row through the
 * DAO, then publishes the job's parameters as a topic message through the inherited Producer, with
 * the execution id, user and job id added. The lastExecution timestamp is shared by every call on
 * this object and moves only after a successful insert.
 */
package job

import java.util.concurrent.Executors

import domain.JobParameter
import fr.aquasys.daeau.job.model.{Job, JobExecution}
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json.{JsObject, Json}
import util.ScheduledJobs

object AbstractFormat extends Producer {
  implicit val ec = scala.concurrent.ExecutionContext.fromExecutor(Executors.newFixedThreadPool(1))
  private var lastExecution = new DateTime()

  def execute(job: Job, force : Boolean = false)
             (implicit jobExecutionDao : JobExecutionDao, logutil : LogUtil): Option[Long] = {

    val now = new DateTime()
    // An unforced call within 2 s of the last launch goes to the sleep-and-retry branch: with a
    // last launch at 10.000 s, a call at 11.500 s waits 3 s and retries at about 14.5 s.
    if(force || now.getMillis > lastExecution.plusSeconds(2).getMillis) {
    // A call between 2 s and 2.2 s after the last launch, or a forced call before 2.2 s, only
    // resets the job's cron and returns None.
    if(now.getMillis  < lastExecution.plusSeconds(2).plusMillis(200).getMillis) {
      ScheduledJobs.resetCron(job)
      None
    }
    else {
        val lastExec = jobExecutionDao.getByJobId(job.id, Some(1), Some(true))
        // When the latest execution has no status code yet, a marker execution is inserted instead
        // of a launch, and the insert's result is returned.
        if(lastExec.nonEmpty && lastExec.head.statusCode.isEmpty) {
          jobExecutionDao.insert(JobExecution(0, now, job.id, Some(0), Some(9)))
        } else {
          job.parameters match {
            case Some(parameters) =>
              Json.parse(parameters).validate[JobParameter].fold(
                e => {
                  logutil.error("Error to parse Json parameters for job " + job.id + ", " + e.toString)
                  None
                },
                jobParameter => {

                  jobExecutionDao.insert(new JobExecution(0, now, job.id)) match {

                    case Some(jobExecutionId) =>
                      lastExecution = now
                      logutil.info(s"launch job ${job.id}, execution $jobExecutionId, routingKey ${jobParameter.routingKey}")

                      sendTopic(jobParameter.routingKey,
                        (Json.toJson(jobParameter).as[JsObject] ++ Json.obj("jobExecutionId" -> jobExecutionId,
                          "user" -> job.login, "jobId" -> job.id)).toString())
                      Some(jobExecutionId)
                    case None => {
                      logutil.error("Error to insert execution for job " + job.id)
                      None
                    }
                  }
                }
              )
            case None => None
          }
        }
        }
      }
    else {
        Thread.sleep(3000)
       // The retry drops force, so it passes through the same window checks again.
       execute(job)
      }
  }
}
