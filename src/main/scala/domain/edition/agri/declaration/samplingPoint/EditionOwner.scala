/*
 * Gathers an owner's identity and contact details as optional display strings for an edition, with
 * a JSON format for the whole record. The defaults fill every text field with an empty string and
 * the id with -1. Three auxiliary constructors build it from a Contact, from an
 * UpdatedContributorWithLinks, or from both. Each resolves the city name through CityDao and
 * formats the three phone numbers; those built with a Contact also resolve the civility label
 * through SandreCodeDao.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.StringUtil
import play.api.libs.json.Format
import util.EditionUtil

object EditionOwner {
  /**
   * Placed in the companion so this Format is found implicitly wherever an EditionOwner is read or
   * written as JSON.
   */
  implicit val format: Format[EditionOwner] = Jsonx.formatCaseClass[EditionOwner]
}

case class EditionOwner (
    idOwner: Option[Int] = Some(-1),
    civilityOwner: Option[String] = Some(""),
    nameOwner: Option[String] = Some(""),
    birthDateOwner: Option[String] = Some(""),
    addressOwner: Option[String] = Some(""),
    additionalAddressOwner: Option[String] = Some(""),
    cityOwner: Option[String] = Some(""),
    postalCodeOwner: Option[String] = Some(""),
    phoneOwner: Option[String] = Some(""),
    mobilePhoneOwner: Option[String] = Some(""),
    faxOwner: Option[String] = Some(""),
    emailOwner: Option[String] = Some(""),
    commentOwner: Option[String] = Some("")) {

    /**
     * A missing civility is looked up as code -1 and a missing city code as "". Each phone number
     * goes through formatPhoneNumber, with "" when absent, so phone fields are always Some here.
     */
    def this(contact: Contact)(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this (
        Some(contact.id),
        Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", contact.civility.map(_.toInt).getOrElse(-1)))),
        contact.name,
        contact.birthdate.map(_.toString("dd/MM/YYYY")),
        contact.address,
        contact.additionalAddress,
        cityDao.get(contact.cityCode.getOrElse("")).flatMap(_.name),
        contact.postalBox,
        Some(StringUtil.formatPhoneNumber(contact.phoneTel.getOrElse(""))),
        Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
        Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))),
        contact.email,
        contact.comment)

    /**
     * The id uses idContributorTemp when present, otherwise idContributor; if both are absent,
     * .get throws. Civility, birth date and comment are None because this source supplies none of
     * them.
     */
    def this(owner: UpdatedContributorWithLinks)(implicit cityDao: CityDao) = this (
        Some(owner.idContributorTemp.map(_.toInt).getOrElse(owner.idContributor.map(_.toInt).get)),
        None,
        owner.name,
        None,
        owner.road,
        owner.addressComplement,
        cityDao.get(owner.cityCode.getOrElse("")).flatMap(_.name),
        owner.postalBox,
        Some(StringUtil.formatPhoneNumber(owner.phoneTel.getOrElse(""))),
        Some(StringUtil.formatPhoneNumber(owner.mobile.getOrElse(""))),
        Some(StringUtil.formatPhoneNumber(owner.fax.getOrElse(""))),
        owner.email,
        None)

    /**
     * Id, name, address, city, phones and email come from the contributor; only civility, birth
     * date and comment come from the contact.
     */
    def this(owner: UpdatedContributorWithLinks, contact: Contact)(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this (
        Some(owner.idContributorTemp.map(_.toInt).getOrElse(owner.idContributor.map(_.toInt).get)),
        Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", contact.civility.map(_.toInt).getOrElse(-1)))),
        owner.name,
        contact.birthdate.map(_.toString("dd/MM/YYYY")),
        owner.road,
        owner.addressComplement,
        cityDao.get(owner.cityCode.getOrElse("")).flatMap(_.name),
        owner.postalBox,
        Some(StringUtil.formatPhoneNumber(owner.phoneTel.getOrElse(""))),
        Some(StringUtil.formatPhoneNumber(owner.mobile.getOrElse(""))),
        Some(StringUtil.formatPhoneNumber(owner.fax.getOrElse(""))),
        owner.email,
        contact.comment)
}
