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
