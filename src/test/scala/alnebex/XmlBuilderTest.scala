/*
 * Tests that getXmlEDILABORAI names, in each sample's Echantillon, the laboratory of that sample's
 * own analyses. Two laboratories are inserted with their SANDRE codes. The two samples each have
 * one analysis pointing at a different laboratory, and the codes read back must follow the sample
 * order.
 */
package alnebex

import alnebex.util.XmlBuilder
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import fr.aquasys.daeau.contributor.itf.ContributorDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import model.SampleAlnebex
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import testutil.TestApp
import testutil.TestApp.update

class XmlBuilderTest {
  /**
   * An implicit in scope for the XmlBuilder call. The expected codes are those of the intervenants
   * rows inserted below.
   */
  private implicit val contributorDao: ContributorDao = TestApp.instance[ContributorDao]

  @Test def eachSampleNamesTheLaboratoryOfItsOwnAnalyses(): Unit = {
    update("DELETE FROM intervenants WHERE codeintervenant BETWEEN 9711 AND 9712")
    update("INSERT INTO intervenants (codeintervenant, nom, codesandre) VALUES (9711, 'Labo A', 'LAB9711'), (9712, 'Labo B', 'LAB9712')")
    // The same contributor is passed as both producer arguments and as each sample's main
    // producer.
    val producer = ContributorALNEBEX(9710, Some("Agence"), Some("97100000000001"), None)
    val station = QualitometerALNEBEX(9711, "09711X0001", None, None, None, None, None, None, None, None, None)
    // Samples 1 and 2 are dated 1 and 2 March, and each sample's operation equals its id.
    val samples = Seq(1, 2).map(id => SampleAlnebex(id, 9711, new DateTime(2024, 3, id, 0, 0), None, operation = id, ProducteurPrincipal = Some(producer)))
    // The third argument is the laboratory's contributor code. The other values are fixed and the
    // same for both analyses.
    def analysis(sample: Int, labo: Int) = QualityAnalysis(9711, sample, Some(labo), Some("1340"), Some("23"), None, Some("162"), Some(12.5), Some("1"), 0)
    val xml = XmlBuilder.getXmlEDILABORAI("RAI", "RAI", None, None, Seq(station), producer, producer, samples,
      Seq(analysis(1, 9711), analysis(2, 9712)), Nil)
    // Sample 1 points to 9711 and sample 2 to 9712, so the codes come out in that order.
    assertEquals(Seq("LAB9711", "LAB9712"), (xml \ "Demande" \ "Prelevement" \ "Echantillon" \ "Laboratoire" \ "CdIntervenant").map(_.text))
  }
}
