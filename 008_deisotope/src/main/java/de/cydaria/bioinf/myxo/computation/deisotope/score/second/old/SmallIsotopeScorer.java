package de.cydaria.bioinf.myxo.computation.deisotope.score.second.old;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Idee: Die Peaks des Isotopenpattern sind paarweise gelschachtelt. Berechnet man den
 * Quotienten von gleichgearteten Peaks, z.B. 0+2, so kommen dabei vorwiegend kleine Zahlen
 * raus. Bildet man nun den Quotienten 0+1, muss man mit sehr hohen Zahlen rechnen. Nun
 * kommt bei der Detektion von randomness der Fall, dass bei einem 0+2-Quotienten
 * eine sehr kleine Zahl rauskommt, wir aber aufgrund von Verrechnungen einen 0-1-Quotienten
 * kalkuliert haben, der in diese Gegend faellt.
 * Wir moechten nun einen statistischen Parameter haben, der sagt "selbst wenn es ein Peak
 * gibt, der statt bei 1 bei 2 ist, so waere ein Quotient der so niedrig ist zumindest so
 * unwahrscheinlich".
 * <p>
 * Vorgehen: Man waehlt (am liebsten Kohlenstoffistope!) aus MS-Spektren (oder erzeugten
 * Spektren) alle Isopspektren <i>ohne Randomness</i>, die zwei Peaks haben.
 * <p>
 * Deltaverteilung fuehrt womoeglich zu aehnlichem Ergebnis (ohne distributions laden
 * zu muessen)
 */
@Deprecated
public class SmallIsotopeScorer extends EmpiricalShapeScorer {
	private static final String SMALL1_PATH = "/media/Ext4_log/isotopeDistributions/smallQuot1.txt";
	private static final String SMALL2_PATH = "/media/Ext4_log/isotopeDistributions/smallQuot2.txt";
	/**
	 * Both distributions load for every new instance, before the constructor body runs. As
	 * TreeSets they hold each distinct quotient only once.
	 */
	private TreeSet<Double> smallQuot1 = readDistributions(SMALL1_PATH);
	private TreeSet<Double> smallQuot2 = readDistributions(SMALL2_PATH);
	// MYXO: changed this to optional
	// if changed all files have to be computed again
	private boolean zeroPeakGreaterThanPlusOne;


	public SmallIsotopeScorer() {
		this(true);
	}


	public SmallIsotopeScorer(boolean zeroPeakGreaterThanPlusOne) {
		this.zeroPeakGreaterThanPlusOne = zeroPeakGreaterThanPlusOne;
	}


	/**
	 * MYXO: changed this to optional
	 * here you can activate/deactivate: peak0>peak1
	 * if changed, all files have to be computed again - like this one
	 */
	private double getSmallQuotScore(IsotopeCandidate cand) {
		// Needs at least two peaks. With int0 >= int1 the score is the share of smallQuot1 values
		// at or above int0/int1, since tailSet is inclusive. Otherwise it is the share of
		// smallQuot2 values strictly below it.
		List<ModifiableMyxoPeak> peaks = cand.getPattern();
		double int0 = peaks.get(0).getAbsoluteIntensity();
		double int1 = peaks.get(1).getAbsoluteIntensity();
		double val = int0 / int1;
		// TODO MYXOMKI: <= !!!
		if (int0 < int1 && this.zeroPeakGreaterThanPlusOne)
			return 0.0;
		if (int0 >= int1)
			return (double) smallQuot1.tailSet(val).size() / (double) smallQuot1.size();
		else
			return (double) smallQuot2.headSet(val).size() / (double) smallQuot2.size();
	}


	@Override
	public double scoreIsotopePattern(IsotopeCandidate cand) {
		// Maps a score in [0, 1] onto [0, 1]: 0 stays 0, 1 gives 1, and 0.5 gives about 0.585.
		return Math.log(1 + getSmallQuotScore(cand)) / Math.log(2);
	}


	public Map<IsotopeCandidate, Double> scoreIsotopes(List<IsotopeCandidate> isoCandidates) {
		Map<IsotopeCandidate, Double> scores = new HashMap<>();
		for (IsotopeCandidate cand : isoCandidates) {
			List<ModifiableMyxoPeak> peaks = cand.getPattern();
			// Only two-peak patterns are scored, and a score of exactly 0 leaves the candidate out
			// of the map.
			if (peaks.size() != 2)
				continue;
			double score = this.scoreIsotopePattern(cand);
			if (score == 0.0)
				continue;
			scores.put(cand, score);
		}
		return scores;
	}


	@Override
	public void setZeroPeakGreaterThanPlusOne(boolean zeroPeakGreater) {
		this.zeroPeakGreaterThanPlusOne = zeroPeakGreater;
	}
}
