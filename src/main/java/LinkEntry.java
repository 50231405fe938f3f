/**
 * One picture of the item screen, kept in ItemHolder.links under its itemList index.
 */
public final class LinkEntry {

    public String url = "";

    // Constructor
    public LinkEntry(String url) {
	this.url = url;
    }

}
