package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.sirius.algorithm.AbstractIdentificationAlgorithm;
import de.cydaria.bioinf.sirius.algorithm.DefaultIdentificationAlgorithm;
import de.cydaria.bioinf.sirius.algorithm.DefaultPeaksDistributionProbabilityScorer;
import de.cydaria.bioinf.sirius.algorithm.DefaultRealMassDecomposer;
import de.cydaria.bioinf.sirius.algorithm.MassDecomposerException;
import de.cydaria.bioinf.sirius.algorithm.PeaksDistributionProbabilityScorer;
import de.cydaria.bioinf.sirius.algorithm.RealMassDecomposer;
import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.DefaultAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.DefaultComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.DefaultCompound;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.DefaultElement;
import de.cydaria.bioinf.sirius.domainobjects.DefaultIsotopeDistribution;
import de.cydaria.bioinf.sirius.domainobjects.DefaultMassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.DefaultMassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.DefaultModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.DefaultMultipleElement;
import de.cydaria.bioinf.sirius.domainobjects.DefaultPeak;
import de.cydaria.bioinf.sirius.domainobjects.DefaultPolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.DefaultProject;
import de.cydaria.bioinf.sirius.domainobjects.DefaultRun;
import de.cydaria.bioinf.sirius.domainobjects.DefaultScoredCompoundCandidate;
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
import de.cydaria.bioinf.sirius.domainobjects.ms2.MS2Peak;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a domain object factory that creates default implementations of
 * domain objects.
 */
public class DefaultDomainObjectFactory extends AbstractDomainObjectFactory {

    /**
     * Creates a new <code>DefaultIsotopeDistribution</code>
     *
     * @return a new <code>DefaultIsotopeDistribution</code>
     */
    @Override
    public IsotopeDistribution createIsotopeDistribution() {
        return new DefaultIsotopeDistribution();
    }

    /**
     * Clones a given <code>IsotopeDistribution</code> and returns a new object with the same
     * attribute as the cloned object. Currently, the cloned object has to be of the type
     * <code>DefaultIsotopeDistribution</code>.
     *
     * @param distribution the <code>DefaultIsotopeDistribution</code> object to clone
     * @return a new <code>DefaultIsotopeDistribution</code> with the same attributes as the cloned isotope distribution
     */
    @Override
    public IsotopeDistribution clone(IsotopeDistribution distribution) {
        return (IsotopeDistribution) ((DefaultIsotopeDistribution) distribution).clone();
    }

    /**
     * Clones a given <code>Peak</code> and returns a new object with the same
     * attribute as the cloned object. Currently, the cloned object has to be of the type
     * <code>DefaultPeak</code>.
     *
     * @param peak the <code>DefaultPeak</code> object to clone
     * @return a new <code>DefaultPeak</code> with the same attributes as the cloned peak
     */
    @Override
    public Peak clone(Peak peak) {
        return (Peak) ((DefaultPeak) peak).clone();
    }

    @Override
    public Peak createPeak(double mass, double abundance) {
        return new DefaultPeak(mass, abundance);
    }

    @Override
    public Peak createPeak(double mass, double abundance, int collisionenergy, double totalioncurrent) {
        return new MS2Peak(mass, abundance, collisionenergy, totalioncurrent);
    }

    @Override
    public MassSpectrometerModification createMassSpectrometerModification(final List ions,
                                                                           final int charge, final boolean isIonModePositive,
                                                                           final int numberMolecules, final int intrinsic,
                                                                           final int type) {
        return new DefaultMassSpectrometerModification(ions, charge, isIonModePositive, numberMolecules, intrinsic, type);
    }


    @Override
    public Compound createCompound(List<Peak> peaks) {
        return new DefaultCompound(peaks, new ArrayList());
    }

    @Override
    public MassSpectrometerSettings createMsSettings(List modifications, String ionizationMode, double massError,
                                                     String massErrorUnits, double abundanceError) {
        return new DefaultMassSpectrometerSettings(modifications, "positive".equals(ionizationMode), massError, massErrorUnits, abundanceError);
    }

