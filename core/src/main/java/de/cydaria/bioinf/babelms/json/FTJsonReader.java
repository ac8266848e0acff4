/*
 * Rebuilds an FTree from the JSON object that FTJsonWriter emits. parse drains the reader into one
 * string, treeFromJsonString turns parse and argument errors into an IOException naming the
 * source, and fromJson builds the tree. fromJson starts from the first fragment as the root,
 * attaches each child as its loss is met, then restores the tree-level annotations;
 * annotateFragment, score and formula are helpers shared by fragments and losses.
 */
package de.cydaria.bioinf.babelms.json;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.AnnotatedPeak;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Score;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ChemistryBase.ms.ft.UnconsideredCandidatesUpperBound;
import de.cydaria.bioinf.babelms.Parser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a fragmentation tree from the JSON that {@link FTJsonWriter} writes. One tree a file:
 * the first call reads the whole input, a call on an exhausted input gives null.
 */
public class FTJsonReader implements Parser<FTree> {

    @Override
    public FTree parse(BufferedReader reader, URL source) throws IOException {
        final StringBuilder buffer = new StringBuilder();
        final char[] chunk = new char[8192];
        int n;
        while ((n = reader.read(chunk)) > 0) buffer.append(chunk, 0, n);
        // Empty or whitespace-only input is the end-of-input signal of the Parser contract, so a
        // second call on the same reader returns null.
        if (buffer.toString().trim().isEmpty()) return null;
        return treeFromJsonString(buffer.toString(), source);
    }

    public FTree treeFromJsonString(String json, URL source) throws IOException {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed tree" + (source == null ? "" : " in " + source) + ": " + e.getMessage(), e);
        }
    }

    FTree fromJson(JSONObject json) throws IOException {
        final JSONArray fragments = json.getJSONArray("fragments");
        if (fragments.isEmpty()) throw new IOException("Tree without fragments");
        final FTree tree = new FTree(formula(fragments.getJSONObject(0).getString("formula")));
        // The separate "root" field must name the same formula as that first fragment, which ties
        // the root to array position 0.
        if (!tree.getRoot().getFormula().equals(formula(json.getString("root"))))
            throw new IOException("The first fragment is not the root " + json.getString("root"));
        final Map<Integer, JSONObject> byId = new HashMap<>();
        final Map<Integer, Fragment> created = new HashMap<>();
        // Indexes fragment objects by their written id so that losses, which refer to ids, can
        // find their target's data.
        for (int i = 0; i < fragments.length(); ++i) byId.put(fragments.getJSONObject(i).getInt("id"), fragments.getJSONObject(i));
        // created holds the ids already turned into tree nodes; seeding it with the root lets the
        // first losses attach to it.
        created.put(fragments.getJSONObject(0).getInt("id"), tree.getRoot());
        annotateFragment(tree, tree.getRoot(), fragments.getJSONObject(0));
        final JSONArray losses = json.getJSONArray("losses");
        for (int i = 0; i < losses.length(); ++i) {
            final JSONObject loss = losses.getJSONObject(i);
            final Fragment parent = created.get(loss.getInt("source"));
            final JSONObject target = byId.get(loss.getInt("target"));
            // Losses must come parent before child: the source must already be in the tree, the
            // target must be a listed fragment, and it must not have been attached before.
            // Example: fragments 0 (root), 3 and 5 with losses 0->3 then 3->5 works; listing 3->5
            // first fails because 3 is not yet created, and a second loss into 3 fails as a
            // duplicate.
            if (parent == null || target == null || created.containsKey(loss.getInt("target")))
                throw new IOException("Loss " + loss.getInt("source") + " -> " + loss.getInt("target") + " does not continue the tree");
            final Fragment child = tree.addFragment(parent, formula(target.getString("formula")), formula(loss.getString("formula")));
            created.put(loss.getInt("target"), child);
            final Loss edge = child.getIncomingEdge();
            edge.setWeight(loss.optDouble("weight", 0d));
            if (loss.has("scores")) tree.getOrCreateLossAnnotation(Score.class).set(edge, score(loss.getJSONObject("scores")));
            annotateFragment(tree, child, target);
        }
        // Every listed fragment must have been reached by a loss from the root; any left over
        // would be unconnected to the tree.
        if (created.size() != fragments.length()) throw new IOException("Fragments without a loss leading to them");
        tree.setTreeWeight(json.optDouble("treeWeight", 0d));
        if (json.has("ion")) {
            final PrecursorIonType ion = PrecursorIonType.getPrecursorIonType(json.getString("ion"));
            if (ion == null) throw new IOException("Unknown ion type " + json.getString("ion"));
            tree.setAnnotation(PrecursorIonType.class, ion);
        }
        if (json.has("scoring")) {
            final JSONObject s = json.getJSONObject("scoring");
            final TreeScoring scoring = new TreeScoring();
            // Each scoring value falls back to 0 when its key is absent, as do loss weights and
            // the tree weight.
            scoring.setOverallScore(s.optDouble("overallScore", 0d));
            scoring.setTreeScore(s.optDouble("treeScore", 0d));
            scoring.setBeautificationPenalty(s.optDouble("beautificationPenalty", 0d));
            scoring.setExplainedIntensity(s.optDouble("explainedIntensity", 0d));
            scoring.setExplainedIntensityOfExplainablePeaks(s.optDouble("explainedIntensityOfExplainablePeaks", 0d));
            scoring.setRatioOfExplainedPeaks(s.optDouble("ratioOfExplainedPeaks", 0d));
            tree.setAnnotation(TreeScoring.class, scoring);
        }
        if (json.has("unconsideredCandidates")) {
            final JSONObject u = json.getJSONObject("unconsideredCandidates");
            tree.setAnnotation(UnconsideredCandidatesUpperBound.class,
                    new UnconsideredCandidatesUpperBound(u.getInt("number"), u.getDouble("lowestConsideredScore")));
        }
        return tree;
    }

    /**
     * Applies the optional per-fragment data: color defaults to 0, a Peak needs both mz and
     * intensity, and the annotated peak carries its merged original peaks as [mass, intensity]
     * pairs.
     */
    private static void annotateFragment(FTree tree, Fragment f, JSONObject json) {
        f.setColor(json.optInt("color", 0));
        if (json.has("mz"))
            tree.getOrCreateFragmentAnnotation(Peak.class).set(f, new Peak(json.getDouble("mz"), json.getDouble("intensity")));
        if (json.has("annotatedPeak")) {
            final JSONObject a = json.getJSONObject("annotatedPeak");
            final JSONArray merged = a.getJSONArray("peaks");
            final Peak[] peaks = new Peak[merged.length()];
            for (int i = 0; i < peaks.length; ++i)
                peaks[i] = new Peak(merged.getJSONArray(i).getDouble(0), merged.getJSONArray(i).getDouble(1));
            tree.getOrCreateFragmentAnnotation(AnnotatedPeak.class).set(f,
                    new AnnotatedPeak(formula(a.getString("formula")), a.getDouble("mz"), a.getDouble("relativeIntensity"), peaks));
        }
        if (json.has("scores")) tree.getOrCreateFragmentAnnotation(Score.class).set(f, score(json.getJSONObject("scores")));
    }

    private static Score score(JSONObject json) {
        final Score score = new Score();
        // Every key of the scores object becomes a named score; a non-numeric value makes
        // getDouble throw, which surfaces as a malformed tree.
        for (String name : json.keySet()) score.set(name, json.getDouble(name));
        return score;
    }

    private static MolecularFormula formula(String s) {
        return MolecularFormula.parse(s);
    }
}
