/*
 * Parses one feed entry, held as raw markup, into a table of named fields using plain string
 * searches. parse applies RSS or Atom rules according to type. It stores links and dates as
 * strings, text bodies as vectors from extractText, and enclosures as attribute tables from
 * parseAttributes. Lookups sit in separate try blocks, so a missing element is printed and skipped
 * while the other fields are still filled.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class FeedItem {
    
    /**
     * Filled by parse: link and pubDate hold strings, text fields hold vectors whose element 0 is
     * the text, and enclosure holds an attribute table; a repeated key keeps the last value put.
     */
    public Hashtable fields = new Hashtable();
    /**
     * Must be set before parse, because several of its searches sit outside any try block.
     */
    public String xml = null;
    /**
     * Zero selects the RSS rules in parse; any other value selects the Atom rules.
     */
    public int type = 0;

    public final void parse() {

	String value;

	if (type == 0) {

	    // RSS

	    // Get link
	    try {

		value = XmlUtil.tagText(xml.substring(xml.indexOf("<link"), xml.indexOf("</link>")));
		fields.put("link", value);

	    } catch (Exception E) {

		E.printStackTrace();
	    }

	    // Get description
	    try {

		Vector fieldValue = extractText(xml.substring(xml.indexOf("<description"), xml.indexOf("</description>")));
		fields.put("description", fieldValue);

	    } catch (Exception E) {

		E.printStackTrace();
	    }

	    try {

		// The search also matches <content:encoded, whose closing tag begins with </content too,
		// so that element's body is what lands under this key.
		Vector fieldValue = extractText(xml.substring(xml.indexOf("<content"), xml.indexOf("</content")));
		fields.put("content:encoded", fieldValue);

	    } catch (Exception E) {

		E.printStackTrace();
	    }

	    if (xml.indexOf("<itunes:summary") != -1) {

		try {

		    Vector fieldValue = extractText(xml.substring(xml.indexOf("<itunes:summary"), xml.indexOf("</itunes:summary>")));
		    fields.put("itunes:summary", fieldValue);

		} catch (Exception E) {

		    E.printStackTrace();
		}
	    }

		    // Get date
		    if (xml.indexOf("<pubDate") != -1) {
			// A pubDate tag wins; dc:date is read only when none exists, and both are stored under
			// pubDate so readers check one key.
			try {

			    value = XmlUtil.tagText(xml.substring(xml.indexOf("<pubDate"), xml.indexOf("</pubDate>")));
			    fields.put("pubDate", value);

			} catch (Exception E) {

			    E.printStackTrace();
			}



		    } else if (xml.indexOf("<dc:date>") != -1) {

			try {

			    value = XmlUtil.tagText(xml.substring(xml.indexOf("<dc:date>"), xml.indexOf("</dc:date>")));
			    fields.put("pubDate", value);

			} catch (Exception E) {

			    E.printStackTrace();
			}


		    }

		    // Get all enclosure tags
		    try {

			if (xml.indexOf("<enclosure") != -1) {

			    int p=0;
			    int getEnclosureStart = 0;

			    // Ends once no further tag is found and substring fails
			    while (getEnclosureStart > -1) {

				try {

				    // p moves past each tag found, so the next search starts after it; each put
				    // replaces the previous enclosure, leaving only the last one in fields.
				    getEnclosureStart = xml.indexOf("<enclosure", p);
				    int getEnclosureEnd = xml.indexOf(">", getEnclosureStart) + 1;

				    String enclosureLine = xml.substring(getEnclosureStart, getEnclosureEnd);

				    p = getEnclosureEnd;

				    fields.put("enclosure", parseAttributes(enclosureLine));

				} catch (Exception e) {

				    e.printStackTrace();
				    return;
				}

			    }

			}

		    } catch (Exception E) {

			E.printStackTrace();
		    }

		} else {

		    // ATOM

		    // Get date
		    if (xml.indexOf("<published") != -1) {

			try {
			    value = XmlUtil.tagText(xml.substring(xml.indexOf("<published"), xml.indexOf("</published>")));
			    fields.put("pubDate", value);

			} catch (Exception E) {
		
			    E.printStackTrace();
			}

		    } 

		    // Get all link tags
		    if (xml.indexOf("<link") != -1) {

			// Get every link tag
			int p=0;
			// Same scan as the RSS enclosures, but the catch breaks instead of returning, so the
			// content, summary and created steps below still run.
			int getLinkStart = 0;
			String linkLine = null;
			int linkCount = 0;
			int linkPos = 0;

			// Ends once no further tag is found and substring fails
			while (getLinkStart > -1) {

			    try {

				// Get the link
				getLinkStart = xml.indexOf("<link", p);
				int getLinkEnd = xml.indexOf(">", getLinkStart) + 1;

				linkLine = xml.substring(getLinkStart, getLinkEnd);

				p = getLinkEnd;

				// Get rel
				Hashtable linkTag = parseAttributes(linkLine);

				// A link without rel is the alternate link.
				if (linkTag.get("rel") == null) linkTag.put("rel", "alternate");
				if (linkTag.get("rel").toString().equals("alternate")) {

				    // Store this "href" as the default link
				    fields.put("link", linkTag.get("href").toString());

				} else if (linkTag.get("rel").toString().equals("enclosure")) {

				    fields.put("enclosure", parseAttributes(linkLine));

				} 

			    } catch (Exception e) {
				
				e.printStackTrace();
				break;
			    }

			}

		    }

		    // Get the content tag
		    if (xml.indexOf("<content") != -1) {

			int contentStart = xml.indexOf("<content");
			// contentEnd is one past the first > after <content, so contentLine is the whole
			// opening tag and the body starts at contentEnd.
			int contentEnd = xml.indexOf(">", contentStart) + 1;
			String contentLine = xml.substring(contentStart, contentEnd);
	
			// type = html?
			Hashtable contentTag = parseAttributes(contentLine);

			try {

			    if (contentTag.get("type") != null) {

				// A type of text/html fails all three markup tests and falls to the plain-text
				// branch, which keeps the body with its tags; a type with no type attribute stores
				// nothing.
				if (contentTag.get("type").toString().equals("html") || contentTag.get("type").toString().indexOf("xhtml") != -1 || contentTag.get("type").toString().indexOf("xml") != -1)  {
				    // Markup
				    Vector fieldValue = extractText(xml.substring(contentEnd, xml.indexOf("</content", contentEnd)));
				    fields.put("description", fieldValue);
				} else if (contentTag.get("type").toString().indexOf("text") != -1) {
				    // Plain text
				    Vector fieldValue = new Vector();
				    fieldValue.addElement(xml.substring(contentEnd, xml.indexOf("</content", contentEnd)));
				    fields.put("description", fieldValue);
				} else {
				    // Enclosure
				    fields.put("enclosure", parseAttributes(contentLine));
				}

			    }

			} catch (Exception E) {

			    E.printStackTrace();
			}

		    }

		    // Get the summary tag
		    if (xml.indexOf("<summary") != -1) {

			int summaryStart = xml.indexOf("<summary");
			int summaryEnd = xml.indexOf(">", summaryStart) + 1;
			String summaryLine = xml.substring(summaryStart, summaryEnd);

			// type = html?
			Hashtable summaryTag = parseAttributes(summaryLine);

			try {

			    if (summaryTag.get("type") != null) {

				// Unlike the content test this looks for html anywhere, so text/html is treated as
				// markup here.
				if (summaryTag.get("type").toString().indexOf("html") != -1 || summaryTag.get("type").toString().indexOf("xml") != -1)  {
				    // Markup
				    Vector fieldValue = extractText(xml.substring(summaryEnd, xml.indexOf("</summary", summaryEnd)));
				    fields.put("summary", fieldValue);
				} else if (summaryTag.get("type").toString().indexOf("text") != -1) {
				    // Plain text
				    Vector fieldValue = new Vector();
				    fieldValue.addElement(xml.substring(summaryEnd, xml.indexOf("</summary", summaryEnd)));
				    fields.put("summary", fieldValue);
				} else {
				    // Enclosure
				    fields.put("enclosure", parseAttributes(summaryLine));
				}

			    }

			} catch (Exception E) {

			    E.printStackTrace();
			}

		    }

		    // Get created
		    if (xml.indexOf("<created") != -1) {

			// Get date
			try {

			    // created is read after published, so when both exist the created value is the one
			    // left in pubDate.
			    value = XmlUtil.tagText(xml.substring(xml.indexOf("<created"), xml.indexOf("</created>")));
			    fields.put("pubDate", value);

			} catch (Exception E) {

			    E.printStackTrace();
			}

		    }

		}

	    }

	    /**
	     * Walks one opening tag a character at a time. temp collects characters until it holds ="
	     * or a single quote; the key runs from the first space in temp to two characters before
	     * its end. Characters then go into temp2 until a quote arrives, which is cut off. For
	     * <link rel="alternate" href="x"/> this yields rel to alternate and href to x, and the
	     * scan stops once temp holds />.
	     */
	    private static Hashtable parseAttributes(String tag) {

		Hashtable items = new Hashtable();
		String temp = "";
		String temp2 = "";

		String current = "";
		boolean started = false;

		for (int c=0; c < tag.length(); c++) {

		    char value = tag.charAt(c);
		    temp = temp + value;

		    if (temp.indexOf("/>") != -1) {
			// End of tag
			break;
		    }

		    if (started) {
			// We're capturing the value into temp2
			temp2 = temp2 + value;
		    }

		    if (!started && (temp.indexOf("=\"") != -1 || temp.indexOf("'") != -1)) {

			// Clear temp, reset start position
			// Also, capture key
			current = temp.substring(temp.indexOf(" ") + 1, temp.length() - 2);
			started = true;
			temp = "";

		    } else if (started && (temp.indexOf("\"") != -1 || temp.indexOf("'") != -1)) {

			temp2 = temp2.substring(0, temp2.length() - 1);

			current = current.trim();

			if (current.equals("type")) {

			    // A type such as text/html; charset=utf-8 is stored as text/html.
			    if (temp2.indexOf(";") != -1) {
				// Cut off what's after the ;
				temp2 = temp2.substring(0, temp2.indexOf(";"));
			    }

			    items.put(current, temp2);
			} else {
			    items.put(current, temp2);
			}
			started = false;
			temp = "";
			temp2 = "";

		    }

		}

		return items;

	    }


	    /**
	     * Element 0 of the returned vector is the text with tags removed; each following element
	     * is the src of one img tag, in the order found.
	     */
	    public static Vector extractText(String fieldString) {

		fieldString = StringUtil.unescapeXml(fieldString);

		StringBuffer parsed = new StringBuffer();
		Vector images = new Vector(2);
		images.addElement("0");

		char current;
		boolean buildingTag = false;
		String tagLine = "";

		for (int i = 0; i < fieldString.length(); i++) {

		    current = fieldString.charAt(i);

		    if (current == '<' && !buildingTag) {

			buildingTag = true;

		    } else if (current == '>' && buildingTag) {

			buildingTag = false;
			tagLine = "<" + tagLine;

			if (tagLine.indexOf("<img") != -1 || tagLine.indexOf("<IMG") != -1) {

			    String temp = "";

			    StringBuffer link = new StringBuffer();

			    boolean linking = false;

			    for (int b=0; b < tagLine.length(); b++) {

				char value = tagLine.charAt(b);
				temp = temp + value;

				if (linking) {

				    if (value == '"' || value == '\'') {
					// Cut it off here
					break;
				    } else {
					// Build link
					link.append(value);
				    }

				} else if (temp.indexOf("src=\"") != -1 || temp.indexOf("src='") != -1) {

				    // Set on the character that completes src=" or src=', so copying starts with
				    // the next character and stops at the first quote; an img without src adds an
				    // empty string.
				    linking = true;

				}

			    }

			    images.addElement(link.toString());

			} else {

			    // Only a tag with nothing between its name and > matches, so <p class=...> or
			    // <br/> adds no break.
			    if (tagLine.equals("<p")) {
				// Add two newlines
				parsed.append("\n\n");
			    } else if (tagLine.equals("<br")) {
				// Add a newline
				parsed.append("\n");
			    }

			}

			tagLine = "";

		    } else {

			if (!buildingTag) {
			    parsed.append(current);
			} else if (buildingTag) {

			    tagLine = tagLine + current;

			    // Once the tag text reaches ![CDATA[, the tag is dropped and everything after,
			    // including the closing ]]>, is copied as plain text.
			    if (tagLine.indexOf("![CDATA[") != -1) {
				// Stop this tag, we'll be grabbing all text as-is
				buildingTag = false;
				tagLine = "";
			    }

			}

		    }

		}

		String pre = parsed.toString();

		// Remove extra ] and >'s
		String pre2 = pre.replace(']', ' ');
		// This clears the ]]> left by CDATA sections; every ] and > in the text, including ones
		// from the content, becomes a space.
		String pre3 = pre2.replace('>', ' ');

		images.setElementAt(pre3.trim(), 0);

		return images;

	    }

	}
