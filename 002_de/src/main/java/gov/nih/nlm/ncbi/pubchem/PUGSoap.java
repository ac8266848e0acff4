/*
 * Declares the remote operations of a PubChem SOAP port as a java.rmi.Remote interface, so any
 * call can fail with RemoteException. Inputs arrive as strings, int or String arrays, byte arrays
 * and generated enum or option types. Most operations return a String. IDExchange, download and
 * getAssayDescription are void and hand back their results through JAX-RPC holder arguments that
 * the call fills in. Boxed Integer and Boolean parameters accept null, unlike the int parameters.
 */
package gov.nih.nlm.ncbi.pubchem;

import gov.nih.nlm.ncbi.pubchem.holders.AssayDescriptionTypeHolder;
import gov.nih.nlm.ncbi.pubchem.holders.DataBlobTypeHolder;

public interface PUGSoap extends java.rmi.Remote {

    public java.lang.String getStandardizedStructure(java.lang.String inputLine, gov.nih.nlm.ncbi.pubchem.FormatType outputFormat) throws java.rmi.RemoteException;

    public int getStandardizedCID(java.lang.String inputLine) throws java.rmi.RemoteException;
    /**
     * listKey_start and listKey_count are boxed, so either may be null, and the result is a plain
     * int array.
     */
    public int[] getIDList(java.lang.String key, java.lang.Integer listKey_start, java.lang.Integer listKey_count) throws java.rmi.RemoteException;
    public gov.nih.nlm.ncbi.pubchem.EntrezKey getEntrezKey(java.lang.String key) throws java.rmi.RemoteException;

    public int getListItemsCount(java.lang.String key) throws java.rmi.RemoteException;

    public java.lang.String getStatusMessage(java.lang.String key) throws java.rmi.RemoteException;

    /**
     * response_ and error are out-parameters: pass StringHolder objects and read their value
     * fields after the call returns.
     */
    public void IDExchange(java.lang.String listKey, gov.nih.nlm.ncbi.pubchem.IDOperationType operation, gov.nih.nlm.ncbi.pubchem.PCIDType inputType, java.lang.String outputType, gov.nih.nlm.ncbi.pubchem.IDOutputFormatType outputFormat, java.lang.String outputName, gov.nih.nlm.ncbi.pubchem.CompressType compression, javax.xml.rpc.holders.StringHolder response_, javax.xml.rpc.holders.StringHolder error) throws java.rmi.RemoteException;

    public java.lang.String getDownloadUrl(java.lang.String operationId) throws java.rmi.RemoteException;
    public java.lang.String inputAssay(int assayId, gov.nih.nlm.ncbi.pubchem.AssayColumnsType assayColumns, java.lang.String outputType, java.lang.String listKey, gov.nih.nlm.ncbi.pubchem.AssayOutcomeFilterType outcomeFilter) throws java.rmi.RemoteException;
    public java.lang.String inputList(int[] IDList, gov.nih.nlm.ncbi.pubchem.PCIDType inputType) throws java.rmi.RemoteException;
    public java.lang.String inputListText(java.lang.String IDList, gov.nih.nlm.ncbi.pubchem.PCIDType inputType) throws java.rmi.RemoteException;
    /**
     * Takes the same parameters as getStandardizedStructure but returns a byte array instead of a
     * String.
     */
    public byte[] getStandardizedStructureBase64(java.lang.String inputLine, gov.nih.nlm.ncbi.pubchem.FormatType outputFormat) throws java.rmi.RemoteException;
    /**
     * Takes the structure as a byte array and is the counterpart of inputStructure, which takes a
     * String.
     */
    public java.lang.String inputStructureBase64(byte[] structureLine, gov.nih.nlm.ncbi.pubchem.FormatType inputFormat) throws java.rmi.RemoteException;
    public gov.nih.nlm.ncbi.pubchem.StatusType getOperationStatus(java.lang.String listKey) throws java.rmi.RemoteException;
    /**
     * Unlike inputList and inputListText, this takes the IDs as a String array and also takes a
     * name.
     */
    public java.lang.String inputListString(java.lang.String[] stringList, gov.nih.nlm.ncbi.pubchem.PCIDType inputType, java.lang.String name) throws java.rmi.RemoteException;
    /**
     * columnId is boxed and may be null; getAssayColumnDescriptions instead returns an array of
     * descriptions for the whole assay.
     */
    public gov.nih.nlm.ncbi.pubchem.ColumnDescriptionType getAssayColumnDescription(int assayId, gov.nih.nlm.ncbi.pubchem.HeadingType descriptionType, java.lang.Integer columnId) throws java.rmi.RemoteException;

