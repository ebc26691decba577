/*
 * Checks the agri exports of ExportAgriController by calling each handler directly with a JSON
 * message and reading the string it returns. Before each test the 9001 fixture rows are cleared
 * and inserted again, so every test starts from the same survey, exploitation, point, material and
 * readings. The csv helper decodes the Base64 file of a csv answer and turns the rows of EXP-9001
 * into maps from header to cell. The tests check those cells against figures traced from the
 * inserted rows. One test reads an xlsx answer with POI, and the last checks the 400 answers given
 * to malformed messages.
 */
package controllers

import java.io.ByteArrayInputStream
import java.util.Base64

import domain.agence.ExportAgencySurvey
import domain.agri._
import domain.output.{ExportContactsSurveyData, ExportSurveyConsoData}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}
import testutil.TestApp
import testutil.TestApp.update

/**
 * Survey 9001 (year 2024) of exploitation EXP-9001: point PT-9001 with pump POMPE-9011 and counter CPT-9012
 * (indexes 100 in December 2022, then 150, 300, 400, 500 in June, September, October and December 2023), a
 * counter laid on 01/04/2019 at midnight, a previous-year usage of 5000 m3 (2000 at low water), the 2023 volumes, a service line and PAR 9001; point 9002 is
 * declared used without any usage.
 */
class ExportAgriControllerTest {
  private val controller = TestApp.instance[ExportAgriController]

