/*
 * Stand-in for the generated NCBI E-utilities SOAP client (gov.nih.nlm.ncbi.www.soap.eutils),
 * which no registry serves: the types and members 014_sirius calls, written from its callers.
 * The SOAP service itself is retired and cannot be reached from here.
 */
package gov.nih.nlm.ncbi.www.soap.eutils.esummary;

import org.apache.axis.message.MessageElement;

/** One named item of a document summary; its content is a list of XML elements. */
public class ItemType {
    private String name;
    private MessageElement[] any;

    public ItemType() { }
    public ItemType(String name, MessageElement[] any) { this.name = name; this.any = any; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public MessageElement[] get_any() { return any; }
    public void set_any(MessageElement[] any) { this.any = any; }
}
