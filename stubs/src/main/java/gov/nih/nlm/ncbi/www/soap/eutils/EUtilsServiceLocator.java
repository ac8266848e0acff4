/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here; the port answers from a
 * local compound table instead (see LocalEUtilsService).
 */
package gov.nih.nlm.ncbi.www.soap.eutils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Locates the E-utilities port: the local compound table named by the system property
 * eutils.compounds (a file path or a URL), else the example table eutils/compounds.tsv on the
 * class path. A table that can't be read makes the service unreachable.
 */
public class EUtilsServiceLocator {

    public static final String COMPOUNDS_PROPERTY = "eutils.compounds";

    public EUtilsServiceLocator() {
    }

    public EUtilsServiceSoap geteUtilsServiceSoap() throws ServiceException {
        String setting = System.getProperty(COMPOUNDS_PROPERTY);
        try {
            URL table;
            if (setting == null || setting.trim().isEmpty()) {
                table = EUtilsServiceLocator.class.getClassLoader().getResource("eutils/compounds.tsv");
            } else if (new File(setting).exists()) {
                table = new File(setting).toURI().toURL();
            } else {
                table = new URL(setting);
            }
            if (table == null) {
                throw new IOException("no compound table");
            }
            return new LocalEUtilsService(table);
        } catch (IOException e) {
            throw new ServiceException("The E-utilities service cannot be reached: compound table "
                    + (setting == null ? "eutils/compounds.tsv" : setting) + " can't be read (" + e.getMessage() + ")", e);
        }
    }
}
