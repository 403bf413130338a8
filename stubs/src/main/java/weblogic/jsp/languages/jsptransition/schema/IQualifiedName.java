// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.jsptransition.schema;

/** A qualified name of a tag or attribute (no member is called). */
public interface IQualifiedName {
}
