/*
 * Writes each message to a PrintStream as the seconds since this logger was created, a short level
 * tag, the message and the class's simple name.
 */
package org.quanovik.tools.logger;

import java.io.PrintStream;

import org.quanovik.tools.Logger;

public class StreamLogger extends Logger {

    private PrintStream _stream;
    private long _startTime;

    public StreamLogger(
        Class<?> logClass,
        PrintStream stream
    ) {
        super(logClass);
        _stream = stream;
        _startTime = System.currentTimeMillis();
    }

    public void logOut(
        LogLevel level,
        String message
    ) {
        // Milliseconds become seconds, so 1234 ms prints as 1.234, right-aligned in ten
        // characters.
        final double elapsed = 0.001 * (System.currentTimeMillis() - _startTime);
        _stream.format("%10.3f [%4s] %s  - %s\n", elapsed, level.shortName, message, name);
    }
}
