/*
 * Builds a flat record of text fields for a letter edition about a survey declaration, and turns
 * it into JSON. The secondary constructor gathers values from a CMS entry, a sampler contributor,
 * an optional organization, a survey and a declaration, formatting phones, SIRET, dates and a
 * status label along the way. The companion object supplies the Play JSON Format for the record.
 */
package domain.edition.agri.notif

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.survey.model.{Declaration, Survey}
import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.{DateUtil, StringUtil}
import model.Cms
import play.api.libs.json.Format
import util.EditionUtil

/**
 * The first thirteen fields default to None; the last twelve have no default and must always be
 * passed.
 */
case class EditionLetter(followedBy: Option[String] = None,
                         nameUser: Option[String] = None,
                         addressUser: Option[String] = None,
                         postalCodeUser: Option[String] = None,
                         cityUser: Option[String] = None,
                         addressComplement: Option[String] = None,
                         objectSurvey: Option[String] = None,
                         letterSurvey: Option[String] = None,
                         signatureImgSurvey: Option[String] = None,
                         managerName: Option[String] = None,
                         addressFooterSurvey: Option[String] = None,
                         organizationName: Option[String] = None,
                         organizationDepartment: Option[String] = None,
                         phoneUser: Option[String],
                         mobilePhoneUser: Option[String],
                         faxUser: Option[String],
                         emailUser: Option[String],
                         siretUser: Option[String],
                         codification: Option[String],
                         year: Option[Int],
                         statusLabel: Option[String],
                         updateDate: Option[String],
                         authorizationId: Option[Long],
                         authorizationDate: Option[String],
                         advancement: Option[String]){

  /**
   * declaration.updateDate must be defined, since it is read with get; a missing statusCode is
   * looked up as -1, and a missing phone, fax or SIRET still yields Some of the formatted empty
   * string.
   */
  def this(cms: Cms, sampler: ContributorWithLinks, city: Option[String], link: Option[String],
           organization : Option[Contributor], codification: Option[String], survey: Survey, declaration: Declaration)
          (implicit sandreCodeDao: SandreCodeDao) {
    // Arguments are positional and must follow the field order exactly. Each doubled backslash in
    // the author becomes a single one. A missing authorization date gives Some(""). The progress
    // value uses integer division, so lastStep 3 gives "75 %" and a missing step gives "0 %".
    this(
      cms.author.map(author => author.replace("\\\\", "\\")),
      sampler.name,
      sampler.road,
      sampler.postalCode,
      city,
      sampler.addressComplement,
      Some(cms.title),
      cms.comment,
      link,
      cms.footer,
      cms.footerContent,
      organization.map(_.name.getOrElse("")),
      organization.map(_.department.getOrElse("")),
      Some(StringUtil.formatPhoneNumber(sampler.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(sampler.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(sampler.fax.getOrElse(""))),
      sampler.email,
      Some(StringUtil.formatSiret(sampler.siret.getOrElse(""))),
      codification,
      survey.year,
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("DECLARATIONS.STATUT", declaration.statusCode.getOrElse(-1)))),
      Some(DateUtil.getDate(declaration.updateDate.get)),
      Some(declaration.idDeclaration),
      if(survey.authorizationDate.isDefined)
        Some(DateUtil.getDate(survey.authorizationDate.get))
      else Some(""),
      // progress over the four declaration steps, as a percentage
      Some(declaration.lastStep.getOrElse(0) * 100 / 4 + " %")
    )
  }
}

object EditionLetter {
  /**
   * Jsonx derives the Format for all 25 fields, a count above the 22-field limit of Play's own
   * case-class macros.
   */
  implicit val format: Format[EditionLetter] = Jsonx.formatCaseClass[EditionLetter]
}
