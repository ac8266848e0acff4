/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils.esummary;

public class DocSumType {
    private ItemType[] item;

    public DocSumType() { this(new ItemType[0]); }
    public DocSumType(ItemType[] item) { this.item = item; }
    public ItemType[] getItem() { return item; }
    public void setItem(ItemType[] item) { this.item = item; }
}
