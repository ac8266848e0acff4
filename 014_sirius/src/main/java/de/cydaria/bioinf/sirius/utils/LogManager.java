package de.cydaria.bioinf.sirius.utils;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Sets up logging from the log4j XML configuration and hands out the loggers.
 */
public class LogManager {

    /** Layout of the file log. */
    public static final String FILE_LOG_PATTERN = "%d{ISO8601} %-5p [%c{1}] %m%n";

    private final String log4jConfigFile;

    public LogManager(String log4jConfigFile) {
        this.log4jConfigFile = log4jConfigFile;
    }

    /** Reads the log4j configuration; without one, logs to the console. */
    public void initialize() {
        URL url = Utils.getFileUrl(log4jConfigFile);
        if (url != null) {
            DOMConfigurator.configure(url);
        } else {
            BasicConfigurator.configure();
            getLog(getClass()).warn("Couldn't find log configuration " + log4jConfigFile + ", logging to the console");
        }
    }

    public Log getLog(Class clazz) {
        return LogFactory.getLog(clazz);
    }

    /** Also writes the log into the given file. */
    public void addFileLogger(String absPath) throws IOException {
        Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout(FILE_LOG_PATTERN), absPath, true));
    }
}
