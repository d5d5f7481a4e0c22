/*
 * Keeps cron4j schedules for jobs: one started Scheduler runs each scheduled job through
 * AbstractFormat.execute, and a map from job id to schedule id lets later calls find that
 * schedule. insert adds a schedule, delete removes one, update replaces it or removes it when the
 * cron is gone, and resetCron reschedules only jobs already in the map.
 */
package util

import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.job.model.Job
import fr.aquasys.rabbitmq.util.LogUtil
import it.sauronsoftware.cron4j.{Scheduler, SchedulingPattern}
import job.AbstractFormat

import scala.collection.mutable
import scala.util.Try

object ScheduledJobs {
  private val scheduler = new Scheduler()
  scheduler.start()
  /**
   * Maps each job id to the id that cron4j's schedule returned, which deschedule needs.
   */
  private val jobs: mutable.HashMap[Long, String] = new mutable.HashMap[Long, String]()

  def insert(id: Long, job: Job)(implicit jobExecutionDao: JobExecutionDao, logutil: LogUtil): Unit = {
    if(job.cron.nonEmpty){
      val split = job.cron.get.split(" ").toSeq
      // The cron must split on spaces into exactly 7 parts; otherwise nothing is scheduled and the
      // map is unchanged.
      if(split.nonEmpty && split.length == 7) {
        // The stored cron has 7 fields; the first and last two characters are cut off for cron4j
        val scheduleId = scheduler.schedule(job.cron.get.drop(2).dropRight(2), new Runnable(){
          override def run(): Unit = {
            AbstractFormat.execute(job)
          }
        })
        this.jobs.put(id, scheduleId)
      }
    }
  }

  def resetCron(job: Job)(implicit jobExecutionDao: JobExecutionDao, logutil: LogUtil):Unit = {
    if(job.cron.exists(cron => SchedulingPattern.validate(cron.drop(2).dropRight(2)))) {
      // Only jobs already scheduled are rescheduled, on a cron that cron4j accepts; an unscheduled job
      // stays unscheduled.
      this.jobs.get(job.id).foreach(scheduleId => {
        this.scheduler.deschedule(scheduleId)
        jobs.remove(job.id)
        Thread.sleep(500)

        val newScheduleId = this.scheduler.schedule(job.cron.get.drop(2).dropRight(2), new Runnable {
          override def run(): Unit = {
            AbstractFormat.execute(job)
          }
        })
        jobs.put(job.id, newScheduleId)

      })
    }
  }

  def delete(id: Long) {
    // HashMap.apply throws for an absent id; Try turns that into None, so an unknown id only
    // prints a message.
    Try(this.jobs.apply(id)).toOption match {
      case Some(scheduleId) =>
        this.scheduler.deschedule(scheduleId)
        this.jobs.remove(id)
      case None => println(s"No job found for id : $id")
    }
  }

  def update(job: Job)(implicit jobExecutionDao: JobExecutionDao, logutil: LogUtil): Unit ={
    job.cron match {
      case Some(s) =>
        delete(job.id)
        Thread.sleep(500)
        insert(job.id, job)
      case None => delete(job.id)
    }
  }
}
