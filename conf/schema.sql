-- Tables that the service's own SQL uses, as that SQL reads them. Loaded by .ci/services (start.sh and CI).
DO $$ BEGIN EXECUTE format('ALTER DATABASE %I SET datestyle = %L', current_database(), 'ISO, DMY'); END $$;
SET datestyle = 'ISO, DMY';

CREATE TABLE IF NOT EXISTS export_tmp (
  id serial PRIMARY KEY,
  login varchar,
  typeexport varchar NOT NULL,
  parametres text NOT NULL DEFAULT '{}',
  statut integer NOT NULL DEFAULT 1,
  chemin varchar,
  progression double precision,
  datecreation timestamp NOT NULL DEFAULT now(),
  idjob bigint
);

CREATE TABLE IF NOT EXISTS jobs_execution (
  id serial PRIMARY KEY,
  job_id integer NOT NULL,
  codestatut integer,
  date timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS codes_sandre (
  champ varchar NOT NULL,
  code integer NOT NULL,
  libelle varchar,
  codereference varchar,
  commentaire varchar,
  datecreation timestamp,
  datemodification timestamp,
  PRIMARY KEY (champ, code)
);

CREATE OR REPLACE FUNCTION getsandrelabel(field text, value double precision) RETURNS varchar AS $$
  SELECT libelle FROM codes_sandre WHERE champ = field AND code = value
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION getsandrelabel(field text, value text) RETURNS varchar AS $$
  SELECT libelle FROM codes_sandre WHERE champ = field AND code::text = trim(value)
$$ LANGUAGE sql STABLE;

-- AnormAdesExportDao
CREATE TABLE IF NOT EXISTS ades_historique (
  num double precision,
  codebss varchar
);

-- AnormAdesExportDao
CREATE TABLE IF NOT EXISTS ades_historique_qualite (
  num double precision,
  codebss varchar
);

-- AnormCatchmentExportDao
CREATE TABLE IF NOT EXISTS aep_captages (
  idcaptage integer PRIMARY KEY,
  code varchar,
  nom varchar,
  departement varchar,
  codeme varchar
);

-- AnormCatchmentExportDao
CREATE TABLE IF NOT EXISTS aep_captages_points (
  idcaptage integer,
  codebss varchar,
  pointprincipal boolean
);

-- AnormCatchmentExportDao
CREATE TABLE IF NOT EXISTS aep_captages_sdages (
  idcaptage integer,
  datedebut timestamp,
  datefin timestamp
);

-- AnormCatchmentExportDao
CREATE TABLE IF NOT EXISTS aep_captages_tendances (
  codequalitometre integer,
  typestatistique varchar,
  parametres varchar,
  datecalcul timestamp,
  resultat1 double precision,
  coefficient1 double precision
);

-- AnormAEPDao, AnormLinkedStationDao, AnormInstallationDao, InstallationEdition
CREATE TABLE IF NOT EXISTS aep_installations (
  codeinstallation integer,
  identifiant varchar,
  nom varchar,
  typeinstallation integer,
  codeuge integer,
  codesousuge integer,
  codeproprietaire integer,
  codecommune varchar,
  localisation varchar,
  x double precision,
  y double precision,
  typeprojection double precision,
  statut integer,
  commentaire varchar,
  datecreation timestamp,
  designation varchar
);

-- AnormInstallationDao, InstallationEdition
CREATE TABLE IF NOT EXISTS aep_installations_types (
  typeinstallation integer,
  libelle varchar
);

-- AnormAEPDao, AnormLinkedStationDao
CREATE TABLE IF NOT EXISTS aep_secteurs (
  identifiant bigint,
  libelle varchar
);

-- AnormAEPDao, AnormLinkedStationDao
CREATE TABLE IF NOT EXISTS aep_udi (
  identifiant varchar,
  nom varchar
);

-- AnormInstallationDao, InstallationEdition
CREATE TABLE IF NOT EXISTS aep_uge (
  codeuge integer,
  identifiant varchar,
  nom varchar
);

-- AnormAEPDao, AnormLinkedStationDao
CREATE TABLE IF NOT EXISTS aep_unites_prod (
  identifiant varchar,
  nom varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS agri_exploitations (
  codeexploitation integer,
  codification varchar,
  codegestionnaire integer,
  commentaires varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS agri_exploitations_points_prelevements (
  codeinstallation integer,
  codeexploitation integer,
  datedebut timestamp,
  datefin timestamp,
  codeetat integer
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS agri_prel (
  codeinstallation integer,
  codesandre varchar,
  typeprelevement integer,
  natureprelevement integer,
  codebdcarthage integer,
  codebv double precision,
  codenappeaccompagnement integer,
  codebdlisa varchar,
  zre varchar,
  miocenezpr boolean,
  secteursecheresse integer,
  description varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS agri_prel_ouvrages (
  codeinstallation integer,
  debitreserve double precision,
  perimetre_modernise boolean,
  prescriptions_particulieres boolean,
  profondeur double precision,
  daterealisation timestamp,
  datedeclaration timestamp,
  numerorecepisse varchar,
  daterecepisse timestamp,
  cimentation boolean,
  margellebeton boolean,
  teteprotection boolean,
  hauteurmargelle double precision
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS agri_prel_reservoirs (
  codeinstallation integer,
  identifiant varchar,
  typereservoir integer,
  capacite double precision,
  debitreprise double precision,
  debitreserve double precision,
  moderemplissage integer,
  typeremplissage integer,
  perioderemplissage integer,
  pourcentageutilisation double precision,
  retenuepartagee boolean,
  commentaireouvrage varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS agri_retenues_types (
  id integer,
  nom varchar
);

-- AnormAnalysisExcelDao
CREATE TABLE IF NOT EXISTS analyses_parametres (
  code varchar,
  nom varchar
);

-- AnormAnalysisExcelDao
CREATE TABLE IF NOT EXISTS analyses_parametres_selections (
  code varchar,
  codeparametre varchar,
  typeliste integer
);

-- AnormAnalysisExcelDao
CREATE TABLE IF NOT EXISTS analyses_parametres_selections_titre (
  code varchar,
  codeparent varchar,
  nom varchar,
  typeliste integer,
  defaut varchar
);

-- AnormAnalysisExcelDao
CREATE TABLE IF NOT EXISTS analyses_unites (
  code varchar,
  nom varchar,
  symbole varchar
);

-- AnormAquifereDao, AnormInstallationDao
CREATE TABLE IF NOT EXISTS aquiferes (
  codeaquifere integer,
  libelle varchar,
  commentaire varchar
);

-- AnormWatershedDao, AnormInstallationDao
CREATE TABLE IF NOT EXISTS bassins_versants (
  codebv double precision PRIMARY KEY,
  code varchar,
  nom varchar,
  superficie double precision,
  commentaire varchar,
  parent double precision
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS campagnes (
  codecampagne integer,
  datedebutapplication varchar,
  datefinapplication varchar,
  nom varchar,
  typecampagne integer
);

-- AnormInstallationDao, AnormQualitometerPointDao
CREATE TABLE IF NOT EXISTS campagnes_sites (
  codecampagne integer,
  codesite integer,
  typestation integer
);

-- AnormAnalysisExcelDao, AnormAdesExportDao
CREATE TABLE IF NOT EXISTS chroniques_analyses (
  codequalitometre integer,
  numprelevement integer,
  codeparametre varchar,
  codeunite varchar,
  codemethode varchar,
  coderemarque varchar,
  resultat double precision,
  numanalyse bigint,
  codeoperation integer,
  dateanalyse timestamp,
  codelabo double precision,
  codeproducteur integer,
  accreditation varchar,
  codelieu varchar,
  codedifficulte varchar,
  codequalification varchar,
  codefraction varchar,
  statutmesure varchar,
  commentaireanalyse varchar,
  commentaireresultat varchar,
  numechantillon double precision,
  incertitudeanalytique double precision,
  codesolvant varchar,
  resultatref varchar,
  limitequantification double precision,
  limitedetection double precision,
  seuilsaturation double precision,
  volumefiltre double precision,
  datemaj timestamp,
  datecreation timestamp
);

-- AnormPiezoBookmarkExportDao, AnormAdesExportDao
CREATE TABLE IF NOT EXISTS chroniques_brutes (
  codepiezometre double precision,
  typeid integer,
  datemesure timestamp,
  valeurngf double precision,
  valeurngfcorrigee double precision,
  datemaj timestamp,
  datecreation timestamp
);

-- AnormAEPDao, AnormCityDao, AnormInstallationDao, AnormQualitometerPointDao, InstallationEdition
CREATE TABLE IF NOT EXISTS communes (
  codecommune varchar,
  nom varchar
);

-- AnormContactDao, AnormAEPDao, AnormInstallationDao
CREATE TABLE IF NOT EXISTS contacts (
  codecontact integer,
  nom varchar,
  adresse varchar,
  complementadresse varchar,
  codepostal varchar,
  codecommune varchar,
  telephone varchar,
  telephone2 varchar,
  fax varchar,
  comptebancaire varchar,
  telbureau varchar,
  telportable varchar,
  email varchar,
  raisonsocial varchar,
  titre varchar,
  commentaire varchar,
  codecedex varchar,
  datenaissance timestamp
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS entites_hydrogeologiques (
  codeentitehydro varchar,
  code_sandre varchar,
  nom varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS hydro_observations (
  codestation integer,
  dateobservation timestamp,
  typeobservation integer,
  codeobservation varchar,
  commentaire varchar,
  loginmaj varchar,
  datemaj timestamp
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS inst_activites (
  codeactivite varchar,
  libelle varchar
);

-- STEPFlowDao: an establishment's yearly declarations, polluant the parameter's code, unite kg/j, kg/an or t/an
CREATE TABLE IF NOT EXISTS inst_declarations_etablissements (
  codeinstallation integer,
  annee integer,
  polluant varchar,
  quantite double precision,
  unite varchar
);

-- STEPFlowDao: the theoretical emissions of an activity category, in kg/day a firm and an employee
CREATE TABLE IF NOT EXISTS inst_emissions_theoriques (
  categorieactivite varchar,
  codeparametre varchar,
  sourcedonnees varchar,
  fluxkgjourentreprise double precision,
  fluxkgjouremploye double precision
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS inst_sites_indus (
  codeinstallation integer,
  siret varchar,
  icpe boolean,
  conventiondeversement boolean,
  categorieactivite varchar,
  codeactivite varchar,
  codeactivite2 varchar,
  codeactivite3 varchar,
  codeactivite4 varchar,
  personnel integer,
  trancheeffectif integer
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS inst_step_bassins (
  idbassin integer,
  codeinstallation integer,
  identifiantbassin varchar,
  nombassin varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS inst_step_bassins_etablissements (
  codeinstallation integer,
  idbassin integer,
  codestep integer
);

-- AnormAEPDao, AnormContributorLinkDao, InstallationEdition
CREATE TABLE IF NOT EXISTS intervenants (
  codeintervenant integer,
  nom varchar,
  mnemonique varchar,
  siret varchar,
  codesandre varchar,
  typestructure integer,
  codecommune varchar,
  codepostal varchar,
  rue varchar,
  complementadresse varchar,
  email varchar,
  telephone varchar,
  telephone2 varchar,
  portable varchar,
  fax varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS intervenants_codifications (
  codeintervenant integer,
  typecodification integer,
  codification varchar,
  datedebut timestamp,
  datefin timestamp
);

-- AnormContactDao
CREATE TABLE IF NOT EXISTS lien_hydro_intervenants (
  codecontact integer
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS lien_installations_info_geo (
  codeinstallation integer,
  parcelle varchar,
  section varchar
);

-- AnormInstallationDao, InstallationEdition
CREATE TABLE IF NOT EXISTS lien_installations_intervenants (
  codeinstallation integer,
  codeintervenant integer,
  referenceinterne varchar,
  datedebut timestamp,
  datefin timestamp
);

-- AnormAquifereDao
CREATE TABLE IF NOT EXISTS lien_piezo_aquifere (
  codepiezometre double precision,
  codeaquifere integer,
  codemargat varchar
);

-- AnormContactDao, AnormContributorLinkDao
CREATE TABLE IF NOT EXISTS lien_piezo_intervenants (
  codepiezometre double precision,
  codeintervenant integer,
  codecontact integer,
  typeintervenant integer,
  referenceinterne varchar,
  datedebut timestamp,
  datefin timestamp
);

-- AnormWatermassDao
CREATE TABLE IF NOT EXISTS lien_piezo_masse_eau (
  codepiezometre double precision,
  code_me varchar
);

-- AnormPiezometerNetworkLinkDao
CREATE TABLE IF NOT EXISTS lien_piezo_reseaux (
  codepiezometre double precision,
  codereseau integer,
  datedebut timestamp,
  datefin timestamp
);

-- AnormContactDao
CREATE TABLE IF NOT EXISTS lien_pluvio_intervenants (
  codecontact integer
);

-- AnormQualitometerHydrologicalEntityLinkDao
CREATE TABLE IF NOT EXISTS lien_qualito_entite_hydro (
  codequalitometre integer,
  codeentitehydro varchar
);

-- AnormAEPDao, AnormContactDao, AnormContributorLinkDao
CREATE TABLE IF NOT EXISTS lien_qualito_intervenants (
  codequalitometre integer,
  codeintervenant integer,
  codecontact integer,
  typeintervenant integer,
  referenceinterne varchar,
  datedebut timestamp,
  datefin timestamp
);

-- AnormAEPDao, AnormWatermassDao
CREATE TABLE IF NOT EXISTS lien_qualito_masse_eau (
  codequalitometre integer,
  code_me varchar
);

-- AnormAEPDao, AnormNetworkDao (findNetworksByStation, table name spliced: see report)
CREATE TABLE IF NOT EXISTS lien_qualito_reseaux (
  codequalitometre integer,
  codereseau integer,
  datedebut timestamp,
  datefin timestamp
);

-- AnormAEPDao, AnormLinkedStationDao
CREATE TABLE IF NOT EXISTS lien_stations (
  idstation varchar,
  idstationliee varchar,
  typestation integer,
  typestationliee integer
);

-- AnormAEPDao, AnormWatermassDao
CREATE TABLE IF NOT EXISTS masses_eaux (
  code_me varchar,
  code_europeen varchar,
  libelle varchar
);

-- AnormBookmarksSpecificDao
CREATE TABLE IF NOT EXISTS mat_cles (
  codecle integer,
  libelle varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS mat_codifications (
  id integer,
  referenceinterne varchar,
  typecodification integer,
  typesite integer,
  datedebut timestamp,
  datefin timestamp
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS mat_comptages (
  codeinstallation integer,
  coefflecture double precision,
  marque varchar,
  datepose timestamp,
  daterevision timestamp,
  informatif boolean
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS mat_divers (
  id integer,
  code varchar,
  type integer,
  codemobilite integer,
  noserie varchar,
  partage boolean,
  commentaire varchar,
  codegestionnaire integer
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS mat_divers_situations (
  id integer,
  codesite integer,
  typesite integer,
  datesituation timestamp,
  datefinsituation timestamp,
  libellesite varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS mat_divers_types (
  typedivers integer,
  libelle varchar
);

-- AnormInstallationDao
CREATE TABLE IF NOT EXISTS mat_pompes (
  id integer,
  typepompe integer,
  debitmaxi double precision,
  debitfonctionnement double precision
);

-- AnormAnalysisExcelDao
CREATE TABLE IF NOT EXISTS methodes (
  code varchar,
  libellelong varchar,
  nom varchar
);

-- AnormMeasurementModeDao
CREATE TABLE IF NOT EXISTS modes_mesures (
  codepiezometre double precision,
  datedebut timestamp NOT NULL,
  datefin timestamp,
  methode integer,
  periodicite integer,
  commentaires varchar,
  profondeurnappe double precision
);

-- AnormLocalisationDao
CREATE TABLE IF NOT EXISTS piezometre_localisations (
  codepiezometre double precision,
  z double precision
);

-- AnormContactDao, AnormWatershedDao, AnormAdesExportDao
CREATE TABLE IF NOT EXISTS piezometres (
  codepiezometre double precision,
  codecontact integer,
  codebassinversant double precision,
  nom varchar,
  codebss varchar
);

-- AnormPiezometerGeoInfoDao
CREATE TABLE IF NOT EXISTS piezometres_info_geo (
  codepiezometre double precision,
  carteign varchar,
  cartegeologique varchar,
  parcelle varchar,
  section varchar
);

-- AnormContactDao
CREATE TABLE IF NOT EXISTS pluviometres (
  codepluviometre integer,
  codecontact integer,
  nom varchar
);

-- AnormAnalysisExcelDao, AnormSampleDao
CREATE TABLE IF NOT EXISTS prelevements (
  codequalitometre integer,
  numprelevement integer,
  codeoperation integer,
  datedebut timestamp,
  heuredebut timestamp,
  commentaire varchar,
  referenceproducteurprincipal varchar,
  codesupportprincipal varchar,
  niveaupiezoavantprelevement varchar,
  representativite integer,
  operateur varchar,
  profdebut integer,
  proffin integer,
  codemethodefractionprincipal varchar,
  zoneverticale varchar,
  accreditation varchar,
  codelaboprincipal integer,
  codeproducteurprincipal integer,
  numoperation double precision,
  codelieuprincipal varchar,
  codefractionprincipal varchar
);

-- AnormLocalisationDao
CREATE TABLE IF NOT EXISTS qualitometre_localisations (
  codequalitometre integer,
  z double precision
);

-- AnormAEPDao, AnormAnalysisExcelDao, AnormContactDao, AnormLinkedStationDao, AnormQualitometerPointDao, AnormWatershedDao
CREATE TABLE IF NOT EXISTS qualitometres (
  codequalitometre integer,
  codebss varchar,
  nom varchar,
  designation varchar,
  codenature integer,
  typestation varchar,
  datecreation timestamp,
  datefermeture timestamp,
  x double precision,
  y double precision,
  altitude double precision,
  typeprojection integer,
  commentaires varchar,
  localisation varchar,
  prof_debut double precision,
  prof_fin double precision,
  codeetat integer,
  finalite varchar,
  codecommune varchar,
  codecontact integer,
  codebassinversant double precision,
  codebassinversant2 double precision,
  codebassinversant3 double precision,
  codebassinversant4 double precision
);

-- AnormQualitometerPointDao, AnormSampleDao
CREATE TABLE IF NOT EXISTS qualitometres_points (
  codequalitometre integer NOT NULL,
  codepoint integer NOT NULL,
  identifiant varchar,
  nom varchar,
  x double precision,
  y double precision,
  longeurtotale double precision,
  largeurdebit double precision,
  xamont double precision,
  yamont double precision,
  xaval double precision,
  yaval double precision,
  profdebut double precision,
  proffin double precision,
  profondeurrecommandee double precision,
  datedebut timestamp,
  datefin timestamp,
  recommendation varchar,
  objetprincipal varchar,
  commentaires varchar,
  code varchar,
  PRIMARY KEY (codequalitometre, codepoint)
);

-- AnormAEPDao, AnormAnalysisExcelDao, AnormContactDao, AnormSampleDao
CREATE TABLE IF NOT EXISTS qualitometres_points_operations (
  codequalitometre integer,
  codeoperation integer,
  codepoint integer,
  datedebut timestamp,
  datefin timestamp,
  qualification double precision,
  statut double precision,
  supportbiologique double precision,
  codeproducteur integer,
  codepreleveur integer,
  contactproducteur integer,
  contactpreleveur integer,
  contactdeterminateur integer,
  codecampagne integer,
  protocolebiologique varchar
);

-- AnormNetworkDao, AnormAEPDao, AnormPiezometerNetworkLinkDao
CREATE TABLE IF NOT EXISTS reseaux (
  codereseau integer PRIMARY KEY,
  libelle varchar,
  mnemonique varchar,
  codesandre varchar
);

-- AnormContactDao, AnormWatershedDao, AnormInstallationDao
CREATE TABLE IF NOT EXISTS stations_hydro (
  codestation integer,
  codehydro varchar,
  nom varchar,
  codecontact integer,
  codebassinversant double precision,
  codebassinversant2 double precision,
  tetebassinversant boolean,
  codehydrographique varchar,
  codecommune varchar,
  x double precision,
  y double precision,
  typeprojection integer
);

-- AnormAltimetryDao
CREATE TABLE IF NOT EXISTS systemes_altimetriques (
  codepiezometre double precision,
  codenature integer,
  altitude double precision,
  commentaire varchar,
  datedebut timestamp
);

-- AnormAltimetryDao
CREATE TABLE IF NOT EXISTS systemes_altimetriques_qualito (
  codequalitometre integer,
  altitude double precision
);

-- AnormContactDao
CREATE TABLE IF NOT EXISTS utilisateurs (
  login varchar PRIMARY KEY,
  admin varchar,
  labo varchar,
  codecontact integer
);

-- AnormAnalysisDao
CREATE TABLE IF NOT EXISTS analyses_supports (
  code varchar,
  nom varchar
);

-- AnormAnalysisDao
CREATE TABLE IF NOT EXISTS analyses_fractions (
  code varchar,
  nom varchar
);

-- AnormAnalysisDao
CREATE TABLE IF NOT EXISTS analyses_parametres_groupes (
  codeparametre varchar,
  codeusagegroupe integer,
  codeusagegroupe2 integer,
  codeusagegroupe3 integer,
  codeusagegroupe4 integer,
  codeusagegroupe5 integer
);

-- AnormAnalysisDao
CREATE TABLE IF NOT EXISTS campagnes_parametres (
  codecampagne integer,
  codeparametre varchar
);

-- AnormAnalysisDao
CREATE TABLE IF NOT EXISTS qualitometres_points_operations_dispositifs (
  codequalitometre integer,
  codeoperation integer,
  codedispositif varchar
);

-- The town's name from its code (communes.codecommune).
CREATE OR REPLACE FUNCTION gettownname(code varchar) RETURNS varchar AS $$
  SELECT nom FROM communes WHERE codecommune = code
$$ LANGUAGE sql STABLE;


-- AnormAgriDao, stubs SurveyDao (Survey)
CREATE TABLE IF NOT EXISTS agri_enquetes (
  id bigint,
  libelle varchar,
  annee integer,
  typeenquete integer,
  datefin timestamp
);

-- AnormAgriDao, stubs PARDao
CREATE TABLE IF NOT EXISTS agri_pars (
  id bigint,
  nom varchar
);

-- AnormAgriDao, stubs InstallationUsageProvisional
CREATE TABLE IF NOT EXISTS agri_prel_usages_previ (
  idusageprevi bigint,
  codeinstallation bigint,
  idexploitation bigint,
  enqueteid bigint,
  idusage integer,
  anneedemande integer,
  anneeencours boolean,
  surface double precision,
  volumedemandeannuel double precision,
  volumeetiage double precision,
  typeirrigation integer,
  modeirrigation integer,
  idculture integer,
  typesol integer,
  profondeursol integer,
  sollicitation integer,
  nbrotation integer,
  commentaires varchar
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_prel_volumes (
  codeinstallation integer,
  idexploitation bigint,
  idusageprevi bigint,
  anneedemande integer,
  debitautorisation double precision,
  volumeautorise double precision,
  volumeautorisetiage double precision,
  volumeattribue double precision,
  volumeattribueetiage double precision,
  volumedemande double precision,
  volumedemandeetiage double precision
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_usages (
  idusage integer,
  description varchar,
  elligibilite boolean,
  isculture boolean,
  culturesimplifiee boolean
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_usages_modes_irrigation (
  id integer,
  libelle varchar
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_declarations (
  codeexploitation integer,
  enqueteid bigint,
  derniereetape integer,
  commentaires varchar,
  id bigint
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_declarations_pt_prel (
  codeinstallation integer,
  codeexploitation integer,
  enqueteid bigint,
  codeetat integer
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_declarations_intervenants_maj (
  codeintervenant integer,
  codetemp integer,
  typecontact integer,
  enqueteid bigint,
  nom varchar,
  codecommune varchar,
  codepostal varchar,
  rue varchar,
  complementadresse varchar,
  email varchar,
  telephone varchar,
  telephone2 varchar,
  portable varchar,
  fax varchar
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_declarations_intervenants_roles_maj (
  codeexploitation integer,
  codeintervenant integer,
  typeintervenant integer,
  mode varchar,
  codetemp boolean,
  enqueteid bigint
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_declarations_mat_maj (
  codeinstallationrattachement integer
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_exploitations_intervenants (
  codeexploitation integer,
  codecontact integer,
  typeintervenant integer,
  datedebut timestamp,
  datefin timestamp
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_repartition_exploitation_materiel (
  codeexploitation integer,
  typelien integer,
  idelement1 integer,
  idelement2 integer,
  repartition double precision
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_exploitations_compta (
  codeexploitation integer,
  idservice integer
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_exploitations_compta_variables (
  codeexploitation integer,
  idservice integer,
  quantite double precision,
  datecalcul timestamp
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS agri_compta_services (
  idservice integer,
  datedebut timestamp,
  codeproduit varchar
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS parametres (
  module varchar,
  identifiant varchar,
  valeur varchar
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS mat_chroniques (
  idmateriel integer,
  datemesure timestamp,
  datefin timestamp,
  mesure double precision,
  typemesure integer
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS mat_evenements (
  idmateriel integer,
  idtype varchar,
  typemateriel varchar,
  dateevenement timestamp,
  commentaire varchar
);

-- AnormAgriDao
CREATE TABLE IF NOT EXISTS mat_evenements_type (
  idtype varchar,
  libelle varchar
);

-- Readings of mat_chroniques: typemesure 1 is a volume (estimate), any other an index.

-- The index of the device at p_date: its latest index reading dated within the p_months months up
-- to p_date, or null when there is none.
CREATE OR REPLACE FUNCTION f_calc_premier_index(p_idmateriel integer, p_date timestamp with time zone, p_months integer)
RETURNS double precision AS $$
  SELECT mc.mesure
  FROM mat_chroniques mc
  WHERE mc.idmateriel = p_idmateriel
    AND coalesce(mc.typemesure, 0) <> 1
    AND mc.datemesure <= p_date
    AND mc.datemesure >= p_date - make_interval(months => p_months)
  ORDER BY mc.datemesure DESC
  LIMIT 1
$$ LANGUAGE sql STABLE;

-- The volume that the device measured from p_start to p_end: the index at p_end minus the index at
-- p_start (each looked for within the given number of months before it), times p_coeff, plus the
-- volume readings dated in the period; null when the device has none of these readings.
CREATE OR REPLACE FUNCTION f_calc_volume_reel(p_idmateriel integer, p_coeff double precision,
                                              p_start timestamp, p_start_months integer,
                                              p_end timestamp, p_end_months integer)
RETURNS double precision AS $$
  SELECT CASE
           WHEN idx.debut IS NULL AND idx.fin IS NULL AND vol.total IS NULL THEN NULL
           ELSE coalesce((idx.fin - idx.debut) * coalesce(p_coeff, 1), 0) + coalesce(vol.total, 0)
         END
  FROM (SELECT f_calc_premier_index(p_idmateriel, p_start, p_start_months) AS debut,
               f_calc_premier_index(p_idmateriel, p_end, p_end_months) AS fin) idx,
       (SELECT sum(mc.mesure) AS total
        FROM mat_chroniques mc
        WHERE mc.idmateriel = p_idmateriel
          AND mc.typemesure = 1
          AND mc.datemesure >= p_start
          AND mc.datemesure <= p_end) vol
$$ LANGUAGE sql STABLE;

-- The date of the device's first volume (estimate) reading within the p_months months up to
-- p_date, or null when there is none.
CREATE OR REPLACE FUNCTION f_calc_date_premiere_estim(p_idmateriel integer, p_date timestamp, p_months integer)
RETURNS timestamp AS $$
  SELECT min(mc.datemesure)
  FROM mat_chroniques mc
  WHERE mc.idmateriel = p_idmateriel
    AND mc.typemesure = 1
    AND mc.datemesure <= p_date
    AND mc.datemesure >= p_date - make_interval(months => p_months)
$$ LANGUAGE sql STABLE;

-- NotifEdition, SyntheseEdition (cid, libelle); the other columns are the crop referential's, read by the CulturesDao stand-in.
CREATE TABLE IF NOT EXISTS agri_cultures (
  cid integer PRIMARY KEY,
  libelle varchar,
  teterotation boolean,
  legumineuse boolean,
  periodesemence integer,
  referentiel boolean,
  usermaj varchar,
  datemaj timestamp
);

-- NotifEdition, model.Cms: the CMS texts (a survey's notification letter) and their documents
CREATE TABLE IF NOT EXISTS cms (
  id bigint,
  titre varchar,
  soustitre varchar,
  auteur varchar,
  commentaire varchar,
  piedpage varchar,
  contenupiedpage varchar
);

CREATE TABLE IF NOT EXISTS cms_documents (
  id bigint,
  nom varchar,
  datemaj timestamp
);

-- SyntheseEdition
CREATE TABLE IF NOT EXISTS agri_declarations_intervenants_installations_maj (
  codeinstallation integer,
  enqueteid bigint
);

-- NotifEdition: the water turns of the points (a level for each day of the week) and their ranges of hours
CREATE TABLE IF NOT EXISTS agri_tour_eau (
  codeexploitation integer,
  codeinstallation integer,
  idmateriel integer,
  annee integer,
  idplage integer,
  jour1 varchar,
  jour2 varchar,
  jour3 varchar,
  jour4 varchar,
  jour5 varchar,
  jour6 varchar,
  jour7 varchar,
  commentaire varchar
);

CREATE TABLE IF NOT EXISTS agri_tour_eau_plages (
  idplage integer,
  plages varchar
);

-- util.EditionUtil (the default model of each edition type), stubs SurveyParamsDao: the settings of a survey
CREATE TABLE IF NOT EXISTS agri_enquetes_parametres (
  enqueteid bigint,
  parametre varchar,
  valeur varchar
);

-- The index of the device at p_date, as f_calc_premier_index gives it (SyntheseEdition reads it at the end of the year).
CREATE OR REPLACE FUNCTION f_calc_dernier_index(p_idmateriel integer, p_date timestamp with time zone, p_months integer)
RETURNS double precision AS $$
  SELECT f_calc_premier_index(p_idmateriel, p_date, p_months)
$$ LANGUAGE sql STABLE;

-- The volume of a usage month by month, as "<idusageprevi>;<volume>;<January>;...;<December>" (NotifEdition). The volume
-- is the usage's requested, allocated or (any other p_type) authorised volume of agri_prel_volumes. Its low-water part
-- is spread evenly over the months of the low-water period (the months of the SIEAU settings lowWaterStartDate and
-- lowWaterEndDate, epoch milliseconds), the rest over the other months; without a low-water period, the whole volume
-- over the twelve months. Values have two decimals; they are empty when the usage has no volume.
CREATE OR REPLACE FUNCTION f_calc_volume_repartition(p_idusageprevi bigint, p_type text)
RETURNS text AS $$
  WITH vol AS (
    SELECT sum(CASE p_type WHEN 'requested' THEN volumedemande WHEN 'allocated' THEN volumeattribue ELSE volumeautorise END) AS total,
           coalesce(sum(CASE p_type WHEN 'requested' THEN volumedemandeetiage WHEN 'allocated' THEN volumeattribueetiage
                                    ELSE volumeautorisetiage END), 0) AS lowwater
    FROM agri_prel_volumes
    WHERE idusageprevi = p_idusageprevi
  ), period AS (
    SELECT extract(MONTH FROM to_timestamp((SELECT valeur FROM parametres WHERE module = 'SIEAU' AND identifiant = 'lowWaterStartDate' LIMIT 1)::bigint / 1000.0))::int AS first,
           extract(MONTH FROM to_timestamp((SELECT valeur FROM parametres WHERE module = 'SIEAU' AND identifiant = 'lowWaterEndDate' LIMIT 1)::bigint / 1000.0))::int AS last
  ), months AS (
    SELECT m, CASE WHEN p.first IS NULL OR p.last IS NULL THEN false
                   WHEN p.first <= p.last THEN m BETWEEN p.first AND p.last
                   ELSE m >= p.first OR m <= p.last END AS lowwater
    FROM generate_series(1, 12) m, period p
  ), counts AS (
    SELECT count(*) FILTER (WHERE lowwater) AS nblow FROM months
  )
  SELECT p_idusageprevi || ';' || coalesce(v.total::text, '') || ';' ||
         string_agg(CASE WHEN v.total IS NULL THEN ''
                         WHEN n.nblow = 0 THEN round((v.total / 12)::numeric, 2)::text
                         WHEN mo.lowwater THEN round((v.lowwater / n.nblow)::numeric, 2)::text
                         ELSE round(((v.total - v.lowwater) / (12 - n.nblow))::numeric, 2)::text END, ';' ORDER BY mo.m)
  FROM vol v, counts n, months mo
  GROUP BY v.total
$$ LANGUAGE sql STABLE;

-- f_calc_volume_reel for the timestamps with time zone that to_timestamp gives (SyntheseEdition).
CREATE OR REPLACE FUNCTION f_calc_volume_reel(p_idmateriel integer, p_coeff double precision,
                                              p_start timestamp with time zone, p_start_months integer,
                                              p_end timestamp with time zone, p_end_months integer)
RETURNS double precision AS $$
  SELECT f_calc_volume_reel(p_idmateriel, p_coeff, p_start::timestamp, p_start_months, p_end::timestamp, p_end_months)
$$ LANGUAGE sql STABLE;

-- ExportStationMeasuresController
CREATE TABLE IF NOT EXISTS parametrage_data (
  id integer,
  projet varchar,
  nombresdecimales integer
);

-- alnebex job: the environmental measures of a station's operations (MesureEnvironnementale of LABO_DEST), that
-- ALNEBEXController reads: the value, date, comment, Sandre parameter, method and unit.
CREATE TABLE IF NOT EXISTS mesures_environnementales (
  codequalitometre integer NOT NULL,
  codeoperation integer,
  resultat double precision,
  datemesure timestamp,
  commentaire varchar,
  codeparametre integer,
  codemethode varchar,
  codeunite varchar
);
