/*
 * Searches a peak list for isotope pattern candidates at charges 1, 2 and 3. For each charge,
 * findCandidates runs scanForIsotopePattern once per whole-ppm offset from -ppm to +ppm. Each scan
 * indexes the peaks by mass, starts from every peak, follows the five isotope spacings scaled by
 * the charge, and collects the strongest peak inside each ppm window. The pooled candidates then
 * pass, in order, an MS2-only prefix cut against the MS1 pattern, an intensity trim of both ends,
 * a strict spacing check and a reduction to one candidate per monoisotopic mass. The MS1 and MS2
 * entry points differ only in that MS2 mode.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.find;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class DefaultIsotopeCandidateFinder implements IsotopeCandidateFinder
{
    /**
     * Mass spacings searched between neighbouring peaks at charge 1; scanForIsotopePattern divides
     * each by the charge, so at charge 2 the carbon spacing becomes about 0.5017.
     */
    private static final double CARBON_DIFF = 1.003355;
    private static final double SULPHUR_DIFF = 1.995796;
    private static final double CHLORINE_DIFF = 1.99705;
    private static final double BROMINE_DIFF = 1.9979535;
    private static final double BORIC_DIFF = 0.996368;

    /**
     * Keeps the leading run of an ascending-sorted, non-empty pattern up to the first gap that,
     * multiplied by the charge, falls outside 0.80 to 1.20. Example at charge 2: masses 500.0,
     * 500.5, 501.0, 502.0 give scaled gaps 1.0, 1.0, 2.0, so the last peak is dropped. At charge 1
     * a gap near 2, as the sulphur, chlorine or bromine spacings give, also ends the run unless a
     * peak lies in between.
     */
    private static List<ModifiableMyxoPeak> removePartsWithImpossibleGaps(List<ModifiableMyxoPeak> pattern, int charge) {
        List<ModifiableMyxoPeak> backs = new ArrayList<>(pattern.size());
        backs.add(pattern.get(0));
        for (int i=1; i<pattern.size(); ++i) {
            double diff = pattern.get(i).getMass()-pattern.get(i-1).getMass();
            // scale the gap to charge 1 and stop at the first implausible one
            diff = diff*charge;
            if (diff < 0.80 || diff > 1.20) break;
            backs.add(pattern.get(i));
        }
        return backs;
    }

    /**
     * Builds raw candidates for one charge. Every peak serves once as a start, and its mass is
     * shifted by ppmDelay parts per million. Peaks found at the shifted start plus each spacing,
     * and then at each queued position plus each spacing, are pooled into one pattern. Patterns
     * with at least two peaks are sorted by mass, cut at the first implausible gap and returned
     * with the charge set.
     */
    private List<IsotopeCandidate> scanForIsotopePattern(List<ModifiableMyxoPeak> peaks, int charge, final double ppmDelay, final double ppm) {
        double[] searchDiffs = new double[5];
        searchDiffs[0] = CARBON_DIFF/charge;
        searchDiffs[1] = SULPHUR_DIFF/charge;
        searchDiffs[2] = CHLORINE_DIFF/charge;
        searchDiffs[3] = BROMINE_DIFF/charge;
        searchDiffs[4] = BORIC_DIFF/charge;
        // Keyed by mass so findPeak can use range lookups; peaks with exactly equal masses
        // collapse to the one put last.
        TreeMap<Double, ModifiableMyxoPeak> peakMasses = new TreeMap<>();

        for (ModifiableMyxoPeak p: peaks) {
            peakMasses.put(p.getMass(), p);
        }

        List<List<ModifiableMyxoPeak>> isotopeList = new ArrayList<>(peakMasses.size());
        for (Double startMass : peakMasses.keySet()) {
            boolean trigger = false;
            if (trigger) System.out.println("------------------\nstarte bei " + startMass);
            ModifiableMyxoPeak startPeak = peakMasses.get(startMass);
            // Example: a start at 500.0 with ppmDelay -3 gives onePPM 0.0005 and a shifted start
            // of 499.9985; the spacings are added to this shifted value, not to the peak mass.
            final double onePPM = startMass/1_000_000;
            startMass = startMass + ppmDelay*onePPM;
            ArrayList<ModifiableMyxoPeak> isotopePattern = new ArrayList<>(20);
            isotopePattern.add(startPeak);
            // Ideal positions still to be expanded. They are scan positions, not matched peak
            // masses, so later windows stay centred on the shifted start plus a sum of spacings
            // and matching errors do not add up.
            TreeSet<Double> nextStartPositions = new TreeSet<>();
            for (double diff : searchDiffs) {
                // if there is no peak, we dont have to do anything
                double scanPos = diff + startMass;
                if (trigger) System.out.println("naechste Scanpos: " + scanPos);

                ModifiableMyxoPeak p = findPeak(scanPos, peakMasses, ppm);
                if (p != null) {
                    // Different spacings or positions can land on the same peak, so it is added
                    // only once; the list stays in discovery order until the sort below.
                    if (!isotopePattern.contains(p)) {
                        isotopePattern.add(p);
                        if (trigger) System.out.println("adde " + p.getMass());
                    }
                    double res = p.getResolution();
                    double val = scanPos/res;
                    double lowerBound = scanPos - val;
                    double upperBound = scanPos + val;
                    // Queues scanPos only if no queued position lies within plus or minus
                    // scanPos/resolution of it. Example: scanPos 501.0 with resolution 10000 gives
                    // a window from 500.9499 to 501.0501. ceiling finds the smallest queued value
                    // at or above 500.9499; if that is below 501.0501, the position counts as
                    // already queued.
                    Double nearestElement = nextStartPositions.ceiling(lowerBound);
                    if (nearestElement == null || nearestElement >= upperBound)
                        nextStartPositions.add(scanPos);
                }
            }
            // Expands positions from the lowest up. Every spacing is positive, so each new
            // position lies above the one it came from, and the cap below bounds how far chains
            // grow, which ends the loop.
            while (!nextStartPositions.isEmpty()) {
                double startVal = nextStartPositions.first();
                nextStartPositions.remove(startVal);
                for (double diff : searchDiffs) {
                    double scanPos = diff + startVal;
                    // dont search too far in the future
                    if (scanPos > startMass + (6d/charge)) continue;
                    ModifiableMyxoPeak p = findPeak(scanPos, peakMasses, ppm);
                    if (p != null) {
                        if (!isotopePattern.contains(p))
                            isotopePattern.add(p);
                        double res = p.getResolution();
                        double val = scanPos/res;
                        double lowerBound = scanPos - val;
                        double upperBound = scanPos + val;
                        Double nearestElement = nextStartPositions.ceiling(lowerBound);
                        if (nearestElement == null || nearestElement >= upperBound)
                            nextStartPositions.add(scanPos);
                    }
                }
            }
            if (isotopePattern.size()>1) isotopeList.add(isotopePattern);
        }

        List<IsotopeCandidate> returnlist = new ArrayList<>(isotopeList.size());

        for (List<ModifiableMyxoPeak> pattern: isotopeList)
        {
            boolean trigger = pattern.get(0).getMass() >= 211.178660 && pattern.get(0).getMass() <= 211.178667;
            if (trigger) {
                System.out.println("bearbeite Pattern: " + pattern.get(0).getMass() + " Size " + pattern.size());
                for (ModifiableMyxoPeak peak : pattern)
                    System.out.println(peak.getMass() + " " + peak.getAbsoluteIntensity());
            }
            IsotopeCandidate pat = new IsotopeCandidate();
            // Sorting by mass is needed because peaks were added in discovery order and
            // removePartsWithImpossibleGaps compares neighbours.
            Collections.sort(pattern, new Comparator<ModifiableMyxoPeak>() {
                @Override
                public int compare(ModifiableMyxoPeak p1, ModifiableMyxoPeak p2)
                {
                    if (p1.getMass() < p2.getMass())
                        return -1;
                    else if (p1.getMass() > p2.getMass())
                        return 1;
                    else
                        return 0;
                }
            });

            List<ModifiableMyxoPeak> filteredPattern = removePartsWithImpossibleGaps(pattern, charge);
            if (trigger) {
                System.out.println("filtere Pattern: " + filteredPattern.get(0).getMass() + " Size " + filteredPattern.size());
                for (ModifiableMyxoPeak peak : filteredPattern)
                    System.out.println(peak.getMass() + " " + peak.getAbsoluteIntensity());
            }
            // A pattern cut down to its start peak alone is not a candidate.
            if (filteredPattern.size()<2) {
                if (trigger) System.out.println("Gaps2 return");
                continue;
            }
            pat.setPattern(filteredPattern);
            pat.setCharge(charge);
            returnlist.add(pat);
        }

        return returnlist;
    }

    /**
     * Returns the most intense peak whose mass lies within plus or minus ppm of idealMass, or null
     * if none does. On equal intensity the lower mass wins, because only a strictly greater
     * intensity replaces the current best. Example: idealMass 500.0 and ppm 10 give a window from
     * 499.995 to 500.005.
     */
    private ModifiableMyxoPeak findPeak(double idealMass, TreeMap<Double, ModifiableMyxoPeak> peakMasses, double ppm) {
        double peakPpm = (idealMass/1_000_000 * ppm);
        double lowerBound = idealMass - peakPpm;
        double upperBound = idealMass + peakPpm;
        Double currentMass = peakMasses.ceilingKey(lowerBound);
        if (currentMass == null || currentMass > upperBound)
            return null;
        ModifiableMyxoPeak maxPeak = peakMasses.get(currentMass);
        Double nextVal;
        while (true) {
            nextVal = peakMasses.higherKey(currentMass);
            if (nextVal == null || nextVal > upperBound) break;
            ModifiableMyxoPeak nextPeak = peakMasses.get(nextVal);
            if (nextPeak.getAbsoluteIntensity() > maxPeak.getAbsoluteIntensity())
                maxPeak = nextPeak;
            currentMass = nextVal;
        }
        return maxPeak;
    }

    @Deprecated
    private static List<IsotopeCandidate> filterPrefixes(List<IsotopeCandidate> rawPatterns) {
        // use a sorted map with the monoisotopic mass as key
        TreeMap<Double, List<IsotopeCandidate>> tempMap = new TreeMap<>();
        for (IsotopeCandidate pattern: rawPatterns) {
            double monoMass = pattern.getPattern().get(0).getMass();
            if (tempMap.containsKey(monoMass)) {
                tempMap.get(monoMass).add(pattern);
            } else {
                List<IsotopeCandidate> patterns = new ArrayList<>(5);
                patterns.add(pattern);
                tempMap.put(monoMass, patterns);
            }
        }
        List<IsotopeCandidate> filteredPatterns = new ArrayList<>(rawPatterns.size());
        for (Double monoMass: tempMap.keySet()) {
            List<IsotopeCandidate> cands = tempMap.get(monoMass);
            HashMap<Integer, List<IsotopeCandidate>> candSizes = new HashMap<>();
            for (IsotopeCandidate cand: cands) {
                int size = cand.size();
                if (candSizes.containsKey(size)) {
                    candSizes.get(size).add(cand);
                } else {
                    List<IsotopeCandidate> isoCands = new ArrayList<>(3);
                    isoCands.add(cand);
                    candSizes.put(size, isoCands);
                }
            }
            for (Integer size: candSizes.keySet()) {
                List<IsotopeCandidate> candsWithSize = candSizes.get(size);
                if (candsWithSize.size() == 1) {
                    filteredPatterns.add(candsWithSize.get(0));
                } else {
                    // already sorted by real peak isotope masses
                    for (int i=0; i< candsWithSize.size()-1; ++i) {
                        IsotopeCandidate cand1 = candsWithSize.get(i);
                        List<ModifiableMyxoPeak> peaks1 = cand1.getPattern();
                        iterator: for (int j=candsWithSize.size()-1; j>i; --j) {
                            IsotopeCandidate cand2 = candsWithSize.get(j);
                            List<ModifiableMyxoPeak> peaks2 = cand2.getPattern();
                            for (int k=0; k<peaks1.size(); ++k) {
                                ModifiableMyxoPeak p1 = peaks1.get(k);
                                ModifiableMyxoPeak p2 = peaks2.get(k);
                                if (p1.getMass() != p2.getMass())
                                    continue iterator;
                                if (p1.getAbsoluteIntensity() != p2.getAbsoluteIntensity())
                                    continue iterator;
                                if (p1.getSignalToNoise() != p2.getSignalToNoise())
                                    continue iterator;
                            }
                            // choose minimal charge as default
                            if (cand2.getCharge() < cand1.getCharge())
                                cand1.setCharge(cand2.getCharge());
                            candsWithSize.remove(j);
                        }
                    }
                    filteredPatterns.addAll(candsWithSize);
                }
            }
        }
        return filteredPatterns;
    }

    @Deprecated
    private void removePreAndPostfixesUsingIntensitiesAndSN(List<ModifiableMyxoPeak> peakList, List<IsotopeCandidate> rawCandidates) {
        // SN-Threshold: the 10% with the highest SN ratio
        List<Double> snList = new ArrayList<>(peakList.size());
        List<Double> intList = new ArrayList<>(peakList.size());
        double maxInt = Double.NEGATIVE_INFINITY;
        for (ModifiableMyxoPeak p : peakList) {
            snList.add(p.getSignalToNoise());
            intList.add(p.getAbsoluteIntensity());
            if (p.getAbsoluteIntensity() > maxInt)
                maxInt = p.getAbsoluteIntensity();
        }
        Collections.sort(snList);
        Collections.sort(intList);
        double snThreshold = snList.get((int)(0.9*snList.size()));
        double intThreshold = intList.get((int)(0.9*intList.size()));

        List<IsotopeCandidate> removeCandidates = new ArrayList<>(25);
        for (IsotopeCandidate cand : rawCandidates) {
            List<ModifiableMyxoPeak> peaks = cand.getPattern();

            double minMass = peaks.get(0).getMass()-10;
            double maxMass = peaks.get(peaks.size()-1).getMass()+10;
            double locMax = Double.NEGATIVE_INFINITY;
            for (ModifiableMyxoPeak p: peakList) {
                double peakMass = p.getMass();
                double peakInt = p.getAbsoluteIntensity();
                if (peakMass < minMass || peakMass > maxMass) continue;
                if (peakInt > locMax)
                    locMax = peakInt;
            }

            double absInt, sn;
            int startIndex;
            loop: for (startIndex=0 ;startIndex<peaks.size(); ++startIndex) {
                absInt = peaks.get(startIndex).getAbsoluteIntensity();
                sn = peaks.get(startIndex).getSignalToNoise();
                if (sn < snThreshold && absInt < intThreshold && (absInt/locMax) < 0.01) continue;
                break loop;
            }
            // pattern is discarded
            if (startIndex == peaks.size()) {
                removeCandidates.add(cand);
                continue;
            }
            int endIndex;
            loop: for (endIndex=peaks.size()-1;endIndex>startIndex; --endIndex) {
                absInt = peaks.get(endIndex).getAbsoluteIntensity();
                sn = peaks.get(endIndex).getSignalToNoise();
                if (sn < snThreshold && absInt < intThreshold && (absInt/locMax) < 0.01) continue;
                break loop;
            }
            if (endIndex == startIndex) {
                removeCandidates.add(cand);
                continue;
            }
            peaks = peaks.subList(startIndex, endIndex+1);
            cand.setPattern(peaks);
        }
        for (IsotopeCandidate cand: removeCandidates)
            rawCandidates.remove(cand);
    }

    /**
     * Trims leading and trailing peaks of each candidate whose intensity is below 0.5% of that
     * candidate's most intense peak, and removes candidates left with a single peak. Example:
     * intensities 2, 1000, 400, 3 give ratios 0.002, 1, 0.4, 0.003, so only the middle two peaks
     * stay. The trimmed pattern is a subList view of the old list.
     */
    private void removePreAndPostfixesUsingIntensities(List<ModifiableMyxoPeak> peakList, List<IsotopeCandidate> rawCandidates) {
        List<IsotopeCandidate> removeCandidates = new ArrayList<>(25);
        for (IsotopeCandidate cand : rawCandidates) {
            List<ModifiableMyxoPeak> peaks = cand.getPattern();

            double locMax = Double.NEGATIVE_INFINITY;
            for (ModifiableMyxoPeak p: peaks) {
                double peakInt = p.getAbsoluteIntensity();
                if (peakInt > locMax)
                    locMax = peakInt;
            }

            double absInt;
            int startIndex;
            loop: for (startIndex=0 ;startIndex<peaks.size(); ++startIndex) {
                absInt = peaks.get(startIndex).getAbsoluteIntensity();
                if ((absInt/locMax) < 0.005) continue;
                break loop;
            }
            // pattern is discarded
            if (startIndex == peaks.size()) {
                removeCandidates.add(cand);
                continue;
            }
            int endIndex;
            loop: for (endIndex=peaks.size()-1;endIndex>startIndex; --endIndex) {
                absInt = peaks.get(endIndex).getAbsoluteIntensity();
                if ((absInt/locMax) < 0.005) continue;
                break loop;
            }
            // The end scan stops at startIndex, so equality means only one peak passes the
            // threshold.
            if (endIndex == startIndex) {
                removeCandidates.add(cand);
                continue;
            }
            peaks = peaks.subList(startIndex, endIndex+1);
            cand.setPattern(peaks);
        }
        // Removal waits until the loop is over, since removing from rawCandidates while the
        // for-each iterates it would throw ConcurrentModificationException.
        for (IsotopeCandidate cand: removeCandidates)
            rawCandidates.remove(cand);
    }

    /**
     * Acts only when the MS1 pattern's most intense peak is its first one, with the earliest peak
     * winning ties. Each candidate is then cut to begin at its own most intense peak and is
     * dropped if fewer than two peaks remain. Example: intensities 100, 500, 300 leave the peaks
     * with 500 and 300; a candidate whose last peak is the strongest is dropped.
     */
    private void removePrefixesInMS2Mode(List<IsotopeCandidate> rawCandidates, IsotopeCandidate ms1Pattern) {
        List<ModifiableMyxoPeak> ms1Peaks = ms1Pattern.getPattern();
        double maxInt = Double.NEGATIVE_INFINITY;
        int maxPos = -1;
        for (int i=0; i< ms1Peaks.size(); ++i) {
            ModifiableMyxoPeak p = ms1Peaks.get(i);
            if (p.getAbsoluteIntensity() > maxInt) {
                maxInt = p.getAbsoluteIntensity();
                maxPos = i;
            }
        }
        if (maxPos != 0) return;
        List<IsotopeCandidate> candidates = new ArrayList<>(rawCandidates.size());
        for (IsotopeCandidate cand: rawCandidates) {
            List<ModifiableMyxoPeak> candPeaks = cand.getPattern();
            maxInt = Double.NEGATIVE_INFINITY;
            maxPos = -1;
            for (int i=0; i<candPeaks.size(); ++i) {
                ModifiableMyxoPeak p = candPeaks.get(i);
                if (p.getAbsoluteIntensity() > maxInt) {
                    maxInt = p.getAbsoluteIntensity();
                    maxPos = i;
                }
            }
            // dont discard candidate
            if (maxPos == 0) {
                candidates.add(cand);
                continue;
            }
            candPeaks = candPeaks.subList(maxPos, candPeaks.size());
            if (candPeaks.size()<2) continue;
            cand.setPattern(candPeaks);
            candidates.add(cand);
        }
        // The caller's list is refilled in place because findCandidates keeps using the same
        // reference.
        rawCandidates.clear();
        rawCandidates.addAll(candidates);
    }

    /**
     * Keeps only candidates in which every consecutive gap lies between 0.90/charge and
     * 1.10/charge, a tighter band than removePartsWithImpossibleGaps uses. Example at charge 3:
     * gaps must fall between 0.3 and about 0.3667.
     */
    private List<IsotopeCandidate> removeCandadatesWithImpossibleMassDifferences(List<IsotopeCandidate> cands, int charge) {
        double minDiff = 0.90/charge;
        double maxDiff = 1.10/charge;
        List<IsotopeCandidate> filteredCandidates = new ArrayList<>(cands.size());
        candLoop: for (IsotopeCandidate cand: cands) {
            List<ModifiableMyxoPeak> peaks= cand.getPattern();
            for (int i=0; i<=peaks.size()-2; ++i) {
                ModifiableMyxoPeak p1 = peaks.get(i);
                ModifiableMyxoPeak p2 = peaks.get(i+1);
                double massDiff = p2.getMass()-p1.getMass();
                if (massDiff < minDiff || massDiff > maxDiff)
                    continue candLoop;
            }
            filteredCandidates.add(cand);
        }
        return filteredCandidates;
    }

    /**
     * Keeps one candidate per exact getMonoisotopicMass value: the one with the most peaks, or the
     * earliest on a tie, since only a strictly larger pattern replaces it. The result comes out in
     * ascending order of that mass.
     */
    private List<IsotopeCandidate> removeDuplicates(List<IsotopeCandidate> cands) {
        TreeMap<Double, IsotopeCandidate> candMap = new TreeMap<>();
        for (IsotopeCandidate cand: cands) {
            if (candMap.containsKey(cand.getMonoisotopicMass())) {
                if (candMap.get(cand.getMonoisotopicMass()).getPattern().size() < cand.getPattern().size()) {
                    candMap.put(cand.getMonoisotopicMass(), cand);
                }
            } else {
                candMap.put(cand.getMonoisotopicMass(), cand);
            }
        }
        List<IsotopeCandidate> backs = new ArrayList<>();
        for (Double key: candMap.keySet()) {
            backs.add(candMap.get(key));
        }
        return backs;
    }

    /**
     * Pools filtered candidates for charges 1 to 3. In MS2 mode ms1Pattern must be non-null, and
     * charges above its charge are skipped; a charge of -1 skips all three and yields an empty
     * list. In MS1 mode ms1Pattern is never read, because the ms2Mode test comes first.
     */
    private List<IsotopeCandidate> findCandidates(List<ModifiableMyxoPeak> peakList, double ppm,
                                                  IsotopeCandidate ms1Pattern, boolean ms2Mode) {
        List<IsotopeCandidate> rawIsotopePatterns = new ArrayList<>(peakList.size()*3);

        for (int charge=1; charge<=3; ++charge) {
            if (ms2Mode && ms1Pattern.getCharge() < charge) continue;
            List<IsotopeCandidate> temp = new ArrayList<>(peakList.size()*3);
            // One scan per offset in steps of 1: ppm 5 gives eleven scans from -5 to 5, and ppm
            // 2.5 gives six from -2.5 to 2.5. Scans under different offsets can yield candidates
            // with the same monoisotopic mass, which removeDuplicates later reduces to one.
            for (double delay=-ppm; delay<=ppm; delay+=1d) {
                List<IsotopeCandidate> cands = scanForIsotopePattern(peakList, charge, delay, ppm);
                for (IsotopeCandidate cand: cands)
                    cand.setCharge(charge);
                temp.addAll(cands);
            }
            // The filters run in this order so that the spacing check sees each candidate after
            // trimming and removeDuplicates compares final sizes.
            if (ms2Mode)
                removePrefixesInMS2Mode(temp, ms1Pattern);
            removePreAndPostfixesUsingIntensities(peakList, temp);
            temp = removeCandadatesWithImpossibleMassDifferences(temp, charge);
            temp = removeDuplicates(temp);
            rawIsotopePatterns.addAll(temp);
        }
        return rawIsotopePatterns;
    }

    /**
     * Searches charges 1 to 3 without any MS1 reference.
     */
    @Override
    public List<IsotopeCandidate> findMS1Candidates(List<ModifiableMyxoPeak> peaks, double ppm)
    {
        return findCandidates(peaks, ppm, null, false);
    }

    /**
     * ms1Pattern's charge caps the charges searched, and the position of its most intense peak
     * decides whether candidates are cut at their own strongest peak.
     */
    @Override
    public List<IsotopeCandidate> findMS2Candidates(List<ModifiableMyxoPeak> peaks, double ppm, IsotopeCandidate ms1Pattern)
    {
        return findCandidates(peaks, ppm, ms1Pattern, true);
    }
}
