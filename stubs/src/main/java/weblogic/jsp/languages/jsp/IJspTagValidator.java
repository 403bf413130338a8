// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.jsp;

import java.util.List;

import javax.servlet.jsp.tagext.VariableInfo;

import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.languages.jsptransition.schema.IQualifiedName;

/** A TagExtraInfo that checks its tag through a grammar instead of validate(TagData). */
public interface IJspTagValidator {
  ITagGrammar getTagGrammar(IValidatorContext context);

  interface IValidatorContext {
    VariableInfo getVariable(String name);
    IJspDirectives getDirectives();
    /** The qualified names (IQualifiedName) of the enclosing tags, outermost first. */
    List getOuterTags();
    IQualifiedName getTagName();
    boolean isTagLibraryPrefix(String prefix, String uri);
    ITagLibraryFeature.ITagLibInfoEx getTagLibraryFromPrefix(String prefix);
  }

  interface ITagGrammar {
    boolean begin(IToken start, IToken end);
    void recordValue(IQualifiedName name, String value, IToken token);
    boolean end(IToken start, IToken end);
    VariableInfo[] getVariableInfo();
  }
}
