// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def debug(message: String): Unit = logger.debug(message)

  def error(message: String): Unit = logger.error(message)

  def printError(e: Throwable): Unit = logger.error(e.toString, e)
}
