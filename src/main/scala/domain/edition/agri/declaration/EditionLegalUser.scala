package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.StringUtil
import org.joda.time.DateTime
import play.api.libs.json.Format
import util.EditionUtil

/**
 * The legal user of a declaration edition: the person who represents the operator (structureName, structureSiret).
 * The defaults are the empty legal user.
 *
 * @param birthDateLegalUser dd/MM/yyyy
 */
case class EditionLegalUser(idLegalUser: Option[Long] = None,
                            civilityLegalUser: Option[String] = None,
                            nameLegalUser: Option[String] = None,
                            birthDateLegalUser: Option[String] = None,
                            addressLegalUser: Option[String] = None,
                            additionalAddressLegalUser: Option[String] = None,
                            postalCodeLegalUser: Option[String] = None,
                            cityLegalUser: Option[String] = None,
                            phoneLegalUser: Option[String] = None,
                            mobilePhoneLegalUser: Option[String] = None,
                            faxLegalUser: Option[String] = None,
                            emailLegalUser: Option[String] = None,
                            structureName: Option[String] = None,
                            structureSiret: Option[String] = None) {

  /**
   * A stored contact. Its civility is the label of CONTACTS.CIVILITE.
   */
  def this(contact: Contact)(implicit cityDao: CityDao, sandreCodeDao: SandreCodeDao) = this(
    Some(contact.id.toLong),
    contact.civility.map(civility => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", civility))),
    contact.name, contact.birthdate.map(_.toString("dd/MM/yyyy")), contact.address, contact.additionalAddress,
    contact.postalBox, contact.cityCode.flatMap(cityDao.get).flatMap(_.name),
    contact.phoneTel.map(StringUtil.formatPhoneNumber), contact.mobile.map(StringUtil.formatPhoneNumber),
    contact.fax.map(StringUtil.formatPhoneNumber), contact.email
  )

  /**
   * A contact that the declaration creates: no id, civility or birth date.
   */
  def this(contributor: UpdatedContributorWithLinks)(implicit cityDao: CityDao) = this(
    None, None, contributor.name, None, contributor.road, contributor.addressComplement, contributor.postalBox,
    contributor.cityCode.flatMap(cityDao.get).flatMap(_.name),
    contributor.phoneTel.map(StringUtil.formatPhoneNumber), contributor.mobile.map(StringUtil.formatPhoneNumber),
    contributor.fax.map(StringUtil.formatPhoneNumber), contributor.email
  )

  /**
   * The legal user as the representative of the operator's structure.
   */
  def this(legalUser: EditionLegalUser, operator: EditionUser) = this(
    legalUser.idLegalUser, legalUser.civilityLegalUser, legalUser.nameLegalUser, legalUser.birthDateLegalUser,
    legalUser.addressLegalUser, legalUser.additionalAddressLegalUser, legalUser.postalCodeLegalUser, legalUser.cityLegalUser,
    legalUser.phoneLegalUser, legalUser.mobilePhoneLegalUser, legalUser.faxLegalUser, legalUser.emailLegalUser,
    operator.nameUser, operator.siretUser
  )
}

object EditionLegalUser {
  implicit val format: Format[EditionLegalUser] = Jsonx.formatCaseClass[EditionLegalUser]

  /**
   * A stored contact (idContributor) as the declaration changes it, with the civility code and birth date of the stored
   * contact.
   */
  def toEditionLegalUser(contributor: UpdatedContributorWithLinks, civility: Int, birthdate: Option[DateTime])
                        (implicit cityDao: CityDao, sandreCodeDao: SandreCodeDao): EditionLegalUser =
    new EditionLegalUser(contributor).copy(
      idLegalUser = contributor.idContributor,
      civilityLegalUser = Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", civility))),
      birthDateLegalUser = birthdate.map(_.toString("dd/MM/yyyy"))
    )
}
