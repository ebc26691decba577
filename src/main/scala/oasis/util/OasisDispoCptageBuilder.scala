package oasis.util

import javax.inject.Inject

import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousSituationDao
import domain.edition.agri.EditionDeclaration
import domain.edition.agri.declaration.EditionSamplingPoint
import domain.edition.agri.declaration.samplingPoint.EditionCountingEquipment
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import org.joda.time.DateTime

import scala.xml.NodeSeq

class OasisDispoCptageBuilder @Inject() (implicit variousSituationDao: VariousSituationDao) {

   def getAllDispoCptage(edition: EditionDeclaration, sender: Contributor) : Seq[(EditionCountingEquipment, EditionSamplingPoint)] = {
    val countingEquipmentsAndInstallation = edition.link_declarationInstallation.getOrElse(Seq.empty).flatMap(inst =>
      inst.link_countingEquipments.getOrElse(Seq.empty).map(ce =>
        (ce, inst)
      ))
    countingEquipmentsAndInstallation
  }

    def mergeDispoCptage(equipmentsAndInsts: Seq[(EditionCountingEquipment, EditionSamplingPoint)]) : Seq[(EditionCountingEquipment, Seq[EditionSamplingPoint])] = {
      equipmentsAndInsts.groupBy(_._1).map {
        case (equipment, tuples) => (equipment, tuples.map(_._2))
      }.toSeq
    }

  def getNode_DispoCptage(ce: EditionCountingEquipment, insts : Seq[EditionSamplingPoint], sender: Contributor) : NodeSeq ={
    val (startDate, endDate) = getStartAndEndEquipmentDate(ce)

            <DispoCptage>
                <RefDispComptage>{ce.referenceCountingEquipment.getOrElse("0")}</RefDispComptage>
                <TypeDispComptage listID="474">{ce.oasisTypeCountingEquipment.getOrElse("0")}</TypeDispComptage>
                {
                  if(ce.installationYearCountingEquipment.isDefined)
                    <DateInstDispComptage>{OasisUtil.getDate(ce.installationYearCountingEquipment.get)}</DateInstDispComptage>
                  else
                    <DateInstDispComptage>1900-01-01</DateInstDispComptage>
                }
                <MarqueDispComptage>{ce.brandCountingEquipment.getOrElse("")}</MarqueDispComptage>
                {
                  if(insts.nonEmpty) {
                    <LocalDispoCptage>
                        <CoordXDispoCompt>{insts.head.xcoordinateInstallation.getOrElse("")}</CoordXDispoCompt>
                        <CoordYDispoCompt>{insts.head.ycoordinateInstallation.getOrElse("")}</CoordYDispoCompt>
                        <ProjCoordDispoCompt listID="22">{insts.head.projectionInstallation.map(_.toInt).getOrElse(0)}</ProjCoordDispoCompt>
                        <PrecCoordDispoCompt listID="159">0</PrecCoordDispoCompt>
                    </LocalDispoCptage>
                  }
                }
                {
                  if(ce.revisionYearCountingEquipment.isDefined)
                    <DateVerif>{OasisUtil.getDate(ce.revisionYearCountingEquipment.get)}</DateVerif>
                  else
                    <DateVerif></DateVerif>
                }
                <DatMajDispoCptage>{OasisUtil.getDate(ce.updateDate.getOrElse("01-01-1900"))}</DatMajDispoCptage>
                <CoeffConversion>{ce.readingCoeffCountingEquipment.getOrElse("")}</CoeffConversion>
                {
                  insts.map(inst =>
                    <ConnexionOuvrage>
                        {
                          if(startDate.isDefined)
                            <DateDebConnexDispoCompt>{OasisUtil.getDate(startDate)}</DateDebConnexDispoCompt>
                        }
                        {
                          if(endDate.isDefined)
                            <DateFinConnexDispoCompt>{OasisUtil.getDate(endDate)}</DateFinConnexDispoCompt>
                        }
                        {
                          if(ce.isShared.isDefined)
                            <PourcRepartition>{getRepartition(ce)}</PourcRepartition>
                        }
                        <OuvragePrelvt>
                            <CdOuvragePrel>{inst.codeInstallation.getOrElse("")}</CdOuvragePrel>
                            <NomOuvragePrel>{inst.nameInstallation.getOrElse("")}</NomOuvragePrel>
                            <CdAltOuvPre>
                                <CdAltOuvPrel>{inst.idInstallation.getOrElse("")}</CdAltOuvPrel>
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
                        </OuvragePrelvt>
                    </ConnexionOuvrage>
                  )
                }
                {
                  if(insts.nonEmpty) {
                    <Commune>
                        <CdCommune schemeAgencyID="INSEE">{insts.head.inseeCityInstallation.getOrElse("")}</CdCommune>
                        <LbCommune>{insts.head.cityInstallation.getOrElse("")}</LbCommune>
                    </Commune>
                  } else {
                    <Commune>
                        <CdCommune schemeAgencyID="INSEE">0</CdCommune>
                    </Commune>
                  }
                }
                {}
            </DispoCptage>
  }

  def getStartAndEndEquipmentDate(equipment: EditionCountingEquipment): (Option[DateTime], Option[DateTime]) = {
    if(equipment.idCountingEquipment.isDefined){
      val situation = variousSituationDao.getVariousSituations(equipment.idCountingEquipment.get)
        .sortBy(_.situationDate.getOrElse(DateTime.now()).getMillis)

      (situation.headOption.flatMap(_.situationDate), situation.lastOption.flatMap(_.situationEndDate))
    }
    else{
      (None, None)
    }
  }

  def getRepartition(equipment: EditionCountingEquipment): Int = {
    if (equipment.idCountingEquipment.isDefined) {
      val situation = variousSituationDao.getLastVariousSituation(equipment.idCountingEquipment.get)
      situation match {
        case Some(sit) => sit.distribution.map(_.toInt).getOrElse(0)
        case None => 0
      }
    }
    else{
      0
    }
  }
}
