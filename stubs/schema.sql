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
