package oasis.util

import javax.inject.Inject

import domain.edition.agri.EditionDeclaration
import domain.edition.agri.declaration.{EditionSamplingPoint, EditionUser}
import domain.edition.agri.declaration.samplingPoint.EditionOwner
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSampleDao
import fr.aquasys.daeau.agri_mobile.survey.itf.SurveyDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.rabbitmq.util.LogUtil

import scala.xml.NodeSeq

class OasisOuvragePrelBuilder@Inject()(implicit logUtil: LogUtil, surveyDao: SurveyDao, contributorDao: ContributorsDao,
                            installationDao: InstallationDao, installationSampleDao: InstallationSampleDao, contactDao: ContactDao){
  def node_OuvragePrel(edition : EditionDeclaration, sender : Contributor): NodeSeq ={
    val operatorsList : Option[Seq[EditionUser]] = edition.link_users

    edition.link_declarationInstallation.getOrElse(Nil).flatMap((inst : EditionSamplingPoint) =>{
      // sampling points without a known installation produce no node
      installationDao.get(inst.idInstallation.map(_.toInt).getOrElse(-1)) match {
        case Some(i) =>
                    <OuvragePrel>
                        <CdOuvragePrel>{i.code.map(_.toString).getOrElse("")}</CdOuvragePrel>
                        <NomOuvragePrel>{i.name.getOrElse("")}</NomOuvragePrel>
                        <CdAltOuvPre>
                            <CdAltOuvPrel>{i.code.getOrElse("")}</CdAltOuvPrel>
                            <OrigineAltOuv>
                                {
                                  sender.sandre match {
                                    case Some(sandre) => <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_SANDRE}>{sandre}</CdIntervenant>
                                    case _ => <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_SIRET}>{sender.siret.getOrElse("")}</CdIntervenant>
                                  }
                                }
                                <NomIntervenant>{sender.name.getOrElse("")}</NomIntervenant>
                            </OrigineAltOuv>
                        </CdAltOuvPre>
                        <DatMajOuvragePrel>{OasisUtil.getDate(i.updateDate)}</DatMajOuvragePrel>
                        {if(i.creationDate.isDefined) <DateDebExplOuvragePrel>{OasisUtil.getDate(i.creationDate)}</DateDebExplOuvragePrel>}
                        {if(i.endDate.isDefined) <DateFinExplOuvragePrel>{OasisUtil.getDate(i.endDate)}</DateFinExplOuvragePrel>}
                        <RessouEau>
                            {if(inst.OASISsampleTypeName.contains("SOUT")) {
                                <EauSout>
                                    <EntiteHydrogeol2>
                                        <CdEntiteHydroGeologique>{inst.lisaSandreCodeInstallation.getOrElse("0")}</CdEntiteHydroGeologique>
                                    </EntiteHydrogeol2>
                                </EauSout>
                            } else {
                                <EauSurf>
                                    <CdEntiteHydrographique>{inst.carthageReferenceInstallation.getOrElse("0")}</CdEntiteHydrographique>
                                    <NomEntiteHydrographique>{inst.carthageSandreNameInstallation.getOrElse("inconnu")}</NomEntiteHydrographique>
                                </EauSurf>
                            }}
                        </RessouEau>
                        <LocalOuvrage>
                            <CoordXOuvragePrel>{i.x.getOrElse("")}</CoordXOuvragePrel>
                            <CoordYOuvragePrel>{i.y.getOrElse("")}</CoordYOuvragePrel>
                            <ProjCoordOuvragePrel listID="22">{i.projection.map(_.toInt).getOrElse(0)}</ProjCoordOuvragePrel>
                            <PrecCoordOuvragePrel listID="159">0</PrecCoordOuvragePrel>
                        </LocalOuvrage>
                        <UsagePrinEauOuvragePrel listID="481">0</UsagePrinEauOuvragePrel>
                        <ComOuvragePrel>{i.comments.getOrElse("")}</ComOuvragePrel>
                        {}
                        {getOperatorsInstallation(operatorsList.getOrElse(Nil))}
                        {if(inst.inseeCityInstallation.isDefined) {
                            <Commune>
                                <CdCommune schemeAgencyID="INSEE">{inst.inseeCityInstallation.getOrElse("")}</CdCommune>
                                <LbCommune>{inst.cityInstallation.getOrElse("")}</LbCommune>
                            </Commune>
                        }}
                    </OuvragePrel>
        case _ => Nil
      }
    })
  }

  def getOwnersInstallation(owners : Seq[EditionOwner]) : NodeSeq={
    owners.flatMap((owner : EditionOwner) => {
      if(owner.idOwner.getOrElse(-1) >= 0)
                <MaitreOuvrage>
                    <DateDebMO>1900-01-01</DateDebMO>
                    <DateFinMO></DateFinMO>
                    <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_NOM_PRENOM_DN}>{OasisUtil.getFormatNameFNameBday(owner.nameOwner.getOrElse(""), owner.birthDateOwner.getOrElse("01-01-1900"))}</CdIntervenant>
                    <NomIntervenant>{owner.nameOwner.getOrElse("")}</NomIntervenant>
                </MaitreOuvrage>
      else Nil
    })
  }

  def getOperatorsInstallation(operators : Seq[EditionUser]) : NodeSeq={
    operators.flatMap((user : EditionUser) => {
      if(user.idUser.getOrElse(-1L) >= 0)
                <Exploitant>
                    <DateDebExpl>1900-01-01</DateDebExpl>
                    <DateFinExpl></DateFinExpl>
                    {
                      user.unformatedSiretUser match {
                        case Some(siret) => <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_SIRET}>{siret}</CdIntervenant>
                        case _ => {
                          user.sandreUser match {
                            case Some(sandre) => <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_SANDRE}>{sandre}</CdIntervenant>
                            case _ => <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_NOM_PRENOM_DN}>{OasisUtil.getFormatNameFNameBday(user.nameUser.getOrElse(""), user.birthDateUser.getOrElse("01-01-1900"))}</CdIntervenant>
                          }
                        }
                      }
                    }
                    <NomIntervenant>{user.nameUser.getOrElse("")}</NomIntervenant>
                </Exploitant>
      else Nil
    })
  }
}
