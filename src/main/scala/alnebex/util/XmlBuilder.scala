package alnebex.util

import alnebex.controller.EnvironnementalMeasure
import alnebex.domain.{ALNEBEXData, ALNEBEXParamPlanning}
import fr.aquasys.daeau.campaign.domain.CampaignPlanALNEBEX
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import fr.aquasys.daeau.contributor.itf.ContributorDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.daeau.referentials.parameter.domain.ParameterALNEBEX
import fr.aquasys.daeau.referentials.support.domain.SupportALNEBEX
import fr.aquasys.utils.DateUtil
import model.SampleAlnebex
import org.joda.time._
import org.joda.time.format.DateTimeFormat

import scala.xml._

object XmlBuilder {
  def getXmlALNEBEX(alnebexData: ALNEBEXData): Node = {
    <COM_LABO xmlns="http://xml.sandre.eaufrance.fr/scenario/com_labo/1.1">
            {getScenarioNode(alnebexData.fileName, alnebexData.sender, alnebexData.receiver, "COM_LABO")}
            {getContributorNode(alnebexData.sender)}
            {getContributorNode(alnebexData.receiver)}
            {getStationSample(alnebexData.stations, "COM_LABO")}
            {if (alnebexData.requestType == "2" || alnebexData.requestType == "3") {
              getParameterGroupNode(alnebexData.supports,
                alnebexData.parameters, alnebexData.parameterGroupeCode, alnebexData.parameterGroupeName)
            }}
            {getRequestNode(alnebexData)}
        </COM_LABO>
  }

  def getXmlALNEBEXPlannification(fileName: String, param: ALNEBEXParamPlanning, requestType: String,
                                  sender: ContributorALNEBEX, receiver: ContributorALNEBEX, plannings: Seq[CampaignPlanALNEBEX]): Node = {
    val uniqStation: Seq[QualitometerALNEBEX] = plannings.flatMap(_.stationsPlan).distinct
    <COM_LABO xmlns="http://xml.sandre.eaufrance.fr/scenario/com_labo/1.1">
            {getScenarioNode(fileName, sender, receiver, "COM_LABO")}
            {getContributorNode(sender)}
            {getContributorNode(receiver)}
            {getStationSample(uniqStation, "COM_LABO")}
            {if (requestType == "2" || requestType == "3") {
              plannings.map(p => p.selection.map(_.code)
                .getOrElse(param.requestName + "_" + p.startDate.getMillis)).distinct.map(code =>{
                val plan = plannings.find(p => p.selection.map(_.code)
                  .getOrElse(param.requestName + "_" + p.startDate.getMillis) == code).get
                getParameterGroupNode(plan.supports,
                  plan.parametersPlan, if (plan.selection.isDefined) plan.selection.get.code else code,
                  if (plan.selection.isDefined) plan.selection.get.name else code)
              })
            }}
            {getRequestNodePlanning(fileName, param.requestName, sender, receiver, requestType, plannings)}
        </COM_LABO>
  }

  private def getScenarioNode(fileName: String, sender: ContributorALNEBEX, receiver: ContributorALNEBEX, code: String): Node = {
    <Scenario>
            <CodeScenario>{code}</CodeScenario>
            <VersionScenario>1.1</VersionScenario>
            <NomScenario>Echanges informatisés entre Laboratoires et Commanditaires</NomScenario>
            <DateCreationFichier>{DateTimeFormat.
        forPattern("YYYY-MM-dd").print(DateTime.now())}</DateCreationFichier>
            <ReferenceFichierEnvoi>{fileName}</ReferenceFichierEnvoi>
            <Emetteur>{getContributorInformation(sender).getOrElse("Inconnu")}</Emetteur>
            <Destinataire>{getContributorInformation(receiver).getOrElse("Inconnu")}</Destinataire>
        </Scenario>
  }

  private def getContributorNode(contributor: ContributorALNEBEX): Node = {
    <Intervenant>
            {getContributorInformation(contributor).getOrElse("")}
            {
            if(contributor.name.isDefined)
              <NomIntervenant>{contributor.name.getOrElse("Inconnu")}</NomIntervenant>
            }
        </Intervenant>
  }

