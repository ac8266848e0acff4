/*
 * Wraps another Reporter and forwards every call to it unchanged, except reportSkip, which does
 * nothing. getDependencyReporter returns the wrapper itself, so reporters handed further down keep
 * hiding skip messages without stacking another layer.
 */
package de.cydaria.bioinf.fingerid.cli;

import java.io.File;

public class SurpressSkipReporter implements Reporter{
    /**
     * All forwarded calls go to this reporter, fixed at construction.
     */
    private final Reporter reporter;

    public SurpressSkipReporter(Reporter r) {
        reporter = r;
    }

    @Override
    public void reportWriteFile(CliTool tool, File f) {
        reporter.reportWriteFile(tool, f);
    }

    @Override
    public void reportWriteFile(CliTool tool, File master, File f) {
        reporter.reportWriteFile(tool, master, f);
    }

    @Override
    public void report(CliTool tool, String message) {
        reporter.report(tool, message);
    }

    @Override
    public void reportSkip(CliTool tool, File f) {
        // do not report skip
    }

    @Override
    public void reportSkipDueToError(CliTool tool, File f, String message) {
        // Skips caused by errors are still forwarded; only plain skips are dropped.
        reporter.reportSkipDueToError(tool, f, message);
    }

    @Override
    public void error(CliTool tool, Exception e) {
        reporter.error(tool, e);
    }

    @Override
    public void warn(CliTool tool, File f, String message) {
        reporter.warn(tool, f, message);
    }

    @Override
    public void warn(CliTool tool, String message) {
        reporter.warn(tool, message);
    }

    @Override
    public void error(CliTool tool, File f, Exception e) {
        reporter.error(tool, f, e);
    }

    @Override
    public Reporter getDependencyReporter() {
        return this;
    }
}
