// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.survey.domain

import fr.aquasys.daeau.agri_mobile.links.declaration.chronicle.MaterielChronicleInput
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.DeclarationInstallationWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.link_types.UpdatedContributorType
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.ExploitationSamplingPoint
import org.joda.time.DateTime

/**
 * A declaration with its declarant (idContributor, the exploitation's manager), its points, the exploitation's points
 * (link_exploitationInstallation), the roles it changes and the readings it gives.
 */
case class DeclarationWithLinks(idDeclaration: Long, idExploitation: Option[Long], idSurvey: Option[Long], idContributor: Long,
                                statusCode: Option[Int], lastStep: Option[Int], comment: Option[String],
                                updateDate: Option[DateTime], updateLogin: Option[String],
                                link_declarationInstallation: Option[Seq[DeclarationInstallationWithLinks]] = None,
                                link_exploitationInstallation: Option[Seq[ExploitationSamplingPoint]] = None,
                                link_contributorTypes: Option[Seq[UpdatedContributorType]] = None,
                                link_chronicles: Option[Seq[MaterielChronicleInput]] = None)
