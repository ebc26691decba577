/*
 * Formats referential code labels and builds picture URLs. The label helpers look codes up through
 * a SandreCodeDao, passed explicitly or implicitly, and turn missing input into an empty string, a
 * -1 lookup code or None. Picture compression is an RPC call, inherited from Producer, that blocks
 * the caller. getPicturesUrl only assembles a URL string from the APPLICATION_URL environment
 * variable.
 */
package domain.edition.installation.util

import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.FileRouting
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

object EditionInstallationUtil extends Producer {

  def getSandreLabel(sandreCode: Option[SandreCode]): String = sandreCode match {
    case Some(s) => s.name
    case _ => ""
  }

  /**
   * A code without a reference still gets the separator, giving " - name".
   */
  def getSandreLabelAndReference(sandreCode: Option[SandreCode]): String = sandreCode match {
    case Some(s) => s.reference.getOrElse("") + " - " + s.name
    case _ => ""
  }

  /**
   * Blocks for up to two minutes; Await.result throws a TimeoutException if no reply arrives in
   * time.
   */
  def compressPicture(name: String): String = {
    Await.result(sendRPC[String](FileRouting.FILE_GET_URL_COMPRESS_PICTURE,
      Json.obj(
        "name" -> name,
        "tx" -> 0.1)
        .toString()
    ), 2 minutes)
  }

  def getPicturesUrl(pictureName: String): String = {
    val envUtil: String  = sys.env.getOrElse("APPLICATION_URL", "https://picture-server.example")
    // The slash check avoids a doubled or missing slash: a base of "x/" or "x" both yield
    // "x/api/files/compressPicture/".
    val envPictureDirectory = if (envUtil == null || envUtil.length <= 0) "" else if ("/" == envUtil.charAt(envUtil.length - 1).toString) envUtil + "api/files/compressPicture/" else envUtil + "/api/files/compressPicture/"
    // Spaces become underscores, so "my pic.jpg" gives ".../my_pic.jpg/taux/0.1".
    val result: String = envPictureDirectory + pictureName.replace(" ", "_") + "/taux/0.1"
    result
  }

  /**
   * Never returns None: a missing type or an unknown code gives Some("").
   */
  def getEquipmentTypeName(sandreCodeDao: SandreCodeDao, typeInst: Option[Int], equipmentType: Option[Long]) : Option[String] = equipmentType match {
    case Some(equType) => sandreCodeDao.findByCode(getSandreType(typeInst), equType.toInt) match {
      case Some(sc) => Some(sc.name)
      case None => Some("")
    }
    case None => Some("")
  }

  def getSandreType(typeInst: Option[Int]) : String  = {
    if (typeInst.isDefined) {
      val t: Int = typeInst.get
      // Any other defined value maps to TYPE_ASST, and None maps to "".
      if (t == 0 || t == 10 || t == 11 || t == 12 || t == 13 || t == 14 || t == 16 || t == 17 || t == 20) return "EQUIPEMENTS.TYPE_AEP"
      "EQUIPEMENTS.TYPE_ASST"
    } else ""
  }

  def getSandreLabel(sandreCode: String, value: Option[Long])(implicit sandreCodeDao: SandreCodeDao) : Option[String] =
    sandreCodeDao.findByCode(sandreCode, value.map(_.toInt).getOrElse(-1)).map(_.name)

  def getSandreRef(sandreCode: String, value: Option[Long])(implicit sandreCodeDao: SandreCodeDao) : Option[String] =
    // A code that is found but has no reference yields "0".
    sandreCodeDao.findByCode(sandreCode, value.map(_.toInt).getOrElse(-1)).map(_.reference.getOrElse("0"))

  def getSandreLabelInt(sandreCode: String, value: Option[Int])(implicit sandreCodeDao: SandreCodeDao) : Option[String] =
    sandreCodeDao.findByCode(sandreCode, value.getOrElse(-1)).map(_.name)
}
