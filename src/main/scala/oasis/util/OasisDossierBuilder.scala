package oasis.util

import domain.edition.agri.EditionDeclaration

import scala.xml.NodeSeq

class OasisDossierBuilder {

  def node_Dossier(edition: EditionDeclaration): NodeSeq = {
    val nodes_PrelRestEau: NodeSeq = {
      <PrelRestEau>
        <OuvragePrelvt>
          <CdOuvragePrel>OPR0000001</CdOuvragePrel>
          <NomOuvragePrel>GAEC Bubu1</NomOuvragePrel>
          <CdAltOuvPre>
            <CdAltOuvPrel>OUV29</CdAltOuvPrel>
            <OrigineAltOuv>
              <CdIntervenant schemeAgencyID="SANDRE">1972</CdIntervenant>
              <NomIntervenant>Service de la Police des Eaux de Corrèze</NomIntervenant>
            </OrigineAltOuv>
          </CdAltOuvPre>
        </OuvragePrelvt>
        <UsageSecEauPreleve listID="481">2</UsageSecEauPreleve>
        <GrandeurCaracteristique listID="597">2</GrandeurCaracteristique>
        <NatureSol>ZFT</NatureSol>
        <Culture>
          <TypCulture listID="809">09-14</TypCulture>
          <SurfaceCulture>10</SurfaceCulture>
          <Semence>1</Semence>
          <Hiver>0</Hiver>
          <Printemps>0</Printemps>
          <Conserverie>0</Conserverie>
        </Culture>
        <DetailPrelEau>
          <CdDetailPrelEau>00000001</CdDetailPrelEau>
          <DateDebPrelevement>2013-01-01</DateDebPrelevement>
          <DateFinPrelevement>2013-12-31</DateFinPrelevement>
          <VolumeEauPreleve>2000</VolumeEauPreleve>
          <StInstrPreleve listID="475">DEM</StInstrPreleve>
        </DetailPrelEau>
        <DetailPrelEau>
          <CdDetailPrelEau>00000001</CdDetailPrelEau>
          <DateDebPrelevement>2013-01-01</DateDebPrelevement>
          <DateFinPrelevement>2013-03-31</DateFinPrelevement>
          <VolumeEauPreleve>1000</VolumeEauPreleve>
          <StInstrPreleve listID="475">DEM</StInstrPreleve>
        </DetailPrelEau>
      </PrelRestEau>
    }

    <Dossier>
        <DossierAUP>
          <CdDosAUPOASIS>XXXXXXXX</CdDosAUPOASIS>
          <NumArretPref/>
          <DossierPAR>
            <CodeNatZone>8</CodeNatZone>
            <CdDosPAROASIS>xxxxx</CdDosPAROASIS>{nodes_PrelRestEau}</DossierPAR>
        </DossierAUP>
      </Dossier>
  }
}
