/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil {

    /**
     * Replaces &lt; &gt; &amp; &quot; &apos; and the numeric references &#N; and &#xH; in one pass,
     * so "&amp;lt;" gives "&lt;". Any other '&' is kept as it is.
     */
    public static String unescapeXml(String text) {

	StringBuffer out = new StringBuffer();
	int i = 0;

	while (i < text.length()) {

	    char c = text.charAt(i);
	    int end = c == '&' ? text.indexOf(';', i) : -1;
	    String name = end != -1 ? text.substring(i + 1, end) : "";
	    String value = null;

	    if (name.equals("lt")) value = "<";
	    else if (name.equals("gt")) value = ">";
	    else if (name.equals("amp")) value = "&";
	    else if (name.equals("quot")) value = "\"";
	    else if (name.equals("apos")) value = "'";
	    else if (name.startsWith("#")) {
		try {
		    int code = name.startsWith("#x") || name.startsWith("#X") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
		    if (code > 0xFFFF) {
			// Outside the basic plane: a surrogate pair
			code -= 0x10000;
			value = "" + (char) (0xD800 + (code >> 10)) + (char) (0xDC00 + (code & 0x3FF));
		    } else value = "" + (char) code;
		} catch (NumberFormatException e) {
		}
	    }

	    if (value == null) {
		out.append(c);
		i++;
	    } else {
		out.append(value);
		i = end + 1;
	    }

	}

	return out.toString();

    }

    /**
     * Each run of whitespace, newlines included, becomes one space.
     */
    public static String collapseSpaces(String text) {

	StringBuffer out = new StringBuffer();
	boolean space = false;

	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    if (c <= ' ') {
		if (!space) out.append(' ');
		space = true;
	    } else {
		out.append(c);
		space = false;
	    }
	}

	return out.toString();

    }

}
