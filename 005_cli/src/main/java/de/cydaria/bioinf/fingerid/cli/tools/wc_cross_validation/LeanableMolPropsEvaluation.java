package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.javaml.clustering.evaluation.ClusterEvaluation;
import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;

public class LeanableMolPropsEvaluation implements ClusterEvaluation {

	/**
	 * Absolute frequency of molecular properties over the whole database.
	 */
	protected Instance absMolPropFreq = null;

	/**
	 * Minimum number of molecules in training set where a mol prop needs to contained in.
	 */
	protected int minPropNum = 5;

	protected int dimension;




	public static final String[] SCORE_NAMES = {"NumberOfUnlearnableProps", "SumOfNumOfUnlearnablePropsPerCV", "NumberOfNevverLearnableProps"};


	public LeanableMolPropsEvaluation(Instance absMolPropFreq, int minPropNum) {
		setAbsMolPropFreq(absMolPropFreq);
		this.minPropNum = minPropNum;
	}

	public LeanableMolPropsEvaluation(Instance absMolPropFreq) {
		setAbsMolPropFreq(absMolPropFreq);
	}

	/**
	 * Leaves dimension at 0 until scores derives the global frequencies.
	 */
	public LeanableMolPropsEvaluation(int minPropNum){
		this.minPropNum = minPropNum;
	}

	public void setAbsMolPropFreq (Instance absMolPropFreq){
		this.absMolPropFreq = absMolPropFreq;
		dimension = this.absMolPropFreq.noAttributes();
	}

	public void setMinPropNum(int minPropNum){
		this.minPropNum = minPropNum;
	}

	/**
	 * Counts the number of unlearnable molprops for the given clustering.
	 */
	public double score(Dataset[] datasets) {
		return scores(datasets)[0];
	}

	public double[] scores(Dataset[] datasets) {
		List<Instance> absFreqPerBatch = calculateAbsValues(datasets);

		// Without global frequencies, dimension is still 0 here. Setting them from the batch sums
		// fixes it to the batch attribute count.
		if(absMolPropFreq==null){
			// set global frequencies if not set
			setAbsMolPropFreq(calculateAbsValues(absFreqPerBatch));
		}

		// check learnability of mol props during CV for each hold-out batch

		int[] notLearnable = new int[dimension];

		for(int i=0; i<datasets.length;i++){
			// Training counts for fold i are the sums over all batches except batch i.
			Instance trainBatchFreqs = calculateAbsValues(absFreqPerBatch, i);

			// Check if the absolute values of trainBatch and absMolPropFreq is above certain threshold
			// TODO: This should better be sampled instead, rather than just counted!
			for (int j=0; j<dimension; j++)
				if (trainBatchFreqs.value(j) < minPropNum) notLearnable[j] += 1;
		}
		final double[] scores = new double[SCORE_NAMES.length];

		// Counts properties that miss minPropNum in at least one fold. The next line sums the
		// failing folds over all properties.
		scores[0] = Arrays.stream(notLearnable).filter((a) -> a>0).count();
		scores[1] = Arrays.stream(notLearnable).filter((a) -> a>0).sum();
		// Integer division: a / datasets.length is 1 only when a property failed in every fold,
		// because a never exceeds the number of folds. With 5 batches, a = 5 counts and a = 4 does
		// not.
		scores[2] = Arrays.stream(notLearnable).filter((a) -> a/datasets.length>0).count();
		return scores;
	}

	/**
	 * Molecular property frequencies for each batch.
	 */
	private List<Instance> calculateAbsValues(Dataset[] datasets){
		List<Instance> insts = new ArrayList<>(datasets.length);
		for (Dataset dataset : datasets)
			insts.add(calculateAbsValues(dataset));
		return insts;
	}

	private Instance calculateAbsValues(List<Instance> dataset){
		return calculateAbsValues(dataset, -1);
	}

	/**
	 * Molecular property frequencies per batch
	 * @param leafOut minus that batch from frequency calculations. if set to -1, all batches are included.
	 */
	private Instance calculateAbsValues(List<Instance> dataset, int leafOut){
		// The attribute count comes from the first entry, so the list must not be empty.
		final double[] values = new double[dataset.get(0).noAttributes()];
		for (int k = 0; k< dataset.size(); k++) {
			if (k == leafOut) continue;
			Instance instance = dataset.get(k);
			for( int i=0;i<values.length; i++ ){
				values[i] += instance.value(i);
			}
		}
		return new SparseInstance(values);
	}

	/**
	 * This is only to satisfy the interface. Minimization/Maximization distinction makes no sense for this class.
	 */
	@Override
	public boolean compareScore(double doubles, double doubles1) {
		return false;
	}

}