    /**
     * Creates a new alphabet-defined <code>AlgorithmSettings</code>. The new <code>AlgorithmSettings</code> contains
     * all information that is needed for the identification process.
     *
     * @param decompositionAlphabet           the used {@link de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet}
     * @param decompositionAlphabetBoundaries the minimal and maximal appearance of the chemical elements that can be used for the decomposition
     * @param decompositionBlowup             the decomposition blow-up
     * @param massPrecisionAtFullIntensity      mass precision at full intensity
     * @param massPrecisionAtMinIntensity       mass precision at minimal intensity
     * @param abundancePrecisionAtFullIntensity abundance precision at full intensity
     * @param abundancePrecisionAtMinIntensity  abundance precision at minimal intensity
     * @param abundanceCorrection             the abundance correction
     * @return a new <code>DefaultAlgorithmSettings</code> object
     */
    @Override
    public AlgorithmSettings createAlgorithmSettings(DecompositionAlphabet decompositionAlphabet, DecompositionAlphabetBoundaries decompositionAlphabetBoundaries, double decompositionBlowup,
                                                     double massPrecisionAtFullIntensity, double massPrecisionAtMinIntensity, double abundancePrecisionAtFullIntensity, double abundancePrecisionAtMinIntensity, double abundanceCorrection) {
        return new DefaultAlgorithmSettings(decompositionAlphabet, decompositionAlphabetBoundaries, decompositionBlowup, massPrecisionAtFullIntensity, massPrecisionAtMinIntensity, abundancePrecisionAtFullIntensity, abundancePrecisionAtMinIntensity, abundanceCorrection);
    }

    @Override
    public PolymerAlgorithmSettings createPolymerAlgorithmSettings(final DecompositionAlphabet decompositionAlphabet,
                                                                   final DecompositionAlphabetBoundaries decompositionBoundaries, final DecompositionAlphabet decompositionEndgroupAlphabet,
                                                                   final DecompositionAlphabetBoundaries decompositionEndgroupBoundaries, final double decompositionBlowup, final double shiftOverrunMargin,
                                                                   final double minimalShiftPortion, final double peakShiftTolerance, final double unassignedPeakThreshold, final double minimalPeakShift) {
        return new DefaultPolymerAlgorithmSettings(decompositionAlphabet,
                decompositionBoundaries, decompositionEndgroupAlphabet, decompositionEndgroupBoundaries, decompositionBlowup, shiftOverrunMargin,
                minimalShiftPortion, peakShiftTolerance, unassignedPeakThreshold, minimalPeakShift);
    }

    /**
     * Creates a default implementation of decomposition alphabet
     *
     * @param elements list of elements to add to the alphabet
     * @return a <code>DefaultDecompositionAlphabet</code> containing the given list
     */
    @Override
    public DecompositionAlphabet createAlphabet(List<Element> elements) {
        return new DefaultDecompositionAlphabet(elements);
    }

    /**
     * Creates a default implementation of a decomposition alphabet boundaries objects, i.e.
     * a list of elements together with their maximum and minimum occurrence in form of a map.
     *
     * @param max a map of all chemical elements that can be used for the decomposition together with their maximal appearance
     * @param min a map of all chemical elements that can be used for the decomposition together with their minimal appearance
     * @return a new <code>DefaultDecompositionAlphabetBoundaries</code> object
     */
    @Override
    public DecompositionAlphabetBoundaries createAlphabetBoundaries(Map<String, Integer> max, Map<String, Integer> min) {
        return new DefaultDecompositionAlphabetBoundaries(max, min);
    }


    /**
     * Creates a default implementation of a SIRIUS project
     *
     * @param name name of the project.
     * @return a new <code>Project</code> object
     */
    @Override
    public Project createProject(String name) {
        return new DefaultProject(name);
    }

    /**
     * Creates a default implementation of a SIRIUS project together with its name, peaks and mass spectrometer
     * settings.
     *
     * @param name       name of the project.
     * @param peaks      peaks of the project
     * @param msSettings mass spectrometer settings of the project
     * @return a new <code>Project</code> object
     */
    @Override
    public Project createProject(String name, List peaks, MassSpectrometerSettings msSettings) {
        return new DefaultProject(name, peaks, msSettings);
    }

