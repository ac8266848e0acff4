/*
 * Stand-in for a type of the generated PubChem PUG SOAP client, which no registry serves: the
 * operation statuses the local standardization service (LocalPUGSoap) reports.
 */
package gov.nih.nlm.ncbi.pubchem;

/**
 * Status of a PUG operation: queued or running while it is not done, then success or the kind of
 * failure (input that can't be read, data that can't be processed, an unknown key).
 */
public enum StatusType {
    eStatus_Unknown,
    eStatus_Success,
    eStatus_InputError,
    eStatus_DataError,
    eStatus_Running,
    eStatus_Queued
}
