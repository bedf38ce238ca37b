/*
 * Runs a racing game on a 240x320 full-screen MIDP canvas. The constructor starts a thread whose
 * run loop polls keys, steps one of three modes chosen by gameMode (title intro, menus, race),
 * asks for a repaint and waits until paint() has drawn, holding frames to about 15 per second.
 * Graphics come from numbered resource packs: registerSection and addPalette calls come first,
 * then buildSections and loadPalettes parse them into shared tile, frame and palette arrays, and
 * releaseResources clears those before the next mode registers its own. The settings byte array,
 * kept as record 1 of store "S", carries options, best times and race results between menus and
 * races, while sound requests are queued and started once per frame.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;

public final class GameScreen extends FullCn implements Runnable, PlayerListener {


    // ===== Audio State =====
    String[] mimeTypes = {
        "audio/amr",    // Case 0: AMR files
        "audio/wav",    // Case 1: WAV files
        "audio/midi"     // Case 2: MIDI files
    };

    // per track: mime type index, loop flag
    int[] formatFlags = {
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 1
    };
    /**
     * Six entries, one per slot of players; slot i is loaded with the mime type that formatFlags[2
     * * i] selects. Every pair in formatFlags selects index 2, and only the pair for track 5 has
     * its loop flag set, so playerUpdate restarts no other track.
     */
    String[] resourcePaths = {
        "/26",  // Track 0
        "/12",  // Track 1
        "/22",  // Track 2
        "/24",  // Track 3
        "/23",  // Track 4
        "/9"   // Track 5
    };
    /**
     * Track whose player was last started or prefetched, or -1 when none; playerUpdate, stopTrack
     * and updateScreen all read it.
     */
    int currentTrack = -1;
    int lastStoppedTrack = -1;
    /**
     * Six slots, allocated by resetPlayers. A null slot is rebuilt on demand by createPlayer, and
     * closePlayer sets a slot back to null after closing it.
     */
    Player players[];
    /**
     * 1 while a request from queuePlay waits for checkPendingPlay, -1 otherwise.
     */
    int pendingPlay;
    int pendingTrack;
    /**
     * Loaded by loadSineTable for a race and dropped by unloadSineTable. Every reader masks its
     * index with 1023, and adding 256 to an index gives the quarter-turn shift.
     */
    int[] sineTable;

    /**
     * Sprite pack resources. registerSection looks a path up in this list, so any pack that is
     * registered must appear here, and loadFileHeaders reads a 32-byte header from each entry.
     */
    final String[] imagePaths = {"/11", "/8", "/3", "/4", "/14"};
    /**
     * Byte count that buildSections reads from each pack, in imagePaths order; loadFileHeaders
     * copies these into fileSizes instead of taking a size from the header.
     */
    int[] dataSizes = {3072, 58400, 31376, 9776, 31440};

    // ===== Strings =====
    String stringPool;
    short stringCount;
    /**
     * stringCount + 1 offsets into stringPool; string i spans offsets i to i + 1, so the extra
     * last entry closes the final string.
     */
    int[] stringOffsets;

    // ===== Slots =====
    int slotCount;
    int[] itemIds;
    int[] indexBuffer;
    /**
     * allocSlots gives every slot a weight of 32768 and makes itemIds and indexBuffer identity
     * maps.
     */
    int[] slotWeights;
    /**
     * For each registered section, in registration order, the index of its pack in imagePaths.
     * There are ten slots, so at most ten sections can be registered between resets.
     */
    int[] sectionIndex;
    int[] sectionTileCounts;
    int sectionCount;
    /**
     * Running totals of groups, frames, tiles and draw cells over the sections registered so far.
     * registerSection returns the totals as they were before it added a pack, and these become
     * that section's bases; buildSections sizes its arrays from the final totals.
     */
    int groupTotal;
    int frameTotal;
    int tileTotal;
    int commandTotal;
    int[] paletteOffsets;
    /**
     * Pending palette registrations, at most ten, consumed by loadPalettes and cleared by
     * resetPalettes.
     */
    String[] palettePaths;
    int paletteCount;
    /**
     * Grows by 18 for each addPalette call and sizes paletteRows in loadPalettes.
     */
    int paletteRowTotal;

    // ===== Tiles and Frames =====
    int[][] paletteRows;
    /**
     * Per frame group: bit 0 is set when the group header's low nibble is 1.
     */
    int[] frameFlags;
    /**
     * Per group, the first and last global frame index, both inclusive, so a group's frame count
     * is limit - start + 1.
     */
    short[] frameLimits;
    short[] frameStart;
    /**
     * Per frame, the low nibble of the frame header shifted left by 8.
     */
    short[] cellFlags;
    /**
     * Per frame: the low 12 bits are the offset of its first cell in drawCommands and the high 4
     * bits its cell count, as drawAnimation unpacks them.
     */
    short[] animIndex;
    /**
     * Per global tile, the pixel size. Font glyphs are tiles too, so drawText measures text with
     * these and with cellX and cellY.
     */
    short[] tileWidths;
    short[] tileHeights;
    /**
     * Per tile, x and y offsets that drawTile adds to the draw position.
     */
    short[] cellX;
    short[] cellY;
    /**
     * Four shorts per cell: x offset, y offset, global tile index, and transform bits taken from
     * the top two bits of the stored tile word.
     */
    short[] drawCommands;
    int imageCount;
    /**
     * Per tile: 4 or 2 bits per pixel while the pixels are still packed, and 0 once ensureImages
     * has made an Image, which switches drawTile to the cached image.
     */
    byte[] tileBitDepths;
    /**
     * Packed pixel words per tile. A reused tile shares its source's array, and ensureImages drops
     * the array after conversion.
     */
    short[][] tilePixels;
    Image[] images;

    /**
     * Per-pack header values filled by loadFileHeaders and summed by registerSection.
     */
    int[] fileSizes = new int[imagePaths.length];
    short[] fileTileCounts = new short[imagePaths.length];
    short[] fileGroupCounts = new short[imagePaths.length];
    short[] fileFrameCounts = new short[imagePaths.length];
    short[] fileCommandCounts = new short[imagePaths.length];
    short[] frameCount = new short[imagePaths.length];

    // ===== Render Tables =====
    int[] itemScripts;
    /**
     * Masks as applyKey sets them: 1 for '2', 2 for '8', 4 for '4' and 8 for '6', so the sequence
     * is the keys 2, 4, 4, 2, 8, 6, 6, 8.
     */
    int[] comboKeys = {1, 4, 4, 1, 2, 8, 8, 2};
    int channelIndex;
    boolean zenMode;
    /**
     * Road tile converted by loadTrack at a width of 408; each screen row of road shows one row of
     * it.
     */
    Image roadImage;
    int segment;
    int newCount;
    int sourceIndex;
    int fontPalette;
    int speedNum;
    int speedDen;
    int carSpeed;
    int[] heightTable;
    int[] scoreTable;
    int[] luckTable;
    int carOffX;
    int carOffY;
    short[] trackX;
    short[] trackY;
    short[] trackCurve;
    short[] trackWidth;
    String[] labels;
    boolean smokeActive;
    boolean zoomActive;
    boolean curveDouble;
    boolean dimDir;
    boolean started;
    boolean spawnMap;
    byte stateByte;
    int arrowX;
    int arrowY;
    int align;

    // ===== Track Data =====
    int[] racerNameIds = {3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Per track, in tenths of a second as drawClock splits them, so 853 is 1'25"3. updateRanks
     * builds the time-trial grid around these values, and the nine entries match the nine
     * trackConfigs.
     */
    int[] referenceTimes = {853, 754, 696, 842, 779, 787, 617, 913, 869};
    /**
     * Each value is the matching referenceTimes entry minus 5. resetSettings and the reset branch
     * in updateScreen store them as the starting best times.
     */
    int[] defaultBestTimes = {848, 749, 691, 837, 774, 782, 612, 908, 864};
    int[] rankBuffer;
    int stageCount;
    /**
     * Points per racer id, copied from settings[45..52] by initRace and written back by
     * updateRanks when settings[78] is 2.
     */
    byte[] championshipPoints;

    // ===== Images =====
    Image logoImage;
    Image footerImage;
    Image bottomBarImage;

    // ===== Timing / Speed =====
    int clockTimer;
    /**
     * 1 while a slowing bit (2 or 16) is in the player's flags; the HUD draws it through
     * drawnValues[9].
     */
    int braking;
    int clockLimit;
    /**
     * Race clock: [0] counts 256 per tenth and wraps at 2560, [1] is the tenths digit taken from
     * it, [2] the seconds units, [3] the seconds tens and [4] the minutes. raceStep and
     * updateState advance it by 170 per step.
     */
    int[] clock;
    int levelIndex;
    int fontSize;
    /**
     * Frame drawn for the player's car, and the crash smoke frame or -1 for none; raceStep chooses
     * both each step.
     */
    int playerFrame, crashSmokeFrame;
    /**
     * When true, the menu arms on the next timed-out updateScreen without waiting for a key.
     */
    boolean needsInit;
    int crashFrame;
    /**
     * Map rows in one lap, summed by initRace; track positions wrap at lapRows << 8.
     */
    int lapRows;
    int gear;
    int curSeg;
    int rawSeg;
    int carFrames;
    int leftEdge;
    int rightEdge;
    int trackCount;
    int rank;
    int plane;
    int dir;
    int[] smokeL;
    int bossX;
    int bossY;
    int[] curveTableB;
    int spinDir;
    boolean pal;
    /**
     * (type, position) pairs. Positions are 8.8 track units that are compared with the player's
     * position shifted right by 8, and types 0 to 4 each select a pair in laneEdges.
     */
    int[] laneMarkings = {1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0,
            163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3, 278016};
    /**
     * Five (left, right) pairs in the units of a car's lateral word. renderFrame scales them by
     * 102 / 65536 and then by gearTable for the line's depth.
     */
    int[] laneEdges = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
    int[] hpTiers;
    boolean holding;
    int hpCurrent;
    int hpMax;
    int hpSeg;
    int[] lightsTable;
    int[] stagesTable;
    int hillStep;
    int colAccel;
    int curSeg2;
    int[] bestTimeTable;
    int distTraveled;
    int totalDist;
    int maxSpeed;
    int scoreBase;
    int stageIdx;
    int minuteRank;
    int segSpeedRef;
    /**
     * Roadside lists in groups of four ints: entry word, lateral offset, repeat count, and rows to
     * wait before the next placement. In an entry word the low 12 bits are a frame group, bit 12
     * picks raceSections[0] or [1], and bits 13 to 17 a palette row; for example 57346 is group 2,
     * section bit 0, row 7. List 0, with entry -1 and a gap of Integer.MAX_VALUE, never places
     * anything.
     */
    int[][] roadsideLists = {{-1, 0, 0, Integer.MAX_VALUE}, {57346, 768, 1, 300, 57345, 768, 1, 300},
            {57346, 768, 1, 200, 57345, 768, 1, 200}, {65546, 768, 1, 200}, {65542, 768, 1, 10}, {65541, 768, 1, 10},
            {49155, 768, 1, 200, 49156, 768, 1, 200}, {49155, 768, 1, 200, 49156, 768, 1, 200}, {65536, 1024, 1, 50},
            {65543, 768, 1, 20}, {65545, 1536, 1, 40}, {49156, 768, 1, 200, 49155, 768, 1, 200},
            {65541, 768, 1, 20, 65546, 819, 1, 60}, {65542, 768, 1, 20, 65546, 921, 1, 60}, {57352, 1536, 1, 60}};
    int[] recordTable;
    int cutscene;
    int cutsceneTimer;
    int cutsceneMax;
    int[] enemies;
    /**
     * Depth added for each road line from far to near; initRace sets 266.
     */
    int depthStep = 0;
    int rivalsAtt;
    int rivalsDefl;
    int winFlag;
    Image menuImage;
    Image comboImage;
    int skyWidth;
    Image upperSkyImage;
    boolean keyReleased;
    int spawnX, spawnY;
    int rivalFound;
    int bgOffset;
    int lapCount;
    int[] lapTimes;
    int pendingL;
    int pendingWR;
    int anchorCarY, anchorCarX, anchorCarYOld;
    int bgX, bgY;
    int bgXOld;
    boolean introActive;
    boolean resetFlag;
    boolean lft;
    int bgYOld;
    int layerScrollX0, layerScrollX1;
    int atticActive;
    int atticIndex;
    int atticVx, atticVy;
    int combo;
    int frameMax;
    int currentFrame;
    int palIndex;
    int pix0, pix1, pix2, pix3;
    int touchIndex;
    int[][] smokeX, smokeY;
    int[] gearTable;
    int[] lineIndexes;
    int[] curveTable;
    int[][] roadRows;
    int mapRow;
    int mapOffset;
    int sramPart;
    int[][] hillRows;
    byte[] keyResults;
    byte[] keyMap;
    int[] keyCodes;
    int[] keyTimes;
    int curveMix = 0;
    int introStep = 0;
    int raceIdx = 0;
    int fontSmall, fontBig;
    int menuState, menuSubState;
    int menuId, menuCount;
    int titleId;
    int[] menuValues;
    int[] menuOffsets;
    int[] menuWidths;
    /**
     * Palette handle used for the icon pack in the menus.
     */
    int iconPalette;
    int altFontIndex2;
    int scoreHigh;
    /**
     * Pause dialog texts, strings 123 and 126, whose widths are cached in labelStartX and
     * labelPauseX.
     */
    String labelStart, labelPause;
    int dialogOffset;
    int curPhase;
    short messageLength;
    int magicRequired;
    Image borderImage;
    byte dialogType;
    boolean msgPosDir;
    boolean twice;
    int magicProgress;
    boolean flipX;
    boolean spawnPending;
    boolean introShown;
    boolean soundStarted = false;
    int mapBlockId;
    /**
     * Split-time text shown after a lap; its '+' or '-' sign is held in messagePrefix.
     */
    String message;
    String messagePrefix;
    String str;
    int pendingNth;
    int mapRotation;
    int specialFontDir;
    /**
     * Frame-group offsets within raceSections[1]. Other cars read them by sector + band * 8 and
     * the player by a lean index from 0 to 7. Entries equal to 8 all point at group 8, where the
     * band or lean picks the frame.
     */
    int[] carGroups = {17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Sky image paths, chosen by trackConfigs[track][1] and [2].
     */
    String[] lowerSkyPaths = {"/5", "/6", "/7"};
    String[] upperSkyPaths = {"/20", "/21"};
    /**
     * Per track: {ground colour, sky colour}, {lowerSkyPaths index}, {upperSkyPaths index}, {table
     * entry holding the map}; the map entries run from 4 to 12.
     */
    int[][][] trackConfigs = {{{8620865, 10798574}, {0}, {0}, {4}}, {{8947848, 4821759}, {1}, {1}, {5}},
            {{8882499, 10798574}, {2}, {0}, {6}}, {{8096528, 4821759}, {0}, {1}, {7}},
            {{9145145, 10798574}, {1}, {0}, {8}}, {{8947780, 4821759}, {2}, {1}, {9}},
            {{8620890, 10798574}, {0}, {0}, {10}}, {{8882499, 4821759}, {1}, {1}, {11}},
            {{8618817, 10798574}, {2}, {0}, {12}}};
    int[] menuItems;
    boolean menuLocked;
    int menuSelection;
    Image[] menuImages;
    Image topBarImage;
    int[] decodeTiles;
    boolean dimmed;
    int msgTimer;
    int msgStartX;
    int msgPosX;
    int dialogWidth;

    // ===== System State =====
    public static GameScreen instance = null;
    /**
     * Owning midlet; run calls its shutdown when the game ends.
     */
    CTmidlet midlet;
    Display display;
    /**
     * Ends the run loop. Audio and screen callbacks on other threads also read it, so it is
     * volatile.
     */
    volatile boolean closing;
    /**
     * Set by run before each repaint and cleared at the end of paint; run sleeps in 1 ms steps
     * until it is clear.
     */
    volatile boolean repaintPending;
    /**
     * Tells the paint code to redraw everything this frame; paint clears it afterwards.
     */
    volatile boolean needsRedraw;
    /**
     * Set by showNotify so that the next paint forces a full redraw.
     */
    volatile boolean redrawOnShow;
    /**
     * True until initGame has finished; paint draws nothing before then.
     */
    boolean initPending;
    /**
     * True between hideNotify and showNotify. queuePlay and run's repaint request are skipped in
     * the meantime.
     */
    volatile boolean screenHidden;
    int phase;
    Random random;
    int frameCounterMain;
    long nextFrameTime;
    /**
     * Becomes true once the time set by startTimer has passed. run checks it once per frame after
     * pacing, and many states wait on it before they react to keys.
     */
    boolean timedOut;
    int vibrateDuration;
    long startTime;
    /**
     * 88 option and progress bytes. Only the first 78 are saved to store "S", and initGame clears
     * bytes 78 to 87 at start, so those last only for the session. Bytes 5 to 40 hold nine
     * little-endian best times, four bytes per track.
     */
    byte[] settings;
    /**
     * Key words written by applyKey from the key callbacks: [0] keys held, [1] keys pressed since
     * the last poll, [2] keys released since the last poll. updateKeys turns them into keysHeld
     * and keysNew.
     */
    int[] keyStates;
    /**
     * Keys down at the last poll, with opposite directions cancelled by updateKeys.
     */
    int keysHeld;
    /**
     * Keys pressed since the previous poll; each press appears here for one poll only.
     */
    int keysNew;

  int levelNumber;
  int[] spriteIds;

  /**
   * Position within comboKeys; reset to 0 by a wrong key or by enterScreen.
   */
  int comboIndex;
  boolean comboEntered;
  Image background;
  /**
   * Low nibble of the current screen's header word in screenTable. It selects both the key
   * handling in updateScreen and the layout in paintLines.
   */
  int screenKind;
  /**
   * Number of filled entries in the 50-entry line arrays for the current screen.
   */
  int lineCount;
  /**
   * Rows that wrapLine has counted on scrolling screens; the scroll range and the down arrow
   * depend on it.
   */
  int scrollRowCount;
  /**
   * Screen id, with bit 31 set, chosen by a script's 0x70000000 command; updateScreen opens it
   * when runScript returns 1.
   */
  int pendingTarget;
  /**
   * Extra stack levels to drop after a script's screen change, set by the 0xb0000000 command.
   */
  int popCount;
  /**
   * Current screen id without bit 31; it indexes savedSelections.
   */
  int screenId;
  int selectedIndex;
  /**
   * Table entry 13: a flat list where each screen is its id, a header word, then one word per
   * line, ending with -1.
   */
  int[] screenTable;
  /**
   * Last selected row per screen id, 25 slots; created on the first enterScreen and kept across
   * later ones.
   */
  int[] savedSelections;
  /**
   * Screens to go back to, each with bit 31 set; changeScreen mode 1 pushes onto it and mode 2
   * pops from it.
   */
  int[] screenStack;
  int stackDepth;
  /**
   * On scrolling screens, a row offset from 0 down to minus the hidden rows, multiplied by 20 when
   * drawn; on other kinds, a pixel y for the top of the list.
   */
  int listY;
  short[] lineX;
  short[] lineY;
  /**
   * Per-row flags; bit 0x80 marks the highlighted row.
   */
  short[] lineFlags;
  /**
   * Per-row id from the low 12 bits of its line word; runScript receives it and finds rows by it.
   */
  short[] lineIds;
  String[] lineTexts;
  /**
   * Set once updateScreen has run with the timer elapsed; paintMenu draws nothing before that.
   */
  boolean menuUpdated;
  /**
   * False until the first key, or needsInit, arms the screen; until then paintMenu draws only the
   * soft-key tiles.
   */
  boolean screenArmed;
  /**
   * Whether enterScreen has run before; only the first entry creates savedSelections.
   */
  boolean menusEntered;
  /**
   * True while background holds image "/13"; changeScreen swaps to "/10" for kind 7 and back again
   * for other kinds.
   */
  boolean menuBackdrop;
  /**
   * Set on entry and whenever settings[77] changes, so updateScreen rechecks the music.
   */
  boolean dirty;
  /**
   * Last settings[77] value that updateScreen saw.
   */
  byte seenLanguageFlag;
  int iconSection;
  /**
   * Widest of strings 12, 24 and 33, measured for kind 6 layouts.
   */
  int textColumnWidth;
  /**
   * Menu repaint bits; 65535 marks every part dirty.
   */
  int dirtyMask;
  /**
   * Section handle for "/4" in the menus. It is registered first, so its tiles start at 0, and
   * paintMenu uses the tiles at offsets 0 to 6.
   */
  int uiSection;
  int uiPalette;

  int menuIndex;
  int[] noteTimers;
    int[] frameLengths;
    int[] envelopeLevels;
    int[] tileOffsets;
    int spriteCount;
    int cellCount;
    int[] rankings;
    /**
     * Best time for the current track in tenths, read from settings at race start and written back
     * by updateRanks.
     */
    int storedBest;
    int bottomBarsHeight;
    /**
     * Height of the top bar image; road drawing starts below it.
     */
    int topBarHeight;
    /**
     * Eight cars of 18 ints each; the player is car 7, at offset 126. Per car: 0 lateral position,
     * 2 track position in 8.8 rows wrapping each lap, 3 distance that does not wrap, 4 and 5 the
     * previous values of 0 and 2, 6 racer id, 7 stun ticks in the low nibble with bit 31 set after
     * the lap line, 8 laps, 9 segment index, 10 and 11 offsets of the cars ahead and behind, 12
     * control flags, 13 steering, 14 sideways push, 15 scaled speed, 16 unscaled speed, 17 finish
     * time.
     */
    int[] carState;
    /**
     * Segment type and curve bits that a sign was last chosen for, so each segment is looked at
     * once.
     */
    int lastSignCommand;
    /**
     * Sign to flash: the low 12 bits are a frame group of raceSections[0] and bits 12 to 15 a
     * frame offset; -1 when there is none.
     */
    int signFrame;
    int signTicks;
    int signSide;
    boolean signPaired;
    /**
     * Copy of settings[84]; 0 changes updateCar's speed factors to 254 and 272 out of 256.
     */
    int gearbox;
    /**
     * Scale, out of 256, for the sideways push on curves in updateState. It starts at 240, 256 or
     * 272 and grows by accel each lap up to 320.
     */
    int cursorY;
    int accel;
    /**
     * Speed scale out of 256, lowered as settings[85] rises.
     */
    int frame;
    int steeringGain;
    int leftSmokeFrame;
    int rightSmokeFrame;
    int leftSmokeTime;
    int rightSmokeTime;
    int brakingTicks;
    /**
     * Spark frame shown while the player scrapes the road edge, or -1.
     */
    int sparkFrame;
    /**
     * Four ints per run of map rows that share type and curve bits: the run's last row word, its
     * end position in 8.8 rows, and the high halves of that row's other two words.
     */
    int[] segmentTable;
    int segmentCount;
    /**
     * Number of pairs filled in laneBuffer this step.
     */
    int visibleMarkings;
    /**
     * (type, distance in rows) pairs for the lane markings in view.
     */
    int[] laneBuffer;
    /**
     * First laneMarkings pair that the next search starts from.
     */
    int markingIndex;
    boolean layoutWrapped;
    /**
     * The 13 HUD values last drawn; -1 forces every one to be drawn the first time.
     */
    int[] drawnValues;
    /**
     * Forces every HUD part to be drawn this frame; renderFrame clears it after the HUD.
     */
    boolean fullRedraw;
    /**
     * Bit 1 redraws the top bar and bit 0 the footer.
     */
    int dirtyFlags;
    /**
     * Car behind the player: a signed screen offset in the low 24 bits and a distance level 0 to 2
     * in the top byte; Integer.MAX_VALUE when there is none.
     */
    int chaserMarker;
    /**
     * Left objects use words 0 to 2 of a record (frame with flags, lateral offset, map row) and
     * right objects words 3 to 5. The two sides have separate read and write positions.
     */
    int[] roadsideRing;
    /**
     * Current roadside list for the left side. leftIndex is its current entry, leftCursor the rows
     * until the next placement and leftLength the placements left for this entry; the right side
     * has the same set.
     */
    int[] leftBoundary;
    int leftCursor;
    int leftLength;
    int leftIndex;
    int[] rightBoundary;
    int rightCursor;
    int rightLength;
    int rightIndex;
    /**
     * Next record to write for each side, wrapping at 300.
     */
    int leftWritePos;
    int rightWritePos;
    /**
     * Oldest record for each side that is still in view.
     */
    int leftReadPos;
    int rightReadPos;
    /**
     * Four ints per visible car: an animation toggle in word 0, lateral position, distance in
     * rows, racer id.
     */
    int[] visibleCars;
    int visibleCarCount;
    /**
     * (offset into visibleCars, distance) pairs, sorted by distance after they are collected.
     */
    int[] visibleCarOrder;
    /**
     * Frame counts of the car and object band groups; they index carBandLines and objectBandLines.
     */
    int carBandCount;
    int objectBandCount;
    /**
     * Rows already covered before the first map section; subtracted from that section's length
     * once.
     */
    int startRow;
    Image lowerSkyImage;
    /**
     * Stripe state, toggled every 25 rows.
     */
    boolean stripeOn;
    int stripeRows;
    /**
     * Screen row where road drawing ends, above the bottom bars.
     */
    int roadBottom;
    /**
     * Vertical offsets into roadImage for the two stripe states, 0 and 50.
     */
    int[] roadImageRows;
    int enemyX;
    int enemyY;
    /**
     * Player position in the ring of 504 road rows, in 8.8.
     */
    int roadPos;
    int lowerSkyY;
    /**
     * Sum of heading changes divided by 256; it sets the sky's horizontal scroll.
     */
    int skyScroll;
    /**
     * Road heading at the player's row.
     */
    int playerHeading;
    /**
     * 273 / 65536 is close to 1/240, so the product counts whole screen widths to take off the sky
     * x.
     */
    int skyWrapFactor;
    /**
     * True until the first fill of the 504-row ring has finished.
     */
    boolean prefilling;
    /**
     * True while a map section is supplying rows.
     */
    boolean sectionInProgress;
    /**
     * Cleared when the section's rows run out; the next step then starts the following section.
     */
    boolean sectionHasRows;
    /**
     * Rows to generate this step.
     */
    int scrollRows;
    /**
     * Rows by which the last section overran, or -1.
     */
    int carryRows;
    /**
     * Ring row that the next road row is written to.
     */
    int writeRow;
    /**
     * Map row given to new roadside objects; wraps at lapRows.
     */
    int streamRow;
    /**
     * Track number from settings[79], 0 to 8.
     */
    int trackIndex;
    /**
     * Curve value of the current section, stored in every row it writes.
     */
    int curveSharpness;
    /**
     * Rows left in the current section.
     */
    int sectionRows;
    /**
     * 0 or 1 turns the heading one way or the other on each row; 2 is straight.
     */
    int sectionCurve;
    /**
     * Heading built up row by row, 64 per curved row.
     */
    int roadHeading;
    /**
     * Progress through the section's hill blend, from 0 to 2^21.
     */
    int hillPhase;
    /**
     * Hill heights at the start and end of the section, as sign-extended bytes.
     */
    int prevHill;
    int nextHill;
    int curveRate;
    /**
     * Per visible line, the horizontal bend offset and the heading, rebuilt every frame.
     */
    int[][] lineBends;
    /**
     * Map for the track, read three ints at a time. The first int holds the hill byte in bits 24
     * to 31, the type in bits 20 to 23 (3 ends the map), a row count in bits 8 to 19 and the curve
     * value in bits 0 to 7; the next two ints hold roadside list ids in their low bytes.
     */
    int[][] trackData;
    /**
     * Line numbers at which the object detail band steps down; carBandLines does the same for
     * cars.
     */
    byte[] objectBandLines;
    byte[] carBandLines;
    /**
     * Section handles for packs "/8" (index 0) and "/3" (index 1).
     */
    int[] raceSections;
    /**
     * Palette handles paired with raceSections by index.
     */
    int[] racePalettes;
    /**
     * Font section handle. It is registered first after releaseResources, so its tiles start at 0.
     */
    int fontSection;
    /**
     * 0 count-in, 1 racing, 3 player finished, 5 best-time screen, 6 ranking by time, 7 ranking by
     * points; raceStep and renderFrame switch on it.
     */
    int racePhase;
    /**
     * Countdown animation: first frame, frame count, and the frame being shown, which is -1 before
     * the first timeout.
     */
    int countdownFirstFrame;
    int countdownFrames;
    int countdownFrame;
    /**
     * Clock digits at the last lap line, shown while showLastLap is set.
     */
    int[] lastLapDigits;
    /**
     * Clock digits of the best lap so far.
     */
    int[] bestLapDigits;
    /**
     * Best lap in tenths; Integer.MAX_VALUE until the first lap is done.
     */
    int bestTime;
    /**
     * Previous lap time in tenths, used for the split.
     */
    int lastLapTime;
    /**
     * Race time for finish stamps: 170 per step, stored in word 17 divided by 256 with rounding.
     */
    int elapsed;
    /**
     * Player's 0-based grid position.
     */
    int gridSlot;
    /**
     * 0 with no crash; 1 or 2 picks one of two crash animations.
     */
    short crashKind;
    /**
     * Cars that have finished; the catch-up loop in updateState runs until this reaches 8.
     */
    int completedLaps;
    Image backdrop;
    /**
     * Finish banner step: 0 not started, 1 finish text, 2 best-lap text.
     */
    byte bannerStep;
    /**
     * Shows the split text until the timer runs out.
     */
    boolean showSplit;
    /**
     * Pause dialog shown; hideNotify also sets it through suspend.
     */
    boolean dialogVisible;
    boolean raceOver;
    boolean initialized;
    /**
     * Makes each countdown sound play once per step.
     */
    boolean cueSent;
    /**
     * Shows lastLapDigits in place of the clock until the timer runs out.
     */
    boolean showLastLap = false;
    int crashFrameTime;
    String dialogTitle;
    int labelStartX;
    int labelPauseX;
    int dialogTitleWidth;
    int frameTicks;
    int currentFormat;
    int[] decodedData;
    int[] mapBuffer;
    int[] tileData;
    int offsetX;
    int offsetY;
    int areaWidth;
    int areaHeight;
    int sparkX;
    int carRow;
    int delta;
    int fractionAccum = 0;
    /**
     * Pause dialog row: 0 resume, 1 quit.
     */
    int pauseSelection;
    /**
     * 1 plus the number of cars that have gone farther than the player.
     */
    int racePosition;
    /**
     * Fill colours from trackConfigs for the ground band and for the sky above the upper sky
     * image.
     */
    int groundColor;
    int skyColor;
    int upperSkyY;
    /**
     * Pending white line, drawn one row per road line: x, y offset from the row, and width.
     */
    int whiteLineX = 0;
    int whiteLineY = 0;
    int whiteLineWidth = 0;
	/**
	 * Base index into keyStates for presses; releases use base 2.
	 */
	private static final int INPUT_STATE_PRESSED = 0;
	private static final int INPUT_STATE_COMMITTED = 2;
	int menuPage;
	int[] menuOptions;
	int event;
	int[] spriteX;
	int[] spriteY;
	int[] spriteW;
	int[] spriteH;
	int[] spriteFlags;
	int scrollY;
	int frameIndex;
	int[][] frameTables;
	short[] frameOffsets;
	byte[] imageData;
	boolean imagesLoaded;
	Image bufferImage;
	int speed;
	int heading;
	int lap;
	int place;
	int raceTime;
	int racerCount;
	int pathId;
	int stage;
	/**
	 * Triples of (first tile counted from raceSections[0]'s tile base, palette row, count) that
	 * loadTrack converts; set in the constructor.
	 */
	int[] trackImageSpecs;
	/**
	 * Set by stepIntro state 4 so that state 1 swaps the title assets for the menus.
	 */
	boolean releaseTitle;
	/**
	 * Intro state: 3 animated title, 4 then 1 title picture, 2 then 0 to leave.
	 */
	int titleState;
	/**
	 * Four 32x32 rotations of title tile 1, tiled across the screen.
	 */
	Image[] titleTiles;
	Image titleImage;
	/**
	 * drawRegion transforms for the four title tiles.
	 */
	int[] tileTransforms;
	/**
	 * Set once the title assets have been freed and the menus loaded.
	 */
	boolean titleReleased;
	/**
	 * Palette handle for the title pack.
	 */
	int titlePalette;
	/**
	 * 1 menus, 2 race, 3 intro; run and paint both dispatch on it.
	 */
	int gameMode;
	/**
	 * Vibration length requested this frame; run issues it and resets it to 0.
	 */
	int vibrateMs;
	/**
	 * Time at which timedOut becomes true.
	 */
	long timerEnd;
	/**
	 * Earliest time at which the next frame may start.
	 */
	long lastFrameTime;



    /**
     * Listener for every player that createPlayer builds. Only an end-of-media event while a track
     * is current matters, and the restart goes to players[currentTrack], not to the player passed
     * in.
     */
    public final void playerUpdate(Player playerInfo, String eventType, Object eventData) {
        // Ignores events during shutdown, while stopAll is closing the players.
        if (GameScreen.instance.closing) return;
        // restart tracks flagged to loop
        if (eventType == PlayerListener.END_OF_MEDIA && currentTrack != -1) {
            // The odd entry of each pair is the loop flag; with currentTrack 5 this reads
            // formatFlags[11], the only flag set to 1.
            if (formatFlags[(currentTrack << 1) + 1] == 1) {
                try {
                    players[currentTrack].start();
                } catch (Exception playerError) {
                }
            }
        }
    }

    /**
     * Called once by initGame before preloadAllPlayers; afterwards nothing is current or queued
     * and every slot is empty.
     */
    final void resetPlayers() {
        currentTrack = lastStoppedTrack = -1;
        players = new Player[6];
        instance.pendingPlay = -1;
    }
    
/**
 * Builds each missing player in advance, so that later playTrack calls start without reading a
 * resource first.
 */
final void preloadAllPlayers() {
        System.gc();
        for (int trackIndex = 0; trackIndex < 6; trackIndex++) {
            if (players[trackIndex] == null) {
                createPlayer(trackIndex);
            }
        }
        System.gc();
    }

     /**
      * Reads the resource for slot i with the mime type from the even entry of its formatFlags
      * pair, registers this class as its listener and realizes it. Every exception is swallowed;
      * if Manager.createPlayer fails the slot stays null, and the next playTrack tries again.
      */
     final void createPlayer(int i) {
        try {
            players[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream(resourcePaths[i]),
                                                        mimeTypes[formatFlags[ i << 1 ]] );
            players[i].addPlayerListener(this);
            players[i].realize();
        } catch (Exception e) {
        }
    }
    /** Stop current track */
    final void stopTrack(boolean sleep) {
        // Nothing to do when no track is current.
        if (currentTrack == -1) return;
        
        closePlayer(currentTrack);
        // The stopped track is kept in lastStoppedTrack so playTrack can recreate its player afterwards.
        lastStoppedTrack = currentTrack;
        currentTrack = -1;

        // The short sleep runs only when asked; cancelPending passes true and playTrack passes
        // false.
        if (sleep) {
            try {
                Thread.sleep(1);
            } catch (Exception sleepError) {
            }
        }
    }
    
    /**
     * Closes every slot whatever its state and drops any queued request; used by hideNotify and at
     * shutdown.
     */
    final void stopAll() {
        for (int i = 0; i < 6; i++) {
            closePlayer(i);
        }
        try {
            Thread.sleep(1);
        } catch (Exception e) {
            
        }
        instance.pendingPlay = -1;
    }
 /**
  * After close the slot is set to null, so the next playTrack or preload has to create the player
  * again.
  */
 final void closePlayer(int i) {
        if (players[i]!=null) {
            try {
                players[i].close();
            } catch ( Exception closeError ) {
            }
            players[i] = null;
            System.gc();
        }
    }
   
    /**
     * Mode 2 only prefetches the player and records it as current. Any other mode stops a
     * different current track, restarts this one from the beginning, sets the volume to 100 and
     * rebuilds the last stopped track's player. playNow uses mode 2 and checkPendingPlay uses mode
     * 1.
     */
    final void playTrack(int trackIndex, int mode) {
        if (players[trackIndex] == null) {
            createPlayer(trackIndex);
        }
        
        if (mode == 2) {  // Preload mode
            // lastStoppedTrack remembers the last stopped track; its player was closed, so it is rebuilt
            // to keep it ready for a quick restart.
            if (lastStoppedTrack != -1 && players[lastStoppedTrack] == null) {
                createPlayer(lastStoppedTrack);
            }
            
            try {
                players[trackIndex].prefetch();
                currentTrack = trackIndex;
            } catch (Exception prefetchError) {
            }
            
            return;
        }
        
        try {
            // Switching tracks closes the old player through stopTrack, which records it in
            // lastStoppedTrack.
            if (currentTrack != trackIndex) {
                stopTrack(false);
            }
            try {
                // A running player is stopped and rewound before start so playback begins again
                // instead of continuing.
                if (players[trackIndex].getState() == Player.STARTED) {
                    players[trackIndex].stop();
                    System.gc();
                    players[trackIndex].setMediaTime(-1);
                }
            } catch (Exception stopError) {
            }
            // If start throws, the outer catch skips the volume and bookkeeping steps, so
            // currentTrack keeps its old value.
            players[trackIndex].start();
            try {
                ((VolumeControl) ((Controllable) players[trackIndex]).getControl("VolumeControl")).setLevel(100);
            } catch (Exception volumeError) {
            }
            
            if (lastStoppedTrack != -1 && players[lastStoppedTrack] == null) {
                createPlayer(lastStoppedTrack);
            }
            
            // Recorded only after a successful start.
            currentTrack = trackIndex;
        } catch (Exception e) {
            
        }
    }
    /**
     * Called by run once per frame after the mode step, so at most one queued track starts per
     * frame.
     */
    final void checkPendingPlay() {
        // A pendingPlay value of 1 marks a queued request; it is cleared before playing so each request
        // plays once.
        if (instance.pendingPlay == 1) {
            instance.pendingPlay = -1;
            playTrack(instance.pendingTrack, 1);
        }
    }
    /**
     * Stops the current track with the short sleep and forgets any queued request.
     */
    final void cancelPending() {
        instance.stopTrack(true);
        pendingPlay = -1;
    }
    final void queuePlay(int trackIndex) {
        // Nothing is queued when settings[0] is zero or the screen is hidden; the request is only
        // recorded here and started later by checkPendingPlay.
        if (trackIndex == -1 || instance.settings[0] == 0 || screenHidden) return;
        // A later call in the same frame overwrites pendingTrack, so only the last request of a
        // frame plays.
        pendingPlay = 1;
        pendingTrack = trackIndex;
    }
    /**
     * Prefetches at once instead of queueing; settings[0] zero disables it, but unlike queuePlay
     * it does not check screenHidden.
     */
    final void  playNow(int trackIndex) {
        if (trackIndex == -1 || instance.settings[0] == 0) return;
        instance.playTrack(trackIndex, 2);
    }
    /**
     * Entry 0 of the table resource.
     */
    final void loadSineTable() { sineTable = readIntTable(0); }
    final void unloadSineTable() { sineTable = null; }
    /**
     * Integer.MIN_VALUE maps to itself, because its negation overflows.
     */
    final int absInt(int v) { return (v < 0) ? -v : v; }
    final long absLong(long v) { if (v < 0) return -v; else return v; }

    /**
     * Opens a resource and skips number bytes. On failure it returns null, and the read helpers
     * then catch the resulting exceptions, so a missing resource reads as -1 values and
     * zero-filled arrays.
     */
    final DataInputStream addResource(String s, int number ) {
        try {
            DataInputStream datainputstream	= new DataInputStream( getClass().getResourceAsStream( s ));
            skipStream( datainputstream, number );
            return datainputstream;
        } catch (Exception resourceError) {
            return null;
        }
    }
    
    /**
     * A count of zero or less skips nothing.
     */
    final void skipStream( DataInputStream datainputstream, int var ) {
        try {
            
            if ( var > 0 ) datainputstream.skipBytes( var );
            
        } catch ( Exception skipError ) {
        }
    }
    
    final void closeStream( DataInputStream s ) {
        try {
            s.close();
        } catch ( Exception closeError ) {
        }
    }

    /**
     * Returns -1 on end of stream or any error, which callers cannot tell apart from a stored -1.
     */
    final short readShortSafe( DataInputStream s ) {
        try {
            return s.readShort();
        } catch (Exception ep) {
            return -1;
        }
    }

    final byte readByteSafe( DataInputStream s ) {
        try {
            return s.readByte();
        } catch (Exception ep) {
            return -1;
        }
    }

    /**
     * On a short read the unread tail of arr keeps whatever it held, zeros for a fresh array.
     */
    final void readBytesSafe( DataInputStream s , byte[] arr ) {
        try {
            s.readFully(arr);
        } catch (Exception ep) {

        }
    }

    /**
     * Big-endian pairs: bytes 0x12, 0x34 give 0x1234.
     */
    final void readShortArray( DataInputStream s , short[] arr ) {
        byte[] temp = new byte[arr.length<<1];
        readBytesSafe( s, temp);
        for (int i=0;i<arr.length;i++)
            arr[i] = (short) ( ( (0xff&temp[i<<1])<<8 ) + (0xff&temp[(i<<1)+1]) );
    }

    /**
     * Big-endian groups of four bytes, with the first byte most significant.
     */
    final void readIntArray( DataInputStream s , int[] arr ) {
        byte[] temp = new byte[arr.length<<2];
        readBytesSafe( s, temp);
        for (int i=0;i<arr.length;i++)
            arr[i] = ( (0xff&temp[i<<2])<<24 ) + ( (0xff&temp[(i<<2)+1])<<16 ) + ( (0xff&temp[(i<<2)+2])<<8 ) + (0xff&temp[(i<<2)+3]);
    }

    /**
     * Entries live in resource "/25" starting 3696 bytes in, behind a table of 16-bit offsets.
     * After the 2-byte offset for entry pos is read, skipping offset - 2 lands at pos * 2 +
     * offset, so offsets count from the entry's own slot: pos 3 with offset 100 lands at byte 106.
     * There the entry is a 16-bit count followed by that many ints.
     */
    final int[] readIntTable(int pos) {
        DataInputStream stBasemap = addResource("/25",3696);
        // entry offset table, then jump to the entry
        skipStream( stBasemap, pos*2 );
        skipStream( stBasemap, (readShortSafe( stBasemap )&0xffff) - 2 );
        int[] table = new int[readShortSafe( stBasemap )];
        readIntArray( stBasemap , table );
        closeStream( stBasemap );
        return table;
    }

    /**
     * Same lookup as readIntTable; the entry is a row count, then each row as a 16-bit length
     * followed by its ints.
     */
    final int[][] readIntTable2D(int pos) {
        DataInputStream stBasemap = addResource("/25",3696);
        // entry offset table, then jump to the entry
        skipStream( stBasemap, pos*2 );
        skipStream( stBasemap, (readShortSafe( stBasemap )&0xffff) - 2 );
        int[][] table = new int[readShortSafe( stBasemap )][];
        for (int i=0;i<table.length;i++) {
            table[i] = new int[readShortSafe( stBasemap )];
            readIntArray( stBasemap , table[i] );
        }
        closeStream( stBasemap );
        return table;
    }

    /**
     * Returns null when the image cannot be created; initRace and loadTrack read sizes from the
     * result straight away, so their images must exist.
     */
    final Image loadImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception ep) {
            return null;
        }
    }



    /**
     * Reads a 16-bit count, then each string as a 16-bit length that includes one extra byte, the
     * string bytes, and that extra byte, which is skipped. Each byte becomes a char from 0 to 255.
     * A stored length of 6 therefore gives 5 chars.
     */
    final void loadStringTable(String s , int number) {
        DataInputStream datainputstream = addResource(s, number);
        stringCount = readShortSafe( datainputstream );
        stringOffsets = new int[ stringCount + 1 ];
        stringPool = "";
        int i;
        int num = 0;
        for ( i = 0; i < stringCount; i++) {
            short len;
            byte[] temp = new byte[ len = (short)( readShortSafe( datainputstream ) -1 ) ];
            readBytesSafe( datainputstream, temp );
            readByteSafe( datainputstream );
            char[] temp2 = new char[ len ];
            for ( int j = 0; j < len; j++ ) {
                temp2[j] = (char) temp[j];
                temp2[j] &= 0xff;
            }
            String temp3 = new String( temp2 );
            // Each append rebuilds the whole pool, and the offsets grow by each string's length.
            stringPool = new StringBuffer( ).append(stringPool).append(temp3).toString();
            stringOffsets[i] = num;
            num += len;
        }
        // The closing offset makes substring work for the last string.
        stringOffsets[ i ] = num;
        closeStream( datainputstream );
    }

    final String getString(int poolIdx) {
        // Indices above 11 are shifted by settings[3], so the table holds several parallel string
        // blocks past the first twelve; the caller must keep the shifted index plus one within
        // stringCount.
        if (poolIdx > 11) poolIdx += instance.settings[3];
        return stringPool.substring(stringOffsets[poolIdx], stringOffsets[poolIdx + 1]);
    }

    /**
     * Reads record 1 of the named store into buf, creating the store when it does not exist; true
     * only when a record was read.
     */
    final boolean loadRecord(String recordStoreName, byte[] buf) {
        boolean flag = false;
        RecordStore recordstore = null;

        try {
            if ((recordstore = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                // An empty store is closed again; false means nothing was saved yet.
                recordstore.closeRecordStore();
                return false;
            }
            // Only record 1 is used; buf must be large enough for it or getRecord throws and false
            // is returned, after the store is closed.
            recordstore.getRecord(1, buf, 0);
            recordstore.closeRecordStore();
            flag = true;
        } catch (Exception recordError) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
        return flag;
    }
    /**
     * The first save adds the record, which becomes record 1 of the new store; later saves
     * overwrite record 1. Callers pass 78, so bytes 78 to 87 of settings are never written.
     * Failures are ignored.
     */
    final void saveRecord(String recordStoreName, byte[] buf, int len) {
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                recordstore.addRecord(buf, 0, len);
            } else {
                recordstore.setRecord(1, buf, 0, len);
            }
            recordstore.closeRecordStore();
        } catch (Exception recordError) {
        }
    }
    /**
     * Every caller passes 0 for the count, so the three slot arrays end up empty.
     */
    final void initSlots(int idx, int xs) {
        slotCount = idx;
        allocSlots();
    }

    final void allocSlots() {
        itemIds  = new int[slotCount];
        indexBuffer  = new int[slotCount];
        slotWeights  = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            itemIds[i] = i;
            indexBuffer[i] = i;
            slotWeights[i] = 32768;
        }
        System.gc();
    }
    /**
     * Drops all sprite data and resets section and palette registration; a new round of
     * registerSection and addPalette calls must follow before buildSections.
     */
    final void releaseResources() {
        resetSections();
        resetPalettes();
        tileBitDepths = null;
        if (images!=null) {
            for(int i=0;i<images.length;i++)
                images[i]=null;
        }
        images = null;
        paletteRows = null;
        tilePixels = null;
        frameFlags = null;
        frameLimits = null;
        frameStart = null;
        cellFlags = null;
        animIndex = null;
        tileWidths = null;
        tileHeights = null;
        cellX = null;
        cellY = null;
        drawCommands = null;
        // sectionTileCounts is reallocated to ten slots, which bounds sectionCount, the number of sections
        // registered afterwards.
        sectionTileCounts = new int[10];

        System.gc();
    }

    /**
     * Reads the first 32 bytes of each pack and takes big-endian 16-bit counts at offsets 6, 8,
     * 10, 12 and 20.
     */
    final void loadFileHeaders() {
        for (int i=0;i<imagePaths.length;i++) {
            DataInputStream dis = addResource(imagePaths[i],0);
            byte[] buf = new byte[32];
            readBytesSafe(dis, buf);
            closeStream(dis);

            // The size comes from the dataSizes table, not from the file.
            fileSizes[i] = dataSizes[i];

            fileTileCounts[i] = (short)((buf[6] & 0xFF) << 8 | (buf[7] & 0xFF));
            fileGroupCounts[i] = (short)((buf[8] & 0xFF) << 8 | (buf[9] & 0xFF));
            fileFrameCounts[i] = (short)((buf[10] & 0xFF) << 8 | (buf[11] & 0xFF));
            fileCommandCounts[i] = (short)((buf[12] & 0xFF) << 8 | (buf[13] & 0xFF));

            frameCount[i] = (short)((buf[20] & 0xFF) << 8 | (buf[21] & 0xFF));
        }
    }

   
    final int registerSection(String s) {
        // packs the frame base (low 12 bits), the section number (bits 12-15) and the tile base (high 16 bits)
        int Y=groupTotal<<0,X=tileTotal<<16,F=sectionCount<<12,t=Y&0xfff|X&0xffff0000|F&0xf000,i=0;
        
        // The path must be one of imagePaths; a missing one leaves i equal to imagePaths.length,
        // and the array reads below then throw.
        for (;i<imagePaths.length && imagePaths[i].compareTo(s) !=0;i++);
        
        // Example: if earlier sections added 20 groups and 300 tiles and this is the second
        // section, the returned handle is 300 << 16 | 1 << 12 | 20.
        groupTotal += fileGroupCounts[i];
        frameTotal += fileFrameCounts[i];
        tileTotal += fileTileCounts[i];
        commandTotal += fileCommandCounts[i];
        sectionTileCounts[sectionCount] = fileTileCounts[i];

        // sectionIndex and sectionTileCounts have ten slots, which bounds the number of sections.
        sectionIndex[sectionCount++] = i;
        return t;
    }
    /**
     * Must run after all registerSection calls. It sizes the shared arrays from the totals, then
     * parses each registered pack's tiles and frame groups into them. Group, frame and tile
     * numbering continues across packs, so each section's data lands at the bases its handle
     * records. Finally it clears the registration but keeps the arrays.
     */
    final void buildSections() {

        int rIndex=0,fI=0;
        short spriteIndex=0;
        System.gc();
        frameFlags  = new int[groupTotal];
        frameLimits = new short[groupTotal];
        frameStart = new short[groupTotal];
        animIndex     = new short[frameTotal];
        cellFlags        = new short[frameTotal];
        tileWidths    = new short[tileTotal];
        tileHeights = new short[tileTotal];
        cellX         = new short[tileTotal];
        cellY         = new short[tileTotal];
        tileBitDepths      = new byte[tileTotal];
        tilePixels      = new short[tileTotal][];
        images              = new Image[tileTotal];
        drawCommands      = new short[commandTotal<<2];
        imageCount = 0;
        for(int i=0;i<sectionCount;i++) {
            DataInputStream resource_stream = addResource(imagePaths[sectionIndex[i]],0);
            // The whole pack is read into memory, using the size from dataSizes.
            byte input_buffer[] = new byte[ fileSizes[sectionIndex[i]] ];
            readBytesSafe(resource_stream, input_buffer);
            // header: tile type, tile count and frame count; section data starts at byte 20
            int pos = 4,
            t_count = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff),
            t_num = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff),
            f_count = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
            // Everything after the 20-byte header is tile data, then group data.
            pos = 20;

            int v=0, ii=0, j=0, k=0;
            short tempspindex=spriteIndex;


            // Each iteration fills one global tile; spriteIndex continues from the previous pack.
            for (int ss=0;ss<t_num;ss++) {
                ii = ( (input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                // Bit 14 marks a reused tile. Masking with 0xbfff clears only that bit, and adding
                // the section's first tile gives the earlier tile, whose pixel array is shared,
                // not copied.
                if ( (ii&0x4000)==0x4000) {
                    // reuse an earlier tile of this section
                    int t = (short)((short)(0xbfff&ii) + tempspindex);
                    tileWidths[spriteIndex] = tileWidths[t];
                    tileHeights[spriteIndex] = tileHeights[t];
                    cellX[spriteIndex] = cellX[t];
                    cellY[spriteIndex] = cellY[t];
                    tilePixels[spriteIndex] = tilePixels[t];
                } else {
                    // Otherwise ii is the number of packed shorts, and the next word holds the
                    // width in its high byte and the height in its low byte: 0x1020 is 16 wide and
                    // 32 high. The x and y offsets follow.
                    int t =  ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                    tileWidths[spriteIndex] = (short)( (t&0xff00)>>8 );
                    tileHeights[spriteIndex] = (short)( t&0x00ff );
                    cellX[spriteIndex] = (short)( ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff) );
                    cellY[spriteIndex] = (short)( ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff) );
                    tilePixels[spriteIndex] = new short[ii];
                    for (int ll=0;ll<ii;ll++) {
                        t =  ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                        tilePixels[spriteIndex][ll] = (short)( t );
                    }
                }
                // Every tile in a pack gets the bit depth from that pack's header.
                tileBitDepths[spriteIndex] = (byte)(t_count&0xff);
                spriteIndex++;
            }
            
            for (int i2=0;i2<f_count;i2++) {
                // Group header: the high byte is the frame count, and a low nibble of 1 sets bit 0
                // of frameFlags.
                v = ((input_buffer[pos++]&0xff)<<8) + (input_buffer[pos++]&0xff);
                j = (v&0xff00)>>8;
                k = v&0xf;
                frameFlags[rIndex] = 0;
                if (k==1) frameFlags[rIndex] |= 1;
                frameStart[rIndex] = (short)(fI&0xffff);
                // The last frame index is inclusive: start 40 with 3 frames gives limit 42.
                frameLimits[rIndex] = (short)( frameStart[rIndex] +j-1 &0xffff );
                for (int i3=0;i3<j;i3++) {
                    int p=0;
                    v = ( (input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                    // Frame header: the top nibble is the cell count, up to 15, and the low nibble
                    // goes into cellFlags.
                    k = (v&0xf000)>>12; //cellcount
                    cellFlags[fI] = (short)( (v&0xf)<<8 );
                    // Packs the cell offset into 12 bits with the count above it, the layout
                    // drawAnimation reads back.
                    animIndex[fI] = (short)( imageCount&0xfff | (k&0xf)<<12 );
                    for (int i4=0;i4<k;i4++) {
                        drawCommands[imageCount+0] = (short) (((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff));
                        drawCommands[imageCount+1] = (short) (((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff));
                        p = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                        // Tile numbers in a pack count from that pack's first tile, so tempspindex
                        // makes them global; the top two bits become the transform word.
                        drawCommands[imageCount+2] = (short) ( (p&0x3fff)+tempspindex);
                        drawCommands[imageCount+3] = (short)( (p&0xc000)>>14 );
                        imageCount+=4;
                    }
                    fI++;
                }
                rIndex++;
            }
            closeStream(resource_stream);
        }
        // Clears the registration for the next round; the arrays built above stay.
        resetSections();
    }

  final int addPalette(String path, int offset)
  {
    // The returned value is the base slot for this entry in paletteRows. Slots are reserved in
    // blocks of 18. For example, the third entry starts at slot 36.
    int i = this.paletteRowTotal;
    this.paletteRowTotal += 18;
    this.palettePaths[this.paletteCount] = path;
    this.paletteOffsets[this.paletteCount] = offset;
    this.paletteCount += 1;
    return i;
  }

  /**
   * For each registered entry, reads a row width and a row count, then the rows of packed 16-bit
   * colours. Each entry starts 18 slots after the previous one, matching the handles addPalette
   * returned.
   */
  final void loadPalettes()
  {
    int i = 0;
    this.paletteRows = new int[this.paletteRowTotal][];
    for (int j = 0; j < this.paletteCount; j++) {
      DataInputStream localDataInputStream = addResource(this.palettePaths[j], this.paletteOffsets[j]);
      short s1 = readShortSafe(localDataInputStream);
      short s2 = readShortSafe(localDataInputStream);
      for (int k = 0; k < s2; k++) {
        this.paletteRows[(k + i)] = new int[s1];
        short[] arrayOfShort = new short[s1];
        readShortArray(localDataInputStream, arrayOfShort);
        // Example: 0xF8C4 becomes 0xFF80C040. The alpha nibble fills both halves of its byte,
        // while each colour nibble goes to the high half of its byte.
        for (int m = 0; m < s1; m++) {
          // expand packed 4-bit ARGB into 32-bit ARGB
          this.paletteRows[(k + i)][m] = ((arrayOfShort[m] & 0xF000) << 16 | (arrayOfShort[m] & 0xF000) << 12 | (arrayOfShort[m] & 0xF00) << 12 | (arrayOfShort[m] & 0xF0) << 8 | (arrayOfShort[m] & 0xF) << 4);
        }
      }
      i += 18;
      closeStream(localDataInputStream);
    }
    // The registration lists are cleared after loading, so the next set of addPalette calls starts
    // again at slot 0.
    resetPalettes();
  }

  /**
   * handle comes from addPalette and row must be one of the rows that entry loaded.
   */
  final int[] getPalette(int handle, int row)
  {
    return this.paletteRows[(handle + row)];
  }

  /**
   * Draws the frame's cells in drawCommands order, so later cells cover earlier ones, each offset
   * by its stored x and y; every cell is drawn with transform 0.
   */
  final void drawAnimation(Graphics g, int x, int y, int frame, int flags, int[] palette)
  {
    int i = this.animIndex[frame] & 0xFFF;
    for (int j = (this.animIndex[frame] & 0xF000) >> 12; j > 0; j--) {
      short s = this.drawCommands[(i + 2)];
      drawTile(g, x + this.drawCommands[(i + 0)], y + this.drawCommands[(i + 1)], s, 0, palette);
      i += 4;
    }
  }

  /**
   * sectionIndex is replaced with ten new slots and every running total returns to 0.
   */
  final void resetSections()
  {
    this.sectionIndex = new int[10];
    this.commandTotal = 0;
    this.frameTotal = 0;
    this.sectionCount = 0;
    this.groupTotal = 0;
    this.tileTotal = 0;
  }

  final void resetPalettes()
  {
    this.palettePaths = new String[10];
    this.paletteOffsets = new int[10];
    this.paletteRowTotal = 0;
    this.paletteCount = 0;
  }

  final int getTileWidth(int tile)
  {
    return this.tileWidths[tile];
  }

  final int getTileHeight(int tile) {
    return this.tileHeights[tile];
  }

  /**
   * Measures by running drawText without a Graphics; the result includes the spacing after the
   * last glyph.
   */
  final int getTextWidth(String text, int spacing, int section, int firstGlyph) {
    return drawText(null, text, 0, 0, spacing, section, firstGlyph, null) >> 16;
  }

  final int getTextHeight(String text, int spacing, int section, int firstGlyph)
  {
    return drawText(null, text, 0, 0, spacing, section, firstGlyph, null) & 0xFFFF;
  }

  // returns the right-most x in the high 16 bits and the bottom-most y in the low 16 bits
  final int drawText(Graphics g, String text, int x, int y, int spacing, int section, int firstGlyph, int[] palette) {
    // i and j track the lowest bottom edge and the farthest right edge drawn, starting at -1.
    int i = -1;
    int j = -1;
    if (text.length() == 0) {
      return 0;
    }
    int n = 0;
    int i1 = 0;
    int i2 = 1;
    int i3 = 0;
    int i4 = 0;
    int i5 = 0;
    // A spacing with bit 15 set and bit 31 clear means a fixed cell width in the other bits, and
    // each glyph is centred in its cell; 32776 is 0x8008, an 8-pixel cell.
    if ((spacing & 0x80008000) == 32768) {
      i4 = spacing & ~0x8000;
    }
    // The high 16 bits of section are added as an offset to the glyph base, so the low half of
    // section is ignored here.
    firstGlyph += ((section & 0xFFFF0000) >> 16);

    // i7 is the pen x, and x itself serves as the left margin for new lines.
    int i7 = x;

    int i8 = text.length();
    int i9 = 0;

    // '\r' makes the current pen position the left margin for later lines. '\n' moves down by the
    // height of the next line's first glyph plus 1, and '\t' does the same with a fixed step of 7.
    // '\b' switches an offset of 128 glyphs on and off.
    for (int i10 = 0; i10 < i8; i10++)
      switch (text.charAt(i10)) {
      case '\r':
        x = i7;
        i2 = 1;
        break;
      case '\t':
        i3 = 1;
        i2 = 1;
        i5 = 1;
        break;
      case '\b':
        i9 ^= 128;
        break;
      case '\n':
        i3 = 1;
        i2 = 1;
        i5 = 0;
        break;
      default:
        int i6 = text.charAt(i10);
        // Glyph tile = firstGlyph + char - 32 + bank offset; with firstGlyph 7, 'A' (65) is tile
        // 40.
        n = firstGlyph + (i6 - 32) + i9;
        // The first printable glyph after a line start sets the line step used by a pending line
        // break.
        if ((text.charAt(i10) != ' ') && (i2 != 0)) {
          if (i5 != 0)
            i1 = 6;
          else {
            i1 = this.tileHeights[n];
          }
          i5 = 0;
          i1++;
          i2 = 0;
        }
        if (i3 != 0) {
          y += i1;
          i7 = x;
          i3 = 0;
        }
        // A space draws nothing but advances 4 pixels, or one cell in fixed-width mode.
        if (text.charAt(i10) != ' ') {
          int k = i7;
          if (i4 != 0) {
            k += (i4 - (this.tileWidths[n] + this.cellX[n])) >> 1;
          }
          if (g != null) {
            drawTile(g, k, y, n, 0, palette);
          }
          if (i4 != 0)
            i7 += i4;
          else {
            i7 += this.tileWidths[n] + this.cellX[n] + spacing;
          }
          int i11 = this.tileHeights[n];
          // The bottom edge is the glyph height plus its y offset, truncated to a short.
          i11 = (short)(i11 + (y + this.cellY[n]));

          if (i7 > j) {
            j = i7;
          }
          if (i11 > i) {
            i = i11;
          }

        }
        else if (i4 != 0)
          i7 += i4; else {
          i7 += 4;
        }
      }
    // Both values are cut to 16 bits so they pack into one int; empty text returned 0 earlier.
    j = (short)j;
    i = (short)i;
    return j << 16 | i & 0xFFFF;
  }

  final void ensureImages(int first, int count, int[] palette) {
    int i = 0;
    // Frames are walked downward from first+count-1 to first. Frames that are already
    // converted, or that have no packed data, are skipped.
    for (i = first + count; count != 0; count--) {
      System.gc();
      i--;
      // A frame can be skipped because it was converted already or because it had no packed data.
      if ((this.tileBitDepths[i] == 0) || (this.tilePixels[i] == null))
        continue;
      // 32 ints beyond width * height give the unpackers room, because they write 4 or 8 pixels
      // per short and the last short can run past the pixel count.
      int j = (this.tileWidths[i] * this.tileHeights[i])+32;
      int[] arrayOfInt = decodeTile(i, palette, new int[j]);
      this.images[i] = Image.createRGBImage(arrayOfInt, this.tileWidths[i], this.tileHeights[i], true);
      // Once the image exists, the packed data is dropped and the layer is set to 0, so drawTile
      // uses the cached image from then on.
      this.tilePixels[i] = null;
      this.tileBitDepths[i] = 0;
    }
  }

  /**
   * Culls against the 240x320 screen: a tile at x -20 with width 16 ends at -4 and is skipped. The
   * transform applies only to cached images; packed tiles are decoded again on every call.
   */
  final void drawTile(Graphics g, int x, int y, int tile, int transform, int[] palette)
  {
    int i = x + this.cellX[tile];
    int j = y + this.cellY[tile];
    if ((i >= 240) || (j >= 320) || (i + this.tileWidths[tile] <= 0) || (j + this.tileHeights[tile] <= 0)) {
      return;
    }
    if (this.tileBitDepths[tile] == 0) {
      g.drawRegion(this.images[tile], 0, 0, this.tileWidths[tile], this.tileHeights[tile], transform, i, j, 0);
      return;
    }
    int k = (this.tileWidths[tile] * this.tileHeights[tile])+32;
    // Drawn through an image: the host's drawRGB ignores the clip and the alpha channel.
    g.drawImage(Image.createRGBImage(decodeTile(tile, palette, new int[k]), this.tileWidths[tile], this.tileHeights[tile], true), i, j, 0);
  }

  /**
   * Returns null for any depth other than 4 or 2.
   */
  final int[] decodeTile(int tile, int[] palette, int[] pixels) {
    switch (this.tileBitDepths[tile]) {
    case 4:
      unpack4BitPixels(pixels, this.tilePixels[tile], palette);
      return pixels;
    case 2:
      unpack2BitPixels(pixels, this.tilePixels[tile], palette);
      return pixels;
    }
    return null;
  }

  final void unpack4BitPixels(int[] pixels, short[] packed, int[] palette) {
    int i = 0;
    int j = 0;
    int k;
    if ((k = packed.length) != 0)
      do {
        // Pixels are taken from the least significant field first. Each field is an index into
        // palette.
        int m = packed[(i++)];
        pixels[(j++)] = palette[(m & 0xF)];
        pixels[(j++)] = palette[(m >> 4 & 0xF)];
        pixels[(j++)] = palette[(m >> 8 & 0xF)];
        pixels[(j++)] = palette[(m >> 12 & 0xF)];
      }while (--k != 0);
  }

  /**
   * Eight 2-bit palette indices per short, lowest bits first: 0x001B gives indices 3, 2, 1, 0 and
   * then four zeros.
   */
  final void unpack2BitPixels(int[] pixels, short[] packed, int[] palette) {
    int i = 0;
    int j = 0;
    int k;
    if ((k = packed.length) != 0)
      do {
        int m = packed[(i++)];
        pixels[(j++)] = palette[(m & 0x3)];
        pixels[(j++)] = palette[(m >> 2 & 0x3)];
        pixels[(j++)] = palette[(m >> 4 & 0x3)];
        pixels[(j++)] = palette[(m >> 6 & 0x3)];
        pixels[(j++)] = palette[(m >> 8 & 0x3)];
        pixels[(j++)] = palette[(m >> 10 & 0x3)];
        pixels[(j++)] = palette[(m >> 12 & 0x3)];
        pixels[(j++)] = palette[(m >> 14 & 0x3)];
      }while (--k != 0);
  }

  /**
   * Entry 13 holds the screen layouts and entry 14 the item scripts.
   */
  final void loadTables()
  {
    this.screenTable = instance.readIntTable(13);
    this.itemScripts = instance.readIntTable(14);
  }

  /**
   * Loads the menu packs and palettes, prepares the line arrays and opens the first screen. The
   * settings bytes left by a finished race (settings[81] and settings[78]) choose that screen, and
   * the settings are saved when one of those branches ran.
   */
  final void enterScreen()
  {
    this.dirtyMask = 0;
    this.menuUpdated = false;
    this.screenArmed = false;
    this.dirty = true;
    // Prefetches track 1 so that it can start quickly once queued.
    instance.playNow(1);
    this.comboIndex = 0;
    instance.initSlots(0, 14400);
    instance.releaseResources();
    instance.uiSection = instance.registerSection("/4");
    this.iconSection = instance.registerSection("/14");
    instance.uiPalette = instance.addPalette("/15", 960);
    instance.iconPalette = instance.addPalette("/15", 1040);
    instance.loadPalettes();
    instance.buildSections();
    // Frames 0 to 6 are converted with palette row 1, and frames 7 to 245 with row 0, of the
    // uiPalette entry.
    ensureImages(0, 7, instance.getPalette(instance.uiPalette, 1));
    ensureImages(7, 239, instance.getPalette(instance.uiPalette, 0));
    this.lineX = new short[50];
    this.lineY = new short[50];
    this.lineFlags = new short[50];
    this.lineIds = new short[50];
    this.lineTexts = new String[50];
    this.scrollRowCount = 0;
    this.lineCount = 0;
    this.screenStack = new int[37];
    // Only the first entry creates savedSelections; later entries keep the remembered rows.
    if (!this.menusEntered) {
      this.savedSelections = new int[25];
      this.needsInit = true;
      this.comboEntered = false;

    }

    this.background = instance.loadImage("/13");

    this.menuBackdrop = true;
    loadTables();

    this.menusEntered = true;
    instance.initSlots(0, 14400);
    System.gc();

    boolean flag1 = false;
    int i = -2147483648;

    this.stackDepth = 0;

    // With settings[77] zero the start is screen 24 (0x80000018) unless a branch below replaces
    // it.
    if (instance.settings[77] == 0)
      i = -2147483624;
    // settings[81] is 1 after quitting from the pause menu and 2 after a finished race; when it is
    // not 1, settings[78] chooses what follows.
    if (instance.settings[81] != 1)
    {
      // With settings[78] 3 the player's start value is copied to settings[72] and screen 8 opens
      // with row 2 selected.
      if (instance.settings[78] == 3)
      {
        instance.settings[68] = 1;
        instance.settings[72] = instance.settings[4];
        this.screenId = 0;
        this.selectedIndex = 2;
        i = -2147483640;
        flag1 = true;
      }
      if (instance.settings[78] == 1)
      {
        flag1 = true;
      }

      // With settings[78] 2, j is the number of races allowed by the bits of settings[44]: 8 with
      // 0x4, 5 with 0x2, otherwise 2.
      if (instance.settings[78] == 2)
      {
        instance.settings[68] = 0;
        this.screenId = 0;
        this.selectedIndex = 2;

        int j = 2;
        if ((instance.settings[44] & 0x4) != 0)
          j = 8;
        else if ((instance.settings[44] & 0x2) != 0)
          j = 5;
        // Past the last race the run ends at screen 9 or 10, depending on settings[4], and both
        // counters reset.
        if (instance.settings[63] + 1 > j)
        {
          if (instance.settings[4] == 1)
            i = -2147483639;
          else {
            i = -2147483638;
          }
          instance.settings[63] = instance.settings[64] = 0;
        }
        else {
          // Otherwise settings[63] moves to the next race. Example with settings[44] 7: 2 becomes
          // 3, 3 / 3 = 1, bit 1 of 7 is set, so it stays 3; if that bit were clear it would jump
          // to 6.
          instance.settings[63] += 1;
          int k = 3;

          if ((instance.settings[44] & 1 << instance.settings[63] / k) == 0)
            instance.settings[63] = 6;
          i = -2147483640;
        }

        flag1 = true;
      }
    }
    else {
      this.needsInit = true;
    }
    // Screen 0 starts a fresh stack; any other start screen is pushed above screen 0.
    if (i == -2147483648)
      changeScreen(-2147483648, 0);
    else
      changeScreen(i, 1);
    if (flag1) {
      // Saves only the first 78 bytes, so the session bytes from 78 on are lost.
      instance.saveRecord("S", instance.settings, 78);
    }
    System.gc();
  }

  /**
   * Releases the menu's resources. Sound is stopped even while closing, but the rest is skipped
   * then.
   */
  final void exitScreen()
  {
    this.menuUpdated = false;
    this.background = null;
    instance.cancelPending();
    if (instance.closing) {
      return;
    }
    clearItems();
    this.lineIds = null;
    this.lineFlags = null;
    this.lineY = null;
    this.lineX = null;
    this.lineTexts = null;
    this.screenStack = null;
    this.screenTable = null;
    this.itemScripts = null;

    instance.initSlots(0, 0);
    instance.releaseResources();
    System.gc();
  }

  /**
   * Returns 1 to quit the application, 3 to start a race and 0 otherwise, and does nothing until
   * the timer set by startTimer has run out.
   */
  final byte updateScreen()
  {
    byte return_value = 0;
    if (!instance.timedOut) {
      return return_value;
    }

    this.menuUpdated = true;

    if (!this.screenArmed)
    {
      // The first call after arming needs select (16) or a soft key (0x1000000 or 0x2000000),
      // unless needsInit is set.
      if ((!this.needsInit) && ((instance.keysNew & 0x3000010) == 0))
        return return_value;
      this.screenArmed = true;
      this.needsInit = false;
      return return_value;
    }
    return_value = 0;

    if (this.seenLanguageFlag != instance.settings[77])
    {
      this.dirty = true;
      this.seenLanguageFlag = instance.settings[77];
    }

    if ((instance.currentTrack != 1) || (this.dirty))
    {
      // At the root menu, music track 1 is queued unless it is playing or already queued.
      if ((this.screenKind == 0) && (this.stackDepth == 0) && (instance.pendingPlay != 1) && (instance.pendingTrack != 1))
      {
        instance.queuePlay(1);
      }
      if ((this.screenKind == 4) && (this.stackDepth == 1) && (this.dirty))
      {
        instance.cancelPending();
      }
    }

    this.dirty = false;

    // follow a fixed key sequence; completing it sets comboEntered
    if ((instance.keysNew != 0) && (this.comboIndex < this.comboKeys.length) && (!this.comboEntered))
    {
      // Example: the keys 2, 4, 4, 2, 8, 6, 6, 8 pressed in turn set comboEntered. Only new key
      // bits count, and a mismatched key is not tried again as step 0.
      if ((instance.keysNew & this.comboKeys[this.comboIndex]) != 0)
      {
        this.comboIndex += 1;

        // Setting comboEntered needs every entry of comboKeys to be matched in turn. Any key
        // that does not match the current step starts the sequence over.
        if (this.comboIndex > this.comboKeys.length - 1)
        {
          this.comboEntered = true;
          this.dirtyMask |= 65535;
        }
      }
      else
      {
        this.comboIndex = 0;
      }

    }

    if ((this.screenKind == 7) && ((instance.keysNew & 0x1000010) != 0))
    {
      changeScreen(0, 2);
      return return_value;
    }

    if ((this.screenKind == 5) && ((instance.keysNew & 0x300001F) != 0))
    {
      changeScreen(0, 2);
      return return_value;
    }

    // On scrolling screens listY runs from 0 down to -(rows - visible rows): with 300 usable
    // pixels, 15 rows fit, so 20 rows give a range from -5 to 0.
    if ((this.screenKind == 1) || (this.screenKind == 13) || (this.screenKind == 3))
    {
      // 0xA covers the '8' and '6' keys and 0x5 the '2' and '4' keys.
      if (((instance.keysNew & 0xA) != 0) && (this.listY > -(this.scrollRowCount - (320 - instance.getTileHeight(((instance.uiSection & 0xFFFF0000) >> 16) + 0 + 4) - 0 - 0 - 0) / 20)))
      {
        this.listY -= 1;
        this.dirtyMask |= 65535;
      }

      if (((instance.keysNew & 0x5) != 0) && (this.listY < 0))
      {
        this.listY += 1;
        this.dirtyMask |= 65535;
      }

      if ((instance.keysNew & 0x1000010) != 0)
      {
        changeScreen(0, 2);
        return return_value;
      }
    }

    if ((this.screenKind == 0) || (this.screenKind == 6))
    {
      // Kind 6 screens lay their options out in pairs, so the cursor moves two rows at a time.
      int step=this.screenKind == 0 ? 1 : 2;

      if ((instance.keysNew & 0xA) != 0) {
        setHighlight((byte)0, this.selectedIndex);
        this.selectedIndex += step;
        // The selection wraps at both ends: with 5 rows and step 1, moving on from row 4 goes to
        // row 0.
        if (this.selectedIndex >= this.lineCount)
          this.selectedIndex = 0;
        setHighlight((byte)1, this.selectedIndex);
      }

      if ((instance.keysNew & 0x5) != 0) {
        setHighlight((byte)0, this.selectedIndex);
        this.selectedIndex -= step;
        if (this.selectedIndex < 0)
          this.selectedIndex = (this.lineCount - 1);
        setHighlight((byte)1, this.selectedIndex);
      }

      if ((instance.keysNew & 0x1000010) != 0)
      {
        instance.settings[82] = 0;
        // The row's script runs with settings[82] cleared, so afterwards settings[82] shows
        // whether the script set it.
        byte scriptResult = runScript(this.lineIds[this.selectedIndex], this.itemScripts);
        // When a script sets settings[82] to 1 on screen 2 (0x80000002), all nine best times go
        // back to their defaults and are saved.
        if ((instance.settings[82] == 1) && (this.screenStack[this.stackDepth] == -2147483646))
        {
          for (int i = 0; i < 9; i++)
          {
            instance.settings[5+i * 4 + 0] = ((byte)(instance.defaultBestTimes[i] & 0xFF));
            instance.settings[5+i * 4 + 1] = ((byte)(instance.defaultBestTimes[i] >> 8 & 0xFF));
            instance.settings[5+i * 4 + 2] = ((byte)(instance.defaultBestTimes[i] >> 16 & 0xFF));
            instance.settings[5+i * 4 + 3] = ((byte)(instance.defaultBestTimes[i] >> 24 & 0xFF));
          }

          instance.saveRecord("S", instance.settings, 78);
        }

        if (scriptResult == 1)
        {
          changeScreen(this.pendingTarget, 1);
          if (this.popCount != 0) {
            // Up to popCount entries are popped from the screen stack. The result is clamped
            // at 0.
            this.stackDepth -= this.popCount;
            if (this.stackDepth < 0)
              this.stackDepth = 0;
            this.popCount = 0;
          }return return_value;
        }
      }
    }

    // Kind 4 is the track chooser: with settings[86] 0 the '6' and '4' keys cycle settings[80]
    // through 0 to 8.
    if (this.screenKind == 4)
    {
      if (instance.settings[86] == 0)
      {
        if ((instance.keysNew & 0x8) != 0) {
          instance.settings[80] += 1;
          if (instance.settings[80] > 8)
            instance.settings[80] = 0;
          setHighlight((byte)1, this.selectedIndex);
        }

        if ((instance.keysNew & 0x4) != 0) {
          instance.settings[80] -= 1;
          if (instance.settings[80] < 0)
            instance.settings[80] = 8;
          setHighlight((byte)1, this.selectedIndex);
        }
      }
      if ((instance.keysNew & 0x1000010) != 0)
      {
        // With settings[86] 1 the track is fixed at settings[63] and cannot be changed.
        if (instance.settings[86] == 1)
        {
          instance.settings[79] = instance.settings[63];
          if (instance.settings[68] == 1)
          {
            // settings[78] becomes 2 and the lap count settings[87] is taken from settings[2]
            // before screen 1 (0x80000001) opens.
            instance.settings[78] = 2;
            instance.settings[87] = instance.settings[2];

            instance.settings[4] = instance.settings[72];
            changeScreen(-2147483647, 1);
          }
          else
          {
            // Otherwise screen 14 opens and track 5 is queued unless it is already playing.
            changeScreen(-2147483634, 1);
            if (instance.currentTrack != 5)
            {
              instance.queuePlay(5);
            }
          }
        }
        else {
          instance.settings[79] = instance.settings[80];
          if (instance.settings[78] == 1)
          {
            changeScreen(-2147483647, 1);
          }
          else
          {
            changeScreen(-2147483634, 1);
            if (instance.currentTrack != 5)
            {
              instance.queuePlay(5);
            }
          }
        }
        return return_value;
      }
    }

    // Kind 12 returns to screen 8 at the root, with the row taken from settings[78].
    if ((this.screenKind == 12) && ((instance.keysNew & 0x1000010) != 0))
    {
      this.selectedIndex = instance.settings[78];

      this.stackDepth = 0;
      this.screenId = 0;
      changeScreen(-2147483640, 1);
      return return_value;
    }

    if ((this.screenKind == 9) && ((instance.keysNew & 0x1000010) != 0))
    {
      changeScreen(-2147483631, 1);
      return return_value;
    }

    if ((this.screenKind == 11) && ((instance.keysNew & 0x1000010) != 0))
    {
      changeScreen(-2147483631, 1);
      return return_value;
    }

    // Kind 2 hands over to the race: the timer runs for 3 s and 3 is returned. On the first race
    // of a run (settings[63] 0) the championship points in settings[45..52] are cleared.
    if (this.screenKind == 2)
    {
      instance.startTimer(3000);

      if (instance.settings[63] == 0)
      {
        for (int j = 0; j < 8; j++) {
          instance.settings[45+j] = 0;
        }
      }

      return_value = 3;
      return return_value;

    }

    // Pressing back at the root (stackDepth 0), or when settings[77] is 0, returns 1 to the caller
    // instead of changing the screen.
    if ((this.screenKind != 2) && (this.screenKind != 8) && ((instance.keysNew & 0x2000000) != 0))
    {
      if (instance.settings[77] == 0) {
        return_value = 1;
        return return_value;
      }

      if ((this.screenKind == 4) && (instance.settings[86] == 1))
      {
        this.savedSelections[0] = 2;
        changeScreen(-2147483648, 0);
      }
      else {
        if (this.stackDepth == 0) {
          return_value = 1;
          return return_value;
        }
        changeScreen(0, 2);
      }
    }

    return return_value;
  }

  /**
   * Mode 0 clears the stack, mode 1 pushes the current screen, mode 2 pops the previous one; the
   * screen is then looked up in screenTable and its rows are built. The header word's low nibble
   * is the kind. For kinds 0 and 6, bits 4 to 7 choose the selected row: 15 restores the saved
   * row, 14 takes settings[bits 8 to 11], and any other value is the row itself.
   */
  final void changeScreen(int screen, int mode)
  {
    int j;
    clearItems();
    this.scrollRowCount = 0;
    switch (mode)
    {
    case 0:
      this.stackDepth = 0;
      break;
    case 1:
      // Mode 1 pushes the current screen onto screenStack, with the high bit set, and remembers the
      // selection. Mode 2 pops the previous id. The stack holds 37 entries, and screenStack must
      // exist before this is called.
      this.savedSelections[this.screenId] = this.selectedIndex;
      this.screenStack[(this.stackDepth++)] = (this.screenId | 0x80000000);
      break;
    case 2:
      this.savedSelections[this.screenId] = this.selectedIndex;
      screen = this.screenStack[(--this.stackDepth)];
    }

    // The scan leaves j one past the matching id. An id that is not in the table leaves j at the
    // end, and the read below then throws.
    int i = 0;
    for (j = 0; (j < this.screenTable.length) && 
      (this.screenTable[(j++)] != screen); )
      ;
    int k = this.screenTable[(j++)];
    this.screenKind = ((k & 0xF) >> 0);
    int s;
    // Kind 10 returns with no rows and keeps the previous screenId.
    if (this.screenKind == 10)
    {
      return;
    }

    // Line words end at -1; each is stored by id and laid out by wrapLine.
    while ((s = this.screenTable[(j++)]) != -1) {
      this.lineIds[this.lineCount] = ((short)(s & 0xFFF));
      wrapLine(this.lineCount, s);
      this.lineCount += 1;
    }
    // Stored without bit 31.
    this.screenId = (screen & 0x7FFFFFFF);
    setHighlight((byte)0, -1);
    if ((this.screenKind == 0) || (this.screenKind == 5) || (this.screenKind == 6))
    {
      // Centres the list in the space above the bottom bar: with a 20-pixel bar and 5 rows, (320 -
      // 20 - 130) / 2 + 6 = 91.
      this.listY = ((320 - instance.getTileHeight(((instance.uiSection & 0xFFFF0000) >> 16) + 0 + 4) - 0 - 0 - 26 * this.lineCount) / 2 + 0 + 6);

      for (j = 0; j < this.lineCount; j++)
        this.lineY[j] = ((short)(26 * j));
      if ((this.screenKind == 0) || (this.screenKind == 6))
      {
        if ((i = (k & 0xF0) >> 4) == 15)
        {
          this.selectedIndex = this.savedSelections[this.screenId];
        }
        else
          if (i == 14)
            this.selectedIndex = (instance.settings[((k & 0xF00) >> 8)]);
          else
            this.selectedIndex = ((k & 0xF0) >> 4);
        setHighlight((byte)1, this.selectedIndex);
      }
    }
    if (this.screenKind == 2)
    {
      this.listY = ((320 - instance.getTileHeight(((instance.uiSection & 0xFFFF0000) >> 16) + 0 + 4) - 0 - 0 - 26 * this.lineCount) / 2 + 0 + 6);

      for (j = 0; j < this.lineCount - 1; j++)
        this.lineY[j] = ((short)(26 * j));
      // Kind 2's last row is placed at screen y 300 and aligned to the right edge.
      this.lineY[(this.lineCount - 1)] = ((short)(300 - this.listY));

      this.lineX[(this.lineCount - 1)] = ((short)(240 - instance.getTextWidth(this.lineTexts[(this.lineCount - 1)], -1, 0, 7)));
    }

    if (this.screenKind == 7)
    {
      if (this.menuBackdrop)
      {
        this.background = null;
        System.gc();
        this.background = instance.loadImage("/10");
        this.menuBackdrop = false;
      }
    }
    else if (!this.menuBackdrop)
    {
      this.background = null;
      System.gc();
      this.background = instance.loadImage("/13");

      this.menuBackdrop = true;
    }
    if ((this.screenKind == 1) || (this.screenKind == 13) || (this.screenKind == 3))
    {
      this.listY = 0;
    }

    if (this.screenKind == 6){
      // Strings 12, 24 and 33 set the width of the text column beside the icons.
      int[] arrayOfInt = { 12, 24, 33 };

      this.textColumnWidth = -1;

      for (j = 0; j < arrayOfInt.length; j++) {
        int m;if ((m = instance.getTextWidth(instance.getString(arrayOfInt[j]), -1, 0, 7)) > this.textColumnWidth) {
          this.textColumnWidth = m;
        }
      }
    }
    this.dirtyMask |= 65535;
  }

  final void clearItems()
  {
    // lineCount counts down to 0, so changeScreen rebuilds the items from index 0.
    while (this.lineCount > 0) {
      this.lineCount -= 1;
      this.lineFlags[this.lineCount] = 0;
      this.lineTexts[this.lineCount] = null;
    }
  }

  /**
   * Builds the text of one row from its line word: bits 12 to 19 are the text id, bits 20 to 25 a
   * settings index and bits 26 to 28 a format. Kinds 1, 13 and 7 wrap the text over as many rows
   * as needed instead.
   */
  final void wrapLine(int line,int ptr){
    int textId=(ptr&0xff000)>>12;
    int icon=(ptr&0x3f00000)>>20;

    if(screenKind!=1&&screenKind!=13&&screenKind!=7){
      switch(ptr&0x1c000000){
      case 0x4000000:
        // A format of 0x4000000 appends the number held in settings[icon].
        lineTexts[line]=instance.getString(textId)+" "+Integer.toString(instance.settings[icon]);
        break;
      case 0x8000000:
        // A format of 0x8000000 appends option string 63 + 3 * settings[icon].
        lineTexts[line]=instance.getString(textId)+" "+instance.getString(63+instance.settings[icon]*3);
        break;
      case 0x10000000:
        // A format of 0x10000000 replaces the text with the string 3 * settings[icon + 78] further
        // on; text 40 with settings[80] at 2 (icon 2) gives string 46.
        lineTexts[line]=instance.getString(textId+instance.settings[icon+78]*3);
        break;
      default:
        lineTexts[line]=instance.getString(textId);
      }
      if(screenKind==3){
        // Kind 3 rows are 20 pixels apart below a margin that centres whole rows: with 300 usable
        // pixels, (300 - 300) / 2 + 20 = 20.
        lineY[line]=(short)(line*20+(0+(320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-
                           (320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-0)/20
                           *20)/2+20));
        ++scrollRowCount;
      }
      // Centred: (240 - width) / 2.
      lineX[line]=(short)(0+(240-instance.getTextWidth(lineTexts[line],-1,0,7)>>1));
      return;
    }
    //text wrapping
    int x=lineCount;
    // The text must not be empty, since the loop reads its first character before checking the
    // length.
    String text=instance.getString(textId);
    boolean f=false,eol=false,override2=false,done=false,indented=false;
    String s="",s2="";
    int indent=1,nextIndent=1;
    short yy=(short)(x*20+(0+(320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-
                        (320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-0)/20*20)/
                        2+20));
    int q=0;
    for(;!done;){
      char c=text.charAt(q);
      // Tab, newline and space end a word; a tab indents the paragraph's first row to x 13. A
      // middle dot is stored as '#', and any other character is added to the word.
      switch(c){
        case '\t':{
          f=true;
          indented=true;
          nextIndent=indent=13;
        }break;
        case '\n':{
          eol=true;
          f=true;
          nextIndent=1;
        }break;
        case ' ':{
          f=true;
        }break;
        case '\u00B7':{
          s+='#';
        }break;
        default:{
          s+=c;
        }
      }
      // The last character always ends both the word and the row.
      if(q==text.length()-1){
        eol=true;
        f=true;
        done=true;
      }
      // Adds the finished word to the row if it fits under 236 pixels, indent included; otherwise
      // the row is written without the word, which is retried on a new row with indent 1.
      for(;f||eol||override2;){
        if(f){
          String s3=s2;
          if(s2.length()==0){
            s2=s;
          }
          else{
            s2+=" ";
            s2+=s;
          }

          int width=instance.getTextWidth(s2,-1,0,7);
          if(indented)
            width+=indent;
          if(width<236){
            s="";
            f=false;
            if(done)
              eol=true;
          }
          else{
            // word does not fit: flush the current line first
            s2=s3;
            override2=true;
            nextIndent=1;
          }
        }
        if(!eol&&!override2)
          continue;
        lineTexts[x]=s2;
        lineX[x]=(short) indent;
        lineY[x]=yy;
        yy+=20;
        x++;
        s2="";
        ++scrollRowCount;
        if(override2){
          override2=false;
        }
        else{
          eol=false;
          indented=false;
        }
        indent=nextIndent;
      }
      q++;
    }
    // lineCount ends as the index of the last row written, not the row count.
    lineCount=x-1;
  }

  /**
   * Scripts sit in conds as an id word followed by command words and end at -1; the top nibble of
   * each word is the command. 1, 2 and 3 form if, else and end blocks testing settings[bits 8 to
   * 15] against the low byte, and the others act only inside a true block. Returns 6 when the id
   * is not found, otherwise the result built up by commands 9 and 7.
   */
  final byte runScript(int id,int[]conds){
    int depth=0;
    boolean[] stack=new boolean[10];
    for(int q=0;q<10;q++)
      stack[q]=true;
    boolean cur=true;
    int result=0;
    for(int q=0;q<conds.length;q++)
      if(conds[q]==id){
        for(;conds[q]!=-1;q++){
          // location is bits 8 to 15 and scr the low byte: 0x10000502 tests whether settings[5]
          // equals 2.
          int val=conds[q]&0xfffffff,location=(conds[q]&0xff00)>>8;
          byte scr=(byte) (conds[q]&0xff);
          int cmp=conds[q]&0xf0000000;

          // if / else / end blocks
          switch(cmp){
            case 0x10000000:
              // Blocks nest at most 10 deep, the size of stack.
              stack[depth++]=cur;
              if(cur)
                cur=instance.settings[location]==scr;
              break;
            case 0x20000000:
              if(stack[depth-1])
                cur=!cur;
              break;
            case 0x30000000:
              depth--;
              cur=stack[depth];
              break;
          }
          if(cur)
            switch(cmp){
              case 0x80000000:
                // Every store is saved to the record store at once.
                instance.settings[location]=scr;
                instance.saveRecord("S",instance.settings,78);
                break;
              case 0x90000000:
                result=5;
                break;
              case 0xa0000000:{
                int ln;
                // Finds the row whose id matches bits 20-27; if none matches, ln ends at lineCount.
                for(ln=0;ln<lineCount&&lineIds[ln]!=(conds[q]&0xff00000)>>20;ln++);
                // val shifted left by 12 is handed over as a line word, so its low bits become the
                // text id and format fields.
                wrapLine(ln,val<<12);
                dirtyMask|=0xffff;
                break;
              }
              case 0xb0000000:
                popCount=val;
                break;
              case 0xc0000000:
                instance.queuePlay(scr);
                break;
              case 0xd0000000:
                instance.cancelPending();
                break;
              case 0xe0000000:
                instance.queueVibrate(333);
                break;
              case 0xf0000000:
                changeScreen(0,2);
                break;
              case 0x40000000:
                // 0x40000000 ends the script early with the result so far.
                return (byte) result;
              case 0x50000000:
                instance.settings[location]=instance.settings[scr];
                break;
              case 0x70000000:{
                // 0x70000000 chooses a screen with bit 31 set and sets result 1, so updateScreen
                // pushes the current screen and opens it.
                int target=location|0x80000000;
                result=1;
                pendingTarget=target;
                break;
              }
            }
        }
        return (byte) result;
      }
    return 6;
  }

  /**
   * A line of -1 applies the flag to every row.
   */
  final void setHighlight(byte flag,int line){
    if(line==-1){
      for(int y=lineCount;y>0;){
        y--;
        setLineHighlight(y,flag);
      }
    }
    else
      setLineHighlight(line,flag);
  }
  final void setLineHighlight(int line,int flag){
    // clear highlight
    if(flag==0){
      lineFlags[line]&=~0x80;
      dirtyMask|=0xffff;
    }
    else
      // set highlight
      if(flag==1){
        lineFlags[line]|=0x80;
        dirtyMask|=0xffff;
      }
  }
  /**
   * Draws the rows of the current screen, then the kind 4 track chooser or the kind 6 icon layout;
   * each screen kind decides which parts appear.
   */
  final void paintLines(Graphics graphics){
    graphics.setColor(16777215);
    for(int y=0;y<lineCount;y++){

      // In scrolling modes only rows inside the visible window are drawn, after shifting by listY
      // whole rows.
      if((screenKind==1||
          screenKind==13||screenKind==3)&&
         lineY[y]+listY*20<(320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-0)/20*20+
         (0+(320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-
             (320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-0)/20*20)/2+20)-1&&
         lineY[y]+listY*20>=0+(320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-
             (320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-0)/20*20)/2+20-1){
        // Scrolling rows are drawn 20 pixels above lineY + listY * 20.
        instance.drawText(graphics,lineTexts[y],lineX[y],lineY[y]+listY*20-20,-1,0,7,instance.getPalette(instance.uiPalette,0));
      }
      if(screenKind==0||
         screenKind==2||
         screenKind==5||
         screenKind==8||
         screenKind==9||
         screenKind==12||
         screenKind==11
         )
      {
        if((lineFlags[y]&0x80)!=0){
          graphics.setClip(0,0,240,320);
          graphics.setColor(1061194);
          // The highlight bar is two stripes, the second one pixel smaller, in a different colour.
          fillStripe(graphics,2,listY+lineY[y]+0,
                     240-4,20,2);
          graphics.setColor(10498378);
          fillStripe(graphics,2,listY+lineY[y]+0,
                     240-4-1,20-1,2);
        }
        instance.drawText(graphics,lineTexts[y],lineX[y],lineY[y]+listY,-1,0,7,instance.getPalette(instance.uiPalette,0));
      }
    }
    // The track chooser shows the track's name, a title, its best time, its icon and, when the
    // choice is free, arrow tiles on both sides.
    if(screenKind==4){
      int which=instance.settings[86]==1?1:0;
      byte selectedItem=which==1?
                       instance.settings[63]:
                       instance.settings[80];
      drawCentered(graphics,instance.getString(180+selectedItem*3),160-(instance.getTileHeight(
                 (iconSection>>16)+3)>>1)-40-12+(20));
      int titleId;
      if(which!=0)
        titleId=instance.settings[68]==1?168:138;
      else
        titleId=171;
      drawCentered(graphics,instance.getString(titleId),160-(instance.getTileHeight((iconSection>>16)+3)>>1)-40-12);

      // The best time is rebuilt from four little-endian bytes at 5 + 4 * item, the layout
      // initRace reads.
      drawClock(graphics,(instance.settings[5+(selectedItem<<2)+0]&0xff)
                 +((instance.settings[5+(selectedItem<<2)+1]&0xff)<<0x8)+
                 ((instance.settings[5+(selectedItem<<2)+2]&0xff)<<0x10)+
                 ((instance.settings[5+(selectedItem<<2)+3]&0xff)<<0x18),
                 160-(instance.getTileHeight((iconSection>>16)+3)>>1)+instance.getTileHeight((iconSection>>16)+3)+12);
      // Icon tiles 3 to 11 follow the track number.
      instance.drawTile(graphics,120-(instance.getTileWidth((iconSection>>16)+3)>>1),160-(instance.getTileHeight((iconSection>>16)+3)>>1),
                       (iconSection>>16)+3+selectedItem,0,instance.getPalette(instance.iconPalette,0));

      if(which==0){
        instance.drawTile(graphics,
                         120-(instance.getTileWidth((iconSection>>16)+3)>>1)-6-instance.getTileWidth((instance.uiSection>>16)+0+2),
                         (instance.getTileHeight((iconSection>>16)+3)>>1)-(instance.getTileHeight(
                         (instance.uiSection>>16)+0+2)>>1)+(160-(instance.getTileHeight((iconSection>>16)+3)>>1)),
                         (instance.uiSection>>16)+0+2,0,instance.getPalette(instance.uiPalette,1));
        instance.drawTile(graphics,
                         120-(instance.getTileWidth((iconSection>>16)+3)>>1)+instance.getTileWidth(
                         (iconSection>>16)+3)+6,(instance.getTileHeight((iconSection>>16)+3)>>1)
                         -(instance.getTileHeight((instance.uiSection>>16)+0+3)>>1)+(160-
                         (instance.getTileHeight((iconSection>>16)+3)>>1)),(instance.uiSection>>16)+0+3,0,
                         instance.getPalette(instance.uiPalette,1));
      }
    }
    if(screenKind==6){
      // Kind 6 places three icons in a column, with the option rows in pairs beside them.
      int[]ptrs={(iconSection>>16)+0+0,(iconSection>>16)+0+1,(iconSection>>16)+0+2};
      int add=instance.getTileHeight(ptrs[0])+8;
      // Icons and the text column are centred as a block together.
      int x=120-(textColumnWidth+8+instance.getTileWidth(ptrs[0])>>1);
      int frameY;
      int y=frameY=(320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0>>1)
                   -(instance.getTileHeight((iconSection>>16)+0+0)*3+16>>1)+0-10;
      for(int i=0;i<3;frameY+=add,i++)
        instance.drawTile(graphics,x,frameY,ptrs[i],0,instance.getPalette(instance.iconPalette,1));

      add-=20;
      x+=instance.getTileWidth(ptrs[0])+8;
      for(int i=0;i<lineCount;i++){
        if(i==lineCount-1)
          x=240-instance.getTextWidth(lineTexts[i],-1,0,7)>>1;
        if((lineFlags[i]&0x80)!=0){
          graphics.setClip(0,0,240,320);
          graphics.setColor(10498378);
          if(i==lineCount-1)
            fillStripe(graphics,2,y+0,
                       240-4,20-1,2);
          else
            fillStripe(graphics,x-2,y+0,
                       textColumnWidth+4,20-1,2);
        }
        instance.drawText(graphics,lineTexts[i],x,y,-1,0,7,instance.getPalette(instance.uiPalette,0));
        // Rows in a pair are 20 pixels apart; each pair is separated by the icon height plus 8
        // minus 20.
        y+=(i&1)==0?20:add;
      }
    }
  }
  final void drawCentered(Graphics graphics,String text,int y){
    instance.drawText(graphics,text,240-instance.getTextWidth(text,-1,0,7)>>1,y,-1,0,7,
                    instance.getPalette(instance.uiPalette,0));
  }

  /**
   * time is in tenths: 853 gives 1 minute, 25 seconds and 3 tenths, shown after string 177 as
   * "01'25,3". A time of zero or less shows dashes.
   */
  final void drawClock(Graphics graphics,int time,int y){
    int hour=time/600;
    int min=(time/10)%60;
    int sec=time%10;
    String s;
    if(time>0){
      String strH=instance.getString(0xb1);
      strH+=(hour<10?"0":"")+Integer.toString(hour);
      String strM=(min<10?"0":"")+Integer.toString(min);
      String strS=Integer.toString(sec);
      s=strH+"'"+strM+","+strS;
    }
    else
      s=instance.getString(0xb1)+"--:--";
    instance.drawText(graphics,s,240-instance.getTextWidth(s,-1,0,7)>>1,y,-1,0,7,instance.getPalette(
          instance.uiPalette,0));
  }
  /**
   * Repaints only the parts marked in dirtyMask and clears each bit once that part is drawn.
   */
  final void paintMenu(Graphics graphics){
    if(instance.needsRedraw){
      // A forced redraw sets every dirty bit in dirtyMask: bit 0 is the background, bit 2 the lines
      // and bit 1 the arrows and soft keys.
      dirtyMask=-1;
      menuUpdated=true;
    }
    if(!menuUpdated)
      return;
    if(screenArmed){
      if(instance.needsRedraw)
        dirtyMask=0xffff;
      graphics.setClip(0,0,240,320);
      // Both kinds draw the same background field; changeScreen has already loaded the right image
      // for kind 7.
      if((dirtyMask&1)==1){
        dirtyMask&=~1;
        if(screenKind==7)
          graphics.drawImage(background,0,0,0);
        else
          graphics.drawImage(background,0,0,0);
      }
      if((dirtyMask&4)==4){
        dirtyMask&=~4;
        paintLines(graphics);
      }
      if((dirtyMask&2)==2){
        dirtyMask&=~2;

        //scroll arrows
        if(screenKind==1||
           screenKind==13||
           screenKind==3){
          if(listY<0){
            graphics.setClip(0,0,240,
                             320);
            instance.drawTile(graphics,240/2+1,
                             320-(instance.getTileHeight(
                (instance.uiSection>>16)+0+0)+1),
                             (instance.uiSection>>16)+0+1,0,instance.getPalette(instance.uiPalette,1));
          }
          // The down arrow shows while rows remain below the window, where scrollRowCount is the total row
          // count.
          if(listY>-(scrollRowCount-(320-instance.getTileHeight((instance.uiSection>>16)+0+4)-0-0-0)/20)){
            graphics.setClip(0,0,240,
                             320);
            instance.drawTile(graphics,240/2-
                             instance.getTileWidth(
                             (instance.uiSection>>16)+0+0)-1,320-(instance.getTileHeight(
                             (instance.uiSection>>16)+0+0)+1),
                             (instance.uiSection>>16)+0+0,0,instance.getPalette(instance.uiPalette,1));
          }
        }
        // Soft-key tiles appear on every kind except 2, 8 and 7.
        if(screenKind!=2&&screenKind!=8&&screenKind!=7){
          graphics.setClip(0,0,240,320);
          instance.drawTile(graphics,0,320-instance.getTileHeight(
                           (instance.uiSection>>16)+0+4),
                           (instance.uiSection>>16)+0+6,0,instance.getPalette(instance.uiPalette,1));
          int y=(instance.uiSection>>16)+0+4;
          instance.drawTile(graphics,240-instance.getTileWidth((instance.uiSection>>16)+0+4),320-instance.getTileHeight(
             (instance.uiSection>>16)+0+4),y,0,instance.getPalette(instance.uiPalette,1));
        }
      }
    }
    // Before arming, only the two soft-key tiles are shown.
    if(!screenArmed&&menuUpdated&&!needsInit){
      graphics.setClip(0,0,240,320);
      instance.drawTile(graphics,0,320-instance.getTileHeight(
                       (instance.uiSection>>16)+0+4),
                       (instance.uiSection>>16)+0+6,0,instance.getPalette(instance.uiPalette,1));
      instance.drawTile(graphics,240-instance.getTileWidth(
       (instance.uiSection>>16)+0+4),320-instance.getTileHeight(
       (instance.uiSection>>16)+0+4),
       (instance.uiSection>>16)+0+6,0,instance.getPalette(instance.uiPalette,1));
    }
  }
  /**
   * Draws i rectangles, each one pixel wider on both sides and one pixel shorter at top and bottom
   * than the one before, which cuts the corners. With x 2, width 236, height 20 and i 2, the
   * rectangles are (3, y, 234, 20) and (2, y + 1, 236, 18).
   */
  final void fillStripe(Graphics graphics,int x,int y,int x2,int y2,int i){
//horizontal stripe
    x--;
    x2+=2;
    int xT=x+i,xE=x2-(i<<1);
    for(int o=0;o<i;o++){

      graphics.fillRect(xT,y,xE,y2);
      y2-=2;
      xE+=2;
      xT--;
      y++;
    }
  }


    /**
     * Builds everything a race needs: sections, palettes and the track, then the segment table
     * from the map, the starting grid in carState, the band thresholds, and one raceStep to fill
     * the road ring before the count-in. It must run after the menus have set settings[79] and the
     * mode bytes.
     */
    final void initRace()
    {
        crashKind = 0;
        clock = new int[5];
        lastLapDigits = new int[5];
        bestLapDigits = new int[5];
        bestTime = Integer.MAX_VALUE;

        // The stored setting is 1-based; gridSlot is a 0-based grid slot, so a stored 0 gives
        // -1 and no grid slot matches the player in the loop below.
        gridSlot = instance.settings[4] - 1;

        elapsed = 0;
        lapRows = 0;
        completedLaps = 0;
        initialized = false;
        cueSent = false;
        bannerStep = 0;
        crashFrameTime = 0;
        crashFrame = 0;
        racePhase = 1;
        // Track chosen by the menu, 0 to 8.
        trackIndex = instance.settings[79];

        loadSineTable();
        curveTable = readIntTable(3);
        initSlots(0, 14400);
        releaseResources();

        raceSections = new int[11];
        racePalettes = new int[11];
        // The font pack is registered first, so its tiles start at 0 and glyph 'A' is tile 40.
        fontSection = registerSection("/4");
        fontPalette = addPalette("/15", 960);
        loadTrack(trackIndex);
        backdrop = loadImage("/13");

        rankings = new int[16];
        championshipPoints = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            championshipPoints[i] = settings[45 + i];
        }

        // Assembles a little-endian 32-bit value from four settings bytes starting at 5 +
        // trackIndex * 4, so each trackIndex owns a 4-byte slot; bytes {0x10,0x27,0,0} give 10000.
        // Masking with 0xFF stops sign extension of negative bytes.
        storedBest = (0xFF & (settings[5 + trackIndex * 4 + 0])) + ((0xFF & (settings[5 + trackIndex * 4 + 1])) << 8) + ((0xFF & (settings[5 + trackIndex * 4 + 2])) << 16) + ((0xFF & (settings[5 + trackIndex * 4 + 3])) << 24);

        topBarImage = loadImage("/2");
        footerImage = loadImage("/0");
        bottomBarImage = loadImage("/1");

        // bottomBarsHeight is the combined footer and bottom bar heights; roadBottom below takes it away
        // from a 320-pixel screen height.
        bottomBarsHeight = footerImage.getHeight() + bottomBarImage.getHeight();
        topBarHeight = topBarImage.getHeight();


        carState = new int[144];
        carState[141] = 0;
        carState[142] = 0;
        carState[139] = 0;
        carState[140] = 0;

        // settings[84] selects the speed factors in updateCar.
        gearbox = instance.settings[84];
        // steeringGain and frame shrink as settings[85] grows: setting 2 gives steeringGain 236 and frame 232, out
        // of a 256 base.
        steeringGain = 256 - instance.settings[85] * 10;
        // settings[85] lowers both scales, in steps of 10 for steeringGain and 12 for frame.
        frame = 256 - instance.settings[85] * 12;
        // settings[83] picks the starting push scale and its growth per lap: 272 and 1, 256 and 4,
        // or 240 and 8.
        if (instance.settings[83] == 2)
        {
            cursorY = 176 + 96;
            accel = 1;
        }
        if (instance.settings[83] == 1)
        {
            cursorY = 176 + 80;
            accel = 4;
        }
        if (instance.settings[83] == 0)
        {
            cursorY = 176 + 64;
            accel = 8;
        }
        carState[133] = 15;
        lastSignCommand = -1;
        signFrame = -1;
        signTicks = 0;
        signSide = 0;
        signPaired = false;

        braking = 0;
        brakingTicks = 0;
        leftSmokeTime = 0;
        rightSmokeTime = 0;
        leftSmokeFrame = -1;
        rightSmokeFrame = -1;
        sparkFrame = -1;
        segmentCount = 0;
        int curSeg = 0;
        int fromPos = 0;
        int toPos;
        int prevGradeBits;
        // Rows are grouped into runs of identical type and curve bits (mask 0xf000ff); rows keyed
        // A, A, B, A give 3 segments.
        int curGradeBits = (prevGradeBits = (trackData[0][0 + 0] & 0xf000ff));
        int totalLen = 0;

        // count the track segments and the total track length
        for (toPos = 0; ((((trackData[0][toPos + 0]) & 0xF00000) >> 20) != 3); toPos += 3)
        {
            curGradeBits = ((trackData[0][toPos + 0]) & 0xf000ff);
            if (prevGradeBits != curGradeBits)
                segmentCount++;

            prevGradeBits = curGradeBits;
            // Adds each row's count, so lapRows is the lap length in rows.
            lapRows += (((trackData[0][toPos + 0]) & 0xFFF00) >> 8);
        }
        segmentCount++;
        segmentTable = new int[segmentCount * 4];

        curGradeBits = (prevGradeBits = (trackData[0][0 + 0] & 0xf000ff));

        for (int i = 0; ((((trackData[0][i + 0]) & 0xF00000) >> 20) != 3); i += 3)
        {
            curGradeBits = ((trackData[0][i + 0]) & 0xf000ff);
            if (prevGradeBits != curGradeBits)
            {
                segmentTable[curSeg * 4 + 0] = trackData[0][fromPos + 0];
                segmentTable[curSeg * 4 + 2] = (trackData[0][fromPos + 1] & (~0xFFFF)) >> 16;
                segmentTable[curSeg * 4 + 3] = (trackData[0][fromPos + 2] & (~0xFFFF)) >> 16;
                // A record is written when the key changes. It uses the previous row's words and
                // the length so far, which is the end of the run just closed.
                segmentTable[curSeg * 4 + 1] = totalLen;
                curSeg++;
            }

            // Lengths are kept in 8.8, row count << 8.
            totalLen += (((trackData[0][i + 0]) & 0xFFF00) >> 8) << 8;
            fromPos = i;
            prevGradeBits = curGradeBits;
        }
        // The last run gets its record after the loop.
        segmentTable[curSeg * 4 + 0] = trackData[0][fromPos + 0];
        segmentTable[curSeg * 4 + 2] = (trackData[0][fromPos + 1] & (~0xFFFF)) >> 16;
        segmentTable[curSeg * 4 + 3] = (trackData[0][fromPos + 2] & (~0xFFFF)) >> 16;
        segmentTable[curSeg * 4 + 1] = totalLen;

        // The front of the grid starts 882 rows in (225792 / 256), and each later position is 126
        // rows (32256) behind the one before.
        int startTrack = 225792;
        int cdir = 0;

        carState[132] = 0;
        carState[133] = 0;
        carState[134] = 0;
        carState[135] = 0;

        carState[132] = 0;
        // Modes 0 and 3 race alone: every other car's words are set to -1, so a position of -1
        // marks it as absent, and the player starts 126 rows in at lateral -65536.
        if (instance.settings[78] == 0 || instance.settings[78] == 3)
        {
            for (int i = 0; i < 126; i++)
                carState[i] = -1;

            carState[126] = -65536;
            carState[128] = 32256;
            carState[129] = 32256;
            carState[135] = 0;
        } else
        {
            byte tracks[] = new byte[8];
            for (int i = 0; i < 8; i++)
            {
                tracks[i] = settings[54 + i];
            }

            int j;
            int swap;
            int xEC = -1;
            int rnd;
            int rn = 0;

            int track = 0;
            int rids[] = new int[7];
            rids[0] = 1;
            rids[1] = 2;
            rids[2] = 3;
            rids[3] = 4;
            rids[4] = 5;
            rids[5] = 6;
            rids[6] = 7;
            // shuffle the opponent ids
            for (int iterations = 0; iterations < 2; iterations++)
                for (int roll = 0; roll < 2 + iterations; roll++)
                    for (int x = iterations * 4; x < iterations * 4 + 3 + (1 - iterations); x++)
                    {
                        // The shuffle swaps only within slots 0 to 3 and within slots 4 to 6, so
                        // ids 1 to 4 and 5 to 7 never mix. A swap happens when a roll from 0 to
                        // 255 beats 256 - 48 * (x + 1), for example above 208 for x 0.
                        if ((rnd = absInt(random.nextInt() % 256)) > 256 - (x + 1) * 48)
                        {
                            rnd = (1 + x);
                            if (iterations == 0 && rnd > 3)
                                rnd = 0;
                            if (iterations == 1 && rnd > 6)
                                rnd = 4;
                            swap = rids[x];
                            rids[x] = rids[rnd];
                            rids[rnd] = swap;
                        }
                    }


            // the player's car is placed in the last slot, the others fill the grid in order
            for (int x = 0; x < 8; x++)
            {
                // Grid position gridSlot goes to car 7; the other positions fill cars 0 to 6 in
                // order. With gridSlot 2, positions 0 and 1 are cars 0 and 1, position 2 is the
                // player, and positions 3 to 7 are cars 2 to 6.
                if (x == gridSlot)
                {
                    xEC = x;
                    x = 7;
                }

                carState[(x + track) * 18 + 3] = startTrack;
                carState[(x + track) * 18 + 2] = startTrack;
                carState[(x + track) * 18 + 7] = random.nextInt() & 15;
                carState[(x + track) * 18 + 8] = 0;
                carState[(x + track) * 18 + 9] = 0;
                // Lanes alternate between -65536 and 65536.
                carState[(x + track) * 18 + 0] = cdir != 0 ? 65536 : -65536;
                cdir = cdir == 0 ? 1 : 0;

                startTrack -= 32256;
                if (gridSlot == xEC)
                {
                    carState[(x + track) * 18 + 6] = 0;
                } else
                {
                    // In championship mode, grid position x goes to the racer whose stored rank
                    // settings[54 + j] equals x. j starts at 1, so the player's id 0 is never
                    // chosen; used ranks are marked 127, and racer 7 is the fallback when none
                    // matches.
                    if (instance.settings[78] == 2)
                    {
                        j = 1;
                        while (x != tracks[j])
                        {
                            j++;
                            if (j == 8)
                            {
                                j--;
                                break;
                            }
                        }
                        tracks[j] = 127;
                        carState[(x + track) * 18 + 6] = j;
                    } else
                    {
                        // Other modes take the shuffled ids in order.
                        carState[(x + track) * 18 + 6] = rids[rn];
                        rn++;
                    }
                }

                if (gridSlot == xEC)
                {
                    x = xEC;
                    xEC = -1;
                    // From here track is -1, so position x writes car x - 1.
                    track = -1;
                }
            }

        }
        // The player's start position in whole rows, rounded.
        startRow = (carState[128] + 128) >> 8;

        drawnValues = new int[13];

        fullRedraw = true;
        for (int i = 0; i < drawnValues.length; i++)
            drawnValues[i] = -1;

        chaserMarker = Integer.MAX_VALUE;

        // The road, hill and line tables are sized for the 504-row ring plus one spare row.
        hillRows = new int[505][3];
        roadRows = new int[505][3];
        lineBends = new int[48][2];
        // The road area ends above both bottom bars.
        roadBottom = 320 - bottomBarsHeight;
        skyWrapFactor = 273;
        // Table 1 maps each of the 48 screen lines to a row distance ahead, and table 2 is the
        // scale per depth that gearTable is indexed by.
        lineIndexes = readIntTable(1);
        gearTable = readIntTable(2);
        mapOffset = 0;

        stripeOn = false;

        stripeRows = 0;
        sectionInProgress = false;
        sectionHasRows = false;

        curveSharpness = 0;
        sectionRows = 0;
        carryRows = -1;
        sectionCurve = 0;
        roadHeading = 0;
        hillPhase = 0;
        prevHill = 0;
        nextHill = 0;
        hillStep = 0;
        curveRate = 0;
        prefilling = true;

        mapRow = 0;
        playerHeading = 0;
        roadPos = 0;

        lowerSkyY = 0;
        enemyX = 0;
        enemyY = 0;
        skyScroll = 0;

        roadImageRows = new int[2];
        for (int i = 0; i < 2; i++)
            roadImageRows[i] = i * 50;
        depthStep = 266;

        // With prefilling set, the first raceStep writes all 504 rows at once.
        scrollRows = 504;
        writeRow = roadPos;
        streamRow = carState[128] >> 8;

        // Frame counts of car group 8 in section 1 (plus 2) and object group 4 in section 0.
        carBandCount = frameLimits[(raceSections[1] & 4095) + 8] - frameStart[(raceSections[1] & 4095) + 8] + 2;
        objectBandCount = frameLimits[(raceSections[0] & 4095) + 4] - frameStart[(raceSections[0] & 4095) + 4] + 1;
        short[] digitsA = new short[13];
        short[] digitsB = new short[15];

        int numB = 0;
        // Collects the widths of the car frames for bands 9 down to 0, drawn from carGroups at
        // 8-step intervals or from group 8.
        for (int digit = 9; digit >= 0; digit--)
        {
            int frameIndex;
            if (digit < 2)
            {
                frameIndex = frameStart[((raceSections[1] & 4095) >> 0) + carGroups[digit << 3]];
                if (carGroups[digit << 3] == 8)
                    frameIndex += digit - 1;
            } else
                frameIndex = frameStart[((raceSections[1] & 4095) >> 0) + 8] + digit - 1;

            int cmdIndex = (animIndex[(frameIndex)] & 4095);
            short spriteId = drawCommands[cmdIndex + 2];
            short tileId = tileWidths[spriteId];
            digitsB[numB++] = tileId;
        }

        // Collects the widths of the eight frames in object group 4, from the last to the first.
        int numA = 0;
        for (int k = 7; k >= 0; k--)
        {
            int frameIndex = frameStart[((raceSections[0] & 4095) >> 0) + 4] + k;

            int cmdIndex = (animIndex[(frameIndex)] & 4095);
            short spriteId = drawCommands[cmdIndex + 2];
            short tileId = tileWidths[spriteId];
            digitsA[numA++] = tileId;
        }

        int i = (digitsB[9] << 8) / 408;
        int a1 = 0;
        int d = 0;
        int t = 0;
        int p1t = 0;
        int z = 47;
        carBandLines = new byte[15];
        int ei = (digitsA[7] << 8) / 408;
        objectBandLines = new byte[13];
        int i1t = 0;

        for (int q = 0; q < objectBandLines.length; q++)
            objectBandLines[q] = 0;

        for (int q = 0; q < carBandLines.length; q++)
            carBandLines[q] = 0;

        while (z >= 0)
        {
            final int r = 408 * gearTable[(a1 + 128) >> 8];
            int ti = (((r * i) + 32768) >> 16);
            if (digitsB[t] < ti)
            {
                t++;
                carBandLines[p1t++] = (byte) (z + 4);
            }
            int ii = (((r * ei) + 32768) >> 16);

            if (digitsA[d] < ii)
            {
                d++;
                objectBandLines[i1t++] = (byte) z;
            }
            a1 += 266;
            z--;
        }

        roadsideRing = new int[300];
        for (int q = 0; q < roadsideRing.length; q++)
            roadsideRing[q] = -1;
        // Both sides start on list 0, which never places anything.
        leftBoundary = roadsideLists[0];
        leftIndex = 0;
        leftCursor = 0;
        leftLength = leftBoundary[2];
        rightBoundary = roadsideLists[0];
        rightIndex = 0;
        rightCursor = 0;
        rightLength = rightBoundary[2];
        leftWritePos = 0;
        rightWritePos = 0;
        leftReadPos = 0;

        rightReadPos = 0;
        layoutWrapped = false;
        markingIndex = 0;
        visibleMarkings = 0;
        laneBuffer = new int[40];
        visibleCarCount = 0;
        visibleCarOrder = new int[14];
        visibleCars = new int[28];
        dialogVisible = false;
        raceOver = false;
        // raceStep must run after every table above is built, because it reads carState and the
        // boundary arrays.
        this.raceStep();

        racePhase = 0;
        // The count-in animation is group 11 of section 0.
        countdownFirstFrame = frameStart[((raceSections[0] & 4095) >> 0) + 11];
        countdownFrames = frameLimits[(raceSections[0] & 4095) + 11] - frameStart[(raceSections[0] & 4095) + 11] + 1;
        countdownFrame = -1;

        // Prefetches the countdown sound.
        playNow(2);
        labelStart = getString(123);
        labelPause = getString(126);
        dialogTitle = getString(69);
        // Label widths are measured once, with spacing 1.
        labelStartX = getTextWidth(labelStart, 1, fontSection, 7);
        labelPauseX = getTextWidth(labelPause, 1, fontSection, 7);
        this.dialogTitleWidth = getTextWidth(dialogTitle, 1, fontSection, 7);

        // Both bars are drawn on the first frame.
        dirtyFlags = 3;
        initSlots(0, 14400);
        System.gc();
    }

    /**
     * Frees the race data; the 2-second timer keeps the menus from taking keys straight away.
     */
    final void releaseRace()
    {
        initialized = false;
        startTimer(2000);
        unloadSineTable();
        initSlots(0, 14400);

        releaseResources();

        raceSections = null;
        racePalettes = null;
        backdrop = null;

        footerImage = null;
        bottomBarImage = null;
        topBarImage = null;

        carState = null;
        drawnValues = null;
        roadsideRing = null;

        roadImage = null;
        lowerSkyImage = null;
        upperSkyImage = null;

        hillRows = null;
        roadRows = null;
        lineIndexes = null;

        gearTable = null;
        roadImageRows = null;

        dialogTitle = null;

        labelPause = null;
        labelStart = null;


        System.gc();
    }

    /**
     * Moves one car a step. keys uses 4 and 8 to steer and 2 or 16 to slow; without a slowing bit
     * the car speeds up by itself. The move comes from word 16, the lateral drift from steering
     * and push, and the lap line is handled at the end.
     */
    final void updateCar(int iCar, int keys)
    {
        int n;

        int dx, collDelta, width, roadStatus, asphalt, z,
            spC, patch;

        // Steering both ways at once cancels out.
        if ((keys & 12) == 12)
            keys &= ~12;

        // Saves the lateral position and track position as the previous values, which collision
        // and scrolling compare against.
        carState[iCar + 4] = carState[iCar + 0];
        carState[iCar + 5] = carState[iCar + 2];

        // The segment word's type sits in bits 20 to 23 and its curve value in the low byte.
        int roadType = (segmentTable[carState[iCar + 9] * 4 + 0] & 0xF00000) >> 20;
        // asphalt is at least 38; straights (type 2) use exactly 38, which makes the curve term
        // below 0.
        asphalt = 38;
        if (roadType != 2)
        {
            asphalt = (segmentTable[carState[iCar + 9] * 4 + 0] & 255) - 38;
            if (asphalt < 38)
                asphalt = 38;
        }

        int t3 = 256,
            t4 = 256;

        if (gearbox == 0)
        {
            t3 = 254;
            t4 = 272;
        }

        // Without a slowing bit, word 16 moves 1/64 of the way toward 315392, scaled by t4: from
        // 88309 the gap of 227083 gives 3548 and then 3769 with t4 272. With a slowing bit it
        // drops 6160.
        if ((keys & 18) == 0)
        {
            patch = (256 * 1232 - carState[iCar + 16]) * 4 >> 8;
            spC = patch * t4 >> 8;

            carState[iCar + 16] += spC;
        } else
            carState[iCar + 16] -= 6160;

        if (carState[iCar + 16] > 256 * 1232)
            carState[iCar + 16] = 256 * 1232;
        // Speed stays between 88309 and 315392.
        if (carState[iCar + 16] < 88309)
            carState[iCar + 16] = 88309;

        // Word 15 is word 16 scaled by t3 and by frame, both out of 256.
        carState[iCar + 15] = (carState[iCar + 16] * t3 >> 8) * frame >> 8;

        width = asphalt - 38;
        if (width < 0)
            width = 0;

        // n scales carState[126] by the curve term; type 0 curves then slow the move by n / 256
        // and type 1 curves speed it up.
        n = 256 * (carState[126] * width >> 16) >> 8;
        roadStatus = carState[iCar + 16];
        if (roadType == 0)
            roadStatus = roadStatus * (256 - n) >> 8;
        if (roadType == 1)
            roadStatus = roadStatus * (256 + n) >> 8;

        // dx = s * (384 - s / 64) / 256, with s the speed divided by 32, and the low 8 bits
        // cleared so cars move in whole rows. At 315392, s is 9856, dx is 8855, and clearing gives
        // 8704, which is 34 rows.
        dx = (n = (roadStatus << 11) >> 16) * (384 - ((n << 10) >> 16)) >> 8;
        dx = dx & ~255;

        carState[iCar + 2] += dx;
        carState[iCar + 3] += dx;

        // With no steering key, steering decays by 64 toward 0. A key reverses faster by an extra
        // 192 and adds 128 per step, up to ±1024.
        if ((keys & 12) == 0)
        {
            if (carState[iCar + 13] > 0)
            {
                carState[iCar + 13] -= 64;
                if (carState[iCar + 13] < 0)
                    carState[iCar + 13] = 0;
            }
            if (carState[iCar + 13] < 0)
            {
                carState[iCar + 13] += 64;
                if (carState[iCar + 13] > 0)
                    carState[iCar + 13] = 0;
            }
        } else
        {
            if ((keys & 4) != 0)
            {
                if (carState[iCar + 13] > 0)
                    carState[iCar + 13] -= 192;

                carState[iCar + 13] -= 128;
                if (carState[iCar + 13] < -1024)
                    carState[iCar + 13] = -1024;
            }
            if ((keys & 8) != 0)
            {
                if (carState[iCar + 13] < 0)
                    carState[iCar + 13] += 192;

                carState[iCar + 13] += 128;
                if (carState[iCar + 13] > 1024)
                    carState[iCar + 13] = 1024;
            }
        }

        // Faster cars and wider curves steer less: n, capped at 320, cuts the factor 3072 * (320 -
        // n) / 256. At n 0 the factor is 3840, so full steering of 1024 moves 15360 per step.
        if (carState[iCar + 16] > 29568)
        {
            n = carState[iCar + 16] - 88309;
            if (n < 0)
                n = 0;
            n = (n * ((208 * asphalt) >> 8)) >> 16;

            if (n > 320)
                n = 320;
            n = 3072 * (320 - n) >> 8;

            if (carState[iCar + 13] < 0)
                carState[iCar + 0] -= (-carState[iCar + 13]) * n >> 8;

            if (carState[iCar + 13] > 0)
                carState[iCar + 0] += carState[iCar + 13] * n >> 8;
        }

        // A push moves the car and then shrinks to 160/256 of itself each step, toward 0 on both
        // sides.
        if (carState[iCar + 14] > 0)
        {
            carState[iCar + 0] += carState[iCar + 14];
            carState[iCar + 14] = carState[iCar + 14] * 160 >> 8;
        }
        if (carState[iCar + 14] < 0)
        {
            carState[iCar + 0] += carState[iCar + 14];
            carState[iCar + 14] = -((-carState[iCar + 14] * 160) >> 8);
        }

        // Crossing the lap length wraps the position and shifts the previous position by the same
        // amount, so their difference survives. Bit 31 then marks the crossing.
        if (carState[iCar + 2] >= (lapRows << 8))
        {
            collDelta = carState[iCar + 2] - carState[iCar + 5];
            carState[iCar + 2] -= lapRows << 8;
            carState[iCar + 5] = carState[iCar + 2] - collDelta;
            carState[iCar + 9] = 0;

            carState[iCar + 7] |= 0x80000000;
        } else if (carState[iCar + 2] >= segmentTable[carState[iCar + 9] * 4 + 1])
            carState[iCar + 9]++;

        // A lap counts once the car is 1088 rows (278528) past the wrap with bit 31 still set.
        if (((carState[iCar + 7] & 0x80000000) == 0x80000000) && carState[iCar + 2] > 256 * 1088)
        {
            carState[iCar + 8]++;

            if (iCar == 126)
            {
                // Lap time in tenths from the clock digits.
                n = clock[4] * 600 + ((clock[3] * 10 + clock[2]) * 10 + clock[1]);
                if (carState[iCar + 8] > 1)
                {
                    startTimer(3000);

                    showSplit = true;
                    // The split is the previous lap minus this one, '-' when faster: 853 then 840
                    // gives "-00'01"3".
                    width = lastLapTime - n;
                    if (width < 0)
                    {
                        messagePrefix = "+";
                        width = -width;
                    } else
                        messagePrefix = "-";

                    int result = width / 600;

                    z = (width / 10) % 60;

                    width = width % 10;
                    message = (new StringBuffer()).append(result < 10 ? "0" : "").append(Integer.toString(result)).append("'").append(z < 10 ? "0" : "").append(Integer.toString(z)).append("\"").append(Integer.toString(width)).toString();
                }
                lastLapTime = n;

                // A new best lap also keeps its digits for the banner.
                if (bestTime > n)
                {
                    bestTime = n;
                    for (int i = 0; i < 5; i++)
                        bestLapDigits[i] = clock[i];
                }

                if (instance.settings[78] != 3)
                {
                    // On the final lap the clock is kept for the result screen; on any other lap
                    // it is copied to lastLapDigits and reset.
                    if (carState[iCar + 8] == instance.settings[87]) { }
                    else
                    {
                        for (int i = 0; i < 5; i++)
                        {
                            lastLapDigits[i] = clock[i];
                            clock[i] = 0;
                        }

                        showLastLap = true;
                        startTimer(3000);
                    }
                }
            }

            // Outside mode 0, a car that reaches the lap total settings[87] finishes:
            // completedLaps counts it and word 17 takes the race time divided by 256. The player's
            // finish moves the race to state 3.
            if (instance.settings[78] != 0 && carState[iCar + 8] == instance.settings[87])
            {
                completedLaps++;
                carState[iCar + 17] = (elapsed + 128) >> 8;
                if (iCar == 126)
                {
                    racePhase = 3;
                }
            }
            // Clearing bit 31 makes each crossing count once.
            carState[iCar + 7] &= 0x7fffffff;
        }
    }

    /**
     * Turns the held keys into the player's flags, handles the finish and catch-up, moves the
     * player's car, and applies the curve push.
     */
    final void updateState() {
        int flags = this.keysHeld;
        // Mask 96 is the '1'/'7' bit 32 and the '3'/'9' bit 64; pressed together, both are
        // dropped.
        if ((flags & 96) == 96) {
            flags &= -97;
        }

        // Bit 32 slows and steers with 4 (2 | 4 | 16); bit 64 does the same with 8.
        if ((flags & 32) != 0) {
            flags |= 22;
        }

        if ((flags & 64) != 0) {
            flags |= 26;
        }

        // After the finish, computeTrackFlags drives the player's car, steering back whenever it
        // is more than 16320 off centre.
        if (this.racePhase == 3) {
            flags = this.computeTrackFlags(126);
            if (this.carState[126] < -16320) {
                flags |= 8;
            }

            if (this.carState[126] > 16320) {
                flags |= 4;
            }

            if (this.timedOut && this.bannerStep == 2) {
                if (instance.settings[78] != 3) {
                    // Simulate the remaining cars until the race is complete
                    while (this.completedLaps < 8) {
                        int clockIndex;
                        for (clockIndex = 0; clockIndex < 126; clockIndex += 18) {
                            this.carState[clockIndex + 12] = this.computeTrackFlags(clockIndex);
                            this.updateCar(clockIndex, this.carState[clockIndex + 12]);
                        }

                        // Each step of the catch-up loop advances time exactly as raceStep does,
                        // so the finish times of the remaining cars stay comparable.
                        this.elapsed += 170;
                        this.clock[0] += 170;

                        if (this.clock[0] >= 2560) {
                            this.clock[0] -= 2560;
                            ++this.clock[2];

                            if (this.clock[2] >= 10) {
                                this.clock[2] -= 10;
                                ++this.clock[3];

                                if (this.clock[3] >= 6) {
                                    this.clock[3] -= 6;
                                    ++this.clock[4];

                                    // Clamp the clock at its maximum display value
                                    if (this.clock[4] >= 10) {
                                        this.clock[0] = 2304;
                                        this.clock[2] = 9;
                                        this.clock[3] = 5;
                                        this.clock[4] = 9;
                                    }
                                }
                            }
                        }

                        this.clock[1] = this.clock[0] >> 8;
                    }
                }

                // In modes other than 3, updateRanks ranks the finishers and returns true for a
                // new best lap, which shows the best-time screen (state 5) first. Mode 3 instead
                // builds a grid from the player's finish time in carState[143].
                this.racePhase = 6;
                this.startTimer(3000);
                if (instance.settings[78] != 3) {
                    if (this.updateRanks(0, false)) {
                        this.racePhase = 5;
                    } else {
                        this.racePhase = 6;
                    }
                } else if (this.updateRanks(this.carState[143], true)) {
                    this.racePhase = 5;
                } else {
                    this.racePhase = 6;
                }

                this.queuePlay(5);
            }
        }

        // The lap count before this step; a change means the player crossed the line.
        int previousState = this.carState[134];
        // Mask 18 covers bits 2 and 16; when neither is set the braking counter restarts.
        if ((flags & 18) == 0) {
            this.braking = 0;
            this.brakingTicks = 0;
        } else {
            this.braking = 1;
            ++this.brakingTicks;
            // After at least 11 consecutive braking ticks above the speed threshold, with no
            // pending pair, a random bit picks which of two adjacent frameStart entries goes to
            // leftSmokeFrame and which to rightSmokeFrame.
            if (this.brakingTicks >= 11 && this.carState[141] > 157696 && this.leftSmokeFrame == -1 && this.rightSmokeFrame == -1) {
                int randomBit = this.random.nextInt() & 1;
                this.leftSmokeFrame = this.frameStart[(this.raceSections[1] & 4095) + 0] + randomBit;
                this.rightSmokeFrame = this.frameStart[(this.raceSections[1] & 4095) + 0] + (randomBit ^ 1);
            }
        }

        // While smoke is showing, the car keeps slowing.
        if (this.leftSmokeFrame != -1 || this.rightSmokeFrame != -1) {
            flags |= 18;
        }

        // Stun ticks in the low nibble count down one per step and slow the car meanwhile.
        int carDamage = this.carState[133];
        if ((carDamage & 15) > 0) {
            this.carState[133] = this.carState[133] & -16 | (carDamage & 15) - 1;
            flags |= 2;
        }

        this.updateCar(126, flags);
        // Each lap raises the curve push by accel, up to 320.
        if (this.carState[134] != previousState) {
            this.cursorY += this.accel;
            if (this.cursorY > 320) {
                this.cursorY = 320;
            }
        }

        // Movement this step, current position minus previous.
        int speedDelta = this.carState[128] - this.carState[131];
        // Word 127 takes the hill height at the player's row, in 8.8; renderFrame raises the sky
        // by it.
        this.carState[127] = this.hillRows[this.roadPos >> 8][0] << 8;
        // '$' is 36 in char arithmetic.
        this.enemyY += speedDelta * '$' >> 8;
        if (this.enemyY > 256) {
            this.enemyY &= 255;
            this.enemyX ^= 256;
        }

        int previousOffset = this.playerHeading;
        this.playerHeading = this.roadRows[this.roadPos >> 8][1];
        // The sky scrolls by the change in heading divided by 256.
        this.skyScroll += previousOffset - this.playerHeading >> 8;
        int offsetDelta;
        int push;
        int steer;
        // Push the player's car sideways when the track curves
        if (this.racePhase != 3 && (offsetDelta = previousOffset - this.playerHeading) != 0 && this.playerHeading != 0 && (steer = this.roadRows[this.roadPos >> 8][0]) != 0) {
            if (offsetDelta < 0) {
                steer = -steer;
            }

            // Each step is an 8.8 fixed-point multiply; steer is halved, then scaled by 80/256 of
            // carState[141], cursorY and steeringGain.
            steer = steer * 128 >> 8;
            push = steer * (this.carState[141] * 80 >> 8) >> 8;
            push = push * this.cursorY >> 8;
            push = push * this.steeringGain >> 8;
            // The push always moves the car against the heading change, and is capped at ±144128
            // on that side.
            this.carState[126] -= push;
            if (offsetDelta < 0) {
                if (this.carState[126] < -144128) {
                    this.carState[126] = -144128;
                }
            } else if (this.carState[126] > 144128) {
                this.carState[126] = 144128;
            }
        }

    }

    /**
     * Chooses an opponent's flags for updateCar from the cars linked ahead and behind and from the
     * coming segment, clamps its lateral position, and counts down its stun ticks.
     */
    final int computeTrackFlags(int car) {
        int flags = 0;
        int enteringNext = 0;
        int ahead = this.carState[car + 10];
        int gapAhead;
        // Positions wrap at lapRows << 8, so a negative gap gets one lap added to make it a
        // forward distance.
        if ((gapAhead = this.carState[ahead + 2] - this.carState[car + 2]) < 0) {
            gapAhead += this.lapRows << 8;
        }

        int behind = this.carState[car + 11];
        int gapBehind;
        if ((gapBehind = this.carState[car + 2] - this.carState[behind + 2]) < 0) {
            gapBehind += this.lapRows << 8;
        }

        int limit;
        // When the player is directly ahead within 1008 rows, this car becomes the chaser marker:
        // its lateral distance from the player, scaled by 96 / 65536, goes in the low 24 bits.
        if (ahead == 126 && gapAhead < 258048) {
            // The limit is 3*(gap>>8)*1849 >> 20, clamped to 0..2 and packed into the top byte of
            // chaserMarker.
            limit = 3 * (gapAhead >> 8) * 1849 >> 20;
            if (limit < 0) {
                limit = 0;
            }

            if (limit > 2) {
                limit = 2;
            }

            this.chaserMarker = (-this.carState[ahead + 0] + this.carState[car + 0]) * 96 >> 16 & 16777215 | limit << 24;
        }

        // The default limit equals the top value of word 16, so it only holds back a car with a
        // higher scaled speed.
        limit = 315392;
        int segment = this.carState[car + 9];
        int segmentType = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
        int segmentCurve = this.segmentTable[segment * 4 + 0] & 255;
        // Looks 756 rows (193536) ahead into the next segment, wrapping the index.
        if (this.carState[car + 2] + 193536 >= this.segmentTable[segment * 4 + 1]) {
            ++segment;
            if (segment >= this.segmentCount) {
                segment -= this.segmentCount;
            }

            segmentType = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
            segmentCurve = this.segmentTable[segment * 4 + 0] & 255;
            enteringNext = 1;
        }

        // A car uses this logic only after its distance passes (126 - offset) * 20000: 2520000 for
        // car 0 and 360000 for car 6.
        if (this.carState[car + 3] > (126 - car) * 20000) {
            if (segmentType != 2 && enteringNext != 0) {
                // Curve values of 104 and up cap the speed at 177408, 82 at 216832 and 60 at
                // 256256; other values keep the default.
                if (segmentCurve >= 104) {
                    limit = 177408;
                } else if (segmentCurve == 82) {
                    limit = 216832;
                } else if (segmentCurve == 60) {
                    limit = 256256;
                }
            }

            // frameTicks & 3 limits this to one frame in four.
            if (behind == 126 && gapBehind > 120960 && gapBehind < this.lapRows << 8 >> 1 && (this.frameTicks & 3) == 0) {
                // The car slows when the player is between 472.5 rows and half a lap behind.
                flags = 2;
            }

            if (ahead == 126) {
                // Behind the player, a car that is going fast is held to 245/256 of the player's
                // speed.
                if (this.carState[141] > 187264) {
                    limit = this.carState[141] * 245 >> 8;
                } else {
                    limit = 315392;
                }
            } else if (gapAhead < 42840) {
                // A car within about 167 rows of another car ahead brakes.
                flags |= 2;
            }
        }

        // Within 252 rows of the car ahead and less than 49152 apart sideways, it steers away from
        // the side that car is on.
        if (gapAhead < 64512 && absInt(this.carState[ahead + 0] - this.carState[car + 0]) < 49152) {
            if (this.carState[ahead + 0] < 0) {
                flags |= 8;
            } else {
                flags |= 4;
            }

            if (gapAhead < 36288 && ahead == 126) {
                // Within about 142 rows of the player ahead, it matches the player's speed.
                this.carState[car + 16] = this.carState[ahead + 16];
            }
        }

        // A close car behind pushes it toward the other side.
        if (gapBehind < 64512 && absInt(this.carState[behind + 0] - this.carState[car + 0]) < 49152) {
            if (this.carState[behind + 0] < this.carState[car + 0]) {
                flags |= 8;
            } else {
                flags |= 4;
            }
        }

        if (this.carState[car + 15] > limit) {
            flags |= 2;
        }

        int stunTicks = this.carState[car + 7];
        if ((stunTicks & 15) > 0) {
            this.carState[car + 7] = this.carState[car + 7] & -16 | (stunTicks & 15) - 1;
            flags |= 2;
        }

        // Lateral position is held within ±72064.
        if (this.carState[car + 0] > 72064) {
            this.carState[car + 0] = 72064;
        }

        if (this.carState[car + 0] < -72064) {
            this.carState[car + 0] = -72064;
        }

        return flags;
    }

    /**
     * Runs only in race modes other than 0 and 3 and only after the count-in. It relinks every car
     * to its nearest car ahead, then moves the opponents.
     */
    final void linkTracks() {
        this.chaserMarker = Integer.MAX_VALUE;
        if (instance.settings[78] != 0 && instance.settings[78] != 3 && this.racePhase != 0) {
            int savedPosition = this.carState[128];
            // During linking the player counts as 70.875 rows (18144) further back; the position
            // is restored afterwards.
            this.carState[128] -= 18144;

            // Link each car to the nearest car ahead of it, and that car back to it
            for (int i = 0; i < 144; i += 18) {
                int minVal = Integer.MAX_VALUE;
                int minIdx = 0;
                for (int j = 0; j < 144; j += 18) {
                    if (j != i) {
                        int dist = this.carState[j + 2] - this.carState[i + 2];
                        if (dist < 0) {
                            dist += this.lapRows << 8;
                        }
                        if (minVal > dist) {
                            minVal = dist;
                            minIdx = j;
                        }
                    }
                }
                this.carState[i + 10] = minIdx;
                // Each car that picks minIdx overwrites this back link, so it ends as the
                // highest-offset car whose nearest car ahead is minIdx.
                this.carState[minIdx + 11] = i;
            }

            this.carState[128] = savedPosition;

            int car;
            // Flags for every opponent are worked out before any of them moves, so all decisions
            // see the same positions.
            for (car = 0; car < 126; car += 18) {
                this.carState[car + 12] = this.computeTrackFlags(car);
            }

            for (car = 0; car < 126; car += 18) {
                this.updateCar(car, this.carState[car + 12]);
            }

        }
    }

    /**
     * Runs one game step and returns 2 only once raceOver is set, otherwise 0. In state 0 it
     * returns early until timedOut holds, and the first call after that only clears keysHeld and
     * keysNew, so a key still held from the previous screen does not act on the first frame.
     */
    final byte raceStep() {
        if (racePhase == 0) {
            if (!timedOut) {
                return 0;
            }
            if (!initialized) {
                initialized = true;
                keysHeld = 0;
                keysNew = 0;
                return 0;
            }
        }
        if (raceOver) {
            return 2;
        }
        switch (racePhase) {

        // In modes other than 1 and 3, a key after the timer moves from the time table to the
        // points table. Those two modes instead leave straight away.
        case 6:
            if (timedOut) {
                if (instance.settings[78] != 3 && instance.settings[78] != 1) {
                    if ((keysHeld & (0x0000001F | 0x03000000)) != 0) {
                        racePhase = 7;
                        startTimer(3000);
                    }
                    break;
                }
                // record the result and leave
                instance.settings[4] = (byte) (settings[54] + 1);
                raceOver = true;
                // settings[81] 2 tells enterScreen that the race finished.
                instance.settings[81] = 2;
            }
            break;

        case 7:
            // final text pause, then leave
            instance.settings[4] = (byte) (settings[54] + 1);
            if (timedOut) {
                raceOver = true;
                instance.settings[81] = 2;
            }
            break;
        case 0:
        case 1:
        case 2:
        case 3:

            if (!dialogVisible) {
                // A soft key opens the pause menu instead of running the step.
                if ((keysNew & (0x01000000 | 0x02000000)) != 0) {
                    // open the pause menu
                    suspend();
                    break;
                }

                if (racePhase != 0) {
                    if (initialized) {
                        updateState();
                        linkTracks();

                        // collision of the player's car with the other cars
                        if (crashKind == 0 && (instance.settings[11 * 7 + 1] == 1 || instance.settings[11 * 7 + 1] == 2)) {
                            // The player's words are read once: lateral position, track position,
                            // and their previous values.
                            int collideIndex = 0;
                            int trackCenterX = carState[7 * 18 + 0];
                            int carX = carState[7 * 18 + 2];
                            int trackHeading = carState[7 * 18 + 4];
                            int carY = carState[7 * 18 + 5];

                            for (int i = 0; i < 126; i += 18) {
                                // Only cars within 30 rows (7680) and 24576 sideways can collide.
                                if (absInt(carState[i + 2] - carX) > 7680) {
                                    continue;
                                }

                                if (absInt(carState[i + 0] - trackCenterX) > 24576) {
                                    continue;
                                }

                                // If the other car's previous lateral position was far from the
                                // player's previous one, the contact is kind 2; if it was more
                                // than 30 rows ahead a step ago, the contact is kind 1.
                                if (absInt(carState[i + 4] - trackHeading) > 24576) {
                                    collideIndex = i;
                                    crashKind = 2;
                                    break;
                                }

                                if (carState[i + 5] - 7680 > carY) {
                                    collideIndex = i;
                                    crashKind = 1;
                                    break;
                                }
                            }

                            if (crashKind != 0) {
                                queuePlay(4);
                                queueVibrate(300);
                                // the car behind slows down, the one ahead speeds up
                                if (carState[7 * 18 + 3] > carState[collideIndex + 3]) {
                                    // The car with more total distance is set to 98560 and the
                                    // other to 78848.
                                    carState[7 * 18 + 16] = 98560;
                                    carState[collideIndex + 16] = 78848;
                                } else {
                                    carState[collideIndex + 16] = 98560;
                                    carState[7 * 18 + 16] = 78848;
                                }
                            }
                        }

                        if (racePhase > 0) {
                            boolean carHitSide = false;

                            // sparkFrame of -1 means none is pending. Past ±113920 the value is taken
                            // from frame table row 1, and word 16 is set to 192/256 of word 15
                            // (75%).
                            if (sparkFrame == -1) {
                                if (carState[7 * 18 + 0] > 113920) {
                                    sparkFrame = frameStart[(raceSections[1] & 0xFFF) + 1];
                                    sparkX = 22;
                                    carState[7 * 18 + 16] = carState[7 * 18 + 15] * 192 >> 8;
                                }

                                if (carState[7 * 18 + 0] < -113920) {
                                    sparkFrame = frameStart[(raceSections[1] & 0xFFF) + 1];
                                    sparkX = -22;
                                    carState[7 * 18 + 16] = carState[7 * 18 + 15] * 192 >> 8;
                                }
                            }

                            // Beyond ±144128 the player goes back to the previous lateral
                            // position, is pushed 17920 toward the centre, loses steering and
                            // drops to speed 59136.
                            if (carState[7 * 18 + 0] > 144128) {
                                carHitSide = true;
                            }
                            if (carState[7 * 18 + 0] < -144128) {
                                carHitSide = true;
                            }

                            if (carHitSide) {
                                carState[7 * 18 + 0] = carState[7 * 18 + 4];
                                if (carState[7 * 18 + 0] > 0) {
                                    carState[7 * 18 + 14] = -17920;
                                } else {
                                    carState[7 * 18 + 14] = 17920;
                                }

                                carState[7 * 18 + 13] = 0;

                                carState[7 * 18 + 16] = 59136;

                                queuePlay(4);
                                queueVibrate(300);
                            }
                        }

                        if (racePhase != 3) {
                            // segment passing check
                            int segIdx = carState[7 * 18 + 9];
                            // Signs look 504 rows (129024) ahead into the next segment.
                            int tileLength = segmentTable[segIdx * 4 + 1];
                            if (carState[7 * 18 + 2] + 129024 >= segmentTable[segIdx * 4 + 1]) {
                                segIdx++;
                                if (segIdx >= segmentCount) {
                                    segIdx -= segmentCount;
                                }
                            }

                            int curCmd = segmentTable[segIdx * 4 + 0] & 0x00F000FF;

                            if (lastSignCommand != curCmd) {
                                lastSignCommand = curCmd;

                                // Pick up current segment params
                                int nextCmd = (curCmd & 0x00F00000) >> 20;
                                // Curve value of that segment, and further down the type and curve
                                // of the segment after it.
                                int platId = curCmd & 0x000000FF;
                                int nextX = segmentTable[segIdx * 4 + 1];

                                segIdx++;
                                if (segIdx >= segmentCount) {
                                    segIdx -= segmentCount;
                                }

                                int nextCmd_1 = (segmentTable[segIdx * 4 + 0] & 0x00F00000) >> 20;
                                int platId_1 = segmentTable[segIdx * 4 + 0] & 0x000000FF;

                                // Values of 60 and up raise a sign. signPaired is used here as a
                                // one-shot flag: after a combined sign (nPos plus 3) it is
                                // cleared, and the following segment shows none.
                                if (platId >= 60) {
                                    if (signPaired) {
                                        signPaired = false;
                                    } else {
                                        int nPos = 0;
                                        if (platId >= 104) {
                                            nPos = 2;
                                        }
                                        if (platId == 82) {
                                            nPos = 1;
                                        }

                                        // A combined sign needs the next segment to share the
                                        // curve value but change type within 400 rows (102400).
                                        // Example: curve 104 in type 1 paired this way gives nPos
                                        // 5 and signFrame 0x500D.
                                        if (nextCmd != nextCmd_1 && platId == platId_1
                                                && nextX - tileLength <= 102400) {
                                            nPos += 3;
                                            signPaired = true;
                                        }

                                        if (nextCmd == 1) {
                                            signFrame = 0x000D | nPos << 12;
                                            signTicks = 15;
                                            signSide = 1;
                                        } else {
                                            signFrame = 0x000C | nPos << 12;
                                            signTicks = 15;
                                            signSide = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // sectionInProgress marks a map section as in progress. Each map row uses three ints:
                    // the header at mapOffset, then the left and right boundary ids.
                    if (!sectionInProgress) {
                        // start the next map section
                        sectionInProgress = true;
                        // The section is taken as having rows until its length runs out.
                        sectionHasRows = true;

                        int curveDir = (trackData[mapRow][(mapOffset + 0)] & 0x00F00000) >> 20;

                        // High nibble 3 ends the map, so reading restarts at row 0. sectionCurve then
                        // takes values 0, 1 or 2, where 2 means straight and curveSharpness is left
                        // unchanged.
                        if (curveDir == 3) {
                            // End of map: reading starts over from the first row.
                            mapRow = 0;
                            mapOffset = 0;
                            curveDir = (trackData[mapRow][(mapOffset + 0)] & 0x00F00000) >> 20;
                        }

                        if (carryRows > -1) {
                            // The section length comes from bits 8..19. Rows already spent past
                            // the previous section (carryRows) and startRow are subtracted, and the
                            // result is held to at least 1 so the division below cannot be by
                            // zero.
                            sectionRows = ((trackData[mapRow][(mapOffset + 0)] & 0x000FFF00) >> 8) - carryRows - startRow;
                        } else {
                            sectionRows = ((trackData[mapRow][(mapOffset + 0)] & 0x000FFF00) >> 8) - startRow;
                        }

                        // startRow is used only by the first section.
                        startRow = 0;

                        if (sectionRows < 1) {
                            sectionRows = 1;
                        }

                        sectionCurve = curveDir;

                        if (sectionCurve != 2) {
                            curveSharpness = trackData[mapRow][(mapOffset + 0)] & 0x000000FF;
                        }

                        curveRate = 0;

                        hillPhase = 0;
                        prevHill = nextHill;
                        // The hill byte is sign-extended.
                        nextHill = (trackData[mapRow][(mapOffset + 0)] & 0xFF000000) >> 24;

                        if ((nextHill & 0x80) != 0) {
                            nextHill |= 0xFFFFFF00;
                        }

                        // hillStep steps hillPhase over 2^21 in sectionRows rows. With sectionRows of 512
                        // that is 4096 per row, one sineTable index per row.
                        hillStep = (1 << 21) / sectionRows;

                        boolean getNewLeft = true;
                        boolean getNewRight = true;

                        int mapLeft = trackData[mapRow][(mapOffset + 1)];

                        // 255 keeps the current list for that side.
                        if ((mapLeft & 0x000000FF) == 255) {
                            getNewLeft = false;
                        } else {
                            leftBoundary = roadsideLists[mapLeft & 0x000000FF];
                        }

                        int mapRight = trackData[mapRow][(mapOffset + 2)];
                        if ((mapRight & 0x000000FF) == 255) {
                            getNewRight = false;
                        } else {
                            rightBoundary = roadsideLists[mapRight & 0x000000FF];
                        }

                        // mapLeft
                        if (getNewLeft) {
                            leftIndex = 0;
                            leftCursor = 0;
                            leftLength = leftBoundary[2 + leftIndex];
                        }

                        // mapRight
                        if (getNewRight) {
                            rightIndex = 0;
                            rightCursor = 0;
                            rightLength = rightBoundary[2 + rightIndex];
                        }

                        // During the count-in (state 0) the offset stays put, so the same section
                        // is read again later.
                        if (racePhase >= 1) {
                            mapOffset += 3;
                        }

                        carryRows = -1;
                    }

                    // Prefilling ends once the ring has been filled.
                    if (prefilling && this.scrollRows == 0) {
                        prefilling = false;
                    }

                    if (!prefilling) {
                        // rows scrolled since the last tick, in 8.8 fixed point
                        this.writeRow = roadPos;

                        // The road scrolls by the player's movement this step.
                        roadPos += carState[7 * 18 + 2] - carState[7 * 18 + 5];

                        fractionAccum += roadPos - this.writeRow & 255;

                        // Whole rows moved plus a carry from the fractions: with 240 carried and a
                        // move of 272, 1 + (256 >> 8) = 2 rows, and 0 is carried on.
                        this.scrollRows = ((roadPos - this.writeRow) >> 8) + (fractionAccum >> 8);

                        fractionAccum &= 255;

                        this.writeRow >>= 8;
                    }

                    int curveWritePos = this.writeRow;
                    int curveRemaining = this.scrollRows;
                    int pathRemaining = this.scrollRows;

                    // 129024 is 504 rows times 256, so roadPos wraps at the length of the ring
                    // buffer.
                    if (roadPos >= 129024) {
                        roadPos -= 129024;
                    }

                    if (sectionInProgress) {
                        // This writes one roadRows row per scrolled line into a 504-entry
                        // ring. roadHeading drifts by 64 per row on curves, and column 2 toggles
                        // every 25 rows.
                        while (this.scrollRows > 0) {
                            // Type 0 turns the heading by +64 per row and type 1 by -64.
                            if (sectionCurve == 0) {
                                roadHeading += 64;
                            } else if (sectionCurve == 1) {
                                roadHeading -= 64;
                            }

                            roadRows[this.writeRow][0] = curveSharpness;
                            roadRows[this.writeRow][1] = roadHeading;

                            stripeRows++;
                            if (stripeRows == 25) {
                                stripeRows = 0;
                                stripeOn = !stripeOn;
                            }

                            // Column 2 picks the stripe offset 0 or 50 in roadImage for that row.
                            if (stripeOn) {
                                roadRows[this.writeRow][2] = 0;
                            } else {
                                roadRows[this.writeRow][2] = 1;
                            }

                            this.writeRow++;

                            if (this.writeRow >= 504) {
                                this.writeRow -= 504;
                            }

                            this.scrollRows--;
                            sectionRows--;

                            // When the section runs out, any rows still left over are kept as a
                            // negative sectionRows in carryRows, so the next section starts shorter by that
                            // much.
                            if (prefilling && sectionRows <= 0 || this.scrollRows == 0 && sectionRows <= 0) {
                                sectionHasRows = false;
                                if (carryRows < 0) {
                                    carryRows = -sectionRows;
                                }
                                sectionRows = 0;
                                sectionCurve = 2;

                                break;
                            }
                        }

                        // cosine-interpolate the hill height into the ring buffer
                        if (hillPhase < 1 << 21) {
                            // Fills as many hill rows as road rows were written, blending from
                            // prevHill to nextHill.
                            long weightedPrev = 0L;
                            long weightedCur = 0L;
                            long weightTotal = 0L;
                            long rounded = 0L;
                            long scaled = 0L;
                            int sampleIndex = 0;
                            int sampleWeight = 0;
                            int sampleValue = 0;
                            int writeCount = 0;
                            int readCount = 0;
                            while (curveRemaining > 0) {
                                // nPtr rounds hillPhase to the nearest 4096 step, giving 0 to 511.
                                int nPtr = hillPhase >> 12;

                                if ((hillPhase & 0x00000FFF) > 0x7FF) {
                                    nPtr++;
                                }

                                int entryA = prevHill;
                                int entryB = nextHill;

                                // The weight goes from 0 to 65536 as (1 - cos) / 2. Index nPtr +
                                // 256 masked to 1023 treats sineTable as a 1024-entry table with an
                                // offset. The value is rounded by adding 32768 and shifting by 16,
                                // and the sign is put back afterwards.
                                int entryW = 65536 - sineTable[nPtr + 256 & 1023] >> 1;
                                long val = entryA * (65536 - entryW) + entryB * entryW;
                                int result = (int) (absLong(val + 32768L) >> 16);

                                if (val < 0L) {
                                    result = -result;
                                }

                                hillRows[curveWritePos][0] = result;
                                hillRows[curveWritePos][1] = curveRate;
                                // The map position is stored so the steering code can later find
                                // the section word of a row.
                                hillRows[curveWritePos][2] = mapOffset | mapRow << 16;

                                hillPhase += hillStep;

                                // The phase stops just short of 2^21, which also ends this blend
                                // on the next step.
                                if (hillPhase >= 1 << 21) {
                                    hillPhase = (1 << 21) - 1;
                                }

                                curveRemaining--;

                                if (++curveWritePos >= 504) {
                                    curveWritePos -= 504;
                                }
                            }
                        }

                        // drop left path entries that have scrolled out of view
                        while (leftReadPos != leftWritePos) {
                            // Word 2 is the left object's row; a distance of 504 rows or more
                            // ahead (after wrapping) means the object has fallen behind and is
                            // dropped.
                            delta = (roadsideRing[(leftReadPos + 2)] - (carState[7 * 18 + 2] + 128 >> 8));
                            if (delta < 0) {
                                delta += lapRows;
                            }

                            if (delta >= 504) {
                                leftReadPos += 6;// left
                                if (leftReadPos == 300) {
                                    leftReadPos = 0;
                                }
                                if (!(leftReadPos != leftWritePos)) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // drop right path entries that have scrolled out of view
                        while (rightReadPos != rightWritePos) {
                            // 6 + rightReadPos - 1 is word 5 of the record, the right entry's row.
                            delta = (roadsideRing[6 + rightReadPos - 1] - (carState[7 * 18 + 2] + 128 >> 8));
                            if (delta < 0) {
                                delta += lapRows;
                            }

                            if (delta >= 504) {
                                rightReadPos += 6;// right
                                if (rightReadPos == 300) {
                                    rightReadPos = 0;
                                }
                                if (!(rightReadPos != rightWritePos)) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // One roadside step per scrolled row. When a side's cursor runs out, the
                        // current entry is stored, unless it is -1, tagged with streamRow; the
                        // cursor is reloaded with the entry's gap, and after count placements the
                        // list moves to its next entry, wrapping at the end.
                        while (pathRemaining > 0) {
                            if (leftCursor-- == 0) {
                                if (leftBoundary[leftIndex + 0] != -1) {
                                    int tgmIdx = (leftBoundary[leftIndex] & 0x00001000) >> 12;
                                    int frm2 = leftBoundary[leftIndex] & 0x00000FFF;
                                    int tgmBase = raceSections[tgmIdx] & 4095;
                                    int columnOffset = tgmBase >> 0;
                                    int selectedFrm = frameStart[columnOffset + frm2];

                                    // The entry's flag bits above bit 12 are kept, and the group
                                    // number is replaced by the global frame index.
                                    roadsideRing[leftWritePos + 0] = (leftBoundary[leftIndex] & 0xFFFFF000) | selectedFrm;
                                    roadsideRing[leftWritePos + 1] = leftBoundary[leftIndex + 1];
                                    roadsideRing[leftWritePos + 2] = streamRow;
                                    leftWritePos += 6;

                                    if (leftWritePos == 300) {
                                        leftWritePos = 0;
                                    }
                                }

                                // A gap of 200 places the next object 201 rows later, because the
                                // cursor is tested before it is decremented.
                                leftCursor = leftBoundary[leftIndex + 3];

                                if (--leftLength == 0) {
                                    leftIndex += 4;
                                    if (leftIndex == leftBoundary.length) {
                                        leftIndex = 0;
                                    }
                                    leftLength = leftBoundary[2 + leftIndex];
                                }
                            }

                            if (rightCursor-- == 0) {
                                if (rightBoundary[rightIndex + 0] != -1) {
                                    int tgmIdx = (rightBoundary[rightIndex] & 0x00001000) >> 12;
                                    int frm2 = rightBoundary[rightIndex] & 0x00000FFF;
                                    int tgmBase = raceSections[tgmIdx] & 4095;
                                    int columnOffset = tgmBase >> 0;
                                    int selectedFrm = frameStart[columnOffset + frm2];

                                    roadsideRing[rightWritePos + 3] = (rightBoundary[rightIndex] & 0xFFFFF000)
                                            | selectedFrm;
                                    roadsideRing[rightWritePos + 4] = rightBoundary[rightIndex + 1];
                                    roadsideRing[rightWritePos + 5] = streamRow;
                                    rightWritePos += 6;

                                    if (rightWritePos == 300) {
                                        rightWritePos = 0;
                                    }
                                }

                                rightCursor = rightBoundary[rightIndex + 3];

                                if (--rightLength == 0) {
                                    rightIndex += 4;
                                    if (rightIndex == rightBoundary.length) {
                                        rightIndex = 0;
                                    }
                                    rightLength = rightBoundary[2 + rightIndex];
                                }
                            }

                            pathRemaining--;

                            streamRow++;
                            if (streamRow >= lapRows) {
                                streamRow -= lapRows;
                            }
                        }
                    }

                    // Once the section is spent, the next step starts the next one.
                    if (!sectionHasRows) {
                        sectionInProgress = false;
                    }

                    // player steering animation select
                    if (crashKind == 0) {
                        int nSpd = 0;

                        // The near line's hill row holds the map offset it was written with; the
                        // word three ints before that offset is the section word that row belongs
                        // to.
                        int indexY = ((roadPos >> 8) + lineIndexes[0]);

                        int indexYD = hillRows[indexY][2] & 0x00FFFFFF;
                        int indexX = (trackData[0][-3 + indexYD + 0] & 0x00F00000) >> 20;

                        int nnspd = 256;

                        int car1Dir = carState[7 * 18 + 13];

                        // On curves the lean is forced past 256 toward the side the curve turns.
                        if (indexX == 1 && carState[7 * 18 + 13] <= 256) {
                            car1Dir = 256 + 1;
                        }
                        if (indexX == 0 && carState[7 * 18 + 13] >= -256) {
                            car1Dir = -(256 + 1);
                        }

                        int nnpos = absInt(car1Dir);

                        int nPos = 0;

                        if (indexX == 2) {
                            nnspd = 256 * 2;
                        }

                        // This counts 256-wide bands (512-wide on a straight) until one contains
                        // the lean, giving up at 1024. The result is capped at 3 and is at least 1
                        // on curves. A positive lean adds 4 to pick the frames for the other side
                        // from carGroups.
                        for (; nPos < 1 << 10 && (nnpos < nPos || nnpos > nPos + nnspd + 2); nPos += nnspd) {
                            nSpd++;
                        }

                        // Example: a lean of 600 on a curve passes the bands up to 258 and 514 and
                        // stops in the third, giving 2; positive leans add 4, so group
                        // carGroups[6], which is 11, is used.
                        if (nSpd >= 9 - 5) {
                            nSpd = 9 - 5 - 1;
                        }

                        if (indexX != 2 && nSpd < 1) {
                            nSpd = 1;
                        }

                        if (car1Dir > 0) {
                            nSpd += 11 - 7;
                        }

                        // The low bit of frameTicks switches between two frames each step.
                        playerFrame = frameStart[((raceSections[1] & 0xFFF) >> 0) + carGroups[nSpd]] + (frameTicks & 1);
                        crashSmokeFrame = -1;
                    } else {
                        // crash animation, back to steering when it ends
                        int frm1;
                        int frm2;
                        int maxFrame;

                        if (crashKind == 1) {
                            frm1 = 13 - 6;
                            frm2 = 13 - 7;
                            int frm3 = frameStart[(raceSections[1] & 0xFFF) + frm1];
                            int frm4 = frameLimits[(raceSections[1] & 0xFFF) + frm1];
                            maxFrame = frm4 - frm3 + 1;
                        } else {
                            frm1 = 13 - 8;
                            frm2 = 13 - 9;
                            int frm3 = frameStart[(raceSections[1] & 0xFFF) + frm1];
                            int frm4 = frameLimits[(raceSections[1] & 0xFFF) + frm1];
                            maxFrame = frm4 - frm3 + 1;
                        }

                        // 256 per step against 326 per frame advances the crash animation about
                        // 0.79 frames per step.
                        crashFrameTime += 256;// timer

                        if (crashFrameTime > 326) {
                            crashFrameTime -= 326;
                            crashFrame++;
                        }

                        // When the animation ends the car shows frame group 17 and steering
                        // resumes.
                        if (crashFrame == maxFrame) {
                            crashFrame = 0;
                            playerFrame = frameStart[((raceSections[1] & 0xFFF) >> 0) + 13 + 4];
                            crashSmokeFrame = -1;
                            crashKind = 0;
                        } else {
                            playerFrame = frameStart[((raceSections[1] & 0xFFF) >> 0) + frm1] + crashFrame;
                            crashSmokeFrame = frameStart[((raceSections[1] & 0xFFF) >> 0) + frm2] + crashFrame;
                        }
                    }

                    // collect the visible cars
                    int nSpec = 0;
                    int nTemp = 0;
                    carRow = 0;
                    delta = 0;
                    visibleCarCount = 0;

                    for (int nObj = 0; nObj < 14 - 7; nObj++) {
                        carRow = carState[nObj * 18 + 2];

                        // Cars marked with -1 are absent.
                        if (carRow != -1) {
                            delta = carRow - carState[7 * 18 + 2] >> 8;

                            // A car less than 40 rows behind the player keeps its negative
                            // distance, so it can be drawn on the nearest lines.
                            if (delta > -(256 - 216) && delta < 0) {
                                nSpec = 1;
                                nTemp = delta;
                            }

                            if (delta < 0) {
                                delta += lapRows;
                            }

                            if (nSpec == 0 && (delta < 0 || delta >= 504)) {
                                continue;
                            }

                            // Word 0 keeps its high bits and takes the animation toggle in its low
                            // bit.
                            visibleCars[4 * visibleCarCount + 0] &= 0xFFFF0000;
                            visibleCars[4 * visibleCarCount + 0] |= (frameTicks & 1);
                            visibleCars[4 * visibleCarCount + 1] = carState[nObj * 18 + 0];

                            if (nSpec == 0) {
                                visibleCars[4 * visibleCarCount + 2] = delta;
                                visibleCarOrder[visibleCarCount * 2 + 1] = delta;
                            } else {
                                visibleCars[4 * visibleCarCount + 2] = nTemp;
                                visibleCarOrder[visibleCarCount * 2 + 1] = nTemp;
                            }

                            visibleCars[4 * visibleCarCount + 3] = carState[nObj * 18 + 6];

                            visibleCarOrder[visibleCarCount * 2 + 0] = visibleCarCount * 4;
                            visibleCarCount++;

                            nSpec = 0;
                        }
                    }

                    int nIndex = 0;
                    int A = 0;
                    int nOffset = 0;

                    // sort visibleCarOrder by distance
                    if (visibleCarCount != 0) {
                        // Selection sort on distance, nearest first.
                        for (int i = 0; i < visibleCarCount; i++) {
                            A = Integer.MAX_VALUE;

                            for (int j = i; j < visibleCarCount; j++) {
                                if (visibleCarOrder[j * 2 + 1] < A) {
                                    nIndex = visibleCarOrder[j * 2 + 0];
                                    A = visibleCarOrder[j * 2 + 1];
                                    nOffset = j;
                                }
                            }

                            int nIndex_S = visibleCarOrder[i * 2 + 0];
                            int A_S = visibleCarOrder[i * 2 + 1];

                            visibleCarOrder[nOffset * 2 + 0] = nIndex_S;
                            visibleCarOrder[nOffset * 2 + 1] = A_S;

                            visibleCarOrder[i * 2 + 0] = nIndex;
                            visibleCarOrder[i * 2 + 1] = A;
                        }
                    }

                    // map object addition
                    boolean bExist = false;
                    int nAddedObjects = 0;
                    int nObj = 0;
                    int i = markingIndex;
                    visibleMarkings = 0;

                    // laneMarkings holds pairs of (type, position). Pairs within 504 rows ahead
                    // are gathered, starting from markingIndex. When nothing is found, markingIndex
                    // moves forward, and it stops with layoutWrapped set after a full pass so the loop
                    // ends.
                    do {
                        bExist = false;

                        // Distance ahead of the player in rows, wrapped by the lap.
                        delta = laneMarkings[i * 2 + 1] - carState[7 * 18 + 2] >> 8;

                        if (delta < 0) {
                            delta += lapRows;
                        }

                        if (delta >= 0 && delta < 504) {
                            laneBuffer[2 * visibleMarkings + 0] = laneMarkings[i * 2 + 0];
                            laneBuffer[2 * visibleMarkings + 1] = delta;
                            visibleMarkings++;

                            bExist = true;
                            nAddedObjects = 1;
                            layoutWrapped = false;
                        } else if (nAddedObjects == 0 && !layoutWrapped) {
                            markingIndex++;

                            if (2 * markingIndex >= laneMarkings.length) {
                                markingIndex = 0;
                                layoutWrapped = true;
                            } else {
                                bExist = true;
                            }
                        }

                        i++;

                        if (2 * i >= laneMarkings.length) {
                            i = 0;
                        }
                    } while (bExist);

                    // elapsed runs even during the count-in; the clock below starts only with
                    // racing.
                    elapsed += 170;

                    // race clock
                    if (racePhase >= 1 && racePhase < 3) {
                        // 170 per step against 2560 per second of clock is about 9.96 tenths per
                        // second at 15 steps a second.
                        clock[0] += 170;

                        if (clock[0] >= 2560) {
                            clock[0] -= 2560;
                            clock[2]++;

                            if (clock[2] >= 10) {
                                clock[2] -= 10;
                                clock[3]++;

                                if (clock[3] >= 6) {
                                    clock[3] -= 6;
                                    clock[4]++;

                                    if (clock[4] >= 10) {
                                        // At 10 minutes the clock stops at 9'59"9.
                                        clock[0] = (1 << 8) * 9;
                                        clock[2] = 9;
                                        clock[3] = 5;
                                        clock[4] = 9;
                                    }
                                }
                            }
                        }

                        clock[1] = clock[0] >> 8;
                    }
                }
                break;
            }
            // pause menu: choose resume or quit, then confirm
            if ((keysNew & 0x00000001) != 0) {
                // '2' picks resume and '8' picks quit.
                pauseSelection = 0;
            }
            if ((keysNew & 0x00000002) != 0) {
                pauseSelection = 1;
            }
            // Select or either soft key confirms; quitting sets settings[81] to 1 for enterScreen.
            if ((keysNew & (0x00000010 | 0x03000000)) != 0) {
                if (pauseSelection == 0) {
                    resume();
                }
                if (pauseSelection == 1) {
                    raceOver = true;
                    instance.settings[81] = 1;
                }
            }
            break;
        case 5:
            // Any direction, select or soft key after the timer moves on to the time table.
            if (timedOut && (keysHeld & (0x0000001F | 0x03000000)) != 0) {
                racePhase = 6;
                startTimer(3000);
            }
            break;
        default:
            break;
        }
        return 0;
    }

    // enter the pause menu
    final void suspend() {
        dialogVisible = true;
        pauseSelection = 0;

        fullRedraw = true;
        dirtyFlags = (0x01 | 0x02);
    }

    // leave the pause menu
    final void resume() {
        dialogVisible = false;

        dirtyFlags = (0x01 | 0x02);
        fullRedraw = true;
    }

    /**
     * Draws one frame for the current racePhase; nothing is drawn until initialized is set. States
     * 0–4 are the race view, 5 the best-time screen, and 6 and 7 the ranking tables by time and by
     * points.
     */
    final void renderFrame(Graphics g) {
        if (!this.initialized) {
            return;
        }
        // Each part below sets its own clip inside this area.
        g.setClip(0, 0, 240, 320);
        switch (this.racePhase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (!this.dialogVisible || this.needsRedraw) {
                    // Road drawing is kept between topBarHeight at the top and a band of bottomBarsHeight rows
                    // at the bottom.
                    g.setClip(0, this.topBarHeight, 240, 320 - this.bottomBarsHeight - this.topBarHeight);
                    int line = 47;
                    int whiteLineRows = 0;
                    int bandA = this.carBandCount - 1;
                    int bandB = this.objectBandCount - 1;
                    int rowAccum = 0;
                    int lineScale = 0;
                    // The player's lateral position becomes a shift that is scaled per line by
                    // gearTable, so near lines move further than far ones.
                    int curve = this.carState[126] * 102 >> 16;
                    // roadPos holds a fixed-point position along the track; its upper bits
                    // index the 504-entry ring of track lines.
                    int baseIndex = this.roadPos >> 8;
                    int segment = 0;
                    int segX = 0;
                    int slope = 0;
                    int offset = 0;
                    int depth = 128;
                    int farIndex;
                    if ((farIndex = baseIndex + this.lineIndexes[47]) >= 504) {
                        farIndex -= 504;
                    }
                    int nearIndex;
                    if ((nearIndex = baseIndex + this.lineIndexes[0]) >= 504) {
                        nearIndex -= 504;
                    }
                    // Screen row of the farthest road line: the road view's bottom row roadBottom is raised by
                    // the height difference between the far and near lines, plus 48.
                    int drawY = this.roadBottom - (this.hillRows[farIndex][0] - this.hillRows[nearIndex][0] + 48);
                    // The sky images sit 48 rows above the road bottom and follow the player's
                    // hill height; the lower image's bottom 12 rows overlap the ground.
                    this.lowerSkyY = this.roadBottom - 48 - (this.lowerSkyImage.getHeight() - 12) + (this.carState[127] >> 8);
                    this.upperSkyY = this.roadBottom - 48 - this.upperSkyImage.getHeight() + (this.carState[127] >> 8);
                    int scrollBase;
                    int scrollX;
                    // Sky scroll combines a horizontal term from skyScroll with a curve term. The
                    // multiple of 240 taken off by the skyWrapFactor keeps the strip near the
                    // screen.
                    int skyX = (scrollX = (scrollBase = -this.skyScroll * 128 >> 8)
                            + (-((this.skyWidth >> 1) - 120) + (-curve * this.gearTable[0] >> 8)))
                            - (scrollX * this.skyWrapFactor >> 16) * 240;
                    g.drawImage(this.upperSkyImage, skyX, this.upperSkyY, 0);
                    g.drawImage(this.lowerSkyImage, skyX, this.lowerSkyY, 0);
                    // Three copies cover the screen: two to the right when skyX is negative,
                    // otherwise one on each side.
                    if (skyX < 0) {
                        g.drawImage(this.upperSkyImage, skyX + this.skyWidth, this.upperSkyY, 0);
                        g.drawImage(this.upperSkyImage, skyX + (this.skyWidth << 1), this.upperSkyY, 0);
                        g.drawImage(this.lowerSkyImage, skyX + this.skyWidth, this.lowerSkyY, 0);
                        g.drawImage(this.lowerSkyImage, skyX + (this.skyWidth << 1), this.lowerSkyY, 0);
                    } else {
                        g.drawImage(this.upperSkyImage, skyX + this.skyWidth, this.upperSkyY, 0);
                        g.drawImage(this.upperSkyImage, skyX - this.skyWidth, this.upperSkyY, 0);
                        g.drawImage(this.lowerSkyImage, skyX + this.skyWidth, this.lowerSkyY, 0);
                        g.drawImage(this.lowerSkyImage, skyX - this.skyWidth, this.lowerSkyY, 0);
                    }
                    if (this.upperSkyY >= 0) {
                        g.setColor(this.skyColor);
                        g.fillRect(0, 0, 240, this.upperSkyY);
                    }
                    g.setColor(this.groundColor);
                    int groundTop;
                    // Ground fills from whichever is higher, the bottom of the lower sky or the
                    // far road line, down to the road bottom.
                    if (this.lowerSkyY + (this.lowerSkyImage.getHeight() - 12) > drawY) {
                        groundTop = drawY;
                    } else {
                        groundTop = this.lowerSkyY + (this.lowerSkyImage.getHeight() - 12);
                    }
                    if (groundTop >= 0 && this.roadBottom - groundTop >= 0) {
                        g.fillRect(0, groundTop, 240, this.roadBottom - groundTop);
                    }
                    // horizontal offset of each visible road line from the accumulated bend
                    int bank = this.playerHeading;
                    // This first pass builds the bend offsets for all 48 lines into lineBends
                    // before any drawing. The draw loop below runs from far to near and reads
                    // these offsets.
                    for (; segment <= 47; segment++) {
                        int segIndex;
                        if ((segIndex = baseIndex + this.lineIndexes[segment]) >= 504) {
                            segIndex -= 504;
                        }
                        int segBank;
                        // angle is the segment heading relative to playerHeading, in sineTable
                        // units. The table has 1024 entries, with a quarter turn at 256.
                        int angle = (segBank = this.roadRows[segIndex][1]) - bank >> 8;
                        int prevSegX = segX;
                        segX = this.roadRows[segIndex][0];
                        this.lineBends[segment][1] = this.roadRows[segIndex][1];
                        int cosValue = this.sineTable[angle + 256 + 256 & 0x3ff] >> 8;
                        int sinValue = this.sineTable[angle + 256 & 0x3ff] >> 8;
                        int curveValue = this.curveTable[absInt(sinValue)];
                        if (sinValue < 0) {
                            curveValue = -curveValue;
                        }
                        // When the curve value changes, offset absorbs the jump so that slope *
                        // segX >> 12 + offset stays where it was with the old value, up to
                        // rounding.
                        slope += cosValue * (curveValue >> 8) >> 8;
                        if (segX != prevSegX) {
                            offset += slope * prevSegX - slope * segX >> 12;
                        }
                        this.lineBends[segment][0] = (slope * segX >> 12) + offset;
                    }
                    int objIdx = this.visibleCarCount - 1;
                    int laneIdx = this.visibleMarkings - 1;
                    int leftStop;
                    // roadsideRing is a ring of 300 ints, 50 records of 6. Each stop and cursor is
                    // one record back from its head, wrapped into the ring.
                    if ((leftStop = this.leftReadPos - 6) < 0) {
                        leftStop += 300;
                    }
                    int rightStop;
                    if ((rightStop = this.rightReadPos - 6) < 0) {
                        rightStop += 300;
                    }
                    int leftCur;
                    if ((leftCur = this.leftWritePos - 6) < 0) {
                        leftCur += 300;
                    }
                    int rightCur;
                    if ((rightCur = this.rightWritePos - 6) < 0) {
                        rightCur += 300;
                    }
                    // draw the road from the far line to the near one, one screen row at a time
                    while (line >= 0) {
                        int rowY = drawY;
                        int nextLine;
                        if ((nextLine = line - 1) < 0) {
                            nextLine = 0;
                        }
                        int lineIdx;
                        if ((lineIdx = baseIndex + this.lineIndexes[line]) >= 504) {
                            lineIdx -= 504;
                        }
                        int nextIdx;
                        if ((nextIdx = baseIndex + this.lineIndexes[nextLine]) >= 504) {
                            nextIdx -= 504;
                        }
                        int groundType = this.roadRows[lineIdx][2];
                        // roadX is the left edge of the 408-wide road image, and 204 + roadX its
                        // centre; -84 puts that centre at x 120 when bend and shift are 0.
                        int roadX = this.lineBends[line][0] - 84 + (-curve * this.gearTable[lineScale] + 128 >> 8);
                        // rowAccum carries the height step to the next line in 16.16. A positive
                        // step draws that many one-pixel rows of the road image; a negative step,
                        // on a hill top, skips rows instead.
                        if ((rowAccum += this.hillRows[lineIdx][0] - this.hillRows[nextIdx][0] << 16) >= 0 && drawY >= 0) {
                            for (; rowAccum >= 65536; rowAccum -= 65536) {
                                g.setClip(0, drawY, 240, 1);
                                // The road row shown comes from the stripe offset and lineScale,
                                // so rows of the image progress with depth.
                                g.drawImage(this.roadImage, roadX, drawY - this.roadImageRows[groundType] - lineScale, 0);
                                drawY++;
                            }
                            g.setClip(0, drawY, 240, 1);
                            g.drawImage(this.roadImage, roadX, drawY - this.roadImageRows[groundType] - lineScale, 0);
                        } else if (rowAccum < 0) {
                            drawY += (rowAccum + 32768 >> 16) - 1;
                            rowAccum = (rowAccum & 0xffff) + 65536;
                        } else {
                            drawY += (rowAccum + 32768 >> 16) + 1;
                            rowAccum = (rowAccum & 0xffff) - 65536;
                        }
                        int nearest = 0;
                        int leftDist;
                        // Roadside distance is taken relative to the player's track position
                        // carState[128], rounded from 8-bit fixed point, and wrapped by
                        // lapRows.
                        if ((leftDist = this.roadsideRing[leftCur + 2] - (this.carState[128] + 128 >> 8)) < 0) {
                            leftDist += this.lapRows;
                        }
                        // Every left record whose row is at or beyond the next line is drawn at
                        // this line.
                        while (leftStop != leftCur && leftDist >= this.lineIndexes[nextLine]) {
                            int leftObj = this.roadsideRing[leftCur + 0];
                            int bestDist = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (line - k >= 0) {
                                    int dist = absInt(this.lineIndexes[line - k] - leftDist);
                                    if (bestDist > dist) {
                                        bestDist = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            int leftScale = depth + nearest * this.depthStep + 128 >> 8;
                            if (rowY + nearest < this.roadBottom) {
                                g.setClip(0, this.topBarHeight, 240, this.roadBottom - this.topBarHeight);
                                // The left offset is scaled like the road, offset * 102 * scale >>
                                // 16, and placed on the left of the centre.
                                drawAnimation(g, 204 + roadX + -1 * (this.roadsideRing[leftCur + 1] * 102 * this.gearTable[leftScale] >> 16),
                                        rowY + nearest, (leftObj & 0xfff) + bandB, 0,
                                        instance.getPalette(this.racePalettes[(leftObj & 0x1000) >> 12], (leftObj & 0x3e000) >> 13));
                            }
                            leftCur -= 6;
                            if (leftCur < 0) {
                                leftCur += 300;
                            }
                            if ((leftDist = this.roadsideRing[leftCur + 2] - (this.carState[128] + 128 >> 8)) < 0) {
                                leftDist += this.lapRows;
                            }
                        }
                        int rightDist;
                        if ((rightDist = this.roadsideRing[rightCur + 5] - (this.carState[128] + 128 >> 8)) < 0) {
                            rightDist += this.lapRows;
                        }
                        while (rightStop != rightCur && rightDist >= this.lineIndexes[nextLine]) {
                            int rightObj = this.roadsideRing[rightCur + 3];
                            int bestDist = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (line - k >= 0) {
                                    int dist = absInt(this.lineIndexes[line - k] - rightDist);
                                    if (bestDist > dist) {
                                        bestDist = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            int rightScale = depth + nearest * this.depthStep + 128 >> 8;
                            if (rowY + nearest < this.roadBottom) {
                                g.setClip(0, this.topBarHeight, 240, this.roadBottom - this.topBarHeight);
                                drawAnimation(g, 204 + roadX + 1 * (this.roadsideRing[rightCur + 4] * 102 * this.gearTable[rightScale] >> 16),
                                        rowY + nearest, (rightObj & 0xfff) + bandB, 0,
                                        instance.getPalette(this.racePalettes[(rightObj & 0x1000) >> 12], (rightObj & 0x3e000) >> 13));
                            }
                            rightCur -= 6;
                            if (rightCur < 0) {
                                rightCur += 300;
                            }
                            if ((rightDist = this.roadsideRing[rightCur + 5] - (this.carState[128] + 128 >> 8)) < 0) {
                                rightDist += this.lapRows;
                            }
                        }
                        // laneBuffer holds (type, distance) pairs and is consumed from visibleMarkings-1
                        // downward while each entry is at or beyond the next line.
                        for (; laneIdx >= 0 && this.laneBuffer[(laneIdx << 1) + 1] >= this.lineIndexes[nextLine]; laneIdx--) {
                            int laneType = this.laneBuffer[(laneIdx << 1) + 0];
                            int bestDist = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (line - k >= 0) {
                                    int dist = absInt(this.lineIndexes[line - k] - this.laneBuffer[(laneIdx << 1) + 1]);
                                    if (bestDist > dist) {
                                        bestDist = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            if (rowY + nearest < this.roadBottom) {
                                int height = 0;
                                // laneEdges holds a left and a right edge for each lane type.
                                // There are five pairs, so laneType must be 0–4.
                                int x1 = 204 + roadX + ((this.laneEdges[(laneType << 1) + 0] * 102 >> 16) * this.gearTable[lineScale] >> 8);
                                int x2 = 204 + roadX + ((this.laneEdges[(laneType << 1) + 1] * 102 >> 16) * this.gearTable[lineScale] >> 8);
                                switch (laneType) {
                                    case 0:
                                    case 1:
                                        height = 1;
                                        if (line < 24) {
                                            height++;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        height = ((48 - line) * 384 >> 8) + 10;
                                        break;
                                    case 4:
                                        // Type 4 is 1 to 4 rows tall.
                                        height = (48 - line >> 4) + 1;
                                        break;
                                    default:
                                        System.out.println("ESTE OBJETO LINEA NO EXISTE!!!");
                                        break;
                                }
                                // Types 0, 1 and 4 only set the pending white line; types 2 and 3
                                // are filled at once as dark blocks.
                                if (laneType != 3 && laneType != 2) {
                                    if (rowY + nearest >= 0 && x2 - x1 >= 0 && height >= 0) {
                                        whiteLineRows = height;
                                        this.whiteLineX = x1;
                                        this.whiteLineY = nearest;
                                        this.whiteLineWidth = x2 - x1;
                                    }
                                } else if (rowY + nearest - height >= 0 && x2 - x1 + 1 >= 0 && height >= 0) {
                                    g.setClip(0, this.topBarHeight, 240, this.roadBottom - this.topBarHeight);
                                    g.setColor(1052704);
                                    g.fillRect(x1, rowY + nearest - height, x2 - x1 + 1, height);
                                }
                            }
                        }
                        // The pending white line is drawn one row per road line until its height
                        // is used up.
                        if (whiteLineRows != 0) {
                            g.setClip(0, this.topBarHeight, 240, this.roadBottom - this.topBarHeight);
                            g.setColor(16777215);
                            g.fillRect(this.whiteLineX, rowY + this.whiteLineY, this.whiteLineWidth, 1);
                            whiteLineRows--;
                        }
                        int objPos;
                        // visibleCarOrder pairs of (car offset, position) are consumed from the end. A
                        // negative position is drawn only on the last two lines, as an object
                        // behind or beside the player.
                        for (; objIdx >= 0 && ((objPos = this.visibleCarOrder[(objIdx << 1) + 1]) >= this.lineIndexes[nextLine]
                                || (objPos = this.visibleCarOrder[(objIdx << 1) + 1]) < 0 && line <= 1); objIdx--) {
                            int objX = this.visibleCars[this.visibleCarOrder[(objIdx << 1) + 0] + 1];
                            int band = bandA;
                            int frame;
                            // The two largest bands choose a view sprite by how far the car is to
                            // the side of the player: sectors 14563 wide first, then 29127, capped
                            // at 3, plus 4 when the car is on the left.
                            if (bandA < 2) {
                                // pick the view angle of the sprite from its side offset to the player
                                int sector = 0;
                                int delta = objX - this.carState[126];
                                int absDelta = absInt(delta);
                                int step = 14563;
                                for (int start = 0; start < 131072 && (absDelta < start || absDelta > start + step + 2); start += step, step = 29127) {
                                    sector++;
                                }
                                if (sector >= 4) {
                                    sector = 3;
                                }
                                if (delta < 0) {
                                    sector += 4;
                                }
                                int tableIdx = sector + (band << 3);
                                frame = this.frameStart[((this.raceSections[1] & 0xfff) >> 0) + this.carGroups[tableIdx]];
                                // carGroups entries equal to 8 share one frame group, so the band
                                // is added as the frame step.
                                if (this.carGroups[tableIdx] == 8) {
                                    frame += band - 1;
                                }
                            } else {
                                frame = this.frameStart[((this.raceSections[1] & 0xfff) >> 0) + 8] + band - 1;
                            }
                            int yOffset = 0;
                            int objScale;
                            // A car behind the player is pushed down by half its distance and
                            // drawn larger by the same amount.
                            if (objPos < 0) {
                                nearest = 0;
                                yOffset = absInt(objPos) >> 1;
                                objScale = lineScale + (absInt(objPos) >> 1);
                            } else {
                                int bestDist = Integer.MAX_VALUE;
                                for (int k = 0; k < 1; k++) {
                                    if (line - k >= 0) {
                                        int dist = absInt(this.lineIndexes[line - k] - objPos);
                                        if (bestDist > dist) {
                                            bestDist = dist;
                                            nearest = k;
                                        }
                                    }
                                }
                                objScale = depth + nearest * this.depthStep + 128 >> 8;
                            }
                            int objY;
                            // Cars are drawn down to 40 pixels below the road bottom.
                            if ((objY = yOffset + (rowY + nearest)) < this.roadBottom + 40) {
                                g.setClip(0, this.topBarHeight, 240, this.roadBottom - this.topBarHeight);
                                drawAnimation(g, 204 + roadX + ((objX >> 8) * 102 * this.gearTable[objScale] >> 16), objY, frame, 0,
                                        instance.getPalette(this.racePalettes[1], 0 + this.visibleCars[this.visibleCarOrder[(objIdx << 1) + 0] + 3]));
                            }
                        }
                        // The next road line starts one row lower.
                        drawY++;
                        // depth grows by depthStep for each line toward the viewer. It is held at
                        // 12416 so that the gearTable index stays below 50.
                        if ((depth += this.depthStep) + 128 >= 12800) {
                            depth = 12416;
                        }
                        lineScale = depth + 128 >> 8;
                        line--;
                        // When the line crosses the next threshold in carBandLines or objectBandLines,
                        // the detail band steps down, never below 0.
                        if ((byte) line < this.carBandLines[this.carBandCount - 1 - bandA] && --bandA < 0) {
                            bandA = 0;
                        }
                        if ((byte) line < this.objectBandLines[this.objectBandCount - 1 - bandB] && --bandB < 0) {
                            bandB = 0;
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                    // The top bar and footer are drawn only when their dirty bits are set or on a
                    // full redraw.
                    if ((this.dirtyFlags & 2) != 0 || this.fullRedraw) {
                        g.drawImage(this.topBarImage, 0, 0, 0);
                        this.dirtyFlags &= ~2;
                    }
                    if ((this.dirtyFlags & 1) != 0 || this.fullRedraw) {
                        g.drawImage(this.footerImage, 0, 320 - this.bottomBarsHeight + this.bottomBarImage.getHeight(), 0);
                        this.dirtyFlags &= ~1;
                    }
                    // The player's car is fixed at x 120, 4 pixels above the road bottom.
                    drawAnimation(g, 120, this.roadBottom - 4, this.playerFrame, 0, instance.getPalette(this.racePalettes[1], 0));
                    if (this.crashSmokeFrame != -1) {
                        drawAnimation(g, 120, this.roadBottom - 4, this.crashSmokeFrame, 0, instance.getPalette(this.racePalettes[1], 9));
                    }
                    if (this.leftSmokeFrame != -1) {
                        drawAnimation(g, 98, this.roadBottom - 4, this.leftSmokeFrame, 0, instance.getPalette(this.racePalettes[1], 9));
                        this.leftSmokeTime += 256;
                        // Smoke advances one frame every 1.5 steps (384 / 256) and stops after the
                        // last frame of group 0.
                        if (this.leftSmokeTime >= 384) {
                            this.leftSmokeTime -= 384;
                            this.leftSmokeFrame++;
                            if (this.leftSmokeFrame > this.frameLimits[(this.raceSections[1] & 0xfff) + 0]) {
                                this.leftSmokeFrame = -1;
                            }
                        }
                    }
                    if (this.rightSmokeFrame != -1) {
                        drawAnimation(g, 142, this.roadBottom - 4, this.rightSmokeFrame, 0, instance.getPalette(this.racePalettes[1], 9));
                        this.rightSmokeTime += 256;
                        if (this.rightSmokeTime >= 384) {
                            this.rightSmokeTime -= 384;
                            this.rightSmokeFrame++;
                            if (this.rightSmokeFrame > this.frameLimits[(this.raceSections[1] & 0xfff) + 0]) {
                                this.rightSmokeFrame = -1;
                            }
                        }
                    }
                    if (this.sparkFrame != -1) {
                        drawAnimation(g, 120 + this.sparkX, this.roadBottom - 4, this.sparkFrame, 0, instance.getPalette(this.racePalettes[1], 10));
                        // Sparks advance one frame per step until the end of group 1.
                        this.sparkFrame++;
                        if (this.sparkFrame > this.frameLimits[(this.raceSections[1] & 0xfff) + 1]) {
                            this.sparkFrame = -1;
                        }
                    }
                    if (this.signFrame != -1) {
                        // A flash is shown for signTicks frames and then cleared. signSide 1
                        // moves it to the right side.
                        if (this.signTicks == 0) {
                            this.signFrame = -1;
                        } else {
                            int leZero = 76;
                            if (this.signSide == 1) {
                                leZero = 164;
                            }
                            drawAnimation(g, leZero, 128,
                                    this.frameStart[((this.raceSections[0] & 0xfff) >> 0) + (this.signFrame & 0xfff)] + ((this.signFrame & 0xf000) >> 12),
                                    this.signFrame & ~0xffff, instance.getPalette(this.racePalettes[0], 2));
                            this.signTicks--;
                        }
                    }
                    // After a dialog redraw, fullRedraw forces every cached HUD element below to
                    // repaint once; it is reset after the HUD.
                    if (this.needsRedraw) {
                        this.fullRedraw = true;
                    }
                    int gaugeLevel;
                    // At the top speed of 315392 the gauge reaches 21 and the readout below shows
                    // 350.
                    if ((gaugeLevel = 22 * (this.carState[141] >> 8) * 851 >> 20) > 21) {
                        gaugeLevel = 21;
                    }
                    // drawnValues caches what is already on screen, so a HUD element is drawn
                    // again only when its value changes or fullRedraw is set.
                    if (this.drawnValues[0] != gaugeLevel || this.fullRedraw) {
                        drawTile(g, 4, 3, ((this.raceSections[0] & ~0xffff) >> 16) + 27 + gaugeLevel, 0, instance.getPalette(this.racePalettes[0], 1));
                        this.drawnValues[0] = gaugeLevel;
                    }
                    g.setColor(0);
                    // The speed readout is padded to three digits, and each digit is redrawn only
                    // when it changes.
                    String speed = Integer.toString(351 * (this.carState[141] >> 8) * 851 >> 20);
                    while (speed.length() < 3) {
                        speed = new StringBuffer().append("0").append(speed).toString();
                    }
                    int x = 4;
                    for (int i = 0; i < 3; i++) {
                        int valor = speed.charAt(i) - 48;
                        if (this.drawnValues[1 + i] != valor || this.fullRedraw) {
                            drawTile(g, x, 29, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + valor, 0, instance.getPalette(this.racePalettes[0], 0));
                            this.drawnValues[1 + i] = valor;
                        }
                        x += 9;
                    }
                    // The fixed labels are drawn on the first frame and on full redraws.
                    if (this.drawnValues[12] != 0 || this.fullRedraw) {
                        drawTile(g, 4, 17, ((this.raceSections[0] & ~0xffff) >> 16) + 52, 0, instance.getPalette(this.racePalettes[0], 5));
                        drawTile(g, 31, 29, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + 11, 0, instance.getPalette(this.racePalettes[0], 0));
                        this.drawnValues[12] = 0;
                    }
                    if (instance.settings[78] != 3 && instance.settings[78] != 0) {
                        // Place = 1 + the number of cars with more total distance (word 3) than
                        // the player.
                        this.racePosition = 1;
                        for (int i = 0; i < 126; i += 18) {
                            if (this.carState[i + 3] > this.carState[129]) {
                                this.racePosition++;
                            }
                        }
                        if (this.drawnValues[11] != this.racePosition || this.fullRedraw) {
                            drawTile(g, 115, 29, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + this.racePosition, 0, instance.getPalette(this.racePalettes[0], 0));
                            drawTile(g, 100, 19, ((this.raceSections[0] & ~0xffff) >> 16) + 52 + 1, 0, instance.getPalette(this.racePalettes[0], 5));
                            this.drawnValues[11] = this.racePosition;
                        }
                    }
                    // Three clock digits are read from clock[4] down to clock[2], with a separator
                    // frame before the second digit. While showLastLap, lastLapDigits is read instead
                    // until timedOut clears it.
                    int clockIdx = 4;
                    int clockX = 202;
                    for (int i = 0; i < 3; i++) {
                        int digit;
                        if (this.showLastLap) {
                            if (this.timedOut) {
                                this.showLastLap = false;
                            }
                            digit = this.lastLapDigits[clockIdx--];
                        } else {
                            digit = this.clock[clockIdx--];
                        }
                        if (i == 1) {
                            drawTile(g, clockX, 29, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + 10, 0, instance.getPalette(this.racePalettes[0], 0));
                            clockX += 7;
                        }
                        if (this.drawnValues[4 + i] != digit || this.fullRedraw) {
                            drawTile(g, clockX, 29, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + digit, 0, instance.getPalette(this.racePalettes[0], 0));
                            this.drawnValues[4 + i] = digit;
                        }
                        clockX += 9;
                    }
                    if (this.drawnValues[12] != 0 || this.fullRedraw) {
                        drawTile(g, 182, 19, ((this.raceSections[0] & ~0xffff) >> 16) + 52 + 2, 0, instance.getPalette(this.racePalettes[0], 5));
                        this.drawnValues[12] = 0;
                    }
                    if (this.drawnValues[8] != this.carState[134] || this.fullRedraw) {
                        int lap;
                        // The lap shown is capped at the race's lap total in settings[87].
                        if ((lap = this.carState[134] + 1) > instance.settings[87]) {
                            lap = instance.settings[87];
                        }
                        drawTile(g, 107, 285, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + lap, 0, instance.getPalette(this.racePalettes[0], 0));
                        drawTile(g, 116, 289, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + 12, 0, instance.getPalette(this.racePalettes[0], 0));
                        drawTile(g, 124, 293, ((this.raceSections[0] & ~0xffff) >> 16) + 13 + instance.settings[87], 0, instance.getPalette(this.racePalettes[0], 0));
                        drawTile(g, 93, 271, ((this.raceSections[0] & ~0xffff) >> 16) + 52 + 3, 0, instance.getPalette(this.racePalettes[0], 5));
                        this.drawnValues[8] = this.carState[134];
                    }
                    if (this.drawnValues[9] != this.braking || this.fullRedraw) {
                        drawTile(g, 35, 25, ((this.raceSections[0] & ~0xffff) >> 16) + 52 + 4 + this.braking, 0, instance.getPalette(this.racePalettes[0], 5));
                        this.drawnValues[9] = this.braking;
                    }
                    if (this.drawnValues[10] != this.chaserMarker || this.fullRedraw) {
                        if (this.chaserMarker != Integer.MAX_VALUE) {
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(this.bottomBarImage, 0, 320 - this.bottomBarsHeight, 0);
                            int pixel;
                            // sign-extend the 24-bit marker offset
                            if (((pixel = this.chaserMarker & 0xffffff) & 0x800000) != 0) {
                                pixel |= 0xff000000;
                            }
                            int markerX;
                            // The marker sits at 104 plus its offset, held between 0 and 208.
                            if ((markerX = 104 + pixel) < 0) {
                                markerX = 0;
                            }
                            if (markerX > 208) {
                                markerX = 208;
                            }
                            drawTile(g, markerX, 320 - this.bottomBarsHeight + 2, ((this.raceSections[0] & ~0xffff) >> 16) + 49 + (this.chaserMarker >> 24), 0,
                                    instance.getPalette(this.racePalettes[0], 1));
                        } else {
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(this.bottomBarImage, 0, 320 - this.bottomBarsHeight, 0);
                        }
                        this.drawnValues[10] = this.chaserMarker;
                    }
                    // The full-redraw request is used up here.
                    this.fullRedraw = false;
                    g.setClip(0, 0, 240, 320);
                    // During the intro, each timeout advances one count-in step and re-arms the
                    // sound cue. The last step switches to state 1 and plays the start cue, with a
                    // vibration when settings[0] is 0.
                    if (this.racePhase == 0 && this.countdownFrame < this.countdownFrames) {
                        if (this.timedOut) {
                            if (this.countdownFrame > -1) {
                                startTimer(1000);
                            }
                            this.countdownFrame++;
                            this.cueSent = false;
                        }
                        drawAnimation(g, 239, 0 + this.topBarHeight, this.countdownFirstFrame + this.countdownFrame, 0, instance.getPalette(this.racePalettes[0], 4));
                        if (this.countdownFrame == this.countdownFrames - 1) {
                            this.racePhase = 1;
                            if (!this.cueSent) {
                                this.cueSent = true;
                                queuePlay(3);
                                if (instance.settings[0] == 0) {
                                    queueVibrate(500);
                                }
                            }
                        } else if (!this.cueSent) {
                            this.cueSent = true;
                            queuePlay(2);
                        }
                    }
                    // The split shows centred under the top bar until the timer runs out.
                    if (this.showSplit) {
                        if (this.timedOut) {
                            this.showSplit = false;
                        }
                        int w = getTextWidth(this.message, 0, this.fontSection, 7);
                        drawText(g, new StringBuffer().append(this.messagePrefix).append(this.message).toString(), 240 - w >> 1, this.topBarHeight + 0, 0,
                                this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                    }
                    // The banner starts a 2-second finish text, then after a timeout shows the
                    // best lap for 3.5 s in race modes; updateState acts once step 2 has timed
                    // out.
                    if (this.racePhase == 3) {
                        String c2 = "";
                        if (this.bannerStep == 0) {
                            startTimer(2000);
                            this.bannerStep++;
                        }
                        String c1;
                        if (this.bannerStep == 1) {
                            if (instance.settings[78] == 3) {
                                c1 = getString(75);
                            } else {
                                c1 = getString(72);
                            }
                            if (this.timedOut) {
                                this.bannerStep++;
                                startTimer(3500);
                            }
                        } else if (instance.settings[78] != 3 && instance.settings[78] != 0) {
                            c1 = getString(78);
                            int digitIdx = 4;
                            // Best-lap digits run minutes, seconds tens, seconds units, tenths,
                            // with ':' before the second and fourth: 1, 2, 5, 3 gives "1:25:3".
                            for (int i = 0; i < 4; i++) {
                                int digit = this.bestLapDigits[digitIdx--];
                                if (i == 1 || i == 3) {
                                    c2 = new StringBuffer().append(c2).append(":").toString();
                                }
                                c2 = new StringBuffer().append(c2).append(Integer.toString(digit)).toString();
                            }
                        } else {
                            c1 = "";
                        }
                        int titleX = 240 - getTextWidth(c1, 0, this.fontSection, 7) >> 1;
                        // The height is measured but not used.
                        getTextHeight(c1, 0, this.fontSection, 7);
                        drawText(g, c1, titleX, (this.roadBottom >> 1) - 8 + 0, 0, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                        int timeX = 240 - getTextWidth(c2, 0, this.fontSection, 7) >> 1;
                        int lineGap = getTextHeight("A", 0, this.fontSection, 7) + 2;
                        drawText(g, c2, timeX, (this.roadBottom >> 1) - 8 + lineGap + 0, 0, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                    }
                }
                // The dialog box is drawn over the frame. Without raceOver it shows two
                // options, with a highlight bar that moves 17 rows per pauseSelection step. Otherwise
                // it shows a single title.
                if (this.dialogVisible) {
                    g.setColor(10526912);
                    g.fillRect(58, 106, 124, 41);
                    g.setColor(5267648);
                    g.fillRect(60, 108, 120, 37);
                    // The pause dialog highlight moves 17 rows per pauseSelection step.
                    if (!this.raceOver) {
                        g.setColor(16752704);
                        g.fillRect(64, 110 + this.pauseSelection * 17 + 0, 112, 16);
                        drawText(g, this.labelStart, 117 - (this.labelStartX >> 1), 109, 1, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                        drawText(g, this.labelPause, 117 - (this.labelPauseX >> 1), 126, 1, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                        return;
                    }
                    drawText(g, this.dialogTitle, 117 - (this.dialogTitleWidth >> 1), 117, 1, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                    return;
                }
                break;
            case 5: {
                // Tile 40 is the 'A' glyph of the font section, so rows are spaced by one and a
                // half glyph heights.
                int ho20 = this.tileHeights[40] + this.cellY[40];
                g.drawImage(this.backdrop, 0, 0, 0);
                String c1 = getString(117);
                int x = 240 - getTextWidth(c1, 0, this.fontSection, 7) >> 1;
                drawText(g, c1, x, 106, 0, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                c1 = getString(120);
                x = 240 - getTextWidth(c1, 0, this.fontSection, 7) >> 1;
                int ydesde = 106 + (ho20 + (ho20 >> 1));
                drawText(g, c1, x, ydesde, 0, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                // The time is centred by the width of a sample "00:00:0".
                x = 240 - getTextWidth("00:00:0", 0, this.fontSection, 7) >> 1;
                ydesde += ho20 + (ho20 >> 1);
                int digitIdx = 4;
                for (int i = 0; i < 4; i++) {
                    int digit = this.bestLapDigits[digitIdx--];
                    if (i == 1 || i == 3) {
                        drawText(g, ":", x, ydesde, 0, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                        x += 5;
                    }
                    drawText(g, Integer.toString(digit), x, ydesde, 0, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                    x += 9;
                }
                if (this.timedOut) {
                    instance.drawTile(g, 0, 320 - instance.getTileHeight(((instance.uiSection & ~0xffff) >> 16) + 0 + 4),
                            ((this.fontSection & ~0xffff) >> 16) + 6, 0, instance.getPalette(this.fontPalette, 1));
                    instance.drawTile(g, 240 - instance.getTileWidth(((instance.uiSection & ~0xffff) >> 16) + 0 + 4),
                            320 - instance.getTileHeight(((instance.uiSection & ~0xffff) >> 16) + 0 + 4), ((this.fontSection & ~0xffff) >> 16) + 6, 0,
                            instance.getPalette(this.fontPalette, 1));
                }
                return;
            }
            case 6:
            case 7: {
                // Ranking table for state 6 (times) or state 7 (points), sized to fit the screen.
                int auxX = 1;
                int ancho_tipos2 = 0;
                int ancho_tipos1 = 0;
                boolean[] scoreBuffer = new boolean[8];
                int inicio = 0;
                int ho20 = this.tileHeights[40] + this.cellY[40];
                int ho200 = this.tileHeights[40] + this.cellY[40];
                String c2;
                if (this.racePhase == 7) {
                    c2 = new StringBuffer().append("  ").append(Integer.toString(10)).append(" pts").toString();
                } else {
                    c2 = new StringBuffer().append("  ").append("0").append(Integer.toString(0)).append("'")
                            .append("0").append(Integer.toString(0)).append("\"").append(Integer.toString(0)).toString();
                }
                String c1;
                // A sample row, "8" plus the name of racer 2, is measured with each glyph one
                // pixel narrower than its width; values are taken as 8 pixels per character.
                int tamC1 = (c1 = new StringBuffer().append(Integer.toString(8)).append("   ").append(getString(this.racerNameIds[2])).toString()).length();
                int tamC2 = c2.length();
                // shorten the sample row until name and value fit on the screen
                while (auxX != 0) {
                    int anchR3 = 0;
                    String espacios = c1.substring(0, tamC1);
                    for (int arri = 0; arri < espacios.length(); arri++) {
                        anchR3 += -1 + ((espacios.charAt(arri) & 0xff) != 32
                                ? this.tileWidths[7 + ((espacios.charAt(arri) & 0xff) - 32)] + this.cellX[7 + ((espacios.charAt(arri) & 0xff) - 32)]
                                : 4);
                    }
                    anchR3++;
                    ancho_tipos1 = anchR3;
                    if ((ancho_tipos2 = anchR3 + tamC2 * 8) < 240) {
                        auxX = 0;
                        continue;
                    }
                    // The name part is cut one character at a time but kept to at least 9
                    // characters.
                    if (tamC1 > c1.length() - (c1.length() - ("8   ".length() + 5))) {
                        tamC1--;
                        continue;
                    }
                    if (this.racePhase == 7) {
                        continue;
                    }
                    // For times, the value is shortened from the end, skipping the '"' mark.
                    tamC2--;
                    if (c2.substring(tamC2 - 1, tamC2).equals("\"")) {
                        tamC2--;
                    }
                    if (tamC2 < c2.length() - (c2.length() - ("  ".length() + 5))) {}
                }
                int nameX;
                int auxX2 = (nameX = 240 - ancho_tipos2 >> 1) + ancho_tipos1;
                g.drawImage(this.backdrop, 0, 0, 0);
                String shortTitle;
                String title;
                if (this.racePhase == 7) {
                    shortTitle = getString(96);
                    title = getString(87);
                } else if (instance.settings[78] == 3) {
                    shortTitle = getString(90);
                    title = getString(81);
                } else {
                    shortTitle = getString(93);
                    title = getString(84);
                }
                int titleWidth = 0;
                for (int arri = 0; arri < title.length(); arri++) {
                    titleWidth += (title.charAt(arri) & 0xff) != 32
                            ? this.tileWidths[7 + ((title.charAt(arri) & 0xff) - 32)] + this.cellX[7 + ((title.charAt(arri) & 0xff) - 32)] : 4;
                }
                // A title wider than the screen is swapped for its short form.
                if (titleWidth > 240) {
                    title = shortTitle;
                }
                drawText(g, title, 0, 0, 0, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                int rows;
                // As many rows as fit below the title line, at most 8.
                if ((rows = (320 - (ho20 + 1 + (ho20 >> 1)) - ho200) / ho200) > 8) {
                    rows = 8;
                }
                int leaderTime = this.rankings[1];
                for (int arri = 0; arri < rows; arri++) {
                    String name;
                    String value;
                    if (this.racePhase == 7) {
                        int max = -1;
                        for (int i = 0; i < 8; i++) {
                            int mira;
                            // The player, racer 0, gets +1 so that ties go to the player: 20
                            // points count as 5121 against 5120. scoreBuffer keeps each racer to
                            // one row.
                            if ((mira = i == 0 ? (this.championshipPoints[i] << 8) + 1 : this.championshipPoints[i] << 8) > max && !scoreBuffer[i]) {
                                max = mira;
                                inicio = i;
                            }
                        }
                        scoreBuffer[inicio] = true;
                        name = new StringBuffer().append(Integer.toString(arri + 1)).append("   ").append(getString(this.racerNameIds[inicio])).toString();
                        value = new StringBuffer().append("  ")
                                .append(max >> 8 < 10
                                ? new StringBuffer().append(" ").append(Integer.toString(max >> 8)).toString()
                                : Integer.toString(max >> 8)).append(" pts").toString();
                        // Each level's rank is written into settings[54..61].
                        this.settings[54 + inicio] = (byte) arri;
                    } else {
                        name = new StringBuffer().append(Integer.toString(arri + 1)).append("   ")
                                .append(getString(this.racerNameIds[this.rankings[arri * 2 + 0]])).toString();
                        int time;
                        if (arri != 0) {
                            // Rows after the first hold gaps to the leader, so the leader's time
                            // is added back.
                            time = this.rankings[arri * 2 + 1] + leaderTime;
                        } else {
                            time = leaderTime;
                        }
                        int mins = time / 600;
                        int secs = time / 10 % 60;
                        int tenths = time % 10;
                        value = new StringBuffer().append("  ").append(mins < 10 ? "0" : "")
                                .append(Integer.toString(mins)).append("'").append(secs < 10 ? "0" : "")
                                .append(Integer.toString(secs)).append("\"").append(Integer.toString(tenths)).toString();
                        // The rank of each racer is stored in settings[54..61], which initRace
                        // uses to build the next championship grid.
                        this.settings[54 + this.rankings[arri * 2 + 0]] = (byte) arri;
                    }
                    if (name.length() <= tamC1) {
                        drawText(g, name, nameX, ho20 + 1 + (ho20 >> 1) + arri * ho200, -1, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                    } else {
                        drawText(g, name.substring(0, tamC1), nameX, ho20 + 1 + (ho20 >> 1) + arri * ho200, -1, this.fontSection, 7,
                                instance.getPalette(this.fontPalette, 0));
                    }
                    if (this.racePhase == 7) {
                        drawText(g, value, auxX2, ho20 + 1 + (ho20 >> 1) + arri * ho200, 32776, this.fontSection, 7, instance.getPalette(this.fontPalette, 0));
                    } else {
                        drawText(g, value.substring(0, tamC2), auxX2, ho20 + 1 + (ho20 >> 1) + arri * ho200, 32776, this.fontSection, 7,
                                instance.getPalette(this.fontPalette, 0));
                    }
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawLine(0, ho20 + 1, 240, ho20 + 1);
                // In championship mode the soft-key prompt appears on the time table after the
                // timer runs out.
                if (instance.settings[78] == 2 && this.racePhase == 6 && this.timedOut) {
                    instance.drawTile(g, 0, 320 - instance.getTileHeight(((instance.uiSection & ~0xffff) >> 16) + 0 + 4),
                            ((this.fontSection & ~0xffff) >> 16) + 6, 0, instance.getPalette(this.fontPalette, 1));
                    instance.drawTile(g, 240 - instance.getTileWidth(((instance.uiSection & ~0xffff) >> 16) + 0 + 4),
                            320 - instance.getTileHeight(((instance.uiSection & ~0xffff) >> 16) + 0 + 4), ((this.fontSection & ~0xffff) >> 16) + 6, 0,
                            instance.getPalette(this.fontPalette, 1));
                }
                break;
            }
            default:
                break;
        }
    }

	/**
	 * Registers the two race packs and their palettes after the font, builds them, converts the
	 * images listed in trackImageSpecs, and then loads the road tile, skies, colours and map for
	 * the track.
	 */
	final void loadTrack(final int track) {
		this.raceSections[0] = registerSection("/8");
		this.raceSections[1] = registerSection("/3");
		this.racePalettes[1] = addPalette("/15", 0);
		this.racePalettes[0] = addPalette("/15", 368);
		buildSections();
		loadPalettes();
		System.gc();
		// the high 16 bits of a pack handle hold the index of its first image
		for (int n = 0; n < this.trackImageSpecs.length; n += 3) {
			ensureImages(((this.raceSections[0] & ~0xffff) >> 16) + this.trackImageSpecs[n + 0], this.trackImageSpecs[n + 2],
					instance.getPalette(this.racePalettes[0], this.trackImageSpecs[n + 1]));
		}
		// The road tile's width is set to 408 before conversion, so its image is made 408 pixels
		// wide.
		this.tileWidths[((this.raceSections[0] & ~0xffff) >> 16) + 146] = 408;
		// Palette row 9 + track colours the road for each track.
		ensureImages(((this.raceSections[0] & ~0xffff) >> 16) + 146, 1, instance.getPalette(this.racePalettes[0], 9 + track));
		this.roadImage = this.images[((this.raceSections[0] & ~0xffff) >> 16) + 146];
		this.lowerSkyImage = loadImage(this.lowerSkyPaths[trackConfigs[track][1][0]]);
		this.upperSkyImage = loadImage(this.upperSkyPaths[trackConfigs[track][2][0]]);
		System.gc();
		this.skyWidth = this.lowerSkyImage.getWidth();
		this.groundColor = trackConfigs[track][0][0];
		this.skyColor = trackConfigs[track][0][1];
		this.pathId = trackConfigs[track][3][0];
		// Map entries 4 to 12 come from trackConfigs.
		this.trackData = readIntTable2D(this.pathId);
		System.gc();
	}

	/**
	 * With the boolean set, it builds a pre-race grid in rankings as pairs (racer, value);
	 * otherwise it ranks the 8 racers by finish time and returns true when a new best time is set.
	 */
	final boolean updateRanks(final int playerTime, final boolean buildGrid) {
		boolean newBest = false;
		if (buildGrid) {
			int next = 0;
			int offset = 0;
			int gap = 0;
			boolean placed = false;
			// Same two-group shuffle as in initRace, so ids 1 to 4 and 5 to 7 stay within their
			// groups.
			final int[] array = { 1, 2, 3, 4, 5, 6, 7 };
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2 + i; j++) {
					for (int k = i * 4; k < (i * 4) + 3 + (1 - i); k++) {
						if (absInt(this.random.nextInt() % 256) > 256 - (k + 1) * 48) {
							int n6 = k + 1;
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
				// time reaches playerTime; if none does it goes last.
				if (!placed && this.referenceTimes[this.trackIndex] + offset >= playerTime) {
					placed = true;
					this.rankings[l * 2 + 0] = 0;
					// The player can top the grid only at offset 0, which marks settings[81] as
					// finished and sets gap to how much the player beat the reference time by.
					if (offset == 0) {
						this.rankings[1] = playerTime;
						gap = this.referenceTimes[this.trackIndex] - playerTime;
						instance.settings[81] = 2;
					} else {
						this.rankings[l * 2 + 1] = playerTime - this.referenceTimes[this.trackIndex];
					}
				} else if (next < 7) {
					this.rankings[l * 2 + 0] = array[next];
					if (offset == 0) {
						this.rankings[l * 2 + 1] = this.referenceTimes[this.trackIndex];
					} else {
						// Rows after the leader hold the offset plus that gap as their gap to the
						// leader.
						this.rankings[l * 2 + 1] = offset + gap;
					}
					++next;
				}
				// nextInt() % 2 is -1, 0 or 1, so each step adds 4 to 6 tenths.
				offset += 5 + this.random.nextInt() % 2;
			}
			if (!placed) {
				this.rankings[14] = 0;
				this.rankings[15] = playerTime - this.referenceTimes[this.trackIndex];
			}
		} else {
			int m = 0;
			int n7 = 0;
			final byte[] bonus = { 10, 8, 6, 5, 4, 3, 2, 1 };
			// Each pass picks the smallest finish time left, marks it used with Integer.MAX_VALUE,
			// and records the racer and the gap to the winner.
			for (int n9 = 0; n9 < 8; n9++) {
				int n11 = Integer.MAX_VALUE;
				for (int i = 0; i < 8; i++) {
					if (n11 > this.carState[i * 18 + 17]) {
						n11 = this.carState[i * 18 + 17];
						m = i * 18;
					}
				}
				this.carState[m + 17] = Integer.MAX_VALUE;
				if (n9 == 0) {
					this.rankings[1] = n11;
					n7 = n11;
				} else {
					this.rankings[n9 * 2 + 1] = n11 - n7;
				}
				this.rankings[n9 * 2 + 0] = this.carState[m + 6];
				if (instance.settings[78] == 2) {
					// Championship points follow 10, 8, 6, 5, 4, 3, 2 and 1 by place.
					this.championshipPoints[this.rankings[n9 * 2 + 0]] += bonus[n9];
				}
			}
			// A better best lap replaces the stored one and makes the method return true.
			if (this.storedBest > this.bestTime) {
				this.storedBest = this.bestTime;
				newBest = true;
			}
			if (instance.settings[78] == 2) {
				for (int x = 0; x < 8; x++) {
					this.settings[45 + x] = this.championshipPoints[x];
				}
			}
			// The best time is written back in the four-byte little-endian layout that initRace
			// reads.
			this.settings[5 + this.trackIndex * 4 + 0] = (byte) (this.storedBest & 0xFF);
			this.settings[5 + this.trackIndex * 4 + 1] = (byte) ((this.storedBest >> 8) & 0xFF);
			this.settings[5 + this.trackIndex * 4 + 2] = (byte) ((this.storedBest >> 16) & 0xFF);
			this.settings[5 + this.trackIndex * 4 + 3] = (byte) ((this.storedBest >> 24) & 0xFF);
		}
		return newBest;
	}

	/**
	 * Zeroes all 88 bytes, stores the default best times and options, writes the signature, and
	 * saves the first 78 bytes.
	 */
	final void resetSettings() {
		for (int i = 0; i < this.settings.length; i++) {
			this.settings[i] = 0;
		}
		for (int i = 0; i < 9; i++) {
			// The default best time of each track comes from defaultBestTimes, in the same layout
			// updateRanks() writes.
			this.settings[5 + i * 4 + 0] = (byte) (defaultBestTimes[i] & 0xFF);
			this.settings[5 + i * 4 + 1] = (byte) ((defaultBestTimes[i] >> 8) & 0xFF);
			this.settings[5 + i * 4 + 2] = (byte) ((defaultBestTimes[i] >> 16) & 0xFF);
			this.settings[5 + i * 4 + 3] = (byte) ((defaultBestTimes[i] >> 24) & 0xFF);
		}
		this.settings[0] = 1;
		this.settings[1] = 1;
		this.settings[44] = 7;
		// Each chained assignment sets three bytes to the same value.
		this.settings[65] = (this.settings[69] = (this.settings[83] = 0));
		this.settings[66] = (this.settings[70] = (this.settings[84] = 0));
		this.settings[67] = (this.settings[71] = (this.settings[85] = 1));
		this.settings[2] = 3;
		// save signature, checked by isSaveValid()
		this.settings[73] = 37;
		this.settings[74] = -113;
		this.settings[75] = -56;
		this.settings[76] = 68;

		saveRecord("S", this.settings, 78);
	}

	/**
	 * Rebuilds bytes 76 down to 73 into one int with byte 73 lowest, the order resetSettings
	 * writes them in, and accepts only that constant.
	 */
	final boolean isSaveValid() {
		final int n = ((((this.settings[76] & 0xFF) << 8 | this.settings[75] & 0xFF) << 8 | this.settings[74] & 0xFF) << 8)
				| this.settings[73] & 0xFF;
		if (n == 1153994533) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a key code to a mask: codes -1 to -7 and the digit characters; any other code is
	 * ignored.
	 */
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
		// A press (index 0) sets the bit as held and new and clears any release. A release (index
		// 2) sets [2] and [3] and clears [4].
		keyStates[index] |= inputMask;
		keyStates[index + 1] |= inputMask;
		keyStates[index + 2] &= ~inputMask;
	}

	/**
	 * Loads the title pack and builds four rotated copies of tile 1 for the background; the intro
	 * then runs in state 3 on a 12-second timer with title music prefetched.
	 */
	final void initScreen() {
		initSlots(0, 5632);
		releaseResources();
		registerSection("/11");
		this.titlePalette = addPalette("/15", 1120);
		loadPalettes();
		buildSections();
		// Tiles 0 and 2 use palette row 0 and tile 1 uses row 1; tile 1 must be converted before
		// drawRegion can rotate it.
		ensureImages(0, 1, instance.getPalette(this.titlePalette, 0));
		ensureImages(2, 1, instance.getPalette(this.titlePalette, 0));
		ensureImages(1, 1, instance.getPalette(this.titlePalette, 1));
		this.titleTiles = new Image[4];
		for (int i = 0; i < 4; i++) {
			this.titleTiles[i] = Image.createImage(32, 32);
			final Graphics graphics = this.titleTiles[i].getGraphics();
			graphics.setClip(0, 0, 32, 32);
			drawTile(graphics, 0, 0, 1, this.tileTransforms[i], instance.getPalette(this.titlePalette, 1));
			// immutable copy of the drawn tile
			this.titleTiles[i] = Image.createImage(this.titleTiles[i]);
		}
		this.titleImage = loadImage("/16");
		playNow(0);
		setState(3, 12000);
		this.releaseTitle = false;
		frameTicks = 0;
		System.gc();
	}

	final void setState(final int titleState, final int delay) {
		this.titleState = titleState;
		startTimer(delay);
	}

	final void clearImages() {
		this.titleTiles = null;
		initSlots(0, 0);
		releaseResources();
		System.gc();
	}

	/**
	 * Sets up shared state and starts the game thread; all loading happens on that thread in
	 * initGame.
	 */
	public GameScreen(final CTmidlet midlet) {
		final int[] order = { 0, 1, 2, 3, 4, 5, 6, 7 };
		// Triples read by loadTrack; for example 130, 6, 16 converts 16 tiles from offset 130 with
		// palette row 6.
		this.trackImageSpecs = new int[] { 0, 3, 1, 1, 2, 1, 13, 0, 1, 26, 4, 1, 27, 1, 1, 49, 1, 1, 52, 5, 1, 130, 6, 16,
				106, 7, 24, 58, 8, 48, 52, 5, 6 };
		// MIDP transforms for no rotation and rotations of 270, 180 and 90 degrees.
		this.tileTransforms = new int[] { 0, 6, 3, 5 };
		this.titleReleased = false;
		this.settings = new byte[88];
		this.keyStates = new int[5];
		instance = this;
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.repaintPending = false;
		this.needsRedraw = false;
		this.redrawOnShow = false;
		this.closing = false;
		this.screenHidden = false;
		this.initPending = true;

		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Each frame: poll keys, step the current mode, issue vibration and queued sound, repaint and
	 * wait for paint, then wait out the frame time and check the timer. When the loop ends, it
	 * paints the closing screen and shuts down.
	 */
	public final void run() {
		if (!initGame()) {
			this.midlet.shutdown();
		} else {
			while (!this.closing) {
				updateKeys();
				switch (gameMode) {
				case 1:
					// 1 quits; 3 leaves the menus for a race, clearing keys so presses from the
					// menu do not carry over.
					switch (updateScreen()) {
					case 1:
						this.closing = true;
						exitScreen();
						break;
					case 3:
						keysHeld = 0;
						keysNew = 0;
						exitScreen();
						initRace();
						raceStep();
						gameMode = 2;
						for (int i = 0; i < 5; i++) {
							keyStates[i] = 0;
						}
						break;
					}
					break;
				case 2:
					// 2 returns from a race to the menus, with keys cleared.
					switch (raceStep()) {
					case 2:
						keysHeld = 0;
						keysNew = 0;
						releaseRace();
						enterScreen();
						updateScreen();
						gameMode = 1;
						for (int j = 0; j < 5; j++) {
							keyStates[j] = 0;
						}
					}
					break;
				case 3:
					// The intro has already loaded the menus through enterScreen, so only the mode
					// changes.
					switch (stepIntro()) {
					case 2:
						gameMode = 1;
						break;
					}
					break;
				}
				if (this.vibrateMs != 0) {
					this.display.vibrate(this.vibrateMs);
					this.vibrateMs = 0;
				}

				instance.checkPendingPlay();
				// While hidden no repaint is requested, because paint() would never clear
				// repaintPending and the wait below would not end.
				if (!this.screenHidden) {
					instance.repaintPending = true;
					instance.repaint(0, 0, 240, 320);
					instance.serviceRepaints();
					// wait until paint() has run
					do {
						try {
							Thread.sleep(1L);
						} catch (Exception ex) {
						}
					} while (instance.repaintPending);
				}
				// Frames start at least 66 ms apart (1000 / 15 in integer maths).
				do {
					Thread.yield();
				} while (this.lastFrameTime > System.currentTimeMillis());

				this.lastFrameTime = (System.currentTimeMillis() + 1000L / 15L);
				frameTicks++;
				// timedOut turns true at most once per frame, after the pacing wait.
				if (!this.timedOut && System.currentTimeMillis() >= timerEnd) {
					this.timedOut = true;
				}
			}

			// closing is set, so this last paint draws only the waiting screen.
			instance.repaintPending = true;
			instance.repaint(0, 0, 240, 320);
			instance.serviceRepaints();
			do {
				try {
					Thread.sleep(1L);
				} catch (Exception ex2) {
				}
			} while (instance.repaintPending);

			instance.stopAll();
			this.display.vibrate(0);
			this.setFullScreenMode(false);
			this.midlet.shutdown();
		}
	}

	/**
	 * Loads or resets the settings, prepares audio, pack headers and strings, and starts the intro
	 * in mode 3. Always returns true.
	 */
	final boolean initGame() {
		if (this.initPending) {
			System.gc();
			this.timedOut = true;
			this.random = new Random(System.currentTimeMillis());
			// A missing record or a wrong signature both lead to freshly written defaults.
			if (!loadRecord("S", this.settings)) {
				resetSettings();
			}
			if (!isSaveValid()) {
				resetSettings();
			}

			instance.resetPlayers();

			loadFileHeaders();
			// Session bytes 78 to 87 start at zero on every launch.
			for (int i = 78; i < this.settings.length; i++) {
				this.settings[i] = 0;
			}

			loadStringTable("/25", 0);
			instance.preloadAllPlayers();
			this.lastFrameTime = System.currentTimeMillis();

			frameTicks = 0;
			initScreen();
			gameMode = 3;
			this.display.setCurrent(this);

			this.setFullScreenMode(true);

			System.gc();
			this.initPending = false;
		}
		return true;
	}

	/**
	 * Draws the current mode only when run asked for it, then clears the flags that run waits on.
	 */
	protected final void paint(final Graphics g) {
		if (!this.initPending) {
			if (this.redrawOnShow) {
				this.redrawOnShow = false;
				this.repaintPending = true;
				this.needsRedraw = true;
			}
			// System-initiated repaints with no pending request draw nothing.
			if (this.repaintPending) {
				switch (gameMode) {
				case 2:
					renderFrame(g);
					break;
				case 1:
					paintMenu(g);
					break;
				case 3:
					paintTitle(g);
					break;
				}
			}
		}
		if (this.closing) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(16777215);
			g.drawString("Please wait...",
					(240 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Please wait...")) >> 1, 144 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);
		}
		// Clearing this releases run from its wait.
		this.repaintPending = false;
		this.needsRedraw = false;
	}

	/**
	 * Synchronized with updateKeys, so a press cannot land halfway through a poll.
	 */
	protected final synchronized void keyPressed(final int keyCode) {
		applyKey(keyCode, INPUT_STATE_PRESSED);
	}

	protected final synchronized void keyReleased(final int keyCode) {
		applyKey(keyCode, INPUT_STATE_COMMITTED);
	}

	/**
	 * Stops sound and vibration, clears all keys, and opens the pause menu during a race.
	 */
	protected final synchronized void hideNotify() {
		if (!this.screenHidden && !this.closing) {
			this.screenHidden = true;
			System.gc();

			if (instance.players != null) {
				instance.stopAll();
			}
			this.display.vibrate(0);

			this.keysHeld = 0;
			this.keysNew = 0;
			for (int i = 0; i < 5; i++) {
				this.keyStates[i] = 0;
			}
			switch (gameMode) {
			case 2:
				if (!this.closing) {
					suspend();
				}
				break;
			}
		}
	}

	protected final synchronized void showNotify() {
		if (!this.screenHidden) {
			return;
		}
		this.screenHidden = false;
		System.gc();

		this.redrawOnShow = true;
	}

	/**
	 * keysNew keeps a press for one poll: [1] loses the bits of keys still held. A key released
	 * since the last poll is dropped from [0], so a tap shorter than one frame still shows once as
	 * held and new.
	 */
	final synchronized void updateKeys() {
		keysNew = keyStates[1];
		keysHeld = keyStates[0];
		keyStates[1] &= ~keyStates[0];
		keyStates[0] &= ~keyStates[2];
		keyStates[2] = 0;
		// opposite directions pressed together cancel out
		if ((keysHeld & 0xc) == 12) {
			keysHeld &= ~0xc;
		}
		if ((keysHeld & 3) == 3) {
			keysHeld &= ~3;
		}
	}

	/**
	 * Advances the intro and returns 2 when it is done. State 3 moves to 4 after frame 15 on a key
	 * or timeout, and state 4 sets the 10-second state 1. In state 1 the first pass after frame 15
	 * swaps the title assets for the menus with enterScreen and moves on to state 2, which goes to
	 * 0, and state 0 returns 2.
	 */
	final byte stepIntro() {
		switch (this.titleState) {
		default:
			break;
		case 2:
			setState(0, 0);
			break;
		case 4:
			setState(1, 10000);
			this.releaseTitle = true;
			break;
		case 0:
			timedOut = true;
			return 2;
		case 1:
		case 3:
			// On the second frame after entry the intro sound is queued once; the branch for
			// frameTicks 2 does nothing.
			if (frameTicks == 1) {
				// frameTicks is reset in initScreen, so this queue happens once.
				queuePlay(0);
			} else if (frameTicks == 2) {
			} else if (frameTicks > 15) {
				if (titleReleased) {
					this.titleImage = null;
				}
				// Set by state 4; the title assets are freed once and titleReleased keeps later
				// passes from showing the prompt again.
				if (this.releaseTitle) {
					cancelPending();
					releaseResources();
					clearImages();
					enterScreen();
					this.releaseTitle = false;
					titleReleased = true;
				}
				if (!titleReleased && !timedOut && (keysNew & 0x300001F) == 0) {
					break;
				}
				this.titleState++;
			}
			break;
		}
		return 0;
	}

	/**
	 * Result from 0 to limit inclusive, for non-negative values.
	 */
	final int randomUpTo(final int limit) {
		int v;
		if ((v = this.random.nextInt()) < 0) {
			v = -v;
		}
		return v % (limit + 1);
	}

	/**
	 * State 3 and 4 draw a scrolling grid of the rotated tiles with lines every 2 pixels and two
	 * jittering, blinking logo tiles; states 1 and 2 draw the title picture with a prompt.
	 */
	final void paintTitle(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (this.titleState) {
		case 3:
		case 4: {
			final int steps = randomUpTo(15) + 1;
			// v is 0 or 1: steps is 1 to 16, and (frameTicks % steps) * 2 / steps is below 2.
			final int v = frameTicks % steps * 2 / steps;
			for (int j = 0; j < 10; j++) {
				int n = frameTicks + j;
				for (int x = 0; x < 8; x++) {
					g.drawImage(this.titleTiles[n++ & 3], x * 32, j * 32, 0);
				}
			}
			g.setColor(10070528);
			for (int i = 0; i < 160; i++) {
				g.drawLine(0, i * 2, 240, i * 2);
			}
			// The tile is skipped on frames where frameTicks is a multiple of a random 30 to 35.
			if (frameTicks % (30 + randomUpTo(5)) != 0) {
				drawTile(g, 32 + randomUpTo(4) * v, 144 + randomUpTo(3) * v, 0, 0, instance.getPalette(this.titlePalette, 0));
			}
			if (frameTicks % (20 + randomUpTo(6)) != 0) {
				drawTile(g, 124 + randomUpTo(2) * v, 240 + randomUpTo(1) * v, 2, 0, instance.getPalette(this.titlePalette, 0));
			}
			break;
		}
		case 2:
		case 1:
			if (this.titleImage != null) {
				g.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 320 - this.titleImage.getHeight(), 0);
				if (!titleReleased) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.setColor(0);
					// Four black copies offset by one pixel outline the white prompt.
					g.drawString(instance.getString(69), 11, 288, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(instance.getString(69), 9, 288, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(instance.getString(69), 10, 289, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(instance.getString(69), 10, 287, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(16777215);
					g.drawString(instance.getString(69), 10, 288, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * timedOut turns true on the first frame check after delay milliseconds.
	 */
	final void startTimer(final int delay) {
		this.timerEnd = System.currentTimeMillis() + delay;
		this.timedOut = false;
	}

	/**
	 * Only records the request when settings[1] allows vibration; run issues it at the end of the
	 * frame.
	 */
	final void queueVibrate(final int n) {
		if (this.settings[1] != 0) {
			this.vibrateMs = n;
		}
	}
}
