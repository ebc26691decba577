/*
 * Checks the three agri PDF editions built from the declaration that EditionRows.agri writes: the
 * empty declaration, the synthesis and the notification. Each test gets the edition object with
 * its file name and year from the edition class, turns it into JSON and compares fields picked by
 * key. The synthesis and notification tests first add rows of their own. The next setup removes
 * those rows along with the rest of the 9700 to 9799 range.
 */
package controllers.fileExport

import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsNull, JsValue, Json}
import testutil.TestApp
import testutil.TestApp.update

/**
 * The three agri editions on one small declaration: survey 9701 (2024, type 1), exploitation 9701 (EX9701) whose
 * declaration 9705 has point 9701, with pump P1 (9751) and counter C1 (9752). The point is also exploitation 9702's, and
 * was exploitation 9703's until mid-2023.
 */
class AgriEditionsTest {
  /**
   * Runs before every test, so rows added by one test never reach another.
   */
  @Before def rows(): Unit = EditionRows.agri()

  /** The values of the keys, JsNull for an absent one. */
  private def fields(js: JsValue, keys: String*): JsArray = JsArray(keys.map(k => (js \ k).getOrElse(JsNull)))

  @Test def emptyDeclarationHasTheExploitationItsPointsAndLastYearsVolumes(): Unit = {
    // The year and file name come from survey 9701, the declaration's survey, and from the
    // exploitation's codification EX9701.
    val (edition, fileName, year) = TestApp.instance[EmptyDeclarationEdition].getEmptyDeclaration(9705)
    assertEquals(("EX9701_2024.pdf", 2024), (fileName, year))
    val js = Json.toJson(edition)
    // 31/03/2024 is the survey's end date; Validée is the status label of code 9701.
    assertEquals(Json.arr(9705, "EX9701", "EARL du Moulin", "Validée", "31/03/2024"),
      fields(js, "idDeclaration", "internalIdContributor", "nameContributor", "statusLabel", "endDate"))
    // The SIRET 12345678900012 is printed in groups as 123 456 789 00012. PAC-042 and AE-77 are
    // the manager's codifications of types 1 and 5. Jean Martin is the manager's legal
    // representative, contact 9711.
    assertEquals(Json.arr("PAC-042", "AE-77", "123 456 789 00012", "Rodez", "Chambre d'agriculture", "Service eau", "Jean Martin"),
      fields((js \ "link_users" \ 0).get, "pacageUser", "interlocutorAE", "siretUser", "cityUser", "organizationName",
        "organizationDepartment", "legalRepresentativeName"))
    // Civility code 9701 gives Monsieur, and the birth date 1970-03-02 is printed as 02/03/1970.
    assertEquals(Json.arr("Monsieur", "02/03/1970"), fields((js \ "link_legalUsers" \ 0).get, "civilityLegalUser", "birthDateLegalUser"))
    // The point is EX9702's too; EX9703's ended in 2023.
    val point = (js \ "link_declarationInstallation" \ 0).get
    // nbShared is 2, counting EX9701 and EX9702, the two links without an end date; 12 AB joins
    // the two cadastre values of the point.
    assertEquals(Json.arr("PT-9701", "12 AB", "Rodez", "Forage", "SOUT", "Vallée", 2, "EX9702"),
      fields(point, "codeInstallation", "cadastreInstallation", "cityInstallation", "sampleNatureNameInstallation",
        "OASISsampleTypeName", "managementUnitInstallation", "nbShared", "sharedLabel"))
    // The owner is contact 9712, the point's codeproprietaire.
    assertEquals("Paul Durand", (point \ "link_owners" \ 0 \ "nameOwner").as[String])
    // The pump's 10.05 is printed with a decimal comma as 10,05.
    assertEquals(Json.arr("P1", "10,05", "10", "(2)"), fields((point \ "link_equipments" \ 0).get, "numberEquipment", "maxFlow", "usingFlow", "isShared"))
    // The counter's last index of 2022, then of June to September 2023 (none in July).
    assertEquals(Json.arr("C1", "AE-C1", "Compteur", "VOL", 9751, 500, 1000, JsNull, 1500, 1800),
      fields((point \ "link_countingEquipments" \ 0).get, "numberCountingEquipment", "codificationAE", "typeCountingEquipment",
        "oasisTypeCountingEquipment", "idPump", "lastIndexPrevYear", "lastIndexJune", "lastIndexJuly", "lastIndexAug", "lastIndexSept"))
    // One row of the table: a pump and its counter, with the volumes authorised for 2023.
    assertEquals(Json.arr("PT-9701", "P1", "C1", "20", "11", "11 000", "5 000"),
      fields((js \ "declarationTableau" \ "link_equipmentsInst" \ 0).get, "codeInstallation", "numberEquipment",
        "numberCountingEquipment", "authorizedFlow", "irrigatedArea", "authorizedVolume", "authorizedLowWaterVolume"))
    // There are two entries, and the exploitation has two linked contacts, 9711 and 9713.
    assertEquals(2, (js \ "link_variousUsers").as[Seq[JsValue]].size)
  }

