import com.hellomoto.fullscreen.FullCn;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn
        implements Runnable, PlayerListener {

    String[] mimeTypes = new String[] { "audio/amr", "audio/wav", "audio/midi" };
    int[] formatFlags = { 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 1 };
    int currentFormat;
    int[] cosTable;
    int[] decodedData;
    int[] mapBuffer;
    int[] tileData;
    short[] frameLimits;
    short[] frameStart;
    int offsetX;
    int offsetY;
    int areaWidth;
    int areaHeight;
    int[] carState;
    int lastControl;
    int controlHigh;
    int flashTimer;
    int flashMode;
    boolean raceStarted;
    int bonusId;
    int bonusOffset;
    int[] segmentTable;
    int segmentCount;
    int lastIndex;
    int[] laneBuffer;
    int bestLapSlot;
    boolean gameOver;
    int[] directionTable = { 1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584,
            1, 131588, 0, 163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3,
            278016 };
    boolean fullRedraw;
    int dirtyFlags;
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
    int hitY;
    int delta;
    int[] hitTable;
    int fractionAccum = 0;
    int horizonY;
    boolean fireHeld;
    int bulletCount;
    int damageLevel;
    boolean looping;
    boolean loseFlag;
    boolean pauseFlag;
    int lineX;
    int lineY;
    int lastDamage;
    int horizonOffset;
    int cameraX;
    int cameraY;
    int exitX;
    int exitN;
    int gearRatio;
    int frictionLevel;
    int checkpoint;
    int prevSample;
    int curSample;
    int curveLevel;
    int curveRate;
    int[][] curveBuffer;
    int[][] controlBuffer;
    int[] lineIndexes;
    int mapW;
    int mapH;
    int mapDepth;
    int[][] mapLayers;
    int[] rowOffsets;
    int drawState;
    int[] clock;
    int elapsed;
    int bufferLength;
    short phaseMode;
    boolean dialogVisible;
    int fadeTimer;
    boolean finished;
    boolean initialized;
    int beatPhase;
    int[] charWidths = { 17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8 };
    public static GameScreen instance = null;
    boolean canPlay;
    int frameMs;
    byte[] settings;
    int keyFlags;
    int eventFlags;

    /**
     * Runs one game step and returns 2 only once finished is set, otherwise 0. In state 0 it
     * returns early until canPlay holds, and the first call after that only clears keyFlags and
     * eventFlags, so a key still held from the previous screen does not act on the first frame.
     */
    final byte mediaManagerTick() {
        if (drawState == 0) {
            if (!canPlay) {
                return 0;
            }
            if (!initialized) {
                initialized = true;
                keyFlags = 0;
                eventFlags = 0;
                return 0;
            }
        }
        if (finished) {
            return (byte) 2;
        }
        switch (drawState) {

        case 6:
            if (canPlay) {
                // Only settings[78] values 3 and 1 leave at once. Any other value waits in state 7
                // for a key and the countdown.
                if (instance.settings[78] != 3 && instance.settings[78] != 1) {
                    if ((keyFlags & (0x0000001F | 0x03000000)) != 0) {
                        drawState = 7;
                        startCountdown(3000);
                    }
                    break;
                }
                // record the result and leave
                instance.settings[4] = (byte) (settings[54] + 1);
                finished = true;
                instance.settings[81] = 2;
            }
            break;

        case 7:
            // final text pause, then leave
            instance.settings[4] = (byte) (settings[54] + 1);
            if (canPlay) {
                finished = true;
                instance.settings[81] = 2;
            }
            break;
        case 0:
        case 1:
        case 2:
        case 3:

            // While the pause dialog is open, this block is skipped and control falls to the menu
            // handling below the break.
            if (!dialogVisible) {
                if ((eventFlags & (0x01000000 | 0x02000000)) != 0) {
                    // open the pause menu
                    suspend();
                    break;
                }

                if (drawState != 0) {
                    if (initialized) {
                        updateState();
                        linkTracks();

                        // collision of the player's car with the other cars
                        if (phaseMode == 0 && (instance.settings[11 * 7 + 1] == 1 || instance.settings[11 * 7 + 1] == 2)) {
                            int collideIndex = 0;
                            int trackCenterX = carState[7 * 18 + 0];
                            int carX = carState[7 * 18 + 2];
                            int trackHeading = carState[7 * 18 + 4];
                            int carY = carState[7 * 18 + 5];

                            // This scans the other seven cars (0..6) and stops at the first one
                            // that counts as a hit. Word 2 and word 0 must both be within range. A
                            // large gap in word 4 then gives crash mode 2, and word 5 more than
                            // 7680 beyond the player's gives mode 1.
                            for (int i = 0; i < 126; i += 18) {
                                if (absInt(carState[i + 2] - carX) > 7680) {
                                    continue;
                                }

                                if (absInt(carState[i + 0] - trackCenterX) > 24576) {
                                    continue;
                                }

                                if (absInt(carState[i + 4] - trackHeading) > 24576) {
                                    collideIndex = i;
                                    phaseMode = 2;
                                    break;
                                }

                                if (carState[i + 5] - 7680 > carY) {
                                    collideIndex = i;
                                    phaseMode = 1;
                                    break;
                                }
                            }

                            if (phaseMode != 0) {
                                queuePlay(4);
                                setTimer(300);
                                // the car behind slows down, the one ahead speeds up
                                if (carState[7 * 18 + 3] > carState[collideIndex + 3]) {
                                    carState[7 * 18 + 16] = 98560;
                                    carState[collideIndex + 16] = 78848;
                                } else {
                                    carState[collideIndex + 16] = 98560;
                                    carState[7 * 18 + 16] = 78848;
                                }
                            }
                        }

                        if (drawState > 0) {
                            boolean carHitSide = false;

                            // bonusId of -1 means none is pending. Past ±113920 the value is taken
                            // from frame table row 1, and word 16 is set to 192/256 of word 15
                            // (75%).
                            if (bonusId == -1) {
                                if (carState[7 * 18 + 0] > 113920) {
                                    bonusId = frameStart[(rowOffsets[1] & 0xFFF) + 1];
                                    bonusOffset = 22;
                                    carState[7 * 18 + 16] = carState[7 * 18 + 15] * 192 >> 8;
                                }

                                if (carState[7 * 18 + 0] < -113920) {
                                    bonusId = frameStart[(rowOffsets[1] & 0xFFF) + 1];
                                    bonusOffset = -22;
                                    carState[7 * 18 + 16] = carState[7 * 18 + 15] * 192 >> 8;
                                }
                            }

                            // Past ±144128 the car is pushed back to word 4 and given an opposite
                            // word 14 of ±17920. Word 13 is zeroed and word 16 is set to 59136.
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
                                setTimer(300);
                            }
                        }

                        if (drawState != 3) {
                            // segment passing check
                            int segIdx = carState[7 * 18 + 9];
                            int tileLength = segmentTable[segIdx * 4 + 1];
                            // segmentTable has four ints per segment, with word 1 as its end
                            // position. When the car is within 129024 of that end, the next
                            // segment (wrapping) is checked early.
                            if (carState[7 * 18 + 2] + 129024 >= segmentTable[segIdx * 4 + 1]) {
                                segIdx++;
                                if (segIdx >= segmentCount) {
                                    segIdx -= segmentCount;
                                }
                            }

                            int curCmd = segmentTable[segIdx * 4 + 0] & 0x00F000FF;

                            // This is decoded only when the masked command changes, so each
                            // segment's sign is set up once and not on every frame.
                            if (lastControl != curCmd) {
                                lastControl = curCmd;

                                // Pick up current segment params
                                int nextCmd = (curCmd & 0x00F00000) >> 20;
                                int platId = curCmd & 0x000000FF;
                                int nextX = segmentTable[segIdx * 4 + 1];

                                segIdx++;
                                if (segIdx >= segmentCount) {
                                    segIdx -= segmentCount;
                                }

                                int nextCmd_1 = (segmentTable[segIdx * 4 + 0] & 0x00F00000) >> 20;
                                int platId_1 = segmentTable[segIdx * 4 + 0] & 0x000000FF;

                                // Values of 60 and up raise a sign. raceStarted is used here as a
                                // one-shot flag: after a combined sign (nPos plus 3) it is
                                // cleared, and the following segment shows none.
                                if (platId >= 60) {
                                    if (raceStarted) {
                                        raceStarted = false;
                                    } else {
                                        int nPos = 0;
                                        if (platId >= 104) {
                                            nPos = 2;
                                        }
                                        if (platId == 82) {
                                            nPos = 1;
                                        }

                                        // The sign is combined with the next segment when that
                                        // segment has the same low byte but a different high
                                        // nibble, and the current segment is no longer than
                                        // 102400.
                                        if (nextCmd != nextCmd_1 && platId == platId_1
                                                && nextX - tileLength <= 102400) {
                                            nPos += 3;
                                            raceStarted = true;
                                        }

                                        if (nextCmd == 1) {
                                            controlHigh = 0x000D | nPos << 12;
                                            flashTimer = 15;
                                            flashMode = 1;
                                        } else {
                                            controlHigh = 0x000C | nPos << 12;
                                            flashTimer = 15;
                                            flashMode = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // loseFlag marks a map section as in progress. Each map row uses three ints:
                    // the header at cameraY, then the left and right boundary ids.
                    if (!loseFlag) {
                        // start the next map section
                        loseFlag = true;
                        pauseFlag = true;

                        int curveDir = (mapLayers[cameraX][(cameraY + 0)] & 0x00F00000) >> 20;

                        // High nibble 3 ends the map, so reading restarts at row 0. gearRatio then
                        // takes values 0, 1 or 2, where 2 means straight and exitX is left
                        // unchanged.
                        if (curveDir == 3) {
                            cameraX = 0;
                            cameraY = 0;
                            curveDir = (mapLayers[cameraX][(cameraY + 0)] & 0x00F00000) >> 20;
                        }

                        if (lineY > -1) {
                            // The section length comes from bits 8..19. Rows already spent past
                            // the previous section (lineY) and horizonY are subtracted, and the
                            // result is held to at least 1 so the division below cannot be by
                            // zero.
                            exitN = ((mapLayers[cameraX][(cameraY + 0)] & 0x000FFF00) >> 8) - lineY - horizonY;
                        } else {
                            exitN = ((mapLayers[cameraX][(cameraY + 0)] & 0x000FFF00) >> 8) - horizonY;
                        }

                        horizonY = 0;

                        if (exitN < 1) {
                            exitN = 1;
                        }

                        gearRatio = curveDir;

                        if (gearRatio != 2) {
                            exitX = mapLayers[cameraX][(cameraY + 0)] & 0x000000FF;
                        }

                        curveRate = 0;

                        checkpoint = 0;
                        prevSample = curSample;
                        // The top byte is sign-extended by hand. For example, 0xF0 becomes -16,
                        // because the shift of a masked int starts from a value that Java treats
                        // as positive.
                        curSample = (mapLayers[cameraX][(cameraY + 0)] & 0xFF000000) >> 24;

                        if ((curSample & 0x80) != 0) {
                            curSample |= 0xFFFFFF00;
                        }

                        // curveLevel steps checkpoint over 2^21 in exitN rows. With exitN of 512
                        // that is 4096 per row, one cosTable index per row.
                        curveLevel = (1 << 21) / exitN;

                        boolean getNewLeft = true;
                        boolean getNewRight = true;

                        int mapLeft = mapLayers[cameraX][(cameraY + 1)];

                        // A boundary id of 255 keeps the current left or right list and its read
                        // position running.
                        if ((mapLeft & 0x000000FF) == 255) {
                            getNewLeft = false;
                        } else {
                            leftBoundary = hitBoxes[mapLeft & 0x000000FF];
                        }

                        int mapRight = mapLayers[cameraX][(cameraY + 2)];
                        if ((mapRight & 0x000000FF) == 255) {
                            getNewRight = false;
                        } else {
                            rightBoundary = hitBoxes[mapRight & 0x000000FF];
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

                        // In state 0 the same row is read again on every section, so the map does
                        // not move forward before the race.
                        if (drawState >= 1) {
                            cameraY += 3;
                        }

                        lineY = -1;
                    }

                    if (looping && this.lineX == 0) {
                        looping = false;
                    }

                    if (!looping) {
                        // rows scrolled since the last tick, in 8.8 fixed point
                        this.lastDamage = damageLevel;

                        damageLevel += carState[7 * 18 + 2] - carState[7 * 18 + 5];

                        fractionAccum += damageLevel - this.lastDamage & 255;

                        this.lineX = ((damageLevel - this.lastDamage) >> 8) + (fractionAccum >> 8);

                        fractionAccum &= 255;

                        this.lastDamage >>= 8;
                    }

                    int curveWritePos = this.lastDamage;
                    int curveRemaining = this.lineX;
                    int pathRemaining = this.lineX;

                    // 129024 is 504 rows times 256, so damageLevel wraps at the length of the ring
                    // buffer.
                    if (damageLevel >= 129024) {
                        damageLevel -= 129024;
                    }

                    if (loseFlag) {
                        // This writes one controlBuffer row per scrolled line into a 504-entry
                        // ring. frictionLevel drifts by 64 per row on curves, and column 2 toggles
                        // every 25 rows.
                        while (this.lineX > 0) {
                            if (gearRatio == 0) {
                                frictionLevel += 64;
                            } else if (gearRatio == 1) {
                                frictionLevel -= 64;
                            }

                            controlBuffer[this.lastDamage][0] = exitX;
                            controlBuffer[this.lastDamage][1] = frictionLevel;

                            bulletCount++;
                            if (bulletCount == 25) {
                                bulletCount = 0;
                                fireHeld = !fireHeld;
                            }

                            if (fireHeld) {
                                controlBuffer[this.lastDamage][2] = 0;
                            } else {
                                controlBuffer[this.lastDamage][2] = 1;
                            }

                            this.lastDamage++;

                            if (this.lastDamage >= 504) {
                                this.lastDamage -= 504;
                            }

                            this.lineX--;
                            exitN--;

                            // When the section runs out, any rows still left over are kept as a
                            // negative exitN in lineY, so the next section starts shorter by that
                            // much.
                            if (looping && exitN <= 0 || this.lineX == 0 && exitN <= 0) {
                                pauseFlag = false;
                                if (lineY < 0) {
                                    lineY = -exitN;
                                }
                                exitN = 0;
                                gearRatio = 2;

                                break;
                            }
                        }

                        // cosine-interpolate the curvature into the ring buffer
                        if (checkpoint < 1 << 21) {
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
                                int nPtr = checkpoint >> 12;

                                if ((checkpoint & 0x00000FFF) > 0x7FF) {
                                    nPtr++;
                                }

                                int entryA = prevSample;
                                int entryB = curSample;

                                // The weight goes from 0 to 65536 as (1 - cos) / 2. Index nPtr +
                                // 256 masked to 1023 treats cosTable as a 1024-entry table with an
                                // offset. The value is rounded by adding 32768 and shifting by 16,
                                // and the sign is put back afterwards.
                                int entryW = 65536 - cosTable[nPtr + 256 & 1023] >> 1;
                                long val = entryA * (65536 - entryW) + entryB * entryW;
                                int result = (int) (absLong(val + 32768L) >> 16);

                                if (val < 0L) {
                                    result = -result;
                                }

                                curveBuffer[curveWritePos][0] = result;
                                curveBuffer[curveWritePos][1] = curveRate;
                                curveBuffer[curveWritePos][2] = cameraY | cameraX << 16;

                                checkpoint += curveLevel;

                                if (checkpoint >= 1 << 21) {
                                    checkpoint = (1 << 21) - 1;
                                }

                                curveRemaining--;

                                if (++curveWritePos >= 504) {
                                    curveWritePos -= 504;
                                }
                            }
                        }

                        // drop left path entries that have scrolled out of view
                        while (leftReadPos != crashTimer) {
                            // Entries at 504 rows or more ahead after wrapping are behind the car,
                            // so they are dropped.
                            delta = (pathPoints[(leftReadPos + 2)] - (carState[7 * 18 + 2] + 128 >> 8));
                            if (delta < 0) {
                                delta += bufferLength;
                            }

                            if (delta >= 504) {
                                leftReadPos += 6;// left
                                if (leftReadPos == 300) {
                                    leftReadPos = 0;
                                }
                                if (!(leftReadPos != crashTimer)) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // drop right path entries that have scrolled out of view
                        while (bonus != crashCount) {
                            // 6 + bonus - 1 is word 5 of the record, the right entry's row.
                            delta = (pathPoints[6 + bonus - 1] - (carState[7 * 18 + 2] + 128 >> 8));
                            if (delta < 0) {
                                delta += bufferLength;
                            }

                            if (delta >= 504) {
                                bonus += 6;// right
                                if (bonus == 300) {
                                    bonus = 0;
                                }
                                if (!(bonus != crashCount)) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        while (pathRemaining > 0) {
                            // leftCursor counts down rows until the next boundary entry. Entries
                            // have 4 ints: frame, data, repeat count and gap. A frame of -1 adds
                            // nothing but still takes up the gap.
                            if (leftCursor-- == 0) {
                                if (leftBoundary[leftIndex + 0] != -1) {
                                    int tgmIdx = (leftBoundary[leftIndex] & 0x00001000) >> 12;
                                    int frm2 = leftBoundary[leftIndex] & 0x00000FFF;
                                    int tgmBase = rowOffsets[tgmIdx] & 4095;
                                    int columnOffset = tgmBase >> 0;
                                    int selectedFrm = frameStart[columnOffset + frm2];

                                    pathPoints[crashTimer + 0] = (leftBoundary[leftIndex] & 0xFFFFF000) | selectedFrm;
                                    pathPoints[crashTimer + 1] = leftBoundary[leftIndex + 1];
                                    pathPoints[crashTimer + 2] = horizonOffset;
                                    crashTimer += 6;

                                    if (crashTimer == 300) {
                                        crashTimer = 0;
                                    }
                                }

                                leftCursor = leftBoundary[leftIndex + 3];

                                if (--leftLength == 0) {
                                    leftIndex += 4;
                                    if (leftIndex == leftBoundary.length) {
                                        leftIndex = 0;
                                    }
                                    leftLength = leftBoundary[2 + leftIndex];
                                }
                            }

                            // This is the same walk as on the left, for the right boundary list.
                            if (rightCursor-- == 0) {
                                if (rightBoundary[rightIndex + 0] != -1) {
                                    int tgmIdx = (rightBoundary[rightIndex] & 0x00001000) >> 12;
                                    int frm2 = rightBoundary[rightIndex] & 0x00000FFF;
                                    int tgmBase = rowOffsets[tgmIdx] & 4095;
                                    int columnOffset = tgmBase >> 0;
                                    int selectedFrm = frameStart[columnOffset + frm2];

                                    pathPoints[crashCount + 3] = (rightBoundary[rightIndex] & 0xFFFFF000)
                                            | selectedFrm;
                                    pathPoints[crashCount + 4] = rightBoundary[rightIndex + 1];
                                    pathPoints[crashCount + 5] = horizonOffset;
                                    crashCount += 6;

                                    if (crashCount == 300) {
                                        crashCount = 0;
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

                            horizonOffset++;
                            if (horizonOffset >= bufferLength) {
                                horizonOffset -= bufferLength;
                            }
                        }
                    }

                    if (!pauseFlag) {
                        loseFlag = false;
                    }

                    // player steering animation select
                    if (phaseMode == 0) {
                        int nSpd = 0;

                        int indexY = ((damageLevel >> 8) + lineIndexes[0]);

                        int indexYD = curveBuffer[indexY][2] & 0x00FFFFFF;
                        int indexX = (mapLayers[0][-3 + indexYD + 0] & 0x00F00000) >> 20;

                        int nnspd = 256;

                        int car1Dir = carState[7 * 18 + 13];

                        // A turn on the road (nibble 0 or 1) forces at least one step of lean in
                        // that direction, so the car is drawn turning even when its own word 13 is
                        // small.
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
                        // from charWidths.
                        for (; nPos < 1 << 10 && (nnpos < nPos || nnpos > nPos + nnspd + 2); nPos += nnspd) {
                            nSpd++;
                        }

                        if (nSpd >= 9 - 5) {
                            nSpd = 9 - 5 - 1;
                        }

                        if (indexX != 2 && nSpd < 1) {
                            nSpd = 1;
                        }

                        if (car1Dir > 0) {
                            nSpd += 11 - 7;
                        }

                        mapW = frameStart[((rowOffsets[1] & 0xFFF) >> 0) + charWidths[nSpd]] + (frameMs & 1);
                        mapH = -1;
                    } else {
                        // crash animation, back to steering when it ends
                        int frm1;
                        int frm2;
                        int maxFrame;

                        if (phaseMode == 1) {
                            frm1 = 13 - 6;
                            frm2 = 13 - 7;
                            int frm3 = frameStart[(rowOffsets[1] & 0xFFF) + frm1];
                            int frm4 = frameLimits[(rowOffsets[1] & 0xFFF) + frm1];
                            maxFrame = frm4 - frm3 + 1;
                        } else {
                            frm1 = 13 - 8;
                            frm2 = 13 - 9;
                            int frm3 = frameStart[(rowOffsets[1] & 0xFFF) + frm1];
                            int frm4 = frameLimits[(rowOffsets[1] & 0xFFF) + frm1];
                            maxFrame = frm4 - frm3 + 1;
                        }

                        // This advances by 256 per tick and moves one frame once the total passes
                        // 326, so a crash frame lasts a little over one tick on average.
                        beatPhase += 256;// timer

                        if (beatPhase > 326) {
                            beatPhase -= 326;
                            mapDepth++;
                        }

                        if (mapDepth == maxFrame) {
                            mapDepth = 0;
                            mapW = frameStart[((rowOffsets[1] & 0xFFF) >> 0) + 13 + 4];
                            mapH = -1;
                            phaseMode = 0;
                        } else {
                            mapW = frameStart[((rowOffsets[1] & 0xFFF) >> 0) + frm1] + mapDepth;
                            mapH = frameStart[((rowOffsets[1] & 0xFFF) >> 0) + frm2] + mapDepth;
                        }
                    }

                    // collect the visible cars
                    int nSpec = 0;
                    int nTemp = 0;
                    hitY = 0;
                    delta = 0;
                    activeCount = 0;

                    // Only cars 0..6 are shown. A position of -1 marks an unused car. A car up to
                    // 39 rows behind the player is still drawn, using its negative offset.
                    for (int nObj = 0; nObj < 14 - 7; nObj++) {
                        hitY = carState[nObj * 18 + 2];

                        if (hitY != -1) {
                            delta = hitY - carState[7 * 18 + 2] >> 8;

                            if (delta > -(256 - 216) && delta < 0) {
                                nSpec = 1;
                                nTemp = delta;
                            }

                            if (delta < 0) {
                                delta += bufferLength;
                            }

                            if (nSpec == 0 && (delta < 0 || delta >= 504)) {
                                continue;
                            }

                            // The upper half of word 0 is kept, and only the low bit is replaced
                            // with the frame parity.
                            activeChannels[4 * activeCount + 0] &= 0xFFFF0000;
                            activeChannels[4 * activeCount + 0] |= (frameMs & 1);
                            activeChannels[4 * activeCount + 1] = carState[nObj * 18 + 0];

                            if (nSpec == 0) {
                                activeChannels[4 * activeCount + 2] = delta;
                                hitTable[activeCount * 2 + 1] = delta;
                            } else {
                                activeChannels[4 * activeCount + 2] = nTemp;
                                hitTable[activeCount * 2 + 1] = nTemp;
                            }

                            activeChannels[4 * activeCount + 3] = carState[nObj * 18 + 6];

                            hitTable[activeCount * 2 + 0] = activeCount * 4;
                            activeCount++;

                            nSpec = 0;
                        }
                    }

                    int nIndex = 0;
                    int A = 0;
                    int nOffset = 0;

                    // sort hitTable by distance
                    if (activeCount != 0) {
                        for (int i = 0; i < activeCount; i++) {
                            A = Integer.MAX_VALUE;

                            for (int j = i; j < activeCount; j++) {
                                if (hitTable[j * 2 + 1] < A) {
                                    nIndex = hitTable[j * 2 + 0];
                                    A = hitTable[j * 2 + 1];
                                    nOffset = j;
                                }
                            }

                            int nIndex_S = hitTable[i * 2 + 0];
                            int A_S = hitTable[i * 2 + 1];

                            hitTable[nOffset * 2 + 0] = nIndex_S;
                            hitTable[nOffset * 2 + 1] = A_S;

                            hitTable[i * 2 + 0] = nIndex;
                            hitTable[i * 2 + 1] = A;
                        }
                    }

                    // map object addition
                    boolean bExist = false;
                    int nAddedObjects = 0;
                    int nObj = 0;
                    int i = bestLapSlot;
                    lastIndex = 0;

                    // directionTable holds pairs of (type, position). Pairs within 504 rows ahead
                    // are gathered, starting from bestLapSlot. When nothing is found, bestLapSlot
                    // moves forward, and it stops with gameOver set after a full pass so the loop
                    // ends.
                    do {
                        bExist = false;

                        delta = directionTable[i * 2 + 1] - carState[7 * 18 + 2] >> 8;

                        if (delta < 0) {
                            delta += bufferLength;
                        }

                        if (delta >= 0 && delta < 504) {
                            laneBuffer[2 * lastIndex + 0] = directionTable[i * 2 + 0];
                            laneBuffer[2 * lastIndex + 1] = delta;
                            lastIndex++;

                            bExist = true;
                            nAddedObjects = 1;
                            gameOver = false;
                        } else if (nAddedObjects == 0 && !gameOver) {
                            bestLapSlot++;

                            if (2 * bestLapSlot >= directionTable.length) {
                                bestLapSlot = 0;
                                gameOver = true;
                            } else {
                                bExist = true;
                            }
                        }

                        i++;

                        if (2 * i >= directionTable.length) {
                            i = 0;
                        }
                    } while (bExist);

                    // Each tick is worth 170/256 of a clock unit. clock[0] is 8.8 fixed point and
                    // overflows at 10 units into the digits 2, 3 and 4, so the clock shows minutes
                    // and seconds.
                    elapsed += 170;

                    // race clock
                    if (drawState >= 1 && drawState < 3) {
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

                                    // The clock stops at 9:59.9 and does not wrap back.
                                    if (clock[4] >= 10) {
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
            if ((eventFlags & 0x00000001) != 0) {
                fadeTimer = 0;
            }
            if ((eventFlags & 0x00000002) != 0) {
                fadeTimer = 1;
            }
            if ((eventFlags & (0x00000010 | 0x03000000)) != 0) {
                if (fadeTimer == 0) {
                    resume();
                }
                if (fadeTimer == 1) {
                    finished = true;
                    instance.settings[81] = 1;
                }
            }
            break;
        case 5:
            if (canPlay && (keyFlags & (0x0000001F | 0x03000000)) != 0) {
                drawState = 6;
                startCountdown(3000);
            }
            break;
        default:
            break;
        }
        return 0;
    }

    // enter the pause menu
    final void suspend() {
        // The menu starts on resume. Both dirty bits and fullRedraw force the whole screen to be
        // drawn again.
        dialogVisible = true;
        fadeTimer = 0;

        fullRedraw = true;
        dirtyFlags = (0x01 | 0x02);
    }

    // leave the pause menu
    final void resume() {
        dialogVisible = false;

        dirtyFlags = (0x01 | 0x02);
        fullRedraw = true;
    }
}
