/*
 * Stand-in for the NCBI E-utilities SOAP service (gov.nih.nlm.ncbi.www.soap.eutils), which is
 * retired and cannot be reached from here: esearch and esummary answered from a local compound
 * file, a tab-separated table whose header names the summary items (e.g. CID, MolecularFormula,
 * IUPACName, ...). Its path is the system property eutils.compounds (a file or a URL); unset, the
 * example table eutils/compounds.tsv on the class path is read.
 */
package gov.nih.nlm.ncbi.www.soap.eutils;

import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.IdListType;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.DocSumType;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ItemType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.Text;

/** The E-utilities port over the rows of a local compound table. */
class LocalEUtilsService implements EUtilsServiceSoap {

    /** The only database the table stands for; its ids are the CID column. */
    static final String DATABASE = "pccompound";

    private static final Pattern ELEMENT = Pattern.compile("([A-Z][a-z]?)(\\d*)");
    private static final Pattern FIELD_TAG = Pattern.compile("\\s*\\[[A-Za-z ]+\\]\\s*$");

    private final String[] header;
    private final List<String[]> rows = new ArrayList<String[]>();

    LocalEUtilsService(URL table) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(table.openStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("Empty compound table " + table);
            }
            header = line.split("\t", -1);
            while ((line = in.readLine()) != null) {
                if (line.trim().length() > 0) {
                    rows.add(line.split("\t", -1));
                }
            }
        }
    }

    /**
     * A term that is a sum formula (optionally tagged, e.g. "C6H12O6[MF]") finds the rows whose
     * MolecularFormula has the same element counts, in any order; any other term finds the rows
     * whose IUPACName or SynonymList contains it, ignoring case.
     */
    public ESearchResult run_eSearch(ESearchRequest request) throws RemoteException {
        List<String> ids = new ArrayList<String>();
        String term = request.getTerm() == null ? "" : FIELD_TAG.matcher(request.getTerm()).replaceAll("").trim();
        Map<String, Integer> formula = parseFormula(term);
        if (DATABASE.equals(request.getDb()) && term.length() > 0) {
            for (String[] row : rows) {
                boolean matches = formula != null
                        ? formula.equals(parseFormula(value(row, "MolecularFormula")))
                        : (value(row, "IUPACName") + "\t" + value(row, "SynonymList")).toLowerCase().contains(term.toLowerCase());
                if (matches) {
                    ids.add(value(row, "CID"));
                }
            }
        }
        ESearchResult result = new ESearchResult();
        result.setCount(String.valueOf(ids.size()));
        result.setIdList(new IdListType(ids.toArray(new String[0])));
        return result;
    }

    /**
     * One document summary per id found (ids separated by commas), with one item per column of
     * the table; a list column (name ending in "List") gives one value per ";"-separated entry.
     */
    public ESummaryResult run_eSummary(ESummaryRequest request) throws RemoteException {
        List<DocSumType> docSums = new ArrayList<DocSumType>();
        if (DATABASE.equals(request.getDb()) && request.getId() != null) {
            for (String id : request.getId().split(",")) {
                for (String[] row : rows) {
                    if (id.trim().equals(value(row, "CID"))) {
                        ItemType[] items = new ItemType[header.length];
                        for (int i = 0; i < header.length; i++) {
                            String cell = i < row.length ? row[i] : "";
                            String[] values = header[i].endsWith("List") ? cell.split(";") : new String[]{cell};
                            MessageElement[] any = new MessageElement[values.length];
                            for (int v = 0; v < values.length; v++) {
                                any[v] = new MessageElement(new Text(values[v].trim()));
                            }
                            items[i] = new ItemType(header[i], any);
                        }
                        docSums.add(new DocSumType(items));
                    }
                }
            }
        }
        ESummaryResult result = new ESummaryResult();
        result.setDocSum(docSums.toArray(new DocSumType[0]));
        return result;
    }

    private String value(String[] row, String column) {
        for (int i = 0; i < header.length && i < row.length; i++) {
            if (header[i].equals(column)) {
                return row[i];
            }
        }
        return "";
    }

    /** Element counts of a sum formula such as "C6H12O6", or null if the text is none. */
    static Map<String, Integer> parseFormula(String text) {
        Matcher m = ELEMENT.matcher(text);
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        int end = 0;
        while (m.find() && m.start() == end) {
            int n = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
            counts.merge(m.group(1), n, Integer::sum);
            end = m.end();
        }
        return end == text.length() && end > 0 ? counts : null;
    }
}
