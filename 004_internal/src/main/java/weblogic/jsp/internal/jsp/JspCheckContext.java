/*
 * Checks one JSP page and fills its JspLocator with the results. For XML-format pages it can first
 * test the text for well-formed XML, and only a page that passes gets the action checker and the
 * template-language analyzer. Every page then has its embedded Java turned into a generated .java
 * file, whose mapped source becomes the locator's script locator. After that, the extension
 * checkers run, then the nested-language checks for EL expressions and tag attributes, and finally
 * each checker's afterCheck hook. All results go to the shared _locator.
 */
package weblogic.jsp.internal.jsp;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.compiler.ISourceFile;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.ast.IJspNode;
import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.jsp.ast.ELExpression;
import weblogic.jsp.internal.jsp.ast.IncludedFile;
import weblogic.jsp.internal.jsp.ast.TagElement;
import weblogic.jsp.internal.jsp.tag.TagNode;
import weblogic.jsp.internal.jsp.utils.JavaTransformUtils;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.ICompositeFileBuilder;
import weblogic.jsp.languages.Language;
import weblogic.jsp.languages.jsp.IFileReferences;
import weblogic.jsp.languages.jsp.IJspCheckContext;
import weblogic.jsp.languages.jsp.IJspExtensionChecker;
import weblogic.jsp.languages.jsp.nestedlang.OuterCheckContext;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;
import weblogic.utils.XXEUtils;

