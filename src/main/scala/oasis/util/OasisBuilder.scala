package oasis.util

import javax.inject.Inject

import domain.edition.agri.EditionDeclaration
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.aquasys.daeau.agri_mobile.survey.itf.SurveyDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime

import scala.xml.{Node, NodeSeq}

class OasisBuilder @Inject()(implicit logUtil: LogUtil, oasisDispoCptageBuilder: OasisDispoCptageBuilder,
                             oasisDispoCptageDonBuilder: OasisDispoCptageDonBuilder,
                             oasisIntervenantBuilder: OasisIntervenantBuilder,
                             oasisOuvragePrelBuilder: OasisOuvragePrelBuilder,
                             oasisPointPrelBuilder: OasisPointPrelBuilder,
                             oasisDossierBuilder: OasisDossierBuilder,
                             surveyDao: SurveyDao,
                             contributorsDao: ContributorsDao) {

  def getOasisNode(edition: EditionDeclaration, idSurvey: Int, senderCode: String,
                   recipientCode: String, declaration: DeclarationWithLinks, exploitation: ExploitationWithLinks,
                   fileName: String, login: String): Node = {
    val sender = contributorsDao.get(senderCode)
    val recipient = contributorsDao.get(recipientCode)

    if(sender.isDefined && recipient.isDefined) {
      val edc = oasisDispoCptageBuilder.getAllDispoCptage(edition, sender.get)
      val mergeCounters = oasisDispoCptageBuilder.mergeDispoCptage(edc)
      <prel_eau_oasis xmlns="http://xml.sandre.eaufrance.fr/scenario/prel_eau_oasis/9"
                      xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
                {node_Scenario(idSurvey, sender.get, recipient.get, fileName, login)}
                {oasisIntervenantBuilder.node_Intervenant(edition, sender.get)}
                {oasisOuvragePrelBuilder.node_OuvragePrel(edition, sender.get)}
                {oasisPointPrelBuilder.node_PointPrelEau(edition, sender.get)}
                {mergeCounters.map(mc => oasisDispoCptageBuilder.getNode_DispoCptage(mc._1, mc._2, sender.get))}
                {oasisDispoCptageDonBuilder.node_DispoCptageDon(edition, declaration, exploitation).groupBy(_._1).map(_._2.head._2)}
                {}
            </prel_eau_oasis>
    }
    else {
      if(!sender.isDefined)  logUtil.error("No Sender found for code : " + senderCode)
      if(!recipient.isDefined)  logUtil.error("No recipient found for code : " + recipientCode)
      null
    }
  }

  def getOasisNodes(edition: EditionDeclaration, idSurvey: Int, sender: Option[Contributor], recipient: Option[Contributor],
                    declaration: DeclarationWithLinks, exploitation: ExploitationWithLinks): Seq[NodeSeq] = {

    Seq(oasisIntervenantBuilder.node_Intervenant(edition, sender.get),
        oasisOuvragePrelBuilder.node_OuvragePrel(edition, sender.get),
        oasisPointPrelBuilder.node_PointPrelEau(edition, sender.get))

  }

  def node_Scenario(idSurvey: Int, sender: Contributor, recipient: Contributor, fileName: String, login: String): Node = {
    val (startDate, endDate) = getScenarioReferencesDates(idSurvey, login)

    <Scenario>
            <CodeScenario>{OasisUtil.CODE_SCENARIO}</CodeScenario>
            <VersionScenario>{OasisUtil.VERSION_SCENARIO}</VersionScenario>
            <NomScenario>{OasisUtil.NOM_SCENARIO}</NomScenario>
            <DateCreationFichier>{new DateTime().toString("yyyy-MM-dd")}</DateCreationFichier>
            <ReferenceFichier>{fileName}</ReferenceFichier>
            <DateDebutReference>{startDate}</DateDebutReference>
            <DateFinReference>{endDate}</DateFinReference>
            <Emetteur>
                <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_SIRET}>{sender.siret.getOrElse("")}</CdIntervenant>
                <NomIntervenant>{sender.name.getOrElse("")}</NomIntervenant>
            </Emetteur>
            <Destinataire>
                <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_SIRET}>{recipient.siret.getOrElse("")}</CdIntervenant>
                <NomIntervenant>{recipient.name.getOrElse("")}</NomIntervenant>
            </Destinataire>
        </Scenario>
  }

  def getScenarioReferencesDates(idSurvey: Int, login: String): (String, String) = {
    surveyDao.getSurvey(idSurvey, login) match {
      case Some(s) =>
        val startDateStr = s.startDate.map(d => d.toString("yyyy-MM-dd"))
        val endDateStr = s.endDate.map(d => d.toString("yyyy-MM-dd"))
        (startDateStr.getOrElse(""), endDateStr.getOrElse(""))
      case _ => ("", "")
    }
  }

}
