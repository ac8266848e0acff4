/*
 * Writes the same analysis content as XML by building a DOM document in memory and serializing it
 * to the file, with indentation, only at the end. start creates the document with an export root
 * carrying program, project and analysis, plus a peaks element. add is the helper that creates
 * each element and appends it under its parent. export walks compounds and modifications itself.
 * exportPolymer takes ready tables from PolymerResults and groups consecutive tables of the same
 * name under one result element. Optional columns become attributes that are left out when their
 * flag is off.
 */
package de.cydaria.bioinf.sirius.io;

import de.cydaria.bioinf.sirius.ApplicationHeader;
import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Exports analysis results as XML with the content of the PDF export: the project's peaks, the
 * settings, and for each compound and modification the best candidates (element, and as chosen
 * monoisotopic mass, deviation from the measured mass, score).
 */
public class XMLExporter implements PeaksExporter {

	public XMLExporter() {
	}

	/**
	 * Creates an element in doc and appends it to parent in one step, returning it for attributes
	 * and children; parent may be the Document itself, which is how the root is made.
	 */
	private static org.w3c.dom.Element add(Document doc, org.w3c.dom.Node parent, String name) {
		org.w3c.dom.Element element = doc.createElement(name);
		parent.appendChild(element);
		return element;
	}

	/** A new document with the root element naming program, project and analysis, and the project's peaks. */
	private static org.w3c.dom.Element start(Project project, String analysisName) throws Exception {
		// A fresh document per call; nothing is kept between exports.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// With the document itself as parent, this becomes the single root element.
		org.w3c.dom.Element root = add(doc, doc, "export");
		root.setAttribute("program", ApplicationHeader.getProgramName());
		root.setAttribute("project", project.getName());
		root.setAttribute("analysis", analysisName);
		org.w3c.dom.Element peaks = add(doc, root, "peaks");
		for (Peak peak : project.getPeaks()) {
			org.w3c.dom.Element p = add(doc, peaks, "peak");
			p.setAttribute("mass", Double.toString(peak.getMass()));
			p.setAttribute("abundance", Double.toString(peak.getAbundance()));
		}
		return root;
	}