public class JspCheckContext
extends OuterCheckContext
implements IJspCheckContext
{

    /**
     * The superclass receives a null first argument plus the locator's CPL, file and the locator
     * itself; the locator and environment are also kept here for use in check().
     */
    public JspCheckContext(JspLocator locator, IAnalyzer.ILanguageEnvironment langEnv)
    {
        super(null, locator.getCPL(), locator.getFile(), locator);
        _locator = locator;
        _langEnv = langEnv;
    }
    
    public IAst getAst()
    {
        return _locator.getAst();
    }
    
    public IFileReferences.IFileReferenceContext getFileReferenceContext()
    {
        return _fileRefContext;
    }
    
    public IAnalyzer.ILanguageEnvironment getLanguageEnvironment()
    {
        return _langEnv;
    }

    /**
     * Always returns null.
     */
    public Set getOutdatedDependencies()
    {
        return null;
    }

    public void check()
    {
        JspLanguageX language = (JspLanguageX) _locator.getLanguage();
        // A page that fails the XML check skips only the action and template checks; the Java
        // transform and the extension and nested-language checks below still run.
        if (isValidFormat())
        {
            //Run the checker
            new JspActionChecker(this).check();
            
            //Forward to chain to the template language
            ILanguage templateLang = _locator.getPage().templateLang;
            // Only a template language that is a Language can create an analyzer; any other kind
            // is left unchecked, and the template locator is set only when the analyzer returns
            // one.
            if (templateLang instanceof Language)
            {
                IAnalyzer analyzerTemplate = ((Language) templateLang).createAnalyzer(_locator.getCPL(), _locator.getFile());
                ILocator locatorTemplate = analyzerTemplate.check(null, _langEnv, this);
                if (locatorTemplate != null)
                {
                    _locator.setTemplateLocator(locatorTemplate);
                }
            }
        }
        
        ISourceFile source = _locator.getCPL().getSourceFile(_locator.getFile());
        ((CPL)_locator.getCPL())._app.markPrototype(source);

        IFile fileJava = computeTransformFile();
        // Transform all of the embedded java into a form fit for a Java parser
        JspScriptTransform transform = new JspScriptTransform(_locator, fileJava.getDisplayPath(), _langEnv);

        // Closing the builder yields the mapped source file, and the script locator is set on
        // _locator before any extension checker runs.
        ICompositeFileBuilder.IMappedSourceFile mappedFile = transform._cfb.close();
        _locator._locatorScript = new JspScriptLocator(_locator, mappedFile.getIFile(), mappedFile);

        //Ask the extension checkers to check
        for (Iterator it = language.getExtensionCheckers().iterator(); it.hasNext();)
        {
            IJspExtensionChecker checker = (IJspExtensionChecker) it.next();
            checker.check(this, _langEnv);
        }

        //Check the attributes for the various languages
        checkAttributeLanguages((IJspNode) _locator.getAst().getRoot());


        // A second pass over the same checkers, made only after every checker's check() and the
        // nested-language checks have finished.
        for (Iterator it = language.getExtensionCheckers().iterator(); it.hasNext();)
        {
            IJspExtensionChecker checker = (IJspExtensionChecker) it.next();
            checker.afterCheck(this);
        }
    }
    /**
     * Returns false only when the page is an XML document, the strictJspDocumentValidation option
     * equals "true" in any letter case, and parsing fails; a missing options feature or option
     * counts as not strict.
     */
    private boolean isValidFormat()
    {
        if (_locator.getPage().getDirectives().isXMLDocument())
        {
            IJspCompilerOptions compilerOptions = (IJspCompilerOptions)_locator.getCPL().getFeature(IJspCompilerOptions.class);
            boolean strictXmlValidation = false;
            if (compilerOptions != null)
            {
                String strictXmlValidationOption = compilerOptions.getCompilerOption("strictJspDocumentValidation");
                strictXmlValidation = "true".equalsIgnoreCase(strictXmlValidationOption);
            }
            
            if (strictXmlValidation)
            {
                try
                {
                    DocumentBuilderFactory dbf = XXEUtils.createDocumentBuilderFactoryInstance();
                    // Non-validating parsing, so a DTD or schema is not enforced; the page is
                    // rejected only when it is not well-formed XML.
                    dbf.setValidating(false);
                    DocumentBuilder db;
                    db = dbf.newDocumentBuilder();
                    // the error becomes the diagnostic below instead of a line on standard error
                    db.setErrorHandler(new DefaultHandler());
                    // The whole page text from the token stream's buffer is parsed, not a single
                    // node.
                    db.parse(new InputSource(new StringReader(_locator.getAst().getTokenStream().getTextBuffer().getText())));
                }
                catch (SAXException e)
                {
                    reportXmlFormatError(e.toString());
                    return false;
                }
                catch (IOException e)
                {
                    reportXmlFormatError(e.toString());
                    return false;
                }
                catch (ParserConfigurationException e)
                {
                    reportXmlFormatError(e.toString());
                    return false;
                }
            }
        }
        return true;
    }
    
    private void reportXmlFormatError(String message)
    {
        // Offsets of -1 attach the diagnostic to no particular source range.
        _locator.addDiagnostic(-1, -1, "jsp.document.not-well-formed", new Object[]{message}, Diagnostic.Severity.ERROR);
    }
    
    /**
     * Depth-first walk over the JSP tree; an IncludedFile returns before its children are visited,
     * so nothing inside an included file is checked here.
     */
    private void checkAttributeLanguages(IJspNode node)
    {
        if (node instanceof IncludedFile)
        {
            return;
        }

        if (node instanceof ELExpression)
        {
            // The current AST node is set before the nested check so that work done during that
            // check refers to this node.
            setAstNode(node);
            ILocator nestedLocator = checkNestedLanguage(getLanguageEnvironment(), node.getNestedAst());
            if (nestedLocator != null)
            {
                _locator.setLocator(node.getNestedAst(), nestedLocator);
            }
        }

        if (node instanceof TagElement)
        {
            for (TagNode.Attribute attr = ((TagElement) node).getTag().attrs; attr != null; attr = attr.next)
            {
                // Attributes marked isExpr, and attributes with no nested AST, are skipped.
                if (!attr.isExpr)
                {
                    if (attr.getNestedAst() != null)
                    {
                        setAstNode(attr);
                        ILocator nestedLocator = checkNestedLanguage(getLanguageEnvironment(), attr.getNestedAst());

                        if (nestedLocator != null)
                        {
                            _locator.setLocator(attr.getNestedAst(), nestedLocator);
                        }
                    }
                }
            }
        }
        for (Iterator it = node.getChildren().iterator(); it.hasNext();)
        {
            IJspNode child = (IJspNode) it.next();
            checkAttributeLanguages(child);
        }
    }

    /**
     * Builds the path of the generated Java file from the page's URI, relative to the CPL when
     * JspLanguageX can derive one and the file's own URI otherwise; tag files and pages use
     * different class-name rules.
     */
    protected IFile computeTransformFile()
    {
        URI uri = JspLanguageX.getRelativePath(_locator.getFile().getURI(), _locator.getCPL());
        if ( uri == null )
        {
            uri = _locator.getFile().getURI();
        }
        
        // The option, or the default prefix when it is unset
        String packagePrefix = ((CPL)_locator.getCPL()).getPackagePrefix();

        String packagePath;
        if (_locator.getPage().directives.isTagFile())
            packagePath = JavaTransformUtils.computeTagClassName(uri.toString(), packagePrefix);
        else
            packagePath = JavaTransformUtils.getFullClassName(
                uri.toString(), 
                false,
                packagePrefix);
        
        // Package dots become path separators, so a class name a.b.C yields the path a/b/C.java.
        packagePath = packagePath.replace('.', '/');
        StringBuilder sb = new StringBuilder(packagePath);
        
        sb.append(".java");
        
        return FS.getIFile("file", sb.toString());
    }

    public Object getCheckResultCookie(Object key)
    {
        return _locator.getCheckResultCookie(key);
    }

    public void setCheckResultCookie(Object key, Object value)
    {
        _locator.setCheckResultCookie(key, value);
    }

    public void addDiagnostic(IAstNode node, String messageId, Object[] messageArgs, int severity, ResourceBundle resourceOverride)
    {
        // severity is used as an index into Severity.values(), so it must be a valid position in
        // that array or an ArrayIndexOutOfBoundsException is thrown.
        Diagnostic.Severity level = Diagnostic.Severity.values()[severity];
        if (resourceOverride == null)
            _locator.addDiagnostic(node.getStartingOffset(), node.getEndingOffset(), messageId, messageArgs, level);
        else
            _locator.getDiagnosticList(false).add(node.getStartingOffset(), node.getEndingOffset(),
                MessageFormat.format(resourceOverride.getString(messageId), messageArgs), level);
    }

    
    JspLocator   _locator;
    IAnalyzer.ILanguageEnvironment _langEnv;
    IFileReferences.IFileReferenceContext _fileRefContext;
}
