-- Stand-in for the maker's library, written from this project's calls.
-- Tables that only the stand-ins in stubs/ read; the tables of the service's own SQL are in conf/schema.sql.

-- PARs (agri_pars): their surveys, scenarios, rules, and the volumes that each scenario attributes to a point.
CREATE TABLE IF NOT EXISTS agri_pars_enquetes (
  idpar bigint NOT NULL,
  idenquete bigint NOT NULL,
  PRIMARY KEY (idpar, idenquete)
);

CREATE TABLE IF NOT EXISTS agri_pars_scenarios (
  id serial PRIMARY KEY,
  idpar bigint NOT NULL,
  codeuge integer,
  statut integer
);

CREATE TABLE IF NOT EXISTS agri_pars_regles (
  id serial PRIMARY KEY,
  typeregle varchar NOT NULL
);

CREATE TABLE IF NOT EXISTS agri_pars_scenarios_regles (
  idscenario bigint NOT NULL,
  idregle bigint NOT NULL,
  PRIMARY KEY (idscenario, idregle)
);

CREATE TABLE IF NOT EXISTS agri_pars_scenarios_resultats (
  idscenario bigint NOT NULL,
  codeexploitation bigint NOT NULL,
  codeinstallation bigint NOT NULL,
  volumeimpacte double precision,
  volumeimpacteetiage double precision,
  volumeimpactehorsetiage double precision,
  PRIMARY KEY (idscenario, codeexploitation, codeinstallation)
);

CREATE TABLE IF NOT EXISTS agri_cultures_ventilations (
  id serial PRIMARY KEY
);

