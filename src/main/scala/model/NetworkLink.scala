/*
 * Turns each network element of an ADES XML fragment into a NetworkLink that ties one piezometer
 * to a network id and a membership period.
 */
package model

import scala.util.Try
import scala.xml.{Node, NodeSeq}

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

case class NetworkLink(idPiezo: Long, idNetwork: Int, startDate: DateTime, endDate: Option[DateTime])
object NetworkLink {

  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  def parseAdes(xml: NodeSeq, idPiezo: Long, networks: Seq[Network]) = {
    // The first network, in the given order, whose sandreCode contains the element's CodeSandreRdd
    // text is used. A missing or unparsable end date becomes None, but a bad start date throws.
    xml.map((network: Node) =>
      NetworkLink(
        idPiezo          = idPiezo,
        // unknown networks get id 0
        idNetwork        = networks find ((n: Network) => n.sandreCode != null && n.sandreCode.contains((network \ "DispositifCollecte" \ "CodeSandreRdd").text)) match {
          case Some(net) => net.id
          case None      => 0
        },
        startDate        = dateFormat.parseDateTime((network \ "DateDebAppartenance" text)),
        endDate          = Try(dateFormat.parseDateTime((network \ "DateFinAppartenance" text))).toOption
      )
    )
  }
}
