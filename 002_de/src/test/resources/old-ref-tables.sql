-- Tables of an older build of the structure database that --update-flags reads besides the
-- importers' tables (no importer writes them): empty on a fresh database.
CREATE SCHEMA IF NOT EXISTS ref;
CREATE TABLE IF NOT EXISTS ref.maconda (maconda_id varchar PRIMARY KEY, inchi_key_1 varchar(14), inchi varchar);
CREATE TABLE IF NOT EXISTS ref.knapsack (knapsack_id int PRIMARY KEY, inchi_key_1 varchar(14), inchi varchar);
CREATE TABLE IF NOT EXISTS ref.zincbio (zinc_id varchar PRIMARY KEY, inchi_key_1 varchar(14));