  @Test def synthesisHasTheDeclaredUsagesVolumesAndCounters(): Unit = {
    // The declaration adds counter C2 on P1, gives two indexes of C1 and changes Anne Leroy's role.
    update("INSERT INTO mat_divers (id, code, codegestionnaire) VALUES (9753, 'C2', 9701)")
    // Mode c attaches C2 to pump 9751 on point 9701 for this declaration.
    update("INSERT INTO agri_declarations_mat_maj (enqueteid, codeexploitation, codeinstallationrattachement, idmateriel, idmaterielrattachement, mode) VALUES (9701, 9701, 9701, 9753, 9751, 'c')")
    // Two declared 2024 indexes of C1: 2000 and 2600.
    update("INSERT INTO agri_declarations_chroniques_maj VALUES (9701, 9701, 9752, '2024-03-01', null, 2000, 2), (9701, 9701, 9752, '2024-09-01', null, 2600, 2)")
    // Contact 9713 gets role 3 in this declaration.
    update("INSERT INTO agri_declarations_intervenants_roles_maj VALUES (9701, 9713, 3, 'u', false, 9701)")
    val (edition, fileName, year, name) = TestApp.instance[SyntheseEdition].getSynthese(9705)
    // The fourth value is the file name without its .pdf extension.
    assertEquals(("EX9701_synthese_2024.pdf", 2024, "EX9701_synthese_2024"), (fileName, year, name))
    val js = Json.toJson(edition)
    val point = (js \ "link_declarationInstallation" \ 0).get
    // The management unit is shown as its identifier, a dash, then its name.
    assertEquals(Json.arr("PT-9701", "UG1 - Vallée"), fields(point, "codeInstallation", "managementUnitInstallation"))
    val counters = (point \ "link_countingEquipments").as[Seq[JsValue]]
    // Both C1 and C2 are reported on pump 9751: C1 through its situation, C2 through the declared
    // update.
    assertEquals(Seq(("C1", 9751), ("C2", 9751)), counters.map(c => ((c \ "numberCountingEquipment").as[String], (c \ "idPump").as[Int])))
    // 600 is 2600 - 2000, the difference of the two declared indexes; 50 is C1's share in the
    // repartition table.
    assertEquals(Json.arr(600, "600", "50"), fields(counters.head, "totalIndexDb", "totalIndex", "assignmentRate"))
    // This is usage 9702, the one of the current year: surface 10 and volume 9000, printed with a
    // space as the thousands separator.
    assertEquals(Json.arr("Maïs", "10", "Aspersion", "9 000"),
      fields((point \ "link_uses" \ 0 \ "link_irrigated_uses" \ 0).get, "cultureName", "irrigatedArea", "irrigationMode", "requestedVolume"))
    // 15 000 is the annual volume requested by usage 9701.
    assertEquals("15 000", (point \ "link_usesRequested" \ 0 \ "totalRequested").as[String])
    // BSS-9701 is the point's Sandre code, and 12,5 is the requested usage's surface with a
    // decimal comma.
    assertEquals(Json.arr("PT-9701", "BSS-9701", "C1", "Utilisé", "Maïs", "Aspersion", "12,5", "15 000"),
      fields((js \ "link_points_uses_previ" \ 0).get, "pointCode", "pointNumOuvrage", "pointCodeCounters", "pointSituation",
        "cultureName", "irrigMode", "irrigatedArea", "volumeAsked"))
    // 1800 is C1's last stored index, the one of September 2023.
    assertEquals(Json.arr("PT-9701", "1800", "10", "9 000"),
      fields((js \ "link_points_uses_real" \ 0).get, "pointCode", "firstIndex", "irrigatedArea", "volumeAsked"))
    // C1 read 1 300 m3 in 2023 (1800 - 500); 15 000 m3 requested on one point.
    assertEquals(Json.obj("nbUsages" -> 1, "nbPoints" -> 1, "totalVolumeIndex" -> "1 300", "totalVolumeEstimated" -> "0"), (js \ "link_uses_real_summary" \ 0).get)
    assertEquals(Json.obj("nbUsages" -> 1, "nbPoints" -> 1, "requestedVolume" -> "15 000"), (js \ "link_uses_requested_summary" \ 0).get)
    assertEquals(Json.arr("Jean Martin", "EARL du Moulin"), fields((js \ "link_legalUsers" \ 0).get, "nameLegalUser", "structureName"))
    // Only Anne Leroy is listed, with the role 3 set above; Jean Martin appears under
    // link_legalUsers instead.
    assertEquals(Seq(("Anne Leroy", 3)), (js \ "link_variousUsers").as[Seq[JsValue]]
      .map(u => ((u \ "nameVariousUser").as[String], (u \ "contributorType").as[Int])))
  }