  private def getContributorInformation(contributor: ContributorALNEBEX): Option[Node] = {
      contributor.siret match{
        case Some(siret) => {
          Some(<CdIntervenant schemeAgencyID="SIRET">{siret}</CdIntervenant>)
        }
        case None => {
          contributor.sandreCode match {
            case Some(sandreCode) => {
              Some(<CdIntervenant schemeAgencyID="SANDRE">{sandreCode}</CdIntervenant>)
            }
            case None => None
          }
        }
      }
  }

  private def getStationSample(stations: Seq[QualitometerALNEBEX], code: String): NodeSeq = {
    stations.map(s => {
      val stationCode = getStationName(s)
      val stationLabel = getLabelStation(s)
      val hasCoord = s.x.isDefined && s.y.isDefined && s.projection.isDefined

      <StationPrelevement>
                <CdStationPrelevement schemeAgencyID={s.codification.getOrElse(0).toString}>{stationCode}</CdStationPrelevement>
                <LbStationPrelevement>{stationLabel}</LbStationPrelevement>
                {if(hasCoord) <CoordXStationPrelevement>{s.x.get}</CoordXStationPrelevement>}
                {if(hasCoord) <CoordYStationPrelevement>{s.y.get}</CoordYStationPrelevement>}
                {if(hasCoord) <ProjectStationPrelevement>{s.projection.get.toInt}</ProjectStationPrelevement>}
                {if(code.equalsIgnoreCase("LABO_DEST") && s.cityCode.isDefined)
                      <Commune><CdCommune>{s.cityCode.get}</CdCommune></Commune>
                }
                <LocalPrelevement>
                    <CdLocalPrelevement schemeAgencyID={s.codification.getOrElse(0).toString}>{stationCode}</CdLocalPrelevement>
                    <LbLocalPrelevement>{stationLabel}</LbLocalPrelevement>
                </LocalPrelevement>
            </StationPrelevement>
    })
  }

  private def getStateLbNode(station: QualitometerALNEBEX): Node = {
    if (station.name.isDefined)
        return <LbStationPrelevement>{station.name.get}</LbStationPrelevement>
    if (station.cityName.isDefined)
      return <LbStationPrelevement>{station.cityName.get}</LbStationPrelevement>
    if (station.location.isDefined)
      return <LbStationPrelevement>{station.location.get}</LbStationPrelevement>;

    <LbStationPrelevement>Non renseigné</LbStationPrelevement>
  }

  private def getLabelStation(station: QualitometerALNEBEX): String = {
    if (station.name.isDefined)
      return station.name.get
    if (station.cityName.isDefined)
      return station.cityName.get
    if (station.location.isDefined)
      return station.location.get

    "Non renseigné"
  }

  private def getRequestNode(data: ALNEBEXData): Node = {
    <Demande>
            <CdDemandeCommanditaire>{data.fileName}</CdDemandeCommanditaire>
            <Commanditaire>{getContributorInformation(data.sender).getOrElse("")}</Commanditaire>
            <Prestataire>{getContributorInformation(data.receiver).getOrElse("")}</Prestataire>
            <TypeDemande>{data.requestType}</TypeDemande>
            <ContexteCodification>1</ContexteCodification>
            <DestinataireRsAna>{getContributorInformation(data.sender).getOrElse("")}</DestinataireRsAna>
            {if(data.requestType == "1" || data.requestType == "3") {
                getSampleNode(data.sender, data.receiver, data.parameterGroupeCode, data.startDate, data.endDate, data.stations, data.supports)
            }}
        </Demande>
  }

