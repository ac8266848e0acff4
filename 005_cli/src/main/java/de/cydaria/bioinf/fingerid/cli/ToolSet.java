/*
 * Builds one instance of each command-line tool and keeps them in a single array, so a tool can be
 * looked up by the name it reports. Ten tools are also held in fields, and the getters hand out
 * those same instances. State set on a tool through a getter is therefore seen when that tool is
 * found by name. All tools are created eagerly in the constructor, while the Initializer is
 * created only on first request and is not part of the array.
 */
package de.cydaria.bioinf.fingerid.cli;

import de.cydaria.bioinf.fingerid.cli.tools.AlignMatrix;
import de.cydaria.bioinf.fingerid.cli.tools.BeautifyTrees;
import de.cydaria.bioinf.fingerid.cli.tools.CfmGen;
import de.cydaria.bioinf.fingerid.cli.tools.ComputeALIGNF;
import de.cydaria.bioinf.fingerid.cli.tools.ComputeFingerprints;
import de.cydaria.bioinf.fingerid.cli.tools.ComputeIndependentKernel;
import de.cydaria.bioinf.fingerid.cli.tools.ComputeKernels;
import de.cydaria.bioinf.fingerid.cli.tools.ComputeTrees;
import de.cydaria.bioinf.fingerid.cli.tools.ConfidenceScore;
import de.cydaria.bioinf.fingerid.cli.tools.CrossvalSearch;
import de.cydaria.bioinf.fingerid.cli.tools.CrossvalStatistics;
import de.cydaria.bioinf.fingerid.cli.tools.Crossvalidation;
import de.cydaria.bioinf.fingerid.cli.tools.DownloadCandidates;
import de.cydaria.bioinf.fingerid.cli.tools.DownloadCrossvalidationCandidates;
import de.cydaria.bioinf.fingerid.cli.tools.EvaluateSingleKernel;
import de.cydaria.bioinf.fingerid.cli.tools.ExportTestKernelMatrix;
import de.cydaria.bioinf.fingerid.cli.tools.FingerprintClumping;
import de.cydaria.bioinf.fingerid.cli.tools.FingerprintMatrix;
import de.cydaria.bioinf.fingerid.cli.tools.IOKRTest;
import de.cydaria.bioinf.fingerid.cli.tools.ImportFingerprintsToDatabase;
import de.cydaria.bioinf.fingerid.cli.tools.ImportSpectraToDatabase;
import de.cydaria.bioinf.fingerid.cli.tools.IndependentDecisionValues;
import de.cydaria.bioinf.fingerid.cli.tools.IndependentTestset;
import de.cydaria.bioinf.fingerid.cli.tools.Lab;
import de.cydaria.bioinf.fingerid.cli.tools.LearnC;
import de.cydaria.bioinf.fingerid.cli.tools.ListCompounds;
import de.cydaria.bioinf.fingerid.cli.tools.ParseGNPS;
import de.cydaria.bioinf.fingerid.cli.tools.PredictByCanopus;
import de.cydaria.bioinf.fingerid.cli.tools.PredictFromCrossval;
import de.cydaria.bioinf.fingerid.cli.tools.PropertyTreeByCovariance;
import de.cydaria.bioinf.fingerid.cli.tools.PropertyTreeByMutualInfo;
import de.cydaria.bioinf.fingerid.cli.tools.RbfKernelTool;
import de.cydaria.bioinf.fingerid.cli.tools.RemoveDuplicates;
import de.cydaria.bioinf.fingerid.cli.tools.TestF;
import de.cydaria.bioinf.fingerid.cli.tools.TestIOKR;
import de.cydaria.bioinf.fingerid.cli.tools.TrainCompoundClasses;
import de.cydaria.bioinf.fingerid.cli.tools.TrainModels;
import de.cydaria.bioinf.fingerid.cli.tools.TrainSmarts;
import de.cydaria.bioinf.fingerid.cli.tools.TrainSpheres;
import de.cydaria.bioinf.fingerid.cli.tools.WriteCovTree;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.ComputeConfidenceFeatures;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.ConfidenceScoreAdv;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.ExtractMgf;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.SelfTrainingPredict;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.SelfTrainingStatistics;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.SelfTrainingTrees;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.ShrinkCrossval;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.TrainConfidenceCV;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.TrainConfidenceMain;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.TrainConfidenceWithGoodAndBad;
import de.cydaria.bioinf.fingerid.cli.tools.paper.Diss;
import de.cydaria.bioinf.fingerid.cli.tools.paper.FTHeuristics;
import de.cydaria.bioinf.fingerid.cli.tools.temp.Casmi2014;
import de.cydaria.bioinf.fingerid.cli.tools.temp.CasmiEval;
import de.cydaria.bioinf.fingerid.cli.tools.temp.CovarianceScoringEvaluation;
import de.cydaria.bioinf.fingerid.cli.tools.temp.DBSearch;
import de.cydaria.bioinf.fingerid.cli.tools.temp.Decoy;
import de.cydaria.bioinf.fingerid.cli.tools.temp.Dereplication;
import de.cydaria.bioinf.fingerid.cli.tools.temp.DistorteSpectra;
import de.cydaria.bioinf.fingerid.cli.tools.temp.Diversity;
import de.cydaria.bioinf.fingerid.cli.tools.temp.EstimateLossDistributionsByFTAlign;
import de.cydaria.bioinf.fingerid.cli.tools.temp.EvalForEric;
import de.cydaria.bioinf.fingerid.cli.tools.temp.EvalGrant;
import de.cydaria.bioinf.fingerid.cli.tools.temp.EvaluateAgainstPNAS;
import de.cydaria.bioinf.fingerid.cli.tools.temp.FindNewFingerprints;
import de.cydaria.bioinf.fingerid.cli.tools.temp.FixPubchemFingerprinter;
import de.cydaria.bioinf.fingerid.cli.tools.temp.LibSvmGen;
import de.cydaria.bioinf.fingerid.cli.tools.temp.NewConfidence;
import de.cydaria.bioinf.fingerid.cli.tools.temp.ScoreDistributionsForGibbs;
import de.cydaria.bioinf.fingerid.cli.tools.temp.SpectralQuality;
import de.cydaria.bioinf.fingerid.cli.tools.temp.TempTest;
import de.cydaria.bioinf.fingerid.cli.tools.temp.TestHeuristic;
import de.cydaria.bioinf.fingerid.cli.tools.temp.TestLogReg;
import de.cydaria.bioinf.fingerid.cli.tools.temp.zodiacEval.ComputeTreesZodiac;
import de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation.CollectTopWCCV;
import de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation.MakeClusterStats;
import de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation.WorstCaseCrossValidClustering;
import de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation.WorstCaseCrossvalidation;
import de.cydaria.bioinf.fingerid.cli.tools.CrossvalidationMFUnknown;
import de.cydaria.bioinf.fingerid.cli.tools.IndenpendentTestsetMFUnknown;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.ConfidenceScoreUnknownMF;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.CreateNegativeData;
import de.cydaria.bioinf.fingerid.cli.tools.confidence.PredictFingerprints;
import de.cydaria.bioinf.fingerid.cli.tools.temp.DBScoreDistibution;
import de.cydaria.bioinf.fingerid.cli.tools.temp.Sphere2;