  /**
   * Stores the low-water period in the SIEAU parameters as epoch milliseconds written as text;
   * EditionRows.agri deletes these rows again before each test.
   */
  private def lowWaterPeriod(): Unit = {
    // Noon in the default zone keeps the day unchanged under any offset of less than twelve hours.
    def millis(month: Int, day: Int) = new DateTime(2024, month, day, 12, 0, DateTimeZone.getDefault).getMillis
    update(s"INSERT INTO parametres VALUES ('SIEAU', 'lowWaterStartDate', '${millis(6, 1)}'), ('SIEAU', 'lowWaterEndDate', '${millis(8, 31)}')")
  }

  @Test def notificationHasTheLetterAndTheTablesOfTheSurvey(): Unit = {
    lowWaterPeriod()
    // cms 9701 is the survey's idcms. Its title, subtitle, author and footer become objectSurvey,
    // arrestTitle, followedBy and managerName.
    update("INSERT INTO cms (id, titre, soustitre, auteur, commentaire, piedpage) VALUES (9701, 'Notification 2024', 'Arrêté n°42', 'DDT', 'Madame, Monsieur', 'Le préfet')")
    // The second water turn has no hour range.
    update("""INSERT INTO agri_tour_eau VALUES (9701, 9701, 9751, 2024, 9701, 'A', 'B', 'A', 'B', 'A', 'B', 'C', 'tour 1'),
      (9701, 9701, 9751, 2024, null, 'C', 'C', 'C', 'C', 'C', 'C', 'C', 'tour 2')""")
    // The hour range 8-12/14-18 is printed as 8h-12h | 14h-18h.
    update("INSERT INTO agri_tour_eau_plages VALUES (9701, '8-12/14-18')")
    // getNotif takes the declaration id, then a second argument list, here 1L.
    val (edition, fileName, year) = TestApp.instance[NotifEdition].getNotif(9705)(1L)
    assertEquals(("EX9701_notification_2024.pdf", 2024), (fileName, year))
    val js = Json.toJson(edition)
    // 10/04/2024 is the declaration's datemaj and 9705 its id.
    assertEquals(Json.arr("DDT", "EARL du Moulin", "Rodez", "Notification 2024", "Le préfet", "Chambre d'agriculture", "EX9701", "Validée",
      "10/04/2024", 9705, "75 %"), fields((js \ "letter").get, "followedBy", "nameUser", "cityUser", "objectSurvey", "managerName",
      "organizationName", "codification", "statusLabel", "updateDate", "authorizationId", "advancement"))
    val survey = (js \ "survey").get
    // The low-water dates come from the parameters stored by lowWaterPeriod, and 15/05/2024 is the
    // survey's datearrete. The irrigator is shown as the codification in brackets, then the
    // manager's name.
    assertEquals(Json.arr("Arrêté n°42", "entre le 1 juin et le 31 août", "[EX9701] EARL du Moulin", "15/05/2024"),
      fields(survey, "arrestTitle", "lowWaterDate", "irrigator", "authorizationDate"))
    // The city is shown as its code in brackets, then its name.
    assertEquals(Json.arr("PT-9701", "[9791] Rodez", "12 AB", "Utilisé"),
      fields((survey \ "link_installations" \ 0).get, "codeInstallation", "cityInstallation", "cadastreInstallation", "statusUse"))
    // The shares come from agri_repartition_exploitation_materiel: P1 takes 100 of the
    // exploitation and C1 takes 50 of P1.
    assertEquals(Json.arr("P1", "100%", "C1", "50%"),
      fields((survey \ "link_repartition" \ 0).get, "pumpId", "pumpRepartition", "counterId", "counterRepartition"))
    // Of the 12 000 authorised for 2024, 6 000 fall in the low-water period and the other 6 000
    // fall outside it.
    assertEquals(Json.arr("P1", "PT-9701", "12 000", "6 000", "6 000", "Irrigation", "Maïs", "12,5"),
      fields((survey \ "link_equipments" \ 0).get, "numberUP", "numberPP", "totalVolumeAllowed", "totalVolumeAllowedEtiage",
        "totalVolumeAllowedHorsEtiage", "usages", "cultures", "irrigatedAreaAll"))
    // Only the first water turn is checked: its Monday letter A, its Sunday letter C and its
    // comment.
    assertEquals(Json.arr("P1", "A", "C", "tour 1"), fields((survey \ "link_waterTurns" \ 0).get, "numberUP", "mondayLevel", "sundayLevel", "comment"))
    assertEquals(Json.arr(Json.obj("hours" -> "8h-12h | 14h-18h")), (survey \ "link_hoursPlages").get)
  }

