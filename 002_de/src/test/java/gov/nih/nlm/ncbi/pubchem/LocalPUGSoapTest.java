/*
 * Exercises the PUGSoap standardization service obtained from PUGLocator. Each structure is
 * uploaded as bytes in a given format, standardized under a returned key, and fetched back in a
 * chosen format once the key's status is success. The tests fix the output for charge separation,
 * neutralization, Kekulé forms, isotopes and choice of the largest component. They also fix the
 * statuses for bad, empty and unknown input.
 */
package gov.nih.nlm.ncbi.pubchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;

/**
 * The rules of the local standardization service and the statuses it reports.
 */
class LocalPUGSoapTest {

    private final PUGSoap soap;

    LocalPUGSoapTest() throws Exception {
        soap = new PUGLocator().getPUGSoap();
    }

    /**
     * The calls must go upload, standardize, status, fetch. The status is asserted before fetching
     * because fetching a failed key throws, as the failure test shows.
     */
    private String standardize(String structure, FormatType in, FormatType out) throws RemoteException {
        final String key = soap.standardize(soap.inputStructureBase64(structure.getBytes(), in));
        assertEquals(StatusType.eStatus_Success, soap.getOperationStatus(key), structure);
        return soap.getStandardizedStructure(key, out);
    }

    private String smiles(String smiles) throws RemoteException {
        return standardize(smiles, FormatType.eFormat_SMILES, FormatType.eFormat_SMILES);
    }

    @Test
    void chargesAndAromaticity() throws Exception {
        // nitro groups and N-oxides charge-separated, whichever way they are written
        assertEquals(smiles("C[N+](=O)[O-]"), smiles("CN(=O)=O"));
        assertEquals("[O-][N+](C)(C)C", smiles("CN(C)(C)=O"));
        // other charges neutralized by hydrogens
        assertEquals("O=C(O)CCN", smiles("[NH3+]CCC(=O)[O-]"));
        assertEquals("N=1C=CC=CC1", smiles("c1cc[nH+]cc1"));
        // one Kekulé form for every way of writing the aromatic ring
        assertEquals(smiles("Cc1ccccc1"), smiles("CC1C=CC=CC=1"));
        assertEquals(smiles("Cc1ccccc1"), smiles("CC1=CC=CC=C1"));
        assertEquals("O=C(O)[13CH3]", smiles("[13CH3]C(=O)O")); // isotopes kept
        // the largest component, from an InChI
        assertEquals("InChI=1S/C2H4O2/c1-2(3)4/h1H3,(H,3,4)", standardize("InChI=1S/C2H4O2.Na/c1-2(3)4;/h1H3,(H,3,4);/q;+1/p-1",
                FormatType.eFormat_InChI, FormatType.eFormat_InChI));
    }

    @Test
    void failuresReportTheirStatus() throws Exception {
        final String invalid = soap.standardize(soap.inputStructureBase64("C1CC(".getBytes(), FormatType.eFormat_SMILES));
        assertEquals(StatusType.eStatus_InputError, soap.getOperationStatus(invalid));
        // An input error leaves nothing to fetch, yet its status message still quotes the input.
        assertThrows(RemoteException.class, () -> soap.getStandardizedStructure(invalid, FormatType.eFormat_SMILES));
        assertTrue(soap.getStatusMessage(invalid).contains("C1CC("));
        assertEquals(StatusType.eStatus_DataError, soap.getOperationStatus(soap.standardize(soap.inputStructureBase64(new byte[0], FormatType.eFormat_SMILES))));
        // A key the service never issued reports unknown rather than throwing.
        assertEquals(StatusType.eStatus_Unknown, soap.getOperationStatus(soap.standardize("no such key")));
    }
}
