package weblogic.jsp.internal.jsp.utils;

/**
 * Names of the Java classes generated for pages and tag files. A file "/dir/sub/name.ext" gets the
 * package "&lt;prefix&gt;._dir._sub" and the class "__name"; characters that Java names cannot
 * hold become '_'.
 */
public final class JavaTransformUtils {

    private JavaTransformUtils() {
    }

    /**
     * The package of a file relative to the package prefix: "" at the root, else "._dir._sub". A tag
     * file may be named by an archive URI ("jar:...!/META-INF/tags/x.tag"); its entry path counts.
     */
    public static String computePackageNameFromFilePath(String path, boolean isTagFile) {
        // For a tag file only the entry path counts: "jar:f.jar!/META-INF/tags/x.tag" gives
        // "._meta_inf._tags".
        path = filePath(path, isTagFile);
        StringBuilder sb = new StringBuilder();
        String[] segments = path.split("/");
        // The last segment is the file name and is left out; empty segments from a leading or
        // doubled '/' are skipped.
        for (int i = 0; i < segments.length - 1; i++) {
            if (segments[i].length() > 0) {
                // Lower-cased, so "/A/x.jsp" and "/a/x.jsp" share a package; the class name keeps
                // its case.
                sb.append("._").append(mangle(segments[i].toLowerCase()));
            }
        }
        return sb.toString();
    }

    /** The simple class name of a file: "__" and its name without extension. */
    public static String getClassName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: "a.b.jsp" gives "__a_b" and ".tag" gives
        // "___tag".
        return "__" + mangle(dot > 0 ? name.substring(0, dot) : name);
    }

    public static String computeTagClassName(String path, String packagePrefix) {
        return getFullClassName(path, true, packagePrefix);
    }

    public static String getFullClassName(String path, boolean isTagFile, String packagePrefix) {
        // With prefix "p", "/WEB-INF/tags/x/a.tag" gives "p._web_inf._tags._x.__a".
        return packagePrefix + computePackageNameFromFilePath(path, isTagFile) + "."
            + getClassName(filePath(path, isTagFile));
    }

    /**
     * The type name as Java source writes it: "a.B$C" becomes "a.B.C", and an array descriptor
     * such as "[Ljava.lang.String;" or "[I" becomes "java.lang.String[]" or "int[]".
     */
    public static String convertClassName(String name) {
        if (name == null) {
            return null;
        }
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        String base = name.substring(dims);
        if (dims > 0) {
            switch (base.charAt(0)) {
            case 'Z': base = "boolean"; break;
            case 'B': base = "byte"; break;
            case 'C': base = "char"; break;
            case 'S': base = "short"; break;
            case 'I': base = "int"; break;
            case 'J': base = "long"; break;
            case 'F': base = "float"; break;
            case 'D': base = "double"; break;
            // Strips the 'L' and ';' of an object element: "[[Ljava.util.Map$Entry;" gives
            // "java.util.Map.Entry[][]".
            default: base = base.substring(1, base.length() - 1); // Lname;
            }
        }
        StringBuilder sb = new StringBuilder(base.replace('$', '.'));
        for (int i = 0; i < dims; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    private static String filePath(String path, boolean isTagFile) {
        int bang = path.indexOf("!/");
        // Only tag files are cut at "!/", and the cut keeps the leading '/'. A page path is used
        // whole.
        return isTagFile && bang >= 0 ? path.substring(bang + 1) : path;
    }

    private static String mangle(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each character that cannot be part of a Java name becomes '_', so "my-tag" gives
            // "my_tag". The "_" and "__" prefixes keep names that start with a digit valid, since
            // this checks only identifier-part characters.
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        return sb.toString();
    }
}
