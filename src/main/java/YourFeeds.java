/*
 * A MIDlet entry point builds its commands and icon, then on start launches a FeedLoader thread to
 * fetch the cast list while the host keeps control. It also supplies openConnection, a static
 * helper that follows HTTP redirects and hands the caller a fresh connection to the final address.
 * Of the commands, only exit is acted on in commandAction.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class YourFeeds extends MIDlet implements CommandListener {

    // Misc variables
    public Form form = null;
    public Image rssIcon = null;
    public FeedLoader castLoader;

    public int state = 1;

    // Commands
    public Command exitCommand;
    public Command selectCommand;

    public Command backCommand;
    public Command nextCommand;

    public YourFeeds() {

        try {
            // Load the rss icon
            rssIcon = Image.createImage("/rssi.png");
        } catch(Exception e) {
            // A missing or unreadable icon is only printed, leaving rssIcon null.
            e.printStackTrace();
        }

        // Initialize commands
        exitCommand = new Command("Exit", Command.EXIT, 0);
        selectCommand = new Command("Select", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 0);
        nextCommand = new Command("Next", Command.BACK, 0);

        // The display is made here, before a loader thread and the host both ask for it.
        Display disp = Display.getDisplay(this);

    }

    public void startApp() {

        StartupCheck s = new StartupCheck(this, 3, "0fnzgi6iz");
	System.out.println(s);

        // Load the cast list
        castLoader = new FeedLoader(this, "GETCASTS", null, 0, false);
        // startApp runs again each time the app resumes, and each run starts another loader
        // thread.
        castLoader.start();

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean un) {
    }

    public void commandAction(Command c, Displayable s) {

        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }

    }

    public static HttpConnection openConnection(String url) throws IOException {

        HttpConnection c = null;
        int redirectCount = 0;

        // Retry if we get a redirect
        while(true) {

            c = (HttpConnection)Connector.open(url);

            // Request properties must be set before getResponseCode sends the request; the value
            // adds the device platform name.
            c.setRequestProperty("User-Agent", "YourFeeds v1.0 (" + System.getProperty("microedition.platform") + ")");
            int responseCode = c.getResponseCode();

            if(responseCode==HttpConnection.HTTP_MOVED_TEMP ||
                responseCode==HttpConnection.HTTP_MOVED_PERM ||
                responseCode==HttpConnection.HTTP_TEMP_REDIRECT) {

                // The sixth redirect throws, so at most five Location hops are followed.
                if (++redirectCount==6) {
                    throw new IOException("Too many redirects:"+responseCode);
                }

                // It's a redirect, try it again
                url=c.getHeaderField("Location");

                System.out.println(responseCode+":"+url);

            } else if(responseCode==HttpConnection.HTTP_OK){
                // This connection has already been used to get a response, so it is closed and a
                // new, unsent one is opened on the final URL after a pause; that new connection
                // has no User-Agent unless the caller sets one.
                c.close();
                // Reopen the connection for the caller
                System.gc();
                try {
                    Thread.sleep(2000);
                } catch (Exception E) {

                }
                c = (HttpConnection)Connector.open(url);
                return c;
            } else {
                c.close();
                throw new IOException("Connection error:"+responseCode);

            }

            // Each redirect hop closes the old connection and waits two seconds before opening the
            // Location URL.
            c.close();
            System.gc();
            try {
                Thread.sleep(2000);
            } catch (Exception E) {

            }

            // Continue
        }
    }

}
