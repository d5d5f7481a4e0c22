/*
 * Connects the job controllers to the message broker in two ways: a topic listener for one-way job
 * messages, and an RPC table that maps request routing keys to controller functions returning a
 * String reply. The injected controllers and configuration are the only state, shared by both
 * paths of this singleton. The topic path calls jobController directly with fixed caller values,
 * while the RPC path only declares bindings and leaves dispatch to the RPC2 trait. Both methods
 * are overrides, so Topic and RPC2 decide when they run.
 */
package controllers

import controllers.qesout.JobQesoutController
import fr.aquasys.daeau.job.model._
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, Topic}
import fr.aquasys.rabbitmq.api.constant.JobRouting
import javax.inject.{Inject, Singleton}
import jobTable.JobTableInput
import domain.{JobInput, JobReadInput}
import play.api.Configuration
import play.api.libs.json.JsValue

import scala.collection.immutable.HashMap

/**
 * Every constructor parameter is implicit, so each injected controller and the configuration are
 * also in implicit scope inside the class body.
 */
@Singleton
class JobServiceModule @Inject()(implicit jobExecutionController: JobExecutionController, jobLogController: JobLogController,
                                 jobQesoutController: JobQesoutController, jobController: JobController, configuration: Configuration)
  extends Topic with RPC2 {

  /**
   * Returns the topic name paired with a handler that receives each message's routing key and JSON
   * body.
   */
  override def initTopic(): (String, (String, JsValue) => Unit) = {
    JobRouting.JOB_TOPIC -> {(routingKey: String, message: JsValue) =>
      routingKey match {
        // Topic messages carry no caller context, so an empty parameter map and the fixed values
        // WEB and JOB_USER fill the extra slots; the handler returns Unit, so the result of
        // execute is discarded.
        case JobRouting.JOB_EXECUTE => jobController.execute(message, new HashMap[String, Any](), "WEB", "JOB_USER")
        case JobRouting.JOB_EXECUTION_COMPLETE => jobController.complete(message, new HashMap[String, Any](), "WEB", "JOB_USER")
        // log routing keys are ignored here
        case logRouting: String if logRouting.startsWith("job.log.") =>
        // Cases are tried in order, so the job.log. prefix case above must stay before this
        // catch-all, or every log message would be reported as a bad routing key.
        case other: String => logUtil.error(s"Bad routing key : $other")
      }
    }
  }

  /**
   * The tuple holds the configuration, the RPC name, the exchange, then one entry per request key.
   * Each entry has a handler turned by _ into a (body, parameter map, String, String) => String
   * function, the key, the class of the reader object for that request, and no options. Several
   * keys share one reader; JOB_READ, JOB_EXPORT and JOB_DELETED all use defaultReads. The last two
   * entries give no reader class. jobController.execute is bound here under JOB_EXECUTE_RPC and is
   * also reached by the JOB_EXECUTE topic message.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = (
    configuration, JobRouting.JOB_RPC, JobRouting.JOB_EXCHANGE,
    Seq(
      (jobController.getAll _, JobRouting.JOB_ALL_READ, Some(jobController.jobAllRead.getClass), None),
      (jobController.getJobTable _, JobRouting.JOB_TABLE_READ, Some(JobTableInput.format.getClass), None),
      (jobController.getFullJobs _, JobRouting.JOB_ALL_FULL_READ, Some(JobReadInput.userRead.getClass), None),
      (jobController.getJobsByType _, JobRouting.JOB_ALL_BY_TYPE_READ, Some(JobReadInput.jobTypeRead.getClass), None),
      (jobController.get _, JobRouting.JOB_READ, Some(JobReadInput.defaultReads.getClass), None),
      (jobController.getFullJob _, JobRouting.JOB_FULL_READ, Some(JobReadInput.jobFullRead.getClass), None),
      (jobController.export _, JobRouting.JOB_EXPORT, Some(JobReadInput.defaultReads.getClass), None),
      (jobController.delete _, JobRouting.JOB_DELETED, Some(JobReadInput.defaultReads.getClass), None),
      (jobController.update _, JobRouting.JOB_UPDATED, Some(domain.JobInput.getClass), None),
      (jobController.create _, JobRouting.JOB_CREATED, Some(JobInput.getClass), None),
      (jobController.getJobsWithStation _, JobRouting.JOB_HAS_STATION_READ, Some(jobController.codeAndDataTypeReads.getClass), None),
      (jobController.addStationToJob _, JobRouting.JOB_HAS_STATION_ADD, Some(jobController.jobHasStationRead.getClass), None),
      (jobController.removeStationFromJob _, JobRouting.JOB_HAS_STATION_REMOVE, Some(jobController.jobHasStationRead.getClass), None),
      (jobController.execute _, JobRouting.JOB_EXECUTE_RPC, Some(JobReadInput.defaultReads.getClass), None),
      (jobController.executeManually _, JobRouting.JOB_EXECUTE_MANUALLY, Some(JobParameters.getClass), None),
      (jobController.abortExecution _, JobRouting.JOB_EXECUTION_ABORT, Some(JobExecution.getClass), None),
      (jobExecutionController.getRunningExecutions _, JobRouting.JOB_EXECUTION_RUNNING_READ, Some(JobReadInput.defaultReads.getClass), None),
      (jobExecutionController.getExecutions _, JobRouting.JOB_EXECUTION_ALL_READ, Some(jobExecutionController.jobRead.getClass), None),
      (jobLogController.getAllLogs _, JobRouting.JOB_LOG_ALL_READ, Some(jobLogController.logRead.getClass), None),
      (jobQesoutController.getQesoutHistory _ , JobRouting.JOB_QESOUT_HISTORY_READ, Some(jobQesoutController.datesRead.getClass), None),
      (jobQesoutController.getExportOverview _, JobRouting.JOB_EXPORT_OVERVIEW, Some(qesout.ExportOverviewInput.getClass), None),
      (jobLogController.findLog _ , JobRouting.JOB_LOG_FIND, Some(jobLogController.logFindReads.getClass), None),
      (jobController.getJobChain _, JobRouting.JOB_CHAIN_GET, Some(JobReadInput.defaultReads.getClass), None),
      (jobController.updateChain _, JobRouting.JOB_CHAIN_UPDATE, Some(jobController.updateChainReads.getClass), None),
      (jobController.clearChain _, JobRouting.JOB_CHAIN_CLEAR, Some(jobController.updateChainReads.getClass), None),
      (jobController.putFileToProcess _, JobRouting.JOB_FILE_TO_PROCESS, Some(jobController.toProcessRead.getClass), None),
      (jobController.getJobByJobExecutionId _, JobRouting.JOB_FETCH_BY_EXECUTION, Some(jobController.fetchByExecution.getClass), None),
      (jobExecutionController.getAllQualityExecutions _, JobRouting.JOB_EXECUTION_QUALITY_ALL_READ, Some(JobFilter.getClass), None),
      (jobController.getAllQualityJob _, JobRouting.JOB_QUALITY_ALL_READ, None, None),
      (jobController.getJobForArchiving _, JobRouting.JOB_LIST_ARCHIVE, None, None)
    )
  )
}
