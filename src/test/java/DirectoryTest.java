/*
 * Runs the directory jobs through the phone's Add Feed, Add OPML and Search Feed screens. A local
 * Web serves a small RSS feed, an HTML page, an OPML list and twelve numbered blues feeds with an
 * OPML list of them. FeedServ runs as a child java process given a directory name and an ad URL,
 * and the class waits until it reports that it is listening. Web and FeedServ are started once and
 * shared by all tests, so feeds one test adds through FeedServ stay there for the rest of the run.
 * Each test gets a freshly started MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs J2, J3 and J4 against the FeedServ stand-in in stubs/, with feeds served on this machine. */
public class DirectoryTest {

    /**
     * The search test expects this URL to reach the phone when the first search result, the "Jazz
     * Club" entry, is added.
     */
    static final String AD_URL = "http://ads.example/jazz-club";

    /**
     * Set by serve and stopped by stop.
     */
    static Web web;
    static Process feedServ;

    @BeforeClass
    public static void serve() throws Exception {
        web = new Web();
        // The title has two spaces; the Feed Added text and the subscription list show it with
        // one, so whitespace runs in a title are collapsed before storing.
        web.put("/jazz.rss", "<rss version=\"2.0\"><channel><title>Jazz  Weekly</title><item><title>A</title></item></channel></rss>");
        // Answers 200 but is not RSS, so Add Feed must report it as not a feed.
        web.put("/page.html", "<html><body>Not a feed</body></html>");
        // Only two outlines carry an xmlUrl; the "Music" folder and "No feed here" do not and are
        // not added. Bop Hour has only a title attribute, so the name is taken from title when
        // text is missing.
        web.put("/list.opml", "<opml version=\"1.0\"><body><outline text=\"Music\">"
                + "<outline text=\"Swing Time\" xmlUrl=\"http://swing.example/feed\"/>"
                + "<outline title=\"Bop Hour\" xmlUrl=\"http://bop.example/feed\"/></outline>"
                + "<outline text=\"No feed here\"/></body></opml>");
        StringBuilder blues = new StringBuilder("<opml><body>");
        for (int i = 1; i <= 12; i++) {
            // put returns the full URL with the server's port, which becomes the outline's xmlUrl.
            String url = web.put("/blues" + i + ".rss", "<rss><channel><title>Blues Show " + i + "</title></channel></rss>");
            blues.append("<outline text=\"Blues Show ").append(i).append("\" xmlUrl=\"").append(url).append("\"/>");
        }
        // The phone never fetches this list; only addBlues hands it to FeedServ.
        web.put("/blues.opml", blues.append("</body></opml>").toString());

        // The java binary of the JVM running the tests, which runs FeedServ.java straight from
        // source.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout lets one reader see every line FeedServ prints.
        feedServ = new ProcessBuilder(java, "stubs/FeedServ.java", "Jazz Club", AD_URL).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(feedServ.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("FeedServ listening")) System.out.println(line);
        // A null line means the stream ended before FeedServ said it was listening.
        if (line == null) throw new AssertionError("FeedServ did not start");
    }

    @AfterClass
    public static void stop() {
        feedServ.destroy();
        web.stop();
    }

    Phone phone;

    @Before
    public void start() throws Exception {
        // A new Phone starts the MIDlet and waits for its Subscriptions screen, so each test
        // begins there.
        phone = new Phone();
    }

    @Test
    public void addFeedStoresTheServersAnswer() throws Exception {
        phone.choose(l -> l.addFeedCommand);
        phone.waitFor("Add Feed");
        phone.midlet.castLoader.inputField.setString(web.url("/jazz.rss"));
        phone.choose(l -> l.okCommand);
        assertEquals("Jazz Weekly has been added\n", Phone.text(phone.waitFor("Feed Added")));
        phone.choose(l -> l.backCommand);
        // Sorted, since the list follows record store order; the default subscription is always
        // present.
        assertArrayEquals(new String[] {"Jazz Weekly", "YourChannels News"}, Phone.sorted(phone.waitFor("Subscriptions")));

        phone.choose(l -> l.addFeedCommand);
        Form typed = phone.waitFor("Add Feed");
        phone.midlet.castLoader.inputField.setString(web.url("/page.html"));
        phone.choose(l -> l.okCommand);
        // The error names the URL that was typed.
        assertEquals("Not a feed: " + web.url("/page.html") + "\n", Phone.text(phone.waitFor("Error")));
        phone.choose(l -> l.formBackCommand);
        // Back from the error returns the very form the URL was typed into, not a new one.
        assertSame(typed, phone.waitFor("Add Feed"));
    }

