/*
 * Callback interface through which tools report written and skipped files, messages, warnings and
 * errors, each tagged with the reporting tool and, in some overloads, the file concerned.
 */
package de.cydaria.bioinf.fingerid.cli;

import java.io.File;

public interface Reporter {

    void reportWriteFile(CliTool tool, File file);
    void reportWriteFile(CliTool tool, File file, File associatedSourceFile);
    void report(CliTool tool, String message);
    void reportSkip(CliTool tool, File file);
    void reportSkipDueToError(CliTool tool, File file, String reason);
    void error(CliTool tool, Exception e);
    void warn(CliTool tool, File f, String message);
    void warn(CliTool tool, String message);

    void error(CliTool tool, File f, Exception e);

    Reporter getDependencyReporter();
}
