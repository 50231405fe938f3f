/*
 * Runs one background task of a feed reader on its own thread, and also handles every command from
 * the screens it builds. The mode given to the constructor picks the task in run: listing saved
 * subscriptions, loading one feed's items, adding a feed or an OPML list through a remote service,
 * or searching feeds page by page. Subscriptions are stored in the "rss" record store as "<url>
 * <name>" records. "RSIDS" holds one record per feed URL, and that record's id is the suffix of
 * the "rsscache<id>" store, which keeps the feed's item XML. Most commands respond by starting a
 * fresh FeedLoader in another mode and storing it in the midlet's castLoader, so network and
 * storage work runs on a new thread rather than inside the listener.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * As a Thread, each loader is started once. The platform then calls commandAction for the screens
 * this loader built, and commandAction reads the lists, maps and connection that run left in
 * fields.
 */
public final class FeedLoader extends Thread implements CommandListener {

    public YourFeeds midlet = null;
    
    /**
     * Chooses the task in run: GETCASTS, GETCAST, ADDFEED, ADDOPML or SEARCHFEEDS. Any other value
     * leaves only the progress screen on display.
     */
    public String mode;
    /**
     * The feed URL for GETCAST, the feed or OPML URL for ADDFEED and ADDOPML, and the search term
     * for SEARCHFEEDS. Loaders started in GETCASTS mode get null.
     */
    public String argument;
    /**
     * Sent to the search service as p. Next Page starts a new loader with this value plus one.
     */
    public int page = 0;
    /**
     * True when the URL came from the on-screen form. It is sent to the service as typein, and
     * error screens then offer formBackCommand, which returns to that form, instead of reloading
     * the subscriptions.
     */
    public boolean typedIn = false;
    
    /**
     * A lower priority number is placed more prominently.
     */
    public Command selectItemCommand = new Command("Select", Command.OK, 1);
    /**
     * commandAction tells commands apart by object identity, not by label, so the two Select
     * commands here lead to different actions.
     */
    public Command selectFeedCommand = new Command("Select", Command.OK, 1);
    public Command addFeedCommand = new Command("Add Feed", Command.OK, 1);
    public Command addOpmlCommand = new Command("Add OPML", Command.OK, 1);
    public Command searchFeedCommand = new Command("Search Feed", Command.OK, 1);
    public Command searchCommand = new Command("Search", Command.OK, 1);
    
    public Command addResultCommand = new Command("Add Feed", Command.OK, 1); // feed result
    public Command nextPageCommand = new Command("Next Page", Command.OK, 1); // feed result
    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command addOpmlOkCommand = new Command("Add OPML", Command.OK, 1);
    public Command deleteCommand = new Command("Delete", Command.OK, 3);
    /**
     * Same label as deleteCommand, but it is only added to the confirmation alert, and only this
     * one actually deletes.
     */
    public Command confirmDeleteCommand = new Command("Delete", Command.OK, 1);
    public Command playItemCommand = new Command("Play Item", Command.OK, 0);
    public Command downloadItemCommand = new Command("Download Item", Command.OK, 1);
    /**
     * The Back commands differ in effect: backCommand reloads the subscriptions, cancelCommand
     * first closes this loader's connection and reader, and itemBackCommand closes the item
     * holder's streams and returns to the podcast list.
     */
    public Command itemBackCommand = new Command("Back", Command.BACK, 0);
    public Command backCommand = new Command("Back", Command.BACK, 0);
    public Command cancelCommand = new Command("Back", Command.BACK, 0);
    public Command similarCommand = new Command("Similar", Command.OK, 2);
    public Command openLinkCommand = new Command("Open Link", Command.OK, 1);
    public Command formBackCommand = new Command("Back", Command.BACK, 0);
    public Command searchBackCommand = new Command("Back", Command.BACK, 0);
    public Command downloadPicCommand = new Command("Download Pic", Command.OK, 1);
    public Command playPicCommand = new Command("Play Pic", Command.OK, 1);
    public Command autoSyncCommand = new Command("Auto-Sync", Command.OK, 1);
    public Command exitCommand = new Command("Exit", Command.BACK, 0);

    public Form searchForm = null;
    public Form pageForm;
    /**
     * Shared by the add-feed, add-OPML and search forms. Whichever form was built last owns it,
     * and okCommand, addOpmlOkCommand and searchCommand read its text.
     */
    public TextField inputField;

    public Gauge progressGauge;

    /**
     * Kept in a field so the cancel and item-back commands, running in commandAction, can close
     * the stream this thread is reading.
     */
    public HttpConnection connection;
    
    public InputStreamReader reader;
    
    public List subscriptionList;
    
    /**
     * Keys are list positions as decimal strings ("0", "1", ...). List positions run without gaps,
     * while record ids can have gaps after deletes.
     */
    public Hashtable feedUrls; // feed URLs by list index
    /**
     * The "rss" record id of the subscription at the same list position. Confirm delete uses it to
     * remove the right record.
     */
    public Hashtable recordIds; // record ids
    
    public List resultList;
    /**
     * Keyed by result position as a string, parallel to resultList. Values are FieldPair results,
     * which are added as feeds, or TaggedPair results, whose value is opened in the browser.
     */
    public Hashtable results; // result items
    
