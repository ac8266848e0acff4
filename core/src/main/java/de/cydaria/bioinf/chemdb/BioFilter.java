package de.cydaria.bioinf.chemdb;

/**
 * Which structures a lookup returns: all, or only those of a biological database
 * ({@link DatasourceService#BIOFLAG}).
 */
public enum BioFilter {
    ALL, ONLY_BIO
}
