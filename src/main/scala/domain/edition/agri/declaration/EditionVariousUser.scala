package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import fr.aquasys.daeau.agri_mobile.links.exploitation.contributors.ExploitationContributor
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.StringUtil
import play.api.libs.json.Format
import util.EditionUtil

/**
 * A contact of the exploitation in a declaration edition, with its role (contributorType). The defaults are the empty
 * contact.
 */
case class EditionVariousUser(idVariousUser: Option[Int] = None,
                              contributorType: Option[Int] = None,
                              civilityVariousUser: Option[String] = None,
                              nameVariousUser: Option[String] = None,
                              addressVariousUser: Option[String] = None,
                              additionalAddressVariousUser: Option[String] = None,
                              postalCodeVariousUser: Option[String] = None,
                              cityVariousUser: Option[String] = None,
                              phoneVariousUser: Option[String] = None,
                              mobilePhoneVariousUser: Option[String] = None,
                              faxVariousUser: Option[String] = None,
                              emailVariousUser: Option[String] = None) {

  /**
   * A stored contact with a role. Its civility is the label of CONTACTS.CIVILITE.
   */
  def this(contact: Contact, contributorType: Option[Int])(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(
    Some(contact.id), contributorType,
    contact.civility.map(civility => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", civility))),
    contact.name, contact.address, contact.additionalAddress, contact.postalBox,
    contact.cityCode.flatMap(cityDao.get).flatMap(_.name),
    contact.phoneTel.map(StringUtil.formatPhoneNumber), contact.mobile.map(StringUtil.formatPhoneNumber),
    contact.fax.map(StringUtil.formatPhoneNumber), contact.email
  )

  /** A stored contact with no role. */
  def this(contact: Contact)(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(contact, None)

  /** A contact of the exploitation, with the role it holds there. */
  def this(exploitationContributor: ExploitationContributor, contact: Contact)(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) =
    this(contact, exploitationContributor.contributorType)

  /** A stored contact with the role that the declaration gives it. */
  def this(contact: Contact, contributorType: Int)(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(contact, Some(contributorType))

  /** A contact that the declaration creates, with its role: no id and no civility. */
  def this(contributor: UpdatedContributorWithLinks, contributorType: Int)(implicit cityDao: CityDao) = this(
    None, Some(contributorType), None, contributor.name, contributor.road, contributor.addressComplement, contributor.postalBox,
    contributor.cityCode.flatMap(cityDao.get).flatMap(_.name),
    contributor.phoneTel.map(StringUtil.formatPhoneNumber), contributor.mobile.map(StringUtil.formatPhoneNumber),
    contributor.fax.map(StringUtil.formatPhoneNumber), contributor.email
  )

  /**
   * A stored contact as the declaration changes it: the change gives the name, address and phones, the stored contact
   * its id and civility.
   */
  def this(contributor: UpdatedContributorWithLinks, contact: Option[Contact], contributorType: Int)
          (implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(
    contact.map(_.id), Some(contributorType),
    contact.flatMap(_.civility).map(civility => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", civility))),
    contributor.name, contributor.road, contributor.addressComplement, contributor.postalBox,
    contributor.cityCode.flatMap(cityDao.get).flatMap(_.name),
    contributor.phoneTel.map(StringUtil.formatPhoneNumber), contributor.mobile.map(StringUtil.formatPhoneNumber),
    contributor.fax.map(StringUtil.formatPhoneNumber), contributor.email
  )
}

object EditionVariousUser {
  implicit val format: Format[EditionVariousUser] = Jsonx.formatCaseClass[EditionVariousUser]
}
