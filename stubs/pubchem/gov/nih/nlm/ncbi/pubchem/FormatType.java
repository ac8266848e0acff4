/*
 * Stand-in for a type of the generated PubChem PUG SOAP client, which no registry serves: the
 * structure formats the repository passes to the standardization service.
 */
package gov.nih.nlm.ncbi.pubchem;

/**
 * Structure formats of PUG operations.
 */
public enum FormatType {
    eFormat_SMILES,
    eFormat_InChI
}
