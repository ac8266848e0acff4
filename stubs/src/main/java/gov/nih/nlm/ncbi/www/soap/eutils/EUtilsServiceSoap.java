/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils;

import java.rmi.RemoteException;

import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;

/** The E-utilities port: search and summary. */
public interface EUtilsServiceSoap extends java.rmi.Remote {
    ESearchResult run_eSearch(ESearchRequest request) throws RemoteException;

    ESummaryResult run_eSummary(ESummaryRequest request) throws RemoteException;
}
