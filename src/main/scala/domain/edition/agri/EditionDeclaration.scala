/*
 * Builds a display-ready view of one water-use declaration for document edition, with JSON
 * support. The primary constructor takes every value already resolved as options. The secondary
 * constructor takes the declaration, its contributor and its exploitation along with pre-built
 * link lists. It resolves the status label and ground-type list through an implicit SandreCodeDao.
 * It turns the stored numeric fields of each point use into text, and nests an
 * EditionDeclarationTableau built from the same inputs.
 */
package domain.edition.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration._
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.referentials.contributor.model.ContributorWithLinks
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil

/**
 * Every field is optional, and each link list defaults to None. A caller can therefore build a
 * partial view by naming only what it has.
 */
case class EditionDeclaration(
    idDeclaration: Option[Long],
    idContributor: Option[Long],
    nameContributor: Option[String],
    internalIdContributor: Option[String],
    statusCode: Option[Int],
    statusLabel: Option[String],
    updateDate: Option[String],
    updateLogin: Option[String],
    comment: Option[String],
    endDate: Option[String],
    declarationTableau: Option[EditionDeclarationTableau],
    link_declarationInstallation: Option[Seq[EditionSamplingPoint]] = None,
    link_users: Option[Seq[EditionUser]] = None,
    link_legalUsers: Option[Seq[EditionLegalUser]] = None,
    link_variousUsers: Option[Seq[EditionVariousUser]] = None,
    link_uses_real_summary: Option[Seq[EditionUseRealSummary]] = None,
    link_uses_requested_summary: Option[Seq[EditionUseRequestedSummary]] = None,
    link_points_uses_previ: Option[Seq[EditionPointUsePrevi]] = None,
    link_points_uses_real: Option[Seq[EditionPointUseReal]] = None
)
{
  /**
   * Only the secondary constructor queries the SandreCodeDao, once for the status label and once
   * for the ground types. Volumes, antifreeze volumes and year are stored only inside the nested
   * tableau, not as top-level fields.
   */
  def this(
    declaration:DeclarationWithLinks,
    operator: ContributorWithLinks,
    exploitation:ExploitationWithLinks,
    endDate:Option[String],
    link_declarationInstallation: Option[Seq[EditionSamplingPoint]],
    link_users: Option[Seq[EditionUser]],
    link_legalUsers: Option[Seq[EditionLegalUser]],
    link_variousUsers: Option[Seq[EditionVariousUser]],
    volumes: Option[Seq[EditionEmptyVolume]],
    volumesAntifreeze: Option[Seq[InstallationUsageProvisional]],
    year: Option[Int],
    link_uses_real_summary: Option[Seq[EditionUseRealSummary]],
    link_uses_requested_summary: Option[Seq[EditionUseRequestedSummary]],
    link_points_uses_previ:Option[Seq[EditionPointUsePrevi]],
    link_points_uses_real:Option[Seq[EditionPointUseReal]]
  )(
    implicit sandreCodeDao: SandreCodeDao
  ) =
    // The IDs are always wrapped in Some. The contributor name comes from the operator, and the
    // internal identifier comes from the exploitation's codification, not from the contributor. A
    // missing status code is looked up as -1, so statusLabel is always Some of whatever label
    // EditionUtil returns for that lookup.
    this(
      Some(declaration.idDeclaration),
      Some(declaration.idContributor),
      operator.name,
      exploitation.codification,
      declaration.statusCode,
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("DECLARATIONS.STATUT", declaration.statusCode.getOrElse(-1)))),
      declaration.updateDate.map(_.toString("dd/MM/YYYY")),
      declaration.updateLogin,
      declaration.comment,
      endDate,
      Some(new EditionDeclarationTableau(
        link_declarationInstallation,
        link_users,
        link_legalUsers,
        link_points_uses_previ.map {
          // Each forecast use is copied with its text fields rebuilt from the stored numbers. If
          // irrigatedAreaDb is None, irrigatedArea becomes Some(""). Only the area call passes
          // true to the formatter; the two volume calls use its default argument.
          uses => uses.map { u =>
            u.copy(
              irrigatedArea = if (u.irrigatedAreaDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.irrigatedAreaDb, true) else Some(""),
              volumeAsked = if (u.volumeAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeAskedDb) else Some(""),
              volumeLowWaterAsked = if (u.volumeLowWaterAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeLowWaterAskedDb) else Some("")
            )
          }
        },
        link_points_uses_real.map {
          // Real uses get the same treatment, with total index, total estimate and area formatted
          // with true, and both volumes without it. Each field whose stored number is absent
          // becomes an empty string.
          uses => uses.map { u =>
            u.copy(
              totalIndex = if (u.totalIndexDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.totalIndexDb, true) else Some(""),
              totalEstim = if (u.totalEstimDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.totalEstimDb, true)
              else Some(""),
              irrigatedArea = if (u.irrigatedAreaDb.isDefined)
                util.StringUtil.formatThousandNullableDouble(u.irrigatedAreaDb, true)
              else Some(""),
              volumeAsked = if (u.volumeAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeAskedDb) else Some(""),
              volumeLowWaterAsked = if (u.volumeLowWaterAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeLowWaterAskedDb) else Some("")
            )
          }
        },
        volumes,
        volumesAntifreeze,
        // ground types with status 3 are left out
        sandreCodeDao.getSandreList("USAGES.TYPES_SOLS").filter(sandreCode => !sandreCode.status.getOrElse(-1).equals(3)),
        year,
        exploitation.codification,
        endDate
      )),
      link_declarationInstallation = link_declarationInstallation,
      link_users = link_users,
      link_legalUsers = link_legalUsers,
      link_variousUsers = link_variousUsers,
      link_uses_real_summary = link_uses_real_summary,
      link_uses_requested_summary = link_uses_requested_summary,
      link_points_uses_previ = link_points_uses_previ.map {
        // The same rebuilding as inside the tableau is repeated for the top-level field. The
        // top-level list and the nested copy therefore carry the same formatted strings. A change
        // to one mapping must be mirrored in the other.
        uses => uses.map { u =>
          u.copy(
            irrigatedArea = if (u.irrigatedAreaDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.irrigatedAreaDb, true) else Some(""),
            volumeAsked = if (u.volumeAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeAskedDb) else Some(""),
            volumeLowWaterAsked = if (u.volumeLowWaterAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeLowWaterAskedDb) else Some("")
          )
        }
      },
      link_points_uses_real= link_points_uses_real.map {
        // The rebuilding mirrors the real-use mapping inside the tableau; keep both in step when a
        // field is added.
        uses => uses.map { u =>
          u.copy(
            totalIndex = if (u.totalIndexDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.totalIndexDb, true) else Some(""),
            totalEstim = if (u.totalEstimDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.totalEstimDb, true) else Some(""),
            irrigatedArea = if (u.irrigatedAreaDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.irrigatedAreaDb, true) else Some(""),
            volumeAsked = if (u.volumeAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeAskedDb) else Some(""),
            volumeLowWaterAsked = if (u.volumeLowWaterAskedDb.isDefined) util.StringUtil.formatThousandNullableDouble(u.volumeLowWaterAskedDb) else Some("")
          )
        }
      }
    )
}

object EditionDeclaration {
  /**
   * The format is derived from all constructor fields, including the nested tableau and link
   * lists. It is implicit, so Play JSON picks it up wherever an EditionDeclaration is read or
   * written.
   */
  implicit val format: Format[EditionDeclaration] = Jsonx.formatCaseClass[EditionDeclaration]
}
