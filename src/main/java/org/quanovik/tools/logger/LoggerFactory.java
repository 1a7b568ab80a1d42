package org.quanovik.tools.logger;

import org.quanovik.tools.Logger;

/**
 * Implementations named by quanovik.logfactory need a public no-argument constructor.
 */
public interface LoggerFactory {
    public Logger createLogger(Class<?> loggerClass);
}
