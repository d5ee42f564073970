import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class RedFaction extends MIDlet implements Runnable {
	//game canvas reference, null until the worker thread has built it
	static volatile GameCanvas game;

	//game already started?
	static boolean started;
	
	//game links enabled
	public static boolean gameLinkEnabled = false;

	//game link names
	public static String[] gameLinkNames = new String[5];
	
	//game link urls
	public static String[] gameLinkUrls = new String[5];
		
	// extern demo mode
	public static boolean demoMode = false;
	
	// extern demo url
	public static String demoUrl;
	
	//enable cheats
	public static boolean cheatsEnabled = false;

	//constructor
	public RedFaction() {

		//load application settings
		loadSettings();
	}

	//app started
	protected final void startApp() throws MIDletStateChangeException {

		//game paused/first start
		if (started) {
			if (game != null) game.setPaused(false);
		} else {
			started = true;
			// The canvas is built on its own thread so startApp returns without waiting for it.
			new Thread(this).start();
		}

	}

	//app paused
	protected final void pauseApp() {
		if (started && game != null) {
			game.setPaused(true);
		}
	}

	//app stopped
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (started && game != null) {
			game.quitGame();
		}
	}

	//create device and start main loop
	public final void run() {
		try {
			game = new GameCanvas(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//load application settings from jad
	public final void loadSettings() {

		//check game links enabled
		gameLinkEnabled = readAppProperty("GameLinkEnabled").equals("TRUE");
		System.out.println("GameLinkEnabled:" + gameLinkEnabled);

		//make sure game links enabled
		if(gameLinkEnabled == true) {
			
			//load game link names
			gameLinkNames[0]  = readAppProperty("GameLinkName-en");
			gameLinkNames[1]  = readAppProperty("GameLinkName-fr");
			gameLinkNames[2]  = readAppProperty("GameLinkName-it");
			gameLinkNames[3]  = readAppProperty("GameLinkName-de");
			gameLinkNames[4]  = readAppProperty("GameLinkName-es");

			//load game link urls
			gameLinkUrls[0] = readAppProperty("GameUrl-en");
			gameLinkUrls[1] = readAppProperty("GameUrl-fr");
			gameLinkUrls[2] = readAppProperty("GameUrl-it");
			gameLinkUrls[3] = readAppProperty("GameUrl-de");
			gameLinkUrls[4] = readAppProperty("GameUrl-es");
		
			//debug
			for (int i = 0; i < 5; i++) {
				System.out.println("GameLink_Text[" + i + "]:" + gameLinkNames[i]);
				System.out.println("GameLinkURL[" + i + "]:" + gameLinkUrls[i]);
			}
		}
		
		//load demo mode
		demoMode = readAppProperty("Demo-Mode").equals("TRUE");
		System.out.println("DemoMode:" + demoMode);
		
		//load demo url
		if(demoMode == true) demoUrl  = readAppProperty("Demo-URL");
		System.out.println("DemoURL:" + demoUrl);
		
		//load cheats enabled
		cheatsEnabled = readAppProperty("Enable-Cheats").equals("TRUE");
		System.out.println("EnableCheats:" + cheatsEnabled);
	}

	//read app property
	public final String readAppProperty(String name) {
		try {
			String prop = getAppProperty(name);
			// A missing or unreadable property becomes "x", so the equals("TRUE") checks above
			// read false instead of failing on null.
			if (prop == null) return "x";
			return decodeUnicodeEscapes(prop);
		} catch (Exception ex) {
			return "x";
		}
	}
	
	//parse unicode in java strings
	public final static String decodeUnicodeEscapes(String string) {
        final StringBuffer result = new StringBuffer();

        if (null != string) {
            int previousIndex = -2;

            int currentIndex = string.indexOf("\\u");
            final int length = string.length();

            while ((currentIndex < length) && (currentIndex >= 0)) {
                if (currentIndex > 0) {
                    // Copies the plain text between the end of the previous escape and this one.
                    result.append(string.substring((previousIndex < 0 ? 0
                            : previousIndex + 6), currentIndex));
                }

                // Fewer than four chars after a backslash-u throws here. readAppProperty then
                // returns "x" for the whole property.
                final String unicode = string.substring(currentIndex + 2,
                        currentIndex + 6);

                result.append(parseHexChar(unicode));

                previousIndex = currentIndex;
                currentIndex = string.indexOf("\\u", currentIndex
                        + 1);
            }

            if (previousIndex >= 0) {
                // Appends the tail after the last escape.
                result.append(string.substring(previousIndex + 6));
            } else if (previousIndex == -2) {
                result.append(string);
            }

            return result.toString();
        }

        return "";
    }

	public static final String parseHexChar(String unicode) {
		// Short.parseShort only accepts codes 0000 to 7FFF. Higher codes throw, which
		// readAppProperty also turns into "x".
		return String.valueOf((char) Short.parseShort(unicode.trim(), 16));
	}	

}
