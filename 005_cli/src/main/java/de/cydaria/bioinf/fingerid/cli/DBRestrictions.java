/*
 * Enumerates four restriction constants: fingerprints, structures, CIDS and synonyms.
 */
package de.cydaria.bioinf.fingerid.cli;

public enum DBRestrictions {

    FINGERPRINTS,STRUCTURES,CIDS,SYNONYMS;

}
