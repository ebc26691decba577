package alnebex.controller

import alnebex.domain.ALNEBEXParamPlanning
import alnebex.util.XmlBuilder
import dao.itf.QualitometerPointDao
import fr.aquasys.daeau.campaign.domain.CampaignPlanALNEBEX
import fr.aquasys.daeau.campaign.itf.CampaignDao
import fr.aquasys.daeau.contributor.itf.ContributorDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.FileUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsValue, Json}
import util.ExportFileUtils

import scala.xml.XML

@Singleton
class ExportALNEBEXController @Inject()(implicit logUtil: LogUtil, campaignDao: CampaignDao, contributorDao: ContributorDao,
                                        qualitometerPointDao: QualitometerPointDao) {

  /**
   * Writes the COM_LABO planning of a campaign for the period: its stations, with the codifications asked for, and its
   * parameters by support, in one plan. The request type is the campaign's ("0" if none), as for the other ALNEBEX
   * exports. The file, requestName_campaignId_timestamp.xml, goes into exportPath, else into EXPORT_DIRECTORY/alnebex.
   * Bad input, or a request name that leads out of the directory, answers 400; an unknown campaign, sender or receiver
   * answers 404.
   */
  def exportPlanning(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[ALNEBEXParamPlanning].fold(
      error => {
        logUtil.error("Error validate ALNEBEX planning parameters : " + error)
        Json.obj("error" -> 400).toString()
      },
      param => {
        (campaignDao.getALNEBEX(param.campaignId), contributorDao.getALNEBEX(param.sender), contributorDao.getALNEBEX(param.receiver)) match {
          case (Some(campaign), Some(sender), Some(receiver)) =>
            val stations = qualitometerPointDao.getAllALNEBEXByCampaign(param.campaignId).map(s =>
              s.copy(codification = param.codifications.find(_.stationId == s.id).map(_.codification).orElse(s.codification)))
            val plannings = Seq(CampaignPlanALNEBEX(param.startDate, param.endDate, stations,
              campaignDao.getParametersALNEBEX(param.campaignId), campaignDao.getSupportsALNEBEX(param.campaignId), None))
            val fileName = s"${param.requestName}_${param.campaignId}_${
              DateTimeFormat.forPattern("YYYYMMddHHmmss").print(DateTime.now())
            }"
            val directory = param.exportPath.getOrElse(ExportFileUtils.getExportDirectoryName + "/alnebex")
            FileUtil.createDir(directory)
            ExportFileUtils.getFile(directory, fileName + ".xml") match {
              case Some(file) =>
                XML.save(file.getPath, XmlBuilder.getXmlALNEBEXPlannification(fileName, param,
                  campaign.requestType.getOrElse("0"), sender, receiver, plannings), "UTF-8", xmlDecl = true)
                Json.obj("fileName" -> file.getName, "targetPath" -> file.getPath).toString()
              case None =>
                logUtil.error("Invalid ALNEBEX request name : " + param.requestName)
                Json.obj("error" -> 400).toString()
            }
          case _ =>
            logUtil.error(s"ALNEBEX campaign ${param.campaignId}, sender ${param.sender} or receiver ${param.receiver} not found")
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }
}
