package controllers.fileExport

import domain.edition.installation.EditionInstallation
import domain.edition.installation.links.{EditionAccessCasing, EditionAccessSite, EditionInstallationActionsDoc}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import testutil.TestApp
import testutil.TestApp.update

class InstallationEditionTest {
  private val edition = TestApp.instance[InstallationEdition]
  private val pictures = "https://picture-server.example/api/files/compressPicture/"

  @Before def rows(): Unit = {
    Seq("aep_installations", "lien_installations_info_geo", "lien_installations_intervenants", "lien_installations_acces_site",
      "lien_installations_detenteurs_cles", "lien_installations_acces_ouvrage", "lien_installations_elec_com",
      "lien_installations_securite_personnel").foreach(t => update(s"DELETE FROM $t WHERE codeinstallation IN (9101, 9102)"))
    Seq("campagnes_visites_actions_documents", "campagnes_visites_actions", "cms_reponses_documents", "cms_reponses",
      "campagnes_visites").foreach(t => update(s"DELETE FROM $t WHERE idvisite = 9101"))
    update("DELETE FROM cms_dangers_documents WHERE iddanger IN (9101, 9102)")
    update("DELETE FROM cms_dangers WHERE iddanger IN (9101, 9102)")
    update("DELETE FROM cms_questions WHERE idcms = 9101")
    update("DELETE FROM cms_paragraphes WHERE idcms = 9101")
    update("DELETE FROM campagnes WHERE codecampagne IN (9101, 9102)")
    update("DELETE FROM aep_installations_types WHERE typeinstallation = 9101")
    update("DELETE FROM aep_uge WHERE codeuge IN (9101, 9102)")
    update("DELETE FROM communes WHERE codecommune = '91010'")
    update("DELETE FROM intervenants WHERE codeintervenant IN (9101, 9102)")
    update("DELETE FROM codes_sandre WHERE code IN (0, 9101, 9102) AND (champ LIKE 'VISITES%' OR champ IN ('CAMPAGNES.TYPE', " +
      "'INSTALLATIONS.TYPECLOTURE', 'INSTALLATIONS.ETATEQUIPEMENT', 'INSTALLATIONS.PROTECTIONPERSONNEL', 'INSTALLATIONS.DANGERS', 'EQUIPEMENTS.TYPE_ASST'))")
    update("""INSERT INTO codes_sandre (champ, code, libelle) VALUES ('VISITES.STATUT', 0, 'A faire'), ('VISITES.STATUT', 9101, 'Réalisée'),
      ('CAMPAGNES.TYPE', 9101, 'Visite de forage'), ('INSTALLATIONS.TYPECLOTURE', 9101, 'Grillage'), ('INSTALLATIONS.ETATEQUIPEMENT', 9101, 'Bon'),
      ('INSTALLATIONS.PROTECTIONPERSONNEL', 9101, 'Garde-corps'), ('VISITES_ACTIONS.TYPE_INTERVENTION', 9101, 'Remplacement'),
      ('VISITES_ACTIONS.ECHEANCE', 9101, '1 mois'), ('EQUIPEMENTS.TYPE_ASST', 9101, 'Cadenas'), ('INSTALLATIONS.DANGERS', 9101, 'Chute'),
      ('INSTALLATIONS.DANGERS', 9102, 'Insectes')""")
    update("INSERT INTO aep_installations_types VALUES (9101, 'Forage')")
    update("INSERT INTO aep_uge VALUES (9101, 'UGE-N', 'UGE Nord'), (9102, 'CT-S', 'Centre Sud')")
    update("INSERT INTO communes VALUES ('91010', 'Montpezat')")
    update("INSERT INTO intervenants (codeintervenant, nom) VALUES (9101, 'Régie des eaux'), (9102, 'M. Martin')")
    update("""INSERT INTO aep_installations (codeinstallation, identifiant, nom, typeinstallation, codeuge, codesousuge, codecommune,
      localisation, datecreation) VALUES (9101, 'F-9101', 'Forage des Prés', 9101, 9101, 9102, '91010', 'Chemin des Prés', '15/03/2001')""")
    update("INSERT INTO lien_installations_info_geo VALUES (9101, '0042', 'AB')")
    update("""INSERT INTO lien_installations_intervenants (codeinstallation, codeintervenant, datedebut, datefin)
      VALUES (9101, 9102, '01/01/2010', '31/12/2019'), (9101, 9101, '01/01/2020', null)""")
    update("""INSERT INTO lien_installations_acces_site (codeinstallation, cloture, typecloture, hauteurcloture, etatcloture, portail, boitecles)
      VALUES (9101, true, 9101, 1.8, 9101, false, true)""")
    update("INSERT INTO lien_installations_detenteurs_cles VALUES (9101, 9102)")
    update("INSERT INTO lien_installations_elec_com (codeinstallation, telegestion, modenormal, modedegrade) VALUES (9101, true, false, true)")
    update("INSERT INTO lien_installations_securite_personnel VALUES (9101, 9101, null, 'Sur la dalle')")
    update("INSERT INTO campagnes (codecampagne, nom, typecampagne) VALUES (9101, 'Visites 2024', 9101), (9102, 'Visites 2025', 9101)")
    update("""INSERT INTO campagnes_visites (idvisite, codecampagne, codeinstallation, statut, datevisite, logintechnicien, participants, idcms)
      VALUES (9101, 9101, 9101, 9101, '05/06/2024 10:00', 'jdupont', 'Mairie', 9101)""")
    update("""INSERT INTO campagnes_visites_actions (idvisite, idaction, typeintervention, echeance, datecorrection, typeequipement)
      VALUES (9101, 1, 9101, 9101, '20/06/2024', 9101)""")
    update("INSERT INTO campagnes_visites_actions_documents VALUES (9101, 1, 'cadenas 1.jpg', 'Cadenas'), (9101, 1, 'rapport.pdf', 'Rapport')")
    update("INSERT INTO cms_paragraphes VALUES (9101, 1, 'Abords', 1), (9101, 2, 'Tête de forage', 2)")
    update("""INSERT INTO cms_questions VALUES (9101, 1, 1, 'Clôture en bon état ?', null, 1),
      (9101, 1, 2, 'Etat du portail', 'INSTALLATIONS.ETATEQUIPEMENT', 2), (9101, 2, 3, 'Capot fermé ?', null, 1)""")
    update("""INSERT INTO cms_reponses VALUES (9101, 1, 1, 'no', null, false, 'Grillage percé'), (9101, 1, 2, null, 9101, true, null)""")
    update("INSERT INTO cms_reponses_documents VALUES (9101, 1, 1, 'grillage.jpg', 'Grillage')")
    update("INSERT INTO cms_dangers VALUES (9101, 9101, 1, 1, 9101, 'Chute'), (9102, 9101, 1, null, 9102, 'Guêpes')")
    update("INSERT INTO cms_dangers_documents VALUES (9102, 'nid.jpg', 'Nid')")
  }

