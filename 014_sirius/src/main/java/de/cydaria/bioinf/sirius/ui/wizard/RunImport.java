package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.io.PeaklistExtractor;
import de.cydaria.bioinf.sirius.io.PeaklistExtractorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.WizardPanelNavResult;
import org.proteomecommons.io.PeakList;

/**
 * Import step: reads peaks from every selected file into one combined list, stored under "peaks".
 */
class RunImport extends WizardPanelNavResult {

    protected Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

    /**
     * Standard constructor
     */
    public RunImport() {
        this.setUseBusy(true);
    }

    /**
     * This method will import PeakLists from the files whose names are stored
     * in the wizard data under "selectedFiles".
     */
    public void start(Map wizardData, ResultProgressHandle progress) {

        progress.setBusy("Starting import...");

        //initialize List which holds the file names
        List<String> fileNames;

        //get data from wizard
        fileNames = (List<String>) wizardData.get("selectedFiles");

        //fetch the instance of the extractor. The PeaklistExtractor class uses
        //several import class (for which ExtendedPeakListReaderFactory is the interface).
        //Thus everything is automatically decided.
        PeaklistExtractor extractor = PeaklistExtractor.getInstance();

        //initialize a list of standard Peak objects in which we import our data
        List<Peak> importedPeaks = new ArrayList<Peak>();

        org.proteomecommons.io.Peak[] peaks;
        // A NullPointerException is thrown here if nothing is stored under "selectedFiles". A file
        // that yields no peak list or throws is logged and skipped, and the remaining files are
        // still read.
        for (String file : fileNames) {
            progress.setBusy("Importing data from " + file);
            try {
                //import the Peaklist
                PeakList peaklist = extractor.getPeakList(file);

                //if we have been succesfull
                if (peaklist != null) {
                    //get the peaks from the list
                    peaks = peaklist.getPeaks();
                    // Only m/z and intensity are copied. Peaks from all files are appended in file
                    // order, with no deduplication.
                    for (int i = 0; i < peaks.length; i++) {
                        //create a new peak to import
                        Peak p = ComponentManager.getDomainObjectFactory().createPeak(peaks[i].getMassOverCharge(), peaks[i].getIntensity());
                        //add the peak to the list
                        importedPeaks.add(p);
                    }
                } else {
                    //otherwise notify user.
                    log.warn("Couldn't import data from " + file);
                }
            } catch (PeaklistExtractorException e) {
                //warn user if we recieve an exception
                //TODO: would it be more usefull in the case we recieve an exception to cancel the import itself instead of skipping the file?
                log.warn("Couldn't import data from " + file);
            }
        }
        //only proceed in case we have succesfully imported data
        if (!importedPeaks.isEmpty()) {
            //put a pointer to the list in the wizard data structure
            wizardData.put("peaks", importedPeaks);
            // "peaks" is written only when non-empty, so later pages can rely on at least one
            // peak.
            progress.finished(PROCEED);
        } else {

            // Also reached when the file list is empty or every file failed.
            JOptionPane.showMessageDialog(null, "<html>Couldn't import any data from file(s)!</html>", "Import Error", JOptionPane.ERROR_MESSAGE);
            progress.failed("Couldn't import any data!", true);

            // Keeps the user on this page rather than advancing with no data.
            progress.finished(REMAIN_ON_PAGE);
        }
    }
}
