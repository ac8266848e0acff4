/*
 * Stand-in for the generated PubChem PUG SOAP client's service locator, which no registry serves.
 * PubChem's SOAP service can't be reached from here: the port is a local replacement of its
 * standardization operations that standardizes with CDK (see LocalPUGSoap).
 */
package gov.nih.nlm.ncbi.pubchem;

import java.net.URL;
import java.rmi.Remote;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

/**
 * Locates the PUG port: the local standardization service of this process. It offers the port
 * only; dynamic calls, handlers and type mappings of a SOAP service are not offered.
 */
public class PUGLocator implements PUG {

    private static final String NAMESPACE = "http://pubchem.ncbi.nlm.nih.gov/";
    private static final QName PORT = new QName(NAMESPACE, "PUGSoap");

    public PUGLocator() {
    }

    @Override
    public String getPUGSoapAddress() {
        return LocalPUGSoap.ADDRESS;
    }

    @Override
    public PUGSoap getPUGSoap() throws ServiceException {
        return new LocalPUGSoap();
    }

    /**
     * the local port; it answers in this process whatever the address
     */
    @Override
    public PUGSoap getPUGSoap(URL portAddress) throws ServiceException {
        return getPUGSoap();
    }

    @Override
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (!PORT.equals(portName)) throw new ServiceException("unknown port " + portName);
        return getPort(serviceEndpointInterface);
    }

    @Override
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        if (!PUGSoap.class.equals(serviceEndpointInterface))
            throw new ServiceException("no port for " + serviceEndpointInterface);
        return getPUGSoap();
    }

    @Override
    public QName getServiceName() {
        return new QName(NAMESPACE, "PUG");
    }

    @Override
    public Iterator getPorts() throws ServiceException {
        return Collections.singletonList(PORT).iterator();
    }

    @Override
    public URL getWSDLDocumentLocation() {
        return null;
    }

    @Override
    public Call[] getCalls(QName portName) throws ServiceException {
        throw noCalls();
    }

    @Override
    public Call createCall(QName portName) throws ServiceException {
        throw noCalls();
    }

    @Override
    public Call createCall(QName portName, QName operationName) throws ServiceException {
        throw noCalls();
    }

    @Override
    public Call createCall(QName portName, String operationName) throws ServiceException {
        throw noCalls();
    }

    @Override
    public Call createCall() throws ServiceException {
        throw noCalls();
    }

    @Override
    public TypeMappingRegistry getTypeMappingRegistry() {
        throw new UnsupportedOperationException("the local PUG service has no type mappings");
    }

    @Override
    public HandlerRegistry getHandlerRegistry() {
        throw new UnsupportedOperationException("the local PUG service has no handlers");
    }

    private static ServiceException noCalls() {
        return new ServiceException("the local PUG service takes no dynamic calls");
    }
}
