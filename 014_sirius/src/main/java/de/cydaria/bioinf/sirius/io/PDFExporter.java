/*
 * Writes analysis results to a PDF with iText: export() for a regular run and exportPolymer() for
 * a polymer run. Both open an A4 document, write a program header, then a paragraph with the input
 * peaks and settings, then candidate tables. Each compound or series starts on a new page and gets
 * one table per modification. The column count follows the export flags, and newTable puts a
 * heading row over all columns. Values below minNormalFormat switch to exponential notation, and
 * the document is closed whether writing succeeds or fails.
 */
package de.cydaria.bioinf.sirius.io;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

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

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exports the results as a PDF document including mass, deviation, score tables for each compound and the analysis settings.
 */
public class PDFExporter implements PeaksExporter {

	/**
	 * Threshold below which cells use dfExponential; export() compares the signed value, so a
	 * score of zero prints as "0E0", while exportPolymer compares the absolute deviation.
	 */
	private static double minNormalFormat = 0.000001;
	
	/**
	 * Exports the input and results of one analysis run to a pdf file.
	 * @param project The used project.
	 * @param analysisName The name of the used analysis.
	 * @param run Run settings.
	 * @param compounds List of identified CompoundsCandidates (sum formulas).
	 * @param pdfFile A handle to the file where to export to.
	 * @param maxCandidates The maxCandidates define how many candidates should be exported.
	 * @param exportMass Export the molecular mass.
	 * @param exportDeviation Export the deviation.
	 * @param exportScore Export the candidate score.
	 * @throws Exception
	 */
	public void export(Project project, String analysisName, Run run,
			Map<String, Compound> compounds, File pdfFile, int maxCandidates, boolean exportMass,
			boolean exportDeviation, boolean exportScore) throws Exception {
		// A4 page; iText takes the margins in points as left 10, right 10, top 20, bottom 30.
		Document document = new Document(PageSize.A4, 10, 10, 20, 30);
		
		// Every line break in the header and settings text comes from this separator embedded in
		// the strings.
		String nl = System.getProperty("line.separator");
		
		// dfExponential keeps up to six mantissa decimals, e.g. 0.00000025 gives "2.5E-7";
		// dfNormal keeps up to six fraction digits without trailing zeros, e.g. 0.5 gives "0.5".
		DecimalFormat dfExponential = new DecimalFormat("0.######E0");
		DecimalFormat dfNormal = new DecimalFormat("0.######");
		project.getMsSettings();
		AlgorithmSettings as = run.getAlgorithmSettings();
		// Opening the writer and every later step run inside this try, so a failure at any point
		// still closes the document before the error propagates.
		try {
			Font mainFont = FontFactory.getFont("Times", 11, Color.BLACK);
			Font ionFont = FontFactory.getFont("Times", 10, Color.BLACK);
			
			// The writer must be attached before open(); the FileOutputStream creates or truncates
			// pdfFile here.
			PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
			document.addTitle(pdfFile.getName());
			document.addCreator(ApplicationHeader.getProgramName());
			document.addCreationDate();
			document.open();
			
			document.add(new Paragraph(ApplicationHeader.getProgramName() + nl + "Polymer Labeling Using Mass Spectrometry" + nl + "Copyright 2010" + nl + "Sample Research Group" + nl + "Example Institute" + nl + ApplicationHeader.getWebSite() + nl, mainFont));
			
			// Gathers the input and settings text, which is added as one Paragraph after the
			// compound list; the buffer is replaced for each compound below.
			StringBuffer contentBuffer = new StringBuffer("");
			
			contentBuffer.append(nl + "Project: " + project.getName() + nl);
			contentBuffer.append(analysisName + " uses as input" + nl);
			contentBuffer.append("a list of peaks (mass over charge, abundancy):" + nl);
			
			for (Iterator<Peak> iterator = project.getPeaks().iterator(); iterator.hasNext();) {
				Peak peak = iterator.next();
				contentBuffer.append("     " + peak.getMass() + "  " + peak.getAbundance() + nl);
			}

			contentBuffer.append("and settings:" + nl);
			contentBuffer.append("decomposition parameters" + nl);
			contentBuffer.append("blowup: " + as.getDecompositionBlowup() + nl);
			contentBuffer.append("peak shift tolerance: " + as.getPeakShiftTolerance() + " Da" + nl);
			contentBuffer.append("alphabet (character, mass):" + nl);
			
			DecompositionAlphabet da = as.getAlphabet();
			for (int i = 0; i < da.getNames().size(); i++){
				contentBuffer.append("     " + da.getName(i) + "  " + da.getMass(i) + nl);
			}
			
			DecompositionAlphabetBoundaries b = as.getBoundaries();
			List<String> nameBoundaries = new ArrayList<String>();
			// Only characters with a minimum above 0 or a maximum below Integer.MAX_VALUE are
			// listed, with an unset side shown as "none": min 0 and max 3 give "C  none  3", min 2
			// with no max gives "N  2  none".
			for (Iterator<String> iterator = da.getNames().iterator(); iterator.hasNext();) {
				String name = iterator.next();
				int max = b.getMaximum(name);
				int min = b.getMinimum(name);
				if (min > 0 || max < Integer.MAX_VALUE) 
					nameBoundaries.add(name + "  " + (min > 0 ? min : "none") + "  " + (max < Integer.MAX_VALUE ? max : "none"));
			}
			if (nameBoundaries.isEmpty()){
				contentBuffer.append("with constraints: none" + nl);
			} else {
				contentBuffer.append("with constraints (character, min, max):" + nl);
				for (Iterator<String> iterator = nameBoundaries.iterator(); iterator.hasNext();) {
					contentBuffer.append("     " + iterator.next() + nl);
				}
			}
			contentBuffer.append("scoring parameters" + nl);
			contentBuffer.append("mass precision " + nl);
			// %.1f rounds to one decimal, e.g. 2.04 prints as "2.0 ppm".
			contentBuffer.append("\t at full intensity: " + String.format("%.1f %s", (as.getMassPrecisionAtFullIntensity()), "ppm") + nl);
			contentBuffer.append("\t at min intensity:  " + String.format("%.1f %s", (as.getMassPrecisionAtMinIntensity()), "ppm") + nl);
			contentBuffer.append("abundance precision " + nl);
			contentBuffer.append("\t at full intensity: " + String.format("%.1f %s", as.getAbundancePrecisionAtFullIntensity(), "%" ) + nl);
			contentBuffer.append("\t at min intensity:  " + String.format("%.1f %s", as.getAbundancePrecisionAtMinIntensity(), "%") + nl);
			contentBuffer.append("abundance correction: " + String.format("%.1f %s", as.getAbundanceCorrection(), "%" ) + nl);
			
			contentBuffer.append(nl + "Following compounds have been analyzed:" + nl);
			// Keys come in the map's iteration order; the page loop below walks the same keySet,
			// so this list matches the order of the pages.
			for (Iterator<String> iterator = compounds.keySet().iterator(); iterator.hasNext(); ){
				contentBuffer.append(iterator.next() + nl);
			}
			contentBuffer.append(nl + "Below see the results for each compound in detail:" + nl);
			
			document.add(new Paragraph(contentBuffer.toString(), mainFont));
			
			// One Element column plus one per enabled flag, e.g. mass and score alone give 3;
			// newTable spans its heading over this count.
			int columns = 1;
			if (exportMass)
				columns++;
			if (exportDeviation)
				columns++;
			if (exportScore)
				columns++;

			for (Iterator<String> iterator = compounds.keySet().iterator(); iterator.hasNext();) {
				document.newPage();
				String c = iterator.next();
				Compound ion = compounds.get(c);
				
				List<ModifiedCompound> mComps = ion.getModifiedCompounds();
				
				contentBuffer = new StringBuffer("");
				contentBuffer.append(nl + c + " has ");
				// With several modifications the counts are joined by "/", e.g. "12 (mod A)/8 (mod
				// B) sum formulas"; with one, only the bare count appears. An empty list reaches
				// get(0), which throws, and the catch then closes the document and rethrows.
				if (mComps.size() > 1){
					for (Iterator<ModifiedCompound> iterator2 = mComps.iterator(); iterator2.hasNext();) {
						ModifiedCompound modifiedComp = iterator2.next();
						contentBuffer.append(modifiedComp.getCandidates().size() + " (" + modifiedComp.getModification() + ")");
						if (iterator2.hasNext())
							contentBuffer.append("/");
					}
				} else {
					contentBuffer.append(ion.getModifiedCompounds().get(0).getCandidates().size());
				}
				contentBuffer.append(" sum formulas");
				// Integer.MAX_VALUE means no limit; any other limit prints the note, even when
				// fewer candidates exist.
				if (maxCandidates < Integer.MAX_VALUE)
					contentBuffer.append(" (showing the best " + maxCandidates + ")");
				contentBuffer.append(":" + nl);
				
				document.add(new Paragraph(contentBuffer.toString(), mainFont));
				
				for (Iterator<ModifiedCompound> iterator2 = mComps.iterator(); iterator2.hasNext(); ){
					ModifiedCompound mIon = iterator2.next();
					
					Table table = newTable(columns, nl + "Modification: " + mIon.getModification() + nl, mainFont);
					
					table.addCell(new Phrase("Element", mainFont));
					
					if (exportMass)
						table.addCell(new Phrase("Monoisotopic Mass", mainFont));
					if (exportDeviation)
						table.addCell(new Phrase("Deviation", mainFont));
					if (exportScore)
						table.addCell(new Phrase("Score", mainFont));
					
					List<ScoredCompoundCandidate> ions = mIon.getCandidates();
					// Sorts the list from getCandidates() in place, highest score first, so the
					// row limit below keeps the best candidates.
					Collections.sort(ions, ScoredCompoundCandidate.ScoredCompoundCandidatesComparator);
					Iterator<ScoredCompoundCandidate> iterator3 = ions.iterator();
					// Stops after maxCandidates rows unless it is Integer.MAX_VALUE, e.g. a limit
					// of 5 over 12 candidates gives 5 rows; a limit of 0 or below leaves only the
					// two header rows.
					for (int i3 = 0; iterator3.hasNext() && (maxCandidates == Integer.MAX_VALUE || i3 < maxCandidates); i3++) {

						ScoredCompoundCandidate sci = iterator3.next();
						Element el = sci.getElement();
						table.addCell(new Phrase(el.toString(), ionFont));
						
						// Each row must add exactly one cell per counted column, or later cells
						// shift into the wrong columns.
						if (exportMass) {
							double mass = el.getMass(0);
							table.addCell(new Phrase((mass < minNormalFormat ? dfExponential.format(mass) : dfNormal.format(mass)), ionFont));
						}
						if (exportDeviation){
							// The same measured mass, from the first modified peak, serves every
							// candidate row of this modification.
							double measuredMass = mIon.getModifiedPeaks().get(0).getMass();
							// The candidate's ion m/z (the first peak of its isotope pattern, as
							// in the candidates table) minus the measured m/z of the first
							// modified peak; its neutral mass would be off by the modification.
							// For example, 203.0526 - 203.0527 = -0.0001; a negative result goes
							// to exponential form.
							double deviation = sci.getDistribution().get(0).getMass() - measuredMass;
							table.addCell(new Phrase((deviation < minNormalFormat ? dfExponential.format(deviation) : dfNormal.format(deviation)), ionFont));
						}
						
						if (exportScore) {
							double score = sci.getScore();
							// Infinite scores skip formatting and print through Double.toString as
							// "Infinity" or "-Infinity", in the default font rather than ionFont.
							if (!Double.isInfinite(score))
								table.addCell(new Phrase((score < minNormalFormat ? dfExponential.format(score) : dfNormal.format(score)), ionFont));
							else 
								table.addCell(new Phrase(Double.toString(score)));
						}
					}
					document.add(table);
				}
			}
 		} catch (Error | Exception e){
 			document.close();
 			throw e;
 		} 
		document.close();
	}
	
