package oasis.util

import javax.inject.Inject
import domain.edition.agri.EditionDeclaration
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.chronicle.MaterielChronicleInput
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.contributor.itf.ContributorDao

class OasisDispoCptageDonBuilder @Inject()(implicit contributorDao: ContributorDao) {
  def node_DispoCptageDon(edition : EditionDeclaration, declaration : DeclarationWithLinks,
                          exploitation : ExploitationWithLinks): Seq[(Int, scala.xml.NodeSeq)] = {
    val contributor = contributorDao.getALNEBEX(exploitation.operatorCode.get.toInt).get

    edition.link_declarationInstallation.getOrElse(List()).flatMap(inst => {
      inst.link_countingEquipments.getOrElse(List()).map(ce => {
        ce.idCountingEquipment match {
          case Some(idb) =>
            val nodes =
              <DispoCptageDon>
                <DispoCptage>
                  <RefDispComptage>{ce.referenceCountingEquipment.getOrElse("0")}</RefDispComptage>
                  <TypeDispComptage listID="474">{ce.oasisTypeCountingEquipment.getOrElse("0")}</TypeDispComptage>
                </DispoCptage>
                <DatMajDispoCptageDon>{OasisUtil.getDate(ce.updateDate.getOrElse("01-01-1900"))}</DatMajDispoCptageDon>
                {
                declaration.link_chronicles.getOrElse(List())
                  .filter((c: MaterielChronicleInput) => c.idMat == ce.idCountingEquipment.getOrElse(-10) && c.measureType == 2)
                  .flatMap(index => {
                  <IndexsDispoCptage>
                  <DateIndex>{OasisUtil.getDate(index.measureDate)}</DateIndex>
                  <ValIndex>{index.value.map(_.round).getOrElse(0)}</ValIndex>
                  </IndexsDispoCptage>
                })
                }
                <Releveur>
                  {contributor.siret match {
                  case Some(siret) if siret.length == 14 =>
                    <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_SIRET}>{siret}</CdIntervenant>
                  case _ =>
                    <CdIntervenant schemeAgencyID={OasisUtil.SCHEMEAGENCYID_NOM_PRENOM_DN}>{OasisUtil.getFormatNameFNameBday(contributor.name.getOrElse(""), "01-01-1900")}</CdIntervenant>
                }}
                </Releveur>
                {}
              </DispoCptageDon>
            (idb, nodes)

          // equipment without id: placeholder entry
          case None => (-1, scala.xml.NodeSeq.Empty)
        }
      })
    })
  }
}