  @Before def rows(): Unit = {
    // Clearing the keys that the inserts below use lets the fixture be loaded before every test
    // without duplicate rows; each string is a table with its WHERE clause, placed after DELETE
    // FROM.
    Seq("agri_enquetes WHERE id = 9001", "intervenants WHERE codeintervenant = 9001",
      "intervenants_codifications WHERE codeintervenant = 9001", "communes WHERE codecommune = '99001'",
      "agri_exploitations WHERE codeexploitation = 9001", "aep_installations WHERE codeinstallation = 9001",
      "agri_prel WHERE codeinstallation = 9001", "agri_prel_ouvrages WHERE codeinstallation = 9001",
      "agri_exploitations_points_prelevements WHERE codeexploitation = 9001", "agri_declarations WHERE codeexploitation = 9001",
      "agri_declarations_pt_prel WHERE codeexploitation = 9001", "mat_divers WHERE id IN (9011, 9012)",
      "mat_pompes WHERE id = 9011", "mat_comptages WHERE codeinstallation = 9012",
      "mat_divers_situations WHERE id IN (9011, 9012)", "mat_chroniques WHERE idmateriel IN (9011, 9012)",
      "agri_prel_usages_previ WHERE idexploitation = 9001", "agri_prel_volumes WHERE idexploitation = 9001",
      "agri_exploitations_compta WHERE codeexploitation = 9001", "agri_exploitations_compta_variables WHERE codeexploitation = 9001",
      "agri_compta_services WHERE idservice = 9001", "agri_pars WHERE id = 9001", "agri_pars_enquetes WHERE idpar = 9001",
      "lien_installations_info_geo WHERE codeinstallation = 9001"
    ).foreach(t => update(s"DELETE FROM $t"))
    update("INSERT INTO agri_enquetes VALUES (9001, 'Enquête 9001', 2024, 1)")
    update("INSERT INTO communes VALUES ('99001', 'Villeneuve')")
    update("INSERT INTO intervenants (codeintervenant, nom, siret, codecommune) VALUES (9001, 'EARL du Moulin', '90010000000001', '99001')")
    update("INSERT INTO intervenants_codifications VALUES (9001, 5, 'AG-9001')")
    update("INSERT INTO agri_exploitations VALUES (9001, 'EXP-9001', 9001, null)")
    update("INSERT INTO aep_installations (codeinstallation, identifiant, codecommune, localisation) VALUES (9001, 'PT-9001', '99001', 'Le Pré')")
    update("INSERT INTO agri_prel (codeinstallation, typeprelevement) VALUES (9001, 1)")
    update("INSERT INTO agri_prel_ouvrages (codeinstallation, profondeur) VALUES (9001, 12)")
    update("INSERT INTO agri_exploitations_points_prelevements VALUES (9001, 9001, null, null, 1)")
    update("INSERT INTO agri_declarations VALUES (9001, 9001, 4, 'RAS')")
    // Two declared points, 9001 and 9002, under declaration 9001: the no-uses export counts both
    // as used, and counts 9002, which has no row in agri_prel_usages_previ, as without usage,
    // giving 2 and 1.
    update("INSERT INTO agri_declarations_pt_prel VALUES (9001, 9001, 9001, 1), (9002, 9001, 9001, 1)")
    update("INSERT INTO mat_divers (id, code) VALUES (9011, 'POMPE-9011'), (9012, 'CPT-9012')")
    update("INSERT INTO mat_pompes VALUES (9011, 1, 50, 40)")
    // The lay date is given as dd/MM/yyyy and comes back unchanged in the agency export's Date
    // révision pose column.
    update("INSERT INTO mat_comptages (codeinstallation, coefflecture, datepose) VALUES (9012, 1, '01/04/2019')")
    // The pump is placed at PT-9001 and the counter at POMPE-9011, the chain through which the
    // exports tie the counter's readings to the point.
    update("INSERT INTO mat_divers_situations VALUES (9011, 9001, 7, null, null, 'PT-9001'), (9012, 9011, 8, null, null, 'POMPE-9011')")
    // Counter 9012's five indexes; four fall in 2023, the year that the consumption exports report
    // as Année_Réel for the 2024 survey.
    update("""INSERT INTO mat_chroniques (idmateriel, datemesure, mesure, typemesure) VALUES (9012, '2022-12-15', 100, 0),
      (9012, '2023-06-15', 150, 0), (9012, '2023-09-15', 300, 0), (9012, '2023-10-15', 400, 0), (9012, '2023-12-15', 500, 0)""")
    // Usage 9001 asks for 5000 m3 a year, of which 2000 are at low water; with no active scenario
    // the PAR export attributes 5000, and 5000 - 2000 = 3000 outside low water.
    update("""INSERT INTO agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, idusage, anneedemande,
      anneeencours, surface, volumedemandeannuel, volumeetiage) VALUES (9001, 9001, 9001, 9001, 7, 2023, false, 10, 5000, 2000)""")
    // The 2023 volumes: the history export's Attribution 2023 reads volumeattribue (4500) and its
    // Autorisation_Etiage 2023 reads volumeautorisetiage (1900).
    update("""INSERT INTO agri_prel_volumes (codeinstallation, idexploitation, idusageprevi, anneedemande, volumeattribue,
      volumeattribueetiage, volumeautorise, volumeautorisetiage) VALUES (9001, 9001, 9001, 2023, 4500, 1800, 4800, 1900)""")
    update("INSERT INTO agri_exploitations_compta VALUES (9001, 9001)")
    // Its timestamp is the same instant as the calculationDate sent in the services test.
    update("INSERT INTO agri_exploitations_compta_variables VALUES (9001, 9001, 3, '2024-03-01 10:00:00')")
    update("INSERT INTO agri_compta_services VALUES (9001, '2024-01-01', 'PROD-9001')")
    update("INSERT INTO agri_pars VALUES (9001, 'PAR 9001')")
    update("INSERT INTO agri_pars_enquetes VALUES (9001, 9001)")
    // Parcel 12 of section AB, which the consumption export joins into the Code_Parcelle value 12
    // AB.
    update("INSERT INTO lien_installations_info_geo VALUES (9001, '12', 'AB')")
  }

  /** The file name, the header and the rows of exploitation EXP-9001 (cells by header) of a csv answer. */
  private def csv(answer: String): (String, Seq[String], Seq[Map[String, String]]) = {
    // The answer is a JSON object whose file field holds the filename and the Base64 content.
    val file = Json.parse(answer) \ "file"
    // Lines are split on the platform separator, as the export writes them, and cells are split
    // with limit -1, so trailing empty cells are kept and each row zips onto the header column by
    // column.
    val lines = new String(Base64.getDecoder.decode((file \ "content").as[String])).split(System.lineSeparator).toSeq
      .map(_.split(";", -1).toSeq)
    ((file \ "filename").as[String], lines.head, lines.tail.filter(_.exists(_.contains("EXP-9001"))).map(lines.head.zip(_).toMap))
  }

  /**
   * Every csv call adds type csv and passes an empty map, an empty string and agri as the
   * handler's other three arguments.
   */
  private def call(handler: (JsObject, Map[String, Any], String, String) => String, message: JsObject) =
    csv(handler(message ++ Json.obj("type" -> "csv"), Map(), "", "agri"))

  private val survey = Json.obj("id" -> 9001)

