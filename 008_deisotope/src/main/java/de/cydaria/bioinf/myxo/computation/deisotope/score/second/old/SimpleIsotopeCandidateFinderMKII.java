/*
 * Finds charge-1 isotope patterns in a peak list. Each peak, except the last two, is tried in turn
 * as the monoisotopic start. From a start, the search looks for peaks at fixed heavy-minus-light
 * isotope mass gaps within a ppm window, then repeats the search from every peak it finds. A
 * pattern is trimmed of weak trailing peaks and kept only if at least three peaks remain. MS1
 * results are then deduplicated by exact peak masses. The gap list built by init and the trigger2
 * debug flag are instance state that every search and recursive call reads.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.second.old;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.computation.deisotope.find.IsotopeCandidateFinder;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 *         TODO: ist es eigentlich intelligent, Selendistanz, Schwefeldistanz und eventuell die doppelte Kohlenstoffdistanz un-
 *         abhängig hintereinander zu suchen?
 */
@Deprecated
public class SimpleIsotopeCandidateFinderMKII implements IsotopeCandidateFinder {
	// TODO MYXOMKI: maybe move this to another config file
	private double[] carbon = new double[]{12, 13.0033548378};
	private double[] hydrogen = new double[]{1.00782503207, 2.0141017778};
	private double[] nitrogen = new double[]{14.0030740048, 15.0001088982};
	private double[] oxygen = new double[]{15.99491461956, 16.9991317, 17.999161};
	private double[] sulfur = new double[]{31.972071, 32.97145876, 33.96786690, 35.96708076};
	private double[] selenium = new double[]{75.9192136, 76.919914, 77.9173091, 79.9165213};
	private double[] boron = new double[]{10.012937, 11.0093054};
	private double[] bromine = new double[]{78.9183371, 80.9162906};
	private double[] chlorine = new double[]{34.96885268, 36.96590259};

	/**
	 * Mass gaps in Da, searched in list order. The order matters because the search stops at the
	 * first gap that yields no usable peak, so the carbon gap (13.0033548378 - 12 = 1.0033548378)
	 * is always tried first.
	 */
	private List<Double> data;


	public SimpleIsotopeCandidateFinderMKII() {
		this.init();
	}


	/**
	 * Replaces the gap list with a new one each time it is called. The constructor calls it, so
	 * the list is filled before any search.
	 */
	public void init() {
		data = new ArrayList<>();
		data.add(carbon[1] - carbon[0]);
		data.add(hydrogen[1] - hydrogen[0]);
		data.add(nitrogen[1] - nitrogen[0]);
		data.add(bromine[1] - bromine[0]);
		data.add(chlorine[1] - chlorine[0]);
		data.add(boron[1] - boron[0]);
		data.add(oxygen[2] - oxygen[0]);
		data.add(oxygen[1] - oxygen[0]);
		data.add(oxygen[2] - oxygen[1]);
		data.add(sulfur[2] - sulfur[0]);
		data.add(sulfur[1] - sulfur[0]);
		data.add(sulfur[2] - sulfur[1]);
		data.add(selenium[2] - selenium[0]);
		data.add(selenium[1] - selenium[0]);
		data.add(selenium[2] - selenium[1]);
	}

	/**
	 * flag to print some debugging information, if trigger has been activated
	 */
	boolean trigger2 = false;


