package oasis.util

import domain.edition.agri.EditionDeclaration
import domain.edition.agri.declaration.samplingPoint.EditionEquipment
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import OasisUtil._

import scala.xml.NodeSeq

class OasisPointPrelBuilder {

  def node_PointPrelEau(edition: EditionDeclaration, sender: Contributor): NodeSeq = {
    {
      edition.link_declarationInstallation.getOrElse(Nil).flatMap { inst =>
        <PointPrelEau>
                <CdPointPrelevement>{inst.codeInstallation.getOrElse("")}</CdPointPrelevement>
                <AlterCdPt>
                    <CdAltPtPrel>{inst.codeInstallation.getOrElse("")}</CdAltPtPrel>
                    <OgAltPtsPrel>
                        {
                          sender.sandre match {
                            case Some(sandre) =>
                              <CdIntervenant schemeAgencyID={SCHEMEAGENCYID_SANDRE}>{sandre}</CdIntervenant>
                            case _ =>
                              <CdIntervenant schemeAgencyID={SCHEMEAGENCYID_SIRET}>{sender.siret.getOrElse("")}</CdIntervenant>
                          }
                        }
                        <NomIntervenant>{sender.name.getOrElse("")}</NomIntervenant>
                    </OgAltPtsPrel>
                </AlterCdPt>
                <TypePointPrelevement listID="472">{inst.OASISsampleTypeName.getOrElse("SOUT")}</TypePointPrelevement>
                <NatPointPrelevement listID="471">P</NatPointPrelevement>
                <NomPointPrelevement>{inst.nameInstallation.getOrElse("")}</NomPointPrelevement>
                <DateDebExpPointPrelevement>1900-01-01</DateDebExpPointPrelevement>
                <DateFinExpPointPrelevement/>
                <DatMajPointPrelevement/>
                <LocalPoint>
                    <CoordXPointPrelevement>{inst.xcoordinateInstallation.getOrElse("")}</CoordXPointPrelevement>
                    <CoordYPointPrelevement>{inst.ycoordinateInstallation.getOrElse("")}</CoordYPointPrelevement>
                    <PrecCoordPointPrelevement listID="159">0</PrecCoordPointPrelevement>
                    <ProjPointPrelevement listID="22">31</ProjPointPrelevement>
                </LocalPoint>
                <TopoPointPrelevement>{inst.localityInstallation.getOrElse("")}</TopoPointPrelevement>
                <ComPointPrelevement>{inst.commentInstallation.getOrElse("")}</ComPointPrelevement>
                <CdParcelleCada schemeAgencyID="DGI">{inst.cadastreInstallation.getOrElse("")}</CdParcelleCada>
                <Commune>
                    <CdCommune schemeAgencyID="INSEE">{inst.inseeCityInstallation.getOrElse("")}</CdCommune>
                </Commune>
                {if (inst.OASISsampleTypeName.getOrElse("SOUT") == "SOUT") <EauSoutPtPrel/> else <EauSurfPtPrel/>}
                <Ouvrage>
                    <OuvragePrelvt>
                        <CdAltOuvPre>
                            <CdAltOuvPrel>{inst.codeInstallation.getOrElse("")}</CdAltOuvPrel>
                            <OrigineAltOuv>
                                {
                          sender.sandre match {
                            case Some(sandre) =>
                              <CdIntervenant schemeAgencyID={SCHEMEAGENCYID_SANDRE}>{sandre}</CdIntervenant>
                            case _ =>
                              <CdIntervenant schemeAgencyID={SCHEMEAGENCYID_SIRET}>{sender.siret.getOrElse("")}</CdIntervenant>
                          }
                        }
                                <NomIntervenant>{sender.name.getOrElse("")}</NomIntervenant>
                            </OrigineAltOuv>
                        </CdAltOuvPre>
                    </OuvragePrelvt>
                </Ouvrage>
                <ProcPrelev>{PROC_PREL_POMP}</ProcPrelev>
                {}
            </PointPrelEau>
      }
    }
  }

  def getEquipments(pumpingEquipments: Seq[EditionEquipment]): NodeSeq = {
    {
      for (pe <- pumpingEquipments) yield {
        <OutilPrel>
                <RefOutilPrel>{pe.numberEquipment.getOrElse("")}</RefOutilPrel>
                <NomOutilPrel>{pe.typeEquipment.getOrElse("")}</NomOutilPrel>
                <DebitEquip>{pe.usingFlow.getOrElse("")}</DebitEquip>
                <DebitMaxEquip>{pe.maxFlow.getOrElse("")}</DebitMaxEquip>
                <FixeMobile>{OUTIL_PREL_FIXE}</FixeMobile>
                <DateInstall>1900-01-01</DateInstall>
                <EnergieoutilPrel/>
                <DateDebConnOutPoint>1900-01-01</DateDebConnOutPoint>
                <DateFinConnOutPoint>1900-01-01</DateFinConnOutPoint>
            </OutilPrel>
      }
    }
  }

}
