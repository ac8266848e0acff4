package de.cydaria.bioinf.sirius.io;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.io.factory.BrukerXMLPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedAnalystQSWIFFToCSVPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedMZXMLPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedMascotGenericFormatPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedMicromassPKLPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedMzDataPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedSequestDTAPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.ExtendedZipPeakListReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.PlainTextExportReaderFactory;
import de.cydaria.bioinf.sirius.io.factory.TandemMSFormatReaderFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakList;
import org.proteomecommons.io.PeakListReader;

/**
 * Singleton. It offers extracting peaks in a file.
 * 
 * <p>In order to process any peak list formats, it just contains several {@link ExtendedPeakListReaderFactory}s and
 * it lets the correct {@link ExtendedPeakListReaderFactory} create and fill a{@link PeakListReader}.</p>
 * 
 *
 */
public class PeaklistExtractor {

	/**
	 * This class maps a pattern and a {@link ExtendedPeakListReaderFactory}.
	 */
	static class FactoryForPattern {
		/**
		 * The Pattern the factory is able to read.
		 */
		public Pattern pattern;
		/**
		 * The Factory which can read specific input.
		 */
		public ExtendedPeakListReaderFactory factory;
		
		/**
		 * Constructor creates a new pattern-factory mapping for the passed parameters.
		 * @param factory Extended peak list reader factory which can read specific input.
		 * @param pattern Input pattern the factory is able to read.
		 */
		public FactoryForPattern(ExtendedPeakListReaderFactory factory, Pattern pattern) {
			// The pattern is compiled once, when the factory is registered.
			this.factory = factory;
			this.pattern = pattern;
		}
	}
	
	/** The observing logger. */
	protected Log log;

	/**
	 * Contains all the factories which know how to read peak list formats, normally mapped with
	 * their pattern of reading. Please {@link ExtendedPeakListReaderFactory} for further information.
	 */
	private List<FactoryForPattern> peaklistReadersFactories;
	
	/**
	 * PeaklistExtractorInstance, used to realize the singleton pattern.
	 */
	private static PeaklistExtractor instance = null;
	
	/**
	 * Initializes the {@link #log} and the empty {@link #peaklistReadersFactories}; the factories
	 * themselves are added in {@link #initialize()}.
	 */
	private PeaklistExtractor() {
		log = AbstractComponentManager.getLogManager().getLog(getClass());
		this.peaklistReadersFactories = new LinkedList<FactoryForPattern>();
	}
	
	/**
	 * Registers the supported {@link ExtendedPeakListReaderFactory}s.
	 */
	private void initialize() {
		
		System.out.println("peak list extractor: init");
		
		// Registration order is the order getPeakList tries factories whose patterns match, and
		// the first non-null peak list wins. Moving a factory changes which reader handles a name
		// matched by several patterns.
		addFactory(new BrukerXMLPeakListReaderFactory());
		addFactory(new ExtendedSequestDTAPeakListReaderFactory());
		addFactory(new ExtendedMicromassPKLPeakListReaderFactory());
		addFactory(new ExtendedMascotGenericFormatPeakListReaderFactory());
		addFactory(new ExtendedMzDataPeakListReaderFactory());
		addFactory(new ExtendedAnalystQSWIFFToCSVPeakListReaderFactory());
		addFactory(new ExtendedMZXMLPeakListReaderFactory());
		addFactory(new TandemMSFormatReaderFactory());
		addFactory(new PlainTextExportReaderFactory());
		addFactory(new ExtendedZipPeakListReaderFactory());
	}
	
	/**
	 * 
	 * @return Returns a PeaklistExtractor instance for singleton pattern.
	 */
	public static PeaklistExtractor getInstance() {
		if (instance == null) {
			instance = new PeaklistExtractor();
			instance.initialize();
		}	
		return instance;
	}
	
	/**
	 * Returns one Double per peak in reader order, or an empty list when the file has no peaks.
	 * Each call reads and parses the file again.
	 */
	public List getMzValuesFromFile(String fileName) throws PeaklistExtractorException {
		List<Double> mzValues = new ArrayList<Double>();
		
		PeakList peaklist = getPeakList(fileName); 
		if(peaklist == null)
			throw new PeaklistExtractorException("Error: Peaklist couldn't be extracted from file " + fileName);
		
		Peak[] peaks = peaklist.getPeaks();  
		for (int i = 0; i < peaks.length; i++)
			mzValues.add(new Double(peaks[i].getMassOverCharge()));
		
		return mzValues;
	}
	