  private def getRequestNodePlanning(fileName: String, requestName: String,
                                     sender: ContributorALNEBEX, receiver: ContributorALNEBEX, requestType: String,
                                     plannings: Seq[CampaignPlanALNEBEX]): Node = {
    <Demande>
            <CdDemandeCommanditaire>{fileName}</CdDemandeCommanditaire>
            <Commanditaire>{getContributorInformation(sender).getOrElse("")}</Commanditaire>
            <Prestataire>{getContributorInformation(receiver).getOrElse("")}</Prestataire>
            <TypeDemande>{requestType}</TypeDemande>
            <ContexteCodification>1</ContexteCodification>
            <DestinataireRsAna>{getContributorInformation(sender).getOrElse("")}</DestinataireRsAna>
            {if(requestType == "1" || requestType == "3") {
              plannings.map(p => {
                val code = p.selection.map(_.code).getOrElse(requestName + "_" + p.startDate.getMillis)
                getSampleNode(sender, receiver, if(p.selection.isDefined) p.selection.get.code else code, p.startDate, p.endDate, p.stationsPlan, p.supports)
              })
            }}
        </Demande>
  }

  private def getSampleNode(sender: ContributorALNEBEX, receiver: ContributorALNEBEX,
                            parameterGroupeCode: String, startDate: DateTime, endDate: DateTime,
                            stations: Seq[QualitometerALNEBEX], supports: Seq[SupportALNEBEX]): NodeSeq = {

    val senderCode = sender.siret.getOrElse(sender.sandreCode.getOrElse(""))
    val startDateFormat = DateTimeFormat.forPattern("YYYY-MM-dd").print(startDate)
    val timeLimit = Days.daysBetween(startDate, endDate).getDays

    stations.flatMap(station => {
      val stationName = getStationName(station)

      supports.zipWithIndex.map {case (support, index) =>
        <Prelevement>
                    <CdPrelevement schemeAgencyID={senderCode}>{stationName + "_" + startDateFormat + "_" + parameterGroupeCode + "_" + index}</CdPrelevement>
                    <DatePrel>{startDateFormat}</DatePrel>
                    <DelaiPrel>{timeLimit + 1}</DelaiPrel>
                    <StationPrelevement>
                        <CdStationPrelevement schemeAgencyID={station.codification.getOrElse(0).toString}>{stationName}</CdStationPrelevement>
                    </StationPrelevement>
                    <LocalPrelevement>
                        <CdLocalPrelevement schemeAgencyID={station.codification.getOrElse(0).toString}>{stationName}</CdLocalPrelevement>
                    </LocalPrelevement>
                    <Support>
                        <CdSupport>{support.code}</CdSupport>
                        <LbSupport>{support.name}</LbSupport>
                    </Support>
                    <Preleveur>{getContributorInformation(receiver).getOrElse("")}</Preleveur>
                    <Echantillon>
                        <GroupeParametres>
                            <CdGroupeParametres>{parameterGroupeCode + "_" + support.code}</CdGroupeParametres>
                        </GroupeParametres>
                        <Laboratoire>{getContributorInformation(receiver).getOrElse("")}</Laboratoire>
                    </Echantillon>
                </Prelevement>
      }
    })
  }

  private def getParameterGroupNode(supports: Seq[SupportALNEBEX], parameters: Seq[ParameterALNEBEX],
                                    parameterGroupCode: String, parameterGroupName: String): NodeSeq = {
      supports.map(s => {
        val param: Seq[ParameterALNEBEX] = parameters.filter(p => p.supportCode == s.code)
        <GroupeParametres>
                <CdGroupeParametres>{parameterGroupCode + "_" + s.code}</CdGroupeParametres>
                <LbGroupeParametres>{parameterGroupName + "_" + s.code}</LbGroupeParametres>
                {getAnalyseNode(param)}
            </GroupeParametres>
      })
  }

