-- ChEBI tables (the columns the importer reads, and a few more)
CREATE TABLE compounds (
    id integer NOT NULL,
    name text,
    source character varying(32),
    parent_id integer,
    chebi_accession character varying(30),
    status character varying(1),
    star integer
);

CREATE TABLE structures (
    id integer NOT NULL,
    compound_id integer NOT NULL,
    structure text NOT NULL,
    type text NOT NULL,
    dimension text NOT NULL,
    default_structure character varying(1)
);
