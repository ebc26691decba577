package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import fr.aquasys.utils.StringUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The sampler (the exploitation's operator) of a declaration edition, with the organisation that runs the survey.
 *
 * @param pacageUser PACAGE number of the operator (its codification of type 1)
 * @param interlocutorAE the operator's number at the water agency (its codification of type 5)
 * @param birthDateUser dd/MM/yyyy
 * @param legalRepresentativeName name of the legal user who represents the operator
 */
case class EditionUser(idUser: Option[Long] = None,
                       nameUser: Option[String] = None,
                       addressUser: Option[String] = None,
                       additionalAddressUser: Option[String] = None,
                       postalCodeUser: Option[String] = None,
                       inseeCityUser: Option[String] = None,
                       cityUser: Option[String] = None,
                       phoneUser: Option[String] = None,
                       mobilePhoneUser: Option[String] = None,
                       faxUser: Option[String] = None,
                       emailUser: Option[String] = None,
                       siretUser: Option[String] = None,
                       unformatedSiretUser: Option[String] = None,
                       sandreUser: Option[String] = None,
                       pacageUser: Option[String] = None,
                       birthDateUser: Option[String] = None,
                       interlocutorAE: Option[String] = None,
                       organizationName: Option[String] = None,
                       organizationDepartment: Option[String] = None,
                       legalRepresentativeName: Option[String] = None) {

  /**
   * The operator as stored. Phones are printed in pairs of digits and the SIRET in groups.
   */
  def this(operator: ContributorWithLinks, pacage: Option[String], birthdate: Option[DateTime], interlocutorAE: Option[String],
           organization: Option[Contributor], legalRepresentativeName: Option[String])(implicit cityDao: CityDao) = this(
    Some(operator.id.toLong), operator.name, operator.road, operator.addressComplement, operator.postalCode, operator.cityCode,
    operator.cityCode.flatMap(cityDao.get).flatMap(_.name),
    operator.phoneTel.map(StringUtil.formatPhoneNumber), operator.mobile.map(StringUtil.formatPhoneNumber),
    operator.fax.map(StringUtil.formatPhoneNumber), operator.email,
    operator.siret.map(StringUtil.formatSiret), operator.siret, operator.sandre, pacage, birthdate.map(_.toString("dd/MM/yyyy")),
    interlocutorAE, organization.flatMap(_.name), organization.flatMap(_.department), legalRepresentativeName
  )

  /**
   * The operator as the declaration changes it: identity, address and phones come from the change. It has no PACAGE and
   * no SIRET; sandre is the stored operator's.
   */
  def this(operator: UpdatedContributorWithLinks, birthdate: Option[DateTime], sandre: Option[String], interlocutorAE: Option[String],
           organization: Option[Contributor], legalRepresentativeName: Option[String])(implicit cityDao: CityDao) = this(
    operator.idContributor, operator.name, operator.road, operator.addressComplement, operator.postalBox, operator.cityCode,
    operator.cityCode.flatMap(cityDao.get).flatMap(_.name),
    operator.phoneTel.map(StringUtil.formatPhoneNumber), operator.mobile.map(StringUtil.formatPhoneNumber),
    operator.fax.map(StringUtil.formatPhoneNumber), operator.email,
    None, None, sandre, None, birthdate.map(_.toString("dd/MM/yyyy")),
    interlocutorAE, organization.flatMap(_.name), organization.flatMap(_.department), legalRepresentativeName
  )
}

object EditionUser {
  implicit val format: Format[EditionUser] = Jsonx.formatCaseClass[EditionUser]
}
