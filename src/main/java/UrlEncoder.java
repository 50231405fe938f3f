import java.io.UnsupportedEncodingException;

/**
 * Form URL encoding (application/x-www-form-urlencoded) of a string's UTF-8 bytes. CLDC has no
 * java.net.URLEncoder.
 */
public final class UrlEncoder {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Letters, digits and "-_.*" stay, a space becomes '+', and every other byte becomes %XX.
     */
    public static String encode(String text) {

	byte[] bytes;
	try {
	    bytes = text.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    bytes = text.getBytes();
	}

	StringBuffer out = new StringBuffer();

	for (int i = 0; i < bytes.length; i++) {
	    int b = bytes[i] & 0xff;
	    if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) != -1) {
		out.append((char) b);
	    } else if (b == ' ') {
		out.append('+');
	    } else {
		out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
	    }
	}

	return out.toString();

    }

}