  @Test def surveyExportsGiveTheHeadersThenThePointsOfTheSurvey(): Unit = {
    // Matching on Seq(agency) asserts that exactly one EXP-9001 row comes back; a missing or
    // second row fails with a MatchError.
    val (agencyFile, agencyHeader, Seq(agency)) = call(controller.getExportAgencySurvey, survey)
    assertEquals(("export_agency_survey.csv", ExportAgencySurvey.getHeaders), (agencyFile, agencyHeader))
    // The agency export reports the first and last counter indexes, 100 and 500, and their
    // difference 500 - 100 = 400 as the volume.
    assertEquals(Seq("100.0", "500.0", "400.0"), Seq("Index début", "Index fin", "Volume").map(agency))
    assertEquals("01/04/2019", agency("Date révision pose"))

    // The October index is October's reading, not September's again.
    val (usagesFile, usagesHeader, Seq(usages)) = call(controller.getExportSurveyUsagesReal, survey)
    assertEquals(("export_survey_usages_real.csv", ExportSurveyUsagesReal.getHeaders), (usagesFile, usagesHeader))
    assertEquals(Seq("300", "CPT-9012", "400"), Seq("Index_Septembre", "ID_DC_Octobre", "Index_Octobre").map(usages))

    val (noUsesFile, noUsesHeader, Seq(noUses)) = call(controller.getExportSurveyNoUses, survey)
    assertEquals(("export_survey_no_uses.csv", ExportSurveyNoUses.getHeaders), (noUsesFile, noUsesHeader))
    assertEquals(Seq("2", "1"), Seq("Nb_Points_Utilisés", "Nb_Points_Sans_Usages").map(noUses))

    val (consosFile, consosHeader, Seq(consos)) = call(controller.exportConsosSurvey, survey)
    assertEquals(("export_consos_survey.csv", ExportSurveyConsoData.getHeaders), (consosFile, consosHeader))
    // The consumed volume of 400.0 is the same difference, 500 - 100, between the counter indexes.
    assertEquals(Seq("Compté", "2023", "400.0"), Seq("Type_Volume", "Année_Réel", "Volume_Consommé").map(consos))
    assertEquals(Seq("12 AB", "12", "AB"), Seq("Code_Parcelle", "Parcelle", "Section").map(consos))

    val (allFile, allHeader, all) = call(controller.exportConsosAllSurvey, survey)
    assertEquals(("export_consos_all_survey.csv", ExportConsumptionSurvey.getHeaders), (allFile, allHeader))
    // Only the four readings of 2023 become rows, and the December 2022 index of 100 is left out;
    // the values are sorted as strings, which orders these four correctly.
    assertEquals(Seq("150.0", "300.0", "400.0", "500.0"), all.map(_("Mesure")).sorted)

    val (contactsFile, contactsHeader, Seq(contact)) =
      // The contacts export takes the survey through idSurvey and the rows to export through the
      // ids list.
      call(controller.exportContactsSurvey, Json.obj("idSurvey" -> 9001, "ids" -> Seq(9001)))
    assertEquals(("export_contacts_survey.csv", ExportContactsSurveyData.getHeaders), (contactsFile, contactsHeader))
    assertEquals(Seq("Préleveur", "EARL du Moulin", "100 %"), Seq("Type contact", "Nom", "Avancement").map(contact))
  }

