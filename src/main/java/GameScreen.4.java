import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCn
implements Runnable, PlayerListener {

    String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    int[] formatFlags = {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 1};

    int cursor;
    int[] stringOffsets;
    int[] frameLengths;
    int[] envelopeLevels;
    short[] frameStart;

    int selectedIndex;
    int mixPos;
    int active;
    int[] carState;
    int cursorY;
    int accel;
    int gain;
    int focusCar;
    int pendingRight;
    int idleTicks;
    int[] segmentTable;
    int segmentCount;
    int flagColor;
    int enemyX;
    int enemyY;
    int damageLevel;
    int cameraOffset;
    int accum;

    int[][] cosTable;
    int[][] controlBuffer;
    int[] rowOffsets;
    int drawState;
    int[] clock;
    int elapsed;
    int bufferLength;
    int completedLaps;
    byte fadeLevel;

    public static GameScreen instance = null;
    Random random;
    boolean canPlay;
    int frameMs;
    byte[] settings;
    int eventFlags;

    final void updateState() {
        int flags = this.eventFlags;
        // Bits 32 and 64 set together cancel each other, so both are cleared before either adds
        // its own bits.
        if ((flags & 96) == 96) {
            flags &= -97;
        }

        if ((flags & 32) != 0) {
            flags |= 22;
        }

        if ((flags & 64) != 0) {
            flags |= 26;
        }

        if (this.drawState == 3) {
            flags = this.computeTrackFlags(126);
            if (this.carState[126] < -16320) {
                flags |= 8;
            }

            if (this.carState[126] > 16320) {
                flags |= 4;
            }

            if (this.canPlay && this.fadeLevel == (byte)2) {
                if (instance.settings[78] != 3) {
                    // Simulate the remaining cars until the race is complete
                    while (this.completedLaps < 8) {
                        int clockIndex;
                        // carState holds one 18-int record per car; the player's record starts at
                        // 126, so stepping by 18 below 126 visits only the seven other cars.
                        for (clockIndex = 0; clockIndex < 126; clockIndex += 18) {
                            this.carState[clockIndex + 12] = this.computeTrackFlags(clockIndex);
                            this.updateCar(clockIndex, this.carState[clockIndex + 12]);
                        }

                        // Each simulated step adds 170 to the clock; clock[0] wraps at 2560, i.e.
                        // ten units of 256, so clock[1] below is the tenths digit.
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
                                        // Once the top digit would reach 10, all fields are pinned
                                        // to 9:59.9 so the display never overflows.
                                        this.clock[0] = 2304;
                                        this.clock[2] = 9;
                                        this.clock[3] = 5;
                                        this.clock[4] = 9;
                                    }
                                }
                            }
                        }

                        // clock[1] is the fixed-point clock[0] shifted down by 8, e.g. 2304 >> 8 =
                        // 9.
                        this.clock[1] = this.clock[0] >> 8;
                    }
                }

                this.drawState = 6;
                this.advanceTimer(3000);
                // In mode 3 the result depends on carState[143] and the second argument is true;
                // in other modes index 0 and false are passed.
                if (instance.settings[78] != 3) {
                    if (this.canSteer(0, false)) {
                        this.drawState = 5;
                    } else {
                        this.drawState = 6;
                    }
                } else if (this.canSteer(this.carState[143], true)) {
                    this.drawState = 5;
                } else {
                    this.drawState = 6;
                }

                this.queuePlay(5);
            }
        }

        int previousState = this.carState[134];
        // Mask 18 covers bits 2 and 16; when neither is set the idle counter restarts.
        if ((flags & 18) == 0) {
            this.active = 0;
            this.idleTicks = 0;
        } else {
            this.active = 1;
            ++this.idleTicks;
            // After at least 11 consecutive active ticks above the speed threshold, with no
            // pending pair, a random bit picks which of two adjacent frameStart entries goes to
            // focusCar and which to pendingRight.
            if (this.idleTicks >= 11 && this.carState[141] > 157696 && this.focusCar == -1 && this.pendingRight == -1) {
                int randomBit = this.random.nextInt() & 1;
                this.focusCar = this.frameStart[(this.rowOffsets[1] & 4095) + 0] + randomBit;
                this.pendingRight = this.frameStart[(this.rowOffsets[1] & 4095) + 0] + (randomBit ^ 1);
            }
        }

        // While either pending value is set, bits 2 and 16 stay forced on.
        if (this.focusCar != -1 || this.pendingRight != -1) {
            flags |= 18;
        }

        int carDamage = this.carState[133];
        // The low 4 bits of carState[133] act as a countdown: each tick lowers it by one and sets
        // bit 2 until it reaches zero, leaving the upper bits unchanged.
        if ((carDamage & 15) > 0) {
            this.carState[133] = this.carState[133] & -16 | (carDamage & 15) - 1;
            flags |= 2;
        }

        this.updateCar(126, flags);
        // cursorY rises by accel only when updateCar changed carState[134], and is capped at 320.
        if (this.carState[134] != previousState) {
            this.cursorY += this.accel;
            if (this.cursorY > 320) {
                this.cursorY = 320;
            }
        }

        int speedDelta = this.carState[128] - this.carState[131];
        this.carState[127] = this.cosTable[this.damageLevel >> 8][0] << 8;
        // '$' is the char constant 36, so enemyY advances by speedDelta*36/256; past 256 it wraps
        // to its low 8 bits and enemyX toggles between 0 and 256.
        this.enemyY += speedDelta * '$' >> 8;
        if (this.enemyY > 256) {
            this.enemyY &= 255;
            this.enemyX ^= 256;
        }

        int previousOffset = this.cameraOffset;
        this.cameraOffset = this.controlBuffer[this.damageLevel >> 8][1];
        this.accum += previousOffset - this.cameraOffset >> 8;
        int offsetDelta;
        int push;
        int steer;
        // Push the player's car sideways when the track curves
        if (this.drawState != 3 && (offsetDelta = previousOffset - this.cameraOffset) != 0 && this.cameraOffset != 0 && (steer = this.controlBuffer[this.damageLevel >> 8][0]) != 0) {
            if (offsetDelta < 0) {
                steer = -steer;
            }

            // Each step is an 8.8 fixed-point multiply; steer is halved, then scaled by 80/256 of
            // carState[141], cursorY and gain.
            steer = steer * 128 >> 8;
            push = steer * (this.carState[141] * 80 >> 8) >> 8;
            push = push * this.cursorY >> 8;
            push = push * this.gain >> 8;
            this.carState[126] -= push;
            if (offsetDelta < 0) {
                // The lateral position is clamped only on the side the push moves toward, to
                // ±144128.
                if (this.carState[126] < -144128) {
                    this.carState[126] = -144128;
                }
            } else if (this.carState[126] > 144128) {
                this.carState[126] = 144128;
            }
        }

    }

    final int computeTrackFlags(int car) {
        int flags = 0;
        int enteringNext = 0;
        int ahead = this.carState[car + 10];
        int gapAhead;
        // Positions wrap at bufferLength << 8, so a negative gap gets one lap added to make it a
        // forward distance.
        if ((gapAhead = this.carState[ahead + 2] - this.carState[car + 2]) < 0) {
            gapAhead += this.bufferLength << 8;
        }

        int behind = this.carState[car + 11];
        int gapBehind;
        if ((gapBehind = this.carState[car + 2] - this.carState[behind + 2]) < 0) {
            gapBehind += this.bufferLength << 8;
        }

        int limit;
        if (ahead == 126 && gapAhead < 258048) {
            // The limit is 3*(gap>>8)*1849 >> 20, clamped to 0..2 and packed into the top byte of
            // flagColor.
            limit = 3 * (gapAhead >> 8) * 1849 >> 20;
            if (limit < 0) {
                limit = 0;
            }

            if (limit > 2) {
                limit = 2;
            }

            this.flagColor = (-this.carState[ahead + 0] + this.carState[car + 0]) * 96 >> 16 & 16777215 | limit << 24;
        }

        limit = 315392;
        int segment = this.carState[car + 9];
        int segmentType = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
        int segmentCurve = this.segmentTable[segment * 4 + 0] & 255;
        // Once the car is within 193536 of the segment end it reads the next segment, wrapping its
        // index at segmentCount.
        if (this.carState[car + 2] + 193536 >= this.segmentTable[segment * 4 + 1]) {
            ++segment;
            if (segment >= this.segmentCount) {
                segment -= this.segmentCount;
            }

            segmentType = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
            segmentCurve = this.segmentTable[segment * 4 + 0] & 255;
            enteringNext = 1;
        }

        // The threshold grows with the distance below the player's record, so records further from
        // 126 need a larger carState[car+3] before these rules apply.
        if (this.carState[car + 3] > (126 - car) * 20000) {
            if (segmentType != 2 && enteringNext != 0) {
                if (segmentCurve >= 104) {
                    limit = 177408;
                } else if (segmentCurve == 82) {
                    limit = 216832;
                } else if (segmentCurve == 60) {
                    limit = 256256;
                }
            }

            // frameMs & 3 limits this to one frame in four.
            if (behind == 126 && gapBehind > 120960 && gapBehind < this.bufferLength << 8 >> 1 && (this.frameMs & 3) == 0) {
                flags = 2;
            }

            if (ahead == 126) {
                if (this.carState[141] > 187264) {
                    limit = this.carState[141] * 245 >> 8;
                } else {
                    limit = 315392;
                }
            } else if (gapAhead < 42840) {
                flags |= 2;
            }
        }

        // Bits 4 and 8 pick a side when a nearby car is within 49152 laterally.
        if (gapAhead < 64512 && absInt(this.carState[ahead + 0] - this.carState[car + 0]) < 49152) {
            if (this.carState[ahead + 0] < 0) {
                flags |= 8;
            } else {
                flags |= 4;
            }

            if (gapAhead < 36288 && ahead == 126) {
                this.carState[car + 16] = this.carState[ahead + 16];
            }
        }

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
        // Same 4-bit countdown as the player's carState[133], applied to this car's
        // carState[car+7].
        if ((stunTicks & 15) > 0) {
            this.carState[car + 7] = this.carState[car + 7] & -16 | (stunTicks & 15) - 1;
            flags |= 2;
        }

        // Lateral position is clamped to ±72064.
        if (this.carState[car + 0] > 72064) {
            this.carState[car + 0] = 72064;
        }

        if (this.carState[car + 0] < -72064) {
            this.carState[car + 0] = -72064;
        }

        return flags;
    }

    final void linkTracks() {
        this.flagColor = Integer.MAX_VALUE;
        if (instance.settings[78] != 0 && instance.settings[78] != 3 && this.drawState != 0) {
            int savedPosition = this.carState[128];
            // The player's position is moved back 18144 only while nearest cars are chosen, then
            // restored.
            this.carState[128] -= 18144;

            // Link each car to the nearest car ahead of it, and that car back to it
            for (int i = 0; i < 144; i += 18) {
                int minVal = Integer.MAX_VALUE;
                int minIdx = 0;
                for (int j = 0; j < 144; j += 18) {
                    if (j != i) {
                        int dist = this.carState[j + 2] - this.carState[i + 2];
                        if (dist < 0) {
                            dist += this.bufferLength << 8;
                        }
                        // Strict comparison keeps the first record on ties.
                        if (minVal > dist) {
                            minVal = dist;
                            minIdx = j;
                        }
                    }
                }
                this.carState[i + 10] = minIdx;
                // Each back link is overwritten by the last car that picks minIdx.
                this.carState[minIdx + 11] = i;
            }

            this.carState[128] = savedPosition;

            int car;
            for (car = 0; car < 126; car += 18) {
                this.carState[car + 12] = this.computeTrackFlags(car);
            }

            // All flags are computed before any car updates, so every car reads positions from the
            // same frame.
            for (car = 0; car < 126; car += 18) {
                this.updateCar(car, this.carState[car + 12]);
            }

        }
    }
}
