/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils.esummary;

public class ESummaryRequest {
    private String db;
    private String id;

    public String getDb() { return db; }
    public void setDb(String db) { this.db = db; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