  @Test def parPeriodAndExploitationExportsGiveTheHeadersThenTheirRows(): Unit = {
    // No active scenario covers the point, so the requested volumes are attributed.
    val (parFile, parHeader, Seq(par)) = call(controller.exportPARFull, survey)
    assertEquals(("export_par_full.csv", ExportPARFullData.getHeaders), (parFile, parHeader))
    assertEquals(Seq("PAR 9001", "5000.0", "3000.0"), Seq("PAR", "Volume_Attribué_Annuel", "Volume_Attribué_Hors_Etiage").map(par))

    // The history headers depend on the year range, so getHeaders is called with the same range,
    // 2023 to 2023.
    val (histoFile, histoHeader, Seq(histo)) = call(controller.getExportVolumesHisto, Json.obj("startYear" -> 2023, "endYear" -> 2023))
    assertEquals(("export_volumes_histo.csv", ExportVolumesHistoFormatted.getHeaders(2023, 2023)), (histoFile, histoHeader))
    assertEquals(Seq("4500.0", "1900.0"), Seq("Attribution 2023", "Autorisation_Etiage 2023").map(histo))
    assertEquals(Seq("12", "AB"), Seq("Parcelle", "Section").map(histo))

    val (servicesFile, servicesHeader, Seq(service)) = call(controller.getExploitationsServices, Json.obj("ids" -> Seq(9001),
      "calculationDate" -> "2024-03-01T10:00:00", "quoteDate" -> "2024-02-01T00:00:00", "orderTitle" -> "Commande", "codification" -> 5))
    assertEquals(("export_exploitations_services.csv", ExportServiceData.getHeaders), (servicesFile, servicesHeader))
    // The order number joins AG-9001, the code of codification 5, and the exploitation code
    // EXP-9001, each after an underscore; the title is orderTitle followed by the year 2024.
    assertEquals(Seq("_AG-9001_EXP-9001", "Commande 2024", "PROD-9001"),
      Seq("Numéro commande", "Titre de la commande", "Code produit").map(service))

    // The reading of December 2022 is before the start date.
    val (consosFile, consosHeader, consos) =
      call(controller.exportConsosExploitations, Json.obj("ids" -> Seq(9001), "startDate" -> "2023-01-01T00:00:00"))
    assertEquals(("export_consos_exploitations.csv", ExportConsumptionExploitation.getHeaders), (consosFile, consosHeader))
    // Dates come out as dd/MM/yyyy; sorting them as strings works here because all four share the
    // year 2023.
    assertEquals(Seq("15/06/2023", "15/09/2023", "15/10/2023", "15/12/2023"), consos.map(_("Date_Mesure")).sorted)

    // The point, closed at the end of 2023, is active in 2023: its consumption is the counter's 300 (indexes 100 to 400)
    // plus the pump's 250.
    update("UPDATE agri_exploitations_points_prelevements SET datefin = '31/12/2023' WHERE codeexploitation = 9001")
    update("INSERT INTO mat_chroniques (idmateriel, datemesure, mesure, typemesure) VALUES (9011, '2023-07-01', 250, 1)")
    // ._3.head takes the first EXP-9001 row of the history answer produced after the closing date
    // and the pump reading are added.
    assertEquals("550.0", call(controller.getExportVolumesHisto, Json.obj("startYear" -> 2023, "endYear" -> 2023))._3.head("Consommation réelle 2023"))
  }

  @Test def theTypeChoosesAnXlsxFile(): Unit = {
    // The same handler with type xlsx answers with an xlsx filename and an extension field instead
    // of csv text.
    val file = Json.parse(controller.getExportSurveyNoUses(survey ++ Json.obj("type" -> "xlsx"), Map(), "", "")) \ "file"
    assertEquals(("export_survey_no_uses.xlsx", "xlsx"), ((file \ "filename").as[String], (file \ "extension").as[String]))
    // The content decodes to a workbook whose data sits in the sheet named Export, with the header
    // in row 0.
    val sheet = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder.decode((file \ "content").as[String]))).getSheet("Export")
    assertEquals(ExportSurveyNoUses.getHeaders.head, sheet.getRow(0).getCell(0).getStringCellValue)
    // Rows 1 to getLastRowNum are searched because the test does not fix the position of the
    // exploitation's row.
    assertTrue((1 to sheet.getLastRowNum).exists(sheet.getRow(_).getCell(0).getStringCellValue == "EXP-9001"))
  }

  @Test def badInputIsA400(): Unit = {
    // Each bad call must answer exactly this JSON string, with no other field.
    val error = Json.obj("error" -> 400).toString
    val services = Json.obj("ids" -> Seq(9001), "calculationDate" -> "2024-03-01T10:00:00", "quoteDate" -> "2024-02-01T00:00:00",
      "orderTitle" -> "Commande", "codification" -> 5)
    // The cases, in order: no type; startYear given as a string; contacts without ids; an
    // unreadable startDate; services without type; services with a type but without
    // calculationDate.
    Seq(controller.getExportAgencySurvey(survey, Map(), "", ""),
      controller.getExportVolumesHisto(Json.obj("startYear" -> "2023", "endYear" -> 2023, "type" -> "csv"), Map(), "", ""),
      controller.exportContactsSurvey(Json.obj("idSurvey" -> 9001, "type" -> "csv"), Map(), "", ""),
      controller.exportConsosExploitations(Json.obj("ids" -> Seq(9001), "startDate" -> "janvier", "type" -> "csv"), Map(), "", ""),
      controller.getExploitationsServices(services, Map(), "", ""),
      controller.getExploitationsServices(services - "calculationDate" ++ Json.obj("type" -> "csv"), Map(), "", "")
    ).foreach(answer => assertEquals(error, answer))
  }
}
