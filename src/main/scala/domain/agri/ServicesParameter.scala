package domain.agri

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/**
 * Parameters of the exploitations' service order export (AgriDao.getExploitationsServices). Field
 * names are the JSON keys, and all are required.
 *
 * @param ids             exploitations to export
 * @param calculationDate calculation date of the services; only variables calculated at that exact time are kept
 * @param quoteDate       quote date: its year follows orderTitle in the order title, and it fills "Date devis"
 * @param orderTitle      start of the order title
 * @param codification    type of the manager's codification put in the order number
 */
case class ServicesParameter(ids: Seq[Long],
                             calculationDate: DateTime,
                             quoteDate: DateTime,
                             orderTitle: String,
                             codification: Int)

object ServicesParameter {
  implicit val reads: Reads[ServicesParameter] = Json.reads[ServicesParameter]
}
