package oasis.util

import fr.aquasys.daeau.referentials.contributor.model.{ContributorWithLinks, Contributor}
import fr.aquasys.daeau.referentials.contact.Contact
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import scala.xml.Node
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedCounter.UpdatedCounter
import domain.edition.installation.util.EditionInstallationUtil

object OasisUtil {

  val CODE_SCENARIO: String = "prel_eau_oasis"
  val VERSION_SCENARIO: String = "9"
  val NOM_SCENARIO: String = "Échanges de données des prélèvements des ressources en eau entre OASIS et les OUGC"

  val SCHEMEAGENCYID_SANDRE: String = "SANDRE"
  val SCHEMEAGENCYID_SIRET: String = "SIRET"
  val SCHEMEAGENCYID_INSEE: String = "INSEE"
  val SCHEMEAGENCYID_NOM_PRENOM_DN: String = "NOM#PRENOM#DN"
  val SCHEMEID: String = "COM"

  val PROC_PREL_POMP: String = "POMP"
  val PROC_PREL_DRAI: String = "DRAI"
  val PROC_PREL_DERI: String = "DERI"
  val OUTIL_PREL_FIXE: String = "F"
  val OUTIL_PREL_MOBILE: String = "M"

  def getDate(date: Option[DateTime]): String = {
    date.map{
      date => DateTimeFormat.forPattern("YYYY-MM-dd").print(date)
    }.getOrElse("1900-01-01")
  }

  def getDate(date: String): String = date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2)

  def getFormatedDate(date: String): String = date.substring(6) + date.substring(3, 5) + date.substring(0, 2)

  def getFormatNameFNameBday(name: String, birthdayStr: String): String = {
    name + "##" + getFormatedDate(birthdayStr)
  }

  def getFormatNameFNameBday(name: String, birthdayStr: Option[DateTime]): String = {
    name + "##" + birthdayStr.map{date => DateTimeFormat.forPattern("YYYYMMdd").print(date)}.getOrElse("19000101")
  }

  def getIntervenantFromContributor(contributor: ContributorWithLinks): Node = {
      <Intervenant>
            {
            if(contributor.sandre.isDefined){
                <CdIntervenant schemeAgencyID=
                    {SCHEMEAGENCYID_SANDRE}>{contributor.sandre.get}</CdIntervenant>
            } else if(contributor.siret.isDefined){
                <CdIntervenant schemeAgencyID=
                    {SCHEMEAGENCYID_SIRET}>{contributor.siret.getOrElse("")}</CdIntervenant>
            } else {
                <CdIntervenant schemeAgencyID=
                 {SCHEMEAGENCYID_NOM_PRENOM_DN}>{getFormatNameFNameBday(contributor.name.getOrElse(""), "01-01-1900")}</CdIntervenant>
            }
            }
            <NomIntervenant>{contributor.name.getOrElse("")}</NomIntervenant>
            <Commune>
                <CdCommune schemeAgencyID={SCHEMEAGENCYID_INSEE}>{contributor.cityCode.getOrElse("")}</CdCommune>
                <LbCommune>{contributor.city.getOrElse("")}</LbCommune>
            </Commune>
        </Intervenant>
  }

  def getIntervenantFromContact(contact: Contact, sender: Contributor): Node = {
      <Intervenant>
            <CdIntervenant schemeAgencyID=
                    {SCHEMEAGENCYID_NOM_PRENOM_DN}>{getFormatNameFNameBday(contact.name.getOrElse(""), contact.birthdate)}</CdIntervenant>
            <NomIntervenant>{contact.name.getOrElse("")}</NomIntervenant>
            <Commune>
                <CdCommune schemeAgencyID={SCHEMEAGENCYID_INSEE}>{contact.cityCode.getOrElse(sender.cityCode.getOrElse(""))}</CdCommune>
            </Commune>
        </Intervenant>
  }

  def getVariousMatType(matType : Option[Long])(implicit variousMaterielTypeDao: VariousMaterielTypeDao, sandreCodeDao : SandreCodeDao) : Option[String] = {
    variousMaterielTypeDao.getVariousMaterielType(matType.getOrElse(6L).toInt).flatMap{
      mat  => mat.name
    }
  }

  def getEquipmentCoutingType(countingType : Option[Long])(implicit sandreCodeDao : SandreCodeDao) : Option[String] = {
    if(countingType.isDefined) {
      sandreCodeDao.findByCode("COMPTAGE.TYPE", countingType.get.toInt) match {
        case Some(code) => Some(code.name)
        case None => Some("")
      }
    } else {
      Some("")
    }
  }

  def getOASISCoutingEquipmentType(variousMateriel: VariousMateriel)(implicit variousMaterielTypeDao: VariousMaterielTypeDao, sandreCodeDao: SandreCodeDao): Option[String] = {
    variousMaterielTypeDao.getVariousMaterielType(variousMateriel.materielType.getOrElse(6)).flatMap{
      mat => {
        EditionInstallationUtil.getSandreRef(mat.refSandre.getOrElse("COMPTAGE.TYPE"), mat.sandreCode)
      }
    }
  }

  def getSerialNumber(vm: VariousMateriel): String = vm.serialNumber.getOrElse(vm.reference.getOrElse(vm.id.toString))
  def getSerialNumber(vm: VariousMateriel, uc: UpdatedCounter): String = uc.serialNumber.getOrElse(vm.serialNumber.getOrElse(""))

}
