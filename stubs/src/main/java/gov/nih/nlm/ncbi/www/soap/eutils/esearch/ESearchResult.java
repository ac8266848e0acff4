/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils.esearch;

public class ESearchResult {
    private String count;
    private IdListType idList;

    public String getCount() { return count; }
    public void setCount(String count) { this.count = count; }
    public IdListType getIdList() { return idList; }
    public void setIdList(IdListType idList) { this.idList = idList; }
}