    /**
     * Creates a default implementation of {@link de.cydaria.bioinf.sirius.domainobjects.Run}
     *
     * @param compounds     the compounds that have to be decomposed in the run
     * @param project       the project to which this <code>Run</code> belongs to
     * @param algoSettings  the algorithm settings of the run
     * @return a <code>DefaultRun</code> containing the given objects
     */
    @Override
    public Run createRun(List compounds, Project project, AlgorithmSettings algoSettings) {
        return new DefaultRun(compounds, project, algoSettings);
    }

    @Override
    public PolymerRun createPolymerRun(Project project, PolymerAlgorithmSettings settings) {
        return new PolymerRun(project, settings);
    }

    /**
     * Creates a default implementation of {@link ScoredCompoundCandidate}
     *
     * @param element      the underlying {@link Element}
     * @param distribution the isotope pattern of the underlying candidate
     * @param scores       initial scores
     * @return a <code>DefaultScoredCompoundCandidate</code> containing the given objects
     */
    @Override
    public ScoredCompoundCandidate createScoredCompoundCandidate(Element element, List<Peak> distribution, List<Double> scores) {
        return new DefaultScoredCompoundCandidate(element, distribution, scores);
    }

    /**
     * Clones a given <code>Run</code> and returns a new object with the same
     * attribute as the cloned object. Currently, the cloned object has to be of the type
     * <code>DefaultRun</code>.
     *
     * @param run the <code>DefaultRun</code> object to clone
     * @return a new <code>DefaultRun</code> with the same attributes as the cloned run
     */
    @Override
    public Run clone(Run run) {
        return (Run) ((DefaultRun) run).clone();
    }

    /**
     * Clones a given <code>Element</code> and returns a new object with the same
     * attribute as the cloned object.
     *
     * @param element the object to clone
     * @return an object with the attributes of the cloned object
     */
    @Override
    public Element clone(Element element) {
        if (element instanceof DefaultComposedElement) return (Element) ((DefaultComposedElement) element).clone();
        if (element instanceof DefaultElement) return (Element) ((DefaultElement) element).clone();
        return (Element) ((DefaultElement) element).clone();
    }

    @Override
    public IsotopeDistribution createIsotopeDistribution(Integer nominalMass, double[][] peaks) {
        return new DefaultIsotopeDistribution(nominalMass, peaks);
    }

    @Override
    public IsotopeDistribution createIsotopeDistribution(Integer nominalMass, List<Peak> peaks) {
        return new DefaultIsotopeDistribution(nominalMass, peaks);
    }

    @Override
    public Peak createPeak() {
        return new DefaultPeak();
    }

    @Override
    public ModifiedCompound createModifiedCompound(MassSpectrometerModification modification) {
        return new DefaultModifiedCompound(modification);
    }

    @Override
    public Element createElement(String symbol, IsotopeDistribution isotopes) {
        return new DefaultElement(symbol, isotopes);
    }

    @Override
    public ComposedElement createComposedElement(List<Element> elements) {
        return new DefaultComposedElement(elements);
    }

    @Override
    public ComposedElement createComposedElement(List<Element> elements, String sequence) {
        return new DefaultComposedElement(elements, sequence);
    }

    @Override
    public MultipleElement createMultipleElement(Element element, Integer amount) {
        return new DefaultMultipleElement(element, amount);
    }

    @Override
    public RealMassDecomposer createRealMassDecomposer(DecompositionAlphabet alphabet, DecompositionAlphabetBoundaries boundaries, double precision) throws MassDecomposerException {
        return new DefaultRealMassDecomposer(alphabet, boundaries, precision);
    }

    @Override
    public PeaksDistributionProbabilityScorer createPeaksDistributionProbabilityScorer() {
        return new DefaultPeaksDistributionProbabilityScorer();
    }

    @Override
    public AbstractIdentificationAlgorithm createIdentificationAlgorithm(RealMassDecomposer decomposer, PeaksDistributionProbabilityScorer scorer) {
        return new DefaultIdentificationAlgorithm(decomposer, scorer);
    }
}
