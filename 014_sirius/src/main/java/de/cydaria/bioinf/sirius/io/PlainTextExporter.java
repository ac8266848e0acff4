/*
 * Writes a plain text report of an analysis to a file in UTF-8: program name and web site, the
 * project's peaks, the algorithm settings, then tab separated candidate tables. export handles a
 * compound analysis by walking each compound's modified compounds itself. exportPolymer takes the
 * preamble and the ready-made tables from PolymerResults and only prints them, starting a titled
 * section whenever the table name changes. Both methods pass any exception on to the caller. The
 * columns after the formula appear only for the flags that are set, in header and rows alike.
 */
package de.cydaria.bioinf.sirius.io;

import de.cydaria.bioinf.sirius.ApplicationHeader;
import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Exports analysis results as plain text with the content of the PDF export: the project's
 * peaks, the settings, and for each compound and modification a tab separated table of the best
 * candidates (element, and as chosen monoisotopic mass, deviation from the measured mass, score).
 */
public class PlainTextExporter implements PeaksExporter {

	public PlainTextExporter() {
	}

	public void export(Project project, String analysisName, Run run, Map<String, Compound> ions, File exportFile,
			int maxCandidates, boolean exportMass, boolean exportDeviation, boolean exportScore) throws Exception {
		AlgorithmSettings as = run.getAlgorithmSettings();
		// Try-with-resources closes the writer and the file whether writing succeeds or throws;
		// FileOutputStream replaces any existing file content.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(exportFile), StandardCharsets.UTF_8))) {
			out.println(ApplicationHeader.getProgramName());
			out.println(ApplicationHeader.getWebSite());
			out.println();
			out.println("Project: " + project.getName());
			out.println(analysisName + " uses as input");
			out.println("a list of peaks (mass over charge, abundancy):");
			for (Peak peak : project.getPeaks()) {
				out.println("\t" + peak.getMass() + "\t" + peak.getAbundance());
			}
			out.println("and settings:");
			out.println("decomposition parameters");
			out.println("blowup: " + as.getDecompositionBlowup());
			out.println("peak shift tolerance: " + as.getPeakShiftTolerance() + " Da");
			out.println("alphabet (character, mass):");
			DecompositionAlphabet da = as.getAlphabet();
			DecompositionAlphabetBoundaries b = as.getBoundaries();
			// A min of 0 or below and a max of Integer.MAX_VALUE mean no bound and print as none;
			// e.g. min 0, max 5 prints min none, max 5.
			for (int i = 0; i < da.size(); i++) {
				String name = da.getName(i);
				int min = b.getMinimum(name);
				int max = b.getMaximum(name);
				out.println("\t" + name + "\t" + da.getMass(i) + "\tmin " + (min > 0 ? min : "none") + "\tmax " + (max < Integer.MAX_VALUE ? max : "none"));
			}
			out.println("scoring parameters");
			out.println("mass precision at full intensity: " + as.getMassPrecisionAtFullIntensity() + " ppm");
			out.println("mass precision at min intensity: " + as.getMassPrecisionAtMinIntensity() + " ppm");
			out.println("abundance precision at full intensity: " + as.getAbundancePrecisionAtFullIntensity() + " %");
			out.println("abundance precision at min intensity: " + as.getAbundancePrecisionAtMinIntensity() + " %");
			out.println("abundance correction: " + as.getAbundanceCorrection() + " %");
			for (Map.Entry<String, Compound> entry : ions.entrySet()) {
				out.println();
				out.println("Compound: " + entry.getKey());
				List<ModifiedCompound> modifiedCompounds = entry.getValue().getModifiedCompounds();
				for (ModifiedCompound modifiedCompound : modifiedCompounds) {
					List<ScoredCompoundCandidate> candidates = modifiedCompound.getCandidates();
					// Sorts the list from getCandidates in place, so the first rows are the best
					// by ScoredCompoundCandidatesComparator.
					Collections.sort(candidates, ScoredCompoundCandidate.ScoredCompoundCandidatesComparator);
					// A maxCandidates of Integer.MAX_VALUE means all candidates; only a smaller
					// limit is named in the line.
					out.println("Modification: " + modifiedCompound.getModification() + " (" + candidates.size() + " sum formulas"
							+ (maxCandidates < Integer.MAX_VALUE ? ", showing the best " + maxCandidates : "") + ")");
					StringBuilder header = new StringBuilder("Element");
					if (exportMass) header.append("\tMonoisotopic Mass");
					if (exportDeviation) header.append("\tDeviation");
					if (exportScore) header.append("\tScore");
					out.println(header);
					// Ends at the limit or at the list's end, whichever comes first; a limit of 10
					// with 3 candidates prints 3 rows.
					for (int i = 0; i < candidates.size() && (maxCandidates == Integer.MAX_VALUE || i < maxCandidates); i++) {
						ScoredCompoundCandidate candidate = candidates.get(i);
						Element element = candidate.getElement();
						StringBuilder row = new StringBuilder(element.toString());
						if (exportMass) row.append('\t').append(element.getMass(0));
						// Deviation is the first peak mass of the candidate's distribution minus
						// the first modified peak mass, e.g. 301.142 - 301.140 = 0.002.
						if (exportDeviation) row.append('\t').append(candidate.getDistribution().get(0).getMass() - modifiedCompound.getModifiedPeaks().get(0).getMass());
						if (exportScore) row.append('\t').append(candidate.getScore());
						out.println(row);
					}
				}
			}
		}
	}

	/**
	 * A polymer analysis as plain text with the content of the PDF export: the input and settings,
	 * then per series or endgroup and modification a tab separated table of the best candidates.
	 */
	public void exportPolymer(Project project, String analysisName, PolymerRun run, Map<String, Object> results,
			File exportFile, int maxCandidates, boolean exportMass, boolean exportDeviation) throws Exception {
		// The same separator println writes, so the preamble from PolymerResults.input matches the
		// rest of the file.
		String nl = System.getProperty("line.separator");
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(exportFile), StandardCharsets.UTF_8))) {
			out.println(ApplicationHeader.getProgramName());
			out.println(ApplicationHeader.getWebSite());
			// print, not println, since the text already begins and ends with a separator.
			out.print(PolymerResults.input(project, analysisName, run, results, nl));
			String name = null;
			for (PolymerResults.Table table : PolymerResults.tables(results, maxCandidates)) {
				// Tables of one endgroup arrive one after another, so comparing with the previous
				// name prints each title once; name starts null, so the first title is always
				// printed.
				if (!table.name.equals(name)) {
					name = table.name;
					out.println();
					out.println(name + ":");
				}
				out.println(PolymerResults.heading(table, maxCandidates));
				StringBuilder header = new StringBuilder("Element");
				if (exportMass) header.append("\tMonoisotopic Mass");
				if (exportDeviation) header.append("\tDeviation");
				out.println(header);
				// Rows arrive sorted by absolute deviation and already cut to maxCandidates.
				for (PolymerResults.Row row : table.rows) {
					StringBuilder line = new StringBuilder(row.formula);
					if (exportMass) line.append('\t').append(row.mass);
					if (exportDeviation) line.append('\t').append(row.deviation);
					out.println(line);
				}
			}
		}
	}
}
