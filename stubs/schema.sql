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