  @Test def editsTheVisitOfTheInstallation(): Unit = {
    val (e, targetName) = edition.getExportInstallationVisit(9101, 9101, "admin")
    assertEquals("visite_9101_9101.pdf", targetName)
    assertEquals(Seq(Some("Forage des Prés"), Some("F-9101"), Some("Forage"), Some("UGE Nord"), Some("Centre Sud"), Some("Régie des eaux"),
      Some("Montpezat"), Some("91010"), Some("AB-0042"), Some("15/03/2001")),
      Seq(e.installationName, e.installationNumber, e.installationTypeName, e.operatorName, e.ctName, e.entityName, e.cityName, e.inseeCode,
        e.cadastre, e.startDate))
    assertEquals(Seq(Some("Visites 2024"), Some("Visite de forage"), Some("Réalisée"), Some("05/06/2024"), Some("jdupont"), Some("Mairie")),
      Seq(e.campaignName, e.campaignTypeName, e.editionStatus, e.visitDate, e.technicians, e.participants))
    assertEquals((Some(9101L), Some(9101L), Some(9101L)), (e.campaignCode, e.visitCode, e.campaignTypeCode))
    val action = e.link_actions.get.head
    assertEquals(Seq(Some("Remplacement"), Some("1 mois"), Some("Cadenas"), Some("20/06/2024")),
      Seq(action.interventionTypeName, action.deadline, action.equipmentType, action.correctionDate))
    // the pdf is left out, and the picture's URL has no space
    assertEquals(Some(Seq(EditionInstallationActionsDoc(Some(pictures + "cadenas_1.jpg/taux/0.1"), Some("Cadenas")))), action.docActions)
    val site = e.link_access_site.get.head
    assertEquals(Seq(Some("OUI"), Some("Grillage"), Some("1.8"), Some("Bon"), Some("NON"), Some("OUI"), Some("M. Martin")),
      Seq(site.hasFencing, site.fencingType, site.fencingHeight, site.fencingStatus, site.hasGate, site.hasKeyBox, site.keyBoxOwner))
    assertEquals(Some(Seq(new EditionAccessCasing())), e.link_access_point)
    assertEquals(Some("DEGRADE"), e.link_elec_and_com.get.head.emergencyMode)
    assertEquals((Some("Garde-corps"), Some("NON")), (e.link_security.get.head.protection, e.link_security.get.head.isIntegrated))

    val json = Json.toJson(e)
    assertEquals(e, json.as[EditionInstallation])
    assertEquals("Forage des Prés", (json \ "installationName").as[String])
    assertEquals("Grillage percé", (json \ "link_paragraphs" \ 0 \ "link_questions" \ 0 \ "comment").as[String])
    assertEquals(pictures + "cadenas_1.jpg/taux/0.1", (json \ "link_actions" \ 0 \ "docActions" \ 0 \ "docLink").as[String])
  }

