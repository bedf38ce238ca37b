import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCn
implements Runnable, PlayerListener
{
  String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
  String[] defaultAmrSound = { "/26", "/12", "/22", "/24", "/23", "/9" };

  int currentTrack = -1;
  int soundIndex = -1;
  int stateCounter;
  int menuSelection;
  String[] imagePaths = { "/11", "/8", "/3", "/4", "/14" };

  int levelNumber;
  int[] spriteIds;
  int[] posY;
  int[] speeds;
  int anchorX;
  int anchorY;
  int fadeTimer2;
  int frameTick;
  int scoreValue;
  int[] indexBuffer;
  String[] labelNames;
  int bonusValue;
  int timeLeft;
  int[][] levelData;
  short[] frameLimits;
  short[] animIndex;
  short[] cellTile;
  short[] cellPalette;
  short[] cellX;
  short[] cellY;
  short[] drawCommands;
  int imageCount;
  byte[] cellLayers;
  short[][] cellPoints;
  Image[] images;
  short[] frameCount = new short[imagePaths.length];
  int[] rowBuffer;
  int[] channelSteps = {
    1, 4, 4, 1, 2, 8, 8, 2 };

  int comboIndex;
  boolean soundEnabled;
  Image background;
  int loadCursor;
  int curX;
  int curY;
  int dirtyCount;
  int frameCounter;
  int elapsed2;
  int selectedIndex;
  int[] screenTable;
  int[] savedIndices;
  int[] pitchTable;
  int mixPos;
  int menuX;
  short[] itemWidths;
  short[] itemYs;
  short[] itemFlags;
  short[] itemIds;
  String[] itemTexts;
  boolean active2;
  boolean active3;
  boolean needsInit;
  boolean flashOn;
  boolean keyRepeat;
  boolean dirty;
  byte lastKey;
  int scrollX;
  int maxLabelWidth;
  int dirtyMask;
  int[] defaultScores = { 848, 749, 691, 837, 774, 782, 612, 908, 864 };
  int buttonW;
  int buttonH;
  int altFontIndex;
  public static GameCanvas instance = null;
  boolean canPlay;
  byte[] settings;
  int eventMask;

  final int addEntry(String paramString, int paramInt)
  {
    // The returned value is the base slot for this entry in levelData. Slots are reserved in
    // blocks of 18. For example, the third entry starts at slot 36.
    int i = this.timeLeft;
    this.timeLeft += 18;
    this.labelNames[this.bonusValue] = paramString;
    this.indexBuffer[this.bonusValue] = paramInt;
    this.bonusValue += 1;
    return i;
  }

  final void loadFrames()
  {
    int i = 0;
    this.levelData = new int[this.timeLeft][];
    for (int j = 0; j < this.bonusValue; j++) {
      // Each registered entry is read as a count of rows (s2) by a width (s1). Its rows start at a
      // multiple of 18 from the first entry, so an entry with more than 18 rows would overwrite
      // the next entry's slots.
      DataInputStream localDataInputStream = addResource(this.labelNames[j], this.indexBuffer[j]);
      short s1 = readShortSafe(localDataInputStream);
      short s2 = readShortSafe(localDataInputStream);
      for (int k = 0; k < s2; k++) {
        this.levelData[(k + i)] = new int[s1];
        short[] arrayOfShort = new short[s1];
        readShortArray(localDataInputStream, arrayOfShort);
        for (int m = 0; m < s1; m++) {
          // expand packed 4-bit ARGB into 32-bit ARGB
          this.levelData[(k + i)][m] = ((arrayOfShort[m] & 0xF000) << 16 | (arrayOfShort[m] & 0xF000) << 12 | (arrayOfShort[m] & 0xF00) << 12 | (arrayOfShort[m] & 0xF0) << 8 | (arrayOfShort[m] & 0xF) << 4);
        }
      }
      i += 18;
      closeStream(localDataInputStream);
    }
    // The registration lists are cleared after loading, so the next set of addEntry calls starts
    // again at slot 0.
    resetResources();
  }

  final int[] getFrameData(int paramInt1, int paramInt2)
  {
    return this.levelData[(paramInt1 + paramInt2)];
  }

  final void drawAnimation(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt)
  {
    int i = this.animIndex[paramInt3] & 0xFFF;
    // The top 4 bits give the number of commands, from 0 to 15. The low 12 bits give the start
    // index in drawCommands. Each command uses 4 shorts: dx, dy, frame and one value that is not
    // read here.
    for (int j = (this.animIndex[paramInt3] & 0xF000) >> 12; j > 0; j--) {
      short s = this.drawCommands[(i + 2)];
      drawFrame(paramGraphics, paramInt1 + this.drawCommands[(i + 0)], paramInt2 + this.drawCommands[(i + 1)], s, 0, paramArrayOfInt);
      i += 4;
    }
  }

  final void resetValueStacks()
  {
    this.posY = new int[10];
    this.scoreValue = 0;
    this.frameTick = 0;
    this.fadeTimer2 = 0;
    this.anchorY = 0;
    this.anchorX = 0;
  }

  final void resetResources()
  {
    this.labelNames = new String[10];
    this.indexBuffer = new int[10];
    this.timeLeft = 0;
    this.bonusValue = 0;
  }

  final int getFrameWidth(int paramInt)
  {
    return this.cellTile[paramInt];
  }

  final int getFrameHeight(int paramInt) {
    return this.cellPalette[paramInt];
  }

  final int getTextWidth(String paramString, int paramInt1, int paramInt2, int paramInt3) {
    // The graphics argument is null, so drawText only measures. The width comes from the high half
    // of the packed result.
    return drawText(null, paramString, 0, 0, paramInt1, paramInt2, paramInt3, null) >> 16;
  }

  final int getTextHeight(String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    return drawText(null, paramString, 0, 0, paramInt1, paramInt2, paramInt3, null) & 0xFFFF;
  }

  // returns the right-most x in the high 16 bits and the bottom-most y in the low 16 bits
  final int drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int[] paramArrayOfInt) {
    int i = -1;
    int j = -1;
    if (paramString.length() == 0) {
      return 0;
    }
    int n = 0;
    int i1 = 0;
    int i2 = 1;
    int i3 = 0;
    int i4 = 0;
    int i5 = 0;
    // The mask test is true only when bit 15 is set and bit 31 is clear, so a negative spacing
    // never counts as fixed width. The low bits then give a fixed advance for every glyph. For
    // example, 0x800A gives each glyph a 10-pixel cell.
    if ((paramInt3 & 0x80008000) == 32768) {
      i4 = paramInt3 & ~0x8000;
    }
    // The high 16 bits of paramInt4 are added as an offset to the glyph base, so the low half of
    // paramInt4 is ignored here.
    paramInt5 += ((paramInt4 & 0xFFFF0000) >> 16);

    int i7 = paramInt1;

    int i8 = paramString.length();
    int i9 = 0;

    for (int i10 = 0; i10 < i8; i10++)
      switch (paramString.charAt(i10)) {
      case '\r':
        paramInt1 = i7;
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
        int i6 = paramString.charAt(i10);
        // The glyph index is the base plus the character code minus 32, so ' ' maps to the base.
        // Backspace toggles i9 by 128, which selects a second glyph set placed 128 entries later.
        n = paramInt5 + (i6 - 32) + i9;
        // The line height is taken from the first visible glyph after a line break. After a tab it
        // is fixed at 6. One pixel of spacing is then added.
        if ((paramString.charAt(i10) != ' ') && (i2 != 0)) {
          if (i5 != 0)
            i1 = 6;
          else {
            i1 = this.cellPalette[n];
          }
          i5 = 0;
          i1++;
          i2 = 0;
        }
        // The y position moves down only when the next visible or space character is reached, so
        // trailing newlines do not add height to the measured bounds.
        if (i3 != 0) {
          paramInt2 += i1;
          i7 = paramInt1;
          i3 = 0;
        }
        if (paramString.charAt(i10) != ' ') {
          int k = i7;
          if (i4 != 0) {
            // In fixed-width mode, each glyph is centred in its cell by half of the cell width
            // that it does not fill.
            k += (i4 - (this.cellTile[n] + this.cellX[n])) >> 1;
          }
          if (paramGraphics != null) {
            drawFrame(paramGraphics, k, paramInt2, n, 0, paramArrayOfInt);
          }
          if (i4 != 0)
            i7 += i4;
          else {
            i7 += this.cellTile[n] + this.cellX[n] + paramInt3;
          }
          int i11 = this.cellPalette[n];
          // The bottom edge is cast to short because the result packs it into 16 bits. Drawing
          // past 32767 would wrap to a negative value.
          i11 = (short)(i11 + (paramInt2 + this.cellY[n]));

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
    // Both extents are truncated to 16 bits before packing. If nothing visible was drawn, they
    // stay at -1 and the result is -1.
    j = (short)j;
    i = (short)i;
    return j << 16 | i & 0xFFFF;
  }

  final void ensureImages(int paramInt1, int paramInt2, int[] paramArrayOfInt) {
    int i = 0;
    // Frames are walked downward from paramInt1+paramInt2-1 to paramInt1. Frames that are already
    // converted, or that have no packed data, are skipped.
    for (i = paramInt1 + paramInt2; paramInt2 != 0; paramInt2--) {
      System.gc();
      i--;
      if ((this.cellLayers[i] == 0) || (this.cellPoints[i] == null))
        continue;
      // The buffer has 32 spare ints because the unpackers always write whole shorts. That is 4 or
      // 8 pixels per short, which can run past width*height.
      int j = (this.cellTile[i] * this.cellPalette[i])+32;
      int[] arrayOfInt = decodeFrame(i, paramArrayOfInt, new int[j]);
      this.images[i] = Image.createRGBImage(arrayOfInt, this.cellTile[i], this.cellPalette[i], true);
      // Once the image exists, the packed data is dropped and the layer is set to 0, so drawFrame
      // uses the cached image from then on.
      this.cellPoints[i] = null;
      this.cellLayers[i] = 0;
    }
  }

  final void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt)
  {
    int i = paramInt1 + this.cellX[paramInt3];
    int j = paramInt2 + this.cellY[paramInt3];
    // The frame is clipped against a fixed 240x320 screen. Frames entirely off-screen are skipped
    // before any decoding work.
    if ((i >= 240) || (j >= 320) || (i + this.cellTile[paramInt3] <= 0) || (j + this.cellPalette[paramInt3] <= 0)) {
      return;
    }
    if (this.cellLayers[paramInt3] == 0) {
      paramGraphics.drawRegion(this.images[paramInt3], 0, 0, this.cellTile[paramInt3], this.cellPalette[paramInt3], paramInt4, i, j, 0);
      return;
    }
    int k = (this.cellTile[paramInt3] * this.cellPalette[paramInt3])+32;
    paramGraphics.drawRGB(decodeFrame(paramInt3, paramArrayOfInt, new int[k]), 0, this.cellTile[paramInt3], i, j, this.cellTile[paramInt3], this.cellPalette[paramInt3], true);
  }

  final int[] decodeFrame(int paramInt, int[] paramArrayOfInt1, int[] paramArrayOfInt2) {
    // Only 4 and 2 bits per pixel are handled. Any other non-zero layer value returns null.
    switch (this.cellLayers[paramInt]) {
    case 4:
      unpack4BitPixels(paramArrayOfInt2, this.cellPoints[paramInt], paramArrayOfInt1);
      return paramArrayOfInt2;
    case 2:
      unpack2BitPixels(paramArrayOfInt2, this.cellPoints[paramInt], paramArrayOfInt1);
      return paramArrayOfInt2;
    }
    return null;
  }

  final void unpack4BitPixels(int[] paramArrayOfInt1, short[] paramArrayOfShort, int[] paramArrayOfInt2) {
    int i = 0;
    int j = 0;
    int k;
    // The do-while loop needs this guard so that an empty array writes nothing.
    if ((k = paramArrayOfShort.length) != 0)
      do {
        // Pixels are taken from the least significant field first. Each field is an index into the
        // palette passed in paramArrayOfInt2.
        int m = paramArrayOfShort[(i++)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m & 0xF)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 4 & 0xF)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 8 & 0xF)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 12 & 0xF)];
      }while (--k != 0);
  }

  final void unpack2BitPixels(int[] paramArrayOfInt1, short[] paramArrayOfShort, int[] paramArrayOfInt2) {
    int i = 0;
    int j = 0;
    int k;
    if ((k = paramArrayOfShort.length) != 0)
      do {
        int m = paramArrayOfShort[(i++)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m & 0x3)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 2 & 0x3)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 4 & 0x3)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 6 & 0x3)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 8 & 0x3)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 10 & 0x3)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 12 & 0x3)];
        paramArrayOfInt1[(j++)] = paramArrayOfInt2[(m >> 14 & 0x3)];
      }while (--k != 0);
  }

  final void loadTables()
  {
    this.screenTable = instance.readIntTable(13);
    this.rowBuffer = instance.readIntTable(14);
  }

  final void enterScreen()
  {
    this.dirtyMask = 0;
    this.active2 = false;
    this.active3 = false;
    this.dirty = true;
    instance.playNow(1);
    this.comboIndex = 0;
    instance.initSlots(0, 14400);
    instance.releaseResources();
    instance.buttonW = instance.registerSection(new String("/4"));
    this.scrollX = instance.registerSection(new String("/14"));
    instance.buttonH = instance.addEntry(new String("/15"), 960);
    instance.altFontIndex = instance.addEntry(new String("/15"), 1040);
    instance.loadFrames();
    instance.buildSections();
    // Frames 0 to 6 are converted with palette row 1, and frames 7 to 245 with row 0, of the
    // buttonH entry.
    ensureImages(0, 7, instance.getFrameData(instance.buttonH, 1));
    ensureImages(7, 239, instance.getFrameData(instance.buttonH, 0));
    this.itemWidths = new short[50];
    this.itemYs = new short[50];
    this.itemFlags = new short[50];
    this.itemIds = new short[50];
    this.itemTexts = new String[50];
    this.curY = 0;
    this.curX = 0;
    this.pitchTable = new int[37];
    if (!this.flashOn) {
      this.savedIndices = new int[25];
      this.needsInit = true;
      this.soundEnabled = false;

    }

    this.background = instance.loadImage(new String("/13"));

    this.keyRepeat = true;
    loadTables();

    this.flashOn = true;
    // The slots are set up a second time after the images and tables load, before the first screen
    // is chosen.
    instance.initSlots(0, 14400);
    System.gc();

    boolean flag1 = false;
    // The value -2147483648 (0x80000000) selects the root screen. Other ids in this form have the
    // high bit set, plus a low screen number.
    int i = -2147483648;

    this.mixPos = 0;

    if (instance.settings[77] == 0)
      i = -2147483624;
    if (instance.settings[81] != 1)
    {
      if (instance.settings[78] == 3)
      {
        instance.settings[68] = 1;
        instance.settings[72] = instance.settings[4];
        this.elapsed2 = 0;
        this.selectedIndex = 2;
        i = -2147483640;
        flag1 = true;
      }
      if (instance.settings[78] == 1)
      {
        flag1 = true;
      }

      if (instance.settings[78] == 2)
      {
        instance.settings[68] = 0;
        this.elapsed2 = 0;
        this.selectedIndex = 2;

        int j = 2;
        if ((instance.settings[44] & 0x4) != 0)
          j = 8;
        else if ((instance.settings[44] & 0x2) != 0)
          j = 5;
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
          instance.settings[63] += 1;
          int k = 3;

          // If the bit for the group of 3 containing the new position is not set in settings[44],
          // the position jumps to 6.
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
    if (i == -2147483648)
      changeScreen(-2147483648, 0);
    else
      changeScreen(i, 1);
    if (flag1) {
      // Any of the branches that changed settings[78] state is saved here, after the screen has
      // been chosen.
      instance.saveRecord("S", instance.settings, 78);
    }
    System.gc();
  }

  final void exitScreen()
  {
    this.active2 = false;
    this.background = null;
    instance.cancelPending();
    if (instance.closing) {
      return;
    }
    clearItems();
    this.itemIds = null;
    this.itemFlags = null;
    this.itemYs = null;
    this.itemWidths = null;
    this.itemTexts = null;
    this.pitchTable = null;
    this.screenTable = null;
    this.rowBuffer = null;

    instance.initSlots(0, 0);
    instance.releaseResources();
    System.gc();
  }

  final byte updateScreen()
  {
    byte return_value = 0;
    if (!instance.canPlay) {
      return return_value;
    }

    this.active2 = true;

    if (!this.active3)
    {
      // The first active update after entering only arms the screen. Input is ignored until
      // needsInit or a confirm key is seen.
      if ((!this.needsInit) && ((instance.eventMask & 0x3000010) == 0))
        return return_value;
      this.active3 = true;
      this.needsInit = false;
      return return_value;
    }
    return_value = 0;

    if (this.lastKey != instance.settings[77])
    {
      this.dirty = true;
      this.lastKey = instance.settings[77];
    }

    if ((instance.currentTrack != 1) || (this.dirty))
    {
      if ((this.loadCursor == 0) && (this.mixPos == 0) && (instance.stateCounter != 1) && (instance.menuSelection != 1))
      {
        instance.queuePlay(1);
      }
      if ((this.loadCursor == 4) && (this.mixPos == 1) && (this.dirty))
      {
        instance.cancelPending();
      }
    }

    this.dirty = false;

    // follow a fixed key sequence; completing it sets soundEnabled
    if ((instance.eventMask != 0) && (this.comboIndex < this.channelSteps.length) && (!this.soundEnabled))
    {
      if ((instance.eventMask & this.channelSteps[this.comboIndex]) != 0)
      {
        this.comboIndex += 1;

        // Setting soundEnabled needs every entry of channelSteps to be matched in turn. Any key
        // that does not match the current step starts the sequence over.
        if (this.comboIndex > this.channelSteps.length - 1)
        {
          this.soundEnabled = true;
          this.dirtyMask |= 65535;
        }
      }
      else
      {
        this.comboIndex = 0;
      }

    }

    if ((this.loadCursor == 7) && ((instance.eventMask & 0x1000010) != 0))
    {
      changeScreen(0, 2);
      return return_value;
    }

    if ((this.loadCursor == 5) && ((instance.eventMask & 0x300001F) != 0))
    {
      changeScreen(0, 2);
      return return_value;
    }

    if ((this.loadCursor == 1) || (this.loadCursor == 13) || (this.loadCursor == 3))
    {
      // The list scrolls up by one row only while the remaining content, measured in steps of 20
      // pixels, exceeds the height left below the button frame.
      if (((instance.eventMask & 0xA) != 0) && (this.menuX > -(this.curY - (320 - instance.getFrameHeight(((instance.buttonW & 0xFFFF0000) >> 16) + 0 + 4) - 0 - 0 - 0) / 20)))
      {
        this.menuX -= 1;
        this.dirtyMask |= 65535;
      }

      if (((instance.eventMask & 0x5) != 0) && (this.menuX < 0))
      {
        this.menuX += 1;
        this.dirtyMask |= 65535;
      }

      if ((instance.eventMask & 0x1000010) != 0)
      {
        changeScreen(0, 2);
        return return_value;
      }
    }

    if ((this.loadCursor == 0) || (this.loadCursor == 6))
    {
      int paramInt=this.loadCursor == 0 ? 1 : 2;

      if ((instance.eventMask & 0xA) != 0) {
        applyFlag((byte)0, this.selectedIndex);
        this.selectedIndex += paramInt;
        if (this.selectedIndex >= this.curX)
          this.selectedIndex = 0;
        applyFlag((byte)1, this.selectedIndex);
      }

      if ((instance.eventMask & 0x5) != 0) {
        applyFlag((byte)0, this.selectedIndex);
        this.selectedIndex -= paramInt;
        if (this.selectedIndex < 0)
          this.selectedIndex = (this.curX - 1);
        applyFlag((byte)1, this.selectedIndex);
      }

      if ((instance.eventMask & 0x1000010) != 0)
      {
        instance.settings[82] = 0;
        byte paramInt2 = activateItem(this.itemIds[this.selectedIndex], this.rowBuffer);
        // Default scores are written little-endian, 4 bytes for each of 9 entries, starting at
        // settings[5]. This happens only when the item just activated set settings[82] and the
        // current stack entry is screen 0x80000002.
        if ((instance.settings[82] == 1) && (this.pitchTable[this.mixPos] == -2147483646))
        {
          for (int i = 0; i < 9; i++)
          {
            instance.settings[5+i * 4 + 0] = ((byte)(instance.defaultScores[i] & 0xFF));
            instance.settings[5+i * 4 + 1] = ((byte)(instance.defaultScores[i] >> 8 & 0xFF));
            instance.settings[5+i * 4 + 2] = ((byte)(instance.defaultScores[i] >> 16 & 0xFF));
            instance.settings[5+i * 4 + 3] = ((byte)(instance.defaultScores[i] >> 24 & 0xFF));
          }

          instance.saveRecord("S", instance.settings, 78);
        }

        if (paramInt2 == 1)
        {
          changeScreen(this.dirtyCount, 1);
          if (this.frameCounter != 0) {
            // Up to frameCounter entries are popped from the screen stack. The result is clamped
            // at 0.
            this.mixPos -= this.frameCounter;
            if (this.mixPos < 0)
              this.mixPos = 0;
            this.frameCounter = 0;
          }return return_value;
        }
      }
    }

    if (this.loadCursor == 4)
    {
      if (instance.settings[86] == 0)
      {
        if ((instance.eventMask & 0x8) != 0) {
          instance.settings[80] += 1;
          // settings[80] wraps within 0 to 8 in both directions.
          if (instance.settings[80] > 8)
            instance.settings[80] = 0;
          applyFlag((byte)1, this.selectedIndex);
        }

        if ((instance.eventMask & 0x4) != 0) {
          instance.settings[80] -= 1;
          if (instance.settings[80] < 0)
            instance.settings[80] = 8;
          applyFlag((byte)1, this.selectedIndex);
        }
      }
      if ((instance.eventMask & 0x1000010) != 0)
      {
        if (instance.settings[86] == 1)
        {
          instance.settings[79] = instance.settings[63];
          if (instance.settings[68] == 1)
          {
            instance.settings[78] = 2;
            instance.settings[87] = instance.settings[2];

            instance.settings[4] = instance.settings[72];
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

    if ((this.loadCursor == 12) && ((instance.eventMask & 0x1000010) != 0))
    {
      this.selectedIndex = instance.settings[78];

      this.mixPos = 0;
      this.elapsed2 = 0;
      changeScreen(-2147483640, 1);
      return return_value;
    }

    if ((this.loadCursor == 9) && ((instance.eventMask & 0x1000010) != 0))
    {
      changeScreen(-2147483631, 1);
      return return_value;
    }

    if ((this.loadCursor == 11) && ((instance.eventMask & 0x1000010) != 0))
    {
      changeScreen(-2147483631, 1);
      return return_value;
    }

    if (this.loadCursor == 2)
    {
      instance.delay(3000);

      if (instance.settings[63] == 0)
      {
        for (int j = 0; j < 8; j++) {
          instance.settings[45+j] = 0;
        }
      }

      return_value = 3;
      return return_value;

    }

    // Pressing back at the root (mixPos 0), or when settings[77] is 0, returns 1 to the caller
    // instead of changing the screen.
    if ((this.loadCursor != 2) && (this.loadCursor != 8) && ((instance.eventMask & 0x2000000) != 0))
    {
      if (instance.settings[77] == 0) {
        return_value = 1;
        return return_value;
      }

      if ((this.loadCursor == 4) && (instance.settings[86] == 1))
      {
        this.savedIndices[0] = 2;
        changeScreen(-2147483648, 0);
      }
      else {
        if (this.mixPos == 0) {
          return_value = 1;
          return return_value;
        }
        changeScreen(0, 2);
      }
    }

    return return_value;
  }

  final void changeScreen(int paramInt1, int paramInt2)
  {
    int j;
    clearItems();
    this.curY = 0;
    switch (paramInt2)
    {
    case 0:
      this.mixPos = 0;
      break;
    case 1:
      // Mode 1 pushes the current screen onto pitchTable, with the high bit set, and remembers the
      // selection. Mode 2 pops the previous id. The stack holds 37 entries, and pitchTable must
      // exist before this is called.
      this.savedIndices[this.elapsed2] = this.selectedIndex;
      this.pitchTable[(this.mixPos++)] = (this.elapsed2 | 0x80000000);
      break;
    case 2:
      this.savedIndices[this.elapsed2] = this.selectedIndex;
      paramInt1 = this.pitchTable[(--this.mixPos)];
    }

    int i = 0;
    // screenTable is a flat list of id, header word, item words, and then -1. If no id matches,
    // the read runs past the end.
    for (j = 0; (j < this.screenTable.length) && 
      (this.screenTable[(j++)] != paramInt1); )
      ;
    int k = this.screenTable[(j++)];
    // The low nibble of the header gives the screen kind. Bits 4 to 7 give the start selection: 15
    // means the saved one, 14 means a value read from settings at the index in bits 8 to 11, and
    // any other value is used as the index itself. Kind 10 exits before any items are built.
    this.loadCursor = ((k & 0xF) >> 0);
    int s;
    if (this.loadCursor == 10)
    {
      return;
    }

    while ((s = this.screenTable[(j++)]) != -1) {
      this.itemIds[this.curX] = ((short)(s & 0xFFF));
      wrapLine(this.curX, s);
      this.curX += 1;
    }
    this.elapsed2 = (paramInt1 & 0x7FFFFFFF);
    applyFlag((byte)0, -1);
    if ((this.loadCursor == 0) || (this.loadCursor == 5) || (this.loadCursor == 6))
    {
      // This centres the list vertically in the space below the button frame, with items 26 pixels
      // apart.
      this.menuX = ((320 - instance.getFrameHeight(((instance.buttonW & 0xFFFF0000) >> 16) + 0 + 4) - 0 - 0 - 26 * this.curX) / 2 + 0 + 6);

      for (j = 0; j < this.curX; j++)
        this.itemYs[j] = ((short)(26 * j));
      if ((this.loadCursor == 0) || (this.loadCursor == 6))
      {
        if ((i = (k & 0xF0) >> 4) == 15)
        {
          this.selectedIndex = this.savedIndices[this.elapsed2];
        }
        else
          if (i == 14)
            this.selectedIndex = ((int)instance.settings[((k & 0xF00) >> 8)]);
          else
            this.selectedIndex = ((k & 0xF0) >> 4);
        applyFlag((byte)1, this.selectedIndex);
      }
    }
    if (this.loadCursor == 2)
    {
      this.menuX = ((320 - instance.getFrameHeight(((instance.buttonW & 0xFFFF0000) >> 16) + 0 + 4) - 0 - 0 - 26 * this.curX) / 2 + 0 + 6);

      for (j = 0; j < this.curX - 1; j++)
        this.itemYs[j] = ((short)(26 * j));
      // The last item on this screen is pinned near the bottom edge and right-aligned, instead of
      // following the list.
      this.itemYs[(this.curX - 1)] = ((short)(300 - this.menuX));

      this.itemWidths[(this.curX - 1)] = ((short)(240 - instance.getTextWidth(this.itemTexts[(this.curX - 1)], -1, 0, 7)));
    }

    if (this.loadCursor == 7)
    {
      if (this.keyRepeat)
      {
        this.background = null;
        System.gc();
        this.background = instance.loadImage(new String("/10"));
        this.keyRepeat = false;
      }
    }
    else if (!this.keyRepeat)
    {
      this.background = null;
      System.gc();
      this.background = instance.loadImage(new String("/13"));

      this.keyRepeat = true;
    }
    if ((this.loadCursor == 1) || (this.loadCursor == 13) || (this.loadCursor == 3))
    {
      this.menuX = 0;
    }

    if (this.loadCursor == 6){
      int[] arrayOfInt = { 12, 24, 33 };

      this.maxLabelWidth = -1;

      for (j = 0; j < arrayOfInt.length; j++) {
        int m;if ((m = instance.getTextWidth(instance.getString(arrayOfInt[j]), -1, 0, 7)) > this.maxLabelWidth) {
          this.maxLabelWidth = m;
        }
      }
    }
    this.dirtyMask |= 65535;
  }

  final void clearItems()
  {
    // curX counts down to 0, so changeScreen rebuilds the items from index 0.
    while (this.curX > 0) {
      this.curX -= 1;
      this.itemFlags[this.curX] = 0;
      this.itemTexts[this.curX] = null;
    }
  }

}
