package weblogic.jsp.internal.java;

import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.SourceFile;
import weblogic.jsp.wlw.filesystem.IFile;

/**
 * A generated Java source file of a CPL, such as a schema-binding source.
 */
public class JavaSourceFile extends SourceFile {

  /**
   * Only the type differs from SourceFile; it adds no behaviour.
   */
  public JavaSourceFile(CPL cpl, IFile file) {
    super(cpl, file);
  }
}
