// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.survey.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.links.declaration.chronicle.MaterielChronicleInput
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.DeclarationInstallationWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.casing.DeclarationCasing
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.DeclarationTankWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.periodes.DeclarationSampleTankPeriode
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisionalWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.periodes.UsageProvisionalPeriode
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.link_types.UpdatedContributorType
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.ExploitationSamplingPoint
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.agri_mobile.survey.model.Declaration
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormDeclarationDao])
trait DeclarationDao {
  /** The declaration with its links, or None. */
  def getDeclaration(idDeclaration: Long): Option[DeclarationWithLinks]

  /** The declaration of the exploitation in the survey, with its links, or None. */
  def getByExploitationAndSurvey(idExploitation: Long, idSurvey: Long): Option[DeclarationWithLinks]
}

class AnormDeclarationDao @Inject()(database: Database) extends DeclarationDao {
  def getDeclaration(idDeclaration: Long): Option[DeclarationWithLinks] = database.withConnection { implicit c =>
    SQL"""SELECT d.*, e.codegestionnaire FROM agri_declarations d LEFT JOIN agri_exploitations e ON e.codeexploitation = d.codeexploitation
          WHERE d.id = $idDeclaration LIMIT 1"""
      .as((Declaration.parser ~ get[Option[Long]]("codegestionnaire")).singleOpt)
      .map { case declaration ~ manager =>
        val idSurvey = declaration.idSurvey.getOrElse(-1L)
        val idExploitation = declaration.idExploitation.getOrElse(-1L)
        val usages = SQL"SELECT * FROM agri_prel_usages_previ WHERE enqueteid = $idSurvey AND idexploitation = $idExploitation ORDER BY idusageprevi"
          .as(InstallationUsageProvisionalWithLinks.parser.*)
          .map(usage => usage.copy(link_periodes = Some(usage.idProvisionalUsage.toSeq.flatMap(id =>
            SQL"SELECT * FROM agri_prel_usages_previ_periodes WHERE idusageprevi = $id ORDER BY idperiode, idnbperiode".as(UsageProvisionalPeriode.parser.*)))))
        val casings = SQL"SELECT * FROM agri_declarations_ouvrages_maj WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation"
          .as(DeclarationCasing.parser.*)
        val tanks = SQL"SELECT * FROM agri_declarations_reservoirs_maj WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation"
          .as(DeclarationTankWithLinks.parser.*)
          .map(tank => tank.copy(link_periodes = Some(tank.idTank.toSeq.flatMap(idTank =>
            SQL"SELECT * FROM agri_declarations_reservoirs_periodes_maj WHERE idretenue = $idTank AND enqueteid = $idSurvey ORDER BY idperiode, idnbperiode"
              .as(DeclarationSampleTankPeriode.parser.*)))))
        val points = SQL"SELECT * FROM agri_declarations_pt_prel WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation ORDER BY codeinstallation"
          .as(DeclarationInstallationWithLinks.parser.*)
          .map(point => point.copy(
            link_sampleCasings = Some(casings.filter(_.idInstallation == point.idInstallation)),
            link_sampleTanks = Some(tanks.filter(_.idInstallation == point.idInstallation)),
            link_usages = Some(usages.filter(u => u.idInstallation == point.idInstallation && !u.currentYear.contains(true))),
            link_usagesCurrent = Some(usages.filter(u => u.idInstallation == point.idInstallation && u.currentYear.contains(true)))
          ))
        DeclarationWithLinks(declaration.idDeclaration, declaration.idExploitation, declaration.idSurvey, manager.getOrElse(-1L),
          declaration.statusCode, declaration.lastStep, declaration.comment, declaration.updateDate, declaration.updateLogin,
          link_declarationInstallation = Some(points),
          link_exploitationInstallation = Some(SQL"SELECT * FROM agri_exploitations_points_prelevements WHERE codeexploitation = $idExploitation ORDER BY codeinstallation"
            .as(ExploitationSamplingPoint.parser.*)),
          link_contributorTypes = Some(SQL"SELECT * FROM agri_declarations_intervenants_roles_maj WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation"
            .as(UpdatedContributorType.parser.*)),
          link_chronicles = Some(SQL"SELECT * FROM agri_declarations_chroniques_maj WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation ORDER BY idmateriel, datemesure"
            .as(MaterielChronicleInput.parser.*))
        )
      }
  }

  def getByExploitationAndSurvey(idExploitation: Long, idSurvey: Long): Option[DeclarationWithLinks] = database.withConnection { implicit c =>
    SQL"SELECT id FROM agri_declarations WHERE codeexploitation = $idExploitation AND enqueteid = $idSurvey ORDER BY id LIMIT 1"
      .as(SqlParser.scalar[Long].singleOpt)
  }.flatMap(getDeclaration)
}
