/*
 * Stand-in for a holder type of the generated PubChem PUG SOAP client, which no registry serves.
 * PUGSoap names it in the signature of an operation that nothing in the repository calls.
 */
package gov.nih.nlm.ncbi.pubchem.holders;

/**
 * An out parameter of PUGSoap operations that the local replacement does not offer.
 */
public final class AssayDescriptionTypeHolder implements javax.xml.rpc.holders.Holder {
}
