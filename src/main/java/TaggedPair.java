/**
 * Key is the text between the first \0 and \1 characters; value is everything after the \1.
 */
public final class TaggedPair {
    
    public String key = "";
    public String value = "";
    
    // Constructor
    public TaggedPair(String pair) {
	
	this.key = pair.substring(pair.indexOf("\0")+1, pair.indexOf("\1"));
	this.value = pair.substring(pair.indexOf("\1")+1, pair.length());
	
    }
    
}
