package org.quanovik.tools.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.quanovik.tools.Logger;

public class StreamLoggerFactory implements LoggerFactory {

    private PrintStream _stream;

    /**
     * Opens the file named by quanovik.streamlogger.file; if it is unset or cannot be opened,
     * standard error is used without notice.
     */
    public StreamLoggerFactory() {
        String logFile = System.getProperty("quanovik.streamlogger.file");

        try {
            if (logFile != null)
                _stream = new PrintStream(new File(logFile));
        } catch (FileNotFoundException e) {}

        if (_stream == null)
            _stream = System.err;
    }

    @Override
    public Logger createLogger(
        Class<?> logClass
    ) {
        // All loggers from one factory share its stream.
        return new StreamLogger(logClass, _stream);
    }
}
