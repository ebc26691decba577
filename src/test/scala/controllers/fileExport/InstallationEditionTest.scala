/*
 * Checks that InstallationEdition builds the edition of an installation visit from the rows that
 * EditionRows.installation() writes. getExportInstallationVisit takes two codes and a user, and
 * returns the edition together with the PDF target name. The first argument comes back as
 * campaignCode. The tests read the edition's identity, campaign, action, access, security and
 * paragraph fields, then round-trip it through Play JSON. The last test removes the access-site
 * rows and asks for a campaign without a visit, which should return the empty form of the
 * installation.
 */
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
  /**
   * Expected picture links start with this base, followed by the file name and a "/taux/0.1"
   * suffix.
   */
  private val pictures = "https://picture-server.example/api/files/compressPicture/"

  /**
   * Runs before every test, so all three start from the rows that EditionRows.installation()
   * writes.
   */
  @Before def rows(): Unit = EditionRows.installation()

  @Test def editsTheVisitOfTheInstallation(): Unit = {
    // The target name holds both codes: visite_9101_9101.pdf for the pair 9101, 9101.
    val (e, targetName) = edition.getExportInstallationVisit(9101, 9101, "admin")
    assertEquals("visite_9101_9101.pdf", targetName)
    assertEquals(Seq(Some("Forage des Prés"), Some("F-9101"), Some("Forage"), Some("UGE Nord"), Some("Centre Sud"), Some("Régie des eaux"),
      Some("Montpezat"), Some("91010"), Some("AB-0042"), Some("15/03/2001")),
      Seq(e.installationName, e.installationNumber, e.installationTypeName, e.operatorName, e.ctName, e.entityName, e.cityName, e.inseeCode,
        e.cadastre, e.startDate))
    assertEquals(Seq(Some("Visites 2024"), Some("Visite de forage"), Some("Réalisée"), Some("05/06/2024"), Some("jdupont"), Some("Mairie")),
      Seq(e.campaignName, e.campaignTypeName, e.editionStatus, e.visitDate, e.technicians, e.participants))
    // The fixture gives the campaign, the visit and the campaign type the same code, 9101.
    assertEquals((Some(9101L), Some(9101L), Some(9101L)), (e.campaignCode, e.visitCode, e.campaignTypeCode))
    // Only the first action is checked; get fails if the edition has no actions.
    val action = e.link_actions.get.head
    assertEquals(Seq(Some("Remplacement"), Some("1 mois"), Some("Cadenas"), Some("20/06/2024")),
      Seq(action.interventionTypeName, action.deadline, action.equipmentType, action.correctionDate))
    // the pdf is left out, and the picture's URL has no space
    assertEquals(Some(Seq(EditionInstallationActionsDoc(Some(pictures + "cadenas_1.jpg/taux/0.1"), Some("Cadenas")))), action.docActions)
    val site = e.link_access_site.get.head
    assertEquals(Seq(Some("OUI"), Some("Grillage"), Some("1.8"), Some("Bon"), Some("NON"), Some("OUI"), Some("M. Martin")),
      Seq(site.hasFencing, site.fencingType, site.fencingHeight, site.fencingStatus, site.hasGate, site.hasKeyBox, site.keyBoxOwner))
    // The access point list holds a single casing equal to a default-built one.
    assertEquals(Some(Seq(new EditionAccessCasing())), e.link_access_point)
    assertEquals(Some("DEGRADE"), e.link_elec_and_com.get.head.emergencyMode)
    assertEquals((Some("Garde-corps"), Some("NON")), (e.link_security.get.head.protection, e.link_security.get.head.isIntegrated))

    val json = Json.toJson(e)
    // Reading back the written JSON must give an equal edition, so the JSON writer and reader must
    // agree on every field.
    assertEquals(e, json.as[EditionInstallation])
    assertEquals("Forage des Prés", (json \ "installationName").as[String])
    // The JSON keeps the Scala field names, so nested arrays are reached by the link_paragraphs
    // and link_questions keys.
    assertEquals("Grillage percé", (json \ "link_paragraphs" \ 0 \ "link_questions" \ 0 \ "comment").as[String])
    assertEquals(pictures + "cadenas_1.jpg/taux/0.1", (json \ "link_actions" \ 0 \ "docActions" \ 0 \ "docLink").as[String])
  }

  @Test def paragraphsCarryTheAnswersAndTheDangersOfTheVisit(): Unit = {
    val paragraphs = edition.getExportInstallationVisit(9101, 9101, "admin")._1.link_paragraphs.get
    // Paragraph names carry their counts: "Abords" has 2 questions and 2 answers, "Autres" 1
    // danger, and "Tête de forage" 1 question with no answer.
    assertEquals(Seq("Abords (2 Questions - 2 Réponses)", "Autres (1 Dangers)", "Tête de forage (1 Questions - 0 Réponses)"),
      paragraphs.flatMap(_.name))
    // This pattern requires exactly two questions in the first paragraph; any other count raises a
    // MatchError.
    val Seq(fence, gate) = paragraphs.head.link_questions.get
    // The fence question has no state, but its danger qualification and danger comment are both
    // "Chute".
    assertEquals(Seq(Some("Non"), None, Some("Non"), Some("Grillage percé"), Some("Chute"), Some("Chute")),
      Seq(fence.answer, fence.state, fence.problem, fence.comment, fence.qualifDanger, fence.commentDanger))
    assertEquals(Some(Seq(EditionInstallationActionsDoc(Some(pictures + "grillage.jpg/taux/0.1"), Some("Grillage")))), fence.link_pictures)
    // a true flag is a problem, a false one is not
    assertEquals((None, Some("Bon"), Some("Oui"), None), (gate.answer, gate.state, gate.problem, gate.qualifDanger))
    // The "Autres" paragraph carries its danger as a question with a qualification, a comment and
    // a picture.
    val other = paragraphs(1).link_questions.get.head
    assertEquals((Some("Insectes"), Some("Guêpes")), (other.qualifDanger, other.commentDanger))
    assertEquals(Some(Seq(EditionInstallationActionsDoc(Some(pictures + "nid.jpg/taux/0.1"), Some("Nid")))), other.link_pictures)
    // A question without an answer keeps its label but has no answer, problem or pictures.
    val unanswered = paragraphs(2).link_questions.get.head
    assertEquals((Some("Capot fermé ?"), None, None, None), (unanswered.label, unanswered.answer, unanswered.problem, unanswered.link_pictures))
  }

  @Test def withoutAVisitTheEditionIsTheEmptyFormOfTheInstallation(): Unit = {
    // With no access-site rows, link_access_site falls back to a single empty EditionAccessSite.
    update("DELETE FROM lien_installations_acces_site WHERE codeinstallation = 9101")
    val e = edition.getExportInstallationVisit(9102, 9101, "admin")._1
    // Campaign 9102 has no visit, so the status is "A faire", the visit fields are None, and
    // property is an empty string rather than None.
    assertEquals(Seq(Some("A faire"), Some("Visites 2025"), Some("Visite de forage"), Some("Forage des Prés"), None, None, None, Some("")),
      Seq(e.editionStatus, e.campaignName, e.campaignTypeName, e.installationName, e.visitDate, e.technicians, e.startDate, e.property))
    // Without a visit there is no visit code, and there are no actions or paragraphs.
    assertEquals((Some(9102L), None, None, None), (e.campaignCode, e.visitCode, e.link_actions, e.link_paragraphs))
    assertEquals(Some(Seq(new EditionAccessSite())), e.link_access_site)
    // With the codes swapped there is nothing to build, and the call throws instead of returning
    // an empty edition.
    assertThrows(classOf[Exception], () => edition.getExportInstallationVisit(9101, 9102, "admin"))
  }
}
