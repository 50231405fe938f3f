/*
 * Runs the MIDlet's subscription, reading, playing and deleting jobs against feeds served by a
 * local Web. The served data holds two blank PNGs of different sizes, an RSS feed with three items
 * of which two share a title, an Atom feed, a feed with no items, a redirect to the RSS feed and a
 * redirect that points at itself. Each test starts a new Phone, stores a subscription straight
 * into the "rss" record store and goes back to rebuild the list. The helpers chain screens:
 * subscribe, then openFeed, then openItem, each waiting for the next screen's title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** Jobs J1 and J5 to J11, chosen from the MIDlet's screens, with feeds served on this machine. */
public class YourFeedsTest {

    static Web web;
    static String jazz;
    static String wide;
    static String small;

    @BeforeClass
    public static void serve() throws Exception {
        web = new Web();
        // The picture URLs are needed inside the feed XML, so they are built before the bytes are
        // stored.
        wide = web.url("/wide.png");
        small = web.url("/small.png");
        // The wide picture is broader than a phone screen and the small one narrower.
        web.files.put("/wide.png", png(400, 40));
        web.files.put("/small.png", png(20, 20));
        // The channel title holds &amp; and a newline, shown as "Jazz & Blues Weekly"; the second
        // item's title has a newline too. The description's escaped img tags give the first item
        // its two pictures.
        jazz = web.put("/jazz.rss", "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>\n<title>Jazz &amp; Blues\n Weekly</title>\n"
                + "<item><title>First Set</title>\n<link>http://jazz.example/first</link>\n<pubDate>Mon, 07 Dec 2026 20:00:00 GMT</pubDate>\n"
                + "<description>&lt;p&gt;Live from the club&lt;br&gt;tonight&lt;img src=\"" + wide + "\"&gt;&lt;img src=\"" + small + "\"&gt;</description>\n"
                + "<enclosure url=\"http://jazz.example/first.mp3?a=1&amp;b=2\" length=\"9\" type=\"audio/mpeg\"/>\n</item>\n"
                + "<item><title>Second\n  Set</title><description>No pictures</description></item>\n"
                + "<item><title>First Set</title><description>Same title again</description></item>\n"
                + "</channel></rss>\n");
        web.put("/atom.xml", "<?xml version=\"1.0\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><title type=\"text\">Atom Jazz</title>\n"
                + "<entry><title>Encore</title>\n<link rel=\"alternate\" href=\"http://jazz.example/encore\"/>\n"
                + "<link rel=\"enclosure\" href=\"http://jazz.example/encore.mp3?x=1&amp;y=2\" type=\"audio/mpeg\"/>\n"
                + "<summary type=\"html\">&lt;b&gt;Bold&lt;/b&gt; ending</summary></entry>\n</feed>\n");
        web.put("/empty.rss", "<rss><channel><title>Quiet Hour</title></channel></rss>");
        // Opening moved.rss has to follow the redirect to the jazz feed.
        web.moved.put("/moved.rss", jazz);
        // This path redirects to itself and never ends.
        web.moved.put("/loop", web.url("/loop"));
    }

