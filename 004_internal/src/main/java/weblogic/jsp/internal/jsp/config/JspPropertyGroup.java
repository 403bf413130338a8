package weblogic.jsp.internal.jsp.config;

/**
 * One url-pattern of a jsp-property-group with the group's property set; the patterns of one
 * group share the set.
 */
public class JspPropertyGroup {

	private final URLPattern _urlPattern;
	/**
	 * The same object for every pattern of one jsp-property-group.
	 */
	private final JspPropertySet _propertySet;

	public JspPropertyGroup(URLPattern urlPattern, JspPropertySet propertySet) {
		_urlPattern = urlPattern;
		_propertySet = propertySet;
	}

	public URLPattern getUrlPattern() { return _urlPattern; }
	public JspPropertySet getPropertySet() { return _propertySet; }
}
