import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows one item on its own thread: the item selected in the loader's podcast list is parsed into
 * the loader's page form, and each of its pictures is fetched by an ImageLoader.
 */
public final class ItemHolder extends Thread {

    public FeedLoader loader;
    public Hashtable links = new Hashtable(); // LinkEntry by itemList index
    public ChoiceGroup itemList;
    public HttpConnection connection;
    public InputStreamReader reader;

    // Constructor
    public ItemHolder(FeedLoader loader) {
	this.loader = loader;
    }

    public final void run() {

	// The podcast list shows items in reverse, as in FeedLoader's Open Link.
	FeedItem item = (FeedItem) loader.items.elementAt(loader.items.size() - loader.podcastList.getSelectedIndex() - 1);
	item.parse();

	Form form = new Form(displayName(item.fields.get("title").toString()));
	loader.pageForm = form;

	if (item.fields.get("pubDate") != null) {
	    form.append(item.fields.get("pubDate") + "\n");
	}

	// The text comes from the first of these fields that parse stored
	String[] textFields = { "description", "content:encoded", "itunes:summary", "summary" };
	Vector text = new Vector();
	for (int i = 0; i < textFields.length && text.size() == 0; i++) {
	    if (item.fields.get(textFields[i]) != null) text = (Vector) item.fields.get(textFields[i]);
	}
	if (text.size() > 0) {
	    form.append(text.elementAt(0).toString());
	}

	// Elements after the text are picture URLs; Play Pic and Download Pic act on the one chosen
	// here.
	if (text.size() > 1) {
	    itemList = new ChoiceGroup("Pictures", ChoiceGroup.EXCLUSIVE);
	    for (int i = 1; i < text.size(); i++) {
		itemList.append("Picture " + i, null);
		links.put((i - 1) + "", new LinkEntry(text.elementAt(i).toString()));
	    }
	    form.append(itemList);
	}

	form.addCommand(loader.itemBackCommand);
	if (item.fields.get("link") != null) form.addCommand(loader.openLinkCommand);
	if (item.fields.get("enclosure") != null) {
	    form.addCommand(loader.playItemCommand);
	    form.addCommand(loader.downloadItemCommand);
	}
	if (itemList != null) {
	    form.addCommand(loader.playPicCommand);
	    form.addCommand(loader.downloadPicCommand);
	}
	form.setCommandListener(loader);
	Display.getDisplay(loader.midlet).setCurrent(form);

	// Each picture gets a placeholder that its ImageLoader replaces. Back drops this holder, and
	// no further picture is fetched.
	for (int i = 1; i < text.size() && loader.itemHolder == this; i++) {
	    int position = form.append("Loading picture " + i) + 1;
	    try {
		connection = YourFeeds.openConnection(text.elementAt(i).toString());
		new ImageLoader(connection.openInputStream(), this, position, "Picture " + i).start();
	    } catch (Exception e) {
		e.printStackTrace();
		form.set(position - 1, new StringItem(null, "Couldn't get image"));
	    }
	}

    }

    /**
     * The title on one line, as the podcast list shows it.
     */
    public static String displayName(String title) {
	return StringUtil.collapseSpaces(title);
    }

}
