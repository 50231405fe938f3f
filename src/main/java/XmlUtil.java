/**
 * Reads values out of slices of feed XML.
 */
public final class XmlUtil {

    /**
     * The slice still begins with its opening tag, as in "<link>http://a/". The text after that
     * tag's '>' is returned XML-unescaped and trimmed.
     */
    public static String tagText(String slice) {
	return StringUtil.unescapeXml(slice.substring(slice.indexOf(">") + 1)).trim();
    }

}