	private static void write(Document doc, File exportFile) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The transformer copies the DOM unchanged; INDENT only adds line breaks and indentation.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(exportFile));
	}

	public void export(Project project, String analysisName, Run run, Map<String, Compound> ions, File exportFile,
			int maxCandidates, boolean exportMass, boolean exportDeviation, boolean exportScore) throws Exception {
		AlgorithmSettings as = run.getAlgorithmSettings();
		org.w3c.dom.Element root = start(project, analysisName);
		// start returns only the root, so the document is reached through it.
		Document doc = root.getOwnerDocument();
		org.w3c.dom.Element settings = add(doc, root, "settings");
		settings.setAttribute("blowup", Double.toString(as.getDecompositionBlowup()));
		settings.setAttribute("peakShiftTolerance", Double.toString(as.getPeakShiftTolerance()));
		settings.setAttribute("massPrecisionAtFullIntensity", Double.toString(as.getMassPrecisionAtFullIntensity()));
		settings.setAttribute("massPrecisionAtMinIntensity", Double.toString(as.getMassPrecisionAtMinIntensity()));
		settings.setAttribute("abundancePrecisionAtFullIntensity", Double.toString(as.getAbundancePrecisionAtFullIntensity()));
		settings.setAttribute("abundancePrecisionAtMinIntensity", Double.toString(as.getAbundancePrecisionAtMinIntensity()));
		settings.setAttribute("abundanceCorrection", Double.toString(as.getAbundanceCorrection()));
		// The alphabet goes straight into settings as character children, without the wrapping
		// element exportPolymer uses.
		alphabet(doc, settings, as.getAlphabet(), as.getBoundaries());
		for (Map.Entry<String, Compound> entry : ions.entrySet()) {
			org.w3c.dom.Element compound = add(doc, root, "compound");
			compound.setAttribute("name", entry.getKey());
			for (ModifiedCompound modifiedCompound : entry.getValue().getModifiedCompounds()) {
				org.w3c.dom.Element modification = add(doc, compound, "modification");
				modification.setAttribute("name", String.valueOf(modifiedCompound.getModification()));
				List<ScoredCompoundCandidate> candidates = modifiedCompound.getCandidates();
				// Counts all candidates before the limit; e.g. 12 candidates with a limit of 10
				// give sumFormulas 12 and 10 candidate elements.
				modification.setAttribute("sumFormulas", Integer.toString(candidates.size()));
				// Sorts in place before the cut, so the kept candidates are the best by
				// ScoredCompoundCandidatesComparator.
				Collections.sort(candidates, ScoredCompoundCandidate.ScoredCompoundCandidatesComparator);
				for (int i = 0; i < candidates.size() && (maxCandidates == Integer.MAX_VALUE || i < maxCandidates); i++) {
					ScoredCompoundCandidate candidate = candidates.get(i);
					Element element = candidate.getElement();
					org.w3c.dom.Element c = add(doc, modification, "candidate");
					c.setAttribute("element", element.toString());
					if (exportMass) c.setAttribute("monoisotopicMass", Double.toString(element.getMass(0)));
					// Same deviation as the plain text export: first distribution peak mass minus
					// first modified peak mass.
					if (exportDeviation) c.setAttribute("deviation", Double.toString(candidate.getDistribution().get(0).getMass() - modifiedCompound.getModifiedPeaks().get(0).getMass()));
					if (exportScore) c.setAttribute("score", Double.toString(candidate.getScore()));
				}
			}
		}
		write(doc, exportFile);
	}

	/**
	 * A polymer analysis as XML with the content of the PDF export: peaks, mass spectrometer and
	 * decomposition settings, then per series or endgroup a table of the best candidates for each
	 * modification (none for the monomer of a series).
	 */
	public void exportPolymer(Project project, String analysisName, PolymerRun run, Map<String, Object> results,
			File exportFile, int maxCandidates, boolean exportMass, boolean exportDeviation) throws Exception {
		PolymerAlgorithmSettings as = run.getAlgorithmSettings();
		org.w3c.dom.Element root = start(project, analysisName);
		Document doc = root.getOwnerDocument();
		org.w3c.dom.Element settings = add(doc, root, "settings");
		MassSpectrometerSettings ms = project.getMsSettings();
		// The project may lack mass spectrometer settings; settings then gets no massError,
		// massErrorUnits or abundanceError attributes and no modification children.
		if (ms != null) {
			settings.setAttribute("massError", String.valueOf(ms.getMassError()));
			settings.setAttribute("massErrorUnits", String.valueOf(ms.getMassErrorUnits()));
			settings.setAttribute("abundanceError", String.valueOf(ms.getAbundanceError()));
			for (MassSpectrometerModification modification : ms.getModifications()) {
				add(doc, settings, "modification").setAttribute("name", String.valueOf(modification));
			}
		}
		settings.setAttribute("blowup", Double.toString(as.getDecompositionBlowup()));
		settings.setAttribute("peakShiftTolerance", Double.toString(as.getPeakShiftTolerance()));
		// The container elements are always added, so a null endgroup alphabet leaves an empty
		// endgroupAlphabet element.
		alphabet(doc, add(doc, settings, "monomerAlphabet"), as.getAlphabet(), as.getBoundaries());
		alphabet(doc, add(doc, settings, "endgroupAlphabet"), as.getEndgroupAlphabet(), as.getEndgroupBoundaries());
		// The result element being filled; null until the first table.
		org.w3c.dom.Element result = null;
		for (PolymerResults.Table table : PolymerResults.tables(results, maxCandidates)) {
			// A new result element starts whenever the name differs from the current one;
			// PolymerResults emits an endgroup's tables one after another, so each endgroup gets
			// one result holding a modification element per modification.
			if (result == null || !table.name.equals(result.getAttribute("name"))) {
				result = add(doc, root, "result");
				result.setAttribute("name", table.name);
			}
			// A series' table has no modification and becomes a monomer element; endgroup tables
			// become modification elements named after their modification.
			org.w3c.dom.Element candidates = add(doc, result, table.modification == null ? "monomer" : "modification");
			if (table.modification != null) candidates.setAttribute("name", String.valueOf(table.modification));
			candidates.setAttribute("mass", Double.toString(table.mass));
			// The count before the maxCandidates cut, while only the kept rows become candidate
			// elements.
			candidates.setAttribute("sumFormulas", Integer.toString(table.count));
			for (PolymerResults.Row row : table.rows) {
				org.w3c.dom.Element c = add(doc, candidates, "candidate");
				c.setAttribute("element", row.formula);
				if (exportMass) c.setAttribute("monoisotopicMass", Double.toString(row.mass));
				if (exportDeviation) c.setAttribute("deviation", Double.toString(row.deviation));
			}
		}
		write(doc, exportFile);
	}

	/**
	 * One character element per alphabet entry; a null alphabet leaves parent without children.
	 */
	private static void alphabet(Document doc, org.w3c.dom.Element parent, DecompositionAlphabet da, DecompositionAlphabetBoundaries b) {
		if (da == null) {
			return;
		}
		for (int i = 0; i < da.size(); i++) {
			org.w3c.dom.Element character = add(doc, parent, "character");
			String name = da.getName(i);
			character.setAttribute("name", name);
			character.setAttribute("mass", Double.toString(da.getMass(i)));
			// min and max appear only for real bounds, min above 0 and max below
			// Integer.MAX_VALUE; e.g. bounds 0 and 5 give only max="5".
			if (b.getMinimum(name) > 0) character.setAttribute("min", Integer.toString(b.getMinimum(name)));
			if (b.getMaximum(name) < Integer.MAX_VALUE) character.setAttribute("max", Integer.toString(b.getMaximum(name)));
		}
	}
}
