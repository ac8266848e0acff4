/*
 * Runs a cross-validation of fingerprint prediction and structure search in which each held-out
 * compound's molecular formula is treated as unknown. run first tags every compound with a fold,
 * keeping all compounds with the same 2D InChI in one fold. For each fold it slices out the
 * training InChIs, fingerprints and kernel submatrix, trains new predictors, and builds a reduced
 * TrainedCSIFingerId that holds only the training entries. Each held-out spectrum then has its
 * formula re-derived by Sirius, limited to formulas present in the database; its Platt
 * probabilities are predicted, database candidates are searched, and the rank of the true
 * structure is recorded. The fold tags and foldSizes are shared state: they must be set before
 * extractCurrentTrainingData, and that method must run before the fold-specific cloneFingerid.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.FormulaCandidate;
import de.cydaria.bioinf.fingerid.KernelMatrix;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.Cache;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Progress;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class CrossvalidationMFUnknown implements CliTool {

	/**
	 * Fold tag per compound index, in the same order as compounds, inchis, fingerprints and the
	 * rows and columns of kernelMatrix.
	 */
	private int[] crossvalidation;
	private List<Compound> compounds;
	private InChI[] inchis;
	private boolean[][] fingerprints;
	private double[][] kernelMatrix;
	/**
	 * Per-fold slices, rebuilt for each outer fold by extractCurrentTrainingData.
	 */
	private Compound[] testCompounds;
	private InChI[] trainInchis;
	private Compound[] trainCompounds;
	private boolean[][] trainFingerprints;
	private double[][] trainKernelMatrix;
	/**
	 * Number of compounds, not distinct structures, carrying each fold tag.
	 */
	private int[] foldSizes;
	private Reporter reporter;

	@Override
	public void run(ToolSet tools, final Configuration config, Reporter reporter) {
		this.reporter = reporter;
		final CliTool this_tool = this;
		// The "--bio" argument restricts the fingerprint database to biological compounds;
		// otherwise every entry is searched.
		boolean bio = false;
		for(String arg : config.getArgs()) {
			if(arg.equals("--bio")) {
				bio = true;
				break;
			}
		}
		final ChemicalDatabase db;
		try {
			db = config.getFingerprintDb();
			if(bio)
				db.setBioFilter(BioFilter.ONLY_BIO);
			else
				db.setBioFilter(BioFilter.ALL);
		} catch (DatabaseException e) {
			reporter.error(this, e);
			return;
		}
		final SpectralPreprocessor preprocessor = new SpectralPreprocessor(config.getSirius().getMs2Analyzer());
		final AnnotateData annotateData = new AnnotateData(db, config.getSirius(), config.getIonMode(), config.getAllowedIonizations());
		final MsExperimentParser parser = new MsExperimentParser();
		try {
			compounds = config.getCompounds();
			crossvalidation = new int[compounds.size()];
			fingerprints = new boolean[compounds.size()][];
			kernelMatrix = new KernelToNumpyConverter().readFromFile(config.getMKL());
			Mask mask = config.getMask();
			final Cache cache = Cache.readOrCreate(config, getName(), config.cache(config.predictionDir()));
			{
				// A fingerprint index whose Platt prediction file is already current in the cache
				// is disabled, so only the indices that need a refresh stay in the mask.
				for (int f : mask.usedIndizes()) {
					if (!cache.needRefresh(config.plattPredictionFile(f)))
						mask.disableFingerprint(f);
				}
			}
			// Captured after pruning; the fingerprint masking, the fpversion mask and the cfile
			// reads all iterate this array, so they stay aligned.
			int[] indizes = mask.usedIndizes();

			inchis = new InChI[compounds.size()];
			for (int k=0; k < compounds.size(); ++k) {
				fingerprints[k] = mask.apply(config.getFingerprintArray(compounds.get(k)));
				inchis[k] = compounds.get(k).getInchi();
			}

			final TrainedCSIFingerId fingerid;
			// The masked version enables exactly the remaining used indices of the default CDK
			// fingerprint.
			MaskedFingerprintVersion.Builder b = MaskedFingerprintVersion.buildMaskFor(CdkFingerprintVersion.getDefault());

			b.disableAll();
			for(int index: indizes){
				b.enable(index);
			}
			MaskedFingerprintVersion fpversion = b.toMask();
			try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(config.fingeridFile()))) {
				TrainedCSIFingerId fingeridTemp = TrainedCSIFingerId.load(bin);
				// The loaded model is rebuilt around the reduced fingerprint version while keeping
				// all of its training entries.
				fingerid = cloneFingerid(fingeridTemp,fpversion);
			} catch (FileNotFoundException e1) {
				reporter.error(this, e1);
				return;
			}

			reporter.report(this, "Start crossvalidation computation");
			int folds = config.getCrossvalidationFold();
			if (config.isRandomizedCrossvalidation()) {
				// The fixed seed makes the fold assignment reproducible between runs.
				this.randomizedCrossValidation(12719812l,config.getCrossvalidationFold());
			} else {
				this.sequentialCrossvalidation(config.getCrossvalidationFold());
			}

			// output table
			int overall, top1, top2, top5, top10;
			// Shared by the worker threads and updated only under synchronized: [0] top 1, [1] top
			// 2, [2] top 5, [3] top 10, and [4] the number of compounds whose candidate search
			// ran.
			final int[] stats = new int[5];



			// The file is written to the working directory; one writer collects the rows of every
			// fold.
			try (BufferedWriter bw = Files.newBufferedWriter(new File("crossvalidation_unknwonMF.csv").toPath(), config.getCharset())) {
				for (int i = 0; i < folds; ++i) {

					System.out.println("outer fold "+i);
					// Must run before the fold-specific cloneFingerid, because that method checks
					// its names against trainCompounds.
					extractCurrentTrainingData(i);

					System.out.println("set train");

					Train train = new Train(trainInchis, trainFingerprints, trainKernelMatrix);

					// The training set is split again with the same fold count and seed as the
					// outer split.
					if (config.isRandomizedCrossvalidation()) {
						train.randomizedCrossValidation(12719812, config.getCrossvalidationFold());
					} else {
						train.sequentialCrossvalidation(config.getCrossvalidationFold());
					}


					train.setCSelections(config.getCSelection());
					// With fixed C, the first line of each used index's C file is parsed, in the
					// order of indizes.
					if (config.useFixedCForTraining()) {
						ParameterC[] usedcs = new ParameterC[indizes.length];
						int c = 0;
						for (int k : indizes) {
							usedcs[c++] = ParameterC.fromString(Files.readAllLines(config.cfile(k).toPath(),config.getCharset()).get(0));
						}
						reporter.report(this,"Fix parameter C");
						train.setCForFingerprints(usedcs);
					}
					System.out.println("set sample weight");
					Train.WeightMode sampleWeightMode = config.getSampleWeightMode();
					// Any non-unit weight mode needs the fragmentation tree of every training
					// compound, in training order.
					if (sampleWeightMode != Train.WeightMode.UNIT) {
						FTree[] trees = new FTree[trainCompounds.length];
						System.out.println("get " + trainCompounds.length + " trees");
						for (int k=0; k < trees.length; ++k) {
							trees[k] = config.getCompoundTree(trainCompounds[k]);
						}
						train.setSampleWeightMode(config.getSampleWeightMode(), trees);
					} else {
						train.setSampleWeightMode(Train.WeightMode.UNIT, null);
					}

					// train training data
					System.out.println("start train");
					Predictor[] predictors = train.startTraining().predictors;

					// The fold model keeps only the entries whose tag differs from i; copyEntries
					// reports an error and copies nothing if the trained predictor count differs
					// from the model's predictor array length.
					TrainedCSIFingerId currentFingerId = cloneFingerid(fingerid,fpversion,i);
					copyEntries(predictors,currentFingerId.getPredictors());



					Prediction prediction = new Prediction(currentFingerId);

					System.out.println("search");

					// Uses a third of the available cores, with at least one thread; for example,
					// 8 cores give 2 threads.
					ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() /3));
					List<Future<List<String>>> futures = new ArrayList<Future<List<String>>>();

					for (int j=0; j < testCompounds.length; ++j) {
						final Compound compound = testCompounds[j];
						futures.add(executorService.submit(new Callable<List<String>>() {
							@Override
							public List<String> call() {

								System.out.println(compound.getInchi().in3D);

								try {
									// Only the first experiment in the spectra file is used.
									final Ms2Experiment experiment = annotateData.annotateData(parser.getParser(compound.getSpectraFile()).parseFromFile(compound.getSpectraFile()).get(0));
									final InChI inChI = experiment.getAnnotationOrThrow(InChI.class);
									// This RuntimeException lies outside the inner catch, so it
									// fails the task and surfaces as an ExecutionException in the
									// collecting loop.
									if (!inChI.in2D.equals(compound.getInchi().in2D)) {
										throw new RuntimeException("inchis not equal");
									}
									final MutableMs2Experiment experimentMutable = new MutableMs2Experiment(experiment);
									// The formula and InChI are cleared so that identification
									// cannot use the known answer, which is the premise of this
									// validation.
									experimentMutable.setMolecularFormula(null);
									experimentMutable.setAnnotation(InChI.class,null);
									// Each task uses its own database clone and closes it on every
									// return path before or after the search.
									final ChemicalDatabase dbClone = db.clone();
									final IdentificationResult result;
									try {
										HashMap<MolecularFormula, FormulaCandidate> neutralMolecularFormulas = new HashMap<MolecularFormula, FormulaCandidate>();
										final PrecursorIonType ionType = experimentMutable.getPrecursorIonType();
										// Formulas are looked up within the analyzer's allowed
										// mass deviation of the precursor mass for its ion type;
										// the map removes duplicate formulas, and its key set
										// restricts Sirius to those formulas, returning at most
										// one result.
										List<FormulaCandidate> candidates = dbClone.lookupMolecularFormulas(experiment.getIonMass(), config.getSirius().getMs2Analyzer().getDefaultProfile().getAllowedMassDeviation(), ionType);

										for (FormulaCandidate fc : candidates) {
											neutralMolecularFormulas.put(fc.getFormula(), fc);
										}

										Sirius sirius = config.getSirius();
										sirius.setProgress(new Progress.Quiet());
										List<IdentificationResult> list = sirius.identify(experimentMutable,1,true, IsotopePatternHandling.score,neutralMolecularFormulas.keySet());
										if (list.size()==0) {
											reporter.warn(this_tool,compound.getSpectraFile(),"no molecular formula found");
											dbClone.close();
											return new ArrayList<>();
										}
										result = list.get(0);
									} catch (RuntimeException e) {
										e.printStackTrace();
										reporter.warn(this_tool,compound.getSpectraFile(),"error while computing tree");
										dbClone.close();
										return new ArrayList<>();
									}
									FTree tree = result.getResolvedTree();
									if (tree==null)  {
										reporter.warn(this_tool,compound.getSpectraFile(),"no tree found for molecular formula: "+experimentMutable.getMolecularFormula());
										dbClone.close();
										return new ArrayList<>();
									}
									ProbabilityFingerprint platts = null;
									try {
										// predict the Platt probabilities of all existing MolecularPropertyPredictors for this tree
										preprocessor.preprocessTrees(tree);
										SimpleSpectrum spectrum = preprocessor.preprocess(experimentMutable, tree);
										double precursor = preprocessor.getPrecursorMass(tree);
										platts = prediction.predictProbabilityFingerprint(spectrum,tree,precursor);
									} catch (Exception e) {
										reporter.warn(this_tool,compound.getSpectraFile(),"error processing tree of size "+tree.numberOfVertices()+", molecular formula "+tree.getRoot().getFormula());
										dbClone.close();
										return new ArrayList<>();
									}

									// COULD BE A PROBLEM: database could be mask depending because we disabled the fingerprints
									// because we didn't predict them.
									Fingerblast fpblast = new Fingerblast(config.getScoringMethod(prediction), dbClone);
									List<Scored<FingerprintCandidate>> results = fpblast.search(tree.getRoot().getFormula(), platts);

									dbClone.close();

									// Gives the 1-based position of the first candidate whose 2D
									// InChIKey equals the compound's; it stays -1 if no candidate
									// matches.
									int rank = -1;
									for (int k=0; k < results.size(); ++k) {
										final Scored<FingerprintCandidate> res = results.get(k);
										if (res.getCandidate().getInchiKey2D().equals(compound.getInchi().key2D())) {
											rank = k+1; break;
										}
									}

									// Counted before the empty-result check, so compounds with no
									// candidates still add to the denominator of the percentages.
									synchronized (stats) {
										stats[4]++;
									}
									if (results.size()==0) {
										reporter.warn(this_tool,compound.getSpectraFile(),"no candidates found for estimated formula");
										return new ArrayList<>();
									}

									if (rank < 0) {
										reporter.warn(this_tool,compound.getSpectraFile(),"correct compound not found in candidate List");
									} else {
										reporter.report(this_tool,"found compound at rank "+rank+" / "+results.size()+" with score "+results.get(rank-1).getScore() + " and prediction performance " + platts.getPerformance(results.get(rank-1).getCandidate().getFingerprint().asBooleans())+"\n");
									}

									// The counters are cumulative: rank 3, for example, increments
									// stats[2] and stats[3], while rank 1 increments all four.
									if (rank > 0) {
										synchronized (stats) {
											if (rank==1) stats[0] += 1;
											if (rank<=2) stats[1] += 1;
											if (rank<=5) stats[2] += 1;
											if (rank<=10) stats[3] += 1;
										}
									}
									// write
									FingerprintCandidate predictedHit = results.get(0).getCandidate();

									// The row holds the compound name, its full InChIKey and 2D
									// InChI, the top hit's 2D key, 2D InChI and fingerprint, and
									// the predicted Platt values, separated by tabs and ended by a
									// newline.
									final List<String> output = new ArrayList<>();
									output.add(compound.getName());
									output.add("\t");
									output.add(compound.getInchi().key);
									output.add("\t");
									output.add(compound.getInchi().in2D);
									output.add("\t");
									output.add(predictedHit.getInchi().key2D());
									output.add("\t");
									output.add(predictedHit.getInchi().in2D);
									output.add("\t");
									output.add(predictedHit.getFingerprint().toOneZeroString());
									output.add("\t");
									output.add(platts.toTabSeparatedString());
									output.add("\n");

									return output;

								} catch (IOException e) {
									reporter.error(this_tool, compound.getSpectraFile(), e);
									return new ArrayList<>();
								}
							}
						}));
					}

					// Futures were submitted in testCompounds order, so idx names the compound
					// behind each failure.
					int idx=0;
					try {
					for (Future<List<String>> future : futures) {
						try {
							// Waits up to one hour per task; on a timeout the output is skipped
							// but the task is not cancelled.
							final List<String> output = future.get(1, TimeUnit.HOURS);
							for (String s : output) bw.write(s);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
							Compound c = testCompounds[idx];
							reporter.warn(this, c.getSpectraFile(), "problem with parallelization: InterruptedException for: " + c.getName() +" ("+c.getInchi().extractFormula().formatByHill()+")");
						} catch (ExecutionException e2) {
							e2.printStackTrace();
							Compound c = testCompounds[idx];
							reporter.warn(this, c.getSpectraFile(), "problem with parallelization: ExecutionException for: " + c.getName() +" ("+c.getInchi().extractFormula().formatByHill()+")");
						} catch (TimeoutException e2) {
							Compound c = testCompounds[idx];
							reporter.warn(this, c.getSpectraFile(), "timeout for: " + c.getName() +" ("+c.getInchi().extractFormula().formatByHill()+")");
						}
						++idx;
					}
					bw.flush();
					} finally {
					// shutdown stops new submissions without waiting for running tasks;
					// prediction.shutdown is still reached if writing throws.
					executorService.shutdown();
					// its kernel threads would keep the program from ending
					prediction.shutdown();
					}

				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}


			overall = stats[4];
			top1 = stats[0];
			top2 = stats[1];
			top5 = stats[2];
			top10 = stats[3];

			// Percentages are truncated; for example, 50 of 200 gives 50 × 0.5 = 25. With overall
			// 0 the factor is infinite, and 0 times infinity is NaN, which casts to 0.
			double overallf = 100d/overall;
			reporter.report(this, String.format(Locale.US,"ranks:\nTop 1 = %d of %d (%3d %%)\nTop 2 = %d of %d (%3d %%)\nTop 5 = %d of %d (%3d %%)\nTop 10 = %d of %d (%3d %%)\n",

					top1, overall, (int)(top1*overallf),
					top2, overall, (int)(top2*overallf),
					top5, overall, (int)(top5*overallf),
					top10, overall, (int)(top10*overallf)));



		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a model that holds only the training entries of the given fold. It walks all
	 * compounds in order and copies names, InChIs, precursor masses, trees, spectra, normalization
	 * values and each kernel's normalizations for every compound not tagged with fold. It throws
	 * if a name differs from trainCompounds at the same position, which guarantees the model's
	 * training order matches the kernel submatrix. Each kernel is then replaced by a new
	 * KernelMatrix with the filtered normalizations, and the training fingerprints are nulled.
	 */
	private TrainedCSIFingerId cloneFingerid(TrainedCSIFingerId fingerid, MaskedFingerprintVersion maskedFingerprintVersion, int fold) {
		// For example, 100 compounds with 20 in this fold give 80 training entries.
		int size = inchis.length - foldSizes[fold];

		TrainedCSIFingerId newFingerID = new TrainedCSIFingerId(maskedFingerprintVersion, size, fingerid.numberOfKernels());


		KernelMatrix[] kernels = fingerid.getKernels();
		String[] names = new String[size];
		String[] inchis = new String[size];
		double[] precursorMz = new double[size];
		FTree[] trees = new FTree[size];
		SimpleSpectrum[] spectra = new SimpleSpectrum[size];
		double[] kernelNormVector = new double[size];

		double[][] kernelMatrix_normalizations = new double[fingerid.numberOfKernels()][size];

		int pos=0;
		for (int i= 0; i < crossvalidation.length; i++) {
			int tag = crossvalidation[i];

			if (tag != fold) {

				String name = trainCompounds[pos].getName();
				names[pos] = fingerid.getNames()[i];
				if (!name.equals(names[pos])) {
					throw new RuntimeException("names of training compounds differ: "+name+" | "+names[pos]);
				}

				inchis[pos] = fingerid.getInchis()[i];
				precursorMz[pos] = fingerid.getPrecursorMz()[i];
				trees[pos] = fingerid.getTrainingTrees()[i];
				spectra[pos] = fingerid.getTrainingSpectra()[i];
				kernelNormVector[pos] = fingerid.getKernelNormalizationVector()[i];

				for (int j=0; j < kernels.length; j++) {
					KernelMatrix kernel = kernels[j];

					kernelMatrix_normalizations[j][pos] = kernel.getNormalizations()[i];
				}

				pos++;
			}
		}

		copyEntries(kernelNormVector,newFingerID.getKernelNormalizationVector());
		copyEntries(inchis,newFingerID.getInchis());
		copyEntries(names,newFingerID.getNames());
		copyEntries(precursorMz,newFingerID.getPrecursorMz());
		copyEntries(trees,newFingerID.getTrainingTrees());
		copyEntries(spectra,newFingerID.getTrainingSpectra());
		copyEntries(fingerid.getKernels(),newFingerID.getKernels());

		for (int i=0; i< kernels.length; i++) {
			KernelMatrix kernel = kernels[i];

			newFingerID.getKernels()[i] = new KernelMatrix(kernel.getKernelName(),kernel.getKernelCentering(),kernelMatrix_normalizations[i],kernel.getWeight());
		}
		Arrays.fill(newFingerID.getTrainingFingerprints(), null);
		return newFingerID;
	}

	/**
	 * Copies every training entry unchanged into a new model built on the masked fingerprint
	 * version, leaving its training fingerprints null.
	 */
	private TrainedCSIFingerId cloneFingerid(TrainedCSIFingerId fingerid, MaskedFingerprintVersion maskedFingerprintVersion) {
		TrainedCSIFingerId newFingerID = new TrainedCSIFingerId(maskedFingerprintVersion, fingerid.numberOfTrainingData(), fingerid.numberOfKernels());

		copyEntries(fingerid.getKernelNormalizationVector(),newFingerID.getKernelNormalizationVector());
		copyEntries(fingerid.getKernels(),newFingerID.getKernels());
		copyEntries(fingerid.getInchis(),newFingerID.getInchis());
		copyEntries(fingerid.getNames(),newFingerID.getNames());
		copyEntries(fingerid.getPrecursorMz(),newFingerID.getPrecursorMz());
		copyEntries(fingerid.getTrainingTrees(),newFingerID.getTrainingTrees());
		copyEntries(fingerid.getTrainingSpectra(),newFingerID.getTrainingSpectra());

		Arrays.fill(newFingerID.getTrainingFingerprints(), null);
		return newFingerID;
	}

	/**
	 * Works on primitive and object arrays alike through reflection; on a length mismatch it only
	 * reports an error and returns, leaving dest untouched, and otherwise copies element
	 * references.
	 */
	private void copyEntries(Object src, Object dest) {
		if(Array.getLength(src) != Array.getLength(dest)) {
			reporter.error(this, new IllegalArgumentException("copy failed. Arrays differ in length"));
			return;
		}
		System.arraycopy(src, 0, dest, 0, Array.getLength(dest));
	}

	/**
	 * Assigns folds at random per distinct 2D InChI, so identical structures never fall into both
	 * training and test. Distinct InChIs are taken in order of first appearance, and tags are
	 * dealt round-robin before a seeded shuffle: for example, 10 structures and 3 folds give 4, 3
	 * and 3 structures per fold. foldSizes then counts compounds, not structures.
	 */
	private void randomizedCrossValidation(long seed, int folds) {
		System.out.println("randomized");
		Random r = new Random(seed);
		foldSizes = new int[folds];

		// first: collect the distinct 2D inchis
		HashMap<String, Integer> tagging = new HashMap<String, Integer>();
		// The map is still empty here, so keys starts empty and fills in the loop below, in
		// first-seen order.
		ArrayList<String> keys = new ArrayList<String>(tagging.keySet());
		final Integer ZERO = Integer.valueOf(0);
		for (int i=0; i < inchis.length; ++i) {
			if (tagging.put(inchis[i].in2D, ZERO) == null) {
				//compounds that have not been in the tagging before
				keys.add(inchis[i].in2D);
			}
		}

		// set random tags
		ArrayList<Integer> randomTags = new ArrayList<>();
		for (int i=0; i < tagging.size(); ++i) {
			randomTags.add(i%folds);
		}
		Collections.shuffle(randomTags, r);

		// assign the random tags to the inchis
		for (int i=0; i < tagging.size(); ++i) {
			int t = randomTags.get(i);
			tagging.put(keys.get(i), t);
		}


		for (int i=0; i < crossvalidation.length; ++i) {
			final int t = tagging.get(inchis[i].in2D).intValue();
			crossvalidation[i]=t;
			++foldSizes[t];
		}

	}

	/**
	 * Deals tags round-robin to each new 2D InChI, and repeated structures reuse their first tag.
	 * For example, with 3 folds, A, B, A, C, D get 0, 1, 0, 2, 0, and foldSizes becomes [3, 1, 1].
	 */
	private void sequentialCrossvalidation(int folds) {

		System.out.println("sequential");

		HashMap<String, Integer> map = new HashMap<>();
		foldSizes = new int[folds];

		int tagging = 0;
		for (int k=0; k < inchis.length; ++k) {
			String inchi = inchis[k].in2D;
			if (map.containsKey(inchi)) {
				int t =  map.get(inchi);
				crossvalidation[k] = t;
				++foldSizes[t];
			} else {
				foldSizes[tagging]+=1;
				crossvalidation[k] = tagging++;
				map.put(inchi, crossvalidation[k]);
				// The counter wraps only after use, so the tag stays below folds.
				tagging %= folds;
			}
		}
	}

	/**
	 * Splits the compounds by tag, keeping the original order in both parts. The training rows
	 * point at the same fingerprint arrays and are not copied. Kernel rows are column-filtered
	 * into a train-by-train submatrix. The recount into sum and the prints are diagnostic only.
	 * Indexing fingerprints[0] requires at least one compound.
	 */
	private void extractCurrentTrainingData(int fold) {

		int size = inchis.length-foldSizes[fold];
		System.out.println("fold "+fold);

		int sum = 0;
		for(int i = 0; i < this.crossvalidation.length; i++) {

			if(this.crossvalidation[i] == fold) {
				sum++;
			}
		}
		System.out.println("sum " + sum);
		System.out.println("foldSizes: " + Arrays.toString(foldSizes));

		System.out.println(size);
		System.out.println(inchis.length);
		System.out.println(compounds.size());
		System.out.println(crossvalidation.length);

		System.out.println(fingerprints.length);
		System.out.println(kernelMatrix.length);


		trainInchis = new InChI[size];
		trainCompounds = new Compound[size];
		trainKernelMatrix = new double[size][size];
		// The preallocated inner rows are overwritten by references in the loop below.
		trainFingerprints = new boolean[size][fingerprints[0].length];
		testCompounds = new Compound[foldSizes[fold]];
		System.out.println("testCompounds " + testCompounds.length);

		int pos=0;
		int pos2=0;
		for (int i=0; i < crossvalidation.length; ++i) {
			int tag = crossvalidation[i];


			if (tag== fold) {
				testCompounds[pos2++] = compounds.get(i);
			} else {
				trainInchis[pos] = inchis[i];
				trainCompounds[pos] = compounds.get(i);
				trainFingerprints[pos] = fingerprints[i];
				trainKernelMatrix[pos] = extractCurrentKernelRow(fold,size,kernelMatrix[i]);
				pos++;
			}
		}
	}

	/**
	 * Keeps the columns whose compound is not in fold, in order; row length must equal the number
	 * of tagged compounds, and size must equal the count of kept columns.
	 */
	private double[] extractCurrentKernelRow(int fold, int size, double[] row) {
		double[] extractedRow = new double[size];

		int pos = 0;
		for (int i=0; i < row.length; ++i) {
			int tag = crossvalidation[i];

			if (tag!=fold) {
				extractedRow[pos++] = row[i];
			}
		}
		return extractedRow;
	}

	/**
	 * Reads one double per line, skipping empty lines and lines starting with '#'. It throws if
	 * there are fewer values than compounds, and more values than compounds overflow the array.
	 */
	private double[] getPlattFromFile(Configuration c, int k, List<Compound> compounds) throws IOException {
		BufferedReader br = Files.newBufferedReader(c.plattPredictionFile(k).toPath(),c.getCharset());
		double[] predictions = new double[compounds.size()];
		String line;
		int i = 0;
		while ((line=br.readLine())!=null) {
			if (line.isEmpty() || line.charAt(0)=='#')
				continue;
			predictions[i++] = Double.parseDouble(line);
		}
		if (i < compounds.size()) throw new RuntimeException("compound size differs");
		return predictions;
	}



	@Override
	public String getName() {
		// Also used as the cache name in run.
		return "crossvalidation-unknownMF";
	}

	@Override
	public String getDescription() {
		return "start crossvalidation, assuming MF is unkown in prediction phase";
	}
}
