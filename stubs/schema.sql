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
