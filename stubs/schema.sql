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
