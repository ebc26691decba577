/*
 * Holds the parameters of a Lorvonor export (date range, target directory, station selection,
 * sender and receiver identifiers, optional email) and the JSON format that reads and writes them.
 */
package lorvonor.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Fields without defaults (selectStationsMode, mode, both SIRET numbers and both id numbers) must
 * always be given; typeExportLorvonor falls back to Some("PHY").
 */
case class LorvonorFilter(
                        startDate : Option[DateTime] = None,
                        endDate : Option[DateTime] = None,
                        exportDirectory: Option[String] = None,
                        selectStationsMode: String,
                        typeExportLorvonor: Option[String] = Some("PHY"),
                        mode : String,
                        siretNumberEmetteur: String,
                        siretNumberDestinataire: String,
                        idNumberEmetteur: Int,
                        idNumberDestinataire: Int,
                        idProducteur: Option[Seq[Double]] = None,
                        email : Option[String] = None
                      )

object LorvonorFilter {
  /**
   * The imported DateTime formats and encoder must stay in scope so this macro can build readers
   * and writers for the DateTime fields.
   */
  implicit val format : Format[LorvonorFilter] = Jsonx.formatCaseClass[LorvonorFilter]
}
