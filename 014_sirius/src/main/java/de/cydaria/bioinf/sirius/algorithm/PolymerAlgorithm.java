/*
 * Finds homologous polymer series in a peak list and proposes sum formulas for their repeat unit
 * and endgroups. detectHomologuesSeries first sorts the peaks by mass and collects every pairwise
 * mass difference. It picks a repeat shift with findPeakShift and leastSquarePeakShift, then
 * groups the peaks linked by that shift with buildPeakSeriesFromShift. explainPeaks keeps each
 * peak only in its largest group, and connectSeries turns the groups into endgroups and attaches
 * leftover peaks. combineEndgroups merges endgroups with compatible spacing into series, and the
 * findSumFormula methods turn masses plus a ppm or absolute error into decomposition queries.
 */
package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.BiologicalDataService;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultEndgroup;
import de.cydaria.bioinf.sirius.domainobjects.DefaultHomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.IsotopeDistribution;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MultipleElement;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerAlgorithmSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Some functions for polymer algorithms
 */
public class PolymerAlgorithm {
	/**
	 * Calculates (1st order) deisotoped average molecule mass of element. All isotopes will be summed to get the full mass.
	 */
	static double calcDeisotopedElementMass(Element e) {
		IsotopeDistribution isoDist = e.getIsotopeDistribution();
		List<Peak> pl = isoDist.getPeaks();
		double eMass = 0;
		// Weights each isotope by its abundance, with peak masses taken as offsets added to the
		// base mass. Example: base 12.0, offsets 0 and 1.003 with abundances 0.99 and 0.01 give
		// 11.88 + 0.13003 = 12.01003. The sum is a true average only if the abundances add up to
		// 1.
		for (Peak p : pl) {
			eMass += (e.getMass(0) + p.getMass()) * p.getAbundance(); // IsotopeDistribution doesn't compute the mass for the monoisotopic peak.
		}
		return eMass;
	}

	/**
	 * Calculates the molecule mass of a Decomposition. The mass can either be calculated considering only the monoisotopic peak or the fully isotope abundances.
	 */
	public static double calcDecompositionMass(BiologicalDataService bDS, Decomposition dec, boolean deisotoped) {
		double totalMass = 0;

		// Each symbol is looked up on its own. An element of mass m, MultipleElement amount a and
		// cardinality c adds m*a*c, with a = 1 for plain elements. Example: C with cardinality 2
		// and mass 12.0 adds 24.0. If the lookup returns several elements, all of them are added;
		// if it returns none, the symbol adds nothing.
		for (Map.Entry<String, Integer> entry : dec.getAmounts().entrySet()) {
			String symbol = entry.getKey();
			int cardinality = entry.getValue().intValue();

			ArrayList<String> l = new ArrayList<String>(1);
			l.add(symbol);
			List<Element> el = bDS.getElements(l, false, false);

			for (Element e : el) {
				int isoAmount = 1;
				if (e instanceof MultipleElement) {
					isoAmount = ((MultipleElement) e).getAmount();
				}
				double eMass = deisotoped ? calcDeisotopedElementMass(e) : e.getMass(0);
				totalMass += eMass * isoAmount * cardinality;
			}
		}

		return totalMass;
	}

