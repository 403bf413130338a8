/*
 * Holds the jsp-config properties found for a page. Every field is final and set once by the
 * constructor, and each getter returns its field unchanged. ELLanguage reads getIgnoreEL and
 * getDeferredSyntaxAllowedAsLiteral through Boolean.TRUE.equals, so in that code a null value and
 * FALSE both leave the feature off.
 */
package weblogic.jsp.internal.jsp.config;

import java.util.List;

/**
 * The JSP properties of a page from web.xml's jsp-config. A null value (or -1 for the buffer size)
 * means the property is not set.
 */
public class JspPropertySet {

	/**
	 * Boolean rather than boolean, so that an unset property (null) can be told apart from an
	 * explicit false.
	 */
	private final Boolean _ignoreEL;
	private final Boolean _scriptingInvalid;
	private final String _pageEncoding;
	/**
	 * The list passed in is stored as is, and its getter hands out that same reference.
	 */
	private final List _preludes;
	private final List _codas;
	private final Boolean _isXml;
	private final Boolean _deferredSyntaxAllowedAsLiteral;
	private final Boolean _trimDirectiveWhitespaces;
	private final String _defaultContentType;
	private final int _bufferSize;
	private final Boolean _errorOnUndeclaredNamespace;

	public JspPropertySet(Boolean ignoreEL, Boolean scriptingInvalid, String pageEncoding,
			List preludes, List codas, Boolean isXml, Boolean deferredSyntaxAllowedAsLiteral,
			Boolean trimDirectiveWhitespaces, String defaultContentType, int bufferSize,
			Boolean errorOnUndeclaredNamespace) {
		_ignoreEL = ignoreEL;
		_scriptingInvalid = scriptingInvalid;
		_pageEncoding = pageEncoding;
		_preludes = preludes;
		_codas = codas;
		_isXml = isXml;
		_deferredSyntaxAllowedAsLiteral = deferredSyntaxAllowedAsLiteral;
		_trimDirectiveWhitespaces = trimDirectiveWhitespaces;
		_defaultContentType = defaultContentType;
		_bufferSize = bufferSize;
		_errorOnUndeclaredNamespace = errorOnUndeclaredNamespace;
	}

	public Boolean getIgnoreEL() { return _ignoreEL; }
	public Boolean getScriptingInvalid() { return _scriptingInvalid; }
	public String getPageEncoding() { return _pageEncoding; }
	public List getPreludes() { return _preludes; }
	public List getCodas() { return _codas; }
	public Boolean getIsXml() { return _isXml; }
	public Boolean getDeferredSyntaxAllowedAsLiteral() { return _deferredSyntaxAllowedAsLiteral; }
	public Boolean getTrimDirectiveWhitespaces() { return _trimDirectiveWhitespaces; }
	public String getDefaultContentType() { return _defaultContentType; }
	public int getBufferSize() { return _bufferSize; }
	/**
	 * The result may be null, and unboxing it into a boolean without a check throws
	 * NullPointerException.
	 */
	public Boolean isErrorOnUndeclaredNamespace() { return _errorOnUndeclaredNamespace; }
}
