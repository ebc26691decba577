/*
 * Builds display-ready descriptions of water storage tanks for an edition, from either an
 * exploitation's sample tank or a declaration's tank. Both auxiliary constructors use the implicit
 * SandreCodeDao and AgriTankDao to turn codes into labels, so building one instance runs several
 * lookups. They also format the numbers as comma-decimal strings. The companion's Format lets the
 * result be serialized as JSON.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.DeclarationTankWithLinks
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTankWithLinks
import fr.aquasys.daeau.agri_mobile.referencial.tank.AgriTankDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.{EditionUtil, StringUtil}

/**
 * Apart from the identifier and percentUsagePart, the fields hold formatted text rather than raw
 * codes or numbers.
 */
case class EditionWaterStorage(
                                idWaterStorage: Option[Long] = None,
                                referenceWaterStorage: Option[String] = None,
                                typeWaterStorage: Option[String] = None,
                                capacity: Option[String] = None,
                                recoveryFlow: Option[String] = None,
                                fillingMode: Option[String] = Some(""),
                                fillingType: Option[String] = Some(""),
                                fillingPeriod: Option[String] = Some(""),
                                percentUsagePart: Option[Double] = None,
                                comment: Option[String] = Some("")
                              ){
  /**
   * The sample tank's own id becomes the reference. The recovery flow goes through toString, a
   * comma swap and a suffix strip, so a flow printed as "2.0" becomes "2" and "2.5" becomes "2,5".
   * A missing filling mode or type is looked up as code 0.
   */
  def this
  (
    sampleTank: SampleTankWithLinks
  )(implicit sandreCodeDao: SandreCodeDao, agriTankDao: AgriTankDao) = {
    this(
      sampleTank.idTank,
      sampleTank.id,
      if(sampleTank.tankType.isDefined) {
        // If the DAO does not find the defined type, the result is None; if it finds a type
        // without a name, the result is an empty name.
        agriTankDao.getAgriTanksType(sampleTank.tankType.get).map(tank => tank.name.getOrElse(""))
      }else{
        Some("")
      },
      StringUtil.formatThousandNullableDouble(sampleTank.capacity),
      sampleTank.recoveryFlow.map(_.toString.replace('.',',').stripSuffix(",0")),
      Some(
        EditionUtil.getSandreLabel(
          sandreCodeDao.findByCode("PREL_AGRI.MODE_REMPLISSAGE", sampleTank.fillingMode.map(_.toInt).getOrElse(0))
        )
      ),
      Some(
        EditionUtil.getSandreLabel(
          sandreCodeDao.findByCode("PREL_AGRI.TYPE_REMPLISSAGE", sampleTank.fillingType.map(_.toInt).getOrElse(0))
        )
      ),
      Some(sampleTank.link_periodes.getOrElse(List()).foldLeft("")((acc,pl) => {
        // The result depends on link order. An idPeriode of 1 replaces the accumulated text with
        // the filling-period label, and a 2 appends a space and the detail label for idNbPeriode.
        // Any other value clears the text. Links [1, then 2 with idNbPeriode 3] give the code-1
        // label, a space, then the detail-3 label, and an empty list gives "".
        if(pl.idPeriode.getOrElse(-1) == 1){
           EditionUtil.getSandreLabel(
             sandreCodeDao.findByCode("PREL_AGRI.PERIODE_REMPLISSAGE", pl.idPeriode.map(_.toInt).getOrElse(-1))
           )
        }else if(pl.idPeriode.getOrElse(-1) == 2){
          acc + " " + EditionUtil.getSandreLabel(
            sandreCodeDao.findByCode("USAGES.PERIODES_DETAILS", pl.idNbPeriode.map(_.toInt).getOrElse(-1))
          )
        }else{
          ""
        }
      })),
      sampleTank.usedPercentage,
      sampleTank.comment
    )

  }

  /**
   * Uses the same mapping as the sample-tank constructor, except that the reference comes from the
   * caller instead of the tank.
   */
  def this
  (
    updatedTank: DeclarationTankWithLinks,
    ref: Option[String]
  )(implicit sandreCodeDao: SandreCodeDao, agriTankDao: AgriTankDao) = {
    this(
      updatedTank.idTank,
      ref,
      if(updatedTank.tankType.isDefined) {
        agriTankDao.getAgriTanksType(updatedTank.tankType.get).map(tank => tank.name.getOrElse(""))
      }else{
        Some("")
      },
      StringUtil.formatThousandNullableDouble(updatedTank.capacity),
      updatedTank.recoveryFlow.map(_.toString.replace('.',',').stripSuffix(",0")),
      Some(
        EditionUtil.getSandreLabel(
          sandreCodeDao.findByCode("PREL_AGRI.MODE_REMPLISSAGE", updatedTank.fillingMode.map(_.toInt).getOrElse(0))
        )
      ),
      Some(
        EditionUtil.getSandreLabel(
          sandreCodeDao.findByCode("PREL_AGRI.TYPE_REMPLISSAGE", updatedTank.fillingType.map(_.toInt).getOrElse(0))
        )
      ),
      Some(updatedTank.link_periodes.getOrElse(List()).foldLeft("")((acc,pl) => {
        // This is the same order-dependent fold: each link whose idPeriode is neither 1 nor 2
        // clears what came before it.
        if(pl.idPeriode.getOrElse(-1) == 1){
          EditionUtil.getSandreLabel(
            sandreCodeDao.findByCode("PREL_AGRI.PERIODE_REMPLISSAGE", pl.idPeriode.map(_.toInt).getOrElse(-1))
          )
        }else if(pl.idPeriode.getOrElse(-1) == 2){
          acc + " " + EditionUtil.getSandreLabel(
            sandreCodeDao.findByCode("USAGES.PERIODES_DETAILS", pl.idNbPeriode.map(_.toInt).getOrElse(-1))
          )
        }else{
          ""
        }
      })),
      updatedTank.usedPercentage,
      updatedTank.comment
    )

  }
}

object EditionWaterStorage {
  /**
   * Derives play-json reads and writes from the case class fields, including their defaults.
   */
  implicit val format: Format[EditionWaterStorage] = Jsonx.formatCaseClass[EditionWaterStorage]
}
