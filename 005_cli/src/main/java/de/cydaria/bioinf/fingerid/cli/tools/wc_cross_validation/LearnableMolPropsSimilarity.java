/*
 * Acts as a javaml similarity that rewards attributes on which two frequency vectors nearly agree,
 * so larger results mean more similar inputs.
 */
package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import net.sf.javaml.core.Instance;
import net.sf.javaml.distance.AbstractSimilarity;

public class LearnableMolPropsSimilarity extends AbstractSimilarity {
	protected int minPropNum = 5;

	public LearnableMolPropsSimilarity(int minPropNum){
		this.minPropNum = minPropNum;
	}
	/**
	 * Counts the attributes whose frequencies differ by less than minPropNum.
	 */
	@Override
	public double measure(Instance batchMolPropFreq, Instance absMolProFreq) {
		int score = 0;
		for (int i=0; i<absMolProFreq.noAttributes(); i++){
			// With minPropNum 5, values 12 and 8 add one, while 12 and 7 do not.
			if (Math.abs(absMolProFreq.value(i) - batchMolPropFreq.value(i)) < minPropNum) score+=1; // TODO Penalize?
		}

		return score;
	}
}