	/**
	 * Two peaks are considered equal if they don't differ in more than 0.4 Da.
	 */
	static boolean equals(Peak peak1, Peak peak2) {
		// The test is strict, so masses 0.4 Da or more apart differ. It is not transitive: 100.0
		// matches 100.3 and 100.3 matches 100.6, but 100.0 and 100.6 differ.
		if (Math.abs(peak1.getMass() - peak2.getMass()) < 0.4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two shifts are considered equal if they don't differ in more than 0.4 Da.
	 */
	static boolean equals(double dist1, double dist2) {
		if (Math.abs(dist1 - dist2) < 0.4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes every endgroup whose peaks are all contained in another endgroup.
	 */
	static void eliminateSubsamples(LinkedList<Endgroup> seriesSet) {
		// Iterates over a clone so that the original list can shrink inside the loop. When two
		// endgroups hold the same peaks, the first is removed because the second contains it. The
		// second is then kept, since the first is no longer in the list.
		for (Endgroup s1 : (LinkedList<Endgroup>) seriesSet.clone()) {
			for (Endgroup s2 : seriesSet) {
				if (s1 != s2 && s2.getPeaks().containsAll(s1.getPeaks())) {
					seriesSet.remove(s1);
					break;
				}
			}
		}
	}

	/**
	 * Index pair (i < j) into the mass-sorted peak array. It keeps Object's identity equals and
	 * hashCode, so as a HashMap key each instance is distinct even when the indices are equal.
	 */
	static class Pair {
		public int peak1, peak2;

		public Pair(int p1, int p2) {
			peak1 = p1;
			peak2 = p2;
		}

		public String toString() {
			return "(" + String.format("%d", peak1) + ", " + String.format("%d", peak2) + ")";
		}

	}

	/**
	 * Orders pair entries by ascending mass difference, which is the order findPeakShift scans in.
	 */
	public static Comparator<Entry<PolymerAlgorithm.Pair, Double>> DistComparator = new Comparator<Entry<PolymerAlgorithm.Pair, Double>>() {
		public int compare(Entry<PolymerAlgorithm.Pair, Double> e1, Entry<PolymerAlgorithm.Pair, Double> e2) {
			return Double.compare(e1.getValue(), e2.getValue());
		}
	};

	static final double sqr(double v) {
		return v;
	}

	/**
	 * Scores how well a shift maps peaks onto peaks, where lower is better. For each peak mass in
	 * ascending order, the distance from mass+shift to the nearest peak is added through sqr. A
	 * target above the highest mass plus shiftOverrunMargin ends the scan. The result is
	 * sum/weight². Example: masses 100, 144 and 188 with shift 44 and margin 10: the targets 144
	 * and 188 hit exactly, and 232 > 198 stops the scan, so the score is 0/4 = 0.
	 */
	static double leastSquarePeakShift(TreeMap<Double, Peak> peakMap, double shift, double shiftOverrunMargin, double minimalShiftPortion) {
		double sum = 0;
		// An empty map makes firstKey throw NoSuchElementException.
		peakMap.firstKey();
		double last = peakMap.lastKey();
		int weight = 0;

		for (Entry<Double, Peak> entry : peakMap.entrySet()) {
			double target = entry.getKey() + shift;
			if (target > last + shiftOverrunMargin)
				break;
			Entry<Double, Peak> floor = peakMap.floorEntry(target);
			Entry<Double, Peak> ceil = peakMap.ceilingEntry(target);
			if (floor == null && ceil == null) {
				sum += Double.POSITIVE_INFINITY;
				return sum;
			}
			if (floor == null) {
				sum += sqr(ceil.getKey() - target);
			} else if (ceil == null) {
				sum += sqr(target - floor.getKey());
			} else {
				sum += sqr(Math.min(target - floor.getKey(), ceil.getKey() - target));
			}
			++weight;
		}
		// Too few scored peaks make the shift unusable. The size is divided by the double portion
		// without integer rounding, so 3 peaks with portion 2 need at least 1.5, i.e. 2 scored
		// peaks.
		if (weight < peakMap.entrySet().size() / minimalShiftPortion)
			return Double.POSITIVE_INFINITY;
		return sum / (weight * weight);
	}

	/**
	 * Walks the ascending distances above minimumShift, scores each one and tracks whether the
	 * scores fall (gradient -1) or rise (1). When a falling run turns upward, the previous
	 * distance is a local minimum, and the lowest such score wins. Example: scores 5, 3, 4 make
	 * the distance scored 3 a candidate. Returns infinity if the scores never turn upward after
	 * falling.
	 */
	static double findPeakShift(List<Peak> peakList, List<Map.Entry<Pair, Double>> sortedDistances, double minimumShift, double shiftOverrunMargin, double minimalShiftPortion) {
		// we just want a map and not the full Peaks
		TreeMap<Double, Peak> peakMap = new TreeMap<Double, Peak>();
		for (Peak peak : peakList) {
			peakMap.put(peak.getMass(), peak);
		}

		// Because the start is infinite, the first score can never count as a rise, so lastEntry
		// is always set before it is read.
		double lastValue = Double.POSITIVE_INFINITY;
		Entry<Pair, Double> lastEntry = null;

		int gradient = -1;

		double minValue = Double.POSITIVE_INFINITY;
		double minShift = Double.POSITIVE_INFINITY;

		for (Entry<Pair, Double> entry : sortedDistances) {
			if (entry.getValue() > minimumShift) {
				double value = leastSquarePeakShift(peakMap, entry.getValue(), shiftOverrunMargin, minimalShiftPortion);
			
				if (gradient == -1 && value > lastValue) { // local minimum
					gradient = 1;
					if (lastValue < minValue) {
						minValue = lastValue;
						minShift = lastEntry.getValue();
					}				
				}
				if (gradient == 1 && value < lastValue)
					gradient = -1;
				lastValue = value;
				lastEntry = entry;
			}
		}

		return minShift;
	}

	/**
	 * For each pre-cluster, merges its pairs into connected peak sets and drops sets of at most
	 * two peaks. A set is added only if no earlier cluster already contains all of it. An empty
	 * pre-cluster makes get(0) throw, and progress is printed to standard output.
	 */
	static List<Set<Integer>> clusterPeaks(List<List<Map.Entry<Pair, Double>>> preClustering) {
		int i = 0;
		LinkedList<Set<Integer>> peakCluster = new LinkedList<Set<Integer>>();

		for (List<Entry<Pair, Double>> cur : preClustering) {
			++i;
			System.out.println("Cluster " + i);
			System.out.println("  1st: " + cur.get(0) + ", last: " + cur.get(cur.size() - 1));

			LinkedList<Set<Integer>> unionFind = new LinkedList<Set<Integer>>();

			for (Entry<Pair, Double> entry : cur) {
				Pair p = entry.getKey();
				Set<Integer> set1 = null;
				Set<Integer> set2 = null;
				for (Set<Integer> set : unionFind) {
					if (set.contains(p.peak1)) {
						set1 = set;
					}
					if (set.contains(p.peak2))
						set2 = set;
				}
				// Union-find over a list: a pair touching no set starts one, and a pair touching
				// one set extends it. A pair touching two different sets merges the second into
				// the first, and a pair inside one set changes nothing.
				if (set1 == null && set2 == null) {
					Set<Integer> set = new TreeSet<Integer>();
					set.add(p.peak1);
					set.add(p.peak2);
					unionFind.add(set);
				} else if (set1 == null) {
					set2.add(p.peak1);
				} else if (set2 == null) {
					set1.add(p.peak2);
				} else if (set1 != set2) {
					unionFind.remove(set2);
					set1.addAll(set2);
				}
			}

			// remove trivial results
			List<Set<Integer>> trivials = new LinkedList<Set<Integer>>();
			for (Set<Integer> set : unionFind) {
				if (set.size() <= 2) {
					trivials.add(set);
				}
			}
			unionFind.removeAll(trivials);

			// add nontrivial results
			System.out.println("uF = " + unionFind);
			for (Set<Integer> set : unionFind) {
				boolean find = false;
				for (Set<Integer> findSet : peakCluster) {
					// Containment is checked only against earlier clusters, so a later, larger set
					// does not evict an earlier subset.
					if (findSet.containsAll(set)) {
						find = true;
						break;
					}
				}
				if (!find) {
					peakCluster.add(set);
				}
			}
			System.out.println("pC = " + peakCluster);

		}
		return peakCluster;
	}

	/**
	 * Links only pairs whose distance lies within peakShiftTolerance of shift, so each set is a
	 * chain of peaks spaced by the repeat unit. Example: with shift 44 and tolerance 0.5, pairs
	 * (0,1)=44.02 and (1,2)=43.9 give {0,1,2}. A pair at 88 is skipped, so a missing peak breaks a
	 * chain.
	 */
	static List<Set<Integer>> buildPeakSeriesFromShift(double shift, List<Entry<Pair, Double>> sortedMap, double peakShiftTolerance) {
		// UNION-FIND
		LinkedList<Set<Integer>> unionFind = new LinkedList<Set<Integer>>();

		for (Entry<Pair, Double> entry : sortedMap) {
			if (Math.abs(entry.getValue() - shift) < peakShiftTolerance) {
				Pair p = entry.getKey();
				Set<Integer> set1 = null;
				Set<Integer> set2 = null;
				for (Set<Integer> set : unionFind) {
					if (set.contains(p.peak1)) {
						set1 = set;
					}
					if (set.contains(p.peak2))
						set2 = set;
				}
				// Same merging rules as in clusterPeaks.
				if (set1 == null && set2 == null) {
					Set<Integer> set = new TreeSet<Integer>();
					set.add(p.peak1);
					set.add(p.peak2);
					unionFind.add(set);
				} else if (set1 == null) {
					set2.add(p.peak1);
				} else if (set2 == null) {
					set1.add(p.peak2);
				} else if (set1 != set2) {
					unionFind.remove(set2);
					set1.addAll(set2);
				}
			}
		}
		return unionFind;
	}

	/**
	 * Keeps every peak only in the largest peak series that contains it and removes it from all other series.
	 */
	static void explainPeaks(List<Peak> peaks, List<Set<Integer>> unionFind) {
		// Maps each peak index to every set that contains it. The sets are shared references, so
		// removals below change the sets in unionFind itself.
		Map<Integer, List<Set<Integer>>> peakMap = new TreeMap<Integer, List<Set<Integer>>>();
		// go into all sets to see all their peaks
		for (Set<Integer> set : unionFind) {
			for (int i : set) {
				if (peakMap.containsKey(i)) { // we found this peak not first
					peakMap.get(i).add(set); // hence we need the collection
				} else {
					List<Set<Integer>> l = new LinkedList<Set<Integer>>();
					l.add(set);
					peakMap.put(i, l);
				}
			}
		}

		Map<Integer, Set<Integer>> peakExplanation = new TreeMap<Integer, Set<Integer>>(); // the explanation of every peak
		// make explanation
		for (Map.Entry<Integer, List<Set<Integer>>> entry : peakMap.entrySet()) {
			// Keeps the first largest set, since a later tie is not strictly larger. All choices
			// are made before any removal, so the removals cannot change which set a peak keeps.
			int setSize = 0;
			Set<Integer> maxSet = null;
			for (Set<Integer> set : entry.getValue()) {
				if (set.size() > setSize) {
					maxSet = set;
					setSize = set.size();
				}
			}
			peakExplanation.put(entry.getKey(), maxSet);
		}

		// Eliminate every peak if it is not explained by this set
		for (Map.Entry<Integer, List<Set<Integer>>> entry : peakMap.entrySet()) {
			Set<Integer> maxSet = peakExplanation.get(entry.getKey());
			for (Set<Integer> set : entry.getValue()) {
				if (set != maxSet) {
					// A set may shrink to one or zero peaks here and still stays in unionFind.
					set.remove(entry.getKey());
				}
			}
		}
	}

	/**
	 * Builds one endgroup per set with the given spacing and keys it by its mass reduced modulo
	 * that spacing. Every peak in no set is then offered to the endgroups in ascending offset
	 * order, and the first whose grid lies within 0.7 Da takes it. Endgroups with equal offsets
	 * overwrite each other in the map.
	 */
	static List<Endgroup> connectSeries(double shift, List<Peak> peaks, List<Set<Integer>> unionFind) {
		TreeMap<Double, Endgroup> list = new TreeMap<Double, Endgroup>(); // set of endgroups that are already possibly complete

		// construct Endgroups and add them to list for merging
		for (Set<Integer> set : unionFind) {
			ArrayList<Peak> peakList = new ArrayList<Peak>();
			for (int i : set) {
				peakList.add(peaks.get(i));
			}

			Endgroup ionSeries = new DefaultEndgroup(peakList);
			((DefaultEndgroup) ionSeries).setPeakDistanceApproximation(shift);
			double dist = ionSeries.getPeakDistance();
			double offset = ionSeries.getMass();
			// Example: mass 232.0 and distance 44.0 give floor(232/44) = 5 and offset 232 - 220 =
			// 12.0.
			offset -= dist * Math.floor(offset / dist);
			list.put(offset, ionSeries);
		}

		// Now search for unexplained peaks that fit in endgroup
		for (int i = 0; i < peaks.size(); ++i) {
			boolean unassigned = true;
			for (Set<Integer> set : unionFind) {
				if (set.contains(i)) {
					unassigned = false;
					break;
				}
			}
			if (unassigned) { // peak is previously unassigned
				Peak peak = peaks.get(i);
				for (Entry<Double, Endgroup> entry : list.entrySet()) {
					double dist = entry.getValue().getPeakDistance();
					entry.getValue().getMass();
					// Finds the nearest grid position. Example: peak 232.3, offset 12.0 and
					// distance 44.0 give round(220.3/44) = 5 and grid mass 232.0. The peak is 0.3
					// < 0.7 away, so it is added and the peaks are re-sorted by mass.
					int peakPos = (int) Math.round((peak.getMass() - entry.getKey()) / dist);
					if (Math.abs(peak.getMass() - (peakPos * dist + entry.getKey())) < 0.7) {
						entry.getValue().getPeaks().add(peak);
						Collections.sort(entry.getValue().getPeaks(), Peak.MassComparator);
						System.out.println("added");
						break;
					}
				}
			}
		}

		return new ArrayList<Endgroup>(list.values());
	}

	/**
	 * Pairs are formed over the mass-sorted copy, giving n(n-1)/2 entries for n peaks, and are
	 * sorted by distance before the shift search. The indices in all later sets refer to
	 * sortedPeaks, which is the list connectSeries receives. Series with two or fewer peaks are
	 * dropped at the end.
	 */
	public static List<Endgroup> detectHomologuesSeries(List<Peak> peaks, PolymerAlgorithmSettings algoSetting) {
		System.out.println("dHS");
		ArrayList<Peak> sortedPeaks = new ArrayList<Peak>(peaks);
		Collections.sort(sortedPeaks, Peak.MassComparator);
		Peak[] sorted = sortedPeaks.toArray(new Peak[0]);
		HashMap<Pair, Double> distanceMap = new HashMap<Pair, Double>();

		for (int i = 0; i < sorted.length; ++i) {
			for (int j = i + 1; j < sorted.length; ++j) {
				double peakDiff = sorted[j].getMass() - sorted[i].getMass();
				distanceMap.put(new Pair(i, j), peakDiff);
			}
		}
		ArrayList<Entry<Pair, Double>> sortedMap = new ArrayList<Entry<Pair, Double>>(distanceMap.entrySet());
		distanceMap = null;

		Collections.sort(sortedMap, DistComparator);

		double shift = PolymerAlgorithm.findPeakShift(peaks, sortedMap, algoSetting.getMinimalPeakShift(), algoSetting.getShiftOverrunMargin(), algoSetting.getMinimalShiftPortion());
		List<Set<Integer>> unionFind = PolymerAlgorithm.buildPeakSeriesFromShift(shift, sortedMap, algoSetting.getPeakShiftTolerance());

		PolymerAlgorithm.explainPeaks(peaks, unionFind);

		List<Endgroup> result = PolymerAlgorithm.connectSeries(shift, sortedPeaks, unionFind);

		// remove series with too few peaks
		List<Endgroup> tooShort = new LinkedList<Endgroup>();
		for (Endgroup e : result) {
			if (e.getPeakCount() <= 2) {
				tooShort.add(e);
			}
		}
		result.removeAll(tooShort);

		return result;
	}

	/**
	 * Queries decompositions for the peak distance within 0.05 and for the endgroup mass minus the
	 * ion's base mass within 2.0. For each result that is a DefaultDecomposition, its mass is
	 * computed from its element counts.
	 */
	public static void scoreEndgroup(DefaultEndgroup s, Element ion, AbstractIdentificationAlgorithm alg, BiologicalDataService biologicalDataService) {
		double error = 0.05;
		double mass = s.getPeakDistance();
		List<Decomposition> decList = alg.generateElementalCompositions(mass, error);
		for (Decomposition d : decList) {
			if (d instanceof DefaultDecomposition) {
				DefaultDecomposition dd = (DefaultDecomposition) d;
				PolymerAlgorithm.calcDecompositionMass(biologicalDataService, dd, false);
			}
		}

		mass = s.getMass();
		error = 2.0;
		// TODO: Doesnt work with complex ions like MALDI ions.
		double ionisationMass = ion.getMass(0);
		mass -= ionisationMass; // M is the neutral molecule, hence the ionisation mass is subtracted
		decList = alg.generateElementalCompositions(mass, error);
		for (Decomposition d : decList) {
			if (d instanceof DefaultDecomposition) {
				DefaultDecomposition dd = (DefaultDecomposition) d;
				PolymerAlgorithm.calcDecompositionMass(biologicalDataService, dd, false);
			}
		}
	}

	/**
	 * In this step one "HomologuesSeries" object is build for every Endgroup and for every compatible endgroup a new entry
	 * is added.
	 */
	public static List<HomologuesSeries> combineEndgroups(List<Endgroup> series, List<Peak> allPeaks) {
		// set holds the endgroups not yet placed. Each unplaced endgroup opens a new series, and
		// every remaining endgroup whose peak distance lies within 0.4 Da of that series' monomer
		// mass joins it and is removed. Iterating over a copy allows these removals without a
		// ConcurrentModificationException.
		LinkedList<Endgroup> set = new LinkedList<Endgroup>(series);
		List<HomologuesSeries> seriesList = new LinkedList<HomologuesSeries>();

		for (Endgroup s1 : series) {
			if (set.contains(s1)) {
				set.remove(s1);
				HomologuesSeries hs = new DefaultHomologuesSeries();
				seriesList.add(hs);
				hs.getPeaks().addAll(s1.getPeaks());
				Endgroup endgroup = new DefaultEndgroup();
				endgroup.setPeaks(s1.getPeaks());
				hs.getEndgroups().add(endgroup);
				// search all endgroups that are consistent with possible monomer and add peaks
				for (Endgroup s2 : new ArrayList<Endgroup>(set)) {
					if (Math.abs(hs.getMonomerMass() - s2.getPeakDistance()) < 0.4) { // consistent with possible monomer
						set.remove(s2); // is already used
						endgroup = new DefaultEndgroup();
						endgroup.setPeaks(s2.getPeaks());
						hs.getEndgroups().add(endgroup);
						hs.getPeaks().addAll(s2.getPeaks());
					}
				}
			}
		}

		// Unassigned peaks are all input peaks that contains does not find in the series' peaks,
		// so matching follows Peak's equals.
		for (HomologuesSeries s : seriesList) {
			for (Peak p : allPeaks) {
				if (!s.getPeaks().contains(p))
					s.getUnassignedPeaks().add(p);
			}
		}

		return seriesList;
	}

	/**
	 * A ppm error is scaled by the monomer mass, and any other unit string passes massError
	 * unchanged. Example: 5 ppm at 44.026 gives 5e-6*44.026 = 0.00022013.
	 */
	static List<Decomposition> findSumFormulaForHomologuesSeries(HomologuesSeries s, double massError, String massErrorUnits, DefaultIdentificationAlgorithm alg) {
		// Calculate ppm for the monomer mass
		double absError = massError;
		if (massErrorUnits.equals("ppm")) {
			absError *= 1.0e-6 * s.getMonomerMass();
		}
		List<Decomposition> decs = alg.generateElementalCompositions(s.getMonomerMass(), absError);
		return decs;
	}

	/**
	 * Makes one query per modification, using the endgroup mass for that modification, and scales
	 * ppm by that mass plus one peak distance. The TreeMap needs comparable modifications, and a
	 * repeated modification keeps only its last list.
	 */
	static Map<MassSpectrometerModification, List<Decomposition>> findSumFormulaForEndgroup(List<MassSpectrometerModification> mods, DefaultEndgroup e, double massError, String massErrorUnits, DefaultIdentificationAlgorithm alg) {
		Map<MassSpectrometerModification, List<Decomposition>> decMap = new TreeMap<MassSpectrometerModification, List<Decomposition>>();
		for (MassSpectrometerModification mod : mods) {
			double mass = e.calculateMass(mod);
			// Calculate ppm for the endgroup mass plus one peak distance
			double absError = massError;
			if (massErrorUnits.equals("ppm")) {
				absError *= 1.0e-6 * (mass + e.getPeakDistance());
			}
			decMap.put(mod, alg.generateElementalCompositions(mass, absError));
		}
		return decMap;
	}
}
