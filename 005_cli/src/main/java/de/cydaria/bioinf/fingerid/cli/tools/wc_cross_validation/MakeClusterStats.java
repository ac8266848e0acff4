/*
 * Reads fingerprints once, then for every .clustering file below the same path builds one
 * consensus print per cluster and writes a .stats file beside it. For each property it counts the
 * clusters holding it and their summed and largest frequencies, then works out how much frequency
 * remains once the largest clusters are dropped. It flags properties spread over too few clusters
 * for cross validation. Each clustering file is handled on its own, and an I/O failure on one is
 * printed while the walk goes on.
 */
package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.map.TIntByteMap;
import gnu.trove.map.TIntDoubleMap;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntByteHashMap;
import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import joptsimple.internal.Strings;

public class MakeClusterStats implements CliTool {

	@Override
	public void run(ToolSet tools, Configuration config, Reporter reporter) {
		final Path printsFiles = Paths.get(config.getArgs()[0]);
		try {
			AtomicInteger dimension = new AtomicInteger();
			// dimension is read after this call as the fingerprint length, so its value here seeds
			// every per-file copy.
			Map<String, TIntIntMap> prints = ClusteringUtils.readPrints(printsFiles, dimension, config.getMask());
			try (Stream<Path> walk = Files.walk(printsFiles)) {
			walk.filter((f) -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".clustering"))
					.forEach(clusteringFile ->{
				try {
					// A fresh copy per file keeps whatever calculateConsensusPrints stores in it
					// for one clustering from carrying into the next.
					AtomicInteger restrictedDimension = new AtomicInteger(dimension.get());
					Map<Integer, List<String>> clustering = ClusteringUtils.readClustering(clusteringFile);
					List<TIntIntMap> consensusPrints = ClusteringUtils.calculateConsensusPrints(clustering, prints, restrictedDimension);

					// per property: number of clusters containing it, summed and maximal frequency over consensusPrints
					final int d = restrictedDimension.get();
					final TIntIntMap mpSumFreqPrint = new TIntIntHashMap(d);
					final TIntIntMap mpMaxFreqPrint = new TIntIntHashMap(d);
					final TIntIntMap mpKPrint  = new TIntIntHashMap(d);

					final TIntIntMap mpfirstValuePrint  = new TIntIntHashMap(d);
					final TIntIntMap mpAbsMinusMaxPrint  = new TIntIntHashMap(d);
					final TIntDoubleMap mpAbsDivMaxPrint  = new TIntDoubleHashMap(d);
					final TIntByteMap mpCritical = new TIntByteHashMap(d);

					consensusPrints.stream().forEach(print -> {
						IntStream.range(0, d).forEach(i -> {
							final int mp = print.get(i);
							if (mp > 0) {
								mpKPrint.adjustOrPutValue(i, 1, 1);
								mpSumFreqPrint.adjustOrPutValue(i, mp, mp);
								// Trove returns 0 for a missing key, so the first positive
								// frequency is always stored.
								if (mpMaxFreqPrint.get(i) < mp) mpMaxFreqPrint.put(i, mp);
							}
						});
					});

					IntStream.range(0, d).forEach(i -> {
						final int k = mpKPrint.get(i);
						final int maxFreq = mpMaxFreqPrint.get(i);
						// A property in no consensus print has sumFreq 0, so whichever branch
						// runs, its ratio is 0.0/0, written as NaN.
						final int sumFreq = mpSumFreqPrint.get(i);
						if (k > ClusteringUtils.CV_BATCHES){
							final int l = k/ClusteringUtils.CV_BATCHES;

							// Sorts the clusters holding property i by frequency and sums the k-l
							// smallest, where l is k/CV_BATCHES rounded down; e.g. k = 25 and l =
							// 2 leave out the two largest frequencies.
							int N = consensusPrints.stream().filter((print) -> print.get(i) > 0).sorted((c1, c2) -> Integer.compare(c1.get(i), c2.get(i))).collect(Collectors.toList()).subList(0, k-l).stream().mapToInt((print) -> print.get(i)).sum();
							mpfirstValuePrint.put(i, N);
							mpAbsMinusMaxPrint.put(i, sumFreq-N);
							mpAbsDivMaxPrint.put(i, (double) N/sumFreq);
						}
						else
						{
							// At most CV_BATCHES clusters hold this property, so it is flagged
							// critical and only the single largest cluster is dropped.
							mpCritical.put(i, (byte) 1);
							mpfirstValuePrint.put(i, maxFreq);
							mpAbsMinusMaxPrint.put(i, sumFreq-maxFreq);
							mpAbsDivMaxPrint.put(i, (double) maxFreq/sumFreq);
						}
					});
					// String replace swaps every ".clustering" in the absolute path, e.g.
					// run.clustering becomes run.stats.
					Path statsOut = Paths.get(clusteringFile.toAbsolutePath().toString().replace(".clustering", ".stats"));
					final BufferedWriter writer = Files.newBufferedWriter(statsOut);
					// Four tab-separated rows follow: the critical flag (0 when unset), the kept
					// frequency, the dropped frequency and their ratio; the last row has no
					// trailing line separator.
					writer.write(Strings.join(IntStream.range(0, d).mapToObj(i -> String.valueOf(mpCritical.get(i))).collect(Collectors.toList()), "\t"));
					writer.write(System.lineSeparator());
					writer.write(Strings.join(IntStream.range(0, d).mapToObj(i->String.valueOf(mpfirstValuePrint.get(i))).collect(Collectors.toList()), "\t"));
					writer.write(System.lineSeparator());
					writer.write(Strings.join(IntStream.range(0, d).mapToObj(i->String.valueOf(mpAbsMinusMaxPrint.get(i))).collect(Collectors.toList()), "\t"));
					writer.write(System.lineSeparator());
					writer.write(Strings.join(IntStream.range(0, d).mapToObj(i->String.valueOf(mpAbsDivMaxPrint.get(i))).collect(Collectors.toList()), "\t"));
					writer.flush();
					writer.close();

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}






	@Override
	public String getName() {
		return "finger-cluster-stats";
	}

	@Override
	public String getDescription() {
		return "makes some stats that show if the clusters are feasible for a cross validation";
	}


}
