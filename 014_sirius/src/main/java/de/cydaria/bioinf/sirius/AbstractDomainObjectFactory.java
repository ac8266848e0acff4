/*
 * Declares the abstract factory the application uses to create and copy its domain objects:
 * elements and isotope distributions, peaks, decomposers and scorers, settings, runs and projects.
 * Callers reach one instance through ComponentManager.getDomainObjectFactory, which
 * ComponentManager fills with a DefaultDomainObjectFactory during startup. BiologicalDataService,
 * for instance, clones pooled elements and builds multiple and composed elements through it. Every
 * creation method is abstract, so a subclass picks the concrete classes, and the only state kept
 * here is the log field.
 */
package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.sirius.algorithm.AbstractIdentificationAlgorithm;
import de.cydaria.bioinf.sirius.algorithm.MassDecomposerException;
import de.cydaria.bioinf.sirius.algorithm.PeaksDistributionProbabilityScorer;
import de.cydaria.bioinf.sirius.algorithm.RealMassDecomposer;
import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.IsotopeDistribution;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.MultipleElement;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class AbstractDomainObjectFactory
{
    /**
     * Set when a subclass is constructed, so the log manager must already exist; ComponentManager
     * creates its factory after initializeBasics. getClass() yields the concrete subclass, so log
     * output carries that class's name.
     */
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());


    /**
     * No-argument variant; the overloads further down take a nominal mass together with either a
     * table of values or a list of peaks.
     */
    public abstract IsotopeDistribution createIsotopeDistribution();



    //////////////////////////////////////
    //instantiation of domain entities ///
    //////////////////////////////////////


    //////////////////
    //element ////////
    /////////////////

    public abstract MassSpectrometerModification createMassSpectrometerModification(List adducts, int charge, boolean ionModePositive, int numberMolecules, int intrinsic, int type);
    /**
     * Accuracy is given as a number plus a separate unit string, with abundanceError as its own
     * tolerance.
     */
    public abstract MassSpectrometerSettings createMsSettings(List ionizations, String ionizationMode, double accuracy, String accuracyUnit, double abundanceError);


    /**
     * BiologicalDataService calls this for every parsed or decomposed amount other than 1, always
     * passing an element it obtained with cloning requested.
     */
    public abstract MultipleElement createMultipleElement(Element element, Integer amount);
    public abstract ComposedElement createComposedElement(List<Element> elements);
    /**
     * The named overload is the one BiologicalDataService uses for parsed formulas: it passes the
     * original text as the name, calls updateIsotopeDistribution on the result, and the list may
     * be empty when no part of the text matched a known symbol.
     */
    public abstract ComposedElement createComposedElement(List<Element> compositionElements, String name);

    /**
     * Pairs a name with an isotope distribution, which one of the createIsotopeDistribution
     * overloads can supply.
     */
    public abstract Element createElement(String name, IsotopeDistribution isotopeRatios);

    ///////////
    /// Peak
    ///////////
    public abstract Peak createPeak();
    /**
     * Form for a peak that has only mass and intensity; the no-argument form leaves both to the
     * implementation.
     */
    public abstract Peak createPeak(double mass, double intensity);
    /**
     * Mass comes before intensity here, as in the two-argument overload above, followed by the
     * collision energy and total ion current of an MS2 peak.
     */
    public abstract Peak createPeak(double mass, double intensity, int collisionEnergy, double totalIonCurrent);


    ///////////
    /// ModifiedCompound
    ///////////
    public abstract ModifiedCompound createModifiedCompound(MassSpectrometerModification massSpectrometerModification);

    ///////////
    /// IsotopeDistribution
    ///////////
    public abstract IsotopeDistribution createIsotopeDistribution(Integer nominalMass, double[][] values);

    /**
     * Takes the same nominal mass as the table overload, but the distribution is described by
     * peaks instead of a double[][].
     */
    public abstract IsotopeDistribution createIsotopeDistribution(Integer nominalMass, List<Peak> peaks);

    ///////////
    /// RealMassDecomposer
    ///////////
    public abstract RealMassDecomposer createRealMassDecomposer(DecompositionAlphabet decompositionAlphabet, DecompositionAlphabetBoundaries decompositionAlphabetBoundaries, double precision) throws MassDecomposerException;

    ///////////
    /// PeaksDistributionProbabilityScorer
    ///////////
    public abstract PeaksDistributionProbabilityScorer createPeaksDistributionProbabilityScorer();

    ///////////
    /// AbstractIdentificationAlgorithm
    ///////////
    public abstract AbstractIdentificationAlgorithm createIdentificationAlgorithm(RealMassDecomposer realMassDecomposer, PeaksDistributionProbabilityScorer peaksDistributionProbabilityScorer);

    ///////////
    /// ScoredCompoundCandidate
    ///////////
    public abstract ScoredCompoundCandidate createScoredCompoundCandidate(Element compositionElement, List<Peak> matchingPeaks, List<Double> scores);

    ///////////
    /// DecompositionAlphabetBoundaries
    ///////////
    public abstract DecompositionAlphabetBoundaries createAlphabetBoundaries(Map<String, Integer> decompositionAlphabetMaximumCounts, Map<String, Integer> decompositionAlphabetMinimumCounts);

    ///////////
    /// DecompositionAlphabet
    ///////////
    public abstract DecompositionAlphabet createAlphabet(List<Element> elements);

    ///////////
    /// AlgorithmSettings
    ///////////
    public abstract AlgorithmSettings createAlgorithmSettings(DecompositionAlphabet decompositionAlphabet, DecompositionAlphabetBoundaries decompositionAlphabetBoundaries, double decompositionBlowup, double massPrecisionAtFullIntensity, double massPrecisionAtMinIntensity, double abundancePrecisionAtFullIntensity, double abundancePrecisionAtMinIntensity, double abundanceCorrection);

    ///////////
    /// PolymerAlgorithmSettings
    ///////////
    public abstract PolymerAlgorithmSettings createPolymerAlgorithmSettings(DecompositionAlphabet repetitiveAlphabet, DecompositionAlphabetBoundaries repetitiveAlphabetBoundaries, DecompositionAlphabet terminalGroupsAlphabet, DecompositionAlphabetBoundaries terminalGroupsBoundaries, double decompositionBlowup, double shiftOverrunMargin, double minimalShiftPortion, double peakShiftTolerance, double unassignedPeakThreshold, double minimalPeakShift);
    ///////////
    /// Compound
    ///////////
    public abstract Compound createCompound(List<Peak> peaks);

    ///////////
    /// Run
    ///////////
    public abstract Run createRun(List compounds, Project project, AlgorithmSettings algorithmSettings);

    ///////////
    /// PolymerRun
    ///////////
    public abstract PolymerRun createPolymerRun(Project project, PolymerAlgorithmSettings algorithmSettings);

    ///////////
    /// Project
    ///////////
    public abstract Project createProject(String name, List peaks, MassSpectrometerSettings defaultMassSpectrometerSettings);

    /**
     * Name-only overload, without the peak list and default mass spectrometer settings of the
     * three-argument form.
     */
    public abstract Project createProject(String name);

    /////////////////////
    //two-way cloning ///
    /////////////////////
    public abstract Element clone(Element element);

    /**
     * Copying is declared for four types only: Element, IsotopeDistribution, Peak and Run;
     * BiologicalDataService calls clone(Element) whenever shouldClone is true instead of returning
     * the instance held in its pool.
     */
    public abstract IsotopeDistribution clone(IsotopeDistribution isotopeDistribution);

    public abstract Peak clone(Peak peak);

    public abstract Run clone(Run run);
}
