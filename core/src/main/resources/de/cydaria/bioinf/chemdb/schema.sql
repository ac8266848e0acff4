-- The structure database "pubchem" on PostgreSQL as chemdb.ChemicalDatabase reads it: the final
-- tables of the importer (002_de) and the fingerprints and spectra tables the command line fills.
-- Flags are the bits of chemdb.DatasourceService.Sources; fingerprints are the set bits of the
-- default CdkFingerprintVersion (fp_id 1).
CREATE TABLE IF NOT EXISTS structures (
    inchi_key_1 varchar(14) PRIMARY KEY,
    inchi varchar,
    formula varchar,
    name varchar,
    smiles varchar,
    flags bigint,
    p_layer smallint,
    q_layer smallint,
    xlogp real DEFAULT NULL
);
CREATE INDEX IF NOT EXISTS structures_formula_index ON structures (formula);

CREATE TABLE IF NOT EXISTS formulas (
    formula varchar NOT NULL PRIMARY KEY,
    exactmass double precision,
    flags bigint
);
CREATE INDEX IF NOT EXISTS formulas_exactmass_index ON formulas (exactmass);

CREATE TABLE IF NOT EXISTS fingerprints (
    fp_id int,
    inchi_key_1 varchar(14),
    fingerprint smallint[],
    formula varchar,
    PRIMARY KEY (fp_id, inchi_key_1)
);

CREATE TABLE IF NOT EXISTS spectra (
    spectra_id varchar PRIMARY KEY,
    spectra_name varchar,
    inchi_key_1 varchar(14),
    parentmass double precision,
    ionization varchar,
    charge int,
    instrument varchar,
    database varchar,
    msdata text,
    usedfortraining boolean,
    splash varchar,
    ms1 boolean,
    ms2 boolean
);