    @Test
    public void addOpmlStoresEachFeed() throws Exception {
        phone.choose(l -> l.addOpmlCommand);
        phone.waitFor("Add OPML");
        phone.midlet.castLoader.inputField.setString(web.url("/list.opml"));
        phone.choose(l -> l.addOpmlOkCommand);
        // Two, as only two outlines have an xmlUrl.
        assertEquals("2 feeds have been added\n", Phone.text(phone.waitFor("Feeds Added")));
        phone.choose(l -> l.backCommand);
        assertArrayEquals(new String[] {"Bop Hour", "Swing Time", "YourChannels News"}, Phone.sorted(phone.waitFor("Subscriptions")));

        phone.choose(l -> l.addOpmlCommand);
        phone.waitFor("Add OPML");
        // Web answers 404 for this path.
        phone.midlet.castLoader.inputField.setString(web.url("/missing.opml"));
        phone.choose(l -> l.addOpmlOkCommand);
        assertTrue(Phone.text(phone.waitFor("Error")).startsWith("Could not read OPML"));
    }

    /** Tells FeedServ of the twelve blues feeds, as another phone's Add OPML would. */
    static void addBlues() throws Exception {
        // Goes to FeedServ over plain HTTP, not through the phone, with the OPML URL form-encoded
        // by the JDK encoder.
        String request = "http://www.feeds.example:20009/servlet/FeedServ?type=addclientOPML&typein=true&OPMLurl="
                + URLEncoder.encode(web.url("/blues.opml"), StandardCharsets.UTF_8.name());
        try (InputStream in = new URL(request).openStream()) {
            // Reading the answer to its end makes FeedServ finish the request before the search
            // runs.
            while (in.read() != -1) {
            }
        }
    }

    /**
     * The term goes in the loader's shared input field; the results list is titled with the term
     * in quotes.
     */
    List search(String term) throws Exception {
        phone.midlet.castLoader.inputField.setString(term);
        phone.choose(l -> l.searchCommand);
        return phone.waitFor("Results for \"" + term + "\"");
    }

    @Test
    public void searchPagesThroughResultsAndAddsTheChosenFeed() throws Exception {
        addBlues();
        phone.choose(l -> l.searchFeedCommand);
        phone.waitFor("Search Feeds");
        List results = search("blues show");
        // Eleven entries: the "Jazz Club" ad first, then the first ten of the twelve blues feeds.
        assertEquals(11, results.size());
        assertEquals("Jazz Club", results.getString(0));
        assertEquals("Blues Show 1", results.getString(1));
        phone.choose(l -> l.nextPageCommand);
        results = phone.waitFor("Results for \"blues show\"");
        // The second page repeats the ad and holds the two remaining feeds.
        assertArrayEquals(new String[] {"Jazz Club", "Blues Show 11", "Blues Show 12"}, Phone.entries(results));

        phone.choose(l -> l.searchBackCommand);
        phone.waitFor("Search Feeds");
        // Back and a new search start again at the first page.
        results = search("blues show");
        assertEquals("Blues Show 1", results.getString(1));

        results.setSelectedIndex(0, true);
        phone.choose(l -> l.addResultCommand);
        // Choosing the ad entry hands its URL to the phone instead of adding a feed.
        assertEquals(AD_URL, phone.request());

        // Index 2 is Blues Show 2, since index 0 is the ad.
        results.setSelectedIndex(2, true);
        phone.choose(l -> l.addResultCommand);
        assertEquals("Blues Show 2 has been added\n", Phone.text(phone.waitFor("Feed Added")));
    }

    @Test
    public void searchThatFindsNothingShowsTheServersError() throws Exception {
        phone.choose(l -> l.searchFeedCommand);
        phone.waitFor("Search Feeds");
        phone.midlet.castLoader.inputField.setString("no such show");
        phone.choose(l -> l.searchCommand);
        // The server's message shows on an Error form, and search Back returns to Search Feeds.
        assertEquals("No feeds found for no such show\n", Phone.text(phone.waitFor("Error")));
        phone.choose(l -> l.searchBackCommand);
        phone.waitFor("Search Feeds");
    }
}
