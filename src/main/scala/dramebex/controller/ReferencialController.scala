/*
 * Exposes five Excel exports as handlers that each return a JSON string. Every handler calls
 * buildExcel on one injected file controller inside a Try. On success it unpacks the returned pair
 * as (content, fileName) and serialises both into a JSON object. On a non-fatal exception it logs
 * the message and the stack trace and returns a bare error object instead. The message, headers,
 * module and user arguments are never read, and the controller keeps no state of its own.
 */
package dramebex.controller

import javax.inject.{Inject, Singleton}

import dramebex.referencial._
import fr.aquasys.daeau.referentials.cultures.itf.CulturesDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

import scala.util.{Failure, Success, Try}

/**
 * A single shared instance is enough because every collaborator arrives through the implicit
 * constructor and no field changes after construction.
 */
@Singleton
class ReferencialController @Inject()(implicit culturesDao: CulturesDao,
                                      culturesFileController: CulturesFileController,
                                      modesConduitesFileController: ModesConduitesFileController,
                                      indicateursFileController: IndicateursFileController,
                                      reglesRotationsFileController: ReglesRotationsFileController,
                                      zonesFileController: ZonesFileController,
                                      logUtil: LogUtil) {

  def exportCulturesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Try(culturesFileController.buildExcel()) match {
      case Success(res) =>
        // The pair's order matters: the first element becomes the content and the second the file
        // name.
        val (content: String, fileName: String) = res
        // For example, a result ("abc", "f.xlsx") yields {"fileName":"f.xlsx","content":"abc"}.
        Json.obj("fileName" -> fileName, "content" -> content).toString
      case Failure(err) =>
        logUtil.error("Error during model file generation : " + err)
        logUtil.printError(err)
        // The caller receives only {"error":500}; the exception's detail stays in the log.
        Json.obj("error" -> 500).toString
    }
  }

  /**
   * Same flow as the cultures export, built by the driving-modes file controller.
   */
  def exportDrivingModesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Try(modesConduitesFileController.buildExcel()) match {
      case Success(res) =>
        val (content: String, fileName: String) = res
        Json.obj("fileName" -> fileName, "content" -> content).toString
      case Failure(err) =>
        logUtil.error("Error during model file generation : " + err)
        logUtil.printError(err)
        Json.obj("error" -> 500).toString
    }
  }

  /**
   * Same flow, built by the indicators file controller.
   */
  def exportIndicatorsExcel(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Try(indicateursFileController.buildExcel()) match {
      case Success(res) =>
        val (content: String, fileName: String) = res
        Json.obj("fileName" -> fileName, "content" -> content).toString
      case Failure(err) =>
        logUtil.error("Error during model file generation : " + err)
        logUtil.printError(err)
        Json.obj("error" -> 500).toString
    }
  }

  /**
   * Same flow, built by the rotation-rules file controller.
   */
  def exportRotationRulesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Try(reglesRotationsFileController.buildExcel()) match {
      case Success(res) =>
        val (content: String, fileName: String) = res
        Json.obj("fileName" -> fileName, "content" -> content).toString
      case Failure(err) =>
        logUtil.error("Error during model file generation : " + err)
        logUtil.printError(err)
        Json.obj("error" -> 500).toString
    }
  }

  /**
   * Same flow, built by the zones file controller.
   */
  def exportZonesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Try(zonesFileController.buildExcel()) match {
      case Success(res) =>
        val (content: String, fileName: String) = res
        Json.obj("fileName" -> fileName, "content" -> content).toString
      case Failure(err) =>
        logUtil.error("Error during model file generation : " + err)
        logUtil.printError(err)
        Json.obj("error" -> 500).toString
    }
  }
}
