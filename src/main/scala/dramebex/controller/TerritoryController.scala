/*
 * Handles scenario Excel export requests by validating a JSON message, resolving the user, the
 * scenario or scenarios and the matrix through the DAOs, checking territory rights on the matrix's
 * tid, and then asking ScenariosFileController for the workbook. Results are returned as JSON
 * strings rather than thrown: the file name and content on success, or an object whose "error" is
 * 400 for bad input, 403 for an unknown user, 404 for a missing record, 405 when not authorized,
 * or 500 when generation fails.
 */
package dramebex.controller

import dramebex.territory.ScenariosFileController
import dramebex.utils.{ParameterComparison, UserUtil}
import fr.aquasys.daeau.territory.matrix.itf.MatricesDao
import fr.aquasys.daeau.territory.scenario.itf.ScenariosDao
import fr.aquasys.daeau.territory.scenario.model.Scenario
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsError, JsValue, Json}

import scala.util.{Failure, Success, Try}

@Singleton
class TerritoryController @Inject()(
                                     implicit scenariosDao: ScenariosDao,
                                     scenariosFileController: ScenariosFileController,
                                     matricesDao: MatricesDao,
                                     userUtil: UserUtil,
                                     logUtil: LogUtil) {

  /**
   * The login that gets checked comes from the message's id-and-user pair; the headers, module and
   * user parameters are not read.
   */
  def exportScenarioResultExcel(message: JsValue, headers : Map[String, Any], module: String, user : String) : String = {
    message.validate[(Int, String)](Scenario.idAndUserRead).fold(
      error => {
        logUtil.error("Bad request : "+JsError.toJson(error).toString())
        Json.obj("error"-> 400).toString()
      },
      idAndUser => {
        val scenarioId = idAndUser._1
        val login = idAndUser._2
        userUtil.getUser(login) match {
          case None =>
            logUtil.error("User not found")
            Json.obj("error" -> 403).toString()
          // The matched user here shadows the method's user parameter, so the habilitation check
          // below uses the looked-up record.
          case Some(user) => scenariosDao.get(scenarioId) match {
            case Some(scenario) => matricesDao.get(scenario.mid) match {
              case Some(matrice) =>
                // Rights are checked against the tid of the scenario's matrix, so the scenario
                // itself carries no separate permission.
                if(userUtil.checkHabilitationsTerritoire(user, matrice.tid)) {
                  // Any exception thrown while building the workbook is turned into the 500
                  // response instead of escaping to the caller.
                  Try {
                    scenariosFileController.buildExcel(scenario, matrice)
                  } match {
                    case Success((content: String, fileName: String)) =>
                      Json.obj("fileName" -> fileName, "content" -> content).toString()

                    case Failure(err) =>
                      logUtil.error("Error during model file generation : " + err)
                      logUtil.printError(err)
                      Json.obj("error" -> 500).toString()
                  }
                }
                else {
                  logUtil.error("Not authorized to export matrice "+scenario.mid)
                  Json.obj("error"-> 405).toString()
                }
              case None =>
                logUtil.error("Matrice not found "+scenario.mid)
                Json.obj("error"-> 404).toString()
            }
            case None =>
              logUtil.error("Scenario not found "+scenarioId)
              Json.obj("error"-> 404).toString()
          }

        }

      }
    )
  }

  /**
   * Here the login is the user parameter, and scenarios are looked up before the user, so a
   * missing scenario yields 404 even when the user is unknown.
   */
  def exportScenariosComparison(message: JsValue, headers : Map[String, Any], module: String, user : String) : String = {
    message.validate[ParameterComparison](ParameterComparison.reads).fold(
      error => {
        logUtil.error("Bad request : "+JsError.toJson(error).toString())
        Json.obj("error"-> 400).toString()
      },
      params => {
        // Does one lookup per id, keeping order and duplicates; an empty ids list leaves found
        // empty and gives 400.
        val found = params.ids.map(id => scenariosDao.get(id))

        if (found.isEmpty) {
          logUtil.error("Bad request : no scenario")
          Json.obj("error"-> 400).toString()
        } else if (found.exists(_.isEmpty)) {
          logUtil.error("Scenario not found")
          Json.obj("error"-> 404).toString()
        } else if (userUtil.getUser(user).isEmpty) {
          logUtil.error("User not found")
          Json.obj("error" -> 403).toString()
        } else if (!found.flatten.forall(s => matricesDao.get(s.mid).forall(m => userUtil.checkHabilitationsTerritoire(userUtil.getUser(user).get, m.tid)))) {
          logUtil.error("Not authorized to export scenarios "+params.ids.mkString(", "))
          Json.obj("error"-> 405).toString()
        } else {
          // The earlier checks ensure every entry is defined, so .get does not throw here.
          val scenarios = found.map(_.get)

          // Only the first scenario's matrix is used for the workbook; for ids (4, 9), scenario
          // 4's matrix serves both.
          matricesDao.get(scenarios.head.mid) match {
            case None =>
              logUtil.error("Matrice not found "+scenarios.head.mid)
              Json.obj("error"-> 404).toString()
            case Some(matrice) =>
              Try {
                scenariosFileController.buildExcelComparison(scenarios, matrice, params.scenarioRef)
              } match {
                case Success((content: String, fileName: String)) =>
                  Json.obj("fileName" -> fileName, "content" -> content).toString()

                case Failure(err) =>
                  logUtil.error("Error during model file generation : " + err)
                  logUtil.printError(err)
                  Json.obj("error" -> 500).toString()
              }
          }
        }
      }
    )

  }

}
