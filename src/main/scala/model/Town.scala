package model

import scala.xml.NodeSeq
case class Town(townCode: String,
                townName: String,
                var dept: String = "0"){
  // The department is always derived from the first two characters of the town code
  dept = this.townCode.substring(0,2)
}

object Town {
  /**
   * A missing or one-character CdCommune makes the constructor's substring throw, not return a
   * town.
   */
  def parseAdes(xml: NodeSeq): Town = {
    Town(
      townCode = (xml \ "CdCommune").text,
      townName = (xml \ "LbCommune").text
    )
  }
}
