/*
 * Partitions fingerprints into k clusters with balanced k-means under Tanimoto distance, scoring
 * each partition by its sum of squared errors, where lower is better. With a positive run count it
 * clusters that many times in parallel and writes all results, best first, to
 * fpt-k<k>.clusterings. With zero or fewer runs it instead rereads that file and rescores its
 * partitions into a _Rescored copy. Both paths end by writing the best partition as one name and
 * cluster index per line. The arguments are the prints directory, k, the run count, the k-means
 * iteration cap and an optional no-mask flag.
 */
package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import de.cydaria.bioinf.clustering.balanced_k_means.BalancedKMeans;
import de.cydaria.bioinf.clustering.distance.TanimotoDistance;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import joptsimple.internal.Strings;

import net.sf.javaml.clustering.evaluation.ClusterEvaluation;
import net.sf.javaml.clustering.evaluation.SumOfSquaredErrors;
import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.distance.DistanceMeasure;

import org.slf4j.LoggerFactory;

public class WorstCaseCrossValidClustering implements CliTool {
	@Override
	public void run(ToolSet tools, Configuration config, Reporter reporter) {
		final String[] args = config.getArgs();
		try
		{
			// Parsed first, so a missing or non-numeric fourth argument fails before any file is
			// read.
			int maxIterationsKmeans = Integer.valueOf(args[3]);
			AtomicInteger dimension = new AtomicInteger();
			Mask mask = config.getMask();
			if (
					args.length > 4 && args[4]!=null && args[4].equals(ClusteringUtils.NO_MASK)
			) {
				mask = null;
				System.out.println("Using unmasked fingerprints");
			}
			LinkedHashMap<String, Instance> prints = ClusteringUtils.readPrintsToDataset(Paths.get(args[0]), dimension, mask);
			// Position i in every clustering array, whether read or written, is matched to
			// names.get(i), which follows the map's insertion order.
			final List<String> names = new ArrayList<>(prints.keySet());

			final DistanceMeasure distancer = new TanimotoDistance();
			final ClusterEvaluation evaluator  = new SumOfSquaredErrors(distancer);

			final int k = Integer.valueOf(args[1]);
			// Output goes to a clustering subfolder of the prints directory, which is created if
			// absent.
			Path out = Paths.get(args[0]).resolve("clustering");
			Files.createDirectories(out);
			out = out.resolve( "fpt-k" + k + ".clusterings");

			final int iteration = Integer.valueOf(args[2]);
			final int[] best;
			if (iteration>0) {
				AtomicInteger counter = new AtomicInteger(0);
				// Each parallel run builds its own BalancedKMeans on the same points; the atomic
				// counter only numbers progress messages, which may print out of run order.
				final Map<BalancedKMeans, Double> clusters = IntStream.range(0, iteration).parallel().mapToObj(it ->
						{
							BalancedKMeans means = new BalancedKMeans(k, distancer);
							means.setMaxIt(maxIterationsKmeans);
							means.setPoints(new DefaultDataset(prints.values()));
							means.run();
							System.out.println("#### Run " + counter.incrementAndGet() + " of " + iteration + " finished ####");
							return means;
						}
				).parallel().collect(Collectors.toMap(c -> c, c -> evaluator.score(c.getClusters())));

				// Sorted by ascending score, so index 0 holds the lowest sum of squared errors.
				final List<BalancedKMeans> sorted = clusters.keySet().parallelStream().sorted((o1, o2) -> clusters.get(o1).compareTo(clusters.get(o2))).collect(Collectors.toList());

				best = sorted.get(0).getClustering();
				// print clusters in file
				final BufferedWriter writer2 = Files.newBufferedWriter(out, Charset.forName("UTF-8"));
				sorted.forEach(mean -> {
					try {
						writer2.write(clusters.get(mean).toString());
						writer2.write("\t");
						// Each line is the score followed by the cluster indices, with the
						// brackets of Arrays.toString removed and its comma-spaces turned into
						// tabs.
						writer2.write(Arrays.toString(mean.getClustering()).replaceAll(", ", "\t").replaceAll("\\[", "").replaceAll("\\]", ""));
						writer2.newLine();
					} catch (IOException ex) {
						LoggerFactory.getLogger(getClass()).error("Could not write clustering to file", ex);
					}
				});


				writer2.flush();
				writer2.close();
			}else{
				// Recalculate clustering sum of squares of given clusterings
				final List<String> ls = Files.readAllLines(out).stream().filter((l) -> l!=null&&!l.isEmpty()).collect(Collectors.toList());
				// Arrays use identity equality, so each parsed partition is its own key even when
				// two lines hold identical assignments.
				Map<Dataset[], String[]> lines = new HashMap<>();
				List<Dataset[]> sorted = ls.stream().map(line -> {
					Dataset[] partition = IntStream.range(0, k).mapToObj(j -> new DefaultDataset()).toArray(Dataset[]::new);
					String [] cl = line.split("\t");
					// Drops the leading score column, leaving one cluster index per name.
					cl = Arrays.copyOfRange(cl, 1, cl.length);
					for (int index = 0; index < cl.length; index++) {
						// Each index must lie in 0..k-1, and the line must list no more entries
						// than there are names, or the lookup throws.
						partition[Integer.valueOf(cl[index].trim())].add(prints.get(names.get(index)));
					}
					lines.put(partition, cl);
					return partition;
				}).collect(Collectors.toList());

				Map<Dataset[], Double> clusterings = sorted.parallelStream().collect(Collectors.toMap(c -> c, evaluator::score));


				Collections.sort(sorted, (o1, o2) -> clusterings.get(o1).compareTo(clusterings.get(o2)));

				// Uses the stored text of the best line rather than its Dataset array, since only
				// the strings keep each name's cluster index.
				best = Arrays.stream(lines.get(sorted.get(0))).mapToInt(val -> Integer.valueOf(val.trim())).toArray();
				// print clusters in file
				out = Paths.get(out.toAbsolutePath().toString().replace(".clusterings", "_Rescored.clusterings"));
				BufferedWriter writer2 = Files.newBufferedWriter(out, Charset.forName("UTF-8"));

				for (Dataset[] clustering : sorted) {
					try {
						writer2.write(clusterings.get(clustering).toString());
						writer2.write("\t");
						writer2.write(Strings.join(Arrays.asList(lines.get(clustering)), "\t"));
						writer2.newLine();
					}
					catch (IOException e) {
						LoggerFactory.getLogger(getClass()).error("Could not write clustering to file", e);
					}
				}


				writer2.flush();
				writer2.close();
			}


			// print best clusters in file
			final BufferedWriter writer1 = Files.newBufferedWriter(Paths.get(out.toAbsolutePath().toString().replace(".clusterings", ".clustering")), Charset.forName("UTF-8"));

			// Writes one name and cluster index per line to the output path with ".clusterings"
			// swapped for ".clustering". So fpt-k10.clusterings becomes fpt-k10.clustering, and
			// after rescoring the file is fpt-k10_Rescored.clustering.
			for (int i = 0; i < best.length; i++) {
				writer1.write(names.get(i));
				writer1.write("\t");
				writer1.write(String.valueOf(best[i]));
				writer1.newLine();
			}

			writer1.flush();
			writer1.close();

		}
		catch (Exception e) {
			// Any failure, including parse errors in the arguments or in the clusterings file, is
			// logged and the tool returns normally.
			LoggerFactory.getLogger(getClass()).error("Computation Failed!", e);
		}
	}


	@Override
	public String getName() {
		return "finger-cluster";
	}

	@Override
	public String getDescription() {
		return "Clusters Fingerprints into equally sized clusters using balanced k-means algorithm";
	}


}
