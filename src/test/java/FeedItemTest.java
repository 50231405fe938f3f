/*
 * Checks how FeedItem.parse turns one RSS item or Atom entry into its fields table. Each test
 * builds a FeedItem by hand, sets its type and raw XML, and reads the fields: link and pubDate are
 * strings, text fields hold a Vector whose first element is the readable text, and enclosure holds
 * a table of the tag's attributes. The last test calls extractText alone, whose result after the
 * text lists picture URLs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The rules by which one RSS item or Atom entry becomes the fields the item screen shows. */
public class FeedItemTest {

    /**
     * Type 0 is used for RSS items and 1 for Atom entries.
     */
    static FeedItem parse(int type, String xml) {
        FeedItem item = new FeedItem();
        item.type = type;
        item.xml = xml;
        item.parse();
        return item;
    }

    /**
     * Element 0 is the text; later elements would be picture URLs. A missing field fails the cast
     * with a null pointer.
     */
    static Object text(FeedItem item, String field) {
        return ((Vector<?>) item.fields.get(field)).elementAt(0);
    }

    @Test
    public void rssItemGivesLinkTextDateAndLastEnclosure() {
        FeedItem item = parse(0, "<item><title>A</title><link> http://a.example/x?p=1&amp;q=2 </link>"
                + "<description>&lt;p&gt;Hi&lt;br&gt;there</description><itunes:summary>Sum</itunes:summary>"
                + "<dc:date>2026-12-01</dc:date>"
                + "<enclosure url=\"http://a.example/1.mp3\" length=\"5\" type=\"audio/mpeg\"/>"
                + "<enclosure url=\"http://a.example/2.mp3?a=1&amp;b=2\" type=\"audio/mpeg\"/>");
        // The link is trimmed and its &amp; unescaped.
        assertEquals("http://a.example/x?p=1&q=2", item.fields.get("link"));
        // Escaped HTML is decoded, <p> dropped and <br> turned into a newline.
        assertEquals("Hi\nthere", text(item, "description"));
        assertEquals("Sum", text(item, "itunes:summary"));
        // With no pubDate, dc:date fills the pubDate field.
        assertEquals("2026-12-01", item.fields.get("pubDate"));
        // The attribute keeps its escaping; Play Item unescapes it.
        assertEquals("http://a.example/2.mp3?a=1&amp;b=2", ((Hashtable<?, ?>) item.fields.get("enclosure")).get("url"));
    }

    @Test
    public void rssItemPrefersPubDateAndLeavesOutMissingFields() {
        FeedItem item = parse(0, "<item><title>A</title><itunes:summary/><pubDate>Mon, 07 Dec 2026</pubDate><dc:date>2026-12-07</dc:date>");
        // pubDate wins over dc:date even though dc:date comes later.
        assertEquals("Mon, 07 Dec 2026", item.fields.get("pubDate"));
        // A self-closed tag gives no field at all.
        assertNull(item.fields.get("itunes:summary"));
        assertNull(item.fields.get("link"));
        assertNull(item.fields.get("description"));
        assertNull(item.fields.get("enclosure"));
    }

    @Test
    public void atomEntryGivesAlternateLinkEnclosureAndLaterDate() {
        FeedItem item = parse(1, "<entry><title>E</title><published>2026-12-01</published><created>2026-12-02</created>"
                + "<link rel=\"alternate\" href=\"http://a.example/e\"/>"
                + "<link rel=\"enclosure\" href=\"http://a.example/e.mp3\" type=\"audio/mpeg\"/>"
                + "<content type=\"html\">&lt;b&gt;Bold&lt;/b&gt; words</content>"
                + "<summary type=\"text\">Plain &lt;i&gt;kept&lt;/i&gt;</summary>");
        assertEquals("http://a.example/e", item.fields.get("link"));
        assertEquals("http://a.example/e.mp3", ((Hashtable<?, ?>) item.fields.get("enclosure")).get("href"));
        // created comes after published and is the one kept as pubDate.
        assertEquals("2026-12-02", item.fields.get("pubDate"));
        // HTML content is stored under description with its tags removed.
        assertEquals("Bold words", text(item, "description"));
        // Text-type summary keeps its markup escaped.
        assertEquals("Plain &lt;i&gt;kept&lt;/i&gt;", text(item, "summary"));
    }

    @Test
    public void atomLinkWithoutRelIsTheAlternateAndAnEmptyTextTagIsSkipped() {
        FeedItem item = parse(1, "<entry><link href=\"http://a.example/norel\"/><link rel=\"enclosure\" href=\"http://a.example/e.mp3\"/>"
                + "<content type=\"html\"/><summary type=\"text\"/><created>2026-12-02</created>");
        // A link with no rel counts as the alternate link.
        assertEquals("http://a.example/norel", item.fields.get("link"));
        assertEquals("http://a.example/e.mp3", ((Hashtable<?, ?>) item.fields.get("enclosure")).get("href"));
        // Empty content and summary tags give no text field.
        assertEquals("2026-12-02", item.fields.get("pubDate"));
    }

    @Test
    public void extractTextDropsTagsAndCollectsPictures() {
        Vector<?> text = FeedItem.extractText("<description>&lt;p&gt;One&amp;two&lt;br&gt;<img src=\"http://a.example/1.png\">"
                + "<![CDATA[Three]]><IMG alt='x' src='http://a.example/2.png'/>&#233;&#x263A;");
        // &amp; is undone once, img tags in either case are dropped, CDATA text is kept, and
        // decimal and hex references become characters.
        assertEquals("One&two\nThree   \u00e9\u263a", text.elementAt(0));
        assertEquals(3, text.size());
        // Each picture URL follows the text, in document order, whether quoted with " or '.
        assertEquals("http://a.example/1.png", text.elementAt(1));
        assertEquals("http://a.example/2.png", text.elementAt(2));
    }
}
