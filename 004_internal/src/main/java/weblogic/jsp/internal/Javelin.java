package weblogic.jsp.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.jsp.compiler.IJavelin;

/**
 * The engine: its global lock, its mode (commandline, or incremental for an IDE or server) and the
 * registry that maps feature interfaces to the classes a CPL instantiates for them.
 */
public class Javelin implements IJavelin {

  private final boolean _commandline;
  private final Object _lock = new Object();
  private final Map<Class, Class> _features = new ConcurrentHashMap<Class, Class>();

  public Javelin(boolean commandline) {
    _commandline = commandline;
  }

  public boolean isCommandline() {
    return _commandline;
  }

  public Object getLock() {
    return _lock;
  }

  public Class getFeatureClass(Class feature) {
    return _features.get(feature);
  }

  public void setFeatureClass(Class feature, Class impl) {
    _features.put(feature, impl);
  }
}
