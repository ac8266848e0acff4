package de.cydaria.bioinf.sirius.io;

/**
 * This extractor exceptions are risen when there are some problems with stream-, reading- and parsing-interfaces.
 */
@SuppressWarnings("serial")
public class PeaklistExtractorException extends Exception {

	public PeaklistExtractorException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying stream or parsing exception as the cause, so its stack trace stays
	 * available.
	 */
	public PeaklistExtractorException(String message, Throwable cause) {
		super(message, cause);
	}
}
