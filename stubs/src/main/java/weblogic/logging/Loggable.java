/*
 * Stand-in for the server's catalogued log message: log() writes it through
 * java.util.logging.
 */
package weblogic.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Loggable {
    private final Logger logger;
    private final Level level;
    private final String message;

    public Loggable(Logger logger, Level level, String message) {
        this.logger = logger;
        this.level = level;
        this.message = message;
    }

    public void log() {
        logger.log(level, message);
    }
}
