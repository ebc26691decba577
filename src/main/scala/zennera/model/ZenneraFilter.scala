/*
 * Holds a search filter keyed by a siret string, with optional date bounds, station, network and
 * campaign choices, and derives a play-json Format from its fields.
 */
package zennera.model

import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Every field but siret defaults to None, except selectStationsMode, which defaults to
 * Some("FILTERS") when it is not given.
 */
case class ZenneraFilter(siret: String,
                        startDate: Option[DateTime] = None,
                        endDate: Option[DateTime] = None,
                        stations: Option[Seq[Int]] = None,
                        mode: Option[String] = None,
                        producer: Option[Int] = None,
                        selectStationsMode: Option[String] = Some("FILTERS"),
                        network: Option[Int] = None,
                        city: Option[String] = None,
                        stationsFilter: Option[Int] = None,
                        updateDateModeDate: Option[DateTime] = None,
                        bruteMode: Option[Boolean] = None,
                        campaignIds: Option[Seq[Int]] = None)

object ZenneraFilter {
  import ai.x.play.json.Encoders.encoder
  import ai.x.play.json.Jsonx
  import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
  /**
   * The imported DateTime formats must stay in implicit scope, because the derived format needs
   * them to read and write the startDate, endDate and updateDateModeDate fields.
   */
  implicit val format: Format[ZenneraFilter] = Jsonx.formatCaseClass[ZenneraFilter]
}
