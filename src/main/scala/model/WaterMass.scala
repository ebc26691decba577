/*
 * Builds water mass records from either ADES XML elements or database rows, and writes them to
 * JSON with a macro-derived Play writer.
 */
package model

import anorm.SqlParser.get
import anorm.~
import play.api.libs.json.{Json, Writes}

import scala.xml.NodeSeq

case class WaterMass(code: String,
                     europeanCode: Option[String],
                     name: String,
                     comment: Option[String])

object WaterMass {
  def parseAdes(watermasse: NodeSeq): WaterMass = {
    val code = (watermasse \ "CdMasseDEau").text
    val name = (watermasse \ "NomMasseDEau").text
    // The European code is the national code with FR in front, so code 1234 gives FR1234. The name
    // is reused as the comment.
    WaterMass(code, Some("FR" + code), name, Some(name))
  }

  val parser = {
    get[String]("code_me") ~
    get[Option[String]]("code_europeen") ~
    get[String]("libelle") ~
    get[Option[String]]("commentaire") map {

      case code ~ europeanCode ~ name ~ comment =>
        WaterMass(code, europeanCode, name, comment)
    }
  }

  implicit val watermasseWrites: Writes[WaterMass] = Json.writes[WaterMass]
}