	/**
	 * Same as getMzValuesFromFile but for intensities. Getting masses and abundances together
	 * therefore parses the file twice.
	 */
	public List getAbundancesFromFile(String fileName) throws PeaklistExtractorException {
		List<Double> abundances = new ArrayList<Double>();
		
		PeakList peaklist = getPeakList(fileName);
		if(peaklist == null)
			throw new PeaklistExtractorException("Error: Peaklist couldn't be extracted from file " + fileName);
		
		Peak[] peaks = peaklist.getPeaks();  
		for (int i = 0; i < peaks.length; i++)
			abundances.add(new Double(peaks[i].getIntensity()));
		
		return abundances;
	}
	
	/**
	 * Extracts and returns a {@link PeakList} of the file under the passed name.
	 * @param fileName The filename of the file which should be extracted.
	 * @return the filled PeakList extracted out of the file.
	 * @throws PeaklistExtractorException
	 */
	public PeakList getPeakList(String fileName) throws PeaklistExtractorException {
		// first try: match list of known possible formats for one which matches
		// the extension
		
		List<ExtendedPeakListReaderFactory> peaklistreaderfactories = getPeakListReaderFactory(fileName);
		
		// No pattern matched, so the plain text reader is tried as a fallback. The list is built
		// fresh on each call, so adding to it affects nothing else.
		if (peaklistreaderfactories.size() == 0) {
			log.warn("Could not match the format of file " + fileName + " in the list of supported formats!");
			log.warn("Trying to read the file as a plain text...");
			peaklistreaderfactories.add(new PlainTextExportReaderFactory());
		}
		
		PeakList peaklist = null;
		// Any exception from a factory ends the whole search with a PeaklistExtractorException.
		// Only a null peak list moves on to the next factory.
		for (ExtendedPeakListReaderFactory factory : peaklistreaderfactories) {
			
			log.info("Trying to read the file with ... " + factory.getClass());
			
			FileInputStream inputstream = null;
			try {
				// Each factory gets its own new stream, so no reader sees input already consumed
				// by another.
				inputstream = new FileInputStream(fileName);
				PeakListReader reader = factory.newInstance(inputstream);
				// This exception is caught by the Exception handler below and wrapped again as
				// "Error while retrieving peaklist.", with this one as its cause.
				if(reader == null)
					throw new PeaklistExtractorException("Error: Couldn't create peaklist reader for file " + fileName);
					
				peaklist = reader.getPeakList();
				
			} catch (FileNotFoundException fe) {
				throw new PeaklistExtractorException("Error while creating an input stream from file " + fileName, fe);
			}
			catch (CheckedIOException ce) {
				throw new PeaklistExtractorException("Error while retrieving peaklist.", ce);
			}
			catch (Exception e) {
				throw new PeaklistExtractorException("Error while retrieving peaklist.", e);
			}
			finally {
				if (inputstream != null) {
					try {
						inputstream.close();
					} catch (IOException ioe) {
						log.warn("Could not close the input stream of file " + fileName, ioe);
					}
				}
			}
			
			if (peaklist != null)
				break; 
		}
		// Null when every matching factory returned a null peak list.
		return peaklist;
	}
	
	/**
	 * Checks for the passed filename which {@link ExtendedPeakListReaderFactory} are able to
	 * read the type.
	 * @param fileName Name of the file to check for.
	 * @return List of {@link ExtendedPeakListReaderFactory}s which are able to read the file.
	 */
	public List<ExtendedPeakListReaderFactory> getPeakListReaderFactory(String fileName){
		List<ExtendedPeakListReaderFactory> factories = new LinkedList<ExtendedPeakListReaderFactory>();
		Matcher matcher = null;
		for (FactoryForPattern factoryForPattern : peaklistReadersFactories) {
			matcher = factoryForPattern.pattern.matcher(fileName); 
			// matches() requires the whole file name, not just a part of it, to fit the pattern.
			if (matcher.matches())
				factories.add(factoryForPattern.factory);
		}
		return factories;
	}
	
	/**
	 * Add a factory to the previously set of factories mapped with its pattern.
	 * @param factory Factory which can read special input sources.
	 */
	private void addFactory(ExtendedPeakListReaderFactory factory) {
		// An invalid pattern throws PatternSyntaxException here, during initialize().
		Pattern pattern = Pattern.compile(factory.getFileNamePattern());
		peaklistReadersFactories.add(new FactoryForPattern(factory, pattern));
	}
}
