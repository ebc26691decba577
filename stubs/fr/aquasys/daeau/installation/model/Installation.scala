// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * An installation (a row of aep_installations): its id, code, management unit (codeuge), creation date, name, place
 * (x, y in the projection typeprojection), comments, last update (datemaj) and end (datefin).
 */
case class Installation(id: Int, code: Option[String], managementCode: Option[Long], creationDate: Option[DateTime],
                        name: Option[String] = None, x: Option[Double] = None, y: Option[Double] = None,
                        projection: Option[Double] = None, comments: Option[String] = None,
                        updateDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

object Installation {
  val parser: RowParser[Installation] = get[Int]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[Long]]("codeuge") ~
    get[Option[DateTime]]("datecreation") ~ get[Option[String]]("nom") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
    get[Option[Double]]("typeprojection") ~ get[Option[String]]("commentaire") ~ get[Option[DateTime]]("datemaj") ~
    get[Option[DateTime]]("datefin") map {
    case id ~ code ~ management ~ creation ~ name ~ x ~ y ~ projection ~ comments ~ updateDate ~ endDate =>
      Installation(id, code, management, creation, name, x, y, projection, comments, updateDate, endDate)
  }
}
