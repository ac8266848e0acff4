/*
 * Makes noisy copies of every .ms file in a fixed folder, for testing with distorted spectra. For
 * each file it parses the first experiment into a shared field and draws a random degree from 2 to
 * 7. It then applies three distortions in a fixed order: one common mass shift, a separate mass
 * shift for each peak, and random intensity scaling. Each step replaces the experiment's MS2
 * spectra, and the next step reads that result. The outcome is written beside the input as
 * NAME_shift_DEGREE.ms.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.babelms.ms.JenaMsWriter;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;

public class DistorteSpectra implements CliTool {

    /**
     * Shared by run and the three shift methods. It must be set before any shift is called, and
     * each shift both reads and replaces its MS2 spectra.
     */
    Ms2Experiment experiment;
    @Override
   
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        System.out.println("starting");
        int degree;
        File folder = new File("/vol/nonBackup/clusterdata/fingerid_someuser/fingerid-112_noldn/30/");
        for(File file:folder.listFiles()) {
            // Only .ms inputs are read; outputs of earlier runs are recognised by name and skipped.
            if(!file.isFile() || !file.getName().endsWith(".ms") || file.getName().matches(".*_shift_\\d+\\.ms")) {
                continue;
            }
            // Splitting on ".ms" keeps the part of the name before the first ".ms".
            String []filename = file.getName().split("\\.ms");
            String current_file_name = filename[0];
            // Only the first experiment of each file is distorted and written.
            this.experiment = new MsExperimentParser().getParser(file).parseFromFile(file).get(0);
            Random rand = new Random();
            // nextInt(6) returns 0 to 5, so degree is 2 to 7. The same degree drives all three
            // distortions and appears in the output name.
            degree = rand.nextInt(6)+2;
            System.out.println(degree);

            // The order matters: the per-peak shift works on already shifted masses, and the
            // intensity step works on the result of both.
            mass_shift_with_degree(degree);
            individual_mass_shift_with_degree(degree);
            intensity_shift_with_degree(degree);
            // The intensity step can drop every peak, so a file is written only if the first MS2
            // spectrum still has peaks.
            if(this.experiment.getMs2Spectra()!=null && !this.experiment.getMs2Spectra().isEmpty() && this.experiment.getMs2Spectra().get(0).size()!=0){
                BufferedWriter bufferedwriter = new BufferedWriter(new FileWriter("/vol/nonBackup/clusterdata/fingerid_someuser/fingerid-112_noldn/30/"+current_file_name+"_shift_"+degree+".ms"));
                JenaMsWriter writer = new JenaMsWriter();
                writer.write(bufferedwriter, this.experiment);
                bufferedwriter.close();
            }
        }
    }

    /**
     *
     * Shift the masses of the peaks individually by using normal distribution
     * Takes the degree which is used to set the range and therefore the severity of the shift
     *
     */

    public void individual_mass_shift_with_degree(int degree){
        double orig_mass,new_mass,orig_int,sd;
        // degree/2 is integer division before widening, so a degree of 5 gives a standard
        // deviation of 2.0.
        sd = degree/2;
        List<MutableMs2Spectrum> spectra_list=this.experiment.getMs2Spectra();
        List<MutableMs2Spectrum> modified_list = new ArrayList<>();
        MutableMs2Spectrum current,modified;
        for (int i = 0; i < spectra_list.size(); i++) {
            current = spectra_list.get(i);
            modified = new MutableMs2Spectrum();
            modified.setCollisionEnergy(current.getCollisionEnergy());
            modified.setIonization(current.getIonization());
            modified.setMsLevel(current.getMsLevel());
            modified.setPrecursorMz(current.getPrecursorMz());
            modified.setTotalIonCount(current.getTotalIonCount());
            for (int j = 0; j < current.size(); j++) {
                orig_mass=current.getPeakAt(j).getMass();
                orig_int=current.getPeakAt(j).getIntensity();
                // Each peak gets its own normal distribution centred on its mass, so peaks move
                // independently while intensities and spectrum metadata are copied unchanged.
                NormalDistribution dist = new NormalDistribution(orig_mass,sd);
                new_mass=dist.sample();
                modified.addPeak(new_mass, orig_int);
            }
            modified_list.add(modified);
        }
        // Empties the list returned by getMs2Spectra and refills it with the modified spectra in
        // place, without calling a setter on the experiment.
        spectra_list.removeAll(spectra_list);
        spectra_list.addAll(modified_list);
    }

    /**
     *
     * Shift the masses of the peaks as a whole
     * Takes the degree which is used to set the range and therefore the severity of the shift
     *
     */

    public void mass_shift_with_degree(int degree){
        double orig_mass,orig_int;
        System.out.println(degree/2);
        // A single value is drawn once and added to every peak of every spectrum, so all masses
        // move by the same amount. With degree 3 the standard deviation is 1, from integer
        // division.
        NormalDistribution dist = new NormalDistribution(0,degree/2);
        double shift = dist.sample();
        List<MutableMs2Spectrum> spectra_list=this.experiment.getMs2Spectra();
        List<MutableMs2Spectrum> modified_list = new ArrayList<>();
        MutableMs2Spectrum current,modified;
        for (int i = 0; i < spectra_list.size(); i++) {
            current = spectra_list.get(i);
            modified = new MutableMs2Spectrum();
            modified.setCollisionEnergy(current.getCollisionEnergy());
            modified.setIonization(current.getIonization());
            modified.setMsLevel(current.getMsLevel());
            modified.setPrecursorMz(current.getPrecursorMz());
            modified.setTotalIonCount(current.getTotalIonCount());
            for (int j = 0; j < current.size(); j++) {
                orig_mass=current.getPeakAt(j).getMass();
                orig_int=current.getPeakAt(j).getIntensity();
                modified.addPeak(shift+orig_mass, orig_int);
            }
            modified_list.add(modified);
        }
        spectra_list.removeAll(spectra_list);
        spectra_list.addAll(modified_list);
    }

    /**
     *
     * Shift the intensities of all peaks randomly by using the distribution
     * Takes the degree which is used to set the range and therefore the severity of the shift
     */

    public void intensity_shift_with_degree(int degree){
        double orig_mass,orig_int,threshold = 0;
        List<MutableMs2Spectrum> spectra_list=this.experiment.getMs2Spectra();
        List<MutableMs2Spectrum> modified_list = new ArrayList<>();
        MutableMs2Spectrum current,modified;
        for (int i = 0; i < spectra_list.size(); i++) {
            current = spectra_list.get(i);
            modified = new MutableMs2Spectrum();
            modified.setCollisionEnergy(current.getCollisionEnergy());
            modified.setIonization(current.getIonization());
            modified.setMsLevel(current.getMsLevel());
            modified.setPrecursorMz(current.getPrecursorMz());
            modified.setTotalIonCount(current.getTotalIonCount());
            // Finds the tallest peak of this spectrum, which sets its cut-off. An empty spectrum
            // keeps a maximum of 0.
            double max_int = 0;
            for (int j = 0; j < current.size(); j++) {
                if(current.getPeakAt(j).getIntensity()>max_int){
                    max_int = current.getPeakAt(j).getIntensity();
                }
            }
            // Peaks whose new intensity is 0.1% of the tallest peak or less are dropped. With a
            // maximum of 5000 the threshold is 5.
            threshold = 0.001*max_int;
            for (int j = 0; j < current.size(); j++) {
                orig_mass=current.getPeakAt(j).getMass();
                orig_int=current.getPeakAt(j).getIntensity();
                NormalDistribution dist = new NormalDistribution(0,degree/2);
                // The factor comes from a normal distribution with mean 0, and a new one is drawn
                // per peak. Any factor of zero or below gives an intensity under the threshold, so
                // those peaks are removed.
                double mult = dist.sample();
                double new_int = (orig_int*mult);
                if(new_int>threshold){
                    modified.addPeak(orig_mass, new_int);
                }
            }
            modified_list.add(modified);
        }
        spectra_list.removeAll(spectra_list);
        spectra_list.addAll(modified_list);
    }



    @Override
    public String getName() {
        return "DistorteSpectra";
    }

    @Override
    public String getDescription() {
        return "creates distorted spectra";
    }
}