    public java.lang.String standardize(java.lang.String structure) throws java.rmi.RemoteException;

    public gov.nih.nlm.ncbi.pubchem.ColumnDescriptionType[] getAssayColumnDescriptions(int assayId) throws java.rmi.RemoteException;
    public java.lang.String getEntrezUrl(gov.nih.nlm.ncbi.pubchem.EntrezKey entrezKey) throws java.rmi.RemoteException;
    /**
     * substructureSearch, superstructureSearch, similaritySearch2D and identitySearch share one
     * shape: a String, an options object and a LimitsType in, and a String out.
     */
    public java.lang.String substructureSearch(java.lang.String listKey, gov.nih.nlm.ncbi.pubchem.StructureSearchOptions searchOptions, gov.nih.nlm.ncbi.pubchem.LimitsType limits) throws java.rmi.RemoteException;
    public java.lang.String inputEntrez(gov.nih.nlm.ncbi.pubchem.EntrezKey entrezKey) throws java.rmi.RemoteException;
    public java.lang.String similaritySearch2D(java.lang.String listKey, gov.nih.nlm.ncbi.pubchem.SimilaritySearchOptions searchOptions, gov.nih.nlm.ncbi.pubchem.LimitsType limits) throws java.rmi.RemoteException;

    /**
     * response_ and blob are out-parameters filled by the call; includeBinaryAssaydata,
     * sidColumnId and includeSourceIds are boxed, so null can be passed for any of them.
     */
    public void download(java.lang.String listKey, gov.nih.nlm.ncbi.pubchem.FormatType format, gov.nih.nlm.ncbi.pubchem.CompressType compression, java.lang.Boolean includeBinaryAssaydata, java.lang.Integer sidColumnId, java.lang.Boolean includeSourceIds, javax.xml.rpc.holders.StringHolder response_, DataBlobTypeHolder blob) throws java.rmi.RemoteException;

    public java.lang.String superstructureSearch(java.lang.String listKey, gov.nih.nlm.ncbi.pubchem.StructureSearchOptions searchOptions, gov.nih.nlm.ncbi.pubchem.LimitsType limits) throws java.rmi.RemoteException;

    /**
     * Results come back through two holders: assayDescription receives an AssayDescriptionType and
     * xmlAssayDescription a DataBlobType. The three include flags are boxed.
     */
    public void getAssayDescription(int assayId, java.lang.Boolean includeDescription, java.lang.Boolean includeComments, java.lang.Boolean includeResultDescriptions, gov.nih.nlm.ncbi.pubchem.FormatType format, AssayDescriptionTypeHolder assayDescription, DataBlobTypeHolder xmlAssayDescription) throws java.rmi.RemoteException;

    public java.lang.String inputStructure(java.lang.String structureLine, gov.nih.nlm.ncbi.pubchem.FormatType inputFormat) throws java.rmi.RemoteException;
    /**
     * Takes two list-key strings; maxRecords and includeRowColumnForXML are boxed, so null can be
     * passed for either.
     */
    public java.lang.String scoreMatrix(java.lang.String listKey, java.lang.String listKey2, gov.nih.nlm.ncbi.pubchem.ScoreTypeType scoreType, gov.nih.nlm.ncbi.pubchem.MatrixFormatType format, gov.nih.nlm.ncbi.pubchem.CompressType compression, java.lang.Integer maxRecords, java.lang.Boolean includeRowColumnForXML) throws java.rmi.RemoteException;
    public java.lang.String MFSearch(java.lang.String mass, gov.nih.nlm.ncbi.pubchem.MFSearchOptions searchOptions, gov.nih.nlm.ncbi.pubchem.LimitsType limits) throws java.rmi.RemoteException;

    /**
     * assayId is a String here, while inputAssay and the assay description methods take it as an
     * int.
     */
    public java.lang.String assayDownload(java.lang.String assayId, gov.nih.nlm.ncbi.pubchem.AssayFormatType format, gov.nih.nlm.ncbi.pubchem.CompressType compression) throws java.rmi.RemoteException;
    public java.lang.String identitySearch(java.lang.String listKey, gov.nih.nlm.ncbi.pubchem.IdentitySearchOptions searchOptions, gov.nih.nlm.ncbi.pubchem.LimitsType limits) throws java.rmi.RemoteException;
}
