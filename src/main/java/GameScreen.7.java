import com.hellomoto.fullscreen.FullCn;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn implements Runnable, PlayerListener
{
	private static final int INPUT_STATE_PRESSED = 0;
	private static final int INPUT_STATE_COMMITTED = 2;

	String[] STR_MIME_TYPES = { "audio/amr", "audio/wav", "audio/midi" };
	int[] CONFIG_INT_PIXEL_FORMATS = { 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 1 };
	String[] STR_LIBRARIES = { "/26", "/12", "/22", "/24", "/23", "/9" };
	int cursor;
	int menuPage;
	int[] menuOptions;
	int[] PUZZLE_STEPS = { 3072, 58400, 31376, 9776, 31440 };
	short frameCount;
	int event;
	int[] spriteX;
	int[] spriteY;
	int[] spriteW;
	int[] spriteH;
	int[] spriteFlags;
	int scrollX;
	int scrollY;
	int frameIndex;
	int[][] frameTables;
	short[] frameOffsets;
	short[] imageSizes;
	byte[] imageData;
	short[][] frameData;
	Image[] images;
	boolean imagesLoaded;
	Image bufferImage;
	int offsetX;
	int offsetY;
	int speed;
	int heading;
	int lap;
	int place;
	int raceTime;
	int[] baseLapTimes = { 853, 754, 696, 842, 779, 787, 617, 913, 869 };
	int[] CONFIG_INT_LAPS = { 848, 749, 691, 837, 774, 782, 612, 908, 864 };
	int[] mapTile;
	int shakeIntensity;
	byte[] digitHeight;
	int racerCount;
	int[] racerState;
	Image trackIcon;
	Image backgroundImage;
	int backgroundWidth;
	Image overlayImage;
	int startX;
	int startY;
	int trackIndex;
	int[][] pathTable;
	int[] imagePacks;
	int[] framePacks;
	int pathId;
	int mapPos;
	int stage;
	String[] backgroundNames = { "/5", "/6", "/7" };
	String[] overlayNames = { "/20", "/21" };
	int[] trackImageSpecs;
	boolean buttonPressed;
	int buttonState;
	Image[] buttonImages;
	Image buttonImage;
	int[] tileTransforms;
	boolean goalButton;
	int buttonY;

	public static GameScreen instance = null;
	CTmidlet midlet;

	Display display;
	volatile boolean closing;
	volatile boolean playingFlag;
	volatile boolean loadingFlag;
	volatile boolean preloaded;
	boolean muted;
	volatile boolean soundBlocked;
	int main_nmode;

	Random random;
	int shakeCount;
	long goalTimer;
	boolean canPlay;
	int loadCount;
	long lastFrameTime;

	byte[] settings;
	int[] savedScores;
	int keysPressed;
	int keysChoose;

	final void loadTrack(final int track) {
		this.imagePacks[0] = loadImagePack(new String("/8"));
		this.imagePacks[1] = loadImagePack(new String("/3"));
		this.framePacks[1] = loadFramePack(new String("/15"), 0);
		this.framePacks[0] = loadFramePack(new String("/15"), 368);
		unpackImages();
		unpackFrames();
		System.gc();
		// the high 16 bits of a pack handle hold the index of its first image
		for (int n = 0; n < this.trackImageSpecs.length; n += 3) {
			// trackImageSpecs holds triples (image offset within the pack, frame index, build
			// parameter).
			buildImage(((this.imagePacks[0] & ~0xffff) >> 16) + this.trackImageSpecs[n + 0], this.trackImageSpecs[n + 2],
					instance.getFrameData(this.framePacks[0], this.trackImageSpecs[n + 1]));
		}
		// This size is set before building so the track icon slot can hold frame 9 + track.
		this.imageSizes[((this.imagePacks[0] & ~0xffff) >> 16) + 146] = 408;
		buildImage(((this.imagePacks[0] & ~0xffff) >> 16) + 146, 1, instance.getFrameData(this.framePacks[0], 9 + track));
		this.trackIcon = this.images[((this.imagePacks[0] & ~0xffff) >> 16) + 146];
		this.backgroundImage = loadImage(new String(this.backgroundNames[trackConfig[track][1][0]]));
		this.overlayImage = loadImage(new String(this.overlayNames[trackConfig[track][2][0]]));
		System.gc();
		this.backgroundWidth = this.backgroundImage.getWidth();
		this.startX = trackConfig[track][0][0];
		this.startY = trackConfig[track][0][1];
		this.pathId = trackConfig[track][3][0];
		this.pathTable = loadPath(this.pathId);
		System.gc();
	}

	/**
	 * With the boolean set, it builds a pre-race grid in mapTile as pairs (racer, value);
	 * otherwise it ranks the 8 racers by finish time and returns true when a new best time is set.
	 */
	final boolean updateRanks(final int maxCoins, final boolean boolean_) {
		boolean boolean_2 = false;
		if (boolean_) {
			int next = 0;
			int offset = 0;
			int gap = 0;
			boolean placed = false;
			final int[] array = { 1, 2, 3, 4, 5, 6, 7 };
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2 + i; j++) {
					for (int k = i * 4; k < (i * 4) + 3 + (1 - i); k++) {
						// Later slots are swapped more often: the threshold falls by 48 per slot,
						// so slot 0 swaps with chance about 208 in 256.
						if (absInt(this.random.nextInt() % 256) > 256 - (k + 1) * 48) {
							int n6 = k + 1;
							// Swaps wrap within their group, so the first group shuffles entries 0
							// to 3 and the second entries 4 to 6.
							if (i == 0 && n6 > 3) {
								n6 = 0;
							}
							if (i == 1 && n6 > 6) {
								n6 = 4;
							}
							final int a2R = array[k];
							array[k] = array[n6];
							array[n6] = a2R;
						}
					}
				}
			}
			for (int l = 0; l < 8; l++) {
				// Row offsets grow by 4 to 6 each step, so the player's row is the first one whose
				// time reaches maxCoins; if none does it goes last.
				if (!placed && this.baseLapTimes[this.trackIndex] + offset >= maxCoins) {
					placed = true;
					this.mapTile[l * 2 + 0] = 0;
					if (offset == 0) {
						this.mapTile[1] = maxCoins;
						gap = this.baseLapTimes[this.trackIndex] - maxCoins;
						instance.settings[81] = 2;
					} else {
						this.mapTile[l * 2 + 1] = maxCoins - this.baseLapTimes[this.trackIndex];
					}
				} else if (next < 7) {
					this.mapTile[l * 2 + 0] = array[next];
					if (offset == 0) {
						this.mapTile[l * 2 + 1] = this.baseLapTimes[this.trackIndex];
					} else {
						this.mapTile[l * 2 + 1] = offset + gap;
					}
					++next;
				}
				// nextInt() % 2 is -1, 0 or 1, so each step adds 4, 5 or 6.
				offset += 5 + this.random.nextInt() % 2;
			}
			if (!placed) {
				this.mapTile[14] = 0;
				this.mapTile[15] = maxCoins - this.baseLapTimes[this.trackIndex];
			}
		} else {
			int m = 0;
			int n7 = 0;
			final byte[] bonus = { 10, 8, 6, 5, 4, 3, 2, 1 };
			// Selection sort: each pass takes the lowest finish time and sets it to MAX_VALUE so
			// the next pass skips it.
			for (int n9 = 0; n9 < 8; n9++) {
				int n11 = Integer.MAX_VALUE;
				for (int i = 0; i < 8; i++) {
					if (n11 > this.racerState[i * 18 + 17]) {
						n11 = this.racerState[i * 18 + 17];
						m = i * 18;
					}
				}
				this.racerState[m + 17] = Integer.MAX_VALUE;
				if (n9 == 0) {
					this.mapTile[1] = n11;
					n7 = n11;
				} else {
					// The winner's row holds the absolute time, every other row the gap behind the
					// winner.
					this.mapTile[n9 * 2 + 1] = n11 - n7;
				}
				this.mapTile[n9 * 2 + 0] = this.racerState[m + 6];
				if (instance.settings[78] == 2) {
					// Points per place 10, 8, 6, 5, 4, 3, 2, 1 are added by racer id.
					this.digitHeight[this.mapTile[n9 * 2 + 0]] += bonus[n9];
				}
			}
			if (this.shakeIntensity > this.mapPos) {
				this.shakeIntensity = this.mapPos;
				boolean_2 = true;
			}
			if (instance.settings[78] == 2) {
				for (int x = 0; x < 8; x++) {
					this.settings[45 + x] = this.digitHeight[x];
				}
			}
			// The best time for each of the 9 tracks is kept little-endian in four bytes from
			// offset 5; e.g. track 2 uses bytes 13 to 16.
			this.settings[5 + this.trackIndex * 4 + 0] = (byte) (this.shakeIntensity & 0xFF);
			this.settings[5 + this.trackIndex * 4 + 1] = (byte) ((this.shakeIntensity >> 8) & 0xFF);
			this.settings[5 + this.trackIndex * 4 + 2] = (byte) ((this.shakeIntensity >> 16) & 0xFF);
			this.settings[5 + this.trackIndex * 4 + 3] = (byte) ((this.shakeIntensity >> 24) & 0xFF);
		}
		return boolean_2;
	}

	final void resetSettings() {
		for (int i = 0; i < this.settings.length; i++) {
			this.settings[i] = 0;
		}
		for (int i = 0; i < 9; i++) {
			// The default best time of each track comes from CONFIG_INT_LAPS, in the same layout
			// updateRanks() writes.
			this.settings[5 + i * 4 + 0] = (byte) (CONFIG_INT_LAPS[i] & 0xFF);
			this.settings[5 + i * 4 + 1] = (byte) ((CONFIG_INT_LAPS[i] >> 8) & 0xFF);
			this.settings[5 + i * 4 + 2] = (byte) ((CONFIG_INT_LAPS[i] >> 16) & 0xFF);
			this.settings[5 + i * 4 + 3] = (byte) ((CONFIG_INT_LAPS[i] >> 24) & 0xFF);
		}
		this.settings[0] = 1;
		this.settings[1] = 1;
		this.settings[44] = 7;
		this.settings[65] = (this.settings[69] = (this.settings[83] = 0));
		this.settings[66] = (this.settings[70] = (this.settings[84] = 0));
		this.settings[67] = (this.settings[71] = (this.settings[85] = 1));
		this.settings[2] = 3;
		// save signature, checked by isSaveValid()
		this.settings[73] = 37;
		this.settings[74] = -113;
		this.settings[75] = -56;
		this.settings[76] = 68;

		// Only the first 78 bytes are stored; bytes from 78 up are cleared on every start by
		// initGame().
		saveRecord("S", this.settings, 78);
	}

	final boolean isSaveValid() {
		// Rebuilds a little-endian int from bytes 73 to 76; the four values written by
		// resetSettings() yield exactly this constant.
		final int n = ((((this.settings[76] & 0xFF) << 8 | this.settings[75] & 0xFF) << 8 | this.settings[74] & 0xFF) << 8)
				| this.settings[73] & 0xFF;
		if (n == 1153994533) {
			return true;
		}
		return false;
	}

	final void applyKey(int key, int index) {
		int inputMask = 0;
		switch (key) {
		case -1:
		case '2':
			inputMask = 1;
			break;
		case -5:
		case '0':
		case '5':
			inputMask = 16;
			break;
		case -3:
		case '4':
			inputMask = 4;
			break;
		case -4:
		case '6':
			inputMask = 8;
			break;
		case -2:
		case '8':
			inputMask = 2;
			break;
		case -7:
			inputMask = 0x2000000;
			break;
		case -6:
			inputMask = 0x1000000;
			break;
		case '1':
		case '7':
			inputMask = 0x20;
			break;
		case '3':
		case '9':
			inputMask = 0x40;
			break;
		default:
			return;
		}
		// A held key stays in slot 0 until its release lands in slot 2; slot 1 keeps every key
		// pressed since the last poll, so a tap shorter than one frame is still seen once.
		savedScores[index] |= inputMask;
		savedScores[index + 1] |= inputMask;
		// A release cancels any release recorded earlier for the same key in this frame, so
		// press-release-press leaves the key held.
		savedScores[index + 2] &= ~inputMask;
	}

	final void initScreen() {
		setupBuffers(0, 5632);
		releaseResources();
		loadImagePack(new String("/11"));
		this.buttonY = loadFramePack(new String("/15"), 1120);
		unpackFrames();
		unpackImages();
		buildImage(0, 1, instance.getFrameData(this.buttonY, 0));
		buildImage(2, 1, instance.getFrameData(this.buttonY, 0));
		buildImage(1, 1, instance.getFrameData(this.buttonY, 1));
		this.buttonImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			this.buttonImages[i] = Image.createImage(32, 32);
			final Graphics graphics = this.buttonImages[i].getGraphics();
			graphics.setClip(0, 0, 32, 32);
			drawFrame(graphics, 0, 0, 1, this.tileTransforms[i], instance.getFrameData(this.buttonY, 1));
			// immutable copy of the drawn tile
			this.buttonImages[i] = Image.createImage(this.buttonImages[i]);
		}
		this.buttonImage = loadImage(new String("/16"));
		prepareMenu(0);
		setState(3, 12000);
		this.buttonPressed = false;
		loadCount = 0;
		System.gc();
	}

	final void setState(final int buttonState, final int delay) {
		this.buttonState = buttonState;
		startTimer(delay);
	}

	final void clearImages() {
		this.buttonImages = null;
		setupBuffers(0, 0);
		releaseResources();
		System.gc();
	}

	public GameScreen(final CTmidlet midlet) {
		final int[] order = { 0, 1, 2, 3, 4, 5, 6, 7 };
		this.trackImageSpecs = new int[] { 0, 3, 1, 1, 2, 1, 13, 0, 1, 26, 4, 1, 27, 1, 1, 49, 1, 1, 52, 5, 1, 130, 6, 16,
				106, 7, 24, 58, 8, 48, 52, 5, 6 };
		this.tileTransforms = new int[] { 0, 6, 3, 5 };
		this.goalButton = false;
		this.settings = new byte[88];
		this.savedScores = new int[5];
		instance = this;
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.playingFlag = false;
		this.loadingFlag = false;
		this.preloaded = false;
		this.closing = false;
		this.soundBlocked = false;
		this.muted = true;

		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {
		if (!initGame()) {
			this.midlet.shutdown();
		} else {
			while (!this.closing) {
				updateKeys();
				switch (main_nmode) {
				case 1:
					switch (updateScreen()) {
					case 1:
						this.closing = true;
						exitScreen();
						break;
					case 3:
						keysPressed = 0;
						keysChoose = 0;
						exitScreen();
						initRace();
						runStep();
						main_nmode = 2;
						for (int i = 0; i < 5; i++) {
							savedScores[i] = 0;
						}
						break;
					}
					break;
				case 2:
					switch (runStep()) {
					case 2:
						keysPressed = 0;
						keysChoose = 0;
						releaseRace();
						enterScreen();
						updateScreen();
						main_nmode = 1;
						for (int j = 0; j < 5; j++) {
							savedScores[j] = 0;
						}
					}
					break;
				case 3:
					switch (stepIntro()) {
					case 2:
						main_nmode = 1;
						break;
					}
					break;
				}
				if (this.shakeCount != 0) {
					this.display.vibrate(this.shakeCount);
					this.shakeCount = 0;
				}

				instance.checkPendingPlay();
				// While hidden no repaint is requested, because paint() would never clear
				// playingFlag and the wait below would not end.
				if (!this.soundBlocked) {
					instance.playingFlag = true;
					instance.repaint(0, 0, 240, 320);
					instance.serviceRepaints();
					// wait until paint() has run
					do {
						try {
							Thread.sleep(1L);
						} catch (Exception ex) {
						}
					} while (instance.playingFlag);
				}
				// Caps the loop at about 15 frames a second: each pass waits until 1000 / 15 = 66
				// ms have passed since the previous one.
				do {
					Thread.yield();
				} while (this.lastFrameTime > System.currentTimeMillis());

				this.lastFrameTime = (System.currentTimeMillis() + 1000L / 15L);
				loadCount++;
				if (!this.canPlay && System.currentTimeMillis() >= goalTimer) {
					this.canPlay = true;
				}
			}

			instance.playingFlag = true;
			instance.repaint(0, 0, 240, 320);
			instance.serviceRepaints();
			do {
				try {
					Thread.sleep(1L);
				} catch (Exception ex2) {
				}
			} while (instance.playingFlag);

			instance.stopAll();
			this.display.vibrate(0);
			this.setFullScreenMode(false);
			this.midlet.shutdown();
		}
	}

	final boolean initGame() {
		if (this.muted) {
			System.gc();
			this.canPlay = true;
			this.random = new Random(System.currentTimeMillis());
			// A missing record and a record without the signature both end in factory settings
			// being written back.
			if (!loadRecord("S", this.settings)) {
				resetSettings();
			}
			if (!isSaveValid()) {
				resetSettings();
			}

			instance.resetPlayers();

			loadFileHeaders();
			// Bytes 78 and above hold per-run state and are not taken from the stored record.
			for (int i = 78; i < this.settings.length; i++) {
				this.settings[i] = 0;
			}

			loadStringTable(new String("/25"), 0);
			instance.preloadAllPlayers();
			this.lastFrameTime = System.currentTimeMillis();

			loadCount = 0;
			initScreen();
			main_nmode = 3;
			this.display.setCurrent(this);

			this.setFullScreenMode(true);

			System.gc();
			this.muted = false;
		}
		return true;
	}

	protected final void paint(final Graphics g) {
		if (!this.muted) {
			// Set by showNotify(); the first paint after the screen returns forces a full redraw
			// even without a pending frame request.
			if (this.preloaded) {
				this.preloaded = false;
				this.playingFlag = true;
				this.loadingFlag = true;
			}
			if (this.playingFlag) {
				switch (main_nmode) {
				case 2:
					renderFrame(g);
					break;
				case 1:
					paintOverlay(g);
					break;
				case 3:
					paintTitle(g);
					break;
				}
			}
		}
		// On shutdown the run loop requests one last repaint so this message shows before players
		// stop and the midlet exits.
		if (this.closing) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setFont(Font.getFont(64, 0, 8));
			g.setColor(16777215);
			g.drawString(new String("Please wait..."),
					(240 - Font.getFont(64, 0, 8).stringWidth("Please wait...")) >> 1, 144 + Font.getFont(64, 0, 8).getHeight(),
					36);
		}
		// Clearing the flag releases the game thread, which spins until paint() has run once for
		// the frame it requested.
		this.playingFlag = false;
		this.loadingFlag = false;
	}

	protected final synchronized void KEYPRESSED(final int keyCode) {
		applyKey(keyCode, INPUT_STATE_PRESSED);
	}

	protected final synchronized void KEYRELEASED(final int keyCode) {
		applyKey(keyCode, INPUT_STATE_COMMITTED);
	}

	protected final synchronized void hideNotify() {
		if (!this.soundBlocked && !this.closing) {
			this.soundBlocked = true;
			System.gc();

			if (instance.players != null) {
				instance.stopAll();
			}
			// Stops any vibration still running and drops all key state so no key stays stuck down
			// when the screen comes back.
			this.display.vibrate(0);

			this.keysPressed = 0;
			this.keysChoose = 0;
			for (int i = 0; i < 5; i++) {
				this.savedScores[i] = 0;
			}
			switch (main_nmode) {
			case 2:
				// Only a running race is suspended; the title and menus simply resume.
				if (!this.closing) {
					suspend();
				}
				break;
			}
		}
	}

	protected final synchronized void showNotify() {
		if (!this.soundBlocked) {
			return;
		}
		this.soundBlocked = false;
		System.gc();

		this.preloaded = true;
	}

	final synchronized void updateKeys() {
		keysChoose = savedScores[1];
		keysPressed = savedScores[0];
		// Keys still held stay in slot 1 for the next poll; only released ones are dropped from
		// the latched set.
		savedScores[1] &= ~savedScores[0];
		// Releases are applied only after this frame has seen the key, so a quick tap is reported
		// as pressed for exactly one frame.
		savedScores[0] &= ~savedScores[2];
		savedScores[2] = 0;
		// opposite directions pressed together cancel out
		if ((keysPressed & 0xc) == 12) {
			keysPressed &= ~0xc;
		}
		if ((keysPressed & 3) == 3) {
			keysPressed &= ~3;
		}
	}

	final byte stepIntro() {
		switch (this.buttonState) {
		default:
			break;
		case 2:
			setState(0, 0);
			break;
		case 4:
			setState(1, 10000);
			this.buttonPressed = true;
			break;
		case 0:
			canPlay = true;
			return 2;
		case 1:
		case 3:
			// On the second frame after entry the intro sound is queued once; the branch for
			// loadCount 2 does nothing.
			if (loadCount == 1) {
				queuePlay(0);
			} else if (loadCount == 2) {
			} else if (loadCount > 15) {
				if (goalButton) {
					this.buttonImage = null;
				}
				// Set by state 4; the title assets are freed once and goalButton keeps later
				// passes from showing the prompt again.
				if (this.buttonPressed) {
					cancelPending();
					releaseResources();
					clearImages();
					enterScreen();
					this.buttonPressed = false;
					goalButton = true;
				}
				// The title waits until the timer runs out or one of the direction, fire or soft
				// keys is pressed, then moves to the next state.
				if (!goalButton && !canPlay && (keysChoose & 0x300001F) == 0) {
					break;
				}
				this.buttonState++;
			}
			break;
		}
		return 0;
	}

	final int randomUpTo(final int limit) {
		int v;
		if ((v = this.random.nextInt()) < 0) {
			v = -v;
		}
		// For a limit of 15 the result is 0 to 15; Integer.MIN_VALUE stays negative after negation
		// and gives a negative result.
		return v % (limit + 1);
	}

	final void paintTitle(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (this.buttonState) {
		case 3:
		case 4: {
			final int steps = randomUpTo(15) + 1;
			// v is 0 or 1, so the jitter of the sprites drawn below is switched on for about half
			// of each random period.
			final int v = loadCount % steps * 2 / steps;
			for (int j = 0; j < 10; j++) {
				int n = loadCount + j;
				for (int x = 0; x < 8; x++) {
					g.drawImage(this.buttonImages[n++ & 3], x * 32, j * 32, 0);
				}
			}
			g.setColor(10070528);
			for (int i = 0; i < 160; i++) {
				g.drawLine(0, i * 2, 240, i * 2);
			}
			if (loadCount % (30 + randomUpTo(5)) != 0) {
				drawFrame(g, 32 + randomUpTo(4) * v, 144 + randomUpTo(3) * v, 0, 0, instance.getFrameData(this.buttonY, 0));
			}
			if (loadCount % (20 + randomUpTo(6)) != 0) {
				drawFrame(g, 124 + randomUpTo(2) * v, 240 + randomUpTo(1) * v, 2, 0, instance.getFrameData(this.buttonY, 0));
			}
			break;
		}
		case 2:
		case 1:
			if (this.buttonImage != null) {
				g.drawImage(this.buttonImage, 240 - this.buttonImage.getWidth() >> 1, 320 - this.buttonImage.getHeight(), 0);
				if (!goalButton) {
					g.setFont(Font.getFont(64, 0, 8));
					g.setColor(0);
					g.drawString(instance.getString(69), 11, 288, 36);
					// The text is drawn four times in black, shifted by one pixel each way, then
					// in white on top to give it an outline.
					g.drawString(instance.getString(69), 9, 288, 36);
					g.drawString(instance.getString(69), 10, 289, 36);
					g.drawString(instance.getString(69), 10, 287, 36);
					g.setColor(16777215);
					g.drawString(instance.getString(69), 10, 288, 36);
				}
			}
			break;
		default:
			break;
		}
	}

	final void startTimer(final int delay) {
		this.goalTimer = System.currentTimeMillis() + delay;
		this.canPlay = false;
	}

	final void queueVibrate(final int n) {
		// Vibration is only queued while settings byte 1 is non-zero; the run loop sends it and
		// clears it.
		if (this.settings[1] != 0) {
			this.shakeCount = n;
		}
	}
}
