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
