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
  private val ids = "BETWEEN 9700 AND 9799"

  @Before def rows(): Unit = {
    Seq("agri_enquetes" -> "id", "agri_declarations" -> "id", "agri_exploitations" -> "codeexploitation",
      "agri_exploitations_points_prelevements" -> "codeexploitation", "agri_exploitations_intervenants" -> "codeexploitation",
      "agri_declarations_pt_prel" -> "enqueteid", "agri_prel_usages_previ" -> "enqueteid", "agri_prel_volumes" -> "idexploitation",
      "agri_declarations_mat_maj" -> "enqueteid", "agri_declarations_chroniques_maj" -> "enqueteid",
      "agri_enquetes_parametres" -> "enqueteid", "agri_repartition_exploitation_materiel" -> "codeexploitation",
      "agri_tour_eau" -> "codeexploitation", "agri_tour_eau_plages" -> "idplage", "intervenants" -> "codeintervenant",
      "intervenants_codifications" -> "codeintervenant", "contacts" -> "codecontact",
      "aep_installations" -> "codeinstallation", "aep_uge" -> "codeuge", "lien_installations_info_geo" -> "codeinstallation",
      "agri_prel" -> "codeinstallation", "mat_divers" -> "id", "mat_divers_situations" -> "id", "mat_divers_types" -> "typedivers",
      "mat_pompes" -> "id", "mat_comptages" -> "codeinstallation", "mat_codifications" -> "id", "mat_chroniques" -> "idmateriel",
      "agri_usages" -> "idusage", "agri_cultures" -> "cid", "agri_usages_modes_irrigation" -> "id", "cms" -> "id",
      "codes_sandre" -> "code"
    ).foreach { case (table, column) => update(s"DELETE FROM $table WHERE $column $ids") }
    update("DELETE FROM communes WHERE codecommune = '9791'")
    update("DELETE FROM parametres WHERE module = 'SIEAU' AND identifiant IN ('lowWaterStartDate', 'lowWaterEndDate')")

    update("""INSERT INTO codes_sandre (champ, code, libelle, codereference) VALUES ('CONTACTS.CIVILITE', 9701, 'Monsieur', null),
      ('PREL_AGRI.NATURE_PRELEVEMENT_ESO', 9701, 'Forage', null), ('DECLARATIONS.STATUT', 9701, 'Validée', null),
      ('COMPTAGE.TYPE', 9701, 'Volumétrique', 'VOL')""")
    update("INSERT INTO communes VALUES ('9791', 'Rodez')")
    update("""INSERT INTO intervenants (codeintervenant, nom, siret, typestructure, codecommune, codepostal, rue, telephone, representantlegal, service)
      VALUES (9701, 'EARL du Moulin', '12345678900012', 2, '9791', '12000', '1 route du Moulin', '0565000000', 9711, null),
             (9702, 'Chambre d''agriculture', null, null, null, null, null, null, null, 'Service eau')""")
    update("INSERT INTO intervenants_codifications (codeintervenant, typecodification, codification) VALUES (9701, 1, 'PAC-042'), (9701, 5, 'AE-77')")
    update("""INSERT INTO contacts (codecontact, nom, civilite, datenaissance, codecommune) VALUES (9711, 'Jean Martin', 9701, '1970-03-02', '9791'),
      (9712, 'Paul Durand', null, null, null), (9713, 'Anne Leroy', null, null, null)""")
    update("""INSERT INTO agri_enquetes (id, libelle, annee, typeenquete, datefin, codeintervenant, idcms, datearrete)
      VALUES (9701, 'Enquête 2024', 2024, 1, '2024-03-31', 9702, 9701, '2024-05-15')""")
    update("INSERT INTO agri_exploitations (codeexploitation, codification, codegestionnaire) VALUES (9701, 'EX9701', 9701), (9702, 'EX9702', null), (9703, 'EX9703', null)")
    update("INSERT INTO agri_exploitations_intervenants (codeexploitation, codecontact, typeintervenant) VALUES (9701, 9711, -1), (9701, 9713, 2)")
    update("""INSERT INTO agri_declarations (id, codeexploitation, enqueteid, derniereetape, statut, datemaj)
      VALUES (9705, 9701, 9701, 3, 9701, '2024-04-10')""")
    update("""INSERT INTO aep_installations (codeinstallation, identifiant, nom, designation, codecommune, codeproprietaire, localisation, codeuge)
      VALUES (9701, 'PT-9701', 'Forage du Moulin', 'Forage du Moulin', '9791', 9712, 'Le Moulin', 9701)""")
    update("INSERT INTO aep_uge (codeuge, identifiant, nom) VALUES (9701, 'UG1', 'Vallée')")
    update("INSERT INTO lien_installations_info_geo VALUES (9701, '12', 'AB')")
    update("INSERT INTO agri_prel (codeinstallation, codesandre, typeprelevement, natureprelevement) VALUES (9701, 'BSS-9701', 1, 9701)")
    update("""INSERT INTO agri_exploitations_points_prelevements (codeinstallation, codeexploitation, datedebut, datefin, codeetat)
      VALUES (9701, 9701, null, null, 1), (9701, 9702, null, null, 1), (9701, 9703, '2020-01-01', '2023-06-30', 1)""")
    update("INSERT INTO agri_declarations_pt_prel VALUES (9701, 9701, 9701, 1)")
    // P1 on the point, C1 on P1; C1's index: 500 in 2022, 1000 in June, 1500 in August, 1800 in September 2023.
    update("INSERT INTO mat_divers_types (typedivers, libelle, champsandre, codesandre) VALUES (9702, 'Compteur', 'COMPTAGE.TYPE', 9701)")
    update("""INSERT INTO mat_divers (id, code, type, noserie) VALUES (9751, 'P1', null, null), (9752, 'C1', 9702, 'SN-1')""")
    update("""INSERT INTO mat_divers_situations (id, codesite, typesite, datesituation) VALUES (9751, 9701, 7, '2020-01-01'), (9752, 9751, 8, '2020-01-01')""")
    update("INSERT INTO mat_pompes VALUES (9751, null, 12.5, 10)")
    update("INSERT INTO mat_comptages (codeinstallation, coefflecture, marque) VALUES (9752, 1, 'Sensus')")
    update("INSERT INTO mat_codifications (id, referenceinterne, typecodification, typesite) VALUES (9752, 'AE-C1', 1, 5)")
    update("""INSERT INTO mat_chroniques (idmateriel, datemesure, mesure, typemesure) VALUES (9752, '2022-10-01', 500, 2),
      (9752, '2023-06-15', 1000, 2), (9752, '2023-08-15', 1500, 2), (9752, '2023-09-15', 1800, 2)""")
    update("INSERT INTO agri_repartition_exploitation_materiel VALUES (9701, 1, 9701, 9751, 100), (9701, 2, 9751, 9752, 50)")
    // Usages: 9701 requested for 2024, 9702 real of the current year; 9703 the usage of 2023, with its authorised volumes.
    update("INSERT INTO agri_usages (idusage, description, isculture, categorie) VALUES (9701, 'Irrigation', true, 1)")
    update("INSERT INTO agri_cultures (cid, libelle) VALUES (9701, 'Maïs')")
    update("INSERT INTO agri_usages_modes_irrigation (id, libelle) VALUES (9701, 'Aspersion')")
    update("""INSERT INTO agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, idusage, anneedemande, anneeencours,
      surface, volumedemandeannuel, idculture, modeirrigation) VALUES (9701, 9701, 9701, 9701, 9701, 2024, false, 12.5, 15000, 9701, 9701),
      (9702, 9701, 9701, 9701, 9701, 2024, true, 10, 9000, 9701, 9701), (9703, 9701, 9701, 9700, 9701, 2023, false, 11, 14000, 9701, 9701)""")
    update("""INSERT INTO agri_prel_volumes (codeinstallation, idexploitation, idusageprevi, anneedemande, debitautorisation, volumeautorise,
      volumeautorisetiage, volumedemande, volumedemandeetiage) VALUES (9701, 9701, 9703, 2023, 20, 11000, 5000, null, null),
      (9701, 9701, 9701, 2024, 20, 12000, 6000, 15000, 3000)""")
  }

  /** The values of the keys, JsNull for an absent one. */
  private def fields(js: JsValue, keys: String*): JsArray = JsArray(keys.map(k => (js \ k).getOrElse(JsNull)))

  @Test def emptyDeclarationHasTheExploitationItsPointsAndLastYearsVolumes(): Unit = {
    val (edition, fileName, year) = TestApp.instance[EmptyDeclarationEdition].getEmptyDeclaration(9705)
    assertEquals(("EX9701_2024.pdf", 2024), (fileName, year))
    val js = Json.toJson(edition)
    assertEquals(Json.arr(9705, "EX9701", "EARL du Moulin", "Validée", "31/03/2024"),
      fields(js, "idDeclaration", "internalIdContributor", "nameContributor", "statusLabel", "endDate"))
    assertEquals(Json.arr("PAC-042", "AE-77", "123 456 789 00012", "Rodez", "Chambre d'agriculture", "Service eau", "Jean Martin"),
      fields((js \ "link_users" \ 0).get, "pacageUser", "interlocutorAE", "siretUser", "cityUser", "organizationName",
        "organizationDepartment", "legalRepresentativeName"))
    assertEquals(Json.arr("Monsieur", "02/03/1970"), fields((js \ "link_legalUsers" \ 0).get, "civilityLegalUser", "birthDateLegalUser"))
    // The point is EX9702's too; EX9703's ended in 2023.
    val point = (js \ "link_declarationInstallation" \ 0).get
    assertEquals(Json.arr("PT-9701", "12 AB", "Rodez", "Forage", "SOUT", "Vallée", 2, "EX9702"),
      fields(point, "codeInstallation", "cadastreInstallation", "cityInstallation", "sampleNatureNameInstallation",
        "OASISsampleTypeName", "managementUnitInstallation", "nbShared", "sharedLabel"))
    assertEquals("Paul Durand", (point \ "link_owners" \ 0 \ "nameOwner").as[String])
    assertEquals(Json.arr("P1", "12,5", "10", "(2)"), fields((point \ "link_equipments" \ 0).get, "numberEquipment", "maxFlow", "usingFlow", "isShared"))
    // The counter's last index of 2022, then of June to September 2023 (none in July).
    assertEquals(Json.arr("C1", "AE-C1", "Compteur", "VOL", 9751, 500, 1000, JsNull, 1500, 1800),
      fields((point \ "link_countingEquipments" \ 0).get, "numberCountingEquipment", "codificationAE", "typeCountingEquipment",
        "oasisTypeCountingEquipment", "idPump", "lastIndexPrevYear", "lastIndexJune", "lastIndexJuly", "lastIndexAug", "lastIndexSept"))
    // One row of the table: a pump and its counter, with the volumes authorised for 2023.
    assertEquals(Json.arr("PT-9701", "P1", "C1", "20", "11", "11 000", "5 000"),
      fields((js \ "declarationTableau" \ "link_equipmentsInst" \ 0).get, "codeInstallation", "numberEquipment",
        "numberCountingEquipment", "authorizedFlow", "irrigatedArea", "authorizedVolume", "authorizedLowWaterVolume"))
    assertEquals(2, (js \ "link_variousUsers").as[Seq[JsValue]].size)
  }

  @Test def synthesisHasTheDeclaredUsagesVolumesAndCounters(): Unit = {
    // The declaration adds counter C2 on P1 and gives two indexes of C1.
    update("INSERT INTO mat_divers (id, code, codegestionnaire) VALUES (9753, 'C2', 9701)")
    update("INSERT INTO agri_declarations_mat_maj (enqueteid, codeexploitation, codeinstallationrattachement, idmateriel, idmaterielrattachement, mode) VALUES (9701, 9701, 9701, 9753, 9751, 'c')")
    update("INSERT INTO agri_declarations_chroniques_maj VALUES (9701, 9701, 9752, '2024-03-01', null, 2000, 2), (9701, 9701, 9752, '2024-09-01', null, 2600, 2)")
    val (edition, fileName, year, name) = TestApp.instance[SyntheseEdition].getSynthese(9705)
    assertEquals(("EX9701_synthese_2024.pdf", 2024, "EX9701_synthese_2024"), (fileName, year, name))
    val js = Json.toJson(edition)
    val point = (js \ "link_declarationInstallation" \ 0).get
    assertEquals(Json.arr("PT-9701", "UG1 - Vallée"), fields(point, "codeInstallation", "managementUnitInstallation"))
    val counters = (point \ "link_countingEquipments").as[Seq[JsValue]]
    assertEquals(Seq(("C1", 9751), ("C2", 9751)), counters.map(c => ((c \ "numberCountingEquipment").as[String], (c \ "idPump").as[Int])))
    assertEquals(Json.arr(600, "600", "50"), fields(counters.head, "totalIndexDb", "totalIndex", "assignmentRate"))
    assertEquals(Json.arr("Maïs", "10", "Aspersion", "9 000"),
      fields((point \ "link_uses" \ 0 \ "link_irrigated_uses" \ 0).get, "cultureName", "irrigatedArea", "irrigationMode", "requestedVolume"))
    assertEquals("15 000", (point \ "link_usesRequested" \ 0 \ "totalRequested").as[String])
    assertEquals(Json.arr("PT-9701", "BSS-9701", "C1", "Utilisé", "Maïs", "Aspersion", "12,5", "15 000"),
      fields((js \ "link_points_uses_previ" \ 0).get, "pointCode", "pointNumOuvrage", "pointCodeCounters", "pointSituation",
        "cultureName", "irrigMode", "irrigatedArea", "volumeAsked"))
    assertEquals(Json.arr("PT-9701", "1800", "10", "9 000"),
      fields((js \ "link_points_uses_real" \ 0).get, "pointCode", "firstIndex", "irrigatedArea", "volumeAsked"))
    // C1 read 1 300 m3 in 2023 (1800 - 500); 15 000 m3 requested on one point.
    assertEquals(Json.obj("nbUsages" -> 1, "nbPoints" -> 1, "totalVolumeIndex" -> "1 300", "totalVolumeEstimated" -> "0"), (js \ "link_uses_real_summary" \ 0).get)
    assertEquals(Json.obj("nbUsages" -> 1, "nbPoints" -> 1, "requestedVolume" -> "15 000"), (js \ "link_uses_requested_summary" \ 0).get)
    assertEquals(Json.arr("Jean Martin", "EARL du Moulin"), fields((js \ "link_legalUsers" \ 0).get, "nameLegalUser", "structureName"))
    assertEquals(Seq("Anne Leroy"), (js \ "link_variousUsers").as[Seq[JsValue]].map(u => (u \ "nameVariousUser").as[String]))
  }

  private def lowWaterPeriod(): Unit = {
    def millis(month: Int, day: Int) = new DateTime(2024, month, day, 12, 0, DateTimeZone.getDefault).getMillis
    update(s"INSERT INTO parametres VALUES ('SIEAU', 'lowWaterStartDate', '${millis(6, 1)}'), ('SIEAU', 'lowWaterEndDate', '${millis(8, 31)}')")
  }

  @Test def notificationHasTheLetterAndTheTablesOfTheSurvey(): Unit = {
    lowWaterPeriod()
    update("INSERT INTO cms (id, titre, soustitre, auteur, commentaire, piedpage) VALUES (9701, 'Notification 2024', 'Arrêté n°42', 'DDT', 'Madame, Monsieur', 'Le préfet')")
    update("INSERT INTO agri_tour_eau VALUES (9701, 9701, 9751, 2024, 9701, 'A', 'B', 'A', 'B', 'A', 'B', 'C', 'tour 1')")
    update("INSERT INTO agri_tour_eau_plages VALUES (9701, '8-12/14-18')")
    val (edition, fileName, year) = TestApp.instance[NotifEdition].getNotif(9705)(1L)
    assertEquals(("EX9701_notification_2024.pdf", 2024), (fileName, year))
    val js = Json.toJson(edition)
    assertEquals(Json.arr("DDT", "EARL du Moulin", "Rodez", "Notification 2024", "Le préfet", "Chambre d'agriculture", "EX9701", "Validée",
      "10/04/2024", 9705, "75 %"), fields((js \ "letter").get, "followedBy", "nameUser", "cityUser", "objectSurvey", "managerName",
      "organizationName", "codification", "statusLabel", "updateDate", "authorizationId", "advancement"))
    val survey = (js \ "survey").get
    assertEquals(Json.arr("Arrêté n°42", "entre le 1 juin et le 31 août", "[EX9701] EARL du Moulin", "15/05/2024"),
      fields(survey, "arrestTitle", "lowWaterDate", "irrigator", "authorizationDate"))
    assertEquals(Json.arr("PT-9701", "[9791] Rodez", "12 AB", "Utilisé"),
      fields((survey \ "link_installations" \ 0).get, "codeInstallation", "cityInstallation", "cadastreInstallation", "statusUse"))
    assertEquals(Json.arr("P1", "100%", "C1", "50%"),
      fields((survey \ "link_repartition" \ 0).get, "pumpId", "pumpRepartition", "counterId", "counterRepartition"))
    assertEquals(Json.arr("P1", "PT-9701", "12 000", "6 000", "6 000", "Irrigation", "Maïs", "12,5"),
      fields((survey \ "link_equipments" \ 0).get, "numberUP", "numberPP", "totalVolumeAllowed", "totalVolumeAllowedEtiage",
        "totalVolumeAllowedHorsEtiage", "usages", "cultures", "irrigatedAreaAll"))
    assertEquals(Json.arr("P1", "A", "C", "tour 1"), fields((survey \ "link_waterTurns" \ 0).get, "numberUP", "mondayLevel", "sundayLevel", "comment"))
    assertEquals(Json.arr(Json.obj("hours" -> "8h-12h | 14h-18h")), (survey \ "link_hoursPlages").get)
  }

  @Test def notificationMonthsSpreadTheChosenVolumeOverTheLowWaterPeriodAndTheRest(): Unit = {
    lowWaterPeriod()
    def months(): Seq[String] = {
      val equipment = (Json.toJson(TestApp.instance[NotifEdition].getNotif(9701L, 2024)._1) \ "survey" \ "link_equipments" \ 0).get
      fields(equipment, "jan", "may", "jun", "aug", "sept", "dec").value.map(_.as[String]).toSeq
    }
    // Authorised: 6 000 over June to August, the other 6 000 over the nine other months.
    assertEquals(Seq("667", "667", "2 000", "2 000", "667", "667"), months())
    // Requested: 3 000 over the low-water months, 12 000 over the others; two usages of the point add up.
    update("INSERT INTO agri_enquetes_parametres VALUES (9701, 'volumesInNotification', 'requested')")
    update("""INSERT INTO agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, idusage, anneedemande, anneeencours, surface)
      VALUES (9704, 9701, 9701, 9701, 9702, 2024, false, 1)""")
    update("INSERT INTO agri_prel_volumes (codeinstallation, idexploitation, idusageprevi, anneedemande, volumedemande, volumedemandeetiage) VALUES (9701, 9701, 9704, 2024, 900, 0)")
    assertEquals(Seq("1 433", "1 433", "1 000", "1 000", "1 433", "1 433"), months())
    // Only the usages named in usagesInNotification count.
    update("INSERT INTO agri_enquetes_parametres VALUES (9701, 'usagesInNotification', '9702')")
    assertEquals(Seq("100", "100", "0", "0", "100", "100"), months())
  }
}
