/*
 * Checks the STEP flux export from start to finish. The setup writes a plant with one basin and
 * two industrial establishments. It also writes their activity category, three parameters in a
 * selection, theoretical emissions, yearly declarations and measured analyses. The test then calls
 * calculateSTEPFlow and reads back the CSV left in the DATA folder. Each establishment gets one
 * flux per parameter of the selection, with its origin, and the file ends with one TOTAL line per
 * parameter.
 */
package controllers.exportTmp.STEPFlow

import java.io.File
import java.nio.file.Files

import fr.aquasys.daeau.export.exportTmp.ExportTmp
import fr.aquasys.rpc.iaeau.IAEauService
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import testutil.TestApp

import scala.jdk.CollectionConverters._

class STEPFlowControllerTest {
  /**
   * JUnit 4 builds a new instance of this class for each test method, so the controller is fetched
   * again for every test.
   */
  private val controller = TestApp.instance[STEPFlowController]
  IAEauService.EMISSION_OUTPUT // the stand-in IAEau service answers in this JVM

  @Before def clean(): Unit = {
    // Rows are deleted by their fixed ids before being inserted, so a rerun after a failed run
    // starts from the same data; this covers the measures of station 9823 and the link E9821 as
    // well.
    Seq("aep_installations WHERE codeinstallation IN (9820, 9821, 9822)", "inst_sites_indus WHERE codeinstallation IN (9821, 9822)",
      "inst_step_bassins WHERE idbassin = 9820", "inst_step_bassins_etablissements WHERE codestep = 9820", "inst_activites WHERE codeactivite = 'A9820'",
      "codes_sandre WHERE champ = 'ACTIVITES.CATEGORIE' AND code = 98", "analyses_parametres WHERE code IN ('9801', '9802', '9803')",
      "analyses_parametres_selections WHERE code = 'SEL9820'", "inst_emissions_theoriques WHERE categorieactivite = '98'",
      "inst_declarations_etablissements WHERE codeinstallation = 9822", "qualitometres WHERE codequalitometre = 9823",
      "lien_stations WHERE idstation = 'E9821'", "chroniques_analyses WHERE codequalitometre = 9823")
      .foreach(t => TestApp.update("DELETE FROM " + t))
    // Laiterie (staff band 12) gets its nitrogen from the measures of station 09823X0001, reached
    // through the link E9821. Conserverie (band 3) gets its nitrogen from its 2019 and 2020
    // declarations. Every other pair falls back on the theoretical emissions of category 98.
    Seq("aep_installations (codeinstallation, identifiant, nom) VALUES (9820, 'STEP9820', 'STEP de Valfleury'), (9821, 'E9821', 'Laiterie'), (9822, 'E9822', 'Conserverie')",
      "inst_sites_indus (codeinstallation, siret, categorieactivite, codeactivite, trancheeffectif, icpe) VALUES (9821, '98210000000001', '98', 'A9820', 12, true), (9822, '98220000000002', '98', 'A9820', 3, false)",
      "inst_step_bassins (idbassin, codeinstallation, identifiantbassin, nombassin) VALUES (9820, 9820, 'B1', 'Bassin nord')",
      "inst_step_bassins_etablissements (codeinstallation, idbassin, codestep) VALUES (9821, 9820, 9820), (9822, 9820, 9820)",
      "inst_activites (codeactivite, libelle) VALUES ('A9820', 'Produits laitiers')", "codes_sandre (champ, code, libelle) VALUES ('ACTIVITES.CATEGORIE', 98, 'Agroalimentaire')",
      "analyses_parametres (code, nom) VALUES ('9801', 'DBO5'), ('9802', 'Azote'), ('9803', 'Phosphore')",
      "analyses_parametres_selections (code, codeparametre) VALUES ('SEL9820', '9801'), ('SEL9820', '9802'), ('SEL9820', '9803')",
      "inst_emissions_theoriques VALUES ('98', '9801', 'Agence 2020', 1, 0.5), ('98', '9802', 'Agence 2020', 0.2, 0.1), ('98', '9803', 'Agence 2020', 0.05, 0.01)",
      "inst_declarations_etablissements VALUES (9822, 2019, '9802', 365, 'kg/an'), (9822, 2020, '9802', 730, 'kg/an')",
      "qualitometres (codequalitometre, codebss, nom) VALUES (9823, '09823X0001', 'Rejet laiterie')",
      "lien_stations (idstation, idstationliee, typestation, typestationliee) VALUES ('E9821', '09823X0001', 7, 3)",
      "chroniques_analyses (codequalitometre, codeparametre, resultat) VALUES (9823, '9802', 3), (9823, '9802', 5)")
      .foreach(t => TestApp.update("INSERT INTO " + t))
    new File(TestApp.directory("UPLOAD_DIRECTORY"), "DATA").mkdirs() // the job writes into an existing DATA folder
  }

  /**
   * Worked values: 730 kg/an declared for 2020, divided by 365 days, gives 2. The measures 3 and 5
   * average to 4. DBO5 18.25 = 1 + 0.5 × 34.5 and Phosphore 0.395 = 0.05 + 0.01 × 34.5 use the
   * same staff figure for band 12. For band 3, 4.75 and 0.125 both use 7.5. Totals add the two
   * establishments: 18.25 + 4.75 = 23.
   */
  @Test def writesTheFluxOfEachEstablishmentOfThePlantFromIAEau(): Unit = {
    // The selection SEL9820 decides which parameters appear; the id and code name the plant whose
    // basin establishments are read.
    val params = Json.obj("idInstallation" -> 9820, "codeInstallation" -> "STEP9820", "codeSelection" -> "SEL9820")
    // The returned value is only the file name; the file itself is read under
    // UPLOAD_DIRECTORY/DATA.
    val fileName = controller.calculateSTEPFlow(ExportTmp(9820, "stepFlow", Some(params.toString), 2, None, None, DateTime.now, None), 9820)

    // The name carries the plant code, then the day, month, year, hour and minute of the run.
    assertTrue(fileName, fileName.matches("STEP_flux_STEP9820_\\d\\d_\\d\\d_\\d{4}_\\d\\d:\\d\\d\\.csv"))
    // declared flux first (the last year's), then measured, then theoretical: a firm's flux plus an employee's times the band's staff
    assertEquals(Seq("siret;etablissement;identifiantbassin;nombassin;codeparametre;parametre;fluxkgjour;origine",
      "98210000000001;Laiterie;B1;Bassin nord;9801;DBO5;18.25;Agence 2020",
      "98210000000001;Laiterie;B1;Bassin nord;9802;Azote;4;mesure",
      "98210000000001;Laiterie;B1;Bassin nord;9803;Phosphore;0.395;Agence 2020",
      "98220000000002;Conserverie;B1;Bassin nord;9801;DBO5;4.75;Agence 2020",
      "98220000000002;Conserverie;B1;Bassin nord;9802;Azote;2;declaration",
      "98220000000002;Conserverie;B1;Bassin nord;9803;Phosphore;0.125;Agence 2020",
      " ;TOTAL; ; ;9801;DBO5;23; ", " ;TOTAL; ; ;9802;Azote;6; ", " ;TOTAL; ; ;9803;Phosphore;0.52; "),
      Files.readAllLines(new File(sys.env("UPLOAD_DIRECTORY"), "DATA/" + fileName).toPath).asScala.toSeq)
  }
}