public class ToolSet {

    /**
     * Stays null until getInitializer is first called.
     */
    private Initializer initializer;
    /**
     * These fields refer to the same objects placed at the front of tools; they are not separate
     * copies.
     */
    private ComputeKernels kernels;
    private ComputeFingerprints fingerprints;
    private ComputeTrees computeTrees;
    private ParseGNPS parseGNPS;
    private ComputeALIGNF alignf;
    private Crossvalidation crossvalidation;
    private IndependentTestset independentTestset;
    private TrainModels train;
    private LearnC learnC;
    /**
     * Written fully qualified because the simple name Package would otherwise resolve to
     * java.lang.Package, which every Java file imports implicitly.
     */
    private de.cydaria.bioinf.fingerid.cli.tools.Package pack;

    /**
     * Lookup table for getByName; its order decides which tool is returned when two tools report
     * the same name.
     */
    private CliTool[] tools;

    /**
     * Every tool constructor runs here, so creating a ToolSet costs as much as creating all tools,
     * and it fails if any one of them throws.
     */
    public ToolSet() {
        kernels = new ComputeKernels();
        fingerprints = new ComputeFingerprints();
        parseGNPS = new ParseGNPS();
        computeTrees = new ComputeTrees();
        alignf = new ComputeALIGNF();
        learnC = new LearnC();
        this.crossvalidation = new Crossvalidation();
        this.train = new TrainModels();
        this.independentTestset = new IndependentTestset();
        this.pack = new de.cydaria.bioinf.fingerid.cli.tools.Package();

        // The ten field-backed tools come first in this fixed order. The rest are created inline
        // and can be reached only through getByName or getTools.
        this.tools = new CliTool[]{
                kernels, fingerprints, parseGNPS, computeTrees, alignf, learnC, crossvalidation, train, pack, independentTestset, new Lab(), new TrainSmarts(), new Diversity(), new CrossvalStatistics(),
                new TestF(),
                new ConfidenceScore(),
                new CrossvalSearch(),
                new TrainSpheres(),
                new RbfKernelTool(),
                new CasmiEval(),
                new ImportSpectraToDatabase(),
                new ListCompounds(),
                new CfmGen(), new FingerprintClumping(), new TrainConfidenceWithGoodAndBad(), new EvalForEric(), new SelfTrainingTrees(), new SelfTrainingPredict(),
                new ComputeConfidenceFeatures(), new ExtractMgf(), new SelfTrainingStatistics(), new ConfidenceScoreAdv(), new ShrinkCrossval(), new WorstCaseCrossValidClustering(),
                new WorstCaseCrossvalidation(), new IndependentDecisionValues(), new MakeClusterStats(), new TempTest(), new PropertyTreeByMutualInfo(), new CovarianceScoringEvaluation(),
                new PropertyTreeByCovariance(), new Casmi2014(), new ImportFingerprintsToDatabase(), new WriteCovTree(), new BeautifyTrees(), new ScoreDistributionsForGibbs(),
                new EstimateLossDistributionsByFTAlign(), new EvalGrant(), new LibSvmGen(), new CollectTopWCCV(), new EvaluateSingleKernel(), new TrainCompoundClasses(),
                new IOKRTest(), new DownloadCandidates(), new EvaluateAgainstPNAS(), new RemoveDuplicates(), new ComputeIndependentKernel(), new Dereplication(), new ComputeTreesZodiac(),
                new FixPubchemFingerprinter(), new AlignMatrix(), new PredictFromCrossval(), new DownloadCrossvalidationCandidates(), new TestIOKR(), new FingerprintMatrix(),
                new ExportTestKernelMatrix(), new TestHeuristic(), new TestLogReg(), new FindNewFingerprints(), new DistorteSpectra(), new Decoy(),
                new NewConfidence(), new FTHeuristics(), new Diss(), new DBSearch(), new PredictByCanopus(), new SpectralQuality(),
                new TrainConfidenceCV(), new TrainConfidenceMain(),
                new CrossvalidationMFUnknown(), new IndenpendentTestsetMFUnknown(), new CreateNegativeData(), new ConfidenceScoreUnknownMF(),
                new PredictFingerprints(), new DBScoreDistibution(), new Sphere2()
        };
    }