  @Test def paragraphsCarryTheAnswersAndTheDangersOfTheVisit(): Unit = {
    val paragraphs = edition.getExportInstallationVisit(9101, 9101, "admin")._1.link_paragraphs.get
    assertEquals(Seq("Abords (2 Questions - 2 Réponses)", "Autres (1 Dangers)", "Tête de forage (1 Questions - 0 Réponses)"),
      paragraphs.flatMap(_.name))
    val Seq(fence, gate) = paragraphs.head.link_questions.get
    assertEquals(Seq(Some("Non"), None, Some("Non"), Some("Grillage percé"), Some("Chute"), Some("Chute")),
      Seq(fence.answer, fence.state, fence.problem, fence.comment, fence.qualifDanger, fence.commentDanger))
    assertEquals(Some(Seq(EditionInstallationActionsDoc(Some(pictures + "grillage.jpg/taux/0.1"), Some("Grillage")))), fence.link_pictures)
    // a true flag is a problem, a false one is not
    assertEquals((None, Some("Bon"), Some("Oui"), None), (gate.answer, gate.state, gate.problem, gate.qualifDanger))
    val other = paragraphs(1).link_questions.get.head
    assertEquals((Some("Insectes"), Some("Guêpes")), (other.qualifDanger, other.commentDanger))
    assertEquals(Some(Seq(EditionInstallationActionsDoc(Some(pictures + "nid.jpg/taux/0.1"), Some("Nid")))), other.link_pictures)
    val unanswered = paragraphs(2).link_questions.get.head
    assertEquals((Some("Capot fermé ?"), None, None, None), (unanswered.label, unanswered.answer, unanswered.problem, unanswered.link_pictures))
  }

  @Test def withoutAVisitTheEditionIsTheEmptyFormOfTheInstallation(): Unit = {
    update("DELETE FROM lien_installations_acces_site WHERE codeinstallation = 9101")
    val e = edition.getExportInstallationVisit(9102, 9101, "admin")._1
    assertEquals(Seq(Some("A faire"), Some("Visites 2025"), Some("Visite de forage"), Some("Forage des Prés"), None, None, None, Some("")),
      Seq(e.editionStatus, e.campaignName, e.campaignTypeName, e.installationName, e.visitDate, e.technicians, e.startDate, e.property))
    assertEquals((Some(9102L), None, None, None), (e.campaignCode, e.visitCode, e.link_actions, e.link_paragraphs))
    assertEquals(Some(Seq(new EditionAccessSite())), e.link_access_site)
    assertThrows(classOf[Exception], () => edition.getExportInstallationVisit(9101, 9102, "admin"))
  }
}