  private def getAnalyseNode(parameters: Seq[ParameterALNEBEX]): NodeSeq = {
    parameters.map(p => {
        <Analyse>
                <InsituAna>{p.placeCode.getOrElse("0")}</InsituAna>
                <Parametre>
                    <CdParametre>{p.parameterCode}</CdParametre>
                    <NomParametre>{p.parameterName}</NomParametre>
                </Parametre>
                <FractionAnalysee>
                    <CdFractionAnalysee>{p.fractionCode}</CdFractionAnalysee>
                    <LbFractionAnalysee>{p.fractionName}</LbFractionAnalysee>
                </FractionAnalysee>
                <UniteReference>
                    <CdUniteReference>{p.unitCode}</CdUniteReference>
                    <LbUniteReference>{p.unitName}</LbUniteReference>
                    <SymUniteReference>{p.unitSymbol}</SymUniteReference>
                </UniteReference>
            </Analyse>
    })
  }
  private def getStationName(station: QualitometerALNEBEX): String = {
      station.code + (if(station.designation.isDefined && station.designation.get.nonEmpty) "/" + station.designation.get else "")
  }

  private def getRequestNodeRAI(fileName: String, requestName: String,
                            sender: ContributorALNEBEX, receiver: ContributorALNEBEX,
                                startDate: Option[DateTime], endDate: Option[DateTime],
                            listStation: Seq[QualitometerALNEBEX], listSample: Seq[SampleAlnebex],
                                listAnalys : Seq[QualityAnalysis], listEnvMeasures: Seq[EnvironnementalMeasure])
                               (implicit contributorDao: ContributorDao): Node = {
    <Demande>
            <Commanditaire>{getContributorInformation(sender).getOrElse("")}</Commanditaire>
            <Prestataire>{getContributorInformation(receiver).getOrElse("")}</Prestataire>
            <TypeDemande>3</TypeDemande>
            <ContexteCodification>2</ContexteCodification>
            {getSampleNodeRAI(sender, receiver, startDate, endDate, listStation, listSample, listAnalys, listEnvMeasures)}
        </Demande>
  }

  private def getSampleNodeRAI(sender: ContributorALNEBEX, receiver: ContributorALNEBEX,
                               startDate: Option[DateTime], endDate: Option[DateTime],
                               listStation: Seq[QualitometerALNEBEX], samples: Seq[SampleAlnebex],
                               listAnalys : Seq[QualityAnalysis], listEnvMeasures: Seq[EnvironnementalMeasure])
                              (implicit contributorDao: ContributorDao): NodeSeq = {
    samples.flatMap(sample => {
      val startDateFormat = DateTimeFormat.forPattern("YYYY-MM-dd").print(sample.startDate)
      val station = listStation.filter(sta => sta.id == sample.qualitometer).head
      val stationName = getStationName(station)
      val envMeasures = listEnvMeasures.filter(env => env.codequalitometre == station.id && env.codeOperation.contains(sample.operation))

      val anaLabo = listAnalys.find(a => a.labo.isDefined && a.sample == sample.id && a.qualitometer == sample.qualitometer).flatMap(_.labo).map(_.toInt)

      <Prelevement>
                <RealisePrel>1</RealisePrel>
                <DatePrel>{startDateFormat}</DatePrel>
                <AccredPrel>{sample.accreditation.getOrElse("1")}</AccredPrel>
                <StationPrelevement>
                    <CdStationPrelevement schemeAgencyID={station.codification.getOrElse(0).toString}>{stationName}</CdStationPrelevement>
                </StationPrelevement>
                <LocalPrelevement>
                    <CdLocalPrelevement schemeAgencyID={station.codification.getOrElse(0).toString}>{"0" + sample.support.getOrElse("3") + "1" takeRight 3}</CdLocalPrelevement>
                </LocalPrelevement>
                <Support>
                    <CdSupport>{sample.support.getOrElse("Inconnu")}</CdSupport>
                </Support>
                {sample.ProducteurPrincipal.toList.map(p => getProducteurNode(p))}
                {envMeasures map (env =>
            <MesureEnvironnementale>
                            <RsParEnv>{env.data.getOrElse(throw new Exception("Environnemental measure without value for station " + station.id))}</RsParEnv>
                            <RqParEnv>1</RqParEnv>
                            {env.dteMeasure.toList.map(d => <DateParEnv>{d.toString("YYYY-MM-dd")}</DateParEnv>)}
                            {env.comment.toList.map(c => <ComParEnv>{c}</ComParEnv>)}
                            <Parametre><CdParametre>{env.param.getOrElse(throw new Exception("Environnemental measure without parameter for station " + station.id)).toInt.toString}</CdParametre></Parametre>
                            {env.method.toList.map(m => <Methode><CdMethode>{m}</CdMethode></Methode>)}
                            <UniteReference><CdUniteReference>{env.unit.getOrElse("0")}</CdUniteReference></UniteReference>
                        </MesureEnvironnementale>
          )}
                <Echantillon>
                    {anaLabo.toList.map(l => getLaboratoryNode(contributorDao.getALNEBEX(l)
                      .getOrElse(throw new Exception("Labo not found : " + l))))}
                    <CompletEchant>1</CompletEchant>
                    {getAnalyseNodeRAI(listAnalys.filter(ana => (ana.sample == sample.id && ana.qualitometer == sample.qualitometer)), sample)}
                </Echantillon>
            </Prelevement>
    })
  }

