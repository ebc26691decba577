package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * One row of the volume history query (AgriDao.getExportVolumesHisto): a point of an exploitation
 * and one year's summed volumes of agri_prel_volumes. The rows of one exploitation and point are
 * merged into one ExportVolumesHistoFormatted. year is None for a point without any volume row.
 */
case class ExportVolumesHisto(idExploitation: Long,
                              codification: Option[String],
                              structureType: Option[String],
                              name: Option[String],
                              siret: Option[String],
                              idInstallation: Long,
                              point: Option[String],
                              pointStartDate: Option[DateTime],
                              pointEndDate: Option[DateTime],
                              sampleType: Option[String],
                              sampleNature: Option[String],
                              municipalityCode: Option[String],
                              municipalityName: Option[String],
                              x: Option[Double],
                              y: Option[Double],
                              projectionType: Option[String],
                              cadastralParcel: Option[String],
                              parcel: Option[String],
                              section: Option[String],
                              watershed: Option[String],
                              idUge: Option[String],
                              nameUge: Option[String],
                              idUnderUge: Option[String],
                              nameUnderUge: Option[String],
                              year: Option[Int],
                              volumeAttributed: Option[Double],
                              volumeAttributedLowWater: Option[Double],
                              volumeAuthorized: Option[Double],
                              volumeAuthorizedLowWater: Option[Double])

object ExportVolumesHisto {

  // Columns are read by position (1-based): the 24 point columns, then annee and the four volume sums.
  val parser: RowParser[ExportVolumesHisto] = {
    get[Long](1) ~ //idExploitation
      get[Option[String]](2) ~ //codification
      get[Option[String]](3) ~ //structureType
      get[Option[String]](4) ~ //name
      get[Option[String]](5) ~ //siret
      get[Long](6) ~ //idInstallation
      get[Option[String]](7) ~ //point
      get[Option[DateTime]](8) ~ //pointStartDate
      get[Option[DateTime]](9) ~ //pointEndDate
      get[Option[String]](10) ~ //sampleType
      get[Option[String]](11) ~ //sampleNature
      get[Option[String]](12) ~ //municipalityCode
      get[Option[String]](13) ~ //municipalityName
      get[Option[Double]](14) ~ //x
      get[Option[Double]](15) ~ //y
      get[Option[String]](16) ~ //projectionType
      get[Option[String]](17) ~ //cadastralParcel
      get[Option[String]](18) ~ //parcel
      get[Option[String]](19) ~ //section
      get[Option[String]](20) ~ //watershed
      get[Option[String]](21) ~ //idUge
      get[Option[String]](22) ~ //nameUge
      get[Option[String]](23) ~ //idUnderUge
      get[Option[String]](24) ~ //nameUnderUge
      get[Option[Int]](25) ~ //year
      get[Option[Double]](26) ~ //volumeAttributed
      get[Option[Double]](27) ~ //volumeAttributedLowWater
      get[Option[Double]](28) ~ //volumeAuthorized
      get[Option[Double]](29) map { //volumeAuthorizedLowWater
      case idExploitation ~ codification ~ structureType ~ name ~ siret ~ idInstallation ~ point ~ pointStartDate ~
        pointEndDate ~ sampleType ~ sampleNature ~ municipalityCode ~ municipalityName ~ x ~ y ~ projectionType ~
        cadastralParcel ~ parcel ~ section ~ watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ year ~
        volumeAttributed ~ volumeAttributedLowWater ~ volumeAuthorized ~ volumeAuthorizedLowWater =>
        ExportVolumesHisto(idExploitation, codification, structureType, name, siret, idInstallation, point, pointStartDate,
          pointEndDate, sampleType, sampleNature, municipalityCode, municipalityName, x, y, projectionType,
          cadastralParcel, parcel, section, watershed, idUge, nameUge, idUnderUge, nameUnderUge, year,
          volumeAttributed, volumeAttributedLowWater, volumeAuthorized, volumeAuthorizedLowWater)
    }
  }
}
