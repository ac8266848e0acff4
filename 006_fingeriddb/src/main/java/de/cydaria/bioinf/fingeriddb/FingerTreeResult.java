/*
 * Collects the outcome of a tree computation: error messages, an optimality flag and a candidate
 * list, which start out empty and optimal.
 */
package de.cydaria.bioinf.fingeriddb;

import java.util.ArrayList;
import java.util.List;

public class FingerTreeResult {

    public List<String> errors;
    public boolean optimal;
    public List<FingerCandidate> candidates;

    public FingerTreeResult(){
        errors = new ArrayList<>();
        candidates = new ArrayList<>();
        // A new result counts as optimal until setOptimal changes it.
        optimal = true;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public boolean isOptimal() {
        return optimal;
    }

    public void setOptimal(boolean optimal) {
        this.optimal = optimal;
    }

    public List<FingerCandidate> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<FingerCandidate> candidates) {
        this.candidates = candidates;
    }

    /**
     * Joins all messages with newlines, or returns null when there are none.
     */
    public String getErrorMessages(){
        if (errors.isEmpty()) return null;
        StringBuilder buf = new StringBuilder();
        for (String msg : errors) {
            buf.append(msg).append('\n');
        }
        // Removes the newline added after the last message, so ["a","b"] becomes "a\nb"; the early
        // null return keeps this from running on an empty buffer.
        buf.deleteCharAt(buf.length()-1);
        return buf.toString();
    }

}
