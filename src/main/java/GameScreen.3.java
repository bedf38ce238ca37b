import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn implements Runnable, PlayerListener
{
    String[] audioTypes = { "audio/amr", "audio/wav", "audio/midi" };
    int[] loopModes = { 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 1 };
    String[] resourcePaths = { "/26", "/12", "/22", "/24", "/23", "/9" };
    int soundIndex;
    int[] noteTimers;
    String soundPath;
    int nextMode;
    int[] frameLengths;
    int[] envelopeLevels;
    int[] tileOffsets;
    short[] frameLimits;
    short[] frameStart;
    short[] animIndex;
    short[] cellTile;
    short[] drawCommands;
    byte[] cellLayers;
    short[][] cellPoints;
    int spriteCount;
    int cellCount;
    int[] rankings;
    int timerA;
    byte[] bestScores;
    Image footerImage;
    Image bgImage;
    Image fgImage;
    int dialogX;
    int dialogY;
    int active;
    int[] carState;
    int lastControl;
    int controlHigh;
    int flashTimer;
    int flashMode;
    boolean flashOn;
    int cursorX;
    int cursorY;
    int accel;
    int frame;
    int gain;
    int focusCar;
    int pendingRight;
    int lapCounter;
    int countdownTicks;
    int roadRow;
    int bonusId;
    int[] segmentTable;
    int segmentCount;
    int laneCursor;
    int[] laneBuffer;
    int bestLapSlot;
    boolean fireHeld;
    int[] drawnValues;
    boolean finished;
    int dirtyFlags;
    int lastIndex;
    int[] pathPoints;
    int[] leftBoundary;
    int leftCursor;
    int leftLength;
    int leftIndex;
    int[] rightBoundary;
    int rightCursor;
    int rightLength;
    int rightIndex;
    int crashTimer;
    int crashCount;
    int leftReadPos;
    int bonus;
    int[] activeChannels;
    int activeCount;
    int[] hitTable;
    int ammo;
    int reloadTime;
    int horizonY;
    Image carImage;
    Image cloudImage;
    Image arrowImage;
    boolean dialogVisible;
    int bulletCount;
    int viewHeight;
    int enemyCount;
    int[] enemyIds;
    int enemyX;
    int enemyY;
    int damageLevel;
    int cloudY;
    int accum;
    int cameraOffset;
    int viewBottom;
    boolean looping;
    boolean loseFlag;
    boolean pauseFlag;
    int lineX;
    int lineY;
    int lastDamage;
    int horizonOffset;
    int coinCount;
    int cameraX;
    int cameraY;
    int exitX;
    int exitY;
    int gearRatio;
    int frictionLevel;
    int checkpoint;
    int prevSample;
    int curSample;
    int curveLevel;
    int curveRate;
    int[][] cosTable;
    int[][] controlBuffer;
    int[] gearTable;
    int[] sineTable;
    int[] curveTable;
    int[][] mapCollide;
    int waveIndex;
    int[][] mapLayers;
    byte[] leftEdgeMap;
    byte[] decodedBytes;
    int[] timerValues;
    int[] offsetValues;
    int font;
    int colCount;
    int drawState;
    int colStep;
    int introLength;
    int introProgress;
    int[] clock;
    int[] altScoreDigits;
    int[] bestSector;
    int bestTime;
    int lastTime;
    int elapsed;
    String message;
    String messagePrefix;
    int bufferLength;
    int playerSegment;
    short phaseMode;
    int completedLaps;
    Image backdrop;
    byte mapDepth;
    boolean fadeIn;
    boolean fadeOut;
    boolean overlayVisible;
    boolean raceStarted;
    boolean suspended;
    boolean isBusy = false;
    int beatPhase;
    String labelStart;
    String labelPause;
    String dialogTitle;
    int labelStartX;
    int labelPauseX;
    int dialogTitleWidth;
    int[] charWidths = { 17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8 };
    public static GameScreen instance = null;
    Random random;
    byte[] settings;


    final void initRace()
    {
        phaseMode = 0;
        clock = new int[5];
        altScoreDigits = new int[5];
        bestSector = new int[5];
        bestTime = Integer.MAX_VALUE;

        // The stored setting is 1-based; playerSegment is a 0-based grid slot, so a stored 0 gives
        // -1 and no grid slot matches the player in the loop below.
        playerSegment = instance.settings[4] - 1;

        elapsed = 0;
        bufferLength = 0;
        completedLaps = 0;
        raceStarted = false;
        suspended = false;
        mapDepth = 0;
        beatPhase = 0;
        waveIndex = 0;
        drawState = 1;
        coinCount = instance.settings[79];

        loadDataTable();
        curveTable = readIntTable(3);
        initSlots(0, 14400);
        releaseResources();

        timerValues = new int[11];
        offsetValues = new int[11];
        font = loadFont("/4");
        colCount = registerSpan("/15", 960);
        setLevel(coinCount);
        backdrop = loadImage("/13");

        rankings = new int[16];
        bestScores = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            bestScores[i] = settings[45 + i];
        }

        // Assembles a little-endian 32-bit value from four settings bytes starting at 5 +
        // coinCount * 4, so each coinCount owns a 4-byte slot; bytes {0x10,0x27,0,0} give 10000.
        // Masking with 0xFF stops sign extension of negative bytes.
        timerA = (0xFF & ((int) settings[5 + coinCount * 4 + 0])) + ((0xFF & ((int) settings[5 + coinCount * 4 + 1])) << 8) + ((0xFF & ((int) settings[5 + coinCount * 4 + 2])) << 16) + ((0xFF & ((int) settings[5 + coinCount * 4 + 3])) << 24);

        fgImage = loadImage("/2");
        footerImage = loadImage("/0");
        bgImage = loadImage("/1");

        // dialogX is the combined footer and background heights; viewHeight below takes it away
        // from a 320-pixel screen height.
        dialogX = footerImage.getHeight() + bgImage.getHeight();
        dialogY = fgImage.getHeight();


        carState = new int[144];
        carState[141] = 0;
        carState[142] = 0;
        carState[139] = 0;
        carState[140] = 0;

        cursorX = instance.settings[84];
        // gain and frame shrink as settings[85] grows: setting 2 gives gain 236 and frame 232, out
        // of a 256 base.
        gain = 256 - instance.settings[85] * 10;
        frame = 256 - instance.settings[85] * 12;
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
        lastControl = -1;
        controlHigh = -1;
        flashTimer = 0;
        flashMode = 0;
        flashOn = false;

        active = 0;
        roadRow = 0;
        lapCounter = 0;
        countdownTicks = 0;
        focusCar = -1;
        pendingRight = -1;
        bonusId = -1;
        segmentCount = 0;
        int curSeg = 0;
        int fromPos = 0;
        int toPos;
        int prevGradeBits;
        // Bits 0xF00000 hold the road type and bits 0xFF the width; a new segment starts whenever
        // either changes. Map records are three ints long, and a type of 3 ends the track, so the
        // map must contain a terminating record or these loops run past the array.
        int curGradeBits = (prevGradeBits = (mapLayers[0][0 + 0] & 0xf000ff));
        int totalLen = 0;

        // count the track segments and the total track length
        for (toPos = 0; ((((mapLayers[0][toPos + 0]) & 0xF00000) >> 20) != 3); toPos += 3)
        {
            curGradeBits = ((mapLayers[0][toPos + 0]) & 0xf000ff);
            if (prevGradeBits != curGradeBits)
                segmentCount++;

            prevGradeBits = curGradeBits;
            // Length field (bits 8..19) of each record, summed in whole units; totalLen below
            // keeps the same sum scaled by 256 to match car positions.
            bufferLength += (((mapLayers[0][toPos + 0]) & 0xFFF00) >> 8);
        }
        // Counts the final segment, which is never closed by a change inside the loop.
        segmentCount++;
        segmentTable = new int[segmentCount * 4];

        curGradeBits = (prevGradeBits = (mapLayers[0][0 + 0] & 0xf000ff));

        for (int i = 0; ((((mapLayers[0][i + 0]) & 0xF00000) >> 20) != 3); i += 3)
        {
            curGradeBits = ((mapLayers[0][i + 0]) & 0xf000ff);
            if (prevGradeBits != curGradeBits)
            {
                segmentTable[curSeg * 4 + 0] = mapLayers[0][fromPos + 0];
                // Upper 16 bits of the second and third record words, taken from the last record
                // of the segment; the arithmetic shift keeps them signed.
                segmentTable[curSeg * 4 + 2] = (mapLayers[0][fromPos + 1] & (~0xFFFF)) >> 16;
                segmentTable[curSeg * 4 + 3] = (mapLayers[0][fromPos + 2] & (~0xFFFF)) >> 16;
                // Stores the cumulative length up to the end of the segment just closed; updateCar
                // moves a car to the next segment once its position reaches this value.
                segmentTable[curSeg * 4 + 1] = totalLen;
                curSeg++;
            }

            totalLen += (((mapLayers[0][i + 0]) & 0xFFF00) >> 8) << 8;
            fromPos = i;
            prevGradeBits = curGradeBits;
        }
        segmentTable[curSeg * 4 + 0] = mapLayers[0][fromPos + 0];
        segmentTable[curSeg * 4 + 2] = (mapLayers[0][fromPos + 1] & (~0xFFFF)) >> 16;
        segmentTable[curSeg * 4 + 3] = (mapLayers[0][fromPos + 2] & (~0xFFFF)) >> 16;
        segmentTable[curSeg * 4 + 1] = totalLen;

        int startTrack = 225792;
        int cdir = 0;

        carState[132] = 0;
        carState[133] = 0;
        carState[134] = 0;
        carState[135] = 0;

        carState[132] = 0;
        if (instance.settings[78] == 0 || instance.settings[78] == 3)
        {
            for (int i = 0; i < 126; i++)
                carState[i] = -1;

            // Without a field of opponents, every car slot but the player's is marked -1 and the
            // player starts at lateral -65536, 32256 along the track.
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
                        // The threshold falls by 48 for each later x, so later positions are
                        // swapped more often; the remainder of nextInt can be negative, so absInt
                        // keeps rnd in 0..255.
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
                // When the loop reaches the player's grid index, the state is written to slot 7
                // (offset 126, the player's block). After that, track = -1 shifts later indices
                // back one, so the opponents fill slots 0..6 with no gap.
                if (x == playerSegment)
                {
                    xEC = x;
                    x = 7;
                }

                carState[(x + track) * 18 + 3] = startTrack;
                carState[(x + track) * 18 + 2] = startTrack;
                carState[(x + track) * 18 + 7] = random.nextInt() & 15;
                carState[(x + track) * 18 + 8] = 0;
                carState[(x + track) * 18 + 9] = 0;
                // Cars alternate left and right lanes, and each grid row sits 32256 (126 * 256)
                // behind the one before it.
                carState[(x + track) * 18 + 0] = cdir != 0 ? 65536 : -65536;
                cdir = cdir == 0 ? 1 : 0;

                startTrack -= 32256;
                if (playerSegment == xEC)
                {
                    carState[(x + track) * 18 + 6] = 0;
                } else
                {
                    if (instance.settings[78] == 2)
                    {
                        j = 1;
                        // In settings[78] mode 2 the opponent id is the index of this grid
                        // position in the stored order, and each hit is set to 127 so it cannot
                        // match again. If nothing matches, the search stops at 7.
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
                        carState[(x + track) * 18 + 6] = rids[rn];
                        rn++;
                    }
                }

                if (playerSegment == xEC)
                {
                    x = xEC;
                    xEC = -1;
                    track = -1;
                }
            }

        }
        horizonY = (carState[128] + 128) >> 8;

        drawnValues = new int[13];

        finished = true;
        for (int i = 0; i < drawnValues.length; i++)
            drawnValues[i] = -1;

        lastIndex = Integer.MAX_VALUE;

        cosTable = new int[505][3];
        controlBuffer = new int[505][3];
        mapCollide = new int[48][2];
        viewHeight = 320 - dialogX;
        viewBottom = 273;
        sineTable = readIntTable(1);
        gearTable = readIntTable(2);
        cameraY = 0;

        dialogVisible = false;

        bulletCount = 0;
        loseFlag = false;
        pauseFlag = false;

        exitX = 0;
        exitY = 0;
        lineY = -1;
        gearRatio = 0;
        frictionLevel = 0;
        checkpoint = 0;
        prevSample = 0;
        curSample = 0;
        curveLevel = 0;
        curveRate = 0;
        looping = true;

        cameraX = 0;
        cameraOffset = 0;
        damageLevel = 0;

        cloudY = 0;
        enemyX = 0;
        enemyY = 0;
        accum = 0;

        enemyIds = new int[2];
        for (int i = 0; i < 2; i++)
            enemyIds[i] = i * 50;
        enemyCount = 266;

        lineX = 504;
        lastDamage = damageLevel;
        horizonOffset = carState[128] >> 8;

        ammo = frameLimits[(timerValues[1] & 4095) + 8] - frameStart[(timerValues[1] & 4095) + 8] + 2;
        reloadTime = frameLimits[(timerValues[0] & 4095) + 4] - frameStart[(timerValues[0] & 4095) + 4] + 1;
        short[] digitsA = new short[13];
        short[] digitsB = new short[15];

        int numB = 0;
        for (int digit = 9; digit >= 0; digit--)
        {
            int frameIndex;
            if (digit < 2)
            {
                frameIndex = frameStart[((timerValues[1] & 4095) >> 0) + charWidths[digit << 3]];
                if (charWidths[digit << 3] == 8)
                    frameIndex += digit - 1;
            } else
                frameIndex = frameStart[((timerValues[1] & 4095) >> 0) + 8] + digit - 1;

            int cmdIndex = (animIndex[(frameIndex)] & 4095);
            short spriteId = drawCommands[cmdIndex + 2];
            short tileId = cellTile[spriteId];
            digitsB[numB++] = tileId;
        }

        int numA = 0;
        for (int k = 7; k >= 0; k--)
        {
            int frameIndex = frameStart[((timerValues[0] & 4095) >> 0) + 4] + k;

            int cmdIndex = (animIndex[(frameIndex)] & 4095);
            short spriteId = drawCommands[cmdIndex + 2];
            short tileId = cellTile[spriteId];
            digitsA[numA++] = tileId;
        }

        // Scales digit tile positions into the 408-wide gear table range; the loop below walks 48
        // steps backward and records which step crosses each threshold.
        int i = (digitsB[9] << 8) / 408;
        int a1 = 0;
        int d = 0;
        int t = 0;
        int p1t = 0;
        int z = 47;
        decodedBytes = new byte[15];
        int ei = (digitsA[7] << 8) / 408;
        leftEdgeMap = new byte[13];
        int i1t = 0;

        for (int q = 0; q < leftEdgeMap.length; q++)
            leftEdgeMap[q] = 0;

        for (int q = 0; q < decodedBytes.length; q++)
            decodedBytes[q] = 0;

        while (z >= 0)
        {
            final int r = 408 * gearTable[(a1 + 128) >> 8];
            int ti = (((r * i) + 32768) >> 16);
            if (digitsB[t] < ti)
            {
                t++;
                decodedBytes[p1t++] = (byte) (z + 4);
            }
            int ii = (((r * ei) + 32768) >> 16);

            if (digitsA[d] < ii)
            {
                d++;
                leftEdgeMap[i1t++] = (byte) z;
            }
            a1 += 266;
            z--;
        }

        pathPoints = new int[300];
        for (int q = 0; q < pathPoints.length; q++)
            pathPoints[q] = -1;
        leftBoundary = hitBoxes[0];
        leftIndex = 0;
        leftCursor = 0;
        leftLength = leftBoundary[2];
        rightBoundary = hitBoxes[0];
        rightIndex = 0;
        rightCursor = 0;
        rightLength = rightBoundary[2];
        crashTimer = 0;
        crashCount = 0;
        leftReadPos = 0;

        bonus = 0;
        fireHeld = false;
        bestLapSlot = 0;
        laneCursor = 0;
        laneBuffer = new int[40];
        activeCount = 0;
        hitTable = new int[14];
        activeChannels = new int[28];
        fadeOut = false;
        overlayVisible = false;
        // runStep must run after every table above is built, because it reads carState and the
        // boundary arrays.
        this.runStep();

        drawState = 0;
        colStep = frameStart[((timerValues[0] & 4095) >> 0) + 11];
        introLength = frameLimits[(timerValues[0] & 4095) + 11] - frameStart[(timerValues[0] & 4095) + 11] + 1;
        introProgress = -1;

        playNow(2);
        labelStart = getString(123);
        labelPause = getString(126);
        dialogTitle = getString(69);
        labelStartX = getTextWidth(labelStart, 1, font, 7);
        labelPauseX = getTextWidth(labelPause, 1, font, 7);
        this.dialogTitleWidth = getTextWidth(dialogTitle, 1, font, 7);

        dirtyFlags = 3;
        // Resets the slots again after loading so the first frame starts clean; System.gc frees
        // the temporary tables from the setup.
        initSlots(0, 14400);
        System.gc();
    }

    final void releaseRace()
    {
        raceStarted = false;
        // The delay runs before the data is unloaded, which lets pending work finish.
        delayAction(2000);
        unloadDataTable();
        initSlots(0, 14400);

        releaseResources();

        timerValues = null;
        offsetValues = null;
        backdrop = null;

        footerImage = null;
        bgImage = null;
        fgImage = null;

        carState = null;
        drawnValues = null;
        pathPoints = null;

        carImage = null;
        cloudImage = null;
        arrowImage = null;

        cosTable = (int[][]) null;
        controlBuffer = (int[][]) null;
        sineTable = null;

        gearTable = null;
        enemyIds = null;

        dialogTitle = null;

        labelPause = null;
        labelStart = null;


        System.gc();
    }

    final void updateCar(int iCar, int keys)
    {
        int n;

        int dx, collDelta, width, roadStatus, asphalt, z,
            spC, patch;

        // Left and right pressed together cancel out and count as no steering.
        if ((keys & 12) == 12)
            keys &= ~12;

        // Keeps the previous lateral and track positions, used to rebuild a pre-wrap position at
        // the lap line.
        carState[iCar + 4] = carState[iCar + 0];
        carState[iCar + 5] = carState[iCar + 2];

        int roadType = (segmentTable[carState[iCar + 9] * 4 + 0] & 0xF00000) >> 20;
        asphalt = 38;
        if (roadType != 2)
        {
            asphalt = (segmentTable[carState[iCar + 9] * 4 + 0] & 255) - 38;
            if (asphalt < 38)
                asphalt = 38;
        }

        int t3 = 256,
            t4 = 256;

        if (cursorX == 0)
        {
            t3 = 254;
            t4 = 272;
        }

        if ((keys & 18) == 0)
        {
            // With no brake keys held, speed closes a quarter of the gap to the 1232 * 256 cap
            // each tick; braking takes away a fixed 6160. The result is clamped to 88309..315392.
            patch = (256 * 1232 - carState[iCar + 16]) * 4 >> 8;
            spC = patch * t4 >> 8;

            carState[iCar + 16] += spC;
        } else
            carState[iCar + 16] -= 6160;

        if (carState[iCar + 16] > 256 * 1232)
            carState[iCar + 16] = 256 * 1232;
        if (carState[iCar + 16] < 88309)
            carState[iCar + 16] = 88309;

        carState[iCar + 15] = (carState[iCar + 16] * t3 >> 8) * frame >> 8;

        width = asphalt - 38;
        if (width < 0)
            width = 0;

        // On sloped road types (0 and 1) speed is scaled down or up by the slope factor n out of
        // 256; type 2 is flat.
        n = 256 * (carState[126] * width >> 16) >> 8;
        roadStatus = carState[iCar + 16];
        if (roadType == 0)
            roadStatus = roadStatus * (256 - n) >> 8;
        if (roadType == 1)
            roadStatus = roadStatus * (256 + n) >> 8;

        dx = (n = (roadStatus << 11) >> 16) * (384 - ((n << 10) >> 16)) >> 8;
        // Clears the low 8 bits so the forward step is a whole number of 1/256 units.
        dx = dx & ~255;

        carState[iCar + 2] += dx;
        carState[iCar + 3] += dx;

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
            // Steering in the opposite direction first takes away an extra 192 for a faster
            // reversal, and the result is clamped to ±1024.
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

        if (carState[iCar + 16] > 29568)
        {
            n = carState[iCar + 16] - 88309;
            if (n < 0)
                n = 0;
            // Steering authority falls as speed rises above 88309 and is capped at 320, so at top
            // speed turning is weakest but never reversed.
            n = (n * ((208 * asphalt) >> 8)) >> 16;

            if (n > 320)
                n = 320;
            n = 3072 * (320 - n) >> 8;

            if (carState[iCar + 13] < 0)
                carState[iCar + 0] -= (-carState[iCar + 13]) * n >> 8;

            if (carState[iCar + 13] > 0)
                carState[iCar + 0] += carState[iCar + 13] * n >> 8;
        }

        if (carState[iCar + 14] > 0)
        {
            carState[iCar + 0] += carState[iCar + 14];
            // Side impulse decays to 160/256 of itself each tick, and the sign is kept for
            // negative values.
            carState[iCar + 14] = carState[iCar + 14] * 160 >> 8;
        }
        if (carState[iCar + 14] < 0)
        {
            carState[iCar + 0] += carState[iCar + 14];
            carState[iCar + 14] = -((-carState[iCar + 14] * 160) >> 8);
        }

        // When a car passes the track length it wraps around and goes back to segment 0. The high
        // bit of slot 7 marks a lap crossing, counted only once the car is past 1088 * 256.
        if (carState[iCar + 2] >= (bufferLength << 8))
        {
            collDelta = carState[iCar + 2] - carState[iCar + 5];
            carState[iCar + 2] -= bufferLength << 8;
            carState[iCar + 5] = carState[iCar + 2] - collDelta;
            carState[iCar + 9] = 0;

            carState[iCar + 7] |= 0x80000000;
        } else if (carState[iCar + 2] >= segmentTable[carState[iCar + 9] * 4 + 1])
            carState[iCar + 9]++;

        if (((carState[iCar + 7] & 0x80000000) == 0x80000000) && carState[iCar + 2] > 256 * 1088)
        {
            carState[iCar + 8]++;

            if (iCar == 126)
            {
                // Clock digits packed into tenths of a second: clock[4] is minutes (600 tenths),
                // clock[3..2] are seconds, clock[1] is tenths; 1'23"4 gives 834.
                n = clock[4] * 600 + ((clock[3] * 10 + clock[2]) * 10 + clock[1]);
                if (carState[iCar + 8] > 1)
                {
                    delayAction(3000);

                    fadeIn = true;
                    width = lastTime - n;
                    if (width < 0)
                    {
                        messagePrefix = "+";
                        width = -width;
                    } else
                        messagePrefix = "-";

                    // Splits the difference in tenths into m'ss"t; 754 gives 01'15"4.
                    int result = width / 600;

                    z = (width / 10) % 60;

                    width = width % 10;
                    message = (new StringBuffer()).append(result < 10 ? "0" : "").append(Integer.toString(result)).append("'").append(z < 10 ? "0" : "").append(Integer.toString(z)).append("\"").append(Integer.toString(width)).toString();
                }
                lastTime = n;

                if (bestTime > n)
                {
                    bestTime = n;
                    for (int i = 0; i < 5; i++)
                        bestSector[i] = clock[i];
                }

                if (instance.settings[78] != 3)
                {
                    // On the final lap the clock is kept for the result screen; on any other lap
                    // it is copied to altScoreDigits and reset.
                    if (carState[iCar + 8] == instance.settings[87]) { }
                    else
                    {
                        for (int i = 0; i < 5; i++)
                        {
                            altScoreDigits[i] = clock[i];
                            clock[i] = 0;
                        }

                        isBusy = true;
                        delayAction(3000);
                    }
                }
            }

            if (instance.settings[78] != 0 && carState[iCar + 8] == instance.settings[87])
            {
                completedLaps++;
                // Finish time in whole units, rounded from the 8.8 fixed-point elapsed value.
                carState[iCar + 17] = (elapsed + 128) >> 8;
                if (iCar == 126)
                {
                    drawState = 3;
                }
            }
            carState[iCar + 7] &= 0x7fffffff;
        }
    }
}
