import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn implements Runnable, PlayerListener {

    String[] mimeTypes = new String[]{"audio/amr", "audio/wav", "audio/midi"};
    int[] formatFlags = new int[]{2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 1};
    String[] resourcePaths = new String[]{"/26", "/12", "/22", "/24", "/23", "/9"};
    int soundIndex = -1;
    int cursor;
    int[] sineTable;
    String[] imagePaths = new String[]{"/11", "/8", "/3", "/4", "/14"};
    int[] frameLengths;
    int[] noteTimers;
    int[] envelopeLevels;
    short[] frameLimits;
    short[] frameStart;
    short[] cellTile;
    short[] cellPalette;
    short[] cellX;
    short[] cellY;
    Image[] images;
    int frameCounter;
    int[] levelIds = new int[]{3, 4, 5, 6, 7, 8, 9, 10};
    int[] rankings;
    byte[] bestScores;
    Image footerImage;
    Image bgImage;
    Image fgImage;
    int dialogX;
    int dialogY;
    int active;
    int[] carState;
    int controlHigh;
    int flashTimer;
    int flashMode;
    int focusCar;
    int pendingRight;
    int lapCounter;
    int countdownTicks;
    int bonusId;
    int bonusOffset;
    int lastIndex;
    int[] laneBuffer;
    int[] kickTable = new int[]{-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
    int[] drawnValues;
    boolean finished;
    int dirtyFlags;
    int posY;
    int flagColor;
    int[] pathPoints;
    int crashTimer;
    int crashCount;
    int leftReadPos;
    int bonus;
    int[] activeChannels;
    int activeCount;
    int[] hitTable;
    int ammo;
    int reloadTime;
    Image carImage;
    Image labelImage;
    int labelWidth;
    Image subLabelImage;
    int bulletX;
    int bulletY;
    int bulletSpeed;
    int enemyCount;
    int[] enemyIds;
    int damageLevel;
    int cameraOffset;
    int accum;
    int cloudY;
    int enemyScore;
    int enemyFrame;
    int[][] cosTable;
    int[][] controlBuffer;
    int[] gearTable;
    int[] lineIndexes;
    int[] curveTable;
    int[][] mapCollide;
    int mapW;
    int mapH;
    byte[] leftEdgeMap;
    byte[] decodedBytes;
    int[] timerValues;
    int[] offsetValues;
    int pendingX = 0;
    int comboDelta = 0;
    int pendingWidth = 0;
    int font;
    int colCount;
    int drawState;
    int colStep;
    int introLength;
    int introProgress;
    int[] clock;
    int[] altScoreDigits;
    int[] bestSector;
    String message;
    String messagePrefix;
    int bufferLength;
    Image backdrop;
    byte fadeLevel;
    boolean fadeIn;
    boolean dialogVisible;
    int fadeTimer;
    boolean finishedFlag;
    boolean initialized;
    boolean cueSent;
    boolean isBusy = false;
    String labelStart;
    String labelPause;
    String dialogTitle;
    int labelStartX;
    int labelPauseX;
    int dialogTitleWidth;
    int[] charWidths = new int[]{17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};
    int buttonW;
    public static GameScreen instance = null;
    volatile boolean needsRedraw;
    boolean timedOut;
    byte[] saveData;

    /**
     * Draws one frame for the current drawState; nothing is drawn until initialized is set. States
     * 0–4 are the race view, 5 the best-time screen, and 6 and 7 the ranking tables by time and by
     * points.
     */
    final void renderFrame(Graphics g) {
        if (!this.initialized) {
            return;
        }
        // Every state starts from the full 240x320 screen clip; later steps narrow the clip and
        // then restore it.
        g.setClip(0, 0, 240, 320);
        switch (this.drawState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // The road and HUD are redrawn while no dialog is shown, or once more when
                // needsRedraw asks for it, so the frame under the dialog stays current.
                if (!this.dialogVisible || this.needsRedraw) {
                    // Road drawing is kept between dialogY at the top and a band of dialogX rows
                    // at the bottom.
                    g.setClip(0, this.dialogY, 240, 320 - this.dialogX - this.dialogY);
                    int line = 47;
                    int whiteLineRows = 0;
                    int bandA = this.ammo - 1;
                    int bandB = this.reloadTime - 1;
                    int rowAccum = 0;
                    int lineScale = 0;
                    // Lateral position scaled by 102/65536, the factor the sprite x offsets below
                    // also use.
                    int curve = this.carState[126] * 102 >> 16;
                    // damageLevel holds a fixed-point position along the track; its upper bits
                    // index the 504-entry ring of track lines.
                    int baseIndex = this.damageLevel >> 8;
                    int segment = 0;
                    int segX = 0;
                    int slope = 0;
                    int offset = 0;
                    int depth = 128;
                    int farIndex;
                    // Track indexes wrap at 504, so base plus line offset is reduced by one
                    // subtraction; this assumes both parts are below 504.
                    if ((farIndex = baseIndex + this.lineIndexes[47]) >= 504) {
                        farIndex -= 504;
                    }
                    int nearIndex;
                    if ((nearIndex = baseIndex + this.lineIndexes[0]) >= 504) {
                        nearIndex -= 504;
                    }
                    // Screen row of the farthest road line: the horizon row bulletX is raised by
                    // the height difference between the far and near lines, plus 48.
                    int drawY = this.bulletX - (this.cosTable[farIndex][0] - this.cosTable[nearIndex][0] + 48);
                    this.cloudY = this.bulletX - 48 - (this.labelImage.getHeight() - 12) + (this.carState[127] >> 8);
                    this.enemyScore = this.bulletX - 48 - this.subLabelImage.getHeight() + (this.carState[127] >> 8);
                    int scrollBase;
                    int scrollX;
                    // Sky scroll combines a horizontal term from accum with a curve term. The
                    // multiple of 240 taken off by the enemyFrame factor keeps the strip near the
                    // screen.
                    int skyX = (scrollX = (scrollBase = -this.accum * 128 >> 8)
                            + (-((this.labelWidth >> 1) - 120) + (-curve * this.gearTable[0] >> 8)))
                            - (scrollX * this.enemyFrame >> 16) * 240;
                    g.drawImage(this.subLabelImage, skyX, this.enemyScore, 0);
                    g.drawImage(this.labelImage, skyX, this.cloudY, 0);
                    // The sky strips are tiled three wide, so a partly off-screen strip still
                    // covers all 240 columns on whichever side is open.
                    if (skyX < 0) {
                        g.drawImage(this.subLabelImage, skyX + this.labelWidth, this.enemyScore, 0);
                        g.drawImage(this.subLabelImage, skyX + (this.labelWidth << 1), this.enemyScore, 0);
                        g.drawImage(this.labelImage, skyX + this.labelWidth, this.cloudY, 0);
                        g.drawImage(this.labelImage, skyX + (this.labelWidth << 1), this.cloudY, 0);
                    } else {
                        g.drawImage(this.subLabelImage, skyX + this.labelWidth, this.enemyScore, 0);
                        g.drawImage(this.subLabelImage, skyX - this.labelWidth, this.enemyScore, 0);
                        g.drawImage(this.labelImage, skyX + this.labelWidth, this.cloudY, 0);
                        g.drawImage(this.labelImage, skyX - this.labelWidth, this.cloudY, 0);
                    }
                    // Above the upper strip the sky is filled with a flat colour, only when the
                    // strip starts below the top of the screen.
                    if (this.enemyScore >= 0) {
                        g.setColor(this.bulletSpeed);
                        g.fillRect(0, 0, 240, this.enemyScore);
                    }
                    g.setColor(this.bulletY);
                    int groundTop;
                    // The ground fill starts at the higher of the road's far edge and the bottom
                    // of the lower strip. The lower strip's last 12 rows are allowed to overlap
                    // the ground.
                    if (this.cloudY + (this.labelImage.getHeight() - 12) > drawY) {
                        groundTop = drawY;
                    } else {
                        groundTop = this.cloudY + (this.labelImage.getHeight() - 12);
                    }
                    // A negative top or a negative height would give fillRect a bad rectangle, so
                    // in those cases the fill is skipped.
                    if (groundTop >= 0 && this.bulletX - groundTop >= 0) {
                        g.fillRect(0, groundTop, 240, this.bulletX - groundTop);
                    }
                    // horizontal offset of each visible road line from the accumulated bend
                    int bank = this.cameraOffset;
                    // This first pass builds the bend offsets for all 48 lines into mapCollide
                    // before any drawing. The draw loop below runs from far to near and reads
                    // these offsets.
                    for (; segment <= 47; segment++) {
                        int segIndex;
                        if ((segIndex = baseIndex + this.lineIndexes[segment]) >= 504) {
                            segIndex -= 504;
                        }
                        int segBank;
                        // angle is the segment heading relative to cameraOffset, in sineTable
                        // units. The table has 1024 entries, with a quarter turn at 256.
                        int angle = (segBank = this.controlBuffer[segIndex][1]) - bank >> 8;
                        int prevSegX = segX;
                        segX = this.controlBuffer[segIndex][0];
                        this.mapCollide[segment][1] = this.controlBuffer[segIndex][1];
                        // Adding 256 twice, then masking with 0x3ff, gives the cosine entry.
                        // Adding 256 once gives the sine entry.
                        int cosValue = this.sineTable[angle + 256 + 256 & 0x3ff] >> 8;
                        int sinValue = this.sineTable[angle + 256 & 0x3ff] >> 8;
                        // curveTable is indexed by magnitude only, so the sign of the sine is put
                        // back afterwards.
                        int curveValue = this.curveTable[absInt(sinValue)];
                        if (sinValue < 0) {
                            curveValue = -curveValue;
                        }
                        slope += cosValue * (curveValue >> 8) >> 8;
                        if (segX != prevSegX) {
                            // When a new segment begins, the offset is moved so that the line
                            // stays continuous at the joint instead of jumping.
                            offset += slope * prevSegX - slope * segX >> 12;
                        }
                        this.mapCollide[segment][0] = (slope * segX >> 12) + offset;
                    }
                    int objIdx = this.activeCount - 1;
                    int laneIdx = this.lastIndex - 1;
                    int leftStop;
                    // pathPoints is a ring of 300 ints, 50 records of 6. Each stop and cursor is
                    // one record back from its head, wrapped into the ring.
                    if ((leftStop = this.leftReadPos - 6) < 0) {
                        leftStop += 300;
                    }
                    int rightStop;
                    if ((rightStop = this.bonus - 6) < 0) {
                        rightStop += 300;
                    }
                    int leftCur;
                    if ((leftCur = this.crashTimer - 6) < 0) {
                        leftCur += 300;
                    }
                    int rightCur;
                    if ((rightCur = this.crashCount - 6) < 0) {
                        rightCur += 300;
                    }
                    // draw the road from the far line to the near one, one screen row at a time
                    while (line >= 0) {
                        int rowY = drawY;
                        int nextLine;
                        // Line 0 compares against itself, because there is no nearer line.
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
                        int groundType = this.controlBuffer[lineIdx][2];
                        int roadX = this.mapCollide[line][0] - 84 + (-curve * this.gearTable[lineScale] + 128 >> 8);
                        // When the line gap, shifted into 16.16, leaves the accumulator
                        // non-negative and the row is on screen, each whole row in it gets a
                        // one-row slice of the road image.
                        if ((rowAccum += this.cosTable[lineIdx][0] - this.cosTable[nextIdx][0] << 16) >= 0 && drawY >= 0) {
                            for (; rowAccum >= 65536; rowAccum -= 65536) {
                                g.setClip(0, drawY, 240, 1);
                                g.drawImage(this.carImage, roadX, drawY - this.enemyIds[groundType] - lineScale, 0);
                                drawY++;
                            }
                            g.setClip(0, drawY, 240, 1);
                            g.drawImage(this.carImage, roadX, drawY - this.enemyIds[groundType] - lineScale, 0);
                        } else if (rowAccum < 0) {
                            // The row is off screen or the accumulator is negative. drawY is
                            // advanced by the rounded row count and the accumulator keeps only its
                            // 16-bit fraction, shifted by one row so that it stays in step.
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
                        // bufferLength.
                        if ((leftDist = this.pathPoints[leftCur + 2] - (this.carState[128] + 128 >> 8)) < 0) {
                            leftDist += this.bufferLength;
                        }
                        // Left roadside objects are emitted while they lie at or beyond the next
                        // line and the cursor has not reached its stop record.
                        while (leftStop != leftCur && leftDist >= this.lineIndexes[nextLine]) {
                            int leftObj = this.pathPoints[leftCur + 0];
                            int bestDist = Integer.MAX_VALUE;
                            // The search covers only k = 0, so nearest always ends up 0 here.
                            for (int k = 0; k < 1; k++) {
                                if (line - k >= 0) {
                                    int dist = absInt(this.lineIndexes[line - k] - leftDist);
                                    if (bestDist > dist) {
                                        bestDist = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            // The scale index is depth in 8-bit fixed point, rounded, into
                            // gearTable.
                            int leftScale = depth + nearest * this.enemyCount + 128 >> 8;
                            if (rowY + nearest < this.bulletX) {
                                g.setClip(0, this.dialogY, 240, this.bulletX - this.dialogY);
                                // Left objects are mirrored with the -1 sign. Bits 0–11 of the
                                // record hold the frame, bit 12 the sheet, and bits 13–17 the
                                // frame-data slot.
                                drawSprite(g, 204 + roadX + -1 * (this.pathPoints[leftCur + 1] * 102 * this.gearTable[leftScale] >> 16),
                                        rowY + nearest, (leftObj & 0xfff) + bandB, 0,
                                        instance.getFrameData(this.offsetValues[(leftObj & 0x1000) >> 12], (leftObj & 0x3e000) >> 13));
                            }
                            // Step back one 6-int record, wrapping inside the 300-int ring.
                            leftCur -= 6;
                            if (leftCur < 0) {
                                leftCur += 300;
                            }
                            if ((leftDist = this.pathPoints[leftCur + 2] - (this.carState[128] + 128 >> 8)) < 0) {
                                leftDist += this.bufferLength;
                            }
                        }
                        int rightDist;
                        if ((rightDist = this.pathPoints[rightCur + 5] - (this.carState[128] + 128 >> 8)) < 0) {
                            rightDist += this.bufferLength;
                        }
                        // Right roadside objects use record fields 3–5 the same way the left ones
                        // use fields 0–2.
                        while (rightStop != rightCur && rightDist >= this.lineIndexes[nextLine]) {
                            int rightObj = this.pathPoints[rightCur + 3];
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
                            int rightScale = depth + nearest * this.enemyCount + 128 >> 8;
                            if (rowY + nearest < this.bulletX) {
                                g.setClip(0, this.dialogY, 240, this.bulletX - this.dialogY);
                                drawSprite(g, 204 + roadX + 1 * (this.pathPoints[rightCur + 4] * 102 * this.gearTable[rightScale] >> 16),
                                        rowY + nearest, (rightObj & 0xfff) + bandB, 0,
                                        instance.getFrameData(this.offsetValues[(rightObj & 0x1000) >> 12], (rightObj & 0x3e000) >> 13));
                            }
                            rightCur -= 6;
                            if (rightCur < 0) {
                                rightCur += 300;
                            }
                            if ((rightDist = this.pathPoints[rightCur + 5] - (this.carState[128] + 128 >> 8)) < 0) {
                                rightDist += this.bufferLength;
                            }
                        }
                        // laneBuffer holds (type, distance) pairs and is consumed from lastIndex-1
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
                            if (rowY + nearest < this.bulletX) {
                                int height = 0;
                                // kickTable holds a left and a right edge for each lane type.
                                // There are five pairs, so laneType must be 0–4.
                                int x1 = 204 + roadX + ((this.kickTable[(laneType << 1) + 0] * 102 >> 16) * this.gearTable[lineScale] >> 8);
                                int x2 = 204 + roadX + ((this.kickTable[(laneType << 1) + 1] * 102 >> 16) * this.gearTable[lineScale] >> 8);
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
                                        // Types 2 and 3 are filled blocks whose height grows
                                        // toward the viewer. For example, line 0 gives
                                        // (48*384>>8)+10 = 82 rows.
                                        height = ((48 - line) * 384 >> 8) + 10;
                                        break;
                                    case 4:
                                        height = (48 - line >> 4) + 1;
                                        break;
                                    default:
                                        System.out.println("ESTE OBJETO LINEA NO EXISTE!!!");
                                        break;
                                }
                                // Types other than 2 and 3 are not drawn here. They record a
                                // pending one-row white stripe, which is drawn after the lane
                                // loop.
                                if (laneType != 3 && laneType != 2) {
                                    if (rowY + nearest >= 0 && x2 - x1 >= 0 && height >= 0) {
                                        whiteLineRows = height;
                                        this.pendingX = x1;
                                        this.comboDelta = nearest;
                                        this.pendingWidth = x2 - x1;
                                    }
                                } else if (rowY + nearest - height >= 0 && x2 - x1 + 1 >= 0 && height >= 0) {
                                    g.setClip(0, this.dialogY, 240, this.bulletX - this.dialogY);
                                    g.setColor(1052704);
                                    g.fillRect(x1, rowY + nearest - height, x2 - x1 + 1, height);
                                }
                            }
                        }
                        // Only one pending stripe is drawn per line, at this line's row.
                        if (whiteLineRows != 0) {
                            g.setClip(0, this.dialogY, 240, this.bulletX - this.dialogY);
                            g.setColor(16777215);
                            g.fillRect(this.pendingX, rowY + this.comboDelta, this.pendingWidth, 1);
                            whiteLineRows--;
                        }
                        int objPos;
                        // hitTable pairs of (channel, position) are consumed from the end. A
                        // negative position is drawn only on the last two lines, as an object
                        // behind or beside the player.
                        for (; objIdx >= 0 && ((objPos = this.hitTable[(objIdx << 1) + 1]) >= this.lineIndexes[nextLine]
                                || (objPos = this.hitTable[(objIdx << 1) + 1]) < 0 && line <= 1); objIdx--) {
                            int objX = this.activeChannels[this.hitTable[(objIdx << 1) + 0] + 1];
                            int band = bandA;
                            int frame;
                            // Only bands 0 and 1 pick one of eight angle frames. Higher bands use
                            // the single frame at offset 8.
                            if (bandA < 2) {
                                // pick the view angle of the sprite from its side offset to the player
                                int sector = 0;
                                int delta = objX - this.carState[126];
                                int absDelta = absInt(delta);
                                int step = 14563;
                                // The first sector is 14563 wide and later ones 29127. The sector
                                // is capped at 3, and the left side adds 4, which gives an index
                                // 0–7 per band.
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
                                frame = this.frameStart[((this.timerValues[1] & 0xfff) >> 0) + this.charWidths[tableIdx]];
                                // charWidths entries equal to 8 share one frame group, so the band
                                // is added as the frame step.
                                if (this.charWidths[tableIdx] == 8) {
                                    frame += band - 1;
                                }
                            } else {
                                frame = this.frameStart[((this.timerValues[1] & 0xfff) >> 0) + 8] + band - 1;
                            }
                            int yOffset = 0;
                            int objScale;
                            // An object with a negative position is pushed down and scaled up in
                            // proportion to how far behind it is.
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
                                objScale = depth + nearest * this.enemyCount + 128 >> 8;
                            }
                            int objY;
                            // Objects are drawn down to 40 rows below the horizon line so that
                            // near cars can hang past it.
                            if ((objY = yOffset + (rowY + nearest)) < this.bulletX + 40) {
                                g.setClip(0, this.dialogY, 240, this.bulletX - this.dialogY);
                                drawSprite(g, 204 + roadX + ((objX >> 8) * 102 * this.gearTable[objScale] >> 16), objY, frame, 0,
                                        instance.getFrameData(this.offsetValues[1], 0 + this.activeChannels[this.hitTable[(objIdx << 1) + 0] + 3]));
                            }
                        }
                        drawY++;
                        // depth grows by enemyCount for each line toward the viewer. It is held at
                        // 12416 so that the gearTable index stays below 50.
                        if ((depth += this.enemyCount) + 128 >= 12800) {
                            depth = 12416;
                        }
                        lineScale = depth + 128 >> 8;
                        line--;
                        // When the line crosses the next threshold in decodedBytes or leftEdgeMap,
                        // the detail band steps down, never below 0.
                        if ((byte) line < this.decodedBytes[this.ammo - 1 - bandA] && --bandA < 0) {
                            bandA = 0;
                        }
                        if ((byte) line < this.leftEdgeMap[this.reloadTime - 1 - bandB] && --bandB < 0) {
                            bandB = 0;
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                    // Bit 2 of dirtyFlags, or a full redraw, repaints the foreground overlay. Bit
                    // 1 does the same for the footer. Each bit is cleared once it is drawn.
                    if ((this.dirtyFlags & 2) != 0 || this.finished) {
                        g.drawImage(this.fgImage, 0, 0, 0);
                        this.dirtyFlags &= ~2;
                    }
                    if ((this.dirtyFlags & 1) != 0 || this.finished) {
                        g.drawImage(this.footerImage, 0, 320 - this.dialogX + this.bgImage.getHeight(), 0);
                        this.dirtyFlags &= ~1;
                    }
                    drawSprite(g, 120, this.bulletX - 4, this.mapW, 0, instance.getFrameData(this.offsetValues[1], 0));
                    if (this.mapH != -1) {
                        drawSprite(g, 120, this.bulletX - 4, this.mapH, 0, instance.getFrameData(this.offsetValues[1], 9));
                    }
                    if (this.focusCar != -1) {
                        drawSprite(g, 98, this.bulletX - 4, this.focusCar, 0, instance.getFrameData(this.offsetValues[1], 9));
                        // Side effects advance in 8-bit fixed point, one frame per 1.5 calls: 256
                        // is added and compared with 384.
                        this.lapCounter += 256;
                        if (this.lapCounter >= 384) {
                            this.lapCounter -= 384;
                            this.focusCar++;
                            if (this.focusCar > this.frameLimits[(this.timerValues[1] & 0xfff) + 0]) {
                                this.focusCar = -1;
                            }
                        }
                    }
                    if (this.pendingRight != -1) {
                        drawSprite(g, 142, this.bulletX - 4, this.pendingRight, 0, instance.getFrameData(this.offsetValues[1], 9));
                        this.countdownTicks += 256;
                        if (this.countdownTicks >= 384) {
                            this.countdownTicks -= 384;
                            this.pendingRight++;
                            if (this.pendingRight > this.frameLimits[(this.timerValues[1] & 0xfff) + 0]) {
                                this.pendingRight = -1;
                            }
                        }
                    }
                    if (this.bonusId != -1) {
                        drawSprite(g, 120 + this.bonusOffset, this.bulletX - 4, this.bonusId, 0, instance.getFrameData(this.offsetValues[1], 10));
                        this.bonusId++;
                        if (this.bonusId > this.frameLimits[(this.timerValues[1] & 0xfff) + 1]) {
                            this.bonusId = -1;
                        }
                    }
                    if (this.controlHigh != -1) {
                        // A flash is shown for flashTimer frames and then cleared. flashMode 1
                        // moves it to the right side.
                        if (this.flashTimer == 0) {
                            this.controlHigh = -1;
                        } else {
                            int leZero = 76;
                            if (this.flashMode == 1) {
                                leZero = 164;
                            }
                            drawSprite(g, leZero, 128,
                                    this.frameStart[((this.timerValues[0] & 0xfff) >> 0) + (this.controlHigh & 0xfff)] + ((this.controlHigh & 0xf000) >> 12),
                                    this.controlHigh & ~0xffff, instance.getFrameData(this.offsetValues[0], 2));
                            this.flashTimer--;
                        }
                    }
                    // After a dialog redraw, finished forces every cached HUD element below to
                    // repaint once; it is reset after the HUD.
                    if (this.needsRedraw) {
                        this.finished = true;
                    }
                    int gaugeLevel;
                    // The gauge index is speed scaled by 22*851/2^20 and capped at 21. The speed
                    // digits use 351 instead of 22 for the same value.
                    if ((gaugeLevel = 22 * (this.carState[141] >> 8) * 851 >> 20) > 21) {
                        gaugeLevel = 21;
                    }
                    // drawnValues caches what is already on screen, so a HUD element is drawn
                    // again only when its value changes or finished is set.
                    if (this.drawnValues[0] != gaugeLevel || this.finished) {
                        drawFrame(g, 4, 3, ((this.timerValues[0] & ~0xffff) >> 16) + 27 + gaugeLevel, 0, instance.getFrameData(this.offsetValues[0], 1));
                        this.drawnValues[0] = gaugeLevel;
                    }
                    g.setColor(0);
                    String speed = Integer.toString(351 * (this.carState[141] >> 8) * 851 >> 20);
                    // Zero-padded to three digits. The speed must stay below 1000 or charAt reads
                    // only the leading digits.
                    while (speed.length() < 3) {
                        speed = new StringBuffer().append("0").append(speed).toString();
                    }
                    int x = 4;
                    for (int i = 0; i < 3; i++) {
                        int valor = speed.charAt(i) - 48;
                        if (this.drawnValues[1 + i] != valor || this.finished) {
                            drawFrame(g, x, 29, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + valor, 0, instance.getFrameData(this.offsetValues[0], 0));
                            this.drawnValues[1 + i] = valor;
                        }
                        x += 9;
                    }
                    if (this.drawnValues[12] != 0 || this.finished) {
                        drawFrame(g, 4, 17, ((this.timerValues[0] & ~0xffff) >> 16) + 52, 0, instance.getFrameData(this.offsetValues[0], 5));
                        drawFrame(g, 31, 29, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + 11, 0, instance.getFrameData(this.offsetValues[0], 0));
                        this.drawnValues[12] = 0;
                    }
                    // Race position is 1 plus the number of the seven other cars, each 18 ints
                    // apart in carState, whose progress is ahead of the player's carState[129].
                    if (instance.saveData[78] != 3 && instance.saveData[78] != 0) {
                        this.posY = 1;
                        for (int i = 0; i < 126; i += 18) {
                            if (this.carState[i + 3] > this.carState[129]) {
                                this.posY++;
                            }
                        }
                        if (this.drawnValues[11] != this.posY || this.finished) {
                            drawFrame(g, 115, 29, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + this.posY, 0, instance.getFrameData(this.offsetValues[0], 0));
                            drawFrame(g, 100, 19, ((this.timerValues[0] & ~0xffff) >> 16) + 52 + 1, 0, instance.getFrameData(this.offsetValues[0], 5));
                            this.drawnValues[11] = this.posY;
                        }
                    }
                    // Three clock digits are read from clock[4] down to clock[2], with a separator
                    // frame before the second digit. While isBusy, altScoreDigits is read instead
                    // until timedOut clears it.
                    int clockIdx = 4;
                    int clockX = 202;
                    for (int i = 0; i < 3; i++) {
                        int digit;
                        if (this.isBusy) {
                            if (this.timedOut) {
                                this.isBusy = false;
                            }
                            digit = this.altScoreDigits[clockIdx--];
                        } else {
                            digit = this.clock[clockIdx--];
                        }
                        if (i == 1) {
                            drawFrame(g, clockX, 29, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + 10, 0, instance.getFrameData(this.offsetValues[0], 0));
                            clockX += 7;
                        }
                        if (this.drawnValues[4 + i] != digit || this.finished) {
                            drawFrame(g, clockX, 29, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + digit, 0, instance.getFrameData(this.offsetValues[0], 0));
                            this.drawnValues[4 + i] = digit;
                        }
                        clockX += 9;
                    }
                    if (this.drawnValues[12] != 0 || this.finished) {
                        drawFrame(g, 182, 19, ((this.timerValues[0] & ~0xffff) >> 16) + 52 + 2, 0, instance.getFrameData(this.offsetValues[0], 5));
                        this.drawnValues[12] = 0;
                    }
                    if (this.drawnValues[8] != this.carState[134] || this.finished) {
                        int lap;
                        // The lap shown is capped at the race's lap total in saveData[87].
                        if ((lap = this.carState[134] + 1) > instance.saveData[87]) {
                            lap = instance.saveData[87];
                        }
                        drawFrame(g, 107, 285, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + lap, 0, instance.getFrameData(this.offsetValues[0], 0));
                        drawFrame(g, 116, 289, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + 12, 0, instance.getFrameData(this.offsetValues[0], 0));
                        drawFrame(g, 124, 293, ((this.timerValues[0] & ~0xffff) >> 16) + 13 + instance.saveData[87], 0, instance.getFrameData(this.offsetValues[0], 0));
                        drawFrame(g, 93, 271, ((this.timerValues[0] & ~0xffff) >> 16) + 52 + 3, 0, instance.getFrameData(this.offsetValues[0], 5));
                        this.drawnValues[8] = this.carState[134];
                    }
                    if (this.drawnValues[9] != this.active || this.finished) {
                        drawFrame(g, 35, 25, ((this.timerValues[0] & ~0xffff) >> 16) + 52 + 4 + this.active, 0, instance.getFrameData(this.offsetValues[0], 5));
                        this.drawnValues[9] = this.active;
                    }
                    if (this.drawnValues[10] != this.flagColor || this.finished) {
                        if (this.flagColor != Integer.MAX_VALUE) {
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(this.bgImage, 0, 320 - this.dialogX, 0);
                            int pixel;
                            // sign-extend the 24-bit marker offset
                            if (((pixel = this.flagColor & 0xffffff) & 0x800000) != 0) {
                                pixel |= 0xff000000;
                            }
                            int markerX;
                            if ((markerX = 104 + pixel) < 0) {
                                markerX = 0;
                            }
                            if (markerX > 208) {
                                markerX = 208;
                            }
                            drawFrame(g, markerX, 320 - this.dialogX + 2, ((this.timerValues[0] & ~0xffff) >> 16) + 49 + (this.flagColor >> 24), 0,
                                    instance.getFrameData(this.offsetValues[0], 1));
                        } else {
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(this.bgImage, 0, 320 - this.dialogX, 0);
                        }
                        this.drawnValues[10] = this.flagColor;
                    }
                    this.finished = false;
                    g.setClip(0, 0, 240, 320);
                    // During the intro, each timeout advances one count-in step and re-arms the
                    // sound cue. The last step switches to state 1 and plays the start cue, with a
                    // vibration when saveData[0] is 0.
                    if (this.drawState == 0 && this.introProgress < this.introLength) {
                        if (this.timedOut) {
                            if (this.introProgress > -1) {
                                delay(1000);
                            }
                            this.introProgress++;
                            this.cueSent = false;
                        }
                        drawSprite(g, 239, 0 + this.dialogY, this.colStep + this.introProgress, 0, instance.getFrameData(this.offsetValues[0], 4));
                        if (this.introProgress == this.introLength - 1) {
                            this.drawState = 1;
                            if (!this.cueSent) {
                                this.cueSent = true;
                                queuePlay(3);
                                if (instance.saveData[0] == 0) {
                                    vibrate(500);
                                }
                            }
                        } else if (!this.cueSent) {
                            this.cueSent = true;
                            queuePlay(2);
                        }
                    }
                    if (this.fadeIn) {
                        if (this.timedOut) {
                            this.fadeIn = false;
                        }
                        int w = getTextWidth(this.message, 0, this.font, 7);
                        drawText(g, new StringBuffer().append(this.messagePrefix).append(this.message).toString(), 240 - w >> 1, this.dialogY + 0, 0,
                                this.font, 7, instance.getFrameData(this.colCount, 0));
                    }
                    // The end-of-race banner runs in steps: a pause, then a result string held
                    // until timeout, then the best time for modes other than 0 and 3.
                    if (this.drawState == 3) {
                        String c2 = "";
                        if (this.fadeLevel == 0) {
                            delay(2000);
                            this.fadeLevel++;
                        }
                        String c1;
                        if (this.fadeLevel == 1) {
                            if (instance.saveData[78] == 3) {
                                c1 = getString(75);
                            } else {
                                c1 = getString(72);
                            }
                            if (this.timedOut) {
                                this.fadeLevel++;
                                delay(3500);
                            }
                        } else if (instance.saveData[78] != 3 && instance.saveData[78] != 0) {
                            c1 = getString(78);
                            int digitIdx = 4;
                            for (int i = 0; i < 4; i++) {
                                int digit = this.bestSector[digitIdx--];
                                if (i == 1 || i == 3) {
                                    c2 = new StringBuffer().append(c2).append(":").toString();
                                }
                                c2 = new StringBuffer().append(c2).append(Integer.toString(digit)).toString();
                            }
                        } else {
                            c1 = "";
                        }
                        int titleX = 240 - getTextWidth(c1, 0, this.font, 7) >> 1;
                        getTextHeight(c1, 0, this.font, 7);
                        drawText(g, c1, titleX, (this.bulletX >> 1) - 8 + 0, 0, this.font, 7, instance.getFrameData(this.colCount, 0));
                        int timeX = 240 - getTextWidth(c2, 0, this.font, 7) >> 1;
                        int lineGap = getTextHeight("A", 0, this.font, 7) + 2;
                        drawText(g, c2, timeX, (this.bulletX >> 1) - 8 + lineGap + 0, 0, this.font, 7, instance.getFrameData(this.colCount, 0));
                    }
                }
                // The dialog box is drawn over the frame. Without finishedFlag it shows two
                // options, with a highlight bar that moves 17 rows per fadeTimer step. Otherwise
                // it shows a single title.
                if (this.dialogVisible) {
                    g.setColor(10526912);
                    g.fillRect(58, 106, 124, 41);
                    g.setColor(5267648);
                    g.fillRect(60, 108, 120, 37);
                    if (!this.finishedFlag) {
                        g.setColor(16752704);
                        g.fillRect(64, 110 + this.fadeTimer * 17 + 0, 112, 16);
                        drawText(g, this.labelStart, 117 - (this.labelStartX >> 1), 109, 1, this.font, 7, instance.getFrameData(this.colCount, 0));
                        drawText(g, this.labelPause, 117 - (this.labelPauseX >> 1), 126, 1, this.font, 7, instance.getFrameData(this.colCount, 0));
                        return;
                    }
                    drawText(g, this.dialogTitle, 117 - (this.dialogTitleWidth >> 1), 117, 1, this.font, 7, instance.getFrameData(this.colCount, 0));
                    return;
                }
                break;
            case 5: {
                // ho20 is one text row height. Rows are spaced one and a half times that height.
                int ho20 = this.cellPalette[40] + this.cellY[40];
                g.drawImage(this.backdrop, 0, 0, 0);
                String c1 = getString(117);
                int x = 240 - getTextWidth(c1, 0, this.font, 7) >> 1;
                drawText(g, c1, x, 106, 0, this.font, 7, instance.getFrameData(this.colCount, 0));
                c1 = getString(120);
                x = 240 - getTextWidth(c1, 0, this.font, 7) >> 1;
                int ydesde = 106 + (ho20 + (ho20 >> 1));
                drawText(g, c1, x, ydesde, 0, this.font, 7, instance.getFrameData(this.colCount, 0));
                x = 240 - getTextWidth("00:00:0", 0, this.font, 7) >> 1;
                ydesde += ho20 + (ho20 >> 1);
                int digitIdx = 4;
                for (int i = 0; i < 4; i++) {
                    int digit = this.bestSector[digitIdx--];
                    if (i == 1 || i == 3) {
                        drawText(g, ":", x, ydesde, 0, this.font, 7, instance.getFrameData(this.colCount, 0));
                        x += 5;
                    }
                    drawText(g, Integer.toString(digit), x, ydesde, 0, this.font, 7, instance.getFrameData(this.colCount, 0));
                    x += 9;
                }
                // Soft-key frames are drawn in both lower corners only after the timeout.
                if (this.timedOut) {
                    instance.drawFrame(g, 0, 320 - instance.getFrameHeight(((instance.buttonW & ~0xffff) >> 16) + 0 + 4),
                            ((this.font & ~0xffff) >> 16) + 6, 0, instance.getFrameData(this.colCount, 1));
                    instance.drawFrame(g, 240 - instance.getFrameWidth(((instance.buttonW & ~0xffff) >> 16) + 0 + 4),
                            320 - instance.getFrameHeight(((instance.buttonW & ~0xffff) >> 16) + 0 + 4), ((this.font & ~0xffff) >> 16) + 6, 0,
                            instance.getFrameData(this.colCount, 1));
                }
                return;
            }
            case 6:
            case 7: {
                int auxX = 1;
                int ancho_tipos2 = 0;
                int ancho_tipos1 = 0;
                // scoreBuffer marks levels already listed, so each of the 8 appears once in points
                // order.
                boolean[] scoreBuffer = new boolean[8];
                int inicio = 0;
                int ho20 = this.cellPalette[40] + this.cellY[40];
                int ho200 = this.cellPalette[40] + this.cellY[40];
                String c2;
                if (this.drawState == 7) {
                    c2 = new StringBuffer().append("  ").append(Integer.toString(10)).append(" pts").toString();
                } else {
                    c2 = new StringBuffer().append("  ").append("0").append(Integer.toString(0)).append("'")
                            .append("0").append(Integer.toString(0)).append("\"").append(Integer.toString(0)).toString();
                }
                String c1;
                int tamC1 = (c1 = new StringBuffer().append(Integer.toString(8)).append("   ").append(getString(this.levelIds[2])).toString()).length();
                int tamC2 = c2.length();
                // shorten the sample row until name and value fit on the screen
                while (auxX != 0) {
                    int anchR3 = 0;
                    String espacios = c1.substring(0, tamC1);
                    for (int arri = 0; arri < espacios.length(); arri++) {
                        // Glyph width is tile width plus x offset for characters from 32 up, minus
                        // 1 pixel of spacing. A space counts as 4.
                        anchR3 += -1 + ((espacios.charAt(arri) & 0xff) != 32
                                ? this.cellTile[7 + ((espacios.charAt(arri) & 0xff) - 32)] + this.cellX[7 + ((espacios.charAt(arri) & 0xff) - 32)]
                                : 4);
                    }
                    anchR3++;
                    ancho_tipos1 = anchR3;
                    if ((ancho_tipos2 = anchR3 + tamC2 * 8) < 240) {
                        auxX = 0;
                        continue;
                    }
                    if (tamC1 > c1.length() - (c1.length() - (new String("8   ").length() + 5))) {
                        tamC1--;
                        continue;
                    }
                    if (this.drawState == 7) {
                        continue;
                    }
                    tamC2--;
                    if (c2.substring(tamC2, tamC2) == "\"") {
                        tamC2--;
                    }
                    if (tamC2 < c2.length() - (c2.length() - (new String("  ").length() + 5))) {}
                }
                int nameX;
                int auxX2 = (nameX = 240 - ancho_tipos2 >> 1) + ancho_tipos1;
                g.drawImage(this.backdrop, 0, 0, 0);
                String shortTitle;
                String title;
                if (this.drawState == 7) {
                    shortTitle = getString(96);
                    title = getString(87);
                } else if (instance.saveData[78] == 3) {
                    shortTitle = getString(90);
                    title = getString(81);
                } else {
                    shortTitle = getString(93);
                    title = getString(84);
                }
                int titleWidth = 0;
                for (int arri = 0; arri < title.length(); arri++) {
                    titleWidth += (title.charAt(arri) & 0xff) != 32
                            ? this.cellTile[7 + ((title.charAt(arri) & 0xff) - 32)] + this.cellX[7 + ((title.charAt(arri) & 0xff) - 32)] : 4;
                }
                // The short title is used when the full one would be wider than the screen.
                if (titleWidth > 240) {
                    title = shortTitle;
                }
                drawText(g, title, 0, 0, 0, this.font, 7, instance.getFrameData(this.colCount, 0));
                int rows;
                // Rows are limited to what fits below the header, and never more than 8.
                if ((rows = (320 - (ho20 + 1 + (ho20 >> 1)) - ho200) / ho200) > 8) {
                    rows = 8;
                }
                int leaderTime = this.rankings[1];
                for (int arri = 0; arri < rows; arri++) {
                    String name;
                    String value;
                    if (this.drawState == 7) {
                        int max = -1;
                        for (int i = 0; i < 8; i++) {
                            int mira;
                            // When scores tie, level 0 wins, because the +1 gives it priority in
                            // the 8-bit-shifted key.
                            if ((mira = i == 0 ? (this.bestScores[i] << 8) + 1 : this.bestScores[i] << 8) > max && !scoreBuffer[i]) {
                                max = mira;
                                inicio = i;
                            }
                        }
                        scoreBuffer[inicio] = true;
                        name = new StringBuffer().append(Integer.toString(arri + 1)).append("   ").append(getString(this.levelIds[inicio])).toString();
                        value = new StringBuffer().append("  ")
                                .append(max >> 8 < 10
                                ? new StringBuffer().append(" ").append(Integer.toString(max >> 8)).toString()
                                : Integer.toString(max >> 8)).append(" pts").toString();
                        // Each level's rank is written into saveData[54..61].
                        this.saveData[54 + inicio] = (byte) arri;
                    } else {
                        name = new StringBuffer().append(Integer.toString(arri + 1)).append("   ")
                                .append(getString(this.levelIds[this.rankings[arri * 2 + 0]])).toString();
                        int time;
                        if (arri != 0) {
                            // Times after the leader's are stored as gaps and are added back here.
                            // The value is in tenths of a second: for example, 754 becomes
                            // 01'15"4.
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
                        this.saveData[54 + this.rankings[arri * 2 + 0]] = (byte) arri;
                    }
                    if (name.length() <= tamC1) {
                        drawText(g, name, nameX, ho20 + 1 + (ho20 >> 1) + arri * ho200, -1, this.font, 7, instance.getFrameData(this.colCount, 0));
                    } else {
                        drawText(g, name.substring(0, tamC1), nameX, ho20 + 1 + (ho20 >> 1) + arri * ho200, -1, this.font, 7,
                                instance.getFrameData(this.colCount, 0));
                    }
                    if (this.drawState == 7) {
                        drawText(g, value, auxX2, ho20 + 1 + (ho20 >> 1) + arri * ho200, 32776, this.font, 7, instance.getFrameData(this.colCount, 0));
                    } else {
                        drawText(g, value.substring(0, tamC2), auxX2, ho20 + 1 + (ho20 >> 1) + arri * ho200, 32776, this.font, 7,
                                instance.getFrameData(this.colCount, 0));
                    }
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawLine(0, ho20 + 1, 240, ho20 + 1);
                if (instance.saveData[78] == 2 && this.drawState == 6 && this.timedOut) {
                    instance.drawFrame(g, 0, 320 - instance.getFrameHeight(((instance.buttonW & ~0xffff) >> 16) + 0 + 4),
                            ((this.font & ~0xffff) >> 16) + 6, 0, instance.getFrameData(this.colCount, 1));
                    instance.drawFrame(g, 240 - instance.getFrameWidth(((instance.buttonW & ~0xffff) >> 16) + 0 + 4),
                            320 - instance.getFrameHeight(((instance.buttonW & ~0xffff) >> 16) + 0 + 4), ((this.font & ~0xffff) >> 16) + 6, 0,
                            instance.getFrameData(this.colCount, 1));
                }
                break;
            }
            default:
                break;
        }
    }
}
