/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils;

import javax.xml.rpc.ServiceException;

/** Locates the E-utilities port; the remote service is not reachable, so this reports so. */
public class EUtilsServiceLocator {

    public EUtilsServiceLocator() {
    }

    public EUtilsServiceSoap geteUtilsServiceSoap() throws ServiceException {
        throw new ServiceException("The NCBI E-utilities SOAP service cannot be reached");
    }
}
