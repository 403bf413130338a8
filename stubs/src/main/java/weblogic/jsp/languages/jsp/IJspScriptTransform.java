// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.jsp;

/** A transform that turns a JSP page or tag file into Java (a marker: no member is called). */
public interface IJspScriptTransform {
}
