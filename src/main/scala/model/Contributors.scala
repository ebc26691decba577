/*
 * Converts contributors between JSON and the model and builds them from an XML node; the JSON
 * reader needs id and name, and the writer leaves id out.
 */
package model

import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.xml.NodeSeq

case class Contributors(id: Int, name: String, siret: Option[String], sandre: Option[String])

object Contributors {

  implicit val readContributor: Reads[Contributors] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "name").read[String] and
      (JsPath \ "siret").readNullable[String] and
      (JsPath \ "sandre").readNullable[String]
    ) (Contributors.apply _)

  implicit val writeContributor: Writes[Contributors] = (
    (JsPath \ "name").write[String] and
      (JsPath \ "siret").writeNullable[String] and
      (JsPath \ "sandre").writeNullable[String]
    ) (c => (c.name, c.siret, c.sandre))

  def parseAdes(xml: scala.xml.Node) = {
    val cdIntervenant: NodeSeq = xml \ "CdIntervenant"
    // schemeAgencyID picks where the code goes: "SIRET" fills siret, "SANDRE" fills sandre; any
    // other value, a missing attribute included, throws a MatchError.
    val (siret, sandre)  = (cdIntervenant \ "@schemeAgencyID").text match {
      case "SANDRE" => (None, Some(cdIntervenant.text))
      case "SIRET"  => (Some(cdIntervenant.text), None)
    }

    // Id is fixed at 0.
    Contributors(0, (xml \ "NomIntervenant").text, siret, sandre)
  }
}
