import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside start-up check, which can't be had here. It keeps what it is given,
 * contacts nothing and reads nothing of the key; its answer is always that the check was refused.
 */
public final class StartupCheck {

    public MIDlet midlet;
    public int level;
    public String key;

    // Constructor
    public StartupCheck(MIDlet midlet, int level, String key) {
	this.midlet = midlet;
	this.level = level;
	this.key = key;
    }

    public String toString() {
	return "StartupCheck: refused (stand-in, no check service)";
    }

}
