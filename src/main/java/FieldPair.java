/**
 * Splits the string at its first \36 character: key is the text before it, value the text after.
 */
public final class FieldPair {
    
    public String key = "";
    public String value = "";
    
    // Constructor
    public FieldPair(String pair) {
        // Seperate key and value
	this.key = pair.substring(0, pair.indexOf("\36"));
	this.value = pair.substring(pair.indexOf("\36")+1, pair.length());
        
    }
    
}
