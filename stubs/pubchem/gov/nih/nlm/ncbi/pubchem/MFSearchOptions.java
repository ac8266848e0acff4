/*
 * Stand-in for a type of the generated PubChem PUG SOAP client, which no registry serves. PUGSoap
 * names it in the signature of an operation that nothing in the repository calls, so it is empty.
 */
package gov.nih.nlm.ncbi.pubchem;

/**
 * A parameter or result type of PUGSoap operations that the local replacement does not offer.
 */
public class MFSearchOptions implements java.io.Serializable {
}
