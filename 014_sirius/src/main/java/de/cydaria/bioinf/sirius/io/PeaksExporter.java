package de.cydaria.bioinf.sirius.io;

import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;

import java.io.File;
import java.util.Map;

/**
 * General interface for exporting peaks and results to a file.
 *
 */
public interface PeaksExporter {
	/**
	 * Exports the input peaks and output results to the specified file handle.
	 * @param project The current project.
	 * @param analysisName The used analysis for the results.
	 * @param run Run settings.
	 * @param ions List of possible compounds.
	 * @param exportFile Export file handle.
	 * @param maxCandidates The maxCandidates define how many candidates should be exported.
	 * @param exportMass Export the molecular mass.
	 * @param exportDeviation Export the deviation.
	 * @param exportScore Export the candidate score.
	 * @throws Exception
	 */
	abstract public void export(Project project,String analysisName, Run run,
			Map<String, Compound> ions, File exportFile, int maxCandidates, boolean exportMass,
			boolean exportDeviation, boolean exportScore) throws Exception;

	/**
	 * Exports the input peaks, the settings and the candidate sum formulas of a polymer analysis
	 * (the runs the program makes).
	 * @param results The exported homologues series and endgroups by their labels.
	 * @param exportMass Export the formula mass.
	 * @param exportDeviation Export the deviation from the series' or endgroup's mass.
	 */
	public void exportPolymer(Project project, String analysisName, PolymerRun run,
			Map<String, Object> results, File exportFile, int maxCandidates, boolean exportMass,
			boolean exportDeviation) throws Exception;
}