	/**
	 * Adds to outlist the most intense peak found at each gap from currentPeak, then recurses from
	 * each peak added at this level. It ends because a peak enters outlist at most once and only
	 * peaks within 5.5 Da of monoMass are accepted.
	 */
	private void findNextCandidate(TreeMap<Double, ModifiableMyxoPeak> candidates,
								   double ppmAbs,
								   int charge,
								   double monoMass,
								   List<ModifiableMyxoPeak> outlist,
								   ModifiableMyxoPeak currentPeak) {
		double mass = currentPeak.getMass();
		// ppmAbs is a fraction, not ppm. For mass 500 and ppmAbs 1e-5, ppmErr is 0.005 and the
		// window is 499.995 to 500.005.
		double ppmErr = mass * ppmAbs;
		double minMass = mass - ppmErr;
		double maxMass = mass + ppmErr;
		// Turns on console tracing for one exact monoisotopic mass. It stays on through the
		// recursion until the check at the end of the method resets it.
		if (!trigger2)
			trigger2 = (monoMass == 670.41055508);
		if (trigger2)
			System.out.println("start " + currentPeak.getMass());

		List<ModifiableMyxoPeak> bestPeaks = new ArrayList<>();
		for (Double d : data) {
			double diff = d.doubleValue();
			double candidateMinMass = minMass + diff;
			double candidateMaxMass = maxMass + diff;
			{ // TODO MYXOMKI: fix this for charge greater than 1
				// Widens the shifted window a second time by the tolerance at the candidate mass.
				// For the carbon gap in the example above, the window becomes about 500.99334 to
				// 501.01336.
				double errMin = candidateMinMass * ppmAbs;
				candidateMinMass -= errMin;

				double errMax = candidateMaxMass * ppmAbs;
				candidateMaxMass += errMax;
			}

			double maxInt = Double.NEGATIVE_INFINITY;
			ModifiableMyxoPeak bestPeak = null;
			// Walks the window's keys in ascending mass order and keeps the most intense peak.
			// Because the comparison is strict, an intensity tie keeps the lower mass.
			for (Double candidateMass = candidates.ceilingKey(candidateMinMass);
				 candidateMass != null && candidateMass <= candidateMaxMass;
				 candidateMass = candidates.higherKey(candidateMass)) {
				ModifiableMyxoPeak peak = candidates.get(candidateMass);
				if (peak.getAbsoluteIntensity() > maxInt) {
					bestPeak = peak;
					maxInt = bestPeak.getAbsoluteIntensity();
				}
			}
			// A missing peak, or a peak more than 5.5 Da above monoMass, stops the scan, so the
			// remaining gaps are never tried from this peak.
			if (bestPeak == null || (bestPeak.getMass() - monoMass) > 5.5) {
				if (trigger2) {
					if (bestPeak == null)
						System.out.println(currentPeak.getMass() + " no peak found at " + candidateMinMass);
					else
						System.out.println(currentPeak.getMass() + " out of range, break " + candidateMinMass);
				}
				break;
			}
			// Skips peaks already in the pattern or already chosen at this level through another
			// gap.
			if (!outlist.contains(bestPeak) && !bestPeaks.contains(bestPeak)) {
				if (trigger2) System.out.println(currentPeak.getMass() + " add " + bestPeak.getMass() + " " + bestPeak.getAbsoluteIntensity());
				bestPeaks.add(bestPeak);
			}
		}
		// All peaks from this level go into outlist before recursing, so deeper calls treat them
		// as taken and do not add them again.
		for (ModifiableMyxoPeak bestPeak : bestPeaks) {
			if (!outlist.contains(bestPeak)) {
				if (trigger2) System.out.println("add zu results: " + bestPeak.getMass());
				outlist.add(bestPeak);
			}
		}
		if (trigger2) System.out.println("#bestPeaks: " + bestPeaks.size());
		for (ModifiableMyxoPeak bestPeak : bestPeaks) {
			if (trigger2) System.out.println("next " + bestPeak.getMass());
			this.findNextCandidate(candidates, ppmAbs, charge, monoMass, outlist, bestPeak);
			if (trigger2) System.out.println("done");
		}
		if (trigger2 && currentPeak.getMass() == 670.41055508) {
			System.out.println("---");
			for (ModifiableMyxoPeak p : outlist)
				System.out.println(p.getMass() + " " + p.getAbsoluteIntensity());
			trigger2 = false;
		}
	}


	/**
	 * The candidate map is keyed by mass, so peaks with identical masses collapse to the one put
	 * last.
	 */
	private List<IsotopeCandidate> findCandidates(List<ModifiableMyxoPeak> peaks, double ppm, int charge) {
		System.out.println("Suche mit " + peaks.size() + " " + ppm + " " + charge);
		List<IsotopeCandidate> patterns = new ArrayList<>();
		for (int i = 0; i < peaks.size() - 2; i++) {
			List<ModifiableMyxoPeak> pattern = new ArrayList<>();
			ModifiableMyxoPeak monoIsoPeak = peaks.get(i);
			double monoMass = monoIsoPeak.getMass();
			pattern.add(monoIsoPeak);
			// Debug output for one exact start mass only.
			boolean trigger = (monoMass == 184.07493);
			if (trigger)
				System.out.println("----- 184.07493 -----");
			double ppmAbs = ppm / 1000000d;
			TreeMap<Double, ModifiableMyxoPeak> candidates = new TreeMap<>();
			for (ModifiableMyxoPeak peak : peaks) {
				candidates.put(peak.getMass(), peak);
			}
			this.findNextCandidate(candidates, ppmAbs, charge, monoMass, pattern, monoIsoPeak);
			if (trigger) {
				for (ModifiableMyxoPeak peak : pattern) {
					System.out.println(peak.getMass() + " " + peak.getAbsoluteIntensity());
				}
				System.out.println("--------------");
			}
			// Trimming compares against the strongest peak in the pattern. Peaks are in discovery
			// order, not sorted by mass.
			double maxInt = 0;
			for (ModifiableMyxoPeak peak : pattern) {
				if (peak.getAbsoluteIntensity() > maxInt)
					maxInt = peak.getAbsoluteIntensity();
			}
			int lastIndex = pattern.size() - 1;
			// Drops trailing peaks from the end while they are below 0.1% of maxInt. With maxInt
			// 1000, a last peak of 0.5 gives 0.0005 and is dropped. Index 0 is never tested.
			for (lastIndex = pattern.size() - 1; lastIndex > 0; lastIndex--) {
				double relint = pattern.get(lastIndex).getAbsoluteIntensity() / maxInt;
				if (relint >= 0.001)
					break;
			}
			// subList returns a view backed by the pattern list built above.
			pattern = pattern.subList(0, lastIndex + 1);
			// Patterns need at least three peaks after trimming.
			if (pattern.size() > 2) { // wir nehmen nur pattern mit mindestens drei peaks!
				IsotopeCandidate ic = new IsotopeCandidate();
				ic.setCharge(charge);
				ic.setPattern(pattern);
				patterns.add(ic);
			}
		}
		return patterns;
	}