  private def getLaboratoryNode(contributor: ContributorALNEBEX): Node = {
    <Laboratoire>{getContributorInformation(contributor).getOrElse("")}</Laboratoire>
  }

  private def getProducteurNode(contributor: ContributorALNEBEX): Node = {
    <Preleveur>{getContributorInformation(contributor).getOrElse("")}</Preleveur>
  }

  private def getAnalyseNodeRAI(listAnalysis: Seq[QualityAnalysis], sample: SampleAlnebex): NodeSeq = {
    if(sample.support.map(_.trim).filter(_.nonEmpty).isDefined && listAnalysis.exists(_.fraction.getOrElse("0") == "0"))
        throw new Exception("Error in exported data : analysis found with Fraction empty or '0', on sample with date " + DateUtil.getDate(sample.startDate))
    listAnalysis.map(ana => {
        <Analyse>
                <RsAna>{if(ana.result.isDefined){ana.result.get} else if (ana.remark.get.equals("10") || ana.remark.get.equals("7")) {ana.lq} else {""}}</RsAna>
                <RqAna>{ana.remark.get}</RqAna>
                <InsituAna>0</InsituAna>
                <Parametre>
                    <CdParametre>{ana.parameter.get}</CdParametre>
                </Parametre>
                <FractionAnalysee>
                    <CdFractionAnalysee>{ana.fraction.get}</CdFractionAnalysee>
                </FractionAnalysee>
                <Methode><CdMethode>{ana.method.map(m => if(m == "") "0" else m).getOrElse("0")}</CdMethode></Methode>
                <UniteReference>
                    <CdUniteReference>{ana.unit.get}</CdUniteReference>
                </UniteReference>
            </Analyse>
    })
  }

  def getXmlEDILABORAI(fileName: String, requestName: String, startDate: Option[DateTime], endDate: Option[DateTime],
                       listStation: Seq[QualitometerALNEBEX], sender: ContributorALNEBEX, receiver: ContributorALNEBEX,
                       listSample: Seq[SampleAlnebex], listAnalyses: Seq[QualityAnalysis], listEnvMeasures: Seq[EnvironnementalMeasure])
                      (implicit contributorDao: ContributorDao): Node = {
    val analysisLabos = listAnalyses.flatMap(_.labo.map(_.toInt)).distinct.map(laboId => {
      contributorDao.getALNEBEX(laboId).getOrElse(throw new Exception("Labo not found : " + laboId))
    })

    <LABO_DEST xmlns="http://xml.sandre.eaufrance.fr/scenario/labo_dest/1.1" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
            {getScenarioNode(fileName, sender, receiver, "LABO_DEST")}
            {getContributorNode(sender)}
            {getContributorNode(receiver)}
            {(analysisLabos ++ listSample.flatMap(_.ProducteurPrincipal)).distinctBy(c => c.siret.orElse(c.sandreCode).getOrElse("unknown")).flatMap(contri => getContributorNode(contri))}
            {getStationSample(listStation, "LABO_DEST")}
            {getRequestNodeRAI(fileName, requestName, sender, receiver, startDate, endDate, listStation, listSample, listAnalyses, listEnvMeasures)}
        </LABO_DEST>
  }
}
