/*
 * Runs the game's full-screen canvas and the services around it: key events from the UI thread are
 * queued for processKeyEvents to forward to the MIDlet, and touches become pointer events or
 * presses of the two soft-key labels drawn in a bottom status bar. Frames are drawn only inside
 * refreshScreen. It also loads packed resource and language bundles, keeping one bundle in memory
 * at a time, decodes texts through a per-language alphabet, plays and loops music, and keeps saves
 * as a key-to-bytes table in a single record. All state is static around one instance, so init
 * must run before any other call, and loadStrings before keys are bound.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements PlayerListener
{
	/**
	 * Width in pixels of the left touch zone in the status bar, set while drawing the left label
	 * and never less than a quarter of the screen width; rightWidth does the same for the right
	 * edge.
	 */
	private static int leftWidth;
	private static int rightWidth;
	/**
	 * True from a pointer press or drag above the bar until the release, so drags and releases
	 * synthesize a press event only when none was sent.
	 */
	private boolean pointerHeld;
	private static DChocMIDlet midlet;
	private static boolean paused;
	private static boolean skipShow;
	private static int leftKeyCode;
	private static String leftLabel;
	private static int leftKeyPriority;
	private static int rightKeyCode;
	private static String rightLabel;
	private static int rightKeyPriority;
	/**
	 * Per-key entries written by putLanguageEntry: the text id under the plain key, the label
	 * under 0x1000000 | key and the priority under 0x3000000 | key, which setKeyBinding and
	 * getIntValue read back.
	 */
	private static Hashtable values;
	private static Font font;
	/**
	 * Set only while refreshScreen runs, so paint draws nothing for repaints the platform triggers
	 * on its own.
	 */
	private static boolean repainting;
	/**
	 * Height of the bottom status bar in pixels; touches below its top edge go to the soft-key
	 * zones.
	 */
	private static int barHeight;
	private static boolean shown = true;
	
	private static GameView instance;
	
	//Pressed keys
	private static int[] pressedKeys;
	private static int pressedCount; //-1 = none
	
	//Queued key pressed events
	private static int[] pressedHistory;
	/**
	 * Index of the last queued press, -1 when empty; each five-slot queue holds at most five
	 * events between two processKeyEvents calls and drops any more.
	 */
	private static int pressedHistoryCount;
	
	//Queued key released events
	private static int[] releasedKeys;
	private static int releasedCount;
	
	//Queued repeated key events
	private static int[] repeatedKeys;
	private static int repeatedCount;
	
	//Whether key events have occured
	private static boolean keyPressedFlag = false;
	private static boolean keyReleasedFlag = false;
	private static boolean keyRepeatedFlag = false;
	
	private static BitmapFont statusBarFont;
	
	private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
	private static final String[] suffixes = {".mid", ".wav", ".amr", ".mp3"};
	
	private static Player sfxPlayer;
	private static Player musicPlayer; //Music player
	private static int currentTrack; //Music currently being played
	private static int musicMode; //0 = no music
	private static int trackMode; //-1 = loops
	private static long playStartTime; //System time when music started
	private static int retryCount;
	
	private static boolean loadingFlag = false;
	private static boolean saveFlag = false;
	private static boolean exitFlag = false;
	
	private static boolean vibrationOn;
	
	private static String loadedName; //Name of currently loaded data file
	private static byte[] bundleData; //Currently loaded data file
	
	//Language stuff
	private static int languageIndex; //Current language
	private static String[] languageNames;
	private static String[][] languageTable;
	private static String[] strings; //Packaged strings, overridable by app properties
	private static char[] alphabet; //To optimize text storage
	private static String resourcePrefix = ""; //Path prefix for resources
	public static int localeIndex = -1;
	private static boolean savesDisabled;
	private static MenuItem menuScreen;
	private static ShapeRenderer dialogScreen;
	
	private static int[] ids = {262145, 262146};
	private static char[] symbols = {'#', '\u2212', '-'};

	public GameView()
	{
		// Passing false keeps the normal key callbacks coming, which the queues below depend on.
		super(false);
		setFullScreenMode(true);
		
		//Initialize key vars
		pressedKeys = new int[5];
		pressedHistory = new int[5];
		releasedKeys = new int[5];
		repeatedKeys = new int[5];
		pressedCount = -1; //None
		pressedHistoryCount = -1;
		releasedCount = -1;
		repeatedCount = -1;
	}

	public final void pointerDragged(int x, int y)
	{
		try 
		{
			//Simulate pointer pressed event
			if (!pointerHeld)
			{
				// A drag that arrives with no press recorded first sends a press (type 0) at the
				// same point, then the drag itself as type 2; exceptions from the MIDlet are
				// swallowed.
				midlet.pointerEventOccurred(x, y, 0);
			}
			pointerHeld = true;
			midlet.pointerEventOccurred(x, y, 2);
		}
		catch (Exception e) 
		{
			noOp();
		}
	}

	public final void pointerPressed(int x, int y)
	{
		if (vibrationOn)
		{
			vibrate(midlet.getVibrationTime());
		}
		try
		{
			updatePlayer(3);
			// Touches above the bar, or on its top edge, are ordinary pointer presses. Example:
			// with a 320-pixel-high screen and an 18-pixel bar, getBarY is 302, so y 302 is still
			// a press and y 303 falls in the bar.
			if (y <= getBarY())
			{
				pointerHeld = true;
				midlet.pointerEventOccurred(x, y, 0);
				return;
			}
			int w = instance.getWidth();
			boolean inLeftZone = (x < leftWidth);
			boolean inRightZone = (x > (w - rightWidth));
			// Inside the bar, a touch in the left zone fires the left binding with event type 3
			// and one in the right zone fires the right binding; a touch between the zones, or in
			// a zone with no binding, does nothing.
			if (leftKeyCode != -1 && inLeftZone)
			{
				midlet.keyEventOccurred(leftKeyCode, 3);
				return;
			}
			if (rightKeyCode != -1 && inRightZone)
			{
				midlet.keyEventOccurred(rightKeyCode, 3);
				return;
			}
		}
		catch (Exception e)
		{
			noOp();
		}
	}

	public final void pointerReleased(int x, int y)
	{
		try 
		{
			// As with drags, a release with no recorded press is preceded by a synthetic press,
			// which is what happens for presses that landed in the bar.
			if (!pointerHeld)
			{
				midlet.pointerEventOccurred(x, y, 0);
			}
			pointerHeld = false;
			midlet.pointerEventOccurred(x, y, 1);
		}
		catch (Exception e) 
		{
			noOp();
		}
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
		//Do nothing
	}

	public static int getScreenWidth() 
	{
		return instance.getWidth();
	}
	
	public static void init(DChocMIDlet app)
	{
		// Creates the canvas only once; later calls just swap the MIDlet that receives events.
		if (instance == null)
		{
			instance = new GameView();
		}
		midlet = app;
	}
	
	public static void showCanvas(boolean flag)
	{
		instance.setFullScreenMode(true);
		paused = false;
		// skipShow makes showNotify ignore the show caused by this setCurrent, so startApp runs
		// only on later shows.
		skipShow = true;
		DChocMIDlet.setCurrent(instance);
	}
	
    public static void updatePlayer(int mode)
    {
    	// Mode 0 sends a release (type 1) for each key still held and stops the loop timer; mode 2
    	// restarts a looping track whose length has passed; other modes, such as the 3 sent on
    	// each press and touch, change nothing here.
    	if (mode == 0)
    	{
    		//Simulate keyup for pressed keys
    		for (int i = 0; i <= pressedCount; i++) 
    		{
				midlet.keyEventOccurred(pressedKeys[i], 1);
			}
    		pressedCount = -1;
    	}
    	if (mode == 0)
    	{
            playStartTime = 0;
    	}
		
    	if (mode == 2 && playStartTime != 0)
    	{
    		//Restart looping music once the track length has passed
    		long elapsed = System.currentTimeMillis() - playStartTime;
    		int duration;
    		switch (currentTrack)
    		{
    			case 262145:
    				duration = 57571;
    				break;
    			case 262146:
    				duration = 376;
    				break;
    			default:
    				duration = 0;
    				break;
    		}
    		// Lengths are milliseconds compared with the time since the track started. Example:
    		// track 262145, started 60000 ms ago, exceeds 57571, so it is closed, restarted and
    		// its start time reset; an unlisted track gets 0 and restarts on any call once time
    		// has passed.
    		if (elapsed > duration)
    		{
    			closePlayer(musicPlayer);
    			musicPlayer = startPlayer(currentTrack);
    			playStartTime = System.currentTimeMillis();
    		}
    	}
    }
    
	private static Hashtable loadSaveData()
	{
		// Reads record 1 of the "trs" store: a one-byte count followed, per entry, by a UTF key,
		// an int length and that many bytes. The store is closed before parsing; a missing store
		// or record, or truncated data, ends the read and returns what was parsed so far, possibly
		// an empty table.
		Hashtable table = new Hashtable();
		RecordStore save = null;
		try
		{
			save = RecordStore.openRecordStore("trs",  false);
			byte[] data;
			try
			{
				data = save.getRecord(1);
			}
			finally
			{
				save.closeRecordStore();
			}
			if (data != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int count = in.readByte();
				while (count > 0)
				{
					count--;
					String key = in.readUTF();
					byte[] value = new byte[in.readInt()];
					in.readFully(value);
					table.put(key, value);
				}
			}
		}
		catch (Exception e)
		{
			//No records
		}
		return table;
	}
	
    public static void resetPlayback()
    {
		// Stops the loop timer and closes the player but leaves musicPlayer and currentTrack set,
		// unlike stopMusic.
		playStartTime = 0;
        if (musicPlayer != null) 
        {
            closePlayer(musicPlayer);
        }
    }
    
    private static void closePlayer(Player player)
	{
		// Stops, deallocates and closes in that order; any failure ends the sequence quietly.
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
			player.deallocate();
			player.close();
		}
		catch (Exception e)
		{
			//Ignore
		}
	}

	private static Player startPlayer(int id)
	{
		// When createPlayer returns null, the getState call throws, the exception is caught and
		// null is returned.
		Player player = null;
		try
		{
			player = createPlayer(id);
			if (player.getState() != Player.PREFETCHED)
			{
				player.prefetch();
			}
			player.start();
		}
		catch (Exception e)
		{
			//Ignore
		}
		return player;
	}
	
	private static Player createPlayer(int id)
	{
    	try
    	{
    		// Always builds the player from the resource bytes with the first MIME type in the
    		// list, and registers this canvas as listener, whose playerUpdate ignores every event.
    		Player p = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), mimeTypes[0]);
    		p.addPlayerListener(instance);
			return p;
    	}
    	catch (Exception e)
    	{
			//Ignore
    	}
		return null;
	}
	
    public static int getMusicMode()
    {
    	return musicMode; 
    }
    
    public static void setMusicMode(int mode)
    {
    	musicMode = mode;
    	if (mode == 0)
    	{
    		stopMusic();
    		return;
    	}
    	// closePlayer does not clear musicPlayer, so the restart below runs whenever a player
    	// existed before this call, replaying currentTrack and restarting the loop timer for
    	// looping tracks.
    	closePlayer(musicPlayer);
    	if (musicMode != 0 && musicPlayer != null)
    	{
    		musicPlayer = startPlayer(currentTrack);
    		if (trackMode == -1)
    		{
    			playStartTime = System.currentTimeMillis();
    		}
    	}
    }
    
    public static void stopMusic()
    {
		// Clears all music state: currentTrack becomes -1 and musicPlayer null, so setMusicMode
		// restarts nothing until playMusic runs again.
		playStartTime = 0;
		closePlayer(musicPlayer);
		currentTrack = -1;
		musicPlayer = null;
		retryCount = 10;
    }
    
    public static void playMusic(int id, int mode) 
    {
    	// Does nothing while music is off or for id -1. Otherwise the current track stops before
    	// the new one starts; mode -1 marks it as looping, which updatePlayer(2) detects through
    	// playStartTime.
    	if (musicMode == 0 || id == -1)
    	{
    		return;
    	}
    	
    	releasePlayers();
    	stopMusic();
    	
    	trackMode = mode;
        musicPlayer = startPlayer(id);
    	currentTrack = id;
    	
		if (mode == -1)
		{
			//Infinite play
            playStartTime = System.currentTimeMillis();
        }
    }

	public static void releasePlayers()
	{
		closePlayer(null);
		sfxPlayer = null;
	}
	
	public static void vibrate(int duration)
	{
		if (vibrationOn)
		{
			Display.getDisplay(midlet).vibrate(duration);
		}
	}
    
	private static void readLanguages()
	{
		// Builds the string table and the language list. Packaged strings come from resource "p"
		// as pairs of a one-based index byte and a UTF string, read until end of file; an index
		// outside 1 to 25 throws and ends the read, keeping the strings already stored.
		DChocMIDlet.skipManualPause();
		DChocMIDlet.skipTimer();
		
		strings = new String[25];
		if (!"null".equals("null"))
		{
			resourcePrefix = "null";
		}
		try
		{
			DataInputStream stream = null;
			InputStream in = instance.getClass().getResourceAsStream(resourcePrefix + "p");
			if (in != null)
			{
				stream = new DataInputStream(in);
				try
				{
					while (true)
					{
						byte index = stream.readByte();
						strings[index - 1] = stream.readUTF();
					}
				}
				catch (EOFException e)
				{
					stream.close();
				}
			}
		}
		catch (Exception e)
		{
			//Ignore
		}
		
		//App properties override the packaged strings
		for (int i = 1; i <= 25; i++)
		{
			// App properties DCHOC-1 to DCHOC-25 replace the matching packaged string, one-based,
			// so DCHOC-7 sets strings[6], the name used below to pick the default language.
			String text = DChocMIDlet.getInstance().getAppProperty("DCHOC-" + i);
			if (text != null)
			{
				strings[i - 1] = text;
			}
		}
		
		// Each language adds three texts in order, ids 1, 2 and 4, read with that language
		// selected. Languages are numbered from 0 and counted until bundle "l<n>_0" is missing, so
		// count ends as the number of consecutive language bundles.
		int count = 0;
		Vector languages = new Vector();
		while (true)
		{
			GameView.setLanguage(count);
			if (count == 6)
			{
				//Named in their own language
				languages.addElement("T" + (char)252 + "rk" + (char)231 + "e");
			}
			else
			{
				languages.addElement(GameView.getResourceText(1));
			}
			languages.addElement(GameView.getResourceText(2));
			languages.addElement(GameView.getResourceText(4));
			count++;
			if (!GameView.loadBundle("l" + count + "_0"))
			{
				break;
			}
		}
		//Only some platforms offer a language choice
		if (DChocMIDlet.getPlatform() != 9 && DChocMIDlet.getPlatform() != 6)
		{
			count = 1;
		}
		// Only the first two letters of the locale are compared. Example: "fr-FR" gives "fr" and
		// index 1; an unlisted language leaves localeIndex unchanged, and an index past the
		// shipped languages is reset to -1.
		String locale = getSystemProperty("microedition.locale");
		locale = locale == null ? "" : locale.substring(0, 2);
		int defaultLanguage = 0;
		if (count > 1)
		{
			if (locale.equals("en"))
			{
				localeIndex = 0;
			}
			else if (locale.equals("fr"))
			{
				localeIndex = 1;
			}
			else if (locale.equals("it"))
			{
				localeIndex = 2;
			}
			else if (locale.equals("de"))
			{
				localeIndex = 3;
			}
			else if (locale.equals("es"))
			{
				localeIndex = 4;
			}
			else if (locale.equals("pt"))
			{
				localeIndex = 5;
			}
			else if (locale.equals("tr"))
			{
				localeIndex = 6;
			}
			// Only a shipped language can be taken from the locale.
			if (localeIndex >= count)
			{
				localeIndex = -1;
			}
		}
		// The vector holds three texts per language, so n steps by three: the first goes to column
		// 0 of the table, the second is the language name, the third goes to column 1. The
		// language whose name equals strings[6] becomes the default, otherwise language 0.
		languageTable = new String[count][2];
		languageNames = new String[count];
		for (int i = 0, n = 0; i < count; i++)
		{
			languageTable[i][0] = (String)languages.elementAt(n++);
			languageNames[i] = (String)languages.elementAt(n++);
			if (languageNames[i].equals(strings[6]))
			{
				defaultLanguage = i;
			}
			languageTable[i][1] = (String)languages.elementAt(n++);
		}
		GameView.setLanguage(defaultLanguage);
	}
	
	public static String getResourceText(int id)
	{
		// Texts are byte strings where each byte indexes the language's alphabet. The alphabet is
		// read lazily from entry 0 of page 0 of the current language bundle, skipping two bytes
		// before a UTF string, and setLanguage clears it.
		if (id == -1)
		{
			return null;
		}
		else if (id == -2)
		{
			return "";
		}
		String text = null;
		try
		{
			if (alphabet == null)
			{
				loadBundle("l" + languageIndex + "_" + 0);
				byte[] data = readResource(0);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				in.readByte();
				in.readByte();
				String s = in.readUTF();
				in.close();
				alphabet = s.toCharArray();
			}
			// The high 16 bits of an id pick the page and the low 16 bits the entry. Example: id
			// 0x20003 loads bundle "l<language>_2" and entry 3; bytes {3, 0} there decode to
			// alphabet[3] then alphabet[0].
			int page = id >>> 16;
			int entry = id & 0xFFFF;
			loadBundle("l" + languageIndex + "_" + page);
			byte[] data = readResource(entry);
			StringBuffer buffer = new StringBuffer(data.length);
			for (int i = 0; i < data.length; i++)
			{
				buffer.append(alphabet[data[i] & 0xFF]);
			}
			text = buffer.toString();
		}
		catch (Exception e)
		{
			//Ignore
		}
		
		// Each language index from 0 to 6 has its own hint sentence; other indexes get an empty
		// one. A failed lookup above leaves text null.
		String localePrompt = "";
		switch (languageIndex)
		{
			case 0:
				localePrompt = " On the top right of the screen, you can see your current floor.";
				break;
			case 1:
				localePrompt = " Dans le coin sup" + (char)233 + "rieur droit, tu peux voir l'" + (char)233 + "tage auquel tu te trouves.";
				break;
			case 2:
				localePrompt = " In alto a destra puoi vedere il piano a cui ti trovi.";
				break;
			case 3:
				localePrompt = " Oben rechts im Bild siehst du die Ebene, auf der du dich gerade befindest.";
				break;
			case 4:
				localePrompt = " En la parte superior derecha de la pantalla" 
					+ " est" + (char)225 + "n los n" + (char)250 + "meros que muestran tu piso actual.";
				break;
			case 5:
				localePrompt = " No canto superior direito do ecr" + (char)227 + ", podes ver o piso onde est" + (char)225 + "s.";
				break;
			case 6:
				localePrompt = " Ekranin sag " + (char)252 + "st k" + (char)246 + "sesinde bulundugunuz kati g" + (char)246 + "rebilirsiniz.";
				break;
			default:
				break;
		}
		//Text 69 gets the floor hint appended
		if (id == 69)
		{
			text += localePrompt;
		}
		
		return text;
	}
	
	private static boolean loadBundle(String name)
	{
		// Keeps one bundle in memory. Asking for the loaded name returns true without reading; any
		// other name drops the current bundle first, so on failure loadedName stays null and false
		// is returned.
		boolean loaded = name.equals(loadedName);
		if (!loaded)
		{
			DChocMIDlet.skipManualPause();
			DChocMIDlet.skipTimer();
			loadedName = null; //Signal in-progress load
			bundleData = null;
			try
			{
				bundleData = new byte[4];
				InputStream stream = instance.getClass().getResourceAsStream(resourcePrefix + name);
				if (stream != null)
				{
					// The first four bytes give the bundle's total size, big-endian, header
					// included; the rest is read in chunks until that size is reached, so the four
					// header bytes of the new array stay zero and only offsets from byte 4 on are
					// read later.
					stream.read(bundleData, 0, 4);
					int size = readInt(0);
					int total = 4;
					bundleData = new byte[size];
					while (total < size)
					{
						total += stream.read(bundleData, total, size - total);
					}
					stream.close();
					loadedName = name;
					loaded = true;
				}
			}
			catch (Exception e)
			{
				//Ignore
			}
		}
		return loaded;
	}
	
	public static void refreshScreen()
	{		
		// serviceRepaints blocks until the pending paint has run, so paint sees the flag set.
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}

	protected final void showNotify()
	{
		//Skip the first show after showCanvas
		if (skipShow)
		{
			skipShow = false;
			return;
		}
		try
		{
			midlet.startApp();
		}
		catch (Throwable t) 
		{
			//Do nothing
		}
	}
	
	protected final void hideNotify()
	{
		try
		{
			// Pauses the MIDlet unless paused is set, then records visibility so paint can notice
			// when the canvas is shown again.
			if (!paused)
			{
				midlet.pauseApp();
			}
		}
		catch(Throwable t)
		{
			//Do nothing
		}
		//Internal hide flag
		shown = isShown();
	}
	
	protected final void keyPressed(int keyCode)
	{
		//Track held keys
		pressedCount++;
		if (pressedCount >= pressedKeys.length)
		{
			int[] temp = new int[pressedKeys.length + 1];
			System.arraycopy(pressedKeys, 0, temp, 0, pressedKeys.length);
			pressedKeys = temp;
		}
		pressedKeys[pressedCount] = keyCode;
		if (pressedHistoryCount < 4)
		{
			pressedHistory[++pressedHistoryCount] = keyCode;
		}
		keyPressedFlag = true;
	}
	
	protected final void keyReleased(int keyCode)
	{
		int offset = 0; //Release all instances, if duplicated
		// Compacts the held list in place, skipping every copy of the key. Example: held [4, 2, 4]
		// and a release of 4 gives offset 2, leaves [2] and sets pressedCount to 0.
		for (int i = 0; i <= pressedCount; i++)
		{
			while (i + offset <= pressedCount && pressedKeys[i + offset] == keyCode)
			{
				offset++;
			}
			if (i + offset <= pressedCount)
			{
				pressedKeys[i] = pressedKeys[i + offset];
			}
		}
		pressedCount -= offset;
		if (releasedCount < 4)
		{
			releasedKeys[++releasedCount] = keyCode;
		}
		keyReleasedFlag = true;
	}
	
	protected final void keyRepeated(int keyCode)
	{
		//Soft keys (-6, -7) are not repeated
		if (keyCode != -6 && keyCode != -7)
		{
			// Like presses, at most five repeats are queued between two processKeyEvents calls.
			if (repeatedCount < 4)
			{
				repeatedKeys[++repeatedCount] = keyCode;
			}
			keyRepeatedFlag = true;
		}
	}
	
	public static void processKeyEvents()
	{
		// Called from the game loop to forward queued events in order: presses, then releases,
		// then repeats, each queue emptied afterwards. Presses of -6 and -7 become type 3 events
		// for the left and right bindings and are dropped when that side has none; other keys go
		// out as type 0.
		if (keyPressedFlag)
		{
			for (int i = 0; i <= pressedHistoryCount; i++)
			{
				updatePlayer(3);
				int keyCode = pressedHistory[i];
				if (keyCode == -6)
				{
					if (leftKeyCode != -1)
					{
						midlet.keyEventOccurred(leftKeyCode, 3);
					}
				}
				else if (keyCode == -7)
				{
					if (rightKeyCode != -1)
					{
						midlet.keyEventOccurred(rightKeyCode, 3);
					}
				}
				else
				{
					midlet.keyEventOccurred(keyCode, 0);
				}
			}
			keyPressedFlag = false;
			pressedHistoryCount = -1;
		}
		if (keyReleasedFlag)
		{
			for (int i = 0; i <= releasedCount; i++)
			{
				int keyCode = releasedKeys[i];
				int offset = 0; //Release all instances, if duplicated
				// Removes every copy of the key from the held list, as keyReleased does; soft-key
				// releases are not forwarded.
				for (int j = 0; j <= pressedCount; j++)
				{
					while (j + offset <= pressedCount && pressedKeys[j + offset] == keyCode)
					{
						offset++;
					}
					if (j + offset <= pressedCount)
					{
						pressedKeys[j] = pressedKeys[j + offset];
					}
				}
				pressedCount -= offset;
				if (keyCode != -6 && keyCode != -7)
				{
					midlet.keyEventOccurred(keyCode, 1);
				}
			}
			keyReleasedFlag = false;
			releasedCount = -1;
		}
		if (keyRepeatedFlag)
		{
			for (int i = 0; i <= repeatedCount; i++)
			{
				int keyCode = repeatedKeys[i];
				midlet.keyEventOccurred(keyCode, 2);
			}
			keyRepeatedFlag = false;
			repeatedCount = -1;
		}
	}
	
	public static int getDefaultValue()
	{
		return 0;
	}
	
	public static int getBarY()
	{
		return (instance.getHeight() - barHeight);
	}
	
	public static void setLanguage(int index)
	{
		languageIndex = index;
		// Clearing the alphabet makes getResourceText reload it from the new language's bundle.
		alphabet = null;
	}
	
	public static int getLanguage()
	{
		return languageIndex;
	}

	public static void loadStrings()
	{
		// Languages are read first, since they need the canvas instance; the values table and both
		// bindings are reset after, so putLanguageEntry and setKeyBinding must follow this call.
		readLanguages();
		values = new Hashtable();
		leftKeyCode = -1;
		rightKeyCode = -1;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// The bar is the font height plus 6 pixels. setStatusBarFont can only make it taller.
		barHeight = font.getHeight() + 2 + 2 + 2;
	}

	public static int getIntValue(int id)
	{
		// Returns the priority stored by putLanguageEntry; for a key never entered the lookup
		// gives null and intValue throws NullPointerException.
		return ((Integer)values.get(new Integer(0x3000000 | id))).intValue();
	}
	
	public static void setStringValue(int id, String value)
	{
		values.put(new Integer(16777216), value);
		if (leftKeyCode == 0)
		{
			leftLabel = value;
		}
		if (rightKeyCode == 0)
		{
			rightLabel = value;
		}
	}
	
	public static void setKeyBinding(int keyCode, int type)
	{
		// Type 1 always binds left and any type other than 0 or 1 binds right. Type 0 places the
		// key by priority: 0 and 1 prefer left, others prefer right, and the new key can displace
		// the current holder of a side, which is rebound to the other side after both sides are
		// cleared.
		String label = (String)values.get(new Integer(0x1000000 | keyCode));
		int priority = ((Integer)values.get(new Integer(0x3000000 | keyCode))).intValue();
		boolean left = true; //Whether to bind key to left or right
		int swapCode = -1;
		if (type == 0)
		{
			if (priority != 0 && priority != 1)
			{
				if (rightKeyCode == -1) 
				{
					left = false;
				}
				else if (priority > rightKeyPriority)
				{
					swapCode = rightKeyCode;
					left = false;
				}
			}
			else if (leftKeyCode != -1)
			{
				if (priority < leftKeyPriority)
				{
					swapCode = leftKeyCode;
				}
				else
				{
					left = false;
				}
			}
			// Example: left holds a priority-1 key and a priority-0 key arrives; 0 < 1, so the old
			// key is cleared and rebound with type 3, landing right, and the new key takes the
			// left.
			if (swapCode != -1)
			{
				clearKeyBindings();
				setKeyBinding(swapCode, left ? 3 : 1);
			}
		}
		else if (type != 1)
		{
			left = false;
		}
		if (left)
		{
			leftKeyCode = keyCode;
			leftLabel = label;
			leftKeyPriority = priority;
		}
		else
		{
			rightKeyCode = keyCode;
			rightLabel = label;
			rightKeyPriority = priority;
		}
	}
	
	private static String getSystemProperty(String key)
	{
		try
		{
			// Returns the trimmed property, or null when it is absent, since trim on null throws
			// and is caught.
			return System.getProperty(key).trim();
		}
		catch (Exception e)
		{
			//Ignore
		}
		return null;
	}
	
	public static void setStatusBarFont(BitmapFont style)
	{
		statusBarFont = style;
		// The bar only grows: a bitmap font line plus 4 pixels replaces the height only when
		// larger. Example: a 12-pixel default font gives 18; a 16-pixel line gives 20, so the bar
		// becomes 20.
		if (statusBarFont != null)
		{
			int h = statusBarFont.getLineHeight() + 2 + 2;
			if (h > barHeight)
			{
				barHeight = h;
			}
		}
	}

	public static String getLanguageName() 
	{
		return languageNames[languageIndex];
	}

	public static String[][] getLanguageTable()
	{
		return languageTable; 
	}
	
	public final void paint(Graphics g)
	{
		// While DChocMIDlet.skipFrame is 0 or more, each paint only counts it down, so a value of
		// 2 skips three paints.
		if (DChocMIDlet.skipFrame >= 0)
		{
			DChocMIDlet.skipFrame--;
			return;
		}
		if (repainting)
		{
			// The frame comes from doDraw, then the bar, then doPostDraw drawn over both.
			midlet.doDraw(g);
			drawStatusBar(g);
			midlet.doPostDraw(g);
		}
		
		if (!shown)
		{
			shown = isShown();
		}
	}
	
	private static void drawStatusBar(Graphics g)
	{
		int w = instance.getWidth();
		int textY = getBarY() + barHeight - 2;
		
		//Background
		final int bgColor = 16777215;
		// The bar background is filled only while at least one binding exists; the clip covers the
		// screen down to the bar's bottom.
		if (rightKeyCode != -1 || leftKeyCode != -1)
		{
			g.setClip(0, 0, instance.getWidth(), getBarY() + barHeight);
			g.setColor(bgColor);
			g.fillRect(0, getBarY(), instance.getWidth(), barHeight);
		}
		
		//Left label
		g.setFont(font);
		if (leftKeyCode != -1) 
		{
			if (statusBarFont != null)
			{
				leftWidth = statusBarFont.stringWidth(leftLabel) + 2;
				statusBarFont.drawString(g, leftLabel, 2, textY, 36);
			}
			else
			{
				int stringY = textY - 1;
				leftWidth = font.stringWidth(leftLabel);
				g.setColor(0);
				// Built-in font labels get a four-direction outline in colour 0 under the label in
				// the background colour; anchor 36 is Graphics.BOTTOM | Graphics.LEFT and 40 is
				// Graphics.BOTTOM | Graphics.RIGHT.
				g.drawString(leftLabel, 2, stringY, 36);
				g.drawString(leftLabel, 3, stringY - 1, 36);
				g.drawString(leftLabel, 4, stringY, 36);
				g.drawString(leftLabel, 3, stringY + 1, 36);
				g.setColor(bgColor);
				g.drawString(leftLabel, 3, stringY, 36);
			}
			// Touch zones are never narrower than a quarter of the screen: on a 240-pixel screen a
			// 30-pixel label still gets a 60-pixel zone.
			leftWidth = Math.max(leftWidth, instance.getWidth() >> 2);
		}
		
		//Right label
		if (rightKeyCode != -1) 
		{
			if (statusBarFont != null)
			{
				rightWidth = statusBarFont.stringWidth(rightLabel) + 2;
				statusBarFont.drawString(g, rightLabel, w - rightWidth, textY, 36);
			}
			else
			{
				int stringX = w - 2;
				int stringY = textY - 1;
				rightWidth = font.stringWidth(rightLabel);
				g.setColor(0);
				g.drawString(rightLabel, stringX - 1, stringY, 40);
				g.drawString(rightLabel, stringX, stringY - 1, 40);
				g.drawString(rightLabel, stringX + 1, stringY, 40);
				g.drawString(rightLabel, stringX, stringY + 1, 40);
				g.setColor(bgColor);
				g.drawString(rightLabel, stringX, stringY, 40);
			}
			rightWidth = Math.max(rightWidth, instance.getWidth() >> 2);
		}
	}
	
	public static void setVibration(boolean on)
	{
		if (!on) //Stop vibrating
		{
			Display.getDisplay(midlet).vibrate(0);
		}
		DChocMIDlet.getInstance().setVibration(on);
		vibrationOn = on;
	}
	
	public static boolean isVibrationOn() 
	{
		return vibrationOn; 
	}
	
	public static HighscoreMenu createHighscoreMenu()
	{
		return new HighscoreMenu();
	}
	
	public static MenuItem getPromoScreen()
	{
		if (menuScreen == null)
		{
			menuScreen = new PromoScreen();
		}
		return menuScreen;
	}
	
	public static ShapeRenderer getRenderer()
	{
		if (dialogScreen == null)
		{
			dialogScreen = new ShapeRenderer();
		}
		return dialogScreen;
	}
	
	public static byte[] loadSaveEntry(String name)
	{
		DChocMIDlet.skipManualPause();
		DChocMIDlet.skipTimer();
		// Reads the whole save table and returns one entry, or null when the key is absent.
		Hashtable table = loadSaveData();
		return (byte[])table.get(name);
	}
	
	public static void storeData(String name, byte[] data)
	{
		// The same as a mode-0 save: skipped while saves are disabled.
		saveData(name, data, 0);
	}
	
	public static void saveData(String name, byte[] data, int mode)
	{
		DChocMIDlet.skipManualPause();
		DChocMIDlet.skipTimer();
		//Mode 1 saves even when saves are disabled
		if (savesDisabled && mode != 1)
		{
			return;
		}
		// Rewrites the whole table on each call: the current record is read, the entry replaced
		// or, for null data, removed, and all entries written back in the loadSaveData format as
		// record 1, added when the store has no records yet.
		Hashtable table = loadSaveData();
		if (data != null)
		{
			table.put(name, data);
		}
		else
		{
			table.remove(name);
		}
		RecordStore save = null;
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);
			Enumeration e = table.keys();
			dos.writeByte(table.size());
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				byte[] value = (byte[])table.get(key);
				dos.writeUTF(key);
				dos.writeInt(value.length);
				dos.write(value);
			}
			byte[] record = buffer.toByteArray();
			buffer.close();
			dos.close();
			save = RecordStore.openRecordStore("trs",  true);
			if (save.getNumRecords() > 0)
			{
				save.setRecord(1, record, 0, record.length);
			}
			else
			{
				save.addRecord(record, 0, record.length);
			}
			save.closeRecordStore();
		}
		catch (Exception e)
		{
			//Ignore, once a store that a failed write left open is closed
			if (save != null)
			{
				try { save.closeRecordStore(); } catch (Exception closed) { }
			}
		}
	}
		
	private static int readInt(int offset)
	{
		// Reads a big-endian int from the loaded bundle.
		return ((bundleData[offset] & 0xFF) << 24) | ((bundleData[offset + 1] & 0xFF) << 16) | ((bundleData[offset + 2] & 0xFF) << 8) | (bundleData[offset + 3] & 0xFF);
	}
	
	public static DataInputStream openStream(int id)
	{
		if (id != -1)
		{
			// Id -1 gives null; other ids wrap the resource bytes from loadResource.
			return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
		}
		return null;
	}
	
	public static byte[] loadResource(int id)
	{
		byte[] data = null;
		if (id != -1)
		{
			// Resources use bundles named "r" plus the page, with the same page and entry split as
			// texts; id -1 gives null.
			int page = id >>> 16;
			int resId = id & 0xFFFF;
			loadBundle("r" + page);
			data = readResource(resId);
		}
		return data;
	}
	
	public static Image loadImage(int id)
	{
		Image img = null;
		if (id != -1)
		{
			// Id -1 gives null; other ids decode the resource bytes as an image.
			byte[] data = loadResource(id);
			img = Image.createImage(data, 0, data.length);
		}
		return img;
	}
	
	private static byte[] readResource(int resId)
	{
		// After the size header, an entry count sits at byte 4 and one offset per entry from byte
		// 8, each from the bundle start. An entry runs to the next offset, the last one to the
		// end. Example: entry 2 of 4 starts at the int at byte 16 and ends at the int at byte 20;
		// entry 3 runs to the bundle length.
		int size = bundleData.length;
		int count = readInt(4);
		int offset = readInt(8 + (resId << 2));
		int length = resId == count - 1 ? size - offset : readInt(8 + (resId << 2) + 4) - offset;
		byte[] entry = new byte[length];
		System.arraycopy(bundleData, offset, entry, 0, length);
		return entry;
	}
	
	public static void saveFrame(String name, DataReader data, int type)
	{
		// A null reader removes the entry, as saveData treats null data; type is passed on as the
		// save mode.
		byte[] value = null;
		if (data != null)
		{
			value = data.toByteArray();
		}
		saveData(name, value, type);
	}
	
	public static DataReader loadFrame(int id)
	{
		DataReader data = null;
		if (id != -1)
		{
			int page = id >>> 16;
			int resId = id & 0xFFFF;
			loadBundle("r" + page);
			// Repeats readResource's offset arithmetic but hands bundleData with the entry's
			// offset and length to DataReader.wrap, where readResource copies the bytes into a new
			// array.
			int size = bundleData.length;
			int count = readInt(4);
			int offset = readInt(8 + (resId << 2));
			int length = resId == count - 1 ? size - offset : readInt(8 + (resId << 2) + 4) - offset;
			data = DataReader.wrap(bundleData, offset, length);
		}
		return data;
	}

	public static int mapKey(int keyCode)
	{
		//Number keys, * and # pass through
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
		{
			return keyCode;
		}
		// Other keys map through their game action to the key codes of the digits '2', '4', '6',
		// '8' and '5'; key -11111 skips the lookup, and keys with none of these actions give 0.
		int keyAction = 0;
		try
		{
			if (keyCode != -11111)
			{
				keyAction = instance.getGameAction(keyCode);
			}
		}
		catch (Exception e)
		{
			//Ignore
		}
		if (keyAction != 0)
		{
			if (keyAction == Canvas.UP) 
			{
				return 50;
			}
			if (keyAction == Canvas.LEFT) 
			{
				return 52;
			}
			if (keyAction == Canvas.RIGHT) 
			{
				return 54;
			}
			if (keyAction == Canvas.DOWN) 
			{
				return 56;
			}
			if (keyAction == Canvas.FIRE) 
			{
				return 53;
			}
		}
		return 0;
	}

    public static void clearKeyBindings()
    {
    	leftKeyCode = -1;
    	leftLabel = null;
        rightKeyCode = -1;
        rightLabel = null;
    }
    
    public static int getRightKeyCode(int id)
    {
    	return rightKeyCode;
    }
    
    public static void disableSaves(boolean disable)
    {
    	// While set, only saveData calls with mode 1 write.
    	savesDisabled = disable;
    }

    public static void putLanguageEntry(int key, int id, int priority)
    {
    	// Stores the text id, its decoded label and the priority under three keys that differ only
    	// in the high byte, as setKeyBinding expects.
    	values.put(new Integer(0 | key), new Integer(id));
        values.put(new Integer(0x1000000 | key), getResourceText(id));
        values.put(new Integer(0x3000000 | key), new Integer(priority));
    }
    
    public static String getString(int key) 
    {
    	return strings[key - 1];
    }
    
    public static DataReader loadFrameByName(String key) 
    {
        DataReader data = null;
        byte[] bytes = loadSaveEntry(key);
        if (bytes != null) 
        {
        	data = DataReader.wrap(bytes, 0, bytes.length);
        }
        return data;
    }

    public static void noOp() 
    {
    }

    public static String formatMessage(String text, String[] values) 
    {
        try 
        {
            // With one value only "%U" is replaced; with several, "%0U", "%1U" and so on. Example:
            // "Floor %0U of %1U" with {"3", "9"} gives "Floor 3 of 9". A null array throws inside
            // the try and the text comes back unchanged.
            if (values.length == 1) 
            {
                text = replaceToken(text, "%U", values[0]);
            } 
            else 
            {
                for (int i = 0; i < values.length; i++) 
                {
                    text = replaceToken(text, "%" + i + "U", values[i]);
                }
            }
        } 
        catch (Exception e) 
        {
            //Do nothing
        }
        return text;
    }

    private static String replaceToken(String text, String token, String value) 
    {
        String next;
        // Replaces only the first occurrence of the token; text without it is returned as is.
        int offset = text.indexOf(token);
        if (offset >= 0) 
        {
            next = text.substring(0, offset);
            next = next + value;
            next = next + text.substring(offset + token.length());
            return next;
        }
        return text;
    }
    
}
