package de.cydaria.bioinf.sirius.io;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.algorithm.PolymerAlgorithm;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultEndgroup;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The candidate tables of a polymer analysis, the same for the PDF, XML and plain text exports.
 * A homologues series gives one table of monomer sum formulas (deviation = monomer mass - formula
 * mass, as in the series candidates panel); an endgroup gives one table per modification
 * (deviation = endgroup mass for that modification - formula mass, as in the endgroup candidates
 * panel). Rows are ordered by absolute deviation, at most maxCandidates of them.
 */
class PolymerResults {

	static class Row {
		String formula;
		double mass;
		double deviation;
	}

	static class Table {
		/** Label of the series or endgroup. */
		String name;
		/** Null for the monomer table of a series. */
		MassSpectrometerModification modification;
		/** Monomer mass, or endgroup mass for the modification. */
		double mass;
		/** Number of candidates before the limit. */
		int count;
		List<Row> rows = new ArrayList<Row>();
	}

	/**
	 * The tables of the results (HomologuesSeries or Endgroup values), in the map's order.
	 */
	static List<Table> tables(Map<String, Object> results, int maxCandidates) {
		List<Table> tables = new ArrayList<Table>();
		for (Map.Entry<String, Object> entry : results.entrySet()) {
			Object result = entry.getValue();
			if (result instanceof HomologuesSeries) {
				HomologuesSeries series = (HomologuesSeries) result;
				tables.add(table(entry.getKey(), null, series.getMonomerMass(), series.getMonomerDecompositions(), maxCandidates));
			} else if (result instanceof Endgroup) {
				Endgroup endgroup = (Endgroup) result;
				Map<MassSpectrometerModification, List<Decomposition>> decompositions = endgroup.getDecompositions();
				if (decompositions == null) {
					continue;
				}
				for (Map.Entry<MassSpectrometerModification, List<Decomposition>> mod : decompositions.entrySet()) {
					double mass = ((DefaultEndgroup) endgroup).calculateMass(mod.getKey());
					tables.add(table(entry.getKey(), mod.getKey(), mass, mod.getValue(), maxCandidates));
				}
			}
		}
		return tables;
	}

	private static Table table(String name, MassSpectrometerModification modification, double mass, List<Decomposition> candidates, int maxCandidates) {
		Table table = new Table();
		table.name = name;
		table.modification = modification;
		table.mass = mass;
		List<Row> rows = new ArrayList<Row>();
		if (candidates != null) {
			for (Decomposition candidate : candidates) {
				Row row = new Row();
				row.formula = ((DefaultDecomposition) candidate).getSequence();
				row.mass = PolymerAlgorithm.calcDecompositionMass(ComponentManager.getBiologicalDataService(), candidate, false);
				row.deviation = mass - row.mass;
				rows.add(row);
			}
		}
		Collections.sort(rows, new Comparator<Row>() {
			public int compare(Row r1, Row r2) {
				return Double.compare(Math.abs(r1.deviation), Math.abs(r2.deviation));
			}
		});
		table.count = rows.size();
		table.rows = rows.size() > maxCandidates ? new ArrayList<Row>(rows.subList(0, maxCandidates)) : rows;
		return table;
	}

	/**
	 * The text before the tables (PDF and plain text): the project's peaks, the mass spectrometer
	 * and decomposition settings, and the names of the exported results.
	 */
	static String input(Project project, String analysisName, PolymerRun run, Map<String, Object> results, String nl) {
		StringBuilder text = new StringBuilder();
		text.append(nl + "Project: " + project.getName() + nl);
		text.append(analysisName + " uses as input" + nl);
		text.append("a list of peaks (mass over charge, abundancy):" + nl);
		for (Peak peak : project.getPeaks()) {
			text.append("     " + peak.getMass() + "  " + peak.getAbundance() + nl);
		}
		text.append("and settings:" + nl);
		MassSpectrometerSettings ms = project.getMsSettings();
		if (ms != null) {
			text.append("mass spectrometer" + nl);
			text.append("mass error: " + ms.getMassError() + " " + ms.getMassErrorUnits() + nl);
			text.append("abundance error: " + ms.getAbundanceError() + " %" + nl);
			text.append("modifications:" + nl);
			for (MassSpectrometerModification modification : ms.getModifications()) {
				text.append("     " + modification + nl);
			}
		}
		PolymerAlgorithmSettings as = run.getAlgorithmSettings();
		text.append("decomposition parameters" + nl);
		text.append("blowup: " + as.getDecompositionBlowup() + nl);
		text.append("peak shift tolerance: " + as.getPeakShiftTolerance() + " Da" + nl);
		alphabet(text, "monomer alphabet", as.getAlphabet(), as.getBoundaries(), nl);
		alphabet(text, "endgroup alphabet", as.getEndgroupAlphabet(), as.getEndgroupBoundaries(), nl);
		text.append(nl + "Following homologues series and endgroups have been analyzed:" + nl);
		for (String name : results.keySet()) {
			text.append(name + nl);
		}
		text.append(nl + "Below see the results for each of them in detail:" + nl);
		return text.toString();
	}

	private static void alphabet(StringBuilder text, String title, DecompositionAlphabet da, DecompositionAlphabetBoundaries b, String nl) {
		if (da == null) {
			return;
		}
		text.append(title + " (character, mass):" + nl);
		List<String> constraints = new ArrayList<String>();
		for (int i = 0; i < da.size(); i++) {
			String name = da.getName(i);
			text.append("     " + name + "  " + da.getMass(i) + nl);
			int min = b.getMinimum(name);
			int max = b.getMaximum(name);
			if (min > 0 || max < Integer.MAX_VALUE) {
				constraints.add(name + "  " + (min > 0 ? min : "none") + "  " + (max < Integer.MAX_VALUE ? max : "none"));
			}
		}
		if (constraints.isEmpty()) {
			text.append("with constraints: none" + nl);
		} else {
			text.append("with constraints (character, min, max):" + nl);
			for (String constraint : constraints) {
				text.append("     " + constraint + nl);
			}
		}
	}

	/**
	 * The heading of a table, e.g. "monomer, mass 44.02621: 12 sum formulas (showing the best 10)";
	 * as in the compound export, the limit is named unless all candidates are exported.
	 */
	static String heading(Table table, int maxCandidates) {
		return (table.modification == null ? "monomer" : "modification " + table.modification)
				+ ", mass " + new DecimalFormat("0.######").format(table.mass) + ": " + table.count + " sum formulas"
				+ (maxCandidates < Integer.MAX_VALUE ? " (showing the best " + maxCandidates + ")" : "");
	}
}
