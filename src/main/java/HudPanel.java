/*
 * Draws two HUD counters with GameScreen.bodyFont: lives at the top left and stageIndex +
 * cycleIndex at the top right, each after its label. initBuffers must run before refreshText,
 * refreshStatus or paintHud, which reuse its buffers instead of allocating each frame. The numbers
 * change only when refreshText or refreshStatus rebuilds them from GameState.
 */
import javax.microedition.lcdui.Graphics;

public final class HudPanel {

	public static int getLoadStepCount() {
		return 3;
	}

	public static void initBuffers() {
		livesText = new StringBuffer();
		floorText = new StringBuffer();
		// Two chars is enough only while stageIndex + cycleIndex is between 0 and 99. paintHud
		// copies every char of floorText into this buffer.
		digitBuffer = new char[2];
		livesLabel = GameView.getResourceText(108);
		floorLabel = GameView.getResourceText(109);
	}

	public static void releaseImages() {
		image1 = null;
		image2 = null;
	}

	public static void resetState() {
		refreshText();
		textDirty = false;
		labelsShown = false;
	}

	public static void refreshText() {
		livesText.delete(0, livesText.length());
		livesText.append(GameState.lives);
		floorText.delete(0, floorText.length());
		floorText.append(GameState.stageIndex + Level.cycleIndex);
	}

	public static void refreshStatus(int state) {
		switch (GameState.levelOutcome) {
		case 1:
			break;

		case 2:
			break;

		case 0:
		default:
			break;
		}

		livesText.delete(0, livesText.length());
		livesText.append(GameState.lives);
		floorText.delete(0, floorText.length());
		floorText.append(GameState.stageIndex + Level.cycleIndex);
	}

	public static void paintHud(Graphics g) {
		GameScreen.bodyFont.drawString(g, livesLabel, 1, 5,  20);
		// Only the first char of livesText is drawn, so 12 lives show as 1.
		GameScreen.bodyFont.drawChar(g, livesText.charAt(0), 1
				+ GameScreen.bodyFont.stringWidth(livesLabel), 5, 20);
		// width starts as a 3 px right margin and adds each digit's width, so the number ends 3 px
		// from the right edge and its label sits just before it.
		int width = 3;
		for (int j = 0; j < floorText.length(); j++) {
			digitBuffer[j] = floorText.charAt(j);
			width += GameScreen.bodyFont
					.charWidth(digitBuffer[j]);
		}

		GameScreen.bodyFont.drawString(g, floorLabel, GameView.getScreenWidth() - (GameScreen.bodyFont.stringWidth(floorLabel) + width),  5, 20);
		GameScreen.bodyFont.drawChars(g, digitBuffer, 0, floorText.length(), GameView.getScreenWidth() - width, 5, 20);
	}

	public static void onShow() {
	}

	private static StringBuffer livesText;
	private static StringBuffer floorText;
	private static String livesLabel;
	private static String floorLabel;
	private static char digitBuffer[];
	private static Sprite image1;
	private static Sprite image2;
	private static boolean textDirty = false;
	private static final Scroller xAnim = new Scroller();
	private static final Scroller yAnim = new Scroller();
	private static boolean labelsShown;
	private static final Scroller alphaAnim = new Scroller();
	private static final Scroller scaleAnim = new Scroller();
}
