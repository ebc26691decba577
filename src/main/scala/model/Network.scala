/*
 * Builds Network values from ADES XML nodes or database rows and writes them to JSON, and a
 * separate reader extracts only a Double id.
 */
package model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{JsPath, Json, Reads, Writes}

import scala.xml.NodeSeq

case class Network(id: Int, name: Option[String], mnemonic: Option[String], sandreCode: Option[String])

object Network {

  def parseAdes(xml: NodeSeq): Seq[Network] = {
    xml map (network => {
      // A missing node gives empty text, so fields become Some("") rather than None.
      val sandre = (network \ "DispositifCollecte" \ "CodeSandreRdd").text
      // Id is set to 0, and the same Sandre text fills both mnemonic and sandreCode.
      new Network(0, Some((network \ "DispositifCollecte" \ "NomRdd").text), Some(sandre), Some(sandre))
    })
  }

  val stationNetworksReads: Reads[Double] = (JsPath \ "id").read[Double]

  implicit val parser: RowParser[Network] = {
    // The codereseau column becomes the id.
    get[Int]("codereseau") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("mnemonique") ~
      get[Option[String]]("codesandre") map { case id ~ name ~ mnemonic ~ sandreCode =>
      new Network(id, name, mnemonic, sandreCode)
    }
  }

  implicit val networkWrites: Writes[Network] = Json.writes[Network]

}
