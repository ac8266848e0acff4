/*
 * Prints progress, skip, warning and error messages from command-line tools as single lines on a
 * PrintStream, each line starting with the tool's name and a colon. Dependency work gets a wrapper
 * that hides plain skip messages.
 */
package de.cydaria.bioinf.fingerid.cli;

import java.io.File;
import java.io.PrintStream;

public class SimpleOutputReporter implements Reporter {

    /**
     * Every message line goes here; the no-argument constructor points it at standard output.
     */
    private PrintStream out;

    public SimpleOutputReporter(PrintStream out) {
        this.out = out;
    }

    public SimpleOutputReporter() {
        this(System.out);
    }

    @Override
    public void reportWriteFile(CliTool tool, File f) {
        out.println(tool.getName() +": write to " + f.getName());
    }

    @Override
    public void reportWriteFile(CliTool tool, File master, File f) {
        out.println(tool.getName()+": write " + master.getName() + " -> " + f.getName());
    }

    @Override
    public void report(CliTool tool, String message) {
        out.println(tool.getName()+ ": " + message);
    }

    @Override
    public void reportSkip(CliTool tool, File f) {
        out.println(tool.getName()+": skip " + f.getName());
    }

    @Override
    public void reportSkipDueToError(CliTool tool, File f, String message) {
        out.println(tool.getName()+": skip " + f.getName() + " due to error: "+ message);
    }

    @Override
    public void error(CliTool tool, Exception e) {
        out.println(tool.getName()+ ": Error! " + e.getMessage());
        // printStackTrace writes to standard error, not to out, so with another stream the message
        // line and the stack trace land in different places.
        e.printStackTrace();
    }

    @Override
    public void warn(CliTool tool, File f, String message) {
        out.println(tool.getName() + ": Error while computing " + f.getName() + " " + message);
    }

    @Override
    public void warn(CliTool tool, String message) {
        out.println(tool.getName() + ": Warning! " + message);
    }

    @Override
    public void error(CliTool tool, File f, Exception e) {
        out.println(tool.getName() + ": Error while computing " + f.getName() + " " + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public Reporter getDependencyReporter() {
        // Builds a new wrapper on each call; it forwards everything to this reporter except
        // reportSkip.
        return new SurpressSkipReporter(this);
    }
}
