/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils.esearch;

public class ESearchRequest {
    private String db;
    private String term;

    public String getDb() { return db; }
    public void setDb(String db) { this.db = db; }
    public String getTerm() { return term; }
    public void setTerm(String term) { this.term = term; }
}
