/*
 * A typesafe enumeration of three ID output formats that maps each string value to one shared
 * instance, for use as an Axis SOAP enum type. Each constructor call registers its instance in a
 * static table. fromValue and readResolve use that table to turn a string back into the instance,
 * so identity equality holds even after Java deserialization. Static helpers supply Axis enum
 * serializers and the XML type description.
 */
package gov.nih.nlm.ncbi.pubchem;

public class IDOutputFormatType implements java.io.Serializable {
    private java.lang.String _value_;
    /**
     * Must be declared above the constants below, because static initializers run in text order
     * and the constructor writes into this map.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected IDOutputFormatType(java.lang.String value) {
        _value_ = value;
        // A second constructor call with the same value replaces the earlier entry, so lookups
        // return only the latest instance.
        _table_.put(_value_,this);
    }

    public static final java.lang.String _eIDOutputFormat_Entrez = "eIDOutputFormat_Entrez";
    public static final java.lang.String _eIDOutputFormat_FileList = "eIDOutputFormat_FileList";
    public static final java.lang.String _eIDOutputFormat_FilePair = "eIDOutputFormat_FilePair";
    public static final IDOutputFormatType eIDOutputFormat_Entrez = new IDOutputFormatType(_eIDOutputFormat_Entrez);
    public static final IDOutputFormatType eIDOutputFormat_FileList = new IDOutputFormatType(_eIDOutputFormat_FileList);
    public static final IDOutputFormatType eIDOutputFormat_FilePair = new IDOutputFormatType(_eIDOutputFormat_FilePair);
    public java.lang.String getValue() { return _value_;}
    public static IDOutputFormatType fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        IDOutputFormatType enumeration = (IDOutputFormatType)
            _table_.get(value);
        // Any string that was never registered, such as one in a different case, ends here with an
        // exception that has no message.
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static IDOutputFormatType fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity comparison works because each value has exactly one instance, created on lines
     * 20–22.
     */
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    /**
     * Hashes the string value, which stays consistent with the identity equals because each value
     * maps to one instance.
     */
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
    /**
     * Swaps a deserialized copy for the registered instance, so == comparisons keep working after
     * Java serialization.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
        }
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
        }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(IDOutputFormatType.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://pubchem.ncbi.nlm.nih.gov/", "IDOutputFormatType"));
    }
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