	/**
	 * Two candidates are equal when their patterns have the same length and exactly equal masses,
	 * position by position.
	 */
	private boolean areEqual(IsotopeCandidate cand1, IsotopeCandidate cand2) {
		List<ModifiableMyxoPeak> peaks1 = cand1.getPattern();
		List<ModifiableMyxoPeak> peaks2 = cand2.getPattern();
		if (peaks1.size() != peaks2.size())
			return false;
		for (int i = 0; i < peaks1.size(); i++) {
			if (peaks1.get(i).getMass() != peaks2.get(i).getMass())
				return false;
		}
		return true;
	}


	/**
	 * Groups candidates by the mass of their first peak and drops any candidate equal to one
	 * already kept. Output order follows HashMap iteration, not input order.
	 */
	private List<IsotopeCandidate> removeDuplicates(List<IsotopeCandidate> input) {
		HashMap<Double, List<IsotopeCandidate>> map = new HashMap<>();
		l1:
		for (IsotopeCandidate cand : input) {
			Double monomass = cand.getPattern().get(0).getMass();
			if (map.containsKey(monomass)) {
				List<IsotopeCandidate> cands = map.get(monomass);
				for (IsotopeCandidate cand2 : cands) {
					if (this.areEqual(cand, cand2)) {
						System.out.println("SimpleIsotopeCandidateFinder: Pattern doppelt");
						// Jumps to the next input candidate, so the duplicate is not added.
						continue l1;
					}
				}
				cands.add(cand);
			} else {
				List<IsotopeCandidate> cands = new ArrayList<>();
				cands.add(cand);
				map.put(monomass, cands);
			}
		}
		List<IsotopeCandidate> output = new ArrayList<>();
		for (Double key : map.keySet()) {
			List<IsotopeCandidate> cands = map.get(key);
			output.addAll(cands);
		}
		return output;
	}


	/**
	 * The charge is fixed at 1, so the branch below always runs.
	 */
	@Override
	public List<IsotopeCandidate> findMS1Candidates(List<ModifiableMyxoPeak> peaks, double ppm) {
		List<IsotopeCandidate> candList = new ArrayList<>();
		int charge = 1;
		if (charge < 3) { // TODO MYXOMKI: change this hack
			List<IsotopeCandidate> cands = findCandidates(peaks, ppm, charge);
			candList.addAll(cands);
			System.err.println("SimpleIsotopeCandidateFinder: auf Charge 1 beschraenkt");
		}
		System.out.println("Anzahl Spektren vor remove: " + candList.size());
		return removeDuplicates(candList);
	}


	@Override
	public List<IsotopeCandidate> findMS2Candidates(List<ModifiableMyxoPeak> peaks, double ppm, IsotopeCandidate ms1Pattern) {
		List<IsotopeCandidate> candList = new ArrayList<>();
		int charge = 1;
		if (charge < 3) {
			System.out.println("ms1Pattern: " + ms1Pattern.getCharge());
			if (charge <= ms1Pattern.getCharge() || ms1Pattern.getCharge() < 1) {
				List<IsotopeCandidate> cands = findCandidates(peaks, ppm, charge);
				for (IsotopeCandidate cand : cands) // TODO MYXOMKI
					candList.add(cand);
				System.err.println("SimpleIsotopeCandidateFinder: auf Charge 1 beschraenkt");
			}
		}
		return candList;
	}
}
