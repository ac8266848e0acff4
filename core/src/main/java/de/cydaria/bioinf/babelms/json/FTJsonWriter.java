/*
 * Serialises an FTree into a JSONObject whose layout FTJsonReader parses back. toJson builds the
 * object; treeToJsonString renders it with two-space indentation, writeTree sends that string to
 * any Writer, and writeTreeToFile wraps writeTree with a UTF-8 file writer that is closed
 * afterwards. Fragments and losses are linked only by vertex ids, so the id written for a fragment
 * is the one its losses use as source and target.
 */
package de.cydaria.bioinf.babelms.json;

import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.AnnotatedPeak;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FragmentAnnotation;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.ChemistryBase.ms.ft.LossAnnotation;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Score;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ChemistryBase.ms.ft.UnconsideredCandidatesUpperBound;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes a fragmentation tree as JSON: the root formula, the ion type, the tree weight and
 * scores, the fragments (formula, explained peak, relative intensity, merged peaks, named
 * scores) and the losses between them (formula, weight, named scores). {@link FTJsonReader}
 * reads it back.
 */
public class FTJsonWriter {

    public void writeTreeToFile(File file, FTree tree) throws IOException {
        try (final BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writeTree(writer, tree);
        }
    }

    public void writeTree(Writer writer, FTree tree) throws IOException {
        writer.write(treeToJsonString(tree));
    }

    public String treeToJsonString(FTree tree) {
        return toJson(tree).toString(2);
    }

    JSONObject toJson(FTree tree) {
        final JSONObject json = new JSONObject();
        // The root formula is written separately from the fragment list; the reader checks that it
        // equals the formula of the first fragment entry.
        json.put("root", tree.getRoot().getFormula().toString());
        // Optional tree annotations are written only when present, so the reader can tell an
        // absent annotation by the missing key.
        final PrecursorIonType ion = tree.getAnnotationOrNull(PrecursorIonType.class);
        if (ion != null) json.put("ion", ion.toString());
        json.put("treeWeight", tree.getTreeWeight());
        final TreeScoring scoring = tree.getAnnotationOrNull(TreeScoring.class);
        if (scoring != null) {
            json.put("scoring", new JSONObject()
                    .put("overallScore", scoring.getOverallScore())
                    .put("treeScore", scoring.getTreeScore())
                    .put("beautificationPenalty", scoring.getBeautificationPenalty())
                    .put("explainedIntensity", scoring.getExplainedIntensity())
                    .put("explainedIntensityOfExplainablePeaks", scoring.getExplainedIntensityOfExplainablePeaks())
                    .put("ratioOfExplainedPeaks", scoring.getRatioOfExplainedPeaks()));
        }
        final UnconsideredCandidatesUpperBound bound = tree.getAnnotationOrNull(UnconsideredCandidatesUpperBound.class);
        if (bound != null) {
            json.put("unconsideredCandidates", new JSONObject()
                    .put("number", bound.getNumberOfUnconsideredCandidates())
                    .put("lowestConsideredScore", bound.getLowestConsideredCandidateScore()));
        }
        // Annotation maps are fetched once; a null map means no fragment carries that annotation,
        // and each lookup below guards against it.
        final FragmentAnnotation<Peak> peaks = tree.getFragmentAnnotationOrNull(Peak.class);
        final FragmentAnnotation<AnnotatedPeak> annotatedPeaks = tree.getFragmentAnnotationOrNull(AnnotatedPeak.class);
        final FragmentAnnotation<Score> fragmentScores = tree.getFragmentAnnotationOrNull(Score.class);
        final JSONArray fragments = new JSONArray();
        for (Fragment f : tree) {
            // The vertex id is the key the loss entries below refer to; the reader rejects a loss
            // whose ids it cannot resolve.
            final JSONObject fragment = new JSONObject().put("id", f.getVertexId()).put("formula", f.getFormula().toString());
            // Color 0 is left out because the reader fills in 0 when the key is absent, so the
            // value survives the round trip.
            if (f.getColor() != 0) fragment.put("color", f.getColor());
            final Peak peak = peaks == null ? null : peaks.get(f);
            // mz and intensity are written together; the reader only looks for intensity when mz
            // is present.
            if (peak != null) fragment.put("mz", peak.getMass()).put("intensity", peak.getIntensity());
            final AnnotatedPeak annotated = annotatedPeaks == null ? null : annotatedPeaks.get(f);
            if (annotated != null) {
                final JSONArray merged = new JSONArray();
                // Each merged original peak becomes a two-element array [mass, intensity], the
                // shape the reader takes apart by index 0 and 1.
                for (Peak p : annotated.getOriginalPeaks()) merged.put(new JSONArray().put(p.getMass()).put(p.getIntensity()));
                fragment.put("annotatedPeak", new JSONObject().put("formula", annotated.getMolecularFormula().toString())
                        .put("mz", annotated.getMass()).put("relativeIntensity", annotated.getRelativeIntensity())
                        .put("peaks", merged));
            }
            final Score score = fragmentScores == null ? null : fragmentScores.get(f);
            if (score != null) fragment.put("scores", scoreToJson(score));
            fragments.put(fragment);
        }
        json.put("fragments", fragments);
        final LossAnnotation<Score> lossScores = tree.getLossAnnotationOrNull(Score.class);
        final JSONArray losses = new JSONArray();
        // A loss carries source and target ids plus its own formula and weight; the reader
        // rebuilds the child from the target's fragment entry and this loss formula.
        for (Loss l : tree.losses()) {
            final JSONObject loss = new JSONObject().put("source", l.getSource().getVertexId())
                    .put("target", l.getTarget().getVertexId()).put("formula", l.getFormula().toString())
                    .put("weight", l.getWeight());
            final Score score = lossScores == null ? null : lossScores.get(l);
            if (score != null) loss.put("scores", scoreToJson(score));
            losses.put(loss);
        }
        json.put("losses", losses);
        return json;
    }

    private static JSONObject scoreToJson(Score score) {
        final JSONObject json = new JSONObject();
        // Copies every named score as a key of its own, so the reader can restore them without
        // knowing the score names in advance.
        for (String name : score.names()) json.put(name, score.get(name));
        return json;
    }
}
