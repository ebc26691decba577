/*
 * Builds the catchment evolution export. A JSON request is parsed into ExportEvolutionParam, the
 * qualitometer points the user may see are selected, duplicates are optionally narrowed to main
 * points, and the DAO's rows are rendered as XLS or CSV. The file comes back as Base64 inside a
 * JSON string, or as an error object if parsing fails.
 */
package catchment.controller

import java.util.Base64

import catchment.constant.CatchmentExportConstants._
import catchment.domain.ExportEvolutionParam
import catchment.itf.CatchmentExportDao
import controllers.fileExport.XLSorCSVExportController
import fr.aquasys.daeau.catchment.model.CatchmentPoint
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.user.itf.{UserDao, UserHabilitationDao, UserStationDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StationTypeUtil._
import javax.inject.{Inject, Singleton}
import play.api.libs.json.Json._
import play.api.libs.json.{JsValue, Json}

@Singleton
class CatchmentController @Inject()(implicit logUtil: LogUtil, userDao: UserDao,
                                    userHabilitationDao: UserHabilitationDao, userStationDao: UserStationDao,
                                    xLSorCSVExportController: XLSorCSVExportController, catchmentExportDao: CatchmentExportDao) {

  /**
   * Admins get every point. Users with CATCHMENT get every point only if they also hold
   * CATCHMENT_ALL; otherwise only points whose id matches one of their CATCHMENT station codes.
   * Everyone else gets an empty list.
   */
  private def getPoints(params: ExportEvolutionParam, user: String): Seq[CatchmentPoint] = {
    if(userDao.isAdmin(user)) {
      catchmentExportDao.getAllQualitometerPoint(params)
    } else if(userHabilitationDao.hasHabilitation(user, "CATCHMENT")) {
      val points = catchmentExportDao.getAllQualitometerPoint(params)
      if(userHabilitationDao.hasHabilitation(user, "CATCHMENT_ALL")) {
        points
      } else {
        val ids = userStationDao.getCodes(user, CATCHMENT).map(_.toInt)
        points.filter(ids contains _.id)
      }
    } else Seq()
  }

  def exportEvolution(message: JsValue, headers: Map[String,Any], module: String, user: String): String = {
    message.validate[ExportEvolutionParam].fold(
      error => {
        logUtil.error("Error validate object for export evolution : " + error)
        Json.obj("error" -> 400).toString()
      },
      params => {
        val catchmentPoints = getPoints(params, user)
        val groupPoints = catchmentPoints.groupBy(_.id)

        // A point is kept if its id is unique or it is flagged main. For example, two points with
        // id 5, one with mainPoint Some(true), leave just that one; a lone id 7 stays even with
        // mainPoint None.
        val filteredPoints = if(params.useOnlyMainPoint.getOrElse(false))
            catchmentPoints.filter(p => groupPoints(p.id).length == 1 || p.mainPoint.getOrElse(false))
          else
            catchmentPoints

        val data = catchmentExportDao.getDataExportEvolution(params, filteredPoints, user)
        // The header row goes first and carries only labels.
        val dataWithHeaders = data.+:(exportEvolutionHeaders.map(l => ExportedData[Double](label = Some(l))))
        val formattedData = xLSorCSVExportController.exportFile(params.exportType, dataWithHeaders)
        Json.obj("file" -> Json.obj(
          "filename" -> "Comparaisons des évolutions des contaminations",
          "extension" -> params.exportType,
          "content" -> new String(Base64.getEncoder.encode(formattedData))
        )).toString()
      }
    )}
}
