/*
 * Holds the shared database setup of the edition tests. Each method first deletes, by fixed ids,
 * every row it is about to write, then inserts a small coherent data set, so a test starts from
 * the same rows whatever ran before. agri builds the declaration, exploitations, point, equipment,
 * indexes, usages and volumes that AgriEditionsTest reads. installation builds an installation
 * with its access, security and operators, one visited campaign with answers, actions, dangers and
 * documents, and one campaign without a visit.
 */
package controllers.fileExport

import testutil.TestApp.update

/** The rows that the editions' tests make: removed, then inserted again. */
object EditionRows {
  /**
   * Every numeric id the agri rows use lies in this range, including survey 9700 named by the 2023
   * usage.
   */
  private val ids = "BETWEEN 9700 AND 9799"

  /** The agri declaration that AgriEditionsTest describes. */
  def agri(): Unit = {
    // Each pair is a table and the column its rows are deleted by; codes_sandre is cleared by code
    // alone, whatever the field.
    Seq("agri_enquetes" -> "id", "agri_declarations" -> "id", "agri_exploitations" -> "codeexploitation",
      "agri_exploitations_points_prelevements" -> "codeexploitation", "agri_exploitations_intervenants" -> "codeexploitation",
      "agri_declarations_pt_prel" -> "enqueteid", "agri_prel_usages_previ" -> "enqueteid", "agri_prel_volumes" -> "idexploitation",
      "agri_declarations_mat_maj" -> "enqueteid", "agri_declarations_chroniques_maj" -> "enqueteid",
      "agri_declarations_intervenants_roles_maj" -> "enqueteid",
      "agri_enquetes_parametres" -> "enqueteid", "agri_repartition_exploitation_materiel" -> "codeexploitation",
      "agri_tour_eau" -> "codeexploitation", "agri_tour_eau_plages" -> "idplage", "intervenants" -> "codeintervenant",
      "intervenants_codifications" -> "codeintervenant", "contacts" -> "codecontact",
      "aep_installations" -> "codeinstallation", "aep_uge" -> "codeuge", "lien_installations_info_geo" -> "codeinstallation",
      "agri_prel" -> "codeinstallation", "mat_divers" -> "id", "mat_divers_situations" -> "id", "mat_divers_types" -> "typedivers",
      "mat_pompes" -> "id", "mat_comptages" -> "codeinstallation", "mat_codifications" -> "id", "mat_chroniques" -> "idmateriel",
      "agri_usages" -> "idusage", "agri_cultures" -> "cid", "agri_usages_modes_irrigation" -> "id", "cms" -> "id",
      "codes_sandre" -> "code"
    ).foreach { case (table, column) => update(s"DELETE FROM $table WHERE $column $ids") }
    // The commune code 9791 is a text value, so it is deleted on its own rather than by the
    // numeric range.
    update("DELETE FROM communes WHERE codecommune = '9791'")
    // With these parameters removed, only the notification tests that call lowWaterPeriod have a
    // low-water period.
    update("DELETE FROM parametres WHERE module = 'SIEAU' AND identifiant IN ('lowWaterStartDate', 'lowWaterEndDate')")

    // COMPTAGE.TYPE 9701 carries the reference VOL, which the counter's type 9702 reaches through
    // mat_divers_types.
    update("""INSERT INTO codes_sandre (champ, code, libelle, codereference) VALUES ('CONTACTS.CIVILITE', 9701, 'Monsieur', null),
      ('PREL_AGRI.NATURE_PRELEVEMENT_ESO', 9701, 'Forage', null), ('DECLARATIONS.STATUT', 9701, 'Validée', null),
      ('COMPTAGE.TYPE', 9701, 'Volumétrique', 'VOL')""")
    update("INSERT INTO communes VALUES ('9791', 'Rodez')")
    // 9701 is the exploitation's manager, with legal representative 9711; 9702, the intervenant
    // the survey names, only has a name and a service.
    update("""INSERT INTO intervenants (codeintervenant, nom, siret, typestructure, codecommune, codepostal, rue, telephone, representantlegal, service)
      VALUES (9701, 'EARL du Moulin', '12345678900012', 2, '9791', '12000', '1 route du Moulin', '0565000000', 9711, null),
             (9702, 'Chambre d''agriculture', null, null, null, null, null, null, null, 'Service eau')""")
    // Codification types 1 and 5 give PAC-042 and AE-77.
    update("INSERT INTO intervenants_codifications (codeintervenant, typecodification, codification) VALUES (9701, 1, 'PAC-042'), (9701, 5, 'AE-77')")
    // 9711 is the legal representative, 9712 the point's owner and 9713 another contact of the
    // exploitation.
    update("""INSERT INTO contacts (codecontact, nom, civilite, datenaissance, codecommune) VALUES (9711, 'Jean Martin', 9701, '1970-03-02', '9791'),
      (9712, 'Paul Durand', null, null, null), (9713, 'Anne Leroy', null, null, null)""")
    // The survey's year 2024 is the editions' year, and idcms 9701 selects the texts of the
    // notification letter.
    update("""INSERT INTO agri_enquetes (id, libelle, annee, typeenquete, datefin, codeintervenant, idcms, datearrete)
      VALUES (9701, 'Enquête 2024', 2024, 1, '2024-03-31', 9702, 9701, '2024-05-15')""")
    // EX9702 and EX9703 only exist to share the point.
    update("INSERT INTO agri_exploitations (codeexploitation, codification, codegestionnaire) VALUES (9701, 'EX9701', 9701), (9702, 'EX9702', null), (9703, 'EX9703', null)")
    // 9711 is linked with type -1 and 9713 with type 2, the role the synthesis test changes to 3.
    update("INSERT INTO agri_exploitations_intervenants (codeexploitation, codecontact, typeintervenant) VALUES (9701, 9711, -1), (9701, 9713, 2)")
    // statut 9701 is the Validée code; datemaj becomes the letter's update date.
    update("""INSERT INTO agri_declarations (id, codeexploitation, enqueteid, derniereetape, statut, datemaj)
      VALUES (9705, 9701, 9701, 3, 9701, '2024-04-10')""")
    // codeproprietaire 9712 and codeuge 9701 tie the point to its owner and to its management
    // unit.
    update("""INSERT INTO aep_installations (codeinstallation, identifiant, nom, designation, codecommune, codeproprietaire, localisation, codeuge)
      VALUES (9701, 'PT-9701', 'Forage du Moulin', 'Forage du Moulin', '9791', 9712, 'Le Moulin', 9701)""")
    update("INSERT INTO aep_uge (codeuge, identifiant, nom) VALUES (9701, 'UG1', 'Vallée')")
    update("INSERT INTO lien_installations_info_geo VALUES (9701, '12', 'AB')")
    update("INSERT INTO agri_prel (codeinstallation, codesandre, typeprelevement, natureprelevement) VALUES (9701, 'BSS-9701', 1, 9701)")
    // EX9703's link ended on 2023-06-30, so it is not counted as sharing the point.
    update("""INSERT INTO agri_exploitations_points_prelevements (codeinstallation, codeexploitation, datedebut, datefin, codeetat)
      VALUES (9701, 9701, null, null, 1), (9701, 9702, null, null, 1), (9701, 9703, '2020-01-01', '2023-06-30', 1)""")
    update("INSERT INTO agri_declarations_pt_prel VALUES (9701, 9701, 9701, 1)")
    // P1 on the point, C1 on P1; C1's index: 500 in 2022, 1000 in June, 1500 in August, 1800 in September 2023.
    update("INSERT INTO mat_divers_types (typedivers, libelle, champsandre, codesandre) VALUES (9702, 'Compteur', 'COMPTAGE.TYPE', 9701)")
    update("""INSERT INTO mat_divers (id, code, type, noserie) VALUES (9751, 'P1', null, null), (9752, 'C1', 9702, 'SN-1')""")
    // P1 sits on the point with site type 7, and C1 sits on P1 with site type 8.
    update("""INSERT INTO mat_divers_situations (id, codesite, typesite, datesituation) VALUES (9751, 9701, 7, '2020-01-01'), (9752, 9751, 8, '2020-01-01')""")
    // 10.05 and 10 become the pump's maxFlow and usingFlow.
    update("INSERT INTO mat_pompes VALUES (9751, null, 10.05, 10)")
    update("INSERT INTO mat_comptages (codeinstallation, coefflecture, marque) VALUES (9752, 1, 'Sensus')")
    update("INSERT INTO mat_codifications (id, referenceinterne, typecodification, typesite) VALUES (9752, 'AE-C1', 1, 5)")
    // 500, dated 2022, is the previous year's last index; 1800 - 500 gives the 1 300 read in 2023.
    update("""INSERT INTO mat_chroniques (idmateriel, datemesure, mesure, typemesure) VALUES (9752, '2022-10-01', 500, 2),
      (9752, '2023-06-15', 1000, 2), (9752, '2023-08-15', 1500, 2), (9752, '2023-09-15', 1800, 2)""")
    // P1 takes 100 of the exploitation and C1 takes 50 of P1.
    update("INSERT INTO agri_repartition_exploitation_materiel VALUES (9701, 1, 9701, 9751, 100), (9701, 2, 9751, 9752, 50)")
    // Usages: 9701 requested for 2024, 9702 real of the current year; 9703 the usage of 2023, with its authorised volumes.
    update("INSERT INTO agri_usages (idusage, description, isculture, categorie) VALUES (9701, 'Irrigation', true, 1)")
    update("INSERT INTO agri_cultures (cid, libelle) VALUES (9701, 'Maïs')")
    update("INSERT INTO agri_usages_modes_irrigation (id, libelle) VALUES (9701, 'Aspersion')")
    // anneeencours true marks 9702 as the real usage. The 2023 row sits on survey 9700, which has
    // no agri_enquetes row here.
    update("""INSERT INTO agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, idusage, anneedemande, anneeencours,
      surface, volumedemandeannuel, idculture, modeirrigation) VALUES (9701, 9701, 9701, 9701, 9701, 2024, false, 12.5, 15000, 9701, 9701),
      (9702, 9701, 9701, 9701, 9701, 2024, true, 10, 9000, 9701, 9701), (9703, 9701, 9701, 9700, 9701, 2023, false, 11, 14000, 9701, 9701)""")
    // The 2023 volumes give the empty declaration's 11 000 and 5 000. The 2024 volumes give 12 000
    // authorised, 6 000 of them in low water, and 15 000 requested, 3 000 of them in low water.
    update("""INSERT INTO agri_prel_volumes (codeinstallation, idexploitation, idusageprevi, anneedemande, debitautorisation, volumeautorise,
      volumeautorisetiage, volumedemande, volumedemandeetiage) VALUES (9701, 9701, 9703, 2023, 20, 11000, 5000, null, null),
      (9701, 9701, 9701, 2024, 20, 12000, 6000, 15000, 3000)""")
  }

