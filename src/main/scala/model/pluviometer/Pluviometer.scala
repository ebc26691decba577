/*
 * Models a pluviometer record, builds it from a database row with an Anorm parser that maps column
 * names onto constructor fields, and writes it to JSON through an implicit Play Writes.
 */
package model.pluviometer

import fr.aquasys.utils.DateTimeFormatUtil._
import anorm.SqlParser.get
import anorm.~
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

case class Pluviometer(
  name: String,
  x: Double,
  y: Double,
  altitude: Double,
  code: String,
  id: Int = 0,
  creationDate: Option[DateTime] = None,
  closeDate: Option[DateTime] = None,
  projection: Option[Int] = None,
  measureTerm: Int = 2,
  comment: Option[String] = None,
  townCode: Option[String] = None,
  contact: Option[Int] = None,
  address: Option[String] = None
) {}

object Pluviometer {
  // Parsing
  val parser = {
    get[String]("nom") ~
      get[Double]("x") ~
      get[Double]("y") ~
      get[Double]("altitude") ~
      get[String]("identifiant") ~
      get[Int]("codepluviometre") ~
      get[Option[DateTime]]("datecreation") ~
      get[Option[DateTime]]("datefermeture") ~
      get[Option[Int]]("typeprojection") ~
      get[Int]("expressionmesure") ~
      get[Option[String]]("commentaires") ~
      get[Option[String]]("codecommune") ~
      get[Option[Int]]("codecontact") ~
      get[Option[String]]("adresse") map {
      // Values bind by position, so this pattern must follow the chain's order; swapping
      // same-typed columns like x and y would still compile but misassign them.
      case name ~ x ~ y ~ altitude ~ code ~ id ~ creationDate ~ closeDate ~ projection ~ measureTerm ~ comment ~ townCode ~ contact ~ address
      => Pluviometer(name, x, y, altitude, code, id, creationDate, closeDate, projection, measureTerm, comment, townCode, contact, address)
    }
  }

  /**
   * Json.writes uses the field names as JSON keys.
   */
  implicit val pluviometerWrites: Writes[Pluviometer] = Json.writes[Pluviometer]
}
