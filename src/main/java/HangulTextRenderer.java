/*
 * Draws Korean dialogue and item text onto a MIDP Graphics using bitmap glyph strips, building
 * each Hangul syllable from separate initial, medial and final pieces cut out of the strips by
 * clipping. Text comes from a UTF-8 resource through loadText, which trims it with parseText and
 * calls reset, or from item lists through buildStuffText. setBounds must run first, since the wrap
 * width, page height and line count that drawText uses come from it. drawText draws the window
 * from startIndex to endIndex, pushing endIndex forward while pending is set, and stops growing at
 * a '&' or '+' or when the page is full; requestRestart then moves the window to the next page.
 * Each strip array holds a white set at index 0 and a black set at index 1, chosen by imageSet.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HangulTextRenderer {

  /**
   * Page height in pixels; a '\r' that would put the next 17-px line past originY + height - 17
   * sends y back to the top and moves startIndex up to endIndex.
   */
  public int height;

  /**
   * Wrap width in pixels: drawText starts a new line once x passes originX + width - 10, leaving
   * room for a 10-px syllable.
   */
  public int width;

  public int lineLimit;

  /**
   * Lines per page, height / 17; when automatic wraps in one drawText call reach it, growth stops.
   * '\r' line breaks are not counted.
   */
  private int maxLines;

  /**
   * Horizontal advance for device-font characters and spaces in drawText; syllables always take
   * 10 px, and digits and letters from the glyph strip 6 px.
   */
  public int charSpacing = 14;

  /**
   * Index into every glyph array: 0 picks the strips from the *_white files, 1 those from *_black.
   * drawSecondaryText ignores it and always uses 0.
   */
  private int imageSet;

  /**
   * Text drawn by drawText; control characters in it are read there as commands rather than
   * glyphs.
   */
  private char[] textChars;

  /**
   * First character drawn by each drawText call; it moves to endIndex on a restart and on a '\r'
   * that overflows the page.
   */
  public int startIndex;

  /**
   * Exclusive end of the drawn window; drawText re-reads it each iteration, so raising it while
   * pending keeps the same call drawing further. It starts at 1 after reset.
   */
  public int endIndex;

  /**
   * Text for drawSecondaryText; it must contain a '&' or '+', the only place that loop stops.
   */
  private char[] secondaryChars;

  /**
   * textChars.length - 1 as set by reset; isFinished compares the current index with it.
   */
  public int lastIndex;

  /**
   * While true each processed character extends endIndex by one; a '&' or '+', or reaching
   * maxLines, clears it, fixing the window so later calls redraw the same characters.
   */
  public boolean pending;

  /**
   * Number drawn in place of '%': 100 as three digits, anything else as two, so 7 shows as "07".
   */
  private byte percentValue;

  /**
   * Number drawn in place of '^', always as two digits.
   */
  private byte caretValue;

  /**
   * Vertical glyph strips: each glyph sits at a fixed pixel offset, and drawImageClipped shows one
   * by shifting the strip up into a clipped cell. Slot 0 is loaded from the white files, slot 1
   * from the black ones.
   */
  public Image[] choseong1Images = new Image[2];

  public Image[] choseong2Images = new Image[2];

  public Image[] choseong3Images = new Image[2];

  public Image[] jungseong1Images = new Image[2];

  public Image[] jungseong2Images = new Image[2];

  public Image[] jongseongImages = new Image[2];

  public Image[] alphaImages = new Image[2];
  
  public Image[] specialImages = new Image[2];

  /**
   * Item names from /txt/stuffname.txt, at most 61; buildStuffText looks an item up by its id
   * minus one.
   */
  public String[] stuffNames;
  
  /**
   * Loaded the same way from /txt/stuffordername.txt, at most 61 entries.
   */
  public String[] stuffOrderNames;

  /**
   * Set by requestRestart and consumed by the next drawText, which then opens a new window
   * starting at the old endIndex.
   */
  private boolean restartPending = false;

  /**
   * Loads both glyph sets (loadWhiteImages also loads the black ones) and both name tables; no
   * text exists yet, so setBounds and then loadText or buildStuffText must run before drawText.
   */
  public HangulTextRenderer(Canvas canvas) {
    Font.getFont(0, 2, 8);
    loadWhiteImages();
    loadStuffNames();
    loadStuffOrderNames();
  }

  /**
   * Reads the whole resource, decodes it as UTF-8 and passes the characters to parseText. Any
   * failure, including a missing resource, is swallowed and leaves the earlier text in place;
   * reset still runs, so the window restarts either way.
   */
  public final void loadText(String path) {
    char[] chars = null;

    try {
      InputStream in = this.getClass().getResourceAsStream(path);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[100];
      int pos = 0;

      int len;
      // Reads 100-byte chunks into the same buffer start until read reports end of stream.
      while((len = in.read(buf, pos, buf.length)) > 0) {
        baos.write(buf, pos, len);
      }

      byte[] b = baos.toByteArray();
      String s = new String(b, pos, b.length, "UTF-8");
      chars = s.toCharArray();
      System.out.println(chars.length);
      in.close();
      baos.close();
    } catch (Exception e) {
    }

    if(chars != null) {
      this.parseText(chars);
    }

    // Runs even when nothing was parsed, so lastIndex and the window match the current textChars.
    this.reset();
  }

  /**
   * Fills slot 1 of each strip array; a failed load skips the remaining ones in order, leaving
   * those slots null.
   */
  public final void loadBlackImages() {
    try {
      this.choseong1Images[1] = Image.createImage("/img/font/cho1_black.png");
      this.choseong2Images[1] = Image.createImage("/img/font/cho2_black.png");
      this.choseong3Images[1] = Image.createImage("/img/font/cho3_black.png");
      this.jungseong1Images[1] = Image.createImage("/img/font/jung1_black.png");
      this.jungseong2Images[1] = Image.createImage("/img/font/jung2_black.png");
      this.jongseongImages[1] = Image.createImage("/img/font/jong_black.png");
      this.alphaImages[1] = Image.createImage("/img/font/alpha_black.png");
      this.specialImages[1] = Image.createImage("/img/font/special_black.png");
    } catch (Exception e) {
    }
  }

  /**
   * Fills slot 0 in the same way, then loads the black set whether or not these loads succeeded.
   */
  public final void loadWhiteImages() {
    try {
      this.choseong1Images[0] = Image.createImage("/img/font/cho1_white.png");
      this.choseong2Images[0] = Image.createImage("/img/font/cho2_white.png");
      this.choseong3Images[0] = Image.createImage("/img/font/cho3_white.png");
      this.jungseong1Images[0] = Image.createImage("/img/font/jung1_white.png");
      this.jungseong2Images[0] = Image.createImage("/img/font/jung2_white.png");
      this.jongseongImages[0] = Image.createImage("/img/font/jong_white.png");
      this.alphaImages[0] = Image.createImage("/img/font/alpha_white.png");
      this.specialImages[0] = Image.createImage("/img/font/special_white.png");
    } catch (Exception e) {
    }
    this.loadBlackImages();
  }

  /**
   * Draws the current window of textChars with its top-left at (bX, bY) and returns true once the
   * last character has been processed with growth stopped. Because endIndex is raised inside the
   * loop while pending is set, one call draws on until a '&' or '+' or a full page; later calls
   * redraw the same window, replaying any '@', '#' and '$' commands in it. advanceType picks the
   * step after each character: 0 adds charSpacing, 1 adds 10, 3 adds 6 and 2 adds nothing.
   */
  public final boolean drawText(Graphics g, int bX, int bY) {
    int x = bX;
    int y = bY;
    int originX = bX;
    int originY = bY;
    boolean finished = false;
    byte numLines = 0;

    // A requested restart resumes growth at the first character after the old window.
    if (this.restartPending) {
      this.pending = true;
      this.startIndex = this.endIndex;
      ++this.endIndex;
      this.restartPending = false;
    }

    for (int index = this.startIndex; index < this.endIndex; ++index) {
      byte advanceType = 0;
      // Digits and letters share one 5x9 strip with 9-px rows: '0'..'9' at rows 0-9, 'A'..'Z' at
      // 10-35 (c - 55) and 'a'..'z' at 36-61 (c - 61), so 'B' is drawn from offset (66 - 55) * 9 =
      // 99.
      if ('0' <= this.textChars[index] && '9' >= this.textChars[index]) {
        this.drawImageClipped(
            g,
            this.alphaImages[this.imageSet],
            x,
            y + 1,
            5,
            9,
            (this.textChars[index] - 48) * 9);
        advanceType = 3;
      } else if ('A' <= this.textChars[index] && 'Z' >= this.textChars[index]) {
        this.drawImageClipped(
            g,
            this.alphaImages[this.imageSet],
            x,
            y + 1,
            5,
            9,
            (this.textChars[index] - 55) * 9);
        advanceType = 3;
      } else if ('a' <= this.textChars[index] && 'z' >= this.textChars[index]) {
        // Letters with descenders sit one pixel lower.
        int offsetY = 1;
        switch (this.textChars[index]) {
          case 'g':
          case 'p':
          case 'q':
          case 'y':
            offsetY = 2;
        }

        this.drawImageClipped(
            g,
            this.alphaImages[this.imageSet],
            x,
            y + offsetY,
            5,
            9,
            (this.textChars[index] - 61) * 9);
        advanceType = 3;
      } else if ('가' <= this.textChars[index]
          && '힣' >= this.textChars[index]) {
        if (this.textChars[index] < '가' || this.textChars[index] > '힣') {
          continue;
        }

        // Hangul syllables are built from up to five clipped pieces within a 10-px advance.
        advanceType = 1;
        // Split the syllable into initial, medial and final jamo indices
        int syllable = this.textChars[index] - '가';
        // For '한' (U+D55C) the offset is 10588, giving initial 18, medial 0 and final 4.
        int choseong = syllable / 588;
        int jungseong = syllable / 28 % 21;
        int jongseong = syllable % 28;
        // Shape 1 covers medials written to the right of the initial (0-7 and 20), shape 2 those
        // written below it (8, 12, 13, 17, 18); compound medials keep -1.
        int vowelShape = -1;
        switch (jungseong) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 20:
            vowelShape = 1;
            break;
          case 8:
          case 12:
          case 13:
          case 17:
          case 18:
            vowelShape = 2;
            break;
        }

        // Without a final, the initial comes from one of three strips by medial shape, and the
        // medial is a single 9x11 piece from jung1 at medial * 11.
        if (jongseong == 0) {
          if (vowelShape == 1) {
            this.drawImageClipped(
                g,
                this.choseong1Images[this.imageSet],
                x,
                y,
                5,
                10,
                choseong * 10);
          } else if (vowelShape == 2) {
            this.drawImageClipped(
                g,
                this.choseong2Images[this.imageSet],
                x + 1,
                y,
                7,
                6,
                choseong * 6);
          } else if (choseong == 0 || choseong == 15) {
            // Initials 0 and 15 with a compound medial have their own two rows in cho3, so 15 is
            // mapped to row 1.
            if (choseong == 15) {
              choseong = 1;
            }

            this.drawImageClipped(
                g,
                this.choseong3Images[this.imageSet],
                x,
                y,
                5,
                6,
                choseong * 6);
          } else {
            // Other initials with a compound medial use the short 6-px rows that start at offset
            // 190 in cho1.
            this.drawImageClipped(
                g,
                this.choseong1Images[this.imageSet],
                x,
                y,
                5,
                6,
                choseong * 6 + 190);
          }

          this.drawImageClipped(
              g,
              this.jungseong1Images[this.imageSet],
              x,
              y,
              9,
              11,
              jungseong * 11);
        } else {
          // With a final, vowelRow selects one of eight 3-px lower strokes at offset 231 in jung1
          // for medials 8-19; medials without a lower part keep -1 and draw none.
          int vowelRow = -1;
          switch (jungseong) {
            case 8:
              vowelRow = 0;
              break;
            case 9:
            case 10:
            case 11:
              vowelRow = 1;
              break;
            case 12:
              vowelRow = 2;
              break;
            case 13:
              vowelRow = 3;
              break;
            case 14:
            case 15:
            case 16:
              vowelRow = 4;
              break;
            case 17:
              vowelRow = 5;
              break;
            case 18:
              vowelRow = 6;
              break;
            case 19:
              vowelRow = 7;
          }

          // Rows 1 and 4 (medials 9-11 and 14-16) take a 5-px initial from cho3 at 12 + initial *
          // 5; the rest take a shortened initial from cho2 or cho1. For '한' vowelRow is -1 and
          // shape is 1, so the initial comes from cho1 at 190 + 18 * 6 = 298.
          if (vowelRow != 1 && vowelRow != 4) {
            if (vowelShape == 2) {
              this.drawImageClipped(
                  g,
                  this.choseong2Images[this.imageSet],
                  x + 1,
                  y,
                  7,
                  5,
                  choseong * 5 + 114);
            } else {
              this.drawImageClipped(
                  g,
                  this.choseong1Images[this.imageSet],
                  x,
                  y,
                  5,
                  6,
                  choseong * 6 + 190);
            }
          } else {
            this.drawImageClipped(
                g,
                this.choseong3Images[this.imageSet],
                x,
                y,
                5,
                5,
                choseong * 5 + 12);
          }

          if (vowelRow >= 0) {
            // The lower stroke normally sits 4 px down; finals 8-15 and 25 raise it to 3 for rows
            // 3 to 6, and the listed initials move it to 3 or 5 for rows 0 and 2.
            int vowelOffsetY = 4;
            switch (jongseong) {
              case 8:
              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
              case 14:
              case 15:
              case 25:
                if (vowelRow == 0 || vowelRow == 2) {
                  switch (choseong) {
                    case 0:
                    case 1:
                    case 15:
                      vowelOffsetY = 3;
                      break;
                    case 5:
                    case 16:
                    case 18:
                      vowelOffsetY = 5;
                      break;
                  }
                }

                if (vowelRow == 3 || vowelRow == 5) {
                  vowelOffsetY = 3;
                }

                if (vowelRow == 6 || vowelRow == 4) {
                  vowelOffsetY = 3;
                }
            }

            // Row 1 overrides the earlier result: 5 px by default, 4 for the listed initials, and
            // 3 when those also have one of the listed finals.
            if (vowelRow == 1) {
              vowelOffsetY = 5;
              switch (choseong) {
                case 0:
                case 1:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                  vowelOffsetY = 4;
                  switch (jongseong) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 25:
                      vowelOffsetY = 3;
                  }
              }
            }

            this.drawImageClipped(
                g,
                this.jungseong1Images[this.imageSet],
                x,
                y + vowelOffsetY,
                9,
                3,
                vowelRow * 3 + 231);
          }

          // The right-hand part of every medial, 4x7 at medial * 7, sits 5 px right of the
          // syllable origin.
          this.drawImageClipped(
              g, this.jungseong2Images[this.imageSet], x + 5, y, 4, 7, jungseong * 7);
          // The final is drawn 6 px down from row final - 1, since final 0 means none; for '한'
          // that is row 3 at offset 15. Medials 1, 5, 6, 10 and 15 shift it 1 px right.
          int jongOffsetX = 0;
          switch (jungseong) {
            case 1:
            case 5:
            case 6:
            case 10:
            case 15:
              jongOffsetX = 1;
          }

          this.drawImageClipped(
              g, this.jongseongImages[this.imageSet], 
              x + jongOffsetX, 
              y + 6, 
              9, 
              5, 
              (jongseong - 1) * 5);
        }
      } else if (this.textChars[index] == '\r') {
        // A carriage return starts a new 17-px line and also consumes the following character,
        // counting it in endIndex while pending so the window still covers both.
        System.out.print("At \r");
        advanceType = 2;
        y += 17;
        if (y > this.height + originY - 17) {
          y = originY;
          this.startIndex = this.endIndex;
        }

        x = originX;
        ++index;
        if (this.pending) {
          ++this.endIndex;
        }
      } else if (this.textChars[index] != '&' && this.textChars[index] != '+') {
        // '@', '#' and '$' consume the next character as a code, its value minus 'A' (so 'C' gives
        // 2), sent to GameCanvas2.applyTextCode on channel 0, 1 or 2; they draw nothing and take
        // no space.
        if (this.textChars[index] == '@') {
          System.out.print("At @");
          ++index;
          if (this.pending) {
            ++this.endIndex;
          }
          GameCanvas2.applyTextCode(0, this.textChars[index] - 65);
          advanceType = 2;
        } else if (this.textChars[index] == '#') {
            System.out.print("At #");
            ++index;
            if (this.pending) {
              ++this.endIndex;
            }
            GameCanvas2.applyTextCode(1, this.textChars[index] - 65);
            advanceType = 2;
        } else if (this.textChars[index] == '$') {
          System.out.print("At $");
          ++index;
          if (this.pending) {
            ++this.endIndex;
          }
          GameCanvas2.applyTextCode(2, this.textChars[index] - 65);
          advanceType = 2;
      } else if (this.textChars[index] == '%') {
          System.out.print("At %");
          // Digits come from the first ten rows of the letter strip; for 100 the rows for '1',
          // '0', '0' are drawn. The digits advance x themselves and, as advanceType stays 0,
          // charSpacing is added after them.
          if (this.percentValue == 100) {
            this.drawImageClipped(
                g, this.alphaImages[this.imageSet], x, y + 1, 5, 9, 9);
            x += 6;
            this.drawImageClipped(
                g, this.alphaImages[this.imageSet], x, y + 1, 5, 9, 0);
            x += 6;
            this.drawImageClipped(
                g, this.alphaImages[this.imageSet], x, y + 1, 5, 9, 0);
            x += 6;
          } else {
            // For 45 this draws rows 4 and 5, at offsets 36 and 45.
            int tens = this.percentValue / 10;
            int ones = this.percentValue % 10;
            this.drawImageClipped(
                g, this.alphaImages[this.imageSet], x, y + 1, 5, 9, tens * 9);
            x += 6;
            this.drawImageClipped(
                g, this.alphaImages[this.imageSet], x, y + 1, 5, 9, ones * 9);
            x += 6;
          }
        } else if (this.textChars[index] == '^') {
          System.out.print("At ^");
          int tens = this.caretValue / 10;
          int ones = this.caretValue % 10;
          this.drawImageClipped(
              g, this.alphaImages[this.imageSet], x, y + 1, 5, 9, tens * 9);
          x += 6;
          this.drawImageClipped(
              g, this.alphaImages[this.imageSet], x, y + 1, 5, 9, ones * 9);
          x += 6;
        } else if (this.textChars[index] != ' ') {
          // Any other non-space character is drawn with the current device font in red, anchored
          // top-left; a space draws nothing but still advances by charSpacing.
          g.setColor(16711680);
          g.drawChar(this.textChars[index], x, y + 1, 20);
        }
      } else {
        // '&' and '+' draw nothing and stop the window from growing; isFinished can report
        // completion only after this or a full page.
        this.pending = false;
      }

      if (advanceType == 0) {
        x += this.charSpacing;
      } else if (advanceType == 1) {
        x += 10;
      } else if (advanceType == 3) {
        x += 6;
      }

      // Automatic wrap; once numLines reaches maxLines growth stops at this character.
      if (x > this.width + originX - 10) {
        y += 17;
        x = originX;
        ++numLines;
        if (numLines == this.maxLines) {
          this.pending = false;
        }
      }

      // Growing endIndex here is what makes the loop continue to the next character in the same
      // call.
      if (this.pending) {
        ++this.endIndex;
      }

      // Only the last iteration's result is returned.
      finished = this.isFinished(index);
    }

    return finished;
  }

  /**
   * Draws secondaryChars from the start in the white set and returns true when it reaches a '&' or
   * '+'. count begins at 1 and rises by one per non-terminal character, so the whole string up to
   * the terminator is drawn in one call. Unlike drawText it has no letters or commands: digits use
   * the letter strip, other non-space characters use the 7x9 special strip, and lines wrap at a
   * fixed x of 156.
   */
  public final boolean drawSecondaryText(Graphics g, int bX, int bY) {
    System.out.println("drawChars2");
    int x = bX;
    int y = bY;
    boolean finished = false;
    int count = 1;
    boolean reading = true;

    for (int index = 0; index < count; ++index) {
      byte advanceType = 0;
      if ('0' <= this.secondaryChars[index] && '9' >= this.secondaryChars[index]) {
        // Digits keep advanceType 0, which here means a 6-px step.
        this.drawImageClipped(
            g,
            this.alphaImages[0],
            x,
            y + 1,
            5,
            9,
            (this.secondaryChars[index] - 48) * 9);
      } else if ('가' <= this.secondaryChars[index] && '힣' >= this.secondaryChars[index]) {
        if (this.secondaryChars[index] < '가' || this.secondaryChars[index] > '힣') {
          continue;
        }

        advanceType = 1;
        // Split the syllable into initial, medial and final jamo indices
        int syllable = this.secondaryChars[index] - '가';
        int choseong = syllable / 588;
        int jungseong = syllable / 28 % 21;
        int jongseong = syllable % 28;
        int vowelShape = -1;
        switch (jungseong) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 20:
            vowelShape = 1;
            break;
          case 8:
          case 12:
          case 13:
          case 17:
          case 18:
            vowelShape = 2;
            break;
        }

        if (jongseong == 0) {
          if (vowelShape == 1) {
            this.drawImageClipped(
                g, this.choseong1Images[0], x, y, 5, 10, choseong * 10);
          } else if (vowelShape == 2) {
            this.drawImageClipped(
                g, this.choseong2Images[0], x + 1, y, 7, 6, choseong * 6);
          } else if (choseong == 0 || choseong == 15) {
            if (choseong == 15) {
              choseong = 1;
            }

            this.drawImageClipped(
                g, this.choseong3Images[0], x, y, 5, 6, choseong * 6);
          } else {
            this.drawImageClipped(
                g,
                this.choseong1Images[0],
                x,
                y,
                5,
                6,
                choseong * 6 + 190);
          }

          this.drawImageClipped(
              g,
              this.jungseong1Images[0],
              x,
              y,
              9,
              11,
              jungseong * 11);
        } else {
          int vowelRow = -1;
          switch (jungseong) {
            case 8:
              vowelRow = 0;
              break;
            case 9:
            case 10:
            case 11:
              vowelRow = 1;
              break;
            case 12:
              vowelRow = 2;
              break;
            case 13:
              vowelRow = 3;
              break;
            case 14:
            case 15:
            case 16:
              vowelRow = 4;
              break;
            case 17:
              vowelRow = 5;
              break;
            case 18:
              vowelRow = 6;
              break;
            case 19:
              vowelRow = 7;
          }

          if (vowelRow != 1 && vowelRow != 4) {
            if (vowelShape == 2) {
              this.drawImageClipped(
                  g,
                  this.choseong2Images[0],
                  x + 1,
                  y,
                  7,
                  5,
                  choseong * 5 + 114);
            } else {
              this.drawImageClipped(
                  g,
                  this.choseong1Images[0],
                  x,
                  y,
                  5,
                  6,
                  choseong * 6 + 190);
            }
          } else {
            this.drawImageClipped(
                g, this.choseong3Images[0], x, y, 5, 5, choseong * 5 + 12);
          }

          if (vowelRow >= 0) {
            int vowelOffsetY = 4;
            switch (jongseong) {
              case 8:
              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
              case 14:
              case 15:
              case 25:
                if (vowelRow == 0 || vowelRow == 2) {
                  switch (choseong) {
                    case 0:
                    case 1:
                    case 15:
                      vowelOffsetY = 3;
                      break;
                    case 5:
                    case 16:
                    case 18:
                      vowelOffsetY = 5;
                      break;
                  }
                }

                if (vowelRow == 3 || vowelRow == 5) {
                  vowelOffsetY = 3;
                }

                if (vowelRow == 6 || vowelRow == 4) {
                  vowelOffsetY = 3;
                }
            }

            if (vowelRow == 1) {
              vowelOffsetY = 5;
              switch (choseong) {
                case 0:
                case 1:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                  vowelOffsetY = 4;
                  switch (jongseong) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 25:
                      vowelOffsetY = 3;
                  }
              }
            }

            this.drawImageClipped(
                g,
                this.jungseong1Images[0],
                x,
                y + vowelOffsetY,
                9,
                3,
                vowelRow * 3 + 231);
          }

          this.drawImageClipped(
              g, this.jungseong2Images[0], x + 5, y, 4, 7, jungseong * 7);
          int jongOffsetX = 0;
          switch (jungseong) {
            case 1:
            case 5:
            case 6:
            case 10:
            case 15:
              jongOffsetX = 1;
          }

          this.drawImageClipped(
              g, this.jongseongImages[0], 
              x + jongOffsetX, 
              y + 6, 
              9, 
              5, 
              (jongseong - 1) * 5);
        }
      } else if (this.secondaryChars[index] != '&' && this.secondaryChars[index] != '+') {
        if (this.secondaryChars[index] != ' ') {
          // Punctuation rows come from charToIndex, 9 px each; '?' maps to row 20, offset 180.
          this.drawImageClipped(
              g,
              this.specialImages[0],
              x,
              y + 1,
              7,
              9,
              this.charToIndex(this.secondaryChars[index]) * 9);
        }
      } else {
        reading = false;
      }

      if (advanceType == 0) {
        x += 6;
      } else if (advanceType == 1) {
        x += 10;
      }

      // Wraps at a fixed x rather than at width.
      if (x > 156) {
        y += 17;
        x = bX;
      }

      // Keep reading until a '&' or '+' terminator is reached
      if (!reading) {
        finished = true;
      } else {
        ++count;
      }
    }

    return finished;
  }

  /**
   * True only when index is the final character of textChars and the window has stopped growing.
   */
  public final boolean isFinished(int index) {
    boolean finished = false;
    if (index == this.lastIndex && !this.pending) {
      finished = true;
    }

    return finished;
  }

  /**
   * Limits drawing to the clipWidth x clipHeight cell at (xPos, yPos) and draws the whole strip
   * textImagePos pixels higher, so the strip rows from textImagePos down show through the cell.
   * For digit '3' the strip is drawn at yPos - 27, showing rows 27-35. The clip is then reset to
   * the full 176x208 area; clipRect intersects with the current clip, so without the reset later
   * cells would be cut away.
   */
  public final void drawImageClipped(
      Graphics g,
      Image image,
      int xPos,
      int yPos,
      int clipWidth,
      int clipHeight,
      int textImagePos) {
    g.clipRect(xPos, yPos, clipWidth, clipHeight);
    g.drawImage(image, xPos, yPos - textImagePos, 20);
    g.setClip(0, 0, 176, 208);
  }

  public final void setSecondaryText(String text) {
    this.secondaryChars = null;
    this.secondaryChars = text.toCharArray();
  }

  // Drops the first character and keeps the text up to and including the first '+'
  public final void parseText(char[] raw) {
    this.textChars = null;
    int length = raw.length - 1;
    char[] body = new char[length];
    System.arraycopy(raw, 1, body, 0, length);
    length = 0;

    int i;
    for (i = 0; i < body.length; ++i) {
      if (body[i] == '+') {
        length = i + 1;
        break;
      }
    }

    // When no '+' is found the kept length stays 0 and textChars becomes empty.
    this.textChars = new char[length];
    System.arraycopy(body, 0, this.textChars, 0, length);
  }

  /**
   * Takes effect at the next drawText call, after the current window has stopped growing.
   */
  public final void requestRestart() {
    this.restartPending = true;
  }

  /**
   * Builds textChars from items as pairs {id, count}: each becomes the name for id - 1, a space,
   * the count and a fixed suffix character, followed by ',' or '&'. onLine counts commas, so with
   * breakEvery 2 items end with ',', ',', '&' and repeat, giving groups of three items each closed
   * by '&', which stops drawText growth. The text is used as is, with no first character dropped
   * and no '+' added, and reset restarts the window.
   */
  public final void buildStuffText(int[][] items, int breakEvery, int lines) {
    int count = items.length;
    byte onLine = 0;
    StringBuffer buffer = new StringBuffer();

    for (byte itemIdx = 0; itemIdx < count; ++itemIdx) {
      buffer.append(stuffNames[items[itemIdx][0] - 1])
          .append(" ")
          .append(items[itemIdx][1])
          .append("\u4E2A");
      if (breakEvery > onLine) {
        buffer.append(",");
        ++onLine;
      } else {
        buffer.append("&");
        onLine = 0;
      }
    }

    this.lineLimit = lines;
    this.textChars = null;
    this.textChars = buffer.toString().toCharArray();
    this.reset();
  }

  public final void setValues(byte percent, byte caret) {
    this.percentValue = percent;
    this.caretValue = caret;
  }

  /**
   * maxLines uses the 17-px line pitch, so a height of 60 allows 3 wrapped lines.
   */
  public final void setBounds(int width, int height, int lineLimit, int imageSet) {
    this.width = width;
    this.height = height;
    this.lineLimit = lineLimit;
    this.imageSet = imageSet;
    this.maxLines = height / 17;
  }

  /**
   * Rewinds the window to the first character and turns growth back on; with no text yet lastIndex
   * keeps its old value.
   */
  public final void reset() {
    this.startIndex = 0;
    this.endIndex = 1;
    if (this.textChars != null) {
      this.lastIndex = this.textChars.length - 1;
    }

    this.pending = true;
  }
  
  /**
   * Reads /txt/stuffname.txt as UTF-8 and splits it at '|' (code 124) into at most 61 names. Each
   * name must be followed by '|'; text after the last one is dropped. The split runs outside the
   * try, so the resource must be present.
   */
  public final void loadStuffNames() {
    stuffNames = new String[61];
    InputStream in = null;
    byte[] buf = null;
    int pos = 0;
    int end = 0;
    String s = null;

    try {
      in = this.getClass().getResourceAsStream("/txt/stuffname.txt");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      buf = new byte[100];
      pos = 0;

      while((end = in.read(buf, pos, buf.length)) > 0) {
        baos.write(buf, pos, end);
      }

      buf = baos.toByteArray();
      s = new String(buf, pos, buf.length, "UTF-8");
      in.close();
      baos.close();
    } catch (Exception e) {
    }

    pos = 0;

    // Each pass stores the text before the first '|' and cuts the string just past it.
    for(end = 0; pos < 61 && (end = s.indexOf(124)) > -1; s = s.substring(end + 1, s.length())) {
      this.stuffNames[pos] = s.substring(0, end);
      ++pos;
    }

  }
  
  /**
   * Same as loadStuffNames, for /txt/stuffordername.txt.
   */
  public final void loadStuffOrderNames() {
    stuffOrderNames = new String[61];
    InputStream in = null;
    byte[] buf = null;
    int pos = 0;
    int end = 0;
    String s = null;

    try {
      in = this.getClass().getResourceAsStream("/txt/stuffordername.txt");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      buf = new byte[100];

      while((end = in.read(buf, pos, buf.length)) > 0) {
        baos.write(buf, pos, end);
      }

      buf = baos.toByteArray();
      s = new String(buf, pos, buf.length, "UTF-8");
      in.close();
      baos.close();
    } catch (Exception e) {
    }

    pos = 0;

    for(end = 0; pos < 61 && (end = s.indexOf(124)) > -1; s = s.substring(end + 1, s.length())) {
      this.stuffOrderNames[pos] = s.substring(0, end);
      ++pos;
    }

  }

  /**
   * Maps an ASCII punctuation code to a row of the special strip: '!' through '/', ':' through
   * '@', '[' through '`' and '{' through '~'. Both 39 and 96 map to row 27; every other code,
   * including letters and digits, falls back to row 32.
   */
  private final int charToIndex(int code) {
    int index = 32;
    switch (code) {
      case 33:
        index = 0;
        break;
      case 34:
        index = 1;
        break;
      case 35:
        index = 2;
        break;
      case 36:
        index = 3;
        break;
      case 37:
        index = 4;
        break;
      case 38:
        index = 5;
        break;
      case 39:
        index = 27;
        break;
      case 40:
        index = 7;
        break;
      case 41:
        index = 8;
        break;
      case 42:
        index = 9;
        break;
      case 43:
        index = 10;
        break;
      case 44:
        index = 11;
        break;
      case 45:
        index = 12;
        break;
      case 46:
        index = 13;
        break;
      case 47:
        index = 14;
        break;
      case 58:
        index = 15;
        break;
      case 59:
        index = 16;
        break;
      case 60:
        index = 17;
        break;
      case 61:
        index = 18;
        break;
      case 62:
        index = 19;
        break;
      case 63:
        index = 20;
        break;
      case 64:
        index = 21;
        break;
      case 91:
        index = 22;
        break;
      case 92:
        index = 23;
        break;
      case 93:
        index = 24;
        break;
      case 94:
        index = 25;
        break;
      case 95:
        index = 26;
        break;
      case 96:
        index = 27;
        break;
      case 123:
        index = 28;
        break;
      case 124:
        index = 29;
        break;
      case 125:
        index = 30;
        break;
      case 126:
        index = 31;
        break;
      default:
        break;
    }

    return index;
  }
}