    /**
     * Keys made by makeKey from titles already placed in items. They drop duplicates across the
     * cached and downloaded items of one feed.
     */
    public Hashtable seenTitles = null; // seen titles
    /**
     * Holds items in the order they were found, cached ones first. podcastList shows them
     * reversed.
     */
    public Vector items;
    /**
     * Maps a feed URL to its RSIDS record id as a string. loadStoreIds fills it at the start of
     * every run.
     */
    public Hashtable storeIds = null; // feed store ids
    public List podcastList;
    public Form progressForm = null;
    
    public InputStreamReader fallbackReader = null;
    
    public ItemHolder itemHolder = null;
    
    /**
     * Only stores the arguments. All screens are built later in run. results is created here
     * because searchFeeds fills it and addResultCommand reads it on the same loader.
     */
    public FeedLoader(YourFeeds midlet, String mode, String argument, int page, boolean typedIn) {
        this.results = new Hashtable();
        this.midlet = midlet;
        this.mode = mode;
        this.argument = argument;
        this.page = page;
        this.typedIn = typedIn;
    }
    
    /**
     * Puts up the busy screen, with its cancel command, before any slow work, so the user can
     * leave while the network or store is busy.
     */
    public final void run() {
        this.progressForm = new Form("Channels");
        // Non-interactive gauge with an indefinite range in continuous-running mode, i.e. a busy
        // indicator. Its label is reused to show counts.
        this.progressGauge = new Gauge("Please Wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        this.progressForm.append(this.progressGauge);
        this.progressForm.addCommand(this.cancelCommand);
        this.progressForm.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(this.progressForm);
        // Done for every mode, because loading, caching and deleting a feed's cache all look up
        // storeIds.
        loadStoreIds();
        if (this.mode.equals("GETCASTS")) {
            // Runs before the listing so that a first launch, with no "rss" store yet, already
            // shows the default subscription.
            seedDefaultFeeds();
            loadSubscriptions();
        } else if (this.mode.equals("GETCAST")) {
            loadPodcasts();
        } else if (this.mode.equals("ADDFEED")) {
            addFeed();
        } else if (this.mode.equals("ADDOPML")) {
            addOpml();
        } else if (this.mode.equals("SEARCHFEEDS")) {
            searchFeeds();
        }
    }
    
    /**
     * Reads the service reply one character at a time and builds lines itself. The first line is a
     * header. Each later line is one result, until a line holding only a dot. An exception
     * anywhere is only printed, and then the progress screen stays up.
     */
    private void searchFeeds() {
        int count = 0;
        try {
            // The search term is URL-encoded, and page is sent as p.
            this.connection = (HttpConnection) Connector.open("http://www.feeds.example:20009/servlet/FeedServ?type=searchfeeds&q=" + UrlEncoder.encode(this.argument) + "&p=" + this.page, Connector.READ);
            try {
                // Falls back to the platform's default encoding if a UTF-8 reader cannot be made.
                // The close is wrapped because reader may still be null at that point.
                this.reader = new InputStreamReader(this.connection.openInputStream(), "UTF-8");
            } catch (Exception e) {
                try {
                    this.reader.close();
                } catch (Exception ex) {
                }
                this.reader = new InputStreamReader(this.connection.openInputStream());
            }
            this.connection.getResponseCode();
            String responseLine = "";
            boolean headerRead = false;
            int ch = 0;
            Form form = null;
            boolean failed = false;
            while((ch = this.reader.read()) != -1) {
                // the first line is either an error ("!...") or "<title>:<query>"
                if(ch == '\n' && !headerRead) {
                    responseLine = responseLine.replace('\r', ' ').trim();
                    // An error header such as "!No results" shows "No results" in an Error form.
                    // failed then makes every later line be ignored.
                    if(responseLine.startsWith("!")) {
                        form = new Form("Error");
                        form.append(responseLine.substring(1));
                        failed = true;
                        headerRead = true;
                    }
                    if(!failed) {
                        try {
                            // Splits at the first colon only. For "Results:a:b", the title is
                            // "Results", the query is "a:b", and the list is titled Results for
                            // "a:b". A header with no colon throws here, so headerRead stays
                            // false.
                            String title = responseLine.substring(0, responseLine.indexOf(":"));
                            String query = responseLine.substring(responseLine.indexOf(":") + 1, responseLine.length());
                            query = title + " for \"" + query + "\"";
                            this.resultList = new List(query, List.IMPLICIT);
                            this.resultList.setFitPolicy(List.TEXT_WRAP_ON);
                            headerRead = true;
                            responseLine = "";
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                } else if(ch != '\n') responseLine = responseLine + (char) ch;
                else {
                    responseLine = responseLine.replace('\r', ' ').trim();
                    // A line holding only a dot ends the reply, even if more data follows.
                    if(responseLine.equals(".")) break;
                    if(!failed) {
                        // Lines starting with this prefix are parsed as TaggedPair. Their key is
                        // shown in the list, and selecting one opens its value in the browser
                        // instead of adding a feed.
                        if(responseLine.startsWith("iADVERTi")) {
                            try {
                                TaggedPair advert = new TaggedPair(responseLine);
                                // count only advances after both the parse and the append succeed,
                                // so the results keys stay equal to list positions.
                                this.results.put(count + "", advert);
                                this.resultList.append(advert.key, null);
                                count++;
                                responseLine = "";
                            } catch (Exception exb) {
                                exb.printStackTrace();
                            }
                        } else {
                            try {
                                FieldPair result = new FieldPair(responseLine);
                                this.results.put(count + "", result);
                                this.resultList.append(result.key, null);
                                count++;
                                responseLine = "";
                            } catch (Exception exb) {
                                exb.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Selecting a result triggers addResultCommand. Next Page and Back are extra commands,
            // and Back opens a fresh search form.
            if(!failed) {
                this.resultList.addCommand(this.searchBackCommand);
                this.resultList.addCommand(this.nextPageCommand);
                this.resultList.setSelectCommand(this.addResultCommand);
                this.resultList.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(this.resultList);
            } else {
                form.addCommand(this.searchBackCommand);
                form.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(form);
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Each close is wrapped on its own, since either field may still be null when an early
        // step failed.
        try {
            this.connection.close();
        } catch (Exception ex) {
        }
        try {
            this.reader.close();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Filled by the static block at the end of the class. Static initializers run in text order,
     * so this array exists before that block writes to it.
     */
    private static char[] base64Chars = new char[64];
    /**
     * Reverse lookup for the first 128 character codes. Entries are -1 except for alphabet
     * characters, which map to their 6-bit value.
     */
    private static byte[] base64Values;
    
    /**
     * Copies every cached item XML of one feed into items, skipping titles already in seenTitles;
     * loadPodcasts resets seenTitles just before calling this. The title comes from the first
     * <title up to the first </title. A record missing either tag throws, and only that record is
     * skipped.
     */
    private void loadCachedItems(Vector items, String feedUrl) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("rsscache" + this.storeIds.get(feedUrl), true);
            enumeration = store.enumerateRecords(null, null, false);
            // Calls nextRecordId numRecords times. Since no comparator is given, the order of
            // cached items is not defined.
            for (int i = 0; i < enumeration.numRecords(); i++) {
                try {
                    String xml = new String(store.getRecord(enumeration.nextRecordId()));
                    String titleTag = xml.substring(xml.indexOf("<title"), xml.indexOf("</title"));
                    FeedItem item = new FeedItem();
                    String title = FeedItem.extractText(titleTag).elementAt(0).toString();
                    item.xml = xml;
                    item.fields.put("orig", feedUrl);
                    item.fields.put("title", title);
                    // Marks the item as type 1 when its XML holds an entry tag, the same rule
                    // loadPodcasts uses for a whole feed.
                    if (xml.indexOf("<entry") == -1)
                        item.type = 0;
                    else
                        item.type = 1;
                    // A title seen before is dropped, so two cached records with the same title
                    // appear only once.
                    if (this.seenTitles.get(makeKey(title)) == null) {
                        items.addElement(item);
                        this.progressGauge.setLabel(items.size() + " Stored");
                        this.seenTitles.put(makeKey(title), "o");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Both cleanups are wrapped because opening the store can fail and leave these null.
        try {
            enumeration.destroy();
        } catch (Exception ex) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Shows one feed's items: first the cached ones, then any downloaded item whose title has not
     * been seen, and each of those is also written to the cache. The argument is the feed URL, and
     * the list title is the feed's first title element.
     */
    private void loadPodcasts() {
        this.seenTitles = new Hashtable();
        this.items = new Vector();
        this.podcastList = new List("Podcasts", List.IMPLICIT);
        this.podcastList.setFitPolicy(List.TEXT_WRAP_ON);
        try {
            this.progressForm.setTitle("Retrieving");
            // The cache is read first, so a downloaded item with a cached title is neither listed
            // twice nor stored again.
            loadCachedItems(this.items, this.argument);
            this.progressForm.setTitle("Downloading");
            this.progressGauge.setLabel("Checking New");
            // The whole response is read into memory in 1024-character chunks before any parsing
            // starts.
            char[] chunk = new char[1024];
            StringBuffer content = new StringBuffer();
            this.connection = YourFeeds.openConnection(this.argument);
            try {
                this.reader = new InputStreamReader(this.connection.openInputStream(), "UTF-8");
            } catch (Exception e) {
                try {
                    this.reader.close();
                } catch (Exception eb) {
                }
                this.reader = new InputStreamReader(this.connection.openInputStream());
            }
            int read = 0;
            while ((read = this.reader.read(chunk, 0, chunk.length)) != -1)
                content.append(chunk, 0, read);
            try {
                this.reader.close();
            } catch (Exception ex) {
            }
            int newCount = 0;
            String feed = content.toString();
            String startTag = "<item";
            String endTag = "</item>";
            boolean atom = false;
            // One entry tag anywhere switches the whole feed to entry and /entry delimiters, and
            // every item gets type 1.
            if (feed.indexOf("<entry") != -1) {
                startTag = "<entry";
                endTag = "</entry>";
                atom = true;
            }
            // Takes the text after the first ">" that follows "<title", up to the first
            // "</title>". For <title type="x">A &amp; B</title>, this gives "A &amp; B" before
            // unescaping.
            String feedTitle = feed.substring(feed.indexOf(">", feed.indexOf("<title")) + 1, feed.indexOf("</title>"));
            feedTitle = StringUtil.unescapeXml(feedTitle);
            feedTitle = StringUtil.collapseSpaces(feedTitle);
            int startFrom = 0;
            int endFrom = 0;
            int start = 0;
            int end = 0;
            // start and end are searched from separate positions, so each tag type resumes past
            // its own previous match.
            while (start > -1) {
                try {
                    start = feed.indexOf(startTag, startFrom);
                    end = feed.indexOf(endTag, endFrom);
                    // The item XML runs from its start tag up to, but not including, the end tag.
                    // Newlines become spaces.
                    String itemXml = feed.substring(start, end);
                    itemXml = itemXml.replace('\n', ' ');
                    // Moves each search position past the match just used, so the next indexOf
                    // finds the following item.
                    startFrom = start + 5;
                    endFrom = end + 7;
                    String titleTag = itemXml.substring(itemXml.indexOf("<title"), itemXml.indexOf("</title"));
                    FeedItem item = new FeedItem();
                    String title = FeedItem.extractText(titleTag).elementAt(0).toString();
                    // An empty title is replaced, so both the list row and the dedupe key have
                    // text.
                    if (title.length() == 0)
                        title = "No title";
                    item.xml = itemXml;
                    item.type = atom ? 1 : 0;
                    item.fields.put("orig", this.argument);
                    item.fields.put("title", title);
                    // Only items with an unseen title are added, cached and counted. The gauge
                    // label shows how many are new.
                    if (this.seenTitles.get(makeKey(title)) == null) {
                        this.items.addElement(item);
                        storeFeedItem(itemXml, this.argument);
                        newCount++;
                        this.progressGauge.setLabel(newCount + " New");
                        this.seenTitles.put(makeKey(title), "o");
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    break;
                }
            }
            // With no cached or new items, a form with the feed title and a cancel command is
            // shown instead of an empty list.
            if (this.items.size() == 0) {
                Form emptyForm = new Form(feedTitle);
                emptyForm.append("No podcasts");
                emptyForm.addCommand(this.cancelCommand);
                emptyForm.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(emptyForm);
            } else {
                this.podcastList = new List(feedTitle, List.IMPLICIT);
                // The list runs backwards through items, so the last item found comes first. With
                // 3 items, rows 0, 1 and 2 show elements 2, 1 and 0, and commandAction maps row i
                // back to items.size() - i - 1.
                for (int i = this.items.size() - 1; i >= 0; i--) {
                    FeedItem item = (FeedItem) this.items.elementAt(i);
                    String title = item.fields.get("title").toString();
                    title = ItemHolder.displayName(title);
                    this.podcastList.append(title, null);
                }
                this.podcastList.setSelectCommand(this.selectItemCommand);
                this.podcastList.addCommand(this.backCommand);
                this.podcastList.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(this.podcastList);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Runs on success and on failure. Each close is wrapped because these fields may be null
        // or already closed.
        try {
            this.connection.close();
        } catch (Exception ex) {
        }
        try {
            this.reader.close();
        } catch (Exception ex) {
        }
        try {
            this.fallbackReader.close();
        } catch (Exception ex) {
        }
    }
    
    // Base64 of the title, used as a key for items already seen
    private static String makeKey(String text) {
        // Uses the platform default encoding. For "ab" the Base64 is "YWI=", so the key is "YWI_",
        // which avoids '=' in keys.
        byte[] bytes = text.getBytes();
        String key = new String(base64Encode(bytes, bytes.length));
        key = key.replace('=', '_');
        key = key.replace('\r', '_');
        key = key.replace('\n', '_');
        return key;
    }

    /**
     * Encodes each group of three bytes as four alphabet characters. Missing bytes in the last
     * group count as zero, and the output positions past dataChars become '='.
     */
    private static char[] base64Encode(byte[] data, int length) {
        // The number of characters that carry data, that is length*4/3 rounded up. For 1 byte this
        // gives 2, for 2 bytes 3, for 3 bytes 4.
        int dataChars = (length * 4 + 2) / 3;
        // The output length is rounded up to a multiple of 4. For 1 or 2 bytes it is 4, so 1 byte
        // ends in "==" and 2 bytes end in "=".
        char[] out = new char[(length + 2) / 3 * 4];
        int outPos = 0;
        int inPos = 0;
        while (inPos < length) {
            int b0 = data[inPos++] & 0xff;
            int b1 = inPos < length ? data[inPos++] & 0xff : 0;
            int b2 = inPos < length ? data[inPos++] & 0xff : 0;
            // Splits 24 bits into four 6-bit values: the top 6 bits of b0, then its low 2 bits
            // with the top 4 of b1, then the low 4 of b1 with the top 2 of b2, then the low 6 of
            // b2.
            int c0 = b0 >>> 2;
            b0 = (b0 & 0x3) << 4 | b1 >>> 4;
            b1 = (b1 & 0xf) << 2 | b2 >>> 6;
            b2 &= 0x3f;
            out[outPos++] = base64Chars[c0];
            out[outPos++] = base64Chars[b0];
            // outPos is 2 here. With dataChars 2 (one input byte) this becomes '='; with 3 or more
            // it is a data character.
            out[outPos] = outPos < dataChars ? base64Chars[b1] : '=';
            outPos++;
            out[outPos] = outPos < dataChars ? base64Chars[b2] : '=';
            outPos++;
        }
        return out;
    }
    
    /**
     * Adds the feed URL to RSIDS, and the new record id becomes the suffix of that feed's cache
     * store name. Returns -1, and leaves storeIds unchanged, when adding fails.
     */
    private int registerFeedStore(String feedUrl) {
        int id = -1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RSIDS", true);
            byte[] bytes = feedUrl.getBytes();
            id = store.addRecord(bytes, 0, bytes.length);
            this.storeIds.put(feedUrl, id + "");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return id;
    }
    
    private void storeFeedItem(String itemXml, String feedUrl) {
        // The first item stored for a feed registers it. Later items, and later runs through
        // loadStoreIds, then find the same cache store.
        if (this.storeIds.get(feedUrl) == null)
            registerFeedStore(feedUrl);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rsscache" + this.storeIds.get(feedUrl), true);
            byte[] bytes = itemXml.getBytes();
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
     
    /**
     * Rebuilds storeIds from every RSIDS record, using the record bytes as the URL and the record
     * id as the value. A record that cannot be read is skipped quietly.
     */
    private void loadStoreIds() {
        this.storeIds = new Hashtable();
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("RSIDS", true);
            enumeration = store.enumerateRecords(null, null, false);
            for (int i = 0; i < enumeration.numRecords(); i++) {
                try {
                    int recordId = enumeration.nextRecordId();
                    byte[] record = store.getRecord(recordId);
                    String feedUrl = new String(record);
                    this.storeIds.put(feedUrl, recordId + "");
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            enumeration.destroy();
        } catch (Exception ex) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Lists every "rss" record by name with the midlet's icon and fills feedUrls and recordIds
     * under the same list position. Then it adds the commands and shows the list.
     */
    private void loadSubscriptions() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        this.subscriptionList = new List("Subscriptions", List.IMPLICIT);
        this.feedUrls = new Hashtable();
        this.recordIds = new Hashtable();
        int index = 0;
        try {
            store = RecordStore.openRecordStore("rss", true);
            enumeration = store.enumerateRecords(null, null, false);
            for (int i = 0; i < enumeration.numRecords(); i++) {
                try {
                    int recordId = enumeration.nextRecordId();
                    byte[] record = store.getRecord(recordId);
                    // records are "<url> <name>"
                    String entry = new String(record);
                    String feedUrl = entry.substring(0, entry.indexOf(" "));
                    String name = entry.substring(entry.indexOf(" ") + 1, entry.length());
                    this.subscriptionList.append(name, this.midlet.rssIcon);
                    this.feedUrls.put(index + "", feedUrl);
                    this.recordIds.put(index + "", recordId + "");
                    index++;
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            enumeration.destroy();
        } catch (Exception ex) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // Select and Delete act on the selected row, so they are only added when at least one
        // subscription was read.
        if (this.feedUrls.size() > 0) {
            this.subscriptionList.setSelectCommand(this.selectFeedCommand);
            this.subscriptionList.addCommand(this.deleteCommand);
        }
        this.subscriptionList.addCommand(this.searchFeedCommand);
        this.subscriptionList.addCommand(this.addFeedCommand);
        this.subscriptionList.addCommand(this.addOpmlCommand);
        this.subscriptionList.addCommand(this.exitCommand);
        this.subscriptionList.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(this.subscriptionList);
    }

    /**
     * Opening "rss" without create throws when the store does not exist. Only in that case is the
     * store created with the default record, so a user who deleted every subscription does not get
     * it back.
     */
    private static void seedDefaultFeeds() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rss", false);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            try {
                store = RecordStore.openRecordStore("rss", true);
                // Uses the same "<url> <name>" form that loadSubscriptions splits at the first
                // space.
                String[] defaults = { "http://www.feeds.example/pads/_YourChannels.rss YourChannels News" };
                for (int i = 0; i < defaults.length; i++) {
                    byte[] bytes = defaults[i].getBytes();
                    store.addRecord(bytes, 0, bytes.length);
                }
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Asks the service to check the URL in argument and stores the "<url> <name>" it returns as a
     * new subscription. Then it shows a confirmation screen or an error screen.
     */
    private void addFeed() {
        String url = "http://www.feeds.example:20009/servlet/FeedServ?type=addclientpod&podurl=" + UrlEncoder.encode(this.argument) + "&typein=" + this.typedIn;
        try {
            this.connection = (HttpConnection) Connector.open(url);
            try {
                this.reader = new InputStreamReader(this.connection.openInputStream(), "UTF-8");
            } catch (Exception e) {
                try {
                    this.reader.close();
                } catch (Exception ex) {
                }
                this.reader = new InputStreamReader(this.connection.openInputStream());
            }
            char[] chunk = new char[1024];
            int read = 0;
            StringBuffer response = new StringBuffer();
            while ((read = this.reader.read(chunk, 0, chunk.length)) != -1)
                response.append(chunk, 0, read);
            try {
                this.connection.close();
            } catch (Exception ex) {
            }
            try {
                this.reader.close();
            } catch (Exception ex) {
            }
            this.progressGauge.setLabel("Read Response");
            // response is "<url> <name>", or "!<message> ..." on error
            String name = response.toString();
            String feedUrl = name.substring(0, name.indexOf(" "));
            name = name.substring(name.indexOf(" "), name.length());
            name = name.replace('\r', ' ');
            name = name.replace('\n', ' ');
            name = name.trim();
            // The record is only written when the first word does not start with "!".
            if (name != null && !feedUrl.startsWith("!")) {
                RecordStore store = null;
                try {
                    store = RecordStore.openRecordStore("rss", true);
                    // Rebuilt from the parsed parts, so the stored record has exactly one space
                    // after the URL, whatever spacing the reply had.
                    byte[] bytes = (feedUrl + " " + name).getBytes();
                    store.addRecord(bytes, 0, bytes.length);
                } catch (Exception e) {
                    Form errorForm = new Form("Error");
                    errorForm.append("There was an error trying to store the feed.\n" + e + " for " + this.argument);
                    errorForm.addCommand(this.backCommand);
                    errorForm.setCommandListener(this);
                    Display.getDisplay(this.midlet).setCurrent(errorForm);
                    e.printStackTrace();
                    try {
                        store.closeRecordStore();
                    } catch (Exception ex) {
                    }
                    return;
                }
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
                Form doneForm = new Form("Feed Added");
                doneForm.append(name + " has been added");
                doneForm.addCommand(this.backCommand);
                doneForm.setCommandListener(this);
                // The Back command on this form starts a GETCASTS loader, so the new feed appears
                // in the refreshed list.
                Display.getDisplay(this.midlet).setCurrent(doneForm);
            } else {
                Form errorForm = new Form("Error");
                errorForm.append(feedUrl.substring(1) + " " + name);
                if (this.typedIn) errorForm.addCommand(this.formBackCommand);
                else errorForm.addCommand(this.backCommand);
                errorForm.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(errorForm);
            }
        } catch (Exception e) {
            try {
                this.connection.close();
            } catch (Exception ex) {
            }
            try {
                this.reader.close();
            } catch (Exception ex) {
            }
            e.printStackTrace();
            Form errorForm = new Form("Error");
            errorForm.append("There was an error trying to add the feed.\n" + e + " for " + this.argument);
            if (this.typedIn) errorForm.addCommand(this.formBackCommand);
            else errorForm.addCommand(this.backCommand);
            errorForm.setCommandListener(this);
            Display.getDisplay(this.midlet).setCurrent(errorForm);
        }
    }
    
    /**
     * Sends the OPML URL to the service, which replies with an error starting with "!" or one
     * "<url> <name>" line per feed. Each line is stored as its own subscription record.
     */
    private void addOpml() {
        String url = "http://www.feeds.example:20009/servlet/FeedServ?type=addclientOPML&OPMLurl=" + UrlEncoder.encode(this.argument) + "&typein=" + this.typedIn;
        Form form = null;
        Vector lines;
        try {
            this.connection = (HttpConnection) Connector.open(url);
            try {
                this.reader = new InputStreamReader(this.connection.openInputStream(), "UTF-8");
            } catch (Exception e) {
                try {
                    this.reader.close();
                } catch (Exception ex) {
                }
                this.reader = new InputStreamReader(this.connection.openInputStream());
            }
            char[] chunk = new char[1024];
            int read = 0;
            StringBuffer response = new StringBuffer();
            while ((read = this.reader.read(chunk, 0, chunk.length)) != -1)
                response.append(chunk, 0, read);
            try {
                this.connection.close();
            } catch (Exception ex) {
            }
            try {
                this.reader.close();
            } catch (Exception ex) {
            }
            this.progressGauge.setLabel("Read Response");
            String body = response.toString();
            // Writes the raw reply to standard output.
            System.out.print("GOT [" + body + "]");
            if (body.startsWith("!")) {
                form = new Form("Error");
                form.append(body.substring(1));
                if (this.typedIn) form.addCommand(this.formBackCommand);
                else form.addCommand(this.backCommand);
                form.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(form);
                return;
            }
            StringBuffer line = new StringBuffer();
            lines = new Vector();
            // A line ends at each newline and is trimmed. Text after the last newline is not
            // collected, so it is neither stored nor counted.
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '\n') {
                    String entry = line.toString();
                    entry = entry.replace('\r', ' ').trim();
                    lines.addElement(entry);
                    line = new StringBuffer();
                } else line.append(c);
            }
            // Lines are stored as they are, without checking their format. A failure part-way
            // leaves the earlier lines stored and shows the error form.
            RecordStore store = null;
            String entry = null;
            try {
                store = RecordStore.openRecordStore("rss", true);
                for (int i = 0; i < lines.size(); i++) {
                    entry = (String) lines.elementAt(i);
                    byte[] bytes = entry.getBytes();
                    store.addRecord(bytes, 0, bytes.length);
                }
            } catch (Throwable storeError) {
                form = new Form("Error");
                form.append("There was an error trying to store the feeds.\n" + storeError + " for " + this.argument);
                form.addCommand(this.backCommand);
                form.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(form);
                storeError.printStackTrace();
                try {
                    store.closeRecordStore();
                } catch (Throwable closeError) {
                }
                return;
            }
            try {
                store.closeRecordStore();
            } catch (Throwable closeError) {
            }
        } catch (Exception error) {
            form = new Form("Error");
            form.append("Error adding OPML: " + error.getMessage());
            if (this.typedIn) form.addCommand(this.formBackCommand);
            else form.addCommand(this.backCommand);
            form.setCommandListener(this);
            Display.getDisplay(this.midlet).setCurrent(form);
            return;
        }
        // lines is always assigned here, because every path that skips its assignment returns
        // earlier. The count is how many lines were read.
        form = new Form("Feeds Added");
        form.append(lines.size() + " feeds have been added");
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(form);
    }
    
    /**
     * Runs when the platform reports a command on a screen this loader set up. Commands that reach
     * the network or storage start a new FeedLoader, while browser requests and screen switches
     * happen here directly.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
        } else if (command == this.downloadPicCommand || command == this.playPicCommand) {
            // Looks up the LinkEntry stored in the item holder under its list's selected position
            // as a string.
            LinkEntry link = (LinkEntry) this.itemHolder.links.get(this.itemHolder.itemList.getSelectedIndex() + "");
            try {
                this.midlet.platformRequest(link.url);
            } catch (Throwable t) {
                return;
            }
        } else if (command == this.openLinkCommand) {
            // The list rows are reversed against items, so row i is element items.size() - i - 1.
            // With 4 items, row 0 is element 3.
            FeedItem item = (FeedItem) this.items.elementAt(this.items.size() - this.podcastList.getSelectedIndex() - 1);
            try {
                this.midlet.platformRequest(item.fields.get("link") + "");
            } catch (Exception e) {
                Alert alert = new Alert("Error", "Browser could not be loaded for " + item.fields.get("link"), null, null);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(this.midlet).setCurrent(alert);
                return;
            }
        } else if (command == this.formBackCommand) {
            // Returns to the add form kept in the midlet, with the text the user typed still in
            // place.
            Display.getDisplay(this.midlet).setCurrent(this.midlet.form);
        } else if (command == this.selectItemCommand) {
            // Item details load on their own thread. itemHolder is kept so itemBackCommand can
            // close its streams.
            this.itemHolder = new ItemHolder(this);
            this.itemHolder.start();
        } else if (command == this.searchBackCommand) {
            showSearchForm();
        } else if (command == this.similarCommand) {
            // nothing to do
        } else if (command == this.cancelCommand) {
            // Closes this loader's streams before leaving for the subscription list.
            try {
                this.connection.close();
            } catch (Exception ex) {
            }
            try {
                this.reader.close();
            } catch (Exception ex) {
            }
            this.midlet.castLoader = new FeedLoader(this.midlet, "GETCASTS", null, 0, false);
            this.midlet.castLoader.start();
        } else if (command == this.playItemCommand || command == this.downloadItemCommand) {
            FeedItem item = (FeedItem) this.items.elementAt(this.items.size() - this.podcastList.getSelectedIndex() - 1);
            // The enclosure field is a Hashtable of attributes. Type 0 items read its url, and
            // type 1 items read its href.
            Hashtable enclosure = (Hashtable) item.fields.get("enclosure");
            String url;
            if (item.type == 0) {
                url = enclosure.get("url") + "";
            } else url = enclosure.get("href") + "";
            try {
                this.midlet.platformRequest(StringUtil.unescapeXml(url));
            } catch (Throwable t) {
                return;
            }
        } else if (command == this.selectFeedCommand) {
            // Passes the URL stored for the selected row, so the new loader opens that feed in
            // GETCAST mode.
            this.midlet.castLoader = new FeedLoader(this.midlet, "GETCAST", this.feedUrls.get(this.subscriptionList.getSelectedIndex() + "") + "", 0, false);
            this.midlet.castLoader.start();
        } else if (command == this.itemBackCommand) {
            // The holder's reader is closed only when its connection is set. The holder is then
            // dropped, and this loader's own streams are closed too.
            if (this.itemHolder != null) {
                if (this.itemHolder.connection != null) {
                    try {
                        this.itemHolder.reader.close();
                    } catch (Exception ex) {
                    }
                    try {
                        this.itemHolder.connection.close();
                    } catch (Exception ex) {
                    }
                }
                this.itemHolder = null;
            }
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception ex) {
                }
            }
            if (this.reader != null) {
                try {
                    this.reader.close();
                } catch (Exception ex) {
                }
            }
            Display.getDisplay(this.midlet).setCurrent(this.podcastList);
        } else if (command == this.addFeedCommand) {
            // The form is stored in the midlet so that formBackCommand, from an error screen, can
            // show it again.
            this.midlet.form = new Form("Add Feed");
            this.midlet.form.append("Enter the URL of the feed to add");
            this.inputField = new TextField("Feed URL", "http://", 1000, TextField.ANY);
            this.midlet.form.append(this.inputField);
            this.midlet.form.addCommand(this.okCommand);
            this.midlet.form.addCommand(this.backCommand);
            this.midlet.form.setCommandListener(this);
            Display.getDisplay(this.midlet).setCurrent(this.midlet.form);
        } else if (command == this.addOpmlCommand) {
            this.midlet.form = new Form("Add OPML");
            this.midlet.form.append("Enter the URL of the OPML to add");
            this.inputField = new TextField("OPML URL", "http://", 1000, TextField.ANY);
            this.midlet.form.append(this.inputField);
            this.midlet.form.addCommand(this.addOpmlOkCommand);
            this.midlet.form.addCommand(this.backCommand);
            this.midlet.form.setCommandListener(this);
            Display.getDisplay(this.midlet).setCurrent(this.midlet.form);
        } else if (command == this.searchFeedCommand) {
            showSearchForm();
        } else if (command == this.searchCommand) {
            // A new search asks for p=1, and each Next Page asks for the following one.
            this.midlet.castLoader = new FeedLoader(this.midlet, "SEARCHFEEDS", this.inputField.getString(), 1, false);
            this.midlet.castLoader.start();
        } else if (command == this.okCommand) {
            this.midlet.castLoader = new FeedLoader(this.midlet, "ADDFEED", this.inputField.getString(), 0, true);
            this.midlet.castLoader.start();
        } else if (command == this.addOpmlOkCommand) {
            this.midlet.castLoader = new FeedLoader(this.midlet, "ADDOPML", this.inputField.getString(), 0, true);
            this.midlet.castLoader.start();
        } else if (command == this.nextPageCommand) {
            // The search term stays in argument, so the new loader asks for the same query. A
            // first search sends p=1, and Next Page then sends p=2.
            this.page++;
            this.midlet.castLoader = new FeedLoader(this.midlet, "SEARCHFEEDS", this.argument, this.page, false);
            this.midlet.castLoader.start();
        } else if (command == this.addResultCommand) {
            // Uses the same position string that searchFeeds used as the key. A position with no
            // stored result does nothing.
            Object result = this.results.get(this.resultList.getSelectedIndex() + "");
            if (result == null) return;
            if (result instanceof FieldPair) {
                this.midlet.castLoader = new FeedLoader(this.midlet, "ADDFEED", ((FieldPair) result).value, 0, false);
                this.midlet.castLoader.start();
            } else {
                try {
                    this.midlet.platformRequest(((TaggedPair) result).value);
                } catch (Exception e) {
                    final Alert alert = new Alert("Error", "Browser could not be loaded.", null, null);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(this.midlet).setCurrent(alert);
                    return;
                }
            }
        } else if (command == this.backCommand) {
            this.midlet.castLoader = new FeedLoader(this.midlet, "GETCASTS", null, 0, false);
            this.midlet.castLoader.start();
        } else if (command == this.deleteCommand) {
            Alert alert = new Alert("Confirm Delete", "Delete? Are you sure?", null, AlertType.WARNING);
            // The alert stays until a command is chosen.
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(this.backCommand);
            alert.addCommand(this.confirmDeleteCommand);
            alert.setCommandListener(this);
            Display.getDisplay(this.midlet).setCurrent(alert);
        } else if (command == this.confirmDeleteCommand) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("rss", true);
                // Deletes the subscription record at the selected row. If the feed has a cache
                // store, that whole store is deleted as well.
                store.deleteRecord(Integer.parseInt(this.recordIds.get(this.subscriptionList.getSelectedIndex() + "") + ""));
                String feedUrl = this.feedUrls.get(this.subscriptionList.getSelectedIndex() + "").toString();
                if (this.storeIds.get(feedUrl) != null) {
                    RecordStore.deleteRecordStore("rsscache" + this.storeIds.get(feedUrl));
                }
            } catch (Exception e) {
                final Alert alert = new Alert("Error", "Can't delete " + e, null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(this.midlet).setCurrent(alert);
                e.printStackTrace();
            }
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            // The list is reloaded even when deletion failed, so the rows match what is left in
            // the store.
            this.midlet.castLoader = new FeedLoader(this.midlet, "GETCASTS", null, 0, false);
            this.midlet.castLoader.start();
        }
    }
    
    /**
     * Builds a new search form each time, replacing inputField. Its Back command reloads the
     * subscriptions.
     */
    private void showSearchForm() {
        this.searchForm = new Form("Search Feeds");
        this.inputField = new TextField("Enter a term", "", 50, TextField.ANY);
        this.searchForm.append(this.inputField);
        this.searchForm.addCommand(this.searchCommand);
        this.searchForm.addCommand(this.backCommand);
        this.searchForm.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(this.searchForm);
    }
    
    static {
        // Fills the standard Base64 alphabet in order: uppercase letters, lowercase letters,
        // digits, then '+' and '/'. Each character's position is its 6-bit value.
        int index = 0;
        for (int c = 65; c <= 90; c++)
            base64Chars[index++] = (char) c;
        for (int c = 97; c <= 122; c++)
            base64Chars[index++] = (char) c;
        for (int c = 48; c <= 57; c++)
            base64Chars[index++] = (char) c;
        base64Chars[index++] = '+';
        base64Chars[index] = '/';
        base64Values = new byte[128];
        for (int i = 0; i < base64Values.length; i++)
            base64Values[i] = (byte) -1;
        // Builds the reverse map, so base64Values[base64Chars[i]] is i for every i from 0 to 63.
        for (int i = 0; i < 64; i++)
            base64Values[base64Chars[i]] = (byte) i;
    }
}