  /**
   * Worked values: 6 000 / 3 = 2 000 for each low-water month, and 6 000 / 9 = 666.7, printed as
   * 667, for each of the others.
   */
  @Test def notificationMonthsSpreadTheChosenVolumeOverTheLowWaterPeriodAndTheRest(): Unit = {
    lowWaterPeriod()
    // Calls getNotif with 9701 and 2024 and builds the edition again on every call, so each
    // assertion sees the latest database changes.
    def months(): Seq[String] = {
      val equipment = (Json.toJson(TestApp.instance[NotifEdition].getNotif(9701L, 2024)._1) \ "survey" \ "link_equipments" \ 0).get
      fields(equipment, "jan", "may", "jun", "aug", "sept", "dec").value.map(_.as[String]).toSeq
    }
    // Authorised: 6 000 over June to August, the other 6 000 over the nine other months.
    assertEquals(Seq("667", "667", "2 000", "2 000", "667", "667"), months())
    // Requested: 3 000 over the low-water months, 12 000 over the others; two usages of the point add up.
    update("INSERT INTO agri_enquetes_parametres VALUES (9701, 'volumesInNotification', 'requested')")
    // The new forecast 9704 is for usage 9702, not 9701, with a surface of 1.
    update("""INSERT INTO agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, idusage, anneedemande, anneeencours, surface)
      VALUES (9704, 9701, 9701, 9701, 9702, 2024, false, 1)""")
    // It requests 900 in total, of which 0 falls in the low-water period.
    update("INSERT INTO agri_prel_volumes (codeinstallation, idexploitation, idusageprevi, anneedemande, volumedemande, volumedemandeetiage) VALUES (9701, 9701, 9704, 2024, 900, 0)")
    // 12 000 / 9 + 900 / 9 = 1 333.3 + 100, which gives 1 433; 3 000 / 3 + 0 gives 1 000.
    assertEquals(Seq("1 433", "1 433", "1 000", "1 000", "1 433", "1 433"), months())
    // Only the usages named in usagesInNotification count.
    update("INSERT INTO agri_enquetes_parametres VALUES (9701, 'usagesInNotification', '9702')")
    // With only usage 9702 kept, 900 / 9 = 100 for each other month and 0 for June to August.
    assertEquals(Seq("100", "100", "0", "0", "100", "100"), months())
  }
}
