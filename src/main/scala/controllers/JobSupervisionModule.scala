package controllers

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2}
import play.api.Configuration
import play.api.libs.json.JsValue
import supervision.JobSupervisionController

/**
  * Job supervision module which initialize the linked rpc methods
  * @param configuration play configuration
  * @param jobSupervisionController job supervision controller
  */
class JobSupervisionModule@Inject() (implicit configuration: Configuration,
                                          jobSupervisionController: JobSupervisionController) extends RPC2{
  /**
   * @inheritdoc
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String,
    String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, JobRouting.JOB_SUPERVISION_RPC, JobRouting.JOB_EXCHANGE, List(
      (jobSupervisionController.getSupervision, JobRouting.JOB_SUPERVISION, None, None)
    ))
  }
}
