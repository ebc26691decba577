// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.links.visit.action

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.campaign.links.visit.action.doc.VisitActionDoc
import org.joda.time.DateTime

/** An action decided at a visit (a row of campagnes_visites_actions), with its documents; the codes are Sandre codes. */
case class VisitActionWithLinks(idAction: Option[Long], localisation: Option[Long], interventionType: Option[Long],
                                responsible: Option[Long], deadline: Option[Int], comment: Option[String],
                                category: Option[Long], risk: Option[Long], correctionDate: Option[DateTime],
                                commentCorrection: Option[String], equipmentType: Option[Long],
                                link_documents: Option[Seq[VisitActionDoc]] = None)

object VisitActionWithLinks {
  val parser: RowParser[VisitActionWithLinks] = get[Option[Long]]("idaction") ~ get[Option[Long]]("secteur") ~
    get[Option[Long]]("typeintervention") ~ get[Option[Long]]("responsabilite") ~ get[Option[Int]]("echeance") ~
    get[Option[String]]("commentaire") ~ get[Option[Long]]("categorie") ~ get[Option[Long]]("risque") ~
    get[Option[DateTime]]("datecorrection") ~ get[Option[String]]("commentairecorrection") ~
    get[Option[Long]]("typeequipement") map {
    case id ~ localisation ~ interventionType ~ responsible ~ deadline ~ comment ~ category ~ risk ~ correctionDate ~
      commentCorrection ~ equipmentType =>
      VisitActionWithLinks(id, localisation, interventionType, responsible, deadline, comment, category, risk,
        correctionDate, commentCorrection, equipmentType)
  }
}
