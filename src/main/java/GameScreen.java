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
    String[] resourcePaths = {
        "/26",  // Track 0
        "/12",  // Track 1
        "/22",  // Track 2
        "/24",  // Track 3
        "/23",  // Track 4
        "/9"   // Track 5
    };
    int currentTrack = -1;
    int soundIndex = -1;
    Player players[];
    int cursor;
    int nextMode;
    int[] sineTable;

    final String[] imagePaths = {"/11", "/8", "/3", "/4", "/14"};
    int[] dataSizes = {3072, 58400, 31376, 9776, 31440};

    // ===== Strings =====
    String soundPath;
    short stringCount;
    int[] stringOffsets;

    // ===== Slots =====
    int slotCount;
    int[] itemIds;
    int[] indexBuffer;
    int[] slotWeights;
    int[] sectionIndex;
    int[] speeds;
    int fadeTimer2;
    int anchorY;
    int frameTick;
    int anchorX;
    int cursorPos;
    int[] lineMeta;
    String[] textLines;
    int textLineCount;
    int textLineIndex;

    // ===== Tiles and Frames =====
    int[][] frameData;
    int[] frameFlags;
    short[] frameLimits;
    short[] frameStart;
    short[] cellFlags;
    short[] animIndex;
    short[] cellTile;
    short[] cellPalette;
    short[] cellX;
    short[] cellY;
    short[] drawCommands;
    int imageCount;
    byte[] tileTypes;
    short[][] spriteFrames;
    Image[] images;

    int[] fileSizes = new int[imagePaths.length];
    short[] frameWidths = new short[imagePaths.length];
    short[] frameHeights = new short[imagePaths.length];
    short[] frameOffsetsX = new short[imagePaths.length];
    short[] frameOffsetsY = new short[imagePaths.length];
    short[] frameCount = new short[imagePaths.length];

    // ===== Render Tables =====
    int[] rowBuffer;
    int[] channelSteps = {1, 4, 4, 1, 2, 8, 8, 2};
    int channelIndex;
    boolean zenMode;
    Image carImage;
    int segment;
    int newCount;
    int sourceIndex;
    int colCount;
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
    int[] levelIds = {3, 4, 5, 6, 7, 8, 9, 10};
    int[] thresholdsA = {853, 754, 696, 842, 779, 787, 617, 913, 869};
    int[] thresholdsB = {848, 749, 691, 837, 774, 782, 612, 908, 864};
    int[] rankBuffer;
    int stageCount;
    byte[] bestScores;

    // ===== Images =====
    Image logoImage;
    Image footerImage;
    Image bgImage;

    // ===== Timing / Speed =====
    int clockTimer;
    int active;
    int clockLimit;
    int[] clock;
    int levelIndex;
    int fontSize;
    int mapW, mapH;
    boolean needsInit;
    int mapDepth;
    int bufferLength;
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
    int[] layoutTable = {1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0,
            163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3, 278016};
    int[] offsetTable = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
    int[] hpTiers;
    boolean holding;
    int hpCurrent;
    int hpMax;
    int hpSeg;
    int[] lightsTable;
    int[] stagesTable;
    int curveLevel;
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
    int[][] eventScripts = {{-1, 0, 0, Integer.MAX_VALUE}, {57346, 768, 1, 300, 57345, 768, 1, 300},
            {57346, 768, 1, 200, 57345, 768, 1, 200}, {65546, 768, 1, 200}, {65542, 768, 1, 10}, {65541, 768, 1, 10},
            {49155, 768, 1, 200, 49156, 768, 1, 200}, {49155, 768, 1, 200, 49156, 768, 1, 200}, {65536, 1024, 1, 50},
            {65543, 768, 1, 20}, {65545, 1536, 1, 40}, {49156, 768, 1, 200, 49155, 768, 1, 200},
            {65541, 768, 1, 20, 65546, 819, 1, 60}, {65542, 768, 1, 20, 65546, 921, 1, 60}, {57352, 1536, 1, 60}};
    int[] recordTable;
    int cutscene;
    int cutsceneTimer;
    int cutsceneMax;
    int[] enemies;
    int enemyCount = 0;
    int rivalsAtt;
    int rivalsDefl;
    int winFlag;
    Image menuImage;
    Image comboImage;
    int labelWidth;
    Image subLabelImage;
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
    int[][] controlBuffer;
    int cameraX;
    int cameraY;
    int sramPart;
    int[][] cosTable;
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
    int altFontIndex;
    int altFontIndex2;
    int scoreHigh;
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
    String message;
    String messagePrefix;
    String str;
    int pendingNth;
    int mapRotation;
    int specialFontDir;
    int[] charWidths = {17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};
    String[] fontImagePaths = {"/5", "/6", "/7"};
    String[] menuImagePaths = {"/20", "/21"};
    int[][][] menuTable = {{{8620865, 10798574}, {0}, {0}, {4}}, {{8947848, 4821759}, {1}, {1}, {5}},
            {{8882499, 10798574}, {2}, {0}, {6}}, {{8096528, 4821759}, {0}, {1}, {7}},
            {{9145145, 10798574}, {1}, {0}, {8}}, {{8947780, 4821759}, {2}, {1}, {9}},
            {{8620890, 10798574}, {0}, {0}, {10}}, {{8882499, 4821759}, {1}, {1}, {11}},
            {{8618817, 10798574}, {2}, {0}, {12}}};
    int[] menuItems;
    boolean menuLocked;
    int menuSelection;
    Image[] menuImages;
    Image fgImage;
    int[] decodeTiles;
    boolean dimmed;
    int msgTimer;
    int msgStartX;
    int msgPosX;
    int dialogWidth;

    // ===== System State =====
    public static GameScreen instance = null;
    CTmidlet midlet;
    Display display;
    volatile boolean closing;
    volatile boolean repaintPending;
    volatile boolean needsRedraw;
    volatile boolean resumePending;
    boolean muted;
    volatile boolean paused;
    int phase;
    Random random;
    int frameCounterMain;
    long nextFrameTime;
    boolean timedOut;
    int vibrateDuration;
    long startTime;
    byte[] saveData;
    int[] keyStates;
    int keysPressed;
    int keysChanged;


    public final void playerUpdate(Player playerInfo, String eventType, Object eventData) {
        // Listener callbacks can arrive after shutdown begins, so events are ignored once closing
        // is set.
        if (GameScreen.instance.closing) return;
        // restart tracks flagged to loop
        if (eventType == "endOfMedia" && currentTrack != -1) {
            // formatFlags holds two ints per track, so track n's loop flag sits at index 2n+1;
            // only a flag of exactly 1 restarts playback.
            if (formatFlags[(currentTrack << 1) + 1] == 1) {
                try {
                    players[currentTrack].start();
                } catch (Exception playerError) {
                }
            }
        }
    }

    final void resetPlayers() {
        currentTrack = soundIndex = -1;
        // Six slots, one per entry in resourcePaths; the loops elsewhere also assume exactly six.
        players = new Player[6];
        instance.cursor = -1;
    }
    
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
      * Any failure leaves the slot null, so later calls must tolerate a missing player; playTrack
      * retries creation each time.
      */
     final void createPlayer(int i) {
        try {
            // The mime type comes from the even slot of formatFlags, so every track index needs
            // both of its two entries present.
            players[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream(resourcePaths[i]),
                                                        mimeTypes[formatFlags[ i << 1 ]] );
            players[i].addPlayerListener(this);
            players[i].realize();
        } catch (Exception e) {
        }
    }
    /** Stop current track */
    final void stopTrack(boolean sleep) {
        if (currentTrack == -1) return;
        
        closePlayer(currentTrack);
        // The stopped track is kept in soundIndex so playTrack can recreate its player afterwards.
        soundIndex = currentTrack;
        currentTrack = -1;

        if (sleep) {
            try {
                Thread.sleep(1);
            } catch (Exception sleepError) {
            }
        }
    }
    
    final void stopAll() {
        for (int i = 0; i < 6; i++) {
            closePlayer(i);
        }
        try {
            Thread.sleep(1);
        } catch (Exception e) {
            
        }
        instance.cursor = -1;
    }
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
   
    final void playTrack(int trackIndex, int mode) {
        if (players[trackIndex] == null) {
            createPlayer(trackIndex);
        }
        
        // Mode 2 only prefetches and marks the track current without starting it, so a following
        // start has less delay.
        if (mode == 2) {  // Preload mode
            // soundIndex remembers the last stopped track; its player was closed, so it is rebuilt
            // to keep it ready for a quick restart.
            if (soundIndex != -1 && players[soundIndex] == null) {
                createPlayer(soundIndex);
            }
            
            try {
                players[trackIndex].prefetch();
                currentTrack = trackIndex;
            } catch (Exception prefetchError) {
            }
            
            return;
        }
        
        try {
            if (currentTrack != trackIndex) {
                stopTrack(false);
            }
            try {
                // State 400 is Player.STARTED; a running player is stopped and rewound before
                // start so playback begins again instead of continuing.
                if (players[trackIndex].getState() == 400) {
                    players[trackIndex].stop();
                    System.gc();
                    players[trackIndex].setMediaTime((long) -1);
                }
            } catch (Exception stopError) {
            }
            players[trackIndex].start();
            try {
                ((VolumeControl) ((Controllable) players[trackIndex]).getControl("VolumeControl")).setLevel(100);
            } catch (Exception volumeError) {
            }
            
            if (soundIndex != -1 && players[soundIndex] == null) {
                createPlayer(soundIndex);
            }
            
            // currentTrack is set only after start succeeds; on any exception the previous value
            // stays, which may already be -1 from stopTrack.
            currentTrack = trackIndex;
        } catch (Exception e) {
            
        }
    }
    final void checkPendingPlay() {
        // A cursor value of 1 marks a queued request; it is cleared before playing so each request
        // plays once.
        if (instance.cursor == 1) {
            instance.cursor = -1;
            playTrack(instance.nextMode, 1);
        }
    }
    final void cancelPending() {
        instance.stopTrack(true);
        cursor = -1;
    }
    final void queuePlay(int trackIndex) {
        // Nothing is queued when saveData[0] is zero or the game is paused; the request is only
        // recorded here and started later by checkPendingPlay.
        if (trackIndex == -1 || instance.saveData[0] == 0 || paused) return;
        cursor = 1;
        nextMode = trackIndex;
    }
    final void  playNow(int trackIndex) {
        if (trackIndex == -1 || instance.saveData[0] == 0) return;
        instance.playTrack(trackIndex, 2);
    }
    final void loadDataTable() { sineTable = readIntTable(0); }
    final void unloadDataTable() { sineTable = null; }
    final int absInt(int v) { return (v < 0) ? -v : v; }
    final long absLong(long v) { if (v < 0) return -v; else return v; }

    final DataInputStream addResource(String s, int number ) {
        try {
            GameScreen obj = this;
            String s2 = new String(s);
            DataInputStream datainputstream	= new DataInputStream( obj.getClass().getResourceAsStream( s2 ));
            skipStream( datainputstream, number );
            return datainputstream;
        } catch (Exception resourceError) {
            return null;
        }
    }
    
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

    final short readShortSafe( DataInputStream s ) {
        try {
            return s.readShort();
        } catch (Exception ep) {
            // -1 is returned on end of stream or error; callers using it as a length or count get
            // a negative value, and array creation then throws.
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

    final void readBytesSafe( DataInputStream s , byte[] arr ) {
        try {
            s.readFully(arr);
        } catch (Exception ep) {

        }
    }

    final void readShortArray( DataInputStream s , short[] arr ) {
        byte[] temp = new byte[arr.length<<1];
        // A short read leaves the rest of temp zero, so missing data shows up as zeros and not as
        // an exception.
        readBytesSafe( s, temp);
        for (int i=0;i<arr.length;i++)
            arr[i] = (short) ( ( (0xff&temp[i<<1])<<8 ) + (0xff&temp[(i<<1)+1]) );
    }

    final void readIntArray( DataInputStream s , int[] arr ) {
        byte[] temp = new byte[arr.length<<2];
        readBytesSafe( s, temp);
        for (int i=0;i<arr.length;i++)
            arr[i] = ( (0xff&temp[i<<2])<<24 ) + ( (0xff&temp[(i<<2)+1])<<16 ) + ( (0xff&temp[(i<<2)+2])<<8 ) + (0xff&temp[(i<<2)+3]);
    }

    final int[] readIntTable(int pos) {
        // The table data starts 3696 bytes into the resource.
        DataInputStream stBasemap = addResource("/25",3696);
        // entry offset table, then jump to the entry
        skipStream( stBasemap, pos*2 );
        // The entry's two-byte offset is counted from the start of the offset table, and two bytes
        // of it have already been read, hence the minus 2; for example pos 3 at offset 40 skips 6,
        // reads the offset, then skips 38 more.
        skipStream( stBasemap, (readShortSafe( stBasemap )&0xffff) - 2 );
        int[] table = new int[readShortSafe( stBasemap )];
        readIntArray( stBasemap , table );
        closeStream( stBasemap );
        return table;
    }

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

    final Image loadImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception ep) {
            return null;
        }
    }



    final void loadStringTable(String s , int number) {
        DataInputStream datainputstream = addResource(s, number);
        stringCount = readShortSafe( datainputstream );
        stringOffsets = new int[ stringCount + 1 ];
        soundPath = new String( );
        int i;
        int num = 0;
        for ( i = 0; i < stringCount; i++) {
            short len;
            // Each stored length counts a trailing byte that is read and dropped below, so the
            // kept length is one less; a stored length of 0 gives a negative size and throws.
            byte[] temp = new byte[ len = (short)( readShortSafe( datainputstream ) -1 ) ];
            readBytesSafe( datainputstream, temp );
            readByteSafe( datainputstream );
            char[] temp2 = new char[ len ];
            for ( int j = 0; j < len; j++ ) {
                temp2[j] = (char) temp[j];
                // Bytes are widened as single 8-bit characters, so values from 0x80 upward become
                // characters 128 to 255 instead of negative codes.
                temp2[j] &= 0xff;
            }
            String temp3 = new String( temp2 );
            // All strings are joined into one pool, and stringOffsets marks where each starts; for
            // lengths 3 and 5 the offsets are 0, 3, 8.
            soundPath = new StringBuffer( ).append(soundPath).append(temp3).toString();
            stringOffsets[i] = num;
            num += len;
        }
        // A closing sentinel offset lets getString take any entry as the range from offset i to
        // offset i+1.
        stringOffsets[ i ] = num;
        closeStream( datainputstream );
    }

    final String getString(int poolIdx) {
        // Indices above 11 are shifted by saveData[3], so the table holds several parallel string
        // blocks past the first twelve; the caller must keep the shifted index plus one within
        // stringCount.
        if (poolIdx > 11) poolIdx += instance.saveData[3];
        return soundPath.substring(stringOffsets[poolIdx], stringOffsets[poolIdx + 1]);
    }

    final boolean loadRecord(String recordStoreName, byte[] buf) {
        boolean flag = false;

        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                // When the store is empty it is left open without being closed; false means
                // nothing was saved yet.
                return false;
            }
            // Only record 1 is used; buf must be large enough for it or getRecord throws and false
            // is returned.
            recordstore.getRecord(1, buf, 0);
            recordstore.closeRecordStore();
            flag = true;
        } catch (Exception recordError) {
        }
        return flag;
    }
    final void saveRecord(String recordStoreName, byte[] buf, int len) {
        try {
            RecordStore recordstore;
            // The first save adds record 1 and later saves overwrite it, so the store holds a
            // single record.
            if ((recordstore = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                recordstore.addRecord(buf, 0, len);
            } else {
                recordstore.setRecord(1, buf, 0, len);
            }
            recordstore.closeRecordStore();
        } catch (Exception recordError) {
        }
    }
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
            // 32768 is the starting weight for every slot.
            slotWeights[i] = 32768;
        }
        System.gc();
    }
    final void releaseResources() {
        resetValueStacks();
        resetResources();
        tileTypes = null;
        if (images!=null) {
            for(int i=0;i<images.length;i++)
                images[i]=null;
        }
        images = null;
        frameData = null;
        spriteFrames = null;
        frameFlags = null;
        frameLimits = null;
        frameStart = null;
        cellFlags = null;
        animIndex = null;
        cellTile = null;
        cellPalette = null;
        cellX = null;
        cellY = null;
        drawCommands = null;
        // speeds is reallocated to ten slots, which bounds fadeTimer2, the number of sections
        // registered afterwards.
        speeds = new int[10];

        System.gc();
    }

    final void loadFileHeaders() {
        for (int i=0;i<imagePaths.length;i++) {
            DataInputStream dis = addResource(imagePaths[i],0);
            byte[] buf = new byte[32];
            readBytesSafe(dis, buf);
            closeStream(dis);

            // The byte count comes from the fixed dataSizes table and not from the file, so both
            // must be changed together when a file changes.
            fileSizes[i] = dataSizes[i];

            // Header fields are big-endian shorts read at fixed byte positions of the first 32
            // bytes.
            frameWidths[i] = (short)((buf[6] & 0xFF) << 8 | (buf[7] & 0xFF));
            frameHeights[i] = (short)((buf[8] & 0xFF) << 8 | (buf[9] & 0xFF));
            frameOffsetsX[i] = (short)((buf[10] & 0xFF) << 8 | (buf[11] & 0xFF));
            frameOffsetsY[i] = (short)((buf[12] & 0xFF) << 8 | (buf[13] & 0xFF));

            frameCount[i] = (short)((buf[20] & 0xFF) << 8 | (buf[21] & 0xFF));
        }
    }

   
    final int registerSection(String s) {
        // packs the frame base (low 12 bits), the section number (bits 12-15) and the tile base (high 16 bits)
        int Y=anchorY<<0,X=anchorX<<16,F=fadeTimer2<<12,t=Y&0xfff|X&0xffff0000|F&0xf000,i=0;
        
        // If no path matches, i ends at imagePaths.length and the lookups below throw, so s must
        // be one of imagePaths.
        for (;i<imagePaths.length && imagePaths[i].compareTo(s) !=0;i++);
        
        anchorY += frameHeights[i];
        frameTick += frameOffsetsX[i];
        anchorX += frameWidths[i];
        cursorPos += frameOffsetsY[i];
        // registerSection must be called for every section before buildSections, which sizes its
        // arrays from these running totals.
        speeds[fadeTimer2] = frameWidths[i];

        sectionIndex[fadeTimer2++] = i;
        return t;
    }
    final void buildSections() {

        int rIndex=0,fI=0;
        short spriteIndex=0;
        System.gc();
        frameFlags  = new int[anchorY];
        frameLimits = new short[anchorY];
        frameStart = new short[anchorY];
        animIndex     = new short[frameTick];
        cellFlags        = new short[frameTick];
        cellTile    = new short[anchorX];
        cellPalette = new short[anchorX];
        cellX         = new short[anchorX];
        cellY         = new short[anchorX];
        tileTypes      = new byte[anchorX];
        spriteFrames      = new short[anchorX][];
        images              = new Image[anchorX];
        drawCommands      = new short[cursorPos<<2];
        imageCount = 0;
        for(int i=0;i<fadeTimer2;i++) {
            DataInputStream resource_stream = addResource(imagePaths[sectionIndex[i]],0);
            byte input_buffer[] = new byte[ fileSizes[sectionIndex[i]] ];
            readBytesSafe(resource_stream, input_buffer);
            // header: tile type, tile count and frame count; section data starts at byte 20
            int pos = 4,
            t_count = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff),
            t_num = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff),
            f_count = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
            pos = 20;

            int v=0, ii=0, j=0, k=0;
            short tempspindex=spriteIndex;


            for (int ss=0;ss<t_num;ss++) {
                ii = ( (input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                if ( (ii&0x4000)==0x4000) {
                    // reuse an earlier tile of this section
                    int t = (short)((short)(0xbfff&ii) + tempspindex);
                    cellTile[spriteIndex] = cellTile[t];
                    cellPalette[spriteIndex] = cellPalette[t];
                    cellX[spriteIndex] = cellX[t];
                    cellY[spriteIndex] = cellY[t];
                    spriteFrames[spriteIndex] = spriteFrames[t];
                } else {
                    int t =  ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                    cellTile[spriteIndex] = (short)( (t&0xff00)>>8 );
                    cellPalette[spriteIndex] = (short)( t&0x00ff );
                    cellX[spriteIndex] = (short)( ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff) );
                    cellY[spriteIndex] = (short)( ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff) );
                    // Here ii is the frame count for a new tile; it is only a count when bit 14 is
                    // clear.
                    spriteFrames[spriteIndex] = new short[ii];
                    for (int ll=0;ll<ii;ll++) {
                        t =  ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                        spriteFrames[spriteIndex][ll] = (short)( t );
                    }
                }
                tileTypes[spriteIndex] = (byte)(t_count&0xff);
                spriteIndex++;
            }
            
            for (int i2=0;i2<f_count;i2++) {
                v = ((input_buffer[pos++]&0xff)<<8) + (input_buffer[pos++]&0xff);
                j = (v&0xff00)>>8;
                k = v&0xf;
                frameFlags[rIndex] = 0;
                if (k==1) frameFlags[rIndex] |= 1;
                frameStart[rIndex] = (short)(fI&0xffff);
                // frameLimits holds the last cell index inclusive; a count of 0 makes it one less
                // than the start.
                frameLimits[rIndex] = (short)( frameStart[rIndex] +j-1 &0xffff );
                for (int i3=0;i3<j;i3++) {
                    int p=0;
                    v = ( (input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                    // At most 15 commands per cell, each using four shorts of drawCommands.
                    k = (v&0xf000)>>12; //cellcount
                    cellFlags[fI] = (short)( (v&0xf)<<8 );
                    // The low 12 bits give the first draw command slot and the top 4 bits the
                    // command count, so imageCount must stay below 4096.
                    animIndex[fI] = (short)( imageCount&0xfff | (k&0xf)<<12 );
                    for (int i4=0;i4<k;i4++) {
                        drawCommands[imageCount+0] = (short) (((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff));
                        drawCommands[imageCount+1] = (short) (((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff));
                        p = ((input_buffer[pos++]&0xff)<<8)+(input_buffer[pos++]&0xff);
                        // Tile references in commands are section-relative, so the section's first
                        // tile index is added to get a global index.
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
        // Each section's file is read whole into memory in turn; registered totals must match file
        // contents or the arrays overflow.
        resetValueStacks();
    }

}
