/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils.esummary;

public class ESummaryResult {
    private DocSumType[] docSum = new DocSumType[0];

    public DocSumType[] getDocSum() { return docSum; }
    public DocSumType getDocSum(int i) { return docSum[i]; }
    public void setDocSum(DocSumType[] docSum) { this.docSum = docSum; }
}
