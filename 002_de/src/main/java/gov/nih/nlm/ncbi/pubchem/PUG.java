/*
 * JAX-RPC service that gives the PUGSoap endpoint address and returns a PUGSoap port at that
 * address or at a given URL.
 */
package gov.nih.nlm.ncbi.pubchem;

public interface PUG extends javax.xml.rpc.Service {

    public java.lang.String getPUGSoapAddress();

    public gov.nih.nlm.ncbi.pubchem.PUGSoap getPUGSoap() throws javax.xml.rpc.ServiceException;

    public gov.nih.nlm.ncbi.pubchem.PUGSoap getPUGSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