	/**
	 * Exports the input and the candidate sum formulas of a polymer analysis to a pdf file, in the
	 * layout of {@link #export}: header, input and settings, then per series or endgroup a table
	 * for each modification.
	 */
	public void exportPolymer(Project project, String analysisName, PolymerRun run,
			Map<String, Object> results, File pdfFile, int maxCandidates, boolean exportMass,
			boolean exportDeviation) throws Exception {
		// Same page setup, number formats and fonts as export(), but without a score column.
		Document document = new Document(PageSize.A4, 10, 10, 20, 30);
		String nl = System.getProperty("line.separator");
		DecimalFormat dfExponential = new DecimalFormat("0.######E0");
		DecimalFormat dfNormal = new DecimalFormat("0.######");
		try {
			Font mainFont = FontFactory.getFont("Times", 11, Color.BLACK);
			Font ionFont = FontFactory.getFont("Times", 10, Color.BLACK);
			PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
			document.addTitle(pdfFile.getName());
			document.addCreator(ApplicationHeader.getProgramName());
			document.addCreationDate();
			document.open();

			document.add(new Paragraph(ApplicationHeader.getProgramName() + nl + "Polymer Labeling Using Mass Spectrometry" + nl + ApplicationHeader.getWebSite() + nl, mainFont));
			// PolymerResults.input builds the input and settings paragraph, using nl as the line
			// separator.
			document.add(new Paragraph(PolymerResults.input(project, analysisName, run, results, nl), mainFont));

			int columns = 1;
			if (exportMass)
				columns++;
			if (exportDeviation)
				columns++;
			// Holds the previous table's series or endgroup name; starting at null makes the first
			// table open a page.
			String name = null;
			// A page break and a name heading come only when the name changes, so the tables of
			// one name stay together only if tables() returns them one after another.
			for (PolymerResults.Table result : PolymerResults.tables(results, maxCandidates)) {
				// Each series or endgroup starts on a new page.
				if (!result.name.equals(name)) {
					name = result.name;
					document.newPage();
					document.add(new Paragraph(nl + name + ":" + nl, mainFont));
				}
				Table table = newTable(columns, nl + PolymerResults.heading(result, maxCandidates) + nl, mainFont);
				table.addCell(new Phrase("Element", mainFont));
				if (exportMass)
					table.addCell(new Phrase("Monoisotopic Mass", mainFont));
				if (exportDeviation)
					table.addCell(new Phrase("Deviation", mainFont));
				for (PolymerResults.Row row : result.rows) {
					table.addCell(new Phrase(row.formula, ionFont));
					// Polymer masses always use dfNormal, so a mass below 0.0000005 prints as "0".
					if (exportMass)
						table.addCell(new Phrase(dfNormal.format(row.mass), ionFont));
					// Compares the absolute deviation: -0.0001 prints as "-0.0001", and only
					// magnitudes under 0.000001, such as -0.0000002 giving "-2E-7", go
					// exponential.
					if (exportDeviation)
						table.addCell(new Phrase((Math.abs(row.deviation) < minNormalFormat ? dfExponential.format(row.deviation) : dfNormal.format(row.deviation)), ionFont));
				}
				document.add(table);
			}
		} finally {
			// Closes the document on success and on failure alike.
			document.close();
		}
	}

	/**
	 * A full-width table whose first row is the given heading over all columns, marked as a
	 * header row so iText repeats it when the table breaks across pages.
	 */
	private static Table newTable(int columns, String heading, Font font) throws Exception {
		Table table = new Table(columns);
		// Padding of 5 around cell content; the width is 100 percent of the page's text area.
		table.setPadding(5);
		table.setWidth(100);
		Cell cell = new Cell(new Phrase(heading, font));
		cell.setHeader(true);
		// Spans all columns, so the heading fills the first row by itself.
		cell.setColspan(columns);
		table.addCell(cell);
		// Ends the header rows, so cells added afterwards are body cells.
		table.endHeaders();
		return table;
	}
}