-- Dramebex referential (the crops are agri_cultures, in conf/schema.sql): zones, driving modes, indicators, rotation rules.
CREATE TABLE IF NOT EXISTS zones (
  id integer PRIMARY KEY,
  nom varchar,
  referentiel boolean,
  usermaj varchar,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS modes_conduites (
  id integer PRIMARY KEY,
  nom varchar,
  parent integer,
  referentiel boolean,
  usermaj varchar,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS indicateurs (
  id integer PRIMARY KEY,
  nom varchar,
  referentiel boolean,
  usermaj varchar,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS regles_rotation_eco (
  id integer PRIMARY KEY,
  ensemble boolean,
  typeculture integer,
  toutescultures boolean,
  min integer,
  max integer
);

CREATE TABLE IF NOT EXISTS regles_rotation_ab (
  id integer PRIMARY KEY,
  ensemble boolean,
  typeculture integer,
  toutescultures boolean,
  min integer,
  max integer
);

-- Dramebex territories: their zones, crops, driving modes and users, their crop rotation (assolement),
-- their matrices of indicator values, and the scenarios computed on a matrix.
CREATE TABLE IF NOT EXISTS territoires_zones (
  tid integer NOT NULL,
  zid integer
);

CREATE TABLE IF NOT EXISTS territoires_cultures (
  tid integer NOT NULL,
  cid integer
);

CREATE TABLE IF NOT EXISTS territoires_conduites (
  tid integer NOT NULL,
  mcid integer
);

CREATE TABLE IF NOT EXISTS territoires_utilisateurs (
  tid integer NOT NULL,
  login varchar
);

CREATE TABLE IF NOT EXISTS territoires_assolements (
  tid integer NOT NULL,
  zid integer,
  cid integer,
  mcid integer,
  surface double precision
);

CREATE TABLE IF NOT EXISTS matrices (
  mid integer PRIMARY KEY,
  tid integer NOT NULL
);

CREATE TABLE IF NOT EXISTS matrices_indicateurs (
  mid integer NOT NULL,
  iid integer NOT NULL
);

CREATE TABLE IF NOT EXISTS matrices_indicateurs_valeurs (
  mid integer NOT NULL,
  iid integer NOT NULL,
  zid integer NOT NULL,
  cid integer NOT NULL,
  mcid integer NOT NULL,
  valeur double precision
);

CREATE TABLE IF NOT EXISTS scenarios (
  id integer PRIMARY KEY,
  mid integer NOT NULL,
  nom varchar,
  description varchar,
  typescenario integer,
  scref integer,
  iiddirection integer,
  direction integer,
  respect boolean
);

-- typevaleur -4 holds the surface of a zone, crop and driving mode.
CREATE TABLE IF NOT EXISTS scenarios_resultats (
  scid integer NOT NULL,
  zid integer NOT NULL,
  cid integer NOT NULL,
  mcid integer NOT NULL,
  typevaleur integer NOT NULL,
  surface double precision NOT NULL
);

CREATE TABLE IF NOT EXISTS scenarios_objectifs (
  id integer PRIMARY KEY,
  scid integer NOT NULL,
  categorie integer,
  actif boolean,
  mode integer,
  valeur1 double precision,
  valeur2 double precision,
  description varchar
);

-- typeref: zid/cid/mcid (what the objective's indicator is on), ofZid/ofCid/ofMCid (what the constraint is on).
CREATE TABLE IF NOT EXISTS scenarios_objectifs_refs (
  idobjectif integer NOT NULL,
  typeref varchar NOT NULL,
  refid integer NOT NULL
);

-- typeregle: 'ECO' (Eco+) or 'AB'.
CREATE TABLE IF NOT EXISTS scenarios_regles_rotation (
  id integer NOT NULL,
  scid integer NOT NULL,
  typeregle varchar NOT NULL,
  ensemble boolean,
  typeculture integer,
  cultures integer[] NOT NULL DEFAULT '{}',
  min integer,
  max integer
);

-- Catchment settings (CatchmentDao.getCatchmentParam): a user's row, else the common one (login NULL).
CREATE TABLE IF NOT EXISTS aep_captages_parametrage (
  login varchar UNIQUE,
  seuilnitrates double precision,
  seuilpesticides1 double precision,
  seuilpesticides2 double precision,
  seuilspecifique varchar,
  methodecalcul varchar,
  methodelq integer,
  valeurlq double precision,
  pesticides varchar[],
  sommepesticides varchar[],
  producteursexclus integer[]
);

-- Threshold lists: each parameter's values (ThresholdDao.findParameterThresholds).
CREATE TABLE IF NOT EXISTS seuils_parametres (
  codeseuil integer NOT NULL,
  codeparametre varchar NOT NULL,
  seuil1 double precision,
  seuil2 double precision,
  seuil3 double precision,
  seuil4 double precision,
  codeunite varchar,
  PRIMARY KEY (codeseuil, codeparametre)
);

CREATE TABLE IF NOT EXISTS departements (
  code varchar PRIMARY KEY,
  nom varchar
);

-- The users' habilitations (UserHabilitationDao) and the stations that they are given, by station type name (UserStationDao).
CREATE TABLE IF NOT EXISTS utilisateurs_habilitations (
  login varchar NOT NULL,
  habilitation varchar NOT NULL,
  PRIMARY KEY (login, habilitation)
);

CREATE TABLE IF NOT EXISTS utilisateurs_stations (
  login varchar NOT NULL,
  typestation varchar NOT NULL,
  codestation varchar NOT NULL,
  PRIMARY KEY (login, typestation, codestation)
);

-- Installation links that the maker's InstallationDao.getWithLinks reads: site access, key holders, access to the work,
-- electricity and communications, staff safety (codes are codes_sandre codes).
CREATE TABLE IF NOT EXISTS lien_installations_acces_site (
  codeinstallation integer NOT NULL,
  cloture boolean,
  typecloture integer,
  hauteurcloture double precision,
  etatcloture integer,
  portail boolean,
  typeportail integer,
  etatportail integer,
  panneaurestriction boolean,
  etatpanneau integer,
  boitecles boolean,
  typecles integer,
  etatboitecles integer,
  marquefermeture varchar,
  modelefermeture varchar
);

CREATE TABLE IF NOT EXISTS lien_installations_detenteurs_cles (
  codeinstallation integer NOT NULL,
  codeintervenant integer
);

CREATE TABLE IF NOT EXISTS lien_installations_acces_ouvrage (
  codeinstallation integer NOT NULL,
  accesverrouille boolean,
  clesdifferentes boolean,
  typefermeture integer,
  marquefermeture varchar,
  modelefermeture varchar,
  description varchar
);

CREATE TABLE IF NOT EXISTS lien_installations_elec_com (
  codeinstallation integer NOT NULL,
  telegestion boolean,
  descriptiontelegestion varchar,
  supervision boolean,
  descriptionsupervision varchar,
  modecommunication integer,
  transformateur integer,
  dispositifsecours integer,
  modenormal boolean,
  modedegrade boolean,
  prerequisinstallation boolean,
  espacedisponible boolean,
  longueurcable double precision,
  demarreur boolean,
  variateur boolean
);

CREATE TABLE IF NOT EXISTS lien_installations_securite_personnel (
  codeinstallation integer NOT NULL,
  code integer,
  integre boolean,
  commentaire varchar
);

-- Campaign visits of installations (the maker's CampaignDao.getVisitWithLinks): the visit, its actions and their
-- documents; idcms is the survey (CMS) that the visit fills in.
CREATE TABLE IF NOT EXISTS campagnes_visites (
  idvisite serial PRIMARY KEY,
  codecampagne integer NOT NULL,
  codeinstallation integer NOT NULL,
  statut integer,
  datevisite timestamp,
  logintechnicien varchar,
  autrestechniciens varchar,
  participants varchar,
  commentaire varchar,
  idcms integer
);

CREATE TABLE IF NOT EXISTS campagnes_visites_actions (
  idvisite integer NOT NULL,
  idaction integer NOT NULL,
  secteur integer,
  typeintervention integer,
  responsabilite integer,
  echeance integer,
  commentaire varchar,
  categorie integer,
  risque integer,
  datecorrection timestamp,
  commentairecorrection varchar,
  typeequipement integer,
  PRIMARY KEY (idvisite, idaction)
);

CREATE TABLE IF NOT EXISTS campagnes_visites_actions_documents (
  idvisite integer NOT NULL,
  idaction integer NOT NULL,
  nomdocument varchar,
  description varchar
);

-- Surveys (the maker's CmsDao.getParagraphsWithLinks): the paragraphs and questions of a CMS, and a visit's answers and
-- dangers with their documents.
CREATE TABLE IF NOT EXISTS cms_paragraphes (
  idcms integer NOT NULL,
  idparagraphe integer NOT NULL,
  description varchar,
  ordre integer,
  PRIMARY KEY (idcms, idparagraphe)
);

CREATE TABLE IF NOT EXISTS cms_questions (
  idcms integer NOT NULL,
  idparagraphe integer NOT NULL,
  idquestion integer NOT NULL,
  description varchar,
  champsandre varchar,
  ordre integer,
  PRIMARY KEY (idcms, idparagraphe, idquestion)
);

CREATE TABLE IF NOT EXISTS cms_reponses (
  idvisite integer NOT NULL,
  idparagraphe integer NOT NULL,
  idquestion integer NOT NULL,
  reponsechoix varchar,
  reponsenombre bigint,
  reponsebooleen boolean,
  reponsetexte varchar,
  PRIMARY KEY (idvisite, idparagraphe, idquestion)
);

CREATE TABLE IF NOT EXISTS cms_reponses_documents (
  idvisite integer NOT NULL,
  idparagraphe integer NOT NULL,
  idquestion integer NOT NULL,
  nomdocument varchar,
  description varchar
);

CREATE TABLE IF NOT EXISTS cms_dangers (
  iddanger serial PRIMARY KEY,
  idvisite integer NOT NULL,
  idparagraphe integer,
  idquestion integer,
  situation integer,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS cms_dangers_documents (
  iddanger integer NOT NULL,
  nomdocument varchar,
  description varchar
);

-- ALNEBEX campaigns (CampaignDao): the request type of a campaign (TypeDemande of COM_LABO: 1 samples, 2 analyses, 3 both),
-- and the support, place of analysis (1: in situ), fraction and unit of each of its parameters (campagnes_parametres).
CREATE TABLE IF NOT EXISTS campagnes_alnebex (
  codecampagne integer PRIMARY KEY,
  typedemande varchar
);

CREATE TABLE IF NOT EXISTS campagnes_parametres_alnebex (
  codecampagne integer NOT NULL,
  codeparametre varchar NOT NULL,
  codesupport varchar NOT NULL,
  codelieu varchar,
  codefraction varchar,
  codeunite varchar,
  PRIMARY KEY (codecampagne, codeparametre, codesupport)
);

-- Columns that only the stand-ins read, on tables of the service's own SQL (conf/schema.sql).
ALTER TABLE codes_sandre ADD COLUMN IF NOT EXISTS statut integer;
ALTER TABLE contacts ADD COLUMN IF NOT EXISTS civilite integer;
ALTER TABLE intervenants ADD COLUMN IF NOT EXISTS service varchar, ADD COLUMN IF NOT EXISTS representantlegal integer;
ALTER TABLE agri_enquetes ADD COLUMN IF NOT EXISTS codeintervenant integer, ADD COLUMN IF NOT EXISTS idcms bigint,
  ADD COLUMN IF NOT EXISTS datearrete timestamp;
ALTER TABLE agri_declarations ADD COLUMN IF NOT EXISTS statut integer, ADD COLUMN IF NOT EXISTS datemaj timestamp,
  ADD COLUMN IF NOT EXISTS loginmaj varchar;
ALTER TABLE mat_divers ADD COLUMN IF NOT EXISTS nom varchar, ADD COLUMN IF NOT EXISTS location boolean,
  ADD COLUMN IF NOT EXISTS datemaj timestamp;
ALTER TABLE mat_divers_types ADD COLUMN IF NOT EXISTS champsandre varchar, ADD COLUMN IF NOT EXISTS codesandre integer;
ALTER TABLE mat_comptages ADD COLUMN IF NOT EXISTS impossibiliteprouvee boolean, ADD COLUMN IF NOT EXISTS datedecisionagence timestamp;
ALTER TABLE agri_prel ADD COLUMN IF NOT EXISTS loginmaj varchar, ADD COLUMN IF NOT EXISTS datemaj timestamp;
ALTER TABLE agri_prel_ouvrages ADD COLUMN IF NOT EXISTS identifiant varchar, ADD COLUMN IF NOT EXISTS commentaire varchar;
ALTER TABLE agri_prel_reservoirs ADD COLUMN IF NOT EXISTS idretenue bigint;
ALTER TABLE agri_usages ADD COLUMN IF NOT EXISTS categorie integer;
ALTER TABLE agri_declarations_intervenants_installations_maj ADD COLUMN IF NOT EXISTS codeintervenant integer,
  ADD COLUMN IF NOT EXISTS mode varchar, ADD COLUMN IF NOT EXISTS codetemp boolean;
ALTER TABLE agri_declarations_mat_maj ADD COLUMN IF NOT EXISTS enqueteid bigint, ADD COLUMN IF NOT EXISTS codeexploitation integer,
  ADD COLUMN IF NOT EXISTS idmateriel integer, ADD COLUMN IF NOT EXISTS idmaterielrattachement integer,
  ADD COLUMN IF NOT EXISTS mode varchar;

-- The filling periods of the tanks (agri_prel_reservoirs.idretenue).
CREATE TABLE IF NOT EXISTS agri_prel_reservoirs_periodes (
  idretenue bigint NOT NULL,
  idperiode integer,
  idnbperiode integer,
  loginmaj varchar,
  datemaj timestamp
);

-- The periods of the usages (agri_prel_usages_previ.idusageprevi).
CREATE TABLE IF NOT EXISTS agri_prel_usages_previ_periodes (
  idusageprevi bigint NOT NULL,
  idperiode integer,
  idnbperiode integer
);

-- What a declaration (survey and exploitation) changes: the works and tanks of its points, the pumps and counters, the
-- readings it gives.
CREATE TABLE IF NOT EXISTS agri_declarations_ouvrages_maj (
  enqueteid bigint NOT NULL,
  codeexploitation integer NOT NULL,
  codeinstallation integer NOT NULL,
  teteprotection boolean,
  cimentation boolean,
  margellebeton boolean,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS agri_declarations_reservoirs_maj (
  enqueteid bigint NOT NULL,
  codeexploitation integer NOT NULL,
  codeinstallation integer NOT NULL,
  idretenue bigint,
  typereservoir integer,
  capacite double precision,
  moderemplissage integer,
  typeremplissage integer,
  perioderemplissage integer,
  debitreprise double precision,
  debitreserve double precision,
  retenuepartagee boolean,
  pourcentageutilisation double precision,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS agri_declarations_reservoirs_periodes_maj (
  idretenue bigint NOT NULL,
  enqueteid bigint NOT NULL,
  idperiode integer,
  idnbperiode integer,
  loginmaj varchar,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS agri_declarations_pompes_maj (
  enqueteid bigint NOT NULL,
  codeexploitation integer NOT NULL,
  idmateriel integer NOT NULL,
  typepompe integer,
  typemateriel integer,
  codemobilite integer,
  debitmaxi double precision,
  debitfonctionnement double precision,
  location boolean,
  partage boolean,
  tauxaffectation double precision,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS agri_declarations_compteurs_maj (
  enqueteid bigint NOT NULL,
  codeexploitation integer NOT NULL,
  idmateriel integer NOT NULL,
  noserie varchar,
  typemateriel integer,
  marque varchar,
  coefflecture double precision,
  datepose timestamp,
  daterevision timestamp,
  commentaire varchar,
  partage boolean
);

CREATE TABLE IF NOT EXISTS agri_declarations_chroniques_maj (
  enqueteid bigint NOT NULL,
  codeexploitation integer NOT NULL,
  idmateriel integer NOT NULL,
  datemesure timestamp,
  datefin timestamp,
  mesure double precision,
  typemesure integer NOT NULL
);

-- Threshold lists (ThresholdDao.get); their parameters' values are in seuils_parametres.
CREATE TABLE IF NOT EXISTS seuils (
  codeseuil integer PRIMARY KEY,
  nom varchar NOT NULL
);

-- The qualitometers' columns that only the stand-ins read (QualitometerDao): river, FR type and qualitometer type.
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS riviere varchar, ADD COLUMN IF NOT EXISTS typefr double precision,
  ADD COLUMN IF NOT EXISTS typequalitometre double precision;

-- The indices measured at the qualitometers (IndicesDao.searchIndices).
CREATE TABLE IF NOT EXISTS qualitometres_indices (
  codequalitometre integer NOT NULL,
  codeparametre varchar NOT NULL,
  datedebut timestamp,
  resultat double precision,
  codeunite varchar,
  codemethode varchar,
  codesupport varchar,
  codefraction varchar,
  codelabo integer,
  codeproducteur integer,
  statut varchar,
  qualification varchar
);

-- The states (etats) and the states assessed at the qualitometers (QualityStateDao).
CREATE TABLE IF NOT EXISTS etats (
  codeetat integer PRIMARY KEY,
  nom varchar
);

CREATE TABLE IF NOT EXISTS qualitometres_etats (
  codequalitometre integer NOT NULL,
  codeetat integer NOT NULL,
  datedebut timestamp,
  valeur double precision,
  commentaire varchar
);

-- Station links that the project's SQL doesn't name (PiezometerDaeau, QualitometerDao, InstallationBoreholeDao, StationLandmarkDao):
-- each row is a station's, by its type (StationTypeUtil.StationTypeCode: 1 piezometer, 3 qualitometer, 7 installation) and id.
CREATE TABLE IF NOT EXISTS stations_lithologies (
  typestation integer NOT NULL,
  idstation integer NOT NULL,
  codelithologie integer
);

CREATE TABLE IF NOT EXISTS stations_ouvrages (
  typestation integer NOT NULL,
  idstation integer NOT NULL,
  typeouvrage varchar,
  typecapteur varchar,
  telephone varchar,
  numeroserie varchar,
  profondeur double precision,
  profondeurcapteur double precision,
  diametreinterne double precision,
  diametreexterne double precision,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS stations_tubages (
  typestation integer NOT NULL,
  idstation integer NOT NULL,
  profdebut double precision,
  proffin double precision,
  toitaquifere double precision,
  fondaquifere double precision,
  codeaquifere integer,
  crepine boolean
);

CREATE TABLE IF NOT EXISTS stations_reperes (
  typestation integer NOT NULL,
  idstation integer NOT NULL,
  datedebut timestamp,
  datefin timestamp,
  hauteur double precision,
  origine integer
);

CREATE TABLE IF NOT EXISTS stations_accessibilites (
  typestation integer NOT NULL,
  idstation integer NOT NULL,
  datedebut timestamp,
  description varchar,
  codecondition integer
);

CREATE TABLE IF NOT EXISTS stations_amenagements (
  typestation integer NOT NULL,
  idstation integer NOT NULL,
  datedebut timestamp,
  datefin timestamp,
  descriptif varchar,
  valeur double precision,
  typeamenagement double precision,
  codecle double precision
);

CREATE TABLE IF NOT EXISTS stations_usages (
  typestation integer NOT NULL,
  idstation integer NOT NULL,
  datedebut timestamp,
  datefin timestamp,
  codeusage integer,
  descriptif varchar
);

CREATE TABLE IF NOT EXISTS lien_piezo_contacts (
  codepiezometre double precision,
  codecontact integer
);

CREATE TABLE IF NOT EXISTS lien_piezo_entite_hydro (
  codepiezometre double precision,
  codeentitehydro varchar
);

CREATE TABLE IF NOT EXISTS lien_qualito_aquifere (
  codequalitometre integer,
  codeaquifere integer,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS qualitometres_modes_mesures (
  codequalitometre integer,
  datedebut timestamp,
  datefin timestamp,
  methode integer,
  periodicite integer,
  commentaires varchar,
  profondeurnappe double precision
);

CREATE TABLE IF NOT EXISTS piezometres_evenements (
  codepiezometre double precision,
  dateevenement timestamp,
  heureevenement timestamp,
  typeevenement varchar,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS qualitometres_evenements (
  codequalitometre integer,
  dateevenement timestamp,
  heureevenement timestamp,
  typeevenement varchar,
  commentaire varchar
);

-- PiezometerChartOptionsDao: typedonnee is the data type ("-1" the level)
CREATE TABLE IF NOT EXISTS piezometres_options_graphiques (
  codepiezometre double precision,
  typedonnee varchar,
  min double precision,
  max double precision,
  datedebutcalculstats timestamp,
  datefincalculstats timestamp
);

-- HydroChronicDao, PluvioChronicDao: the measures of the hydrometric stations and pluviometers
CREATE TABLE IF NOT EXISTS hydrometrie_chroniques (
  codestation integer NOT NULL,
  typeid integer NOT NULL,
  datemesure timestamp NOT NULL,
  valeur double precision,
  statut integer,
  qualification integer
);

CREATE TABLE IF NOT EXISTS pluviometrie_chroniques (
  codestation integer NOT NULL,
  typeid integer NOT NULL,
  datemesure timestamp NOT NULL,
  valeur double precision,
  statut integer,
  qualification integer
);

-- InstallationBoreholeDao: the borehole of an installation (aep_installations)
CREATE TABLE IF NOT EXISTS inst_forages (
  codeinstallation integer,
  datemiseenservice timestamp,
  debithoraireautorise double precision,
  debitannuel double precision,
  datearrete timestamp,
  numeroarrete varchar,
  volumeannuelautorise double precision,
  cimentationtubage varchar,
  typepompe varchar
);

-- The materiel DAOs: centrals and sensors, their types, and their assignments to stations (typestation as above)
CREATE TABLE IF NOT EXISTS mat_centrales (
  idcentrale integer PRIMARY KEY,
  numeroserie varchar,
  typecentrale integer,
  codefournisseur integer
);

CREATE TABLE IF NOT EXISTS mat_centrales_types (
  id integer PRIMARY KEY,
  nom varchar
);

CREATE TABLE IF NOT EXISTS mat_centrales_situations (
  idcentrale integer,
  typestation integer,
  idstation integer,
  datesituation timestamp,
  datefinsituation timestamp
);

CREATE TABLE IF NOT EXISTS mat_capteurs (
  idcapteur integer PRIMARY KEY,
  numeroserie varchar,
  typecapteur integer,
  codefournisseur integer
);

CREATE TABLE IF NOT EXISTS mat_capteurs_types (
  id integer PRIMARY KEY,
  nom varchar
);

CREATE TABLE IF NOT EXISTS mat_capteurs_situations (
  idcapteur integer,
  typestation integer,
  idstation integer,
  datesituation timestamp,
  datefinsituation timestamp
);

-- Columns that only the station model stand-ins read, on tables of the service's own SQL (conf/schema.sql).
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS prof_recommandee double precision, ADD COLUMN IF NOT EXISTS typesource varchar,
  ADD COLUMN IF NOT EXISTS adresse varchar, ADD COLUMN IF NOT EXISTS modegisement double precision,
  ADD COLUMN IF NOT EXISTS codequalite double precision, ADD COLUMN IF NOT EXISTS coderepresentativite double precision,
  ADD COLUMN IF NOT EXISTS her1 double precision,
  ADD COLUMN IF NOT EXISTS her2 double precision, ADD COLUMN IF NOT EXISTS codehydro varchar, ADD COLUMN IF NOT EXISTS rangstrahler double precision,
  ADD COLUMN IF NOT EXISTS valeurstrahler integer, ADD COLUMN IF NOT EXISTS canal varchar,
  ADD COLUMN IF NOT EXISTS niveautypologiquetheo double precision, ADD COLUMN IF NOT EXISTS pk double precision,
  ADD COLUMN IF NOT EXISTS superficiebv double precision, ADD COLUMN IF NOT EXISTS pente double precision,
  ADD COLUMN IF NOT EXISTS confidentiel varchar, ADD COLUMN IF NOT EXISTS codeinterne varchar, ADD COLUMN IF NOT EXISTS classecalcium integer,
  ADD COLUMN IF NOT EXISTS contextepiscicole integer, ADD COLUMN IF NOT EXISTS nbvisitesprevisionnelles integer,
  ADD COLUMN IF NOT EXISTS codecommunedeclaration varchar;
ALTER TABLE piezometres ADD COLUMN IF NOT EXISTS codebss varchar, ADD COLUMN IF NOT EXISTS designation varchar,
  ADD COLUMN IF NOT EXISTS codenature integer, ADD COLUMN IF NOT EXISTS datecreation timestamp, ADD COLUMN IF NOT EXISTS datefermeture timestamp,
  ADD COLUMN IF NOT EXISTS x double precision, ADD COLUMN IF NOT EXISTS y double precision, ADD COLUMN IF NOT EXISTS typeprojection integer,
  ADD COLUMN IF NOT EXISTS altitude double precision, ADD COLUMN IF NOT EXISTS commentaire varchar, ADD COLUMN IF NOT EXISTS codecommune varchar,
  ADD COLUMN IF NOT EXISTS typesource varchar, ADD COLUMN IF NOT EXISTS adresse varchar, ADD COLUMN IF NOT EXISTS modegisement integer,
  ADD COLUMN IF NOT EXISTS codeetat double precision, ADD COLUMN IF NOT EXISTS localisation varchar, ADD COLUMN IF NOT EXISTS expressioncote integer,
  ADD COLUMN IF NOT EXISTS codepays varchar, ADD COLUMN IF NOT EXISTS codeinterne varchar, ADD COLUMN IF NOT EXISTS jobexecutionid integer,
  ADD COLUMN IF NOT EXISTS datemaj timestamp, ADD COLUMN IF NOT EXISTS loginmaj varchar;
ALTER TABLE stations_hydro ADD COLUMN IF NOT EXISTS datecreation timestamp, ADD COLUMN IF NOT EXISTS datefermeture timestamp,
  ADD COLUMN IF NOT EXISTS altitude double precision, ADD COLUMN IF NOT EXISTS commentaire varchar, ADD COLUMN IF NOT EXISTS localisation varchar,
  ADD COLUMN IF NOT EXISTS codepays varchar, ADD COLUMN IF NOT EXISTS loginmaj varchar, ADD COLUMN IF NOT EXISTS datemaj timestamp,
  ADD COLUMN IF NOT EXISTS jobexecutionid integer;
ALTER TABLE pluviometres ADD COLUMN IF NOT EXISTS code varchar, ADD COLUMN IF NOT EXISTS datecreation timestamp,
  ADD COLUMN IF NOT EXISTS datefermeture timestamp, ADD COLUMN IF NOT EXISTS x double precision, ADD COLUMN IF NOT EXISTS y double precision,
  ADD COLUMN IF NOT EXISTS typeprojection integer, ADD COLUMN IF NOT EXISTS altitude double precision, ADD COLUMN IF NOT EXISTS commentaire varchar,
  ADD COLUMN IF NOT EXISTS codecommune varchar, ADD COLUMN IF NOT EXISTS adresse varchar, ADD COLUMN IF NOT EXISTS codepays varchar,
  ADD COLUMN IF NOT EXISTS jobexecutionid integer, ADD COLUMN IF NOT EXISTS datemaj timestamp, ADD COLUMN IF NOT EXISTS loginmaj varchar;
-- A piezometer's measure: the depth below the landmark (valeur) beside the level, whether it starts a series, its status and qualification.
ALTER TABLE chroniques_brutes ADD COLUMN IF NOT EXISTS valeur double precision, ADD COLUMN IF NOT EXISTS pointinitial integer,
  ADD COLUMN IF NOT EXISTS statut integer, ADD COLUMN IF NOT EXISTS qualification integer;
ALTER TABLE codes_sandre ADD COLUMN IF NOT EXISTS mnemonique varchar;
ALTER TABLE intervenants ADD COLUMN IF NOT EXISTS boitepostale varchar;
ALTER TABLE aquiferes ADD COLUMN IF NOT EXISTS codemargat varchar;
ALTER TABLE reseaux ADD COLUMN IF NOT EXISTS commentaire varchar, ADD COLUMN IF NOT EXISTS dce varchar;
ALTER TABLE lien_piezo_aquifere ADD COLUMN IF NOT EXISTS commentaire varchar;
ALTER TABLE piezometre_localisations ADD COLUMN IF NOT EXISTS typeprojection double precision, ADD COLUMN IF NOT EXISTS x double precision,
  ADD COLUMN IF NOT EXISTS y double precision;
ALTER TABLE qualitometre_localisations ADD COLUMN IF NOT EXISTS typeprojection double precision, ADD COLUMN IF NOT EXISTS x double precision,
  ADD COLUMN IF NOT EXISTS y double precision;
ALTER TABLE systemes_altimetriques_qualito ADD COLUMN IF NOT EXISTS codenature integer, ADD COLUMN IF NOT EXISTS commentaire varchar,
  ADD COLUMN IF NOT EXISTS datedebut timestamp;
ALTER TABLE analyses_parametres ADD COLUMN IF NOT EXISTS libellecourt varchar;
ALTER TABLE parametrage_data ADD COLUMN IF NOT EXISTS suivichronique boolean;
ALTER TABLE cms ADD COLUMN IF NOT EXISTS idcategorie integer, ADD COLUMN IF NOT EXISTS datemaj timestamp;
ALTER TABLE export_tmp ADD COLUMN IF NOT EXISTS typestation varchar;
-- QuesoutJournalDao, ZenneraHistory: an entry of the ADES export journal (the date to send again from, who and which job wrote it).
ALTER TABLE ades_historique ADD COLUMN IF NOT EXISTS date timestamp, ADD COLUMN IF NOT EXISTS login varchar,
  ADD COLUMN IF NOT EXISTS commentaire varchar, ADD COLUMN IF NOT EXISTS jobexecutionid bigint;
ALTER TABLE ades_historique_qualite ADD COLUMN IF NOT EXISTS date timestamp, ADD COLUMN IF NOT EXISTS login varchar,
  ADD COLUMN IF NOT EXISTS commentaire varchar, ADD COLUMN IF NOT EXISTS jobexecutionid bigint;
-- VariousSituationDao: the share of a piece of materiel in its situation (a percentage).
ALTER TABLE mat_divers_situations ADD COLUMN IF NOT EXISTS repartition double precision;
-- SurveyDao: the first day of the survey's period.
ALTER TABLE agri_enquetes ADD COLUMN IF NOT EXISTS datedebut timestamp;
-- InstallationDao.get: the installation's last update and end.
ALTER TABLE aep_installations ADD COLUMN IF NOT EXISTS datemaj timestamp, ADD COLUMN IF NOT EXISTS datefin timestamp;