    /**
     * The first call creates the Initializer, and later calls return that same instance.
     */
    public Initializer getInitializer() {
        if (initializer == null) initializer = new Initializer();
        return initializer;
    }

    /**
     * This and the following getters return instances created once in the constructor, so repeated
     * calls give the same object.
     */
    public TrainModels getTrain() {
        return train;
    }

    public LearnC getLearnC() {
        return learnC;
    }

    public ComputeALIGNF getAlignf() {
        return alignf;
    }

    public Crossvalidation getCrossvalidation() {
        return crossvalidation;
    }

    public ComputeKernels getKernels() {
        return kernels;
    }

    public ComputeFingerprints getFingerprints() {
        return fingerprints;
    }

    public ParseGNPS parseGNPS() {
        return parseGNPS;
    }

    public de.cydaria.bioinf.fingerid.cli.tools.Package getPack() {
        return pack;
    }

    public ComputeTrees getTrees() {return computeTrees;}


    /**
     * Scans in array order and returns the first tool whose getName equals n exactly,
     * case-sensitively; an unknown name gives null. A name matching fingerprints stops after two
     * comparisons, since kernels comes first.
     */
    public CliTool getByName(String n) {
        for (CliTool t : tools) if (t.getName().equals(n)) return t;
        return null;
    }

    /**
     * Returns the internal array itself, so a caller writing into it changes what getByName finds;
     * protected limits this to subclasses and the same package.
     */
    protected CliTool[] getTools() {
        return tools;
    }
}
