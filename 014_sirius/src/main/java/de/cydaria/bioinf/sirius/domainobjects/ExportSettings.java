/*
 * Keeps export options in one mutable object: a maximum candidate count, three flags for including
 * mass, deviation and score, and three strings for text, PDF and XML output on Linux, all set
 * through the constructor and changeable through plain setters.
 */
package de.cydaria.bioinf.sirius.domainobjects;

public class ExportSettings 
{
	private int maxCandidates;
	private boolean exportMass;
	private boolean exportDeviation;
	private boolean exportScore;
	private String openTXTonLinux;
	private String openPDFonLinux;
	private String openXMLonLinux;
	
	/**
	 * Parameters come in alphabetical order rather than field order, so callers pass the deviation
	 * flag first and the strings as PDF, TXT, XML; swapping two booleans or two strings still
	 * compiles.
	 */
	public ExportSettings (
			boolean exportDeviation,
			boolean exportMass,
			boolean exportScore,
			int maxCandidates,
			String openPDFonLinux,
			String openTXTonLinux,
			String openXMLonLinux) 
	{
		this.exportDeviation = exportDeviation;
		this.exportMass = exportMass;
		this.exportScore = exportScore;
		this.maxCandidates = maxCandidates;
		this.openPDFonLinux = openPDFonLinux;
		this.openTXTonLinux = openTXTonLinux;
		this.openXMLonLinux = openXMLonLinux;
	}

	/**
	 * The limit is stored as given; nothing here rejects zero or negative values.
	 */
	public int getMaxCandidates() {
		return maxCandidates;
	}

	public void setMaxCandidates(int maxCandidates) {
		this.maxCandidates = maxCandidates;
	}
	
	public boolean getExportMass() {
		return exportMass;
	}

	public void setExportMass(boolean exportMass) {
		this.exportMass = exportMass;
	}

	public boolean getExportDeviation() {
		return exportDeviation;
	}

	public void setExportDeviation(boolean exportDeviation) {
		this.exportDeviation = exportDeviation;
	}
	
	public boolean getExportScore() {
		return exportScore;
	}

	public void setExportScore(boolean exportScore) {
		this.exportScore = exportScore;
	}
	
	public String getOpenTXTonLinux() {
		return openTXTonLinux;
	}

	public void setOpenTXTonLinux(String openTXTonLinux) {
		this.openTXTonLinux = openTXTonLinux;
	}
	
	public String getOpenPDFonLinux() {
		return openPDFonLinux;
	}

	public void setOpenPDFonLinux(String openPDFonLinux) {
		this.openPDFonLinux = openPDFonLinux;
	}
	
	public String getOpenXMLonLinux() {
		return openXMLonLinux;
	}

	public void setOpenXMLonLinux(String openXMLonLinux) {
		this.openXMLonLinux = openXMLonLinux;
	}
}
