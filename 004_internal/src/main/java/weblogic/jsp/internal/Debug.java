package weblogic.jsp.internal;

import java.util.logging.Logger;

/**
 * Debug tracing of the engine, on when the system property "weblogic.jsp.internal.debug" is true.
 */
public final class Debug {

  /**
   * Read once when the class loads; not final, so it can also be switched at run time.
   */
  public static boolean ON = Boolean.getBoolean("weblogic.jsp.internal.debug");

  private static final Logger LOGGER = Logger.getLogger("weblogic.jsp.internal");

  private Debug() {
  }

  public static void log(String message) {
    LOGGER.info(message);
  }
}
