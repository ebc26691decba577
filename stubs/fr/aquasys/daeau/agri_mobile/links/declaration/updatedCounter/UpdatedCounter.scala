// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedCounter

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of agri_declarations_compteurs_maj: a counter (mat_divers.id) as the declaration changes it. */
case class UpdatedCounter(idSurvey: Long, idExploitation: Long, id: Int, serialNumber: Option[String], materielType: Option[Long],
                          brand: Option[String], readingCoefficient: Option[Double], installationDate: Option[DateTime],
                          revisionDate: Option[DateTime], comment: Option[String], isShared: Option[Boolean])

object UpdatedCounter {
  val parser: RowParser[UpdatedCounter] = {
    get[Long]("enqueteid") ~ get[Long]("codeexploitation") ~ get[Int]("idmateriel") ~ get[Option[String]]("noserie") ~
      get[Option[Long]]("typemateriel") ~ get[Option[String]]("marque") ~ get[Option[Double]]("coefflecture") ~
      get[Option[DateTime]]("datepose") ~ get[Option[DateTime]]("daterevision") ~ get[Option[String]]("commentaire") ~
      get[Option[Boolean]]("partage") map {
      case idSurvey ~ idExploitation ~ id ~ serialNumber ~ materielType ~ brand ~ readingCoefficient ~ installationDate ~
        revisionDate ~ comment ~ isShared =>
        UpdatedCounter(idSurvey, idExploitation, id, serialNumber, materielType, brand, readingCoefficient, installationDate,
          revisionDate, comment, isShared)
    }
  }
}