  /** Installation 9101, its visit of campaign 9101 and campaign 9102 without a visit. */
  def installation(): Unit = {
    // Both installations are cleared from every link table, though only 9101 is inserted.
    Seq("aep_installations", "lien_installations_info_geo", "lien_installations_intervenants", "lien_installations_acces_site",
      "lien_installations_detenteurs_cles", "lien_installations_acces_ouvrage", "lien_installations_elec_com",
      "lien_installations_securite_personnel").foreach(t => update(s"DELETE FROM $t WHERE codeinstallation IN (9101, 9102)"))
    // The rows that name a visit, its actions or its answers are deleted before campagnes_visites
    // itself.
    Seq("campagnes_visites_actions_documents", "campagnes_visites_actions", "cms_reponses_documents", "cms_reponses",
      "campagnes_visites").foreach(t => update(s"DELETE FROM $t WHERE idvisite = 9101"))
    // A danger's documents are deleted before the danger.
    update("DELETE FROM cms_dangers_documents WHERE iddanger IN (9101, 9102)")
    update("DELETE FROM cms_dangers WHERE iddanger IN (9101, 9102)")
    update("DELETE FROM cms_questions WHERE idcms = 9101")
    update("DELETE FROM cms_paragraphes WHERE idcms = 9101")
    update("DELETE FROM campagnes WHERE codecampagne IN (9101, 9102)")
    update("DELETE FROM aep_installations_types WHERE typeinstallation = 9101")
    update("DELETE FROM aep_uge WHERE codeuge IN (9101, 9102)")
    update("DELETE FROM communes WHERE codecommune = '91010'")
    update("DELETE FROM intervenants WHERE codeintervenant IN (9101, 9102)")
    // Only these fields are cleared, so codes 0, 9101 and 9102 of other fields stay.
    update("DELETE FROM codes_sandre WHERE code IN (0, 9101, 9102) AND (champ LIKE 'VISITES%' OR champ IN ('CAMPAGNES.TYPE', " +
      "'INSTALLATIONS.TYPECLOTURE', 'INSTALLATIONS.ETATEQUIPEMENT', 'INSTALLATIONS.PROTECTIONPERSONNEL', 'INSTALLATIONS.DANGERS', 'EQUIPEMENTS.TYPE_ASST'))")
    // Status 0 is named A faire and 9101 Réalisée; the visit below uses 9101.
    update("""INSERT INTO codes_sandre (champ, code, libelle) VALUES ('VISITES.STATUT', 0, 'A faire'), ('VISITES.STATUT', 9101, 'Réalisée'),
      ('CAMPAGNES.TYPE', 9101, 'Visite de forage'), ('INSTALLATIONS.TYPECLOTURE', 9101, 'Grillage'), ('INSTALLATIONS.ETATEQUIPEMENT', 9101, 'Bon'),
      ('INSTALLATIONS.PROTECTIONPERSONNEL', 9101, 'Garde-corps'), ('VISITES_ACTIONS.TYPE_INTERVENTION', 9101, 'Remplacement'),
      ('VISITES_ACTIONS.ECHEANCE', 9101, '1 mois'), ('EQUIPEMENTS.TYPE_ASST', 9101, 'Cadenas'), ('INSTALLATIONS.DANGERS', 9101, 'Chute'),
      ('INSTALLATIONS.DANGERS', 9102, 'Insectes')""")
    update("INSERT INTO aep_installations_types VALUES (9101, 'Forage')")
    // 9101 becomes the installation's codeuge and 9102 its codesousuge.
    update("INSERT INTO aep_uge VALUES (9101, 'UGE-N', 'UGE Nord'), (9102, 'CT-S', 'Centre Sud')")
    update("INSERT INTO communes VALUES ('91010', 'Montpezat')")
    update("INSERT INTO intervenants (codeintervenant, nom) VALUES (9101, 'Régie des eaux'), (9102, 'M. Martin')")
    // datecreation is written in day/month/year form.
    update("""INSERT INTO aep_installations (codeinstallation, identifiant, nom, typeinstallation, codeuge, codesousuge, codecommune,
      localisation, datecreation) VALUES (9101, 'F-9101', 'Forage des Prés', 9101, 9101, 9102, '91010', 'Chemin des Prés', '15/03/2001')""")
    update("INSERT INTO lien_installations_info_geo VALUES (9101, '0042', 'AB')")
    // 9102 ran the installation from 2010 to 2019, and 9101 has run it since 2020 with no end
    // date.
    update("""INSERT INTO lien_installations_intervenants (codeinstallation, codeintervenant, datedebut, datefin)
      VALUES (9101, 9102, '01/01/2010', '31/12/2019'), (9101, 9101, '01/01/2020', null)""")
    // Fence type 9101 and fence state 9101 point to Grillage and Bon.
    update("""INSERT INTO lien_installations_acces_site (codeinstallation, cloture, typecloture, hauteurcloture, etatcloture, portail, boitecles)
      VALUES (9101, true, 9101, 1.8, 9101, false, true)""")
    update("INSERT INTO lien_installations_detenteurs_cles VALUES (9101, 9102)")
    update("INSERT INTO lien_installations_elec_com (codeinstallation, telegestion, modenormal, modedegrade) VALUES (9101, true, false, true)")
    update("INSERT INTO lien_installations_securite_personnel VALUES (9101, 9101, null, 'Sur la dalle')")
    update("INSERT INTO campagnes (codecampagne, nom, typecampagne) VALUES (9101, 'Visites 2024', 9101), (9102, 'Visites 2025', 9101)")
    // Visit 9101 of campaign 9101 has status 9101 and uses questionnaire 9101; campaign 9102 gets
    // no visit.
    update("""INSERT INTO campagnes_visites (idvisite, codecampagne, codeinstallation, statut, datevisite, logintechnicien, participants, idcms)
      VALUES (9101, 9101, 9101, 9101, '05/06/2024 10:00', 'jdupont', 'Mairie', 9101)""")
    // Action 1 uses intervention type 9101, deadline 9101 and equipment type 9101.
    update("""INSERT INTO campagnes_visites_actions (idvisite, idaction, typeintervention, echeance, datecorrection, typeequipement)
      VALUES (9101, 1, 9101, 9101, '20/06/2024', 9101)""")
    // Action 1 gets two documents, an image and a PDF.
    update("INSERT INTO campagnes_visites_actions_documents VALUES (9101, 1, 'cadenas 1.jpg', 'Cadenas'), (9101, 1, 'rapport.pdf', 'Rapport')")
    update("INSERT INTO cms_paragraphes VALUES (9101, 1, 'Abords', 1), (9101, 2, 'Tête de forage', 2)")
    // Paragraph 1 has two questions, the second answered from the INSTALLATIONS.ETATEQUIPEMENT
    // codes; paragraph 2 holds question 3.
    update("""INSERT INTO cms_questions VALUES (9101, 1, 1, 'Clôture en bon état ?', null, 1),
      (9101, 1, 2, 'Etat du portail', 'INSTALLATIONS.ETATEQUIPEMENT', 2), (9101, 2, 3, 'Capot fermé ?', null, 1)""")
    // Only questions 1 and 2 are answered; question 3 has no row.
    update("""INSERT INTO cms_reponses VALUES (9101, 1, 1, 'no', null, false, 'Grillage percé'), (9101, 1, 2, null, 9101, true, null)""")
    update("INSERT INTO cms_reponses_documents VALUES (9101, 1, 1, 'grillage.jpg', 'Grillage')")
    update("INSERT INTO cms_dangers VALUES (9101, 9101, 1, 1, 9101, 'Chute'), (9102, 9101, 1, null, 9102, 'Guêpes')")
    // Only danger 9102 gets a document.
    update("INSERT INTO cms_dangers_documents VALUES (9102, 'nid.jpg', 'Nid')")
  }
}
