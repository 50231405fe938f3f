import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts YourFeeds in headless MicroEmulator, with its record stores in memory, and chooses the
 * commands of its screens as the phone's menu does.
 */
class Phone {

    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** The URLs the MIDlet has handed to the phone. */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        Message.addListener((level, title, text, error) -> {
            if (text != null && text.startsWith(REQUEST)) requests.add(text.substring(REQUEST.length()));
        });
    }

    final YourFeeds midlet;
    private Displayable chosenOn;
    private int requestsBefore;

    Phone() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "YourFeeds"});
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof YourFeeds) || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("YourFeeds did not start");
            Thread.sleep(100);
        }
        midlet = (YourFeeds) MIDletBridge.getCurrentMIDlet();
        waitFor("Subscriptions");
    }

    Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Chooses a command of the current screen's loader, which listens to that screen. */
    void choose(Function<FeedLoader, Command> command) {
        chosenOn = screen();
        requestsBefore = requests.size();
        midlet.castLoader.commandAction(command.apply(midlet.castLoader), chosenOn);
    }

    /** Waits for a screen with this title other than the one the last command was chosen on. */
    <T extends Displayable> T waitFor(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Displayable s = screen();
            if (s != null && s != chosenOn && title.equals(s.getTitle())) {
                @SuppressWarnings("unchecked") T found = (T) s;
                return found;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no screen \"" + title + "\"; showing " + (s == null ? null : s.getTitle()));
            Thread.sleep(100);
        }
    }

    /** Waits for the URL that the last command chosen handed to the phone. */
    String request() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (requests.size() == requestsBefore) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no URL was handed to the phone");
            Thread.sleep(50);
        }
        return requests.get(requestsBefore);
    }

    /** The sorted labels of the commands that the screen's menu offers, its select command included. */
    static List<String> commands(Displayable screen) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<String> labels = new ArrayList<>();
        for (Object c : (Vector<?>) getCommands.invoke(screen)) labels.add(((Command) c).getLabel());
        if (screen instanceof javax.microedition.lcdui.List) {
            Field select = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            Command c = (Command) select.get(screen);
            if (c != null && c != javax.microedition.lcdui.List.SELECT_COMMAND) labels.add(c.getLabel());
        }
        Collections.sort(labels);
        return labels;
    }

    static String[] entries(javax.microedition.lcdui.List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) entries[i] = list.getString(i);
        return entries;
    }

    /** The entries sorted: lists built from a record store follow its order, which MIDP leaves open. */
    static String[] sorted(javax.microedition.lcdui.List list) {
        String[] entries = entries(list);
        Arrays.sort(entries);
        return entries;
    }

    static void select(javax.microedition.lcdui.List list, String entry) {
        int i = Arrays.asList(entries(list)).indexOf(entry);
        if (i == -1) throw new AssertionError(entry + " is not listed");
        list.setSelectedIndex(i, true);
    }

    /** The text of a form's string items, one line each. */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText()).append('\n');
        }
        return text.toString();
    }
}