    @AfterClass
    public static void stop() {
        web.stop();
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size, as PNG bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    /** Stores a subscription as Add Feed does and rebuilds the list as Back does. */
    void subscribe(String url, String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rss", true);
        // A subscription record is the feed URL, one space, then the name.
        byte[] record = (url + " " + name).getBytes();
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        // Back rebuilds the Subscriptions list from the store, so the new record appears.
        phone.choose(l -> l.backCommand);
        phone.waitFor("Subscriptions");
    }

    <T extends javax.microedition.lcdui.Displayable> T openFeed(String name, String title) throws Exception {
        // The feed's screen is titled with the channel title, not the subscription name.
        Phone.select((List) phone.screen(), name);
        phone.choose(l -> l.selectFeedCommand);
        return phone.waitFor(title);
    }

    Form openItem(String name) throws Exception {
        List podcasts = (List) phone.screen();
        Phone.select(podcasts, name);
        phone.choose(l -> l.selectItemCommand);
        // The item form is titled with the item's name.
        return phone.waitFor(name);
    }

    @Test
    public void startListsTheDefaultSubscription() throws Exception {
        List subscriptions = (List) phone.screen();
        assertArrayEquals(new String[] {"YourChannels News"}, Phone.entries(subscriptions));
        // The entry has an icon.
        assertNotNull(subscriptions.getImage(0));
        // Sorted labels, including the list's select command.
        assertEquals(Arrays.asList("Add Feed", "Add OPML", "Delete", "Exit", "Search Feed", "Select"), Phone.commands(subscriptions));
        RecordStore store = RecordStore.openRecordStore("rss", false);
        // Record 1 holds the default subscription as URL, space and name.
        assertEquals("http://www.feeds.example/pads/_YourChannels.rss YourChannels News", new String(store.getRecord(1)));
        store.closeRecordStore();
    }

    @Test
    public void openFeedListsNewItemsThenTheCachedOnes() throws Exception {
        subscribe(jazz, "Jazz");
        List podcasts = openFeed("Jazz", "Jazz & Blues Weekly");
        // The repeated "First Set" is left out, and items show newest last in the feed first.
        assertArrayEquals(new String[] {"Second Set", "First Set"}, Phone.entries(podcasts));
        phone.choose(l -> l.backCommand);
        phone.waitFor("Subscriptions");
        podcasts = openFeed("Jazz", "Jazz & Blues Weekly");
        // The cached items come back in the record store's order, and none is listed twice.
        assertArrayEquals(new String[] {"First Set", "Second Set"}, Phone.sorted(podcasts));
        // Each feed URL maps to a store id, and the cache store is named after it.
        RecordStore cache = RecordStore.openRecordStore("rsscache" + phone.midlet.castLoader.storeIds.get(jazz), false);
        // One record per distinct item.
        assertEquals(2, cache.getNumRecords());
        cache.closeRecordStore();
    }

    @Test
    public void feedWithoutItemsSaysNoPodcasts() throws Exception {
        subscribe(web.url("/empty.rss"), "Quiet");
        Form empty = openFeed("Quiet", "Quiet Hour");
        // A feed with no items gives a form saying so, and Cancel goes back.
        assertEquals("No podcasts\n", Phone.text(empty));
        phone.choose(l -> l.cancelCommand);
        phone.waitFor("Subscriptions");
    }

    @Test
    public void openConnectionFollowsFiveRedirectsAtMost() throws Exception {
        subscribe(web.url("/moved.rss"), "Moved");
        // The redirect is followed to the jazz feed.
        openFeed("Moved", "Jazz & Blues Weekly");
        try {
            YourFeeds.openConnection(web.url("/loop"));
            fail("a redirect loop was followed");
        } catch (IOException e) {
            // The last status code is added to the message.
            assertEquals("Too many redirects:302", e.getMessage());
        }
        try {
            YourFeeds.openConnection(web.url("/missing"));
            fail("a missing page was opened");
        } catch (IOException e) {
            // A failing status goes into the message as well.
            assertEquals("Connection error:404", e.getMessage());
        }
    }

    @Test
    public void readItemShowsTextAndScaledPictures() throws Exception {
        subscribe(jazz, "Jazz");
        List podcasts = openFeed("Jazz", "Jazz & Blues Weekly");
        Form page = openItem("First Set");
        // The date line, a blank line from its trailing newline, then the description with <p>
        // dropped and <br> as a newline; picture placeholders follow.
        assertTrue(Phone.text(page), Phone.text(page).startsWith("Mon, 07 Dec 2026 20:00:00 GMT\n\nLive from the club\ntonight\n"));
        // All six commands, as this item has a link, an enclosure and pictures.
        assertEquals(Arrays.asList("Back", "Download Item", "Download Pic", "Open Link", "Play Item", "Play Pic"), Phone.commands(page));
        int width = page.getWidth();
        long end = System.currentTimeMillis() + 20000;
        while (!(page.get(page.size() - 1) instanceof ImageItem) && System.currentTimeMillis() < end) Thread.sleep(100);
        ImageItem first = (ImageItem) page.get(page.size() - 2);
        ImageItem second = (ImageItem) page.get(page.size() - 1);
        assertEquals(width, first.getImage().getWidth());
        // The wide picture is scaled to the form width through a whole percent: for a 240 wide
        // form, 240 * 100 / 400 = 60 and 40 * 60 / 100 = 24.
        assertEquals(40 * (width * 100 / 400) / 100, first.getImage().getHeight());
        // The small picture is narrower than the form and keeps its width.
        assertEquals(20, second.getImage().getWidth());
        phone.choose(l -> l.itemBackCommand);
        // Back returns the same podcast list, not a rebuilt one.
        assertSame(podcasts, phone.waitFor("Jazz & Blues Weekly"));
    }

    @Test
    public void openLinkHandsTheItemLinkToThePhone() throws Exception {
        subscribe(jazz, "Jazz");
        openFeed("Jazz", "Jazz & Blues Weekly");
        openItem("First Set");
        phone.choose(l -> l.openLinkCommand);
        // The link reaches the phone as the MIDlet's platform request.
        assertEquals("http://jazz.example/first", phone.request());
    }

    @Test
    public void playAndDownloadHandTheUnescapedEnclosureToThePhone() throws Exception {
        subscribe(jazz, "Jazz");
        subscribe(web.url("/atom.xml"), "Atom");
        openFeed("Jazz", "Jazz & Blues Weekly");
        openItem("First Set");
        phone.choose(l -> l.playItemCommand);
        // The enclosure's &amp; is undone before the URL is handed over.
        assertEquals("http://jazz.example/first.mp3?a=1&b=2", phone.request());
        phone.choose(l -> l.downloadItemCommand);
        assertEquals("http://jazz.example/first.mp3?a=1&b=2", phone.request());
        phone.choose(l -> l.backCommand);
        phone.waitFor("Subscriptions");
        openFeed("Atom", "Atom Jazz");
        Form page = openItem("Encore");
        // The Atom summary is HTML, so its tags are removed.
        assertEquals("Bold ending\n", Phone.text(page));
        phone.choose(l -> l.playItemCommand);
        assertEquals("http://jazz.example/encore.mp3?x=1&y=2", phone.request());
    }

    @Test
    public void playAndDownloadPicHandTheChosenPictureToThePhone() throws Exception {
        subscribe(jazz, "Jazz");
        openFeed("Jazz", "Jazz & Blues Weekly");
        openItem("First Set");
        // Index 1 is Picture 2, the small one; index 0 is the wide one.
        phone.midlet.castLoader.itemHolder.itemList.setSelectedIndex(1, true);
        phone.choose(l -> l.playPicCommand);
        assertEquals(small, phone.request());
        phone.midlet.castLoader.itemHolder.itemList.setSelectedIndex(0, true);
        phone.choose(l -> l.downloadPicCommand);
        assertEquals(wide, phone.request());
    }

    @Test
    public void deleteRemovesTheSubscriptionAndItsCache() throws Exception {
        subscribe(jazz, "Jazz");
        openFeed("Jazz", "Jazz & Blues Weekly");
        String cache = "rsscache" + phone.midlet.castLoader.storeIds.get(jazz);
        // Opening the feed created its cache store.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(cache));
        phone.choose(l -> l.backCommand);
        List subscriptions = phone.waitFor("Subscriptions");
        Phone.select(subscriptions, "Jazz");
        phone.choose(l -> l.deleteCommand);
        Alert confirm = phone.waitFor("Confirm Delete");
        // The confirm alert offers only Back and Delete.
        assertEquals(Arrays.asList("Back", "Delete"), Phone.commands(confirm));
        phone.choose(l -> l.confirmDeleteCommand);
        subscriptions = phone.waitFor("Subscriptions");
        assertArrayEquals(new String[] {"YourChannels News"}, Phone.entries(subscriptions));
        // Delete removes the subscription record and its cache store.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(cache));
        // With nothing selected the default subscription is deleted too.
        phone.choose(l -> l.deleteCommand);
        phone.waitFor("Confirm Delete");
        phone.choose(l -> l.confirmDeleteCommand);
        subscriptions = phone.waitFor("Subscriptions");
        assertEquals(0, subscriptions.size());
        // An empty list loses Delete and Select.
        assertEquals(Arrays.asList("Add Feed", "Add OPML", "Exit", "Search Feed"), Phone.commands(subscriptions));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.choose(l -> l.exitCommand);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == phone.midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
