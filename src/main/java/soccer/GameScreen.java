/*
 * Runs a top-down soccer match and the menus around it on a MIDP canvas. Each paint call either
 * advances one match frame and draws it, or draws the current menu screen. A match frame handles
 * player input, then the computer players and the referee, then a trial-and-redo move for every
 * unit, with restarts when the ball leaves the lines, then collisions and dust, and finally the
 * pitch, units and HUD. handleInput moves between screens using static key flags. Images come from
 * pak streams read strictly in order, and settings and the cup table go through ScoreStore records
 * 5 to 20.
 */
package soccer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

final class GameScreen {

  /**
   * Incremented once per paint. Its parity gates the AI, friction and collision checks, so those
   * run every other frame.
   */
  private int frameCounter;
  /**
   * Indexed [column][row]. Values below 20 are drawn as tile images. Marker codes from 26 to 73
   * are consumed by placeUnits on the first spawn.
   */
  private byte[][] mapTiles;
  /**
   * Slot 0 is left null. Slots 1 to 15 hold the grass and stripe tiles that loadImages reads from
   * the shared pak.
   */
  private Image[] tileImages;
  /**
   * Rows 0 to 9 are team kits: frames 0 to 8 walk, 9 to 12 kick, 13 the flag. Row 16 holds the
   * ball frames plus its shadow at 4. Rows 17 and 18 are the map objects, and row 19 is the
   * referee.
   */
  private Image[][] sprites;
  /**
   * [0][0] marks the controlled player and [1][0] the other players and the referee's shadow. Row
   * 6 holds the dust puff frames drawn by drawProjectiles.
   */
  private Image[][] markers;
  /**
   * Holds the legal image first and the title images later. It is null when an image failed to
   * load, and paint checks for that before drawing.
   */
  private Image logoImage;
  private Image rightArrow;
  private Image leftArrow;
  /**
   * Extra title layer drawn centred behind the logo on menu screens. It stays null if the load in
   * handleInput fails.
   */
  private Image overlayImage = null;
  private Game game;
  private ScoreStore recordStore;
  private SoundPlayer sound;
  /**
   * Placeholder map size. loadLevel overwrites both dimensions from the map file header before any
   * tile is read.
   */
  private static byte mapRows = 2;
  private static byte mapCols = 2;
  /**
   * Used as a tileCode sentinel in paint: the rest of a unit's step is skipped for this frame. A
   * map tile of this value has the same effect.
   */
  private static byte skipCode = 20;
  private static int tileImageCount = 108;
  /**
   * Size of the units array. Also the "no unit" value for ballHolder, tackler, spawnUnit and the
   * target searches.
   */
  private static byte unitCount = 38;
  /**
   * Team index 0 to 9. The same value serves as a unit's kind (startValue), its side
   * (currentValue) and its sprite row.
   */
  private byte playerSide = 0;
  private byte opponentSide = 0;
  private static byte markerTypes = 7;
  private static byte projectileCount = 40;
  private static byte spare = 0;
  /**
   * Either 1 or -1. With 1, the player's team attacks the top goal (y near 0) and the opponent the
   * bottom one. drawHud flips it at each half.
   */
  private byte attackDirection = 1;
  /**
   * When 1, the next placeUnits call swaps the two sides' units, so the teams change ends. It is
   * cleared there.
   */
  private byte swapSides = 0;
  /**
   * Must stay equal to 1 << tileShift. Some code multiplies by tileSize and some shifts by
   * tileShift for the same conversion.
   */
  private static byte tileSize = 16;
  private static int tileShift = 4;
  /**
   * Index of the unit the user steers. Re-picked every other frame as the team-mate nearest the
   * ball.
   */
  private static byte activeUnit = 0;
  /**
   * Index of the ball unit, set when marker 69 is spawned. Every camera offset is computed from
   * this unit's position.
   */
  private static byte ballUnit;
  /**
   * Opponent-side unit closest to the ball on the last scan. The AI uses it to keep that unit
   * chasing even when far from its anchor.
   */
  private static byte nearestRival = 0;
  /**
   * A permutation of unit indexes kept sorted by screen depth. It persists between frames, so the
   * sort in drawUnits usually makes few swaps.
   */
  private byte[] drawOrder;
  private PlayerState[] units = new PlayerState[unitCount];
  private PlayerState[] projectiles = new PlayerState[projectileCount];
  /**
   * False makes placeUnits spawn units from map markers. True makes it only move existing units
   * back to their starts.
   */
  private boolean mapLoaded = false;
  /**
   * Round offered by the level menu's continue item. A value of 0 or less greys out that item and
   * makes the cursor skip it.
   */
  private static int displayLevel;
  /**
   * Cup round from 0 to 8; above 8 the cup is over. It raises computer player speed and tackle and
   * pass chances, and it picks the opponent.
   */
  private static int round;
  private static int playerScore;
  private static int opponentScore;
  /**
   * Half counter. handleInput plays another half while it is below 2, and drawResult uses it to
   * choose its texts.
   */
  private static int matchPhase;
  /**
   * Stops the overtime banner from being restarted every frame once a drawn second half runs past
   * time.
   */
  private static int timeoutShown = 0;
  /**
   * The key flags are set outside this class. In a match, the combination flags cleared each frame
   * act for a single frame, while the others stay held until cleared.
   */
  static boolean keyUp;
  static boolean keyDown;
  static boolean keyLeft;
  static boolean keyRight;
  static boolean keyUpLeft;
  static boolean keyUpFire;
  static boolean keyUpPass;
  static boolean keyLeftFire;
  static boolean keyLeftPass;
  static boolean keyRightFire;
  static boolean keyRightPass;
  static boolean keyDownFire;
  static boolean keyDownPass;
  static boolean keyCancel;
  static boolean keyAction;
  static boolean keyMenu;
  static boolean keySelect;
  static boolean keyDownRight;
  static boolean keyDownLeft;
  static boolean keyDownLeftFire;
  static boolean keyDownRightFire;
  static boolean keyUpRight;
  static boolean keyUpRightFire;
  static boolean keyUpRightPass;
  static boolean keyDownLeftPass;
  static boolean keyLeftChip;
  static boolean keyRightChip;
  static boolean keyUpChip;
  static boolean keyDownChip;
  static boolean keyFire;
  static boolean keyPass;
  static boolean keyShoot;
  /**
   * Index of the unit carrying the ball, or unitCount when the ball is loose. While set, paint
   * pins the ball to this unit.
   */
  private static int ballHolder;
  /**
   * Last unit to gain the ball or be handed it at a restart. When the ball goes out, its side
   * decides between goal kick, corner or throw-in.
   */
  private static int tackler;
  /**
   * A shared static loop counter that several methods reset and reuse. It must not carry a meaning
   * across calls.
   */
  private static int loopIndex;
  private static int screenWidth;
  private static int screenHeight;
  private static int centerY;
  private static int centerX;
  /**
   * Sub-tile pixel shift from clampOffsetX, from -15 to 0. drawPitch adds it to every tile and
   * line position.
   */
  private byte scrollRemainderX;
  private byte scrollRemainderY;
  /**
   * Frames left for the scoreboard with team names and scores. placeUnits sets it to 15 and
   * drawHud counts it down. A banner cannot finish while it is above zero.
   */
  private int messageTimer;
  /**
   * True when a per-file spak stream was found. Such entries have no 26-byte header before their
   * size field.
   */
  private boolean usingSpak = false;
  private byte[] dataBuffer;
  private DataInputStream dataStream;
  /**
   * Holds each entry's byte size, not an offset. readImage reads exactly that many bytes for the
   * entry at pakIndex.
   */
  private short[] pakOffsets;
  private short pakIndex = 0;
  private short pakCount = 0;
  /**
   * 1-based index of the highlighted menu item. On the team select screen it is the team number
   * plus one.
   */
  public int menuCursor = 1;
  /**
   * First squad name listed on the team select screen, from 1 to 12. Up and down scroll it.
   */
  private int subCursor = 1;
  public static int soundOn = 1;
  private static int skillLevel = 1;
  /**
   * 0 when idle. Set to 2 to start a loading countdown in paint, which does the heavy load once it
   * passes 10.
   */
  private int introStep = 0;
  /**
   * Gains 24 per live frame. drawHud shows minutes as matchClock/600 and seconds as the remainder
   * over 10, and ends a half above 27000, which is 45:00.
   */
  private int matchClock;
  private String textLine;
  private String banner;
  private int textWidth;
  /**
   * Frames since the last reset, in every state. handleInput waits for it to pass 20 before
   * leaving timed screens, and the banner rises by it.
   */
  private int bannerTimer = 0;
  /**
   * 1 while play is live. 0 while the banner is shown, during which the simulation is frozen but
   * still drawn.
   */
  private int bannerShown = 0;
  int screenState = ww_Main.menuState;
  /**
   * Menu screen id from 0 to 11, dispatched by paint and handleInput. Set to matchScreen to enter
   * a match.
   */
  private int screen = 9;
  /**
   * Goals the player has scored across the current cup. It is the score ranked in the standings
   * table.
   */
  private int cupProgress = 0;
  private static int showTiles = 1;
  private static int showShadows = 1;
  /**
   * Screen that the options menu returns to: 1 when opened from the in-match menu, 3 from the
   * level menu.
   */
  private int gameMode;
  /**
   * Set during overtime of a drawn second half. It adds 2 to the ball's sprite frame index.
   */
  private int celebrateFlag = 0;
  private String[] texts;
  private String[][] squadNames;
  private int awayKeeperX;
  private int awayKeeperY;
  private int homeKeeperX;
  private int homeKeeperY;
  private int kickoffSide;
  /**
   * Three standings rows, each holding a team, a goal total and a round, loaded from records 12 to
   * 20. A team of -1 means the row is empty and is not drawn.
   */
  private int topTeamA = -1;
  private int topTeamAScore = 0;
  private int topTeamAWins = 0;
  private int midTeamA = -1;
  private int midTeamAScore = 0;
  private int midTeamAWins = 0;
  private int lowTeamA = -1;
  private int lowTeamAScore = 0;
  private int lowTeamAWins = 0;
  private Random random = new Random();
  /**
   * One pair of colours per team. drawHud fills the possession bar with the first and its inner
   * panel with the second.
   */
  private static int[][] teamColors = {{89975, 12171191}, 
    {7894786, 1679619}, 
    {616214, 9936899}, 
    {7866882, 12894914}, 
    {8158332, 10682625}, 
    {786432, 12894914}, 
    {136056, 7171532}, 
    {655992, 10921124}, 
    {7239682, 12894914}, 
    {1181961, 10921124}};

  GameScreen(Game game) {
    this.game = game;
    this.recordStore = new ScoreStore();
    this.sound = new SoundPlayer(this);
    this.screen = 9;
    screenWidth = Game.getScreenWidth();
    screenHeight = Game.getScreenHeight();
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    // Starts as the identity order. drawUnits then keeps it sorted by depth.
    this.drawOrder = new byte[unitCount];
    loopIndex = 0;
    while (loopIndex < unitCount) {
      this.units[loopIndex] = new PlayerState((byte) 0);
      this.drawOrder[loopIndex] = (byte) loopIndex;
      loopIndex++;
    }

    loopIndex = 0;
    while (loopIndex < projectileCount) {
      this.projectiles[loopIndex] = new PlayerState((byte) 6);
      loopIndex++;
    }

    this.tileImages = new Image[tileImageCount];
    this.sprites = new Image[22][14];
    this.markers = new Image[markerTypes][8];
    // Saved settings are read only when the store has records. The cup table is read only when
    // more than 11 records exist, since its ids start at 12.
    this.recordStore.openStore();
    if (this.recordStore.getRecordCount() > 0) {
      this.loadSettings();
    }

    if (this.recordStore.getRecordCount() > 11) {
      this.loadCupState();
    }

    // The continue option offers the saved round. A finished cup (round above 8) offers nothing,
    // which disables that item.
    if ((displayLevel = round) > 8) {
      displayLevel = 0;
    }

    try {
      // A failed load leaves logoImage null. paint checks for null before drawing it.
      this.logoImage = Image.createImage("/legal.png");
    } catch (Exception e) {
    }

    // The returned array has 210 slots. Slots past the last non-empty line stay null.
    this.texts = this.loadStrings("/text.txt", 205);
    this.buildTeamNames();
  }

  /**
   * Callers reduce the result modulo a small n to pick a value. For example, randomPositive() % 5
   * - 2 spreads a value over -2 to 2.
   */
  private int randomPositive() {
    return Math.abs(this.random.nextInt());
  }

  private String[] loadStrings(String path, int maxLines) {
    String[] lines = new String[210];
    byte[] lineBytes = new byte[80];
    int lineCount = 0;
    int length = 0;

    for (int k = 0; k < 80; ++k) {
      lineBytes[k] = 0;
    }

    try {
      InputStream in = this.getClass().getResourceAsStream(path);
      char c;
      while ((c = (char) in.read()) != '\uffff' && lineCount < 205) {
        if (c != '\n' && c != '\0' && c != '\r') {
          lineBytes[length] = (byte) c;
          length++;
          continue;
        }
        // The terminator goes into the 80-byte buffer. The decoder below walks the whole buffer,
        // but zero bytes are dropped, so the cleared tail adds nothing.
        lineBytes[length] = 0;
        // decode the collected UTF-8 bytes of one line
        char[] chars = new char[lineBytes.length];
        int charCount = 0;

        for (int k = 0; k < lineBytes.length; ++k) {
          int code;
          // Bytes from 0xC0 to 0xDF start a 2-byte sequence and larger ones a 3-byte one. For
          // example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
          if ((code = lineBytes[k] & 0xff) >= 128) {
            if (code < 224) {
              ++k;
              code = (code & 0x1f) << 6 | lineBytes[k] & 0x3f;
            } else {
              // Three-byte form: 4 bits from the lead byte, then 6 bits from each of the next two,
              // e.g. E2 82 AC gives 0x20AC.
              ++k;
              int high = (code & 0xf) << 12 | (lineBytes[k] & 0x3f) << 6;
              ++k;
              code = high | lineBytes[k] & 0x3f;
            }
          }

          // Drops the U+FEFF byte order mark and the NUL padding from the buffer.
          if (code != 65279 && code != 0) {
            chars[charCount++] = (char) code;
          }
        }

        lines[lineCount] = new String(chars, 0, charCount);

        // Clears the buffer, so the next shorter line is not decoded with leftover bytes of this
        // one.
        for (int k = 0; k < 80; ++k) {
          lineBytes[k] = 0;
        }

        if (lines[lineCount].length() > 0) {
          ++lineCount;
        }

        length = 0;
      }

      in.close();
    } catch (Exception e) {
    }

    return lines;
  }

  /**
   * Must follow the last readImage of a pak. It releases the stream and the 1024-byte buffer
   * before the next pak opens.
   */
  private void closeStream() {
    try {
      this.dataStream.close();
      this.dataStream = null;
      this.dataBuffer = null;
      System.gc();
    } catch (Exception e) {
    }
  }

  /**
   * Returns to menu state. Without a full canvas it also removes the pause command that starting a
   * match added.
   */
  final void setScreen(int screen) {
    if (!Game.usingFullCanvas) {
      Game.canvas.removeCommand(ww_Main.pauseCommand);
    }

    this.screenState = ww_Main.menuState;
    this.screen = screen;
  }

  /**
   * Called every frame. When screenState is matchState it advances the match (only after the
   * banner has finished, bannerShown == 1) and draws the pitch. Otherwise it draws the current menu
   * screen.
   */
  public final void paint(Graphics graphics) {
    // bannerTimer advances in every state. handleInput reads it to delay leaving timed menu
    // screens.
    ++this.frameCounter;
    ++this.bannerTimer;
    if (this.screenState == ww_Main.matchState) {
      if (this.bannerShown == 1) {
        // The clock advances only while play is live, so time spent on banners does not count.
        this.matchClock += 24;
        if (this.frameCounter % 2 == 0) {
          // pick the controlled team-mate and the rival closest to the ball
          int rivalDistance = 512;
          int mateDistance = 512;
          nearestRival = 0;
          for (byte unit = 0; unit < unitCount; unit++) {
            if (this.units[unit].frameCount > 0) {
              int distance = Math.abs(this.units[ballUnit].x - this.units[unit].x)
                  + Math.abs(this.units[ballUnit].y - this.units[unit].y);
              // Includes keepers. The user always steers the player-side unit nearest the ball.
              if (this.units[unit].currentValue == this.playerSide) {
                if (distance < mateDistance) {
                  activeUnit = unit;
                  mateDistance = distance;
                }
              } else if (this.units[unit].currentValue == this.opponentSide && distance < rivalDistance) {
                nearestRival = unit;
                rivalDistance = distance;
              }
            }
          }
        }

        // running is the "wants to run" flag that moveUnit reads. It is cleared each frame and
        // set again only while a direction key is down.
        this.units[activeUnit].running = 0;
        // Each block sets a facing from 0 (up) clockwise to 7 (up-left). Go by the facing set, not
        // the flag names: keyDownRight sets 0, which moves up in moveUnit. A later block overrides
        // an earlier one.
        if (keyUp || keyUpFire || keyDownRight || keyUpRightFire) {
          this.units[activeUnit].defense = 0;
          this.units[activeUnit].running = 1;
        }

        if (keyRight || keyRightFire || keyDownRightFire || keyRightChip) {
          this.units[activeUnit].defense = 2;
          this.units[activeUnit].running = 1;
        }

        if (keyDown || keyDownFire || keyDownLeft || keyDownChip) {
          this.units[activeUnit].defense = 4;
          this.units[activeUnit].running = 1;
        }

        if (keyLeft || keyLeftFire || keyDownLeftFire || keyDownLeftPass) {
          this.units[activeUnit].defense = 6;
          this.units[activeUnit].running = 1;
        }

        // The diagonal blocks run after the straight ones, so holding two straight keys, e.g.
        // keyUp with keyRight, ends as the diagonal facing 1.
        if (this.units[activeUnit].startValue == this.playerSide || this.units[activeUnit].startValue == this.opponentSide) {
          if (keyUpPass || keyUpFire && keyRightFire || keyUp && keyRight || keyUpRightPass
              || keyUpRightFire && keyRightChip || keyDownRight && keyDownRightFire) {
            this.units[activeUnit].defense = 1;
            this.units[activeUnit].running = 1;
          }

          if (keyDownPass || (keyDownFire || keyLeftPass) && keyRightFire || keyDown && keyRight || keyFire
              || (keyDownChip || keyLeftChip) && keyRightChip || keyDownLeft && keyDownRightFire) {
            this.units[activeUnit].defense = 3;
            this.units[activeUnit].running = 1;
          }

          if (keyRightPass || (keyDownFire || keyLeftPass) && keyLeftFire || keyDown && keyLeft || keyUpChip
              || (keyDownChip || keyLeftChip) && keyDownLeftPass || keyDownLeft && keyDownLeftFire) {
            this.units[activeUnit].defense = 5;
            this.units[activeUnit].running = 1;
          }

          if (keyUpLeft || keyUpFire && keyLeftFire || keyUp && keyLeft || keyUpRight
              || keyUpRightFire && keyDownLeftPass || keyDownRight && keyDownLeftFire) {
            this.units[activeUnit].defense = 7;
            this.units[activeUnit].running = 1;
          }
        }

        // With the ball, any action key starts a pass wind-up, and keyAction or keyShoot turns it
        // into a shot. Without the ball, it starts a tackle and may also start a jump.
        if (keyCancel || keyPass || keyMenu || keyAction || keyShoot) {
          if (keyAction || keyShoot) {
            this.units[activeUnit].shooting = 1;
          }

          if (ballHolder == activeUnit) {
            // Resets the animation only on the first press, so holding the key does not restart
            // the wind-up.
            if (this.units[activeUnit].passState == 0) {
              this.units[activeUnit].position = 0;
            }

            this.units[activeUnit].passState = 1;
          } else {
            // Jumps only at a ball in the air, from the ground, and outside kick delay. It adds 5
            // to 7 to vertical velocity.
            if (this.units[activeUnit].height == 0 && this.units[ballUnit].height > 0 && this.units[activeUnit].kickDelay == 0) {
              this.units[activeUnit].passing += 5 + this.randomPositive() % 3;
            }

            if (this.units[activeUnit].tackleState == 0) {
              this.units[activeUnit].position = 0;
            }

            this.units[activeUnit].tackleState = 1;
          }
        }

        // These combination flags act for one frame. The held flags below are cleared only when
        // the canvas is hidden, so no key stays stuck.
        keyShoot = false;
        keyPass = false;
        keyFire = false;
        keyDownChip = false;
        keyUpChip = false;
        keyRightChip = false;
        keyLeftChip = false;
        keyDownLeftPass = false;
        keyUpRightPass = false;
        keyUpRightFire = false;
        keyUpRight = false;
        keyDownRightFire = false;
        keyDownLeftFire = false;
        keyDownLeft = false;
        keyDownRight = false;
        // When the canvas is hidden, key releases may not arrive, so every held direction and
        // action flag is dropped here.
        if (!Game.canvas.isShown()) {
          keySelect = false;
          keyMenu = false;
          keyAction = false;
          keyCancel = false;
          keyDownPass = false;
          keyDownFire = false;
          keyRightPass = false;
          keyRightFire = false;
          keyLeftPass = false;
          keyLeftFire = false;
          keyUpPass = false;
          keyUpFire = false;
          keyUpLeft = false;
          keyRight = false;
          keyLeft = false;
          keyDown = false;
          keyUp = false;
        }

        // Recomputes which half the controlled unit faces. The AI's shoot and pass decisions read
        // that half.
        updateFacing(this.units[activeUnit]);
        for (byte unit = 0; unit < unitCount; unit++) {
          if (this.units[unit].frameCount > 0) {
            // kickDelay blocks ball pickup, tackles and jumps while it counts down, so a kicker
            // cannot catch its own kick.
            if (this.units[unit].kickDelay > 0) {
              this.units[unit].kickDelay--;
            }

            // release a pass or shot once its wind-up has started
            if (this.units[unit].passState > 1) {
              // moveUnit advances the animation only while running, so a standing kicker's wind-up
              // frames are advanced here.
              if (this.units[unit].running == 0) {
                this.units[unit].position++;
              }

              // A passState of 1 becomes 2 at the increment below, so a kick is released on the
              // frame after it is pressed. Only the current holder actually sends the ball.
              if (unit == ballHolder) {
                if (this.units[unit].shooting == 1) {
                  if (unit == ballHolder) {
                    this.sound.playTrack(1);
                  }

                  // findTarget mode 1 aims at the goal this side attacks. A shots value of
                  // unitCount means no target, and then the ball is not given a velocity.
                  MatchStats target;
                  if ((target = this.findTarget(this.units[unit].currentValue, this.units[unit].x, this.units[unit].y, this.units[unit].defense, 1)).shots != unitCount) {
                    int dx = target.x - this.units[unit].x;
                    int dy = target.y - this.units[unit].y;
                    // stepCount turns each axis distance into a starting speed. weight is x
                    // velocity and ballControl y velocity.
                    this.units[ballUnit].weight = (byte) this.stepCount(dx);
                    this.units[ballUnit].ballControl = (byte) this.stepCount(dy);
                    // The lift equals the larger horizontal speed. The *5/5 leaves the value
                    // unchanged.
                    if (Math.abs(this.units[ballUnit].weight) > Math.abs(this.units[ballUnit].ballControl)) {
                      this.units[ballUnit].passing = (byte) (Math.abs(this.units[ballUnit].weight) * 5 / 5);
                    } else {
                      this.units[ballUnit].passing = (byte) (Math.abs(this.units[ballUnit].ballControl) * 5 / 5);
                    }

                    // Adds 6 toward the kicker's facing, so a shot also leans the way the player
                    // looks. For example, facing 3 adds 6 on both axes.
                    switch (this.units[unit].defense) {
                      case 0:
                        this.units[ballUnit].ballControl = (byte) (this.units[ballUnit].ballControl - 6);
                        break;
                      case 1:
                        this.units[ballUnit].weight = (byte) (this.units[ballUnit].weight + 6);
                        this.units[ballUnit].ballControl = (byte) (this.units[ballUnit].ballControl - 6);
                        break;
                      case 2:
                        this.units[ballUnit].weight = (byte) (this.units[ballUnit].weight + 6);
                        break;
                      case 3:
                        this.units[ballUnit].weight = (byte) (this.units[ballUnit].weight + 6);
                        this.units[ballUnit].ballControl = (byte) (this.units[ballUnit].ballControl + 6);
                        break;
                      case 4:
                        this.units[ballUnit].ballControl = (byte) (this.units[ballUnit].ballControl + 6);
                        break;
                      case 5:
                        this.units[ballUnit].weight = (byte) (this.units[ballUnit].weight - 6);
                        this.units[ballUnit].ballControl = (byte) (this.units[ballUnit].ballControl + 6);
                        break;
                      case 6:
                        this.units[ballUnit].weight = (byte) (this.units[ballUnit].weight - 6);
                        break;
                      case 7:
                        this.units[ballUnit].weight = (byte) (this.units[ballUnit].weight - 6);
                        this.units[ballUnit].ballControl = (byte) (this.units[ballUnit].ballControl - 6);
                        break;
                      default:
                        break;
                    }

                    // Carries half the kicker's own velocity into the ball, then adds random
                    // spread: x from -5 to 5, y from -2 to 2, lift from -1 to 1.
                    this.units[ballUnit].weight = (byte) (this.units[ballUnit].weight + this.units[unit].weight / 2);
                    this.units[ballUnit].ballControl = (byte) (this.units[ballUnit].ballControl + this.units[unit].ballControl / 2);
                    this.units[ballUnit].passing = (byte) (this.units[ballUnit].passing + this.units[unit].passing / 2);
                    this.units[ballUnit].weight += this.randomPositive() % 11 - 5;
                    this.units[ballUnit].ballControl += this.randomPositive() % 5 - 2;
                    this.units[ballUnit].passing += this.randomPositive() % 3 - 1;
                  }
                } else {
                  if (unit == ballHolder) {
                    this.sound.playTrack(3);
                  }

                  // Mode 2 looks for a team-mate ahead. When none qualifies, findTarget falls back
                  // to the goal, so a pass turns into a plain kick at goal.
                  MatchStats target;
                  if ((target = this.findTarget(this.units[unit].currentValue, this.units[unit].x, this.units[unit].y, this.units[unit].defense, 2)).shots != unitCount) {
                    int dx = target.x - this.units[unit].x;
                    int dy = target.y - this.units[unit].y;
                    this.units[ballUnit].weight = (byte) this.stepCount(dx);
                    this.units[ballUnit].ballControl = (byte) this.stepCount(dy);
                    if (Math.abs(this.units[ballUnit].weight) > Math.abs(this.units[ballUnit].ballControl)) {
                      this.units[ballUnit].passing = (byte) (Math.abs(this.units[ballUnit].weight) * 5 / 5);
                    } else {
                      this.units[ballUnit].passing = (byte) (Math.abs(this.units[ballUnit].ballControl) * 5 / 5);
                    }
                  }
                }

                // The ball is now loose. The kicker's delay of 5 frames keeps checkCollision from
                // handing it straight back.
                ballHolder = unitCount;
                this.units[unit].kickDelay = 5;
              }

              // Clears the kick state for any unit past its wind-up, whether or not it held the
              // ball.
              this.units[unit].passState = 0;
              this.units[unit].shooting = 0;
              this.units[unit].position = 0;
            }

            if (this.units[unit].passState > 0) {
              this.units[unit].passState++;
            }

            // A tackle lasts until the animation counter reaches goalkeeping*morale - 1. For a
            // player spawned with 2 and 2 that is a count of 3.
            if (this.units[unit].tackleState > 0 && this.units[unit].kickDelay == 0) {
              if (this.units[unit].running == 0) {
                this.units[unit].position++;
              }

              if (this.units[unit].position >= this.units[unit].goalkeeping * this.units[unit].morale - 1) {
                this.units[unit].tackleState = 0;
                this.units[unit].position = 0;
              }
            }

            // computer-controlled players and the referee
            if (unit != activeUnit && this.units[unit].startValue < 16 || this.units[unit].startValue == 19) {
              if (this.frameCounter % 2 == 0) {
                if (this.units[unit].frameCount > 0) {
                  int goalY = 0;
                  // chaseChance is the percent chance per AI tick to head for the ball, or for the
                  // goal when carrying it, instead of the unit's anchor point.
                  if (this.units[unit].startValue == 19) {
                    this.units[unit].chaseChance = 75;
                  } else if (ballHolder == unitCount) {
                    if (this.isNear(unit, 55)) {
                      this.units[unit].chaseChance = 100;
                    } else {
                      this.units[unit].chaseChance = 25;
                    }
                  } else if (unit == ballHolder) {
                    this.units[unit].chaseChance = 100;
                  } else if (!this.isNear(unit, 55) && nearestRival != unit) {
                    this.units[unit].chaseChance = 5;
                  } else if (this.units[ballHolder].currentValue == this.units[unit].currentValue) {
                    this.units[unit].chaseChance = 25;
                  } else {
                    this.units[unit].chaseChance = 100;
                  }

                  // Lowers the chance by 4 while it exceeds round. At round 0, 100 becomes 96 and
                  // 5 becomes 1; at round 6, 5 stays 5.
                  if (this.units[unit].chaseChance > round) {
                    this.units[unit].chaseChance -= 4;
                  }

                  // Keeps the current heading while a kick is winding up.
                  if (this.units[unit].passState == 0) {
                    int goalX;
                    if (this.randomPositive() % 100 < this.units[unit].chaseChance) {
                      // The carrier aims at the centre of the goal line it attacks: y 0 when
                      // attacking up, the map's bottom edge when attacking down.
                      if (unit == ballHolder) {
                        goalX = mapCols * tileSize / 2;
                        if (this.attackDirection > 0 && this.units[unit].currentValue == this.playerSide
                            || this.attackDirection < 0 && this.units[unit].currentValue == this.opponentSide) {
                          goalY = 0;
                        } else {
                          goalY = mapRows * tileSize;
                        }
                      } else {
                        goalX = this.units[ballUnit].x;
                        goalY = this.units[ballUnit].y;
                      }
                    } else {
                      goalX = this.units[unit].anchorX;
                      goalY = this.units[unit].anchorY;
                    }

                    // The referee follows the ball, aiming 24 to 39 px above it and 17 to 32 px to
                    // its left.
                    if (this.units[unit].startValue == 19) {
                      goalY = this.units[ballUnit].y - 24 - this.randomPositive() % 16;
                      goalX = this.units[ballUnit].x - 32 + this.randomPositive() % 16;
                    }

                    // face towards the chosen point
                    this.units[unit].defense = 0;
                    // Diagonals are tested first. If the target lies on the unit's row or column,
                    // the straight tests below decide, and y overrides x.
                    if (this.units[unit].x < goalX && this.units[unit].y < goalY) {
                      this.units[unit].defense = 3;
                    }

                    if (this.units[unit].x > goalX && this.units[unit].y < goalY) {
                      this.units[unit].defense = 5;
                    }

                    if (this.units[unit].x < goalX && this.units[unit].y > goalY) {
                      this.units[unit].defense = 1;
                    }

                    if (this.units[unit].x > goalX && this.units[unit].y > goalY) {
                      this.units[unit].defense = 7;
                    }

                    // For example, a unit left of the target on the same row ends with facing 2.
                    // On the same point it keeps facing 0.
                    if (this.units[unit].defense == 0) {
                      if (this.units[unit].x < goalX) {
                        this.units[unit].defense = 2;
                      } else if (this.units[unit].x > goalX) {
                        this.units[unit].defense = 6;
                      }

                      if (this.units[unit].y < goalY) {
                        this.units[unit].defense = 4;
                      } else if (this.units[unit].y > goalY) {
                        this.units[unit].defense = 0;
                      }
                    }
                  }

                  // The referee never jumps, tackles or kicks.
                  if (this.units[unit].startValue != 19) {
                    // Jumps at an airborne ball within three body sizes: 63 px across and 66 px up
                    // or down for a player box of 21 by 22.
                    if (this.units[unit].height == 0 && this.units[ballUnit].height > 0
                        && Math.abs(this.units[ballUnit].x - this.units[unit].x) < this.units[unit].distance * 3
                        && Math.abs(this.units[ballUnit].y - this.units[unit].y) < this.units[unit].hitHeight * 3
                        && this.units[unit].kickDelay == 0) {
                      this.units[unit].passing += 5 + this.randomPositive() % 3;
                    }

                    // A rival of the carrier within Manhattan 52 tackles with a chance of 1 in 14
                    // - (2*skill + round/2). That is 1 in 12 at skill 1 round 0, and 1 in 4 at
                    // skill 3 round 8.
                    if (ballHolder != unitCount && ballHolder != unit && this.units[unit].currentValue != this.units[ballHolder].currentValue
                        && this.randomPositive() % (14 - ((skillLevel << 1) + round / 2)) == 0
                        && Math.abs(this.units[ballHolder].x - this.units[unit].x)
                            + Math.abs(this.units[ballHolder].y - this.units[unit].y) < 52) {
                      this.units[unit].tackleState = 1;
                    }

                    updateFacing(this.units[unit]);
                    // Within strength pixels of the target row, the carrier kicks at goal.
                    // Attacking up it picks a facing of 7, 0 or 1; attacking down, 3, 4 or 5.
                    if (unit == ballHolder && this.units[unit].passState == 0) {
                      if (Math.abs(this.units[unit].y - goalY) < this.units[unit].strength) {
                        if (this.attackDirection > 0 && this.units[unit].currentValue == this.playerSide
                            || this.attackDirection < 0 && this.units[unit].currentValue == this.opponentSide) {
                          this.units[unit].defense = (byte) ((this.randomPositive() % 3 + 7) % 8);
                        }

                        if (this.attackDirection < 0 && this.units[unit].currentValue == this.playerSide
                            || this.attackDirection > 0 && this.units[unit].currentValue == this.opponentSide) {
                          this.units[unit].defense = (byte) (this.randomPositive() % 3 + 3);
                        }

                        updateFacing(this.units[unit]);
                        this.units[unit].passState = 1;
                      }

                      // Kicks are considered only while the carrier faces the goal it attacks.
                      // cooldown is 1 for the upward facings and 0 for the downward ones.
                      if (this.units[unit].cooldown == 1 && this.attackDirection > 0 && this.units[unit].currentValue == this.playerSide
                          || this.units[unit].cooldown == 0 && this.attackDirection > 0 && this.units[unit].currentValue == this.opponentSide
                          || this.units[unit].cooldown == 0 && this.attackDirection < 0 && this.units[unit].currentValue == this.playerSide
                          || this.units[unit].cooldown == 1 && this.attackDirection < 0 && this.units[unit].currentValue == this.opponentSide) {
                        // nearGoal marks the attacking 40% band: y below 4/10 of the field height
                        // going up, or above 6/10 going down. With 1024 px, that is below 409 or
                        // above 614.
                        int nearGoal = 0;
                        if ((this.attackDirection > 0 && this.units[unit].currentValue == this.playerSide
                            || this.attackDirection < 0 && this.units[unit].currentValue == this.opponentSide)
                            && this.units[unit].y < (mapRows * tileSize << 2) / 10) {
                          nearGoal = 1;
                        }

                        if ((this.attackDirection < 0 && this.units[unit].currentValue == this.playerSide
                            || this.attackDirection > 0 && this.units[unit].currentValue == this.opponentSide)
                            && this.units[unit].y > mapRows * tileSize * 6 / 10) {
                          nearGoal = 1;
                        }

                        // Passes at random with a chance of 1 in 13 - (2*skill + round/2), 1 in 11
                        // at skill 1 round 0. Inside the near-goal band it always kicks, as a
                        // shot.
                        if (this.randomPositive() % (13 - ((skillLevel << 1) + round / 2)) == 0 || nearGoal != 0) {
                          this.units[unit].passState = 1;
                          if (nearGoal == 1) {
                            this.units[unit].shooting = 1;
                          }

                          // The delay keeps this unit from tackling or catching during the
                          // release. The release code does not check it.
                          this.units[unit].kickDelay = 5;
                        }
                      }
                    }
                  }

                  // Keeps computer units running unless they are within 5 px of their anchor on
                  // both axes.
                  if (!this.isNear(unit, 5)) {
                    this.units[unit].running = 1;
                  } else if (this.frameCounter % 2 == 0) {
                    this.units[unit].running = 1;
                  }
                }

                updateFacing(this.units[unit]);
              }
            }

            // trial move, then redo it with the blocked axes removed
            MatchStats box = new MatchStats();
            // Trial move: moveUnit runs once with both axes free to find where the unit would
            // land. x, y, both horizontal velocities and the animation counter are then restored,
            // and the move is redone without any blocked axis.
            int oldHeight = this.units[unit].height;
            int oldX = this.units[unit].x;
            int oldY = this.units[unit].y;
            byte oldDx = this.units[unit].weight;
            byte oldDy = this.units[unit].ballControl;
            int oldFrame = this.units[unit].position;
            this.units[unit].canMoveX = 1;
            this.units[unit].canMoveY = 1;
            this.moveUnit(this.units[unit], (byte) 1, (byte) 1, unit);
            byte newDx = this.units[unit].weight;
            byte newDy = this.units[unit].ballControl;
            // box takes the unit's width, height and trial position. checkCollision later tests
            // its centre.
            box.shots = this.units[unit].distance;
            box.fouls = this.units[unit].hitHeight;
            box.x = this.units[unit].x;
            box.y = this.units[unit].y;
            int edgeX = 0;
            int edgeY = 0;
            int goalScored = 0;
            int goalKick = 0;
            int cornerKick = 0;
            byte tileCode;
            collision: {
              // Only the ball triggers restarts. The playing area is 7 tiles in from the left and
              // right edges and 5 tiles in from the top and bottom, as drawn in drawPitch.
              if (this.units[unit].startValue == 16) {
                int fieldWidth = mapCols * tileSize;
                int fieldHeight = mapRows * tileSize;
                int marginY = 5 * tileSize;
                int marginX = 7 * tileSize;
                if (this.units[ballUnit].x > fieldWidth - marginX || this.units[ballUnit].x < marginX
                    || this.units[ballUnit].y > fieldHeight - marginY || this.units[ballUnit].y < marginY) {
                  this.sound.playTrack(4);
                  // Top end. The goal mouth runs from x 22*16-8 = 344 to 28*16-12 = 436, and a
                  // goal needs the ball lower than 24 px.
                  if (this.units[unit].y < 5 * tileSize) {
                    if (this.units[unit].x > 22 * tileSize - 8 && this.units[unit].x < 28 * tileSize - 12) {
                      this.bannerTimer = 0;
                      if (this.units[unit].height < 24) {
                        goalScored = 1;
                        // With attackDirection 1 the player attacks the top goal, so a goal here
                        // is the player's. The side that conceded kicks off next.
                        if (this.attackDirection == 1) {
                          playerScore++;
                          this.banner = "" + this.teamName(this.playerSide, false) + this.texts[199];
                          this.kickoffSide = this.opponentSide;
                        } else {
                          opponentScore++;
                          this.banner = "" + this.teamName(this.opponentSide, false) + this.texts[199];
                          this.kickoffSide = this.playerSide;
                        }
                      } else if (tackler != unitCount) {
                        if (this.units[tackler].currentValue == this.playerSide) {
                          if (this.attackDirection == 1) {
                            goalKick = 1;
                          } else {
                            cornerKick = 1;
                          }
                        } else if (this.units[tackler].currentValue == this.opponentSide) {
                          if (this.attackDirection == -1) {
                            goalKick = 1;
                          } else {
                            cornerKick = 1;
                          }
                        }
                      }
                    } else if (tackler != unitCount) {
                      if (this.units[tackler].currentValue == this.playerSide) {
                        if (this.attackDirection == 1) {
                          goalKick = 1;
                        } else {
                          cornerKick = 1;
                        }
                      } else if (this.units[tackler].currentValue == this.opponentSide) {
                        if (this.attackDirection == -1) {
                          goalKick = 1;
                        } else {
                          cornerKick = 1;
                        }
                      }
                    }
                  } else if (this.units[unit].y > mapRows * tileSize - 5 * tileSize) {
                    if (this.units[unit].x > 22 * tileSize - 8 && this.units[unit].x < 28 * tileSize - 12) {
                      this.bannerTimer = 0;
                      if (this.units[unit].height < 24) {
                        goalScored = 1;
                        if (this.attackDirection == 1) {
                          opponentScore++;
                          this.banner = "" + this.teamName(this.opponentSide, false) + this.texts[199];
                          this.kickoffSide = this.playerSide;
                        } else {
                          playerScore++;
                          this.banner = "" + this.teamName(this.playerSide, false) + this.texts[199];
                          this.kickoffSide = this.opponentSide;
                        }
                      } else if (tackler != unitCount) {
                        if (this.units[tackler].currentValue == this.playerSide) {
                          if (this.attackDirection == -1) {
                            goalKick = 1;
                          } else {
                            cornerKick = 1;
                          }
                        } else if (this.units[tackler].currentValue == this.opponentSide) {
                          if (this.attackDirection == 1) {
                            goalKick = 1;
                          } else {
                            cornerKick = 1;
                          }
                        }
                      }
                    } else if (tackler != unitCount) {
                      if (this.units[tackler].currentValue == this.playerSide) {
                        if (this.attackDirection == -1) {
                          goalKick = 1;
                        } else {
                          cornerKick = 1;
                        }
                      } else if (this.units[tackler].currentValue == this.opponentSide) {
                        if (this.attackDirection == 1) {
                          goalKick = 1;
                        } else {
                          cornerKick = 1;
                        }
                      }
                    }
                  }

                  // A goal resets every unit to its start and freezes play under the banner. The
                  // sentinel skips the rest of this unit's step.
                  if (goalScored == 1) {
                    this.placeUnits();
                    this.bannerShown = 0;
                    tileCode = skipCode;
                    break collision;
                  }

                  // Goal kick: the ball gets a speed toward the pitch centre and is nudged 1/20 of
                  // the way in. It is then placed on the kicking side's keeper (map code 35 or
                  // 55), who is sent to its anchor. If several match, the last one wins.
                  if (goalKick == 1) {
                    int outX = this.units[unit].x;
                    int outY = this.units[unit].y;
                    int toCenterX = mapCols * tileSize / 2 - this.units[ballUnit].x;
                    int toCenterY = mapRows * tileSize / 2 - this.units[ballUnit].y;
                    this.units[ballUnit].weight = (byte) this.stepCount(toCenterX);
                    this.units[ballUnit].ballControl = (byte) this.stepCount(toCenterY);
                    this.units[ballUnit].passing = 12;
                    this.units[ballUnit].x = outX + toCenterX / 20;
                    this.units[ballUnit].y = outY + toCenterY / 20;
                    this.units[ballUnit].height = 0;
                    this.bannerShown = 0;
                    this.bannerTimer = 0;
                    this.banner = this.texts[200];
                    byte kickingSide;
                    // The side that did not touch the ball last restarts play.
                    if (this.units[tackler].currentValue == this.playerSide) {
                      kickingSide = this.opponentSide;
                    } else {
                      kickingSide = this.playerSide;
                    }

                    for (int k = 0; k < unitCount; k++) {
                      if (this.units[k].currentValue == kickingSide && (this.units[k].mapCode == 35 || this.units[k].mapCode == 55)) {
                        this.units[k].x = this.units[k].anchorX;
                        this.units[k].y = this.units[k].anchorY;
                        this.units[ballUnit].x = this.units[k].x;
                        this.units[ballUnit].y = this.units[k].y;
                        tackler = k;
                      }
                    }

                    // The kept velocity toward the centre makes the ball roll out from the keeper
                    // as a free ball.
                    ballHolder = unitCount;
                  } else {
                    // Corner or throw-in: the nearest unit of the side that did not touch last
                    // becomes the taker.
                    int outX = this.units[unit].x;
                    int outY = this.units[unit].y;
                    int toCenterX = mapCols * tileSize / 2 - this.units[ballUnit].x;
                    int toCenterY = mapRows * tileSize / 2 - this.units[ballUnit].y;
                    this.units[ballUnit].weight = (byte) this.stepCount(toCenterX);
                    this.units[ballUnit].ballControl = (byte) this.stepCount(toCenterY);
                    this.units[ballUnit].passing = 12;
                    this.units[ballUnit].x = outX + toCenterX / 20;
                    this.units[ballUnit].y = outY + toCenterY / 20;
                    this.units[ballUnit].height = 0;
                    this.bannerShown = 0;
                    this.bannerTimer = 0;
                    this.banner = this.texts[200];
                    int taker;
                    if (this.units[tackler].currentValue == this.playerSide) {
                      taker = this.findNearestUnit(this.opponentSide, this.units[ballUnit].x, this.units[ballUnit].y);
                    } else {
                      taker = this.findNearestUnit(this.playerSide, this.units[ballUnit].x, this.units[ballUnit].y);
                    }

                    if (taker != unitCount) {
                      tackler = taker;
                      // A corner puts ball and taker on the corner of the lines nearest where the
                      // ball went out, e.g. (7*16, 5*16) = (112, 80) for the top-left one.
                      if (cornerKick == 1) {
                        int cornerX;
                        if (outX < mapCols * tileSize / 2) {
                          cornerX = 7 * tileSize;
                        } else {
                          cornerX = mapCols * tileSize - 7 * tileSize;
                        }

                        int cornerY;
                        if (outY < mapRows * tileSize / 2) {
                          cornerY = 5 * tileSize;
                        } else {
                          cornerY = mapRows * tileSize - 5 * tileSize;
                        }

                        if (ballHolder == tackler) {
                          this.units[ballHolder].x = this.units[taker].x;
                          this.units[ballHolder].y = this.units[taker].y;
                        }

                        this.units[ballUnit].x = cornerX;
                        this.units[ballUnit].y = cornerY;
                        this.units[taker].x = cornerX;
                        this.units[taker].y = cornerY;
                      } else {
                        if (ballHolder == tackler) {
                          this.units[ballHolder].x = this.units[taker].x;
                          this.units[ballHolder].y = this.units[taker].y;
                        }

                        this.units[taker].x = this.units[ballUnit].x + 6;
                        this.units[taker].y = this.units[ballUnit].y + 4;
                      }

                      ballHolder = unitCount;
                    }
                  }

                  // Reached for every restart, so the ball's normal move and collision are skipped
                  // this frame.
                  tileCode = skipCode;
                  break collision;
                }
              }

              // The edge checks record any out-of-range coordinate. The tile lookup then uses
              // those coordinates, so a box at or beyond the map edge is read as the edge tile
              // there; at the right or bottom edge that is the last column or row.
              if (box.x <= 0) {
                edgeX = box.x;
              }

              if (box.y <= 0) {
                edgeY = box.y;
              }

              if (box.y >= mapRows * tileSize) {
                edgeY = mapRows * tileSize - 1;
              }

              if (box.x >= mapCols * tileSize) {
                edgeX = mapCols * tileSize - 1;
              }

              // Inside the map both coordinates stay 0 and no tile is read. Past the bottom only,
              // for example, the lookup is mapTiles[0][mapRows - 1].
              tileCode = edgeX == 0 && edgeY == 0 ? (byte) 0 : this.mapTiles[edgeX / tileSize][edgeY / tileSize];
            }

            // Any non-zero edge tile blocks both axes. A tile equal to skipCode skips the unit
            // like a restart does.
            if (tileCode != 0) {
              if (tileCode == skipCode) {
                continue;
              }

              this.units[unit].canMoveX = 0;
              this.units[unit].canMoveY = 0;
            }

            // Undoes the trial move before redoing it. height and vertical velocity are not
            // restored.
            this.units[unit].x = oldX;
            this.units[unit].y = oldY;
            this.units[unit].weight = oldDx;
            this.units[unit].ballControl = oldDy;
            this.units[unit].position = oldFrame;
            // A blocked axis loses its velocity, and a grounded unit gets a small hop. By
            // precedence this is (2 + speed) >> 2, e.g. a speed of 6 gives 2.
            if (this.units[unit].canMoveX == 0) {
              this.units[unit].weight = 0;
              if (this.units[unit].height == 0) {
                if (Math.abs(oldDx) > Math.abs(oldDy)) {
                  this.units[unit].passing = (byte) (2 + Math.abs(newDx) >> 2);
                } else {
                  this.units[unit].passing = (byte) (2 + Math.abs(newDy) >> 2);
                }
              }
            }

            if (this.units[unit].canMoveY == 0) {
              this.units[unit].ballControl = 0;
              if (this.units[unit].height == 0) {
                if (Math.abs(oldDx) > Math.abs(oldDy)) {
                  this.units[unit].passing = (byte) (2 + Math.abs(newDx) >> 2);
                } else {
                  this.units[unit].passing = (byte) (2 + Math.abs(newDy) >> 2);
                }
              }
            }

            // The real move, with the blocked axes unable to accelerate.
            this.moveUnit(this.units[unit], this.units[unit].canMoveX, this.units[unit].canMoveY, unit);
            // Uses the box from the trial move, so contacts are judged where the unit would have
            // gone.
            this.checkCollision(box, unit);
            // Pins the ball to its holder after every move, so a carried ball never drifts away.
            if (this.units[unit].startValue == 16 && ballHolder != unitCount) {
              this.units[unit].x = this.units[ballHolder].x;
              this.units[unit].y = this.units[ballHolder].y;
            }

            // kick up a dust puff when landing
            if (showShadows == 1 && oldHeight > 0 && this.units[unit].height == 0 && this.units[unit].startValue <= 9) {
              // The puff starts at the feet, 10 px below y, and drifts by -2 to 2 px per step.
              // spawnProjectile returns projectileCount when every slot is busy, and then no puff
              // is made.
              int dustX = this.units[unit].x - 2 + this.randomPositive() % 5;
              int dustY = this.units[unit].y + 10;
              int dustDx = this.randomPositive() % 5 - 2;
              int dustDy = this.randomPositive() % 5 - 2;
              int slot;
              if ((slot = this.spawnProjectile(dustX, dustY, 0, (byte) 6, (byte) 0)) < projectileCount) {
                this.projectiles[slot].startValue = 6;
                this.projectiles[slot].weight = (byte) dustDx;
                this.projectiles[slot].ballControl = (byte) dustDy;
                this.projectiles[slot].form = 0;
                // Lives 6 frames. goalkeeping*morale = 3 makes its animation cycle through three
                // frames.
                this.projectiles[slot].frameCount = 6;
                this.projectiles[slot].stamina = 0;
                this.projectiles[slot].strength = 5;
                this.projectiles[slot].goalkeeping = 3;
                this.projectiles[slot].morale = 1;
              }
            }

            // goalkeepers stay near their anchor
            if (this.units[unit].mapCode == 35 || this.units[unit].mapCode == 55) {
              // Keeps keepers within 3 tiles (48 px) across and 2 tiles (32 px) along the pitch
              // from their anchor.
              if (this.units[unit].x < this.units[unit].anchorX - 3 * tileSize) {
                this.units[unit].x = this.units[unit].anchorX - 3 * tileSize;
              }

              if (this.units[unit].x > this.units[unit].anchorX + 3 * tileSize) {
                this.units[unit].x = this.units[unit].anchorX + 3 * tileSize;
              }

              if (this.units[unit].y < this.units[unit].anchorY - 2 * tileSize) {
                this.units[unit].y = this.units[unit].anchorY - 2 * tileSize;
              }

              if (this.units[unit].y > this.units[unit].anchorY + 2 * tileSize) {
                this.units[unit].y = this.units[unit].anchorY + 2 * tileSize;
              }
            }
          }
        }

        // Dust is only simulated while the shadows option is on, matching the draw below.
        if (showShadows == 1) {
          this.updateProjectiles();
        }
      }

      // Drawing runs even while play is frozen, so the banner shows over the paused pitch.
      this.drawPitch(graphics);
      if (showShadows == 1) {
        this.drawProjectiles(graphics);
      }

      this.drawUnits(graphics);
      this.drawHud(graphics);
      // The banner rises 1 px per frame from the centre. It ends after 24 frames, and only once
      // the scoreboard timer has run out.
      if (this.bannerShown != 1) {
        int bannerWidth = Game.font.stringWidth(this.banner);
        Game.drawOutlinedText(graphics, this.banner, centerX + bannerWidth / 2, centerY - this.bannerTimer, 24, 1, 11600402, 16777215);
        if (this.bannerTimer > 23 && this.messageTimer <= 0) {
          this.bannerShown = 1;
          this.bannerTimer = 0;
        }
      }
    } else {
      // Screens 8 and 9 use a black background, the others a fill colour under the title images.
      if (this.screen != 8 && this.screen != 9) {
        graphics.setColor(16318485);
      } else {
        graphics.setColor(0);
      }

      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // The overlay is drawn under the logo. Only screen 0 shows the logo here; screen 9 draws it
      // in the switch below.
      if (this.screen != 8 && this.screen != 9 && this.logoImage != null) {
        if (this.overlayImage != null) {
          graphics.drawImage(this.overlayImage, screenWidth / 2, screenHeight / 2, 3);
        }

        if (this.screen == 0) {
          graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, 3);
        }
      }

      switch (this.screen) {
        case 1:
          this.drawMainMenu(graphics);
          break;
        case 2:
          this.drawCupMessage(graphics);
          break;
        case 3:
          this.drawLevelMenu(graphics);
          break;
        case 4:
          this.drawVersus(graphics);
          break;
        case 5:
          this.drawTeamSelect(graphics);
          break;
        case 6:
          this.drawHowToPlay(graphics);
          break;
        case 7:
          this.drawResult(graphics);
          break;
        case 8:
          this.drawCredits(graphics);
          break;
        case 9:
          if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, 3);
          }
          break;
        case 10:
          this.drawOptions(graphics);
          break;
        case 11:
          this.drawStandings(graphics);
          break;
        default:
          break;
      }

      // introStep counts from 2. The loading text is painted for about nine frames before the
      // blocking load runs at step 11.
      if (this.introStep > 1) {
        if (this.screen == 4) {
          this.textLine = this.texts[0];
          this.textWidth = Game.font.stringWidth(this.textLine);
          Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, screenHeight - Game.lineHeight, 24, 1, 11600402, 16768477);
          this.introStep++;
          if (this.introStep > 10) {
            this.saveSettings();
            // A finished cup (round above 8) shows the cup message instead of loading a match.
            if (round > 8) {
              this.screen = 2;
              this.menuCursor = 1;
              return;
            }

            // Loading happens only after settings are saved, so a crash in loading keeps the
            // chosen team and round.
            this.sound.playTrack(0);
            this.loadLevel();
            this.bannerTimer = 0;
            this.introStep = 0;
            if (!Game.usingFullCanvas) {
              Game.canvas.addCommand(ww_Main.pauseCommand);
            }

            // Only the screen id changes. onResume switches screenState to matchState when it sees
            // this value.
            this.screen = ww_Main.matchScreen;
            return;
          }
        } else {
          // Reached from screen 8, whose handler also sets introStep to 2. It loads the shared
          // images once, then shows the title.
          graphics.setColor(16318485);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          this.introStep++;
          this.textLine = this.texts[0];
          this.textWidth = Game.font.stringWidth(this.textLine);
          Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, 4 + centerY - (Game.lineHeight << 1), 24, 1, 11600402, 16768477);
          if (this.introStep > 10) {
            this.bannerTimer = 0;
            this.openPakData();
            this.loadImages();

            try {
              this.logoImage = Image.createImage("/titlechar1.png");
              // introStep is reset only when the title image loads.
              this.introStep = 0;
            } catch (Exception e) {
              this.logoImage = null;
            }

            this.screen = 0;
            this.sound.playTrack(1);
          }
        }
      }
    }
  }

  /**
   * Reads a little-endian 16-bit entry count, then one little-endian 16-bit size per entry. For
   * example, bytes 1B 00 give 27. In the combined /pakdata each size follows 26 skipped header
   * bytes. The stream is left at the first entry's data for readImage. Errors are swallowed,
   * leaving a partly filled table.
   */
  private void openPakData() {
    // readImage fills this buffer, so each entry must be at most 1024 bytes.
    this.dataBuffer = new byte[1024];
    this.pakIndex = 0;
    try {
      InputStream in;
      // Prefers the compact /spakdata, whose entries carry only a size field.
      if ((in = this.getClass().getResourceAsStream("/spakdata")) == null) {
        this.usingSpak = false;
        this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/pakdata"));
      } else {
        this.dataStream = new DataInputStream(in);
        this.usingSpak = true;
      }

      // Low byte first. The high byte is combined with it below.
      this.dataStream.read(this.dataBuffer, 0, 1);
      byte low = this.dataBuffer[0];
      this.dataStream.read(this.dataBuffer, 0, 1);
      this.pakCount = (short) ((this.dataBuffer[0] & 0xff) << 8 | low & 0xff);
      this.pakOffsets = new short[this.pakCount];

      // Consumes the whole size table before returning, so the next byte read is image data.
      while (this.pakIndex < this.pakCount) {
        if (!this.usingSpak) {
          // skip the entry header of the combined pak
          loopIndex = 0;

          while (loopIndex < 24) {
            this.dataStream.readByte();
            loopIndex++;
          }

          this.dataStream.read(this.dataBuffer, 0, 1);
          this.dataStream.read(this.dataBuffer, 0, 1);
        }

        this.dataStream.read(this.dataBuffer, 0, 1);
        byte sizeLow = this.dataBuffer[0];
        this.dataStream.read(this.dataBuffer, 0, 1);
        byte sizeHigh = this.dataBuffer[0];
        this.pakOffsets[this.pakIndex] = (short) ((sizeHigh & 0xff) << 8 | sizeLow & 0xff);
        this.pakIndex++;
      }

      // Restarts at entry 0 so readImage walks the entries in file order.
      this.pakIndex = 0;
    } catch (Exception e) {
    }
  }

  /**
   * Same layout as openPakData, but for one team's file. When that file is missing it falls back
   * to /pakdata from its start.
   */
  private void openTeamPak(String name) {
    this.dataBuffer = new byte[1024];
    this.pakIndex = 0;
    try {
      InputStream in;
      if ((in = this.getClass().getResourceAsStream("/" + name + "_spakdata")) == null) {
        this.usingSpak = false;
        this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/pakdata"));
      } else {
        this.dataStream = new DataInputStream(in);
        this.usingSpak = true;
      }

      this.dataStream.read(this.dataBuffer, 0, 1);
      byte low = this.dataBuffer[0];
      this.dataStream.read(this.dataBuffer, 0, 1);
      this.pakCount = (short) ((this.dataBuffer[0] & 0xff) << 8 | low & 0xff);
      this.pakOffsets = new short[this.pakCount];

      while (this.pakIndex < this.pakCount) {
        if (!this.usingSpak) {
          // skip the entry header of the combined pak
          loopIndex = 0;

          while (loopIndex < 24) {
            this.dataStream.readByte();
            loopIndex++;
          }

          this.dataStream.read(this.dataBuffer, 0, 1);
          this.dataStream.read(this.dataBuffer, 0, 1);
        }

        this.dataStream.read(this.dataBuffer, 0, 1);
        byte sizeLow = this.dataBuffer[0];
        this.dataStream.read(this.dataBuffer, 0, 1);
        byte sizeHigh = this.dataBuffer[0];
        this.pakOffsets[this.pakIndex] = (short) ((sizeHigh & 0xff) << 8 | sizeLow & 0xff);
        this.pakIndex++;
      }

      this.pakIndex = 0;
    } catch (Exception e) {
    }
  }

  /**
   * Reads the next entry's byte count into the shared buffer and decodes it as an image. pakIndex
   * advances only on success. Any failure, such as an exhausted stream, returns null. Callers must
   * request images in exactly the pak's stored order.
   */
  private Image readImage() {
    try {
      for (int k = 0; k < this.pakOffsets[this.pakIndex]; ++k) {
        this.dataBuffer[k] = this.dataStream.readByte();
      }

      Image image = Image.createImage(this.dataBuffer, 0, this.pakOffsets[this.pakIndex]);
      ++this.pakIndex;
      return image;
    } catch (Exception e) {
      return null;
    }
  }

  private Image loadImages() {
    try {
      // Slot 0 stays null. The stripe fill in placeUnits rewrites tile values of 1 or less into 1
      // to 15.
      this.tileImages[0] = null;
      this.tileImages[1] = this.readImage();
      this.tileImages[2] = this.readImage();
      this.tileImages[3] = this.readImage();
      this.tileImages[4] = this.readImage();
      this.tileImages[5] = this.readImage();
      this.tileImages[6] = this.readImage();
      this.tileImages[7] = this.readImage();
      this.tileImages[8] = this.readImage();
      this.tileImages[9] = this.readImage();
      this.tileImages[10] = this.readImage();
      this.tileImages[11] = this.readImage();
      this.tileImages[12] = this.readImage();
      this.tileImages[13] = this.readImage();
      this.tileImages[14] = this.readImage();
      this.tileImages[15] = this.readImage();
      // Every assignment here consumes the next pak entry, so reordering these lines changes which
      // image lands where.
      this.rightArrow = this.readImage();
      this.leftArrow = this.readImage();
      this.sprites[17][0] = this.readImage();
      this.sprites[18][0] = this.readImage();
      this.sprites[19][0] = this.readImage();
      this.sprites[19][1] = this.readImage();
      this.sprites[16][0] = this.readImage();
      this.sprites[16][1] = this.readImage();
      this.sprites[16][2] = this.readImage();
      this.sprites[16][3] = this.readImage();
      this.sprites[16][4] = this.readImage();
      this.markers[1][0] = this.readImage();
      this.markers[0][0] = this.readImage();
      // One image serves dust frames 0, 1, 5 and 6. Frames 2 and 4 share the next one, and 3 is
      // the last.
      Image dust = this.readImage();
      this.markers[6][5] = dust;
      this.markers[6][1] = dust;
      this.markers[6][6] = dust;
      this.markers[6][0] = dust;
      this.markers[6][2] = this.markers[6][4] = this.readImage();
      this.markers[6][3] = this.readImage();
      // The shared pak is finished. Flags are then loaded as separate PNG resources into column 13
      // of each team row.
      this.closeStream();
      this.sprites[0][13] = Image.createImage("/arg.png");
      this.sprites[1][13] = Image.createImage("/aus.png");
      this.sprites[2][13] = Image.createImage("/brazil.png");
      this.sprites[3][13] = Image.createImage("/china.png");
      this.sprites[4][13] = Image.createImage("/eng.png");
      this.sprites[5][13] = Image.createImage("/ger.png");
      this.sprites[6][13] = Image.createImage("/italy.png");
      this.sprites[7][13] = Image.createImage("/japan.png");
      this.sprites[8][13] = Image.createImage("/southaf.png");
      this.sprites[9][13] = Image.createImage("/usa.png");
    } catch (Exception e) {
      // On any failure the active-player marker is cleared, and the return value then reports the
      // failure as null.
      this.markers[0][0] = null;
    }

    return this.markers[0][0];
  }

  /**
   * Sets up a new match. If the last one ended with attackDirection -1, swapSides is raised, so
   * the next placeUnits moves the teams back to their original ends.
   */
  private void resetMatch() {
    matchPhase = 0;
    opponentScore = 0;
    playerScore = 0;
    this.matchClock = 0;
    // Must run before attackDirection is reset below, because it reads the old value.
    if (this.attackDirection != 1) {
      this.swapSides = 1;
    }

    this.attackDirection = 1;
    this.bannerShown = 0;
    // The player kicks off the first half. handleInput hands the second half to the opponent.
    this.kickoffSide = this.playerSide;
    if (matchPhase == 0) {
      this.bannerTimer = 0;
      this.banner = this.texts[198];
    }

  }

  /**
   * Prepares a match: clears input, frees the previous kits, loads the kits of the two playing
   * teams, reads the map and spawns units through placeUnits. Map layout: a column-count byte, a
   * row-count byte, then one tile byte per cell row by row, stored as [col][row].
   */
  private void loadLevel() {
    this.mapLoaded = false;
    this.frameCounter = 0;
    // Clears every key flag so a press from the menu does not act on the first match frame.
    keySelect = false;
    keyMenu = false;
    keyAction = false;
    keyCancel = false;
    keyDownPass = false;
    keyDownFire = false;
    keyRightPass = false;
    keyRightFire = false;
    keyLeftPass = false;
    keyLeftFire = false;
    keyUpPass = false;
    keyUpFire = false;
    keyUpLeft = false;
    keyRight = false;
    keyLeft = false;
    keyDown = false;
    keyUp = false;
    keyShoot = false;
    keyPass = false;
    keyFire = false;
    keyDownChip = false;
    keyUpChip = false;
    keyRightChip = false;
    keyLeftChip = false;
    keyDownLeftPass = false;
    keyUpRightPass = false;
    keyUpRightFire = false;
    keyUpRight = false;
    keyDownRightFire = false;
    keyDownLeftFire = false;
    keyDownLeft = false;
    keyDownRight = false;
    // Drops the old map and the kit frames 0 to 11 before loading, to keep peak memory low.
    this.mapTiles = null;
    System.gc();
    for (int team = 0; team < 10; team++) {
      for (int frame = 0; frame < 12; frame++) {
        this.sprites[team][frame] = null;
      }
    }

    System.gc();
    // load the kits of the two teams playing
    for (int team = 0; team < 10; team++) {
      // Only the two playing teams get kits. Other rows keep just their flag in column 13.
      if (team == this.playerSide || team == this.opponentSide) {
        System.gc();
        switch (team) {
          case 0:
            this.openTeamPak("arg");
            break;
          case 1:
            this.openTeamPak("aus");
            break;
          case 2:
            this.openTeamPak("brazil");
            break;
          case 3:
            this.openTeamPak("china");
            break;
          case 4:
            this.openTeamPak("eng");
            break;
          case 5:
            this.openTeamPak("germ");
            break;
          case 6:
            this.openTeamPak("italy");
            break;
          case 7:
            this.openTeamPak("japan");
            break;
          case 8:
            this.openTeamPak("southaf");
            break;
          case 9:
            this.openTeamPak("usa");
            break;
          default:
            break;
        }

        // Team pak order is 0, 9, 1, 2, 10, 3, 4, 11, 5, 6, 12, 7. Walk frames are indexed facing
        // + step, which reaches 8, so slot 8 reuses slot 6's image.
        this.sprites[team][0] = this.readImage();
        this.sprites[team][9] = this.readImage();
        this.sprites[team][1] = this.readImage();
        this.sprites[team][2] = this.readImage();
        this.sprites[team][10] = this.readImage();
        this.sprites[team][3] = this.readImage();
        this.sprites[team][4] = this.readImage();
        this.sprites[team][11] = this.readImage();
        this.sprites[team][5] = this.readImage();
        this.sprites[team][8] = this.sprites[team][6] = this.readImage();
        this.sprites[team][12] = this.readImage();
        this.sprites[team][7] = this.readImage();
        this.closeStream();
        System.gc();
      }
    }

    // Every match uses the same map resource.
    String path = "/maps/level1.MAP";
    try {
      byte[] header = new byte[4];
      DataInputStream stream;
      (stream = new DataInputStream(this.getClass().getResourceAsStream(path))).read(header, 0, 1);
      // Header bytes become the map size, replacing the placeholder 2 by 2.
      mapCols = header[0];
      stream.read(header, 0, 1);
      mapRows = header[0];
      // Zero fill first, so cells a short file leaves unread stay 0.
      this.mapTiles = new byte[mapCols][mapRows];
      for (int row = 0; row < mapRows; row++) {
        for (int col = 0; col < mapCols; col++) {
          this.mapTiles[col][row] = 0;
        }
      }

      for (int row = 0; row < mapRows; row++) {
        for (int col = 0; col < mapCols; col++) {
          stream.read(header, 0, 1);
          this.mapTiles[col][row] = header[0];
        }
      }

      stream.close();
    } catch (Exception e) {
    }

    // Marks every unit slot free, so placeUnits can spawn from scratch.
    for (int k = 0; k < unitCount; k++) {
      this.units[k].frameCount = 0;
    }

    // mapLoaded was cleared above, so this call spawns from the map markers.
    this.placeUnits();
  }

  /**
   * The first call after loadLevel spawns units from the map codes and removes them from the
   * tiles. Later calls (after goals and halves) move each unit back to its stored start, which is
   * kept in startX/Y.
   */
  private void placeUnits() {
    // The scoreboard shows for 15 frames after every placement.
    this.messageTimer = 15;
    // Decides whether the ball starts on the spot from marker 70 (1) or from marker 71 (0).
    // Whichever kick-off unit is handled last wins.
    int ballAtHome = 1;
    // Every placement starts with a loose ball and no last touch.
    tackler = ballHolder = unitCount;
    if (this.mapLoaded) {
      for (int k = 0; k < unitCount; ++k) {
        if (this.units[k].frameCount > 0) {
          this.units[k].x = this.units[k].startX;
          this.units[k].y = this.units[k].startY;
          this.units[k].height = 0;
          this.units[k].position = 0;
          this.units[k].weight = 0;
          this.units[k].ballControl = 0;
          this.units[k].passing = 0;
          this.units[k].running = 0;
          // Only the kicking-off side moves a unit to the kick-off spot: map code 26 to marker
          // 70's spot, code 46 to marker 71's.
          if (this.units[k].currentValue == this.playerSide && this.kickoffSide == this.playerSide) {
            if (this.units[k].mapCode == 26) {
              this.units[k].x = this.homeKeeperX;
              this.units[k].y = this.homeKeeperY;
              ballAtHome = 1;
            } else if (this.units[k].mapCode == 46) {
              this.units[k].x = this.awayKeeperX;
              this.units[k].y = this.awayKeeperY;
              ballAtHome = 0;
            }
          } else if (this.units[k].currentValue == this.opponentSide && this.kickoffSide == this.opponentSide) {
            if (this.units[k].mapCode == 26) {
              this.units[k].x = this.homeKeeperX;
              this.units[k].y = this.homeKeeperY;
              ballAtHome = 1;
            } else if (this.units[k].mapCode == 46) {
              this.units[k].x = this.awayKeeperX;
              this.units[k].y = this.awayKeeperY;
              ballAtHome = 0;
            }
          }

          // Each unit switches side and kit, so the two teams change ends. The speed cap is
          // recomputed for the new side, e.g. 1 + 2 + 4/2 = 5 at skill 2 round 4.
          if (this.swapSides == 1) {
            if (this.units[k].currentValue == this.playerSide) {
              this.units[k].currentValue = this.opponentSide;
              this.units[k].startValue = this.opponentSide;
              if (this.units[k].currentValue == this.playerSide) {
                this.units[k].strength = 6;
              } else {
                this.units[k].strength = (byte) (1 + skillLevel + round / 2);
              }
            } else if (this.units[k].currentValue == this.opponentSide) {
              this.units[k].currentValue = this.playerSide;
              this.units[k].startValue = this.playerSide;
              if (this.units[k].currentValue == this.playerSide) {
                this.units[k].strength = 6;
              } else {
                this.units[k].strength = (byte) (1 + skillLevel + round / 2);
              }
            }
          }
        }
      }

      this.swapSides = 0;
    } else {
      // Frees every slot before spawning.
      for (int k = 0; k < unitCount; ++k) {
        this.units[k].frameCount = 0;
      }

      // spawn units from the map markers
      for (int row = 0; row < mapRows; ++row) {
        for (int col = 0; col < mapCols; ++col) {
          // Codes 26 to 35 spawn player units and 46 to 55 opponents. 69 spawns the ball and the
          // referee, 70 and 71 set kick-off spots, and 72 and 73 spawn map objects.
          switch (this.mapTiles[col][row]) {
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
              {
                byte slot;
                // activeUnit starts as the last player unit spawned.
                activeUnit = slot = this.spawnUnit(this.playerSide, this.playerSide);
                this.units[slot].mapCode = this.mapTiles[col][row];
                this.units[slot].x = col * tileSize + (tileSize >> 1);
                this.units[slot].y = row * tileSize + (tileSize >> 1);
                this.units[slot].startX = this.units[slot].x;
                this.units[slot].startY = this.units[slot].y;
                // Only code 35 can match in this branch. That unit is anchored where it spawned.
                if (this.mapTiles[col][row] == 55 || this.mapTiles[col][row] == 35) {
                  this.units[slot].anchorX = this.units[slot].startX;
                  this.units[slot].anchorY = this.units[slot].startY;
                }

                // The marker cell takes its left neighbour's tile, so markers must never sit in
                // column 0.
                this.mapTiles[col][row] = this.mapTiles[col - 1][row];
                break;
              }
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
              {
                byte slot = this.spawnUnit(this.opponentSide, this.opponentSide);
                this.units[slot].mapCode = this.mapTiles[col][row];
                this.units[slot].x = col * tileSize + (tileSize >> 1);
                this.units[slot].y = row * tileSize + (tileSize >> 1);
                this.units[slot].startX = this.units[slot].x;
                this.units[slot].startY = this.units[slot].y;
                if (this.mapTiles[col][row] == 55 || this.mapTiles[col][row] == 35) {
                  this.units[slot].anchorX = this.units[slot].startX;
                  this.units[slot].anchorY = this.units[slot].startY;
                }

                this.mapTiles[col][row] = this.mapTiles[col - 1][row];
                break;
              }
            // The ball starts at the pitch's horizontal centre on the marker's row. The referee
            // starts on the same point.
            case 69:
              {
                ballUnit = this.spawnUnit((byte) 16, 16);
                this.units[ballUnit].x = mapCols * tileSize >> 1;
                this.units[ballUnit].y = row * tileSize + (tileSize >> 1);
                this.units[ballUnit].startX = this.units[ballUnit].x;
                this.units[ballUnit].startY = this.units[ballUnit].y;
                byte referee = this.spawnUnit((byte) 19, 19);
                this.units[referee].x = mapCols * tileSize >> 1;
                this.units[referee].y = row * tileSize + (tileSize >> 1);
                this.units[referee].startX = this.units[referee].x;
                this.units[referee].startY = this.units[referee].y;
                this.mapTiles[col][row] = this.mapTiles[col - 1][row];
                break;
              }
            // Markers 70 and 71 only record positions; no unit is spawned.
            case 70:
              this.homeKeeperX = col * tileSize + (tileSize >> 1);
              this.homeKeeperY = row * tileSize + (tileSize >> 1);
              this.mapTiles[col][row] = this.mapTiles[col - 1][row];
              break;
            case 71:
              this.awayKeeperX = col * tileSize + (tileSize >> 1);
              this.awayKeeperY = row * tileSize + (tileSize >> 1);
              this.mapTiles[col][row] = this.mapTiles[col - 1][row];
              break;
            // Object kinds 18 and 17 are static units, with no AI and no acceleration since their
            // running flag stays 0.
            case 72:
              {
                byte slot = this.spawnUnit((byte) 18, 18);
                this.units[slot].x = col * tileSize + (tileSize >> 1);
                this.units[slot].y = row * tileSize + (tileSize >> 1);
                this.units[slot].x += 4;
                this.units[slot].y += 4;
                this.units[slot].startX = this.units[slot].x;
                this.units[slot].startY = this.units[slot].y;
                this.mapTiles[col][row] = this.mapTiles[col - 1][row];
                break;
              }
            case 73:
              {
                byte slot = this.spawnUnit((byte) 17, 17);
                this.units[slot].x = col * tileSize + (tileSize >> 1);
                this.units[slot].y = row * tileSize + (tileSize >> 1);
                this.units[slot].x += 4;
                this.units[slot].startX = this.units[slot].x;
                this.units[slot].startY = this.units[slot].y;
                this.mapTiles[col][row] = this.mapTiles[col - 1][row];
                break;
              }
            default:
              break;
          }
        }
      }

      // anchor points of the units
      for (int row = 0; row < mapRows; ++row) {
        for (int col = 0; col < mapCols; ++col) {
          // Anchor markers use the unit's code plus 10, e.g. 40 anchors the unit with code 30 and
          // 60 the one with code 50.
          switch (this.mapTiles[col][row]) {
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
              for (int k = 0; k < unitCount; ++k) {
                if (this.units[k].mapCode == this.mapTiles[col][row] - 10) {
                  this.units[k].anchorX = col * tileSize + (tileSize >> 1);
                  this.units[k].anchorY = row * tileSize + (tileSize >> 1);
                  // The tile changes at the first match, so later units in this loop compare
                  // against the neighbour's value.
                  this.mapTiles[col][row] = this.mapTiles[col - 1][row];
                }

                // Repeats the kick-off placement, since this pass runs after spawning.
                if (this.units[k].currentValue == this.playerSide && this.kickoffSide == this.playerSide) {
                  if (this.units[k].mapCode == 26) {
                    this.units[k].x = this.homeKeeperX;
                    this.units[k].y = this.homeKeeperY;
                    ballAtHome = 1;
                  } else if (this.units[k].mapCode == 46) {
                    this.units[k].x = this.awayKeeperX;
                    this.units[k].y = this.awayKeeperY;
                    ballAtHome = 0;
                  }
                } else if (this.units[k].currentValue == this.opponentSide && this.kickoffSide == this.opponentSide) {
                  if (this.units[k].mapCode == 26) {
                    this.units[k].x = this.homeKeeperX;
                    this.units[k].y = this.homeKeeperY;
                    ballAtHome = 1;
                  } else if (this.units[k].mapCode == 46) {
                    this.units[k].x = this.awayKeeperX;
                    this.units[k].y = this.awayKeeperY;
                    ballAtHome = 0;
                  }
                }
              }
              break;
            default:
              break;
          }
        }
      }

      // Later calls reset positions instead of re-spawning.
      this.swapSides = 0;
      this.mapLoaded = true;
      // fill empty grass tiles with alternating stripes
      int evenPattern = 0;
      int oddPattern = 1;
      int pattern = 0;

      // Fills low tiles in 2 by 2 blocks. Across a block row, the patterns alternate 0,1,0,...
      // then 2,0,2,... on the next row. A tile gets rand%5 + pattern*5 + 1, so pattern 0 gives 1
      // to 5, 1 gives 6 to 10, and 2 gives 11 to 15.
      for (int row = 0; row < mapRows; row += 2) {
        for (int col = 0; col < mapCols; col += 2) {
          if (this.mapTiles[col][row] <= 1) {
            // Writes to col+1 and row+1, so the map needs even width and height.
            this.mapTiles[col][row] = (byte) (this.randomPositive() % 5 + pattern * 5 + 1);
          }

          if (this.mapTiles[col + 1][row] <= 1) {
            this.mapTiles[col + 1][row] = (byte) (this.randomPositive() % 5 + pattern * 5 + 1);
          }

          if (this.mapTiles[col][row + 1] <= 1) {
            this.mapTiles[col][row + 1] = (byte) (this.randomPositive() % 5 + pattern * 5 + 1);
          }

          if (this.mapTiles[col + 1][row + 1] <= 1) {
            this.mapTiles[col + 1][row + 1] = (byte) (this.randomPositive() % 5 + pattern * 5 + 1);
          }

          if (pattern == evenPattern) {
            pattern = oddPattern;
          } else {
            pattern = evenPattern;
          }
        }

        if (evenPattern == 0) {
          evenPattern = 2;
          oddPattern = 0;
        } else {
          evenPattern = 0;
          oddPattern = 1;
        }

        pattern = evenPattern;
      }
    }

    // From marker 70's spot the ball sits on it. From marker 71's spot it sits 2 px up and left of
    // it.
    if (ballAtHome == 1) {
      this.units[ballUnit].x = this.homeKeeperX;
      this.units[ballUnit].y = this.homeKeeperY;
      return;
    }

    this.units[ballUnit].x = this.awayKeeperX - 2;
    this.units[ballUnit].y = this.awayKeeperY - 2;
  }

  /**
   * Takes the first free slot (frameCount 0) and returns unitCount when all 38 are in use. It sets
   * the box, side and per-kind stats. strength caps the speed: 6 for the player's team, and 1 +
   * skill + round/2 for the other team, e.g. 2 at skill 1 round 0.
   */
  private byte spawnUnit(byte kind, int side) {
    byte slot;
    for (slot = 0; slot < unitCount && this.units[slot].frameCount != 0; ++slot) {
    }

    if (slot == unitCount) {
      return slot;
    }

    // Default position (160, 160). Callers move the unit to its marker right after.
    this.units[slot].x = 10;
    this.units[slot].y = 10;
    this.units[slot].x <<= 4;
    this.units[slot].y <<= 4;
    // Default box is 21 by 22 px. The ball and the objects get smaller boxes below.
    this.units[slot].distance = 21;
    this.units[slot].hitHeight = 22;
    this.units[slot].height = 0;
    this.units[slot].weight = 0;
    this.units[slot].ballControl = 0;
    this.units[slot].running = 0;
    this.units[slot].position = 0;
    this.units[slot].startValue = kind;
    this.units[slot].currentValue = (byte) side;
    this.units[slot].reactionTime = 0;
    // Referee: 100 as frameCount marks it active, and speed 1 gives slower friction than a
    // player's 2.
    if (kind == 19) {
      this.units[slot].goalkeeping = 2;
      this.units[slot].morale = 2;
      this.units[slot].frameCount = 100;
      this.units[slot].speed = 1;
      this.units[slot].stamina = 3;
      this.units[slot].strength = 6;
    } else if (kind == 16) {
      this.units[slot].goalkeeping = 2;
      this.units[slot].morale = 1;
      this.units[slot].form = -1;
      this.units[slot].frameCount = 100;
      this.units[slot].distance = 12;
      this.units[slot].hitHeight = 12;
      this.units[slot].speed = 1;
      this.units[slot].strength = 6;
    } else if (kind < 16) {
      this.units[slot].goalkeeping = 2;
      this.units[slot].morale = 2;
      this.units[slot].frameCount = 100;
      this.units[slot].speed = 2;
      this.units[slot].stamina = 3;
      if (kind == this.playerSide) {
        this.units[slot].strength = 6;
      } else {
        this.units[slot].strength = (byte) (1 + skillLevel + round / 2);
      }
    } else if (kind == 18 || kind == 17) {
      this.units[slot].frameCount = 100;
      this.units[slot].distance = 8;
      this.units[slot].hitHeight = 22;
    }

    // Random starting facing 0 to 7. form is zeroed for every kind, including the ball.
    this.units[slot].defense = (byte) (this.randomPositive() % 8);
    this.units[slot].form = 0;
    loopIndex = 0;
    return slot;
  }

  /**
   * Returns the camera x offset that centres position, clamped to [0, map width - screen width].
   * The adjustment makes position minus offset a multiple of 16, so the sub-tile shift taken from
   * position also fits the offset. For a 176-px screen and position 500: the remainder is -4,
   * offset = 500 - 8 - 88 = 404, column 25 starts at -4 px.
   */
  private int clampOffsetX(int position) {
    // Aligned position minus position, from -15 to 0.
    this.scrollRemainderX = (byte) ((position >> tileShift << tileShift) - position);
    if ((screenWidth >> 1) % tileSize != 0) {
      position = position + (screenWidth >> 1) % tileSize - tileSize;
    }

    int offset;
    if ((offset = position - (screenWidth >> 1)) < 0) {
      offset = 0;
    } else if (offset > (mapCols << tileShift) - screenWidth) {
      offset = (mapCols << tileShift) - screenWidth;
    }

    // At either clamp end the offset is not tied to position, so no sub-tile shift is applied.
    if (offset == 0) {
      this.scrollRemainderX = 0;
    } else if (offset >= (mapCols << tileShift) - screenWidth) {
      this.scrollRemainderX = 0;
    }

    return offset;
  }

  /**
   * Same as clampOffsetX on the vertical axis, using screen height and map rows.
   */
  private int clampOffsetY(int position) {
    this.scrollRemainderY = (byte) ((position >> tileShift << tileShift) - position);
    if ((screenHeight >> 1) % tileSize != 0) {
      position = position + (screenHeight >> 1) % tileSize - tileSize;
    }

    int offset;
    if ((offset = position - (screenHeight >> 1)) < 0) {
      offset = 0;
    } else if (offset > (mapRows << tileShift) - screenHeight) {
      offset = (mapRows << tileShift) - screenHeight;
    }

    if (offset == 0) {
      this.scrollRemainderY = 0;
    } else if (offset >= (mapRows << tileShift) - screenHeight) {
      this.scrollRemainderY = 0;
    }

    return offset;
  }

  /**
   * Draws the visible tiles around the ball-centred camera, then the pitch markings at fixed tile
   * positions. With tiles switched off, a flat fill replaces the grass.
   */
  private void drawPitch(Graphics graphics) {
    if (showTiles == 0) {
      graphics.setColor(1733401);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    int ballX = this.units[ballUnit].x;
    int ballY = this.units[ballUnit].y;
    int offsetX = this.clampOffsetX(ballX);
    int offsetY = this.clampOffsetY(ballY);
    // One extra column and row covers the partly visible tiles at the far edges. They are capped
    // at the map size.
    int firstCol = offsetX >> tileShift;
    int firstRow = offsetY >> tileShift;
    int lastCol = firstCol + (screenWidth >> tileShift) + 1;
    int lastRow = firstRow + (screenHeight >> tileShift) + 1;
    if (lastCol > mapCols) {
      lastCol = mapCols;
    }

    if (lastRow > mapRows) {
      lastRow = mapRows;
    }

    if (showTiles == 1) {
      for (int row = firstRow; row < lastRow; ++row) {
        for (int col = firstCol; col < lastCol; ++col) {
          // Only tile values below 20 have images. Others, such as leftover codes, draw nothing.
          if (this.mapTiles[col][row] < 20) {
            drawImage(graphics, this.tileImages[this.mapTiles[col][row]], (col - firstCol) * tileSize + this.scrollRemainderX, (row - firstRow) * tileSize + this.scrollRemainderY, 20);
          }
        }
      }
    }

    // pitch markings
    int left = -firstCol * tileSize + this.scrollRemainderX;
    // Map origin in screen space. Every marking is offset from it.
    int top = -firstRow * tileSize + this.scrollRemainderY;
    int fieldWidth = mapCols * tileSize;
    int fieldHeight = mapRows * tileSize;
    graphics.setColor(16777215);
    // Touchlines 7 tiles in from the sides and 5 from the ends. The same bounds trigger restarts
    // in paint.
    graphics.drawRect(left + 7 * tileSize, top + 5 * tileSize, fieldWidth - 14 * tileSize, fieldHeight - 10 * tileSize);
    // Centre circle, 6 tiles across, with its box starting 21 tiles in on both axes.
    graphics.drawArc(left + 21 * tileSize, top + 21 * tileSize, 6 * tileSize, 6 * tileSize, 0, 360);
    graphics.drawLine(left + 7 * tileSize, top + fieldHeight / 2, left + fieldWidth - 7 * tileSize, top + fieldHeight / 2);
    // Goal area at the top end, starting 8 px left of tile 21. It encloses the 344 to 436 goal
    // mouth checked in paint.
    graphics.drawRect(left + 21 * tileSize - 8, top + 5 * tileSize, 7 * tileSize, 2 * tileSize);
    graphics.drawRect(left + 16 * tileSize, top + 5 * tileSize, 16 * tileSize, 5 * tileSize);
    graphics.drawArc(left + 16 * tileSize + 6 * tileSize, top + 9 * tileSize, 4 * tileSize, 2 * tileSize, 180, 180);
    graphics.drawRect(left + 21 * tileSize - 8, top + fieldHeight - 7 * tileSize, 7 * tileSize, 2 * tileSize);
    graphics.drawRect(left + 16 * tileSize, top + fieldHeight - 10 * tileSize, 16 * tileSize, 5 * tileSize);
    graphics.drawArc(left + 16 * tileSize + 6 * tileSize, top + fieldHeight - 10 * tileSize - 1 * tileSize, 4 * tileSize, 2 * tileSize, 0, 180);
  }

  private static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
    graphics.drawImage(image, x, y, anchor);
  }

  /**
   * Simulates a speed that grows by 1 every 4 frames, starting from the current frame's phase,
   * until the distance covered reaches the distance. The distance is capped at 12% of the field
   * height. The final speed is returned with the sign of distance. From a frame divisible by 4, 40
   * px gives totals 1,2,3,4,6,...,12,15,...,24,28,...,40 and returns 4. A distance of 0 returns 0.
   */
  private int stepCount(int distance) {
    int travelled = 0;
    int frame = this.frameCounter;
    int step = 0;

    // With 64 rows the cap is 1024*12/100 = 122 px, which limits the speed of long kicks.
    while (travelled < Math.min(Math.abs(distance), mapRows * tileSize * 12 / 100)) {
      if (frame % 4 == 0) {
        ++step;
      }

      travelled += step;
      ++frame;
    }

    if (distance < 0) {
      return -step;
    }

    return step;
  }

  /**
   * One physics step. weight and ballControl are the x and y velocity, passing is the vertical
   * velocity, and x, y and height are the position. moveX and moveY of 0 block
   * acceleration on that axis.
   */
  private void moveUnit(PlayerState unit, byte moveX, byte moveY, int index) {
    // Acceleration happens only on the ground and while the running flag is set.
    if (unit.running != 0 && unit.height == 0) {
      switch (unit.defense) {
        case 0:
          if (moveY == 1) {
            // Acceleration is (stamina + 2) * running. For a player that is 5 px per frame per
            // step, and the speed clamp below limits the result.
            unit.ballControl -= (unit.stamina + 2) * unit.running;
          }
          break;
        case 1:
          if (moveX == 1) {
            unit.weight += (unit.stamina + 2) * unit.running;
          }

          if (moveY == 1) {
            unit.ballControl -= (unit.stamina + 2) * unit.running;
          }
          break;
        case 2:
          if (moveX == 1) {
            unit.weight += (unit.stamina + 2) * unit.running;
          }
          break;
        case 3:
          if (moveX == 1) {
            unit.weight += (unit.stamina + 2) * unit.running;
          }

          if (moveY == 1) {
            unit.ballControl += (unit.stamina + 2) * unit.running;
          }
          break;
        case 4:
          if (moveY == 1) {
            unit.ballControl += (unit.stamina + 2) * unit.running;
          }
          break;
        case 5:
          if (moveX == 1) {
            unit.weight -= (unit.stamina + 2) * unit.running;
          }

          if (moveY == 1) {
            unit.ballControl += (unit.stamina + 2) * unit.running;
          }
          break;
        case 6:
          if (moveX == 1) {
            unit.weight -= (unit.stamina + 2) * unit.running;
          }
          break;
        case 7:
          if (moveX == 1) {
            unit.weight -= (unit.stamina + 2) * unit.running;
          }

          if (moveY == 1) {
            unit.ballControl -= (unit.stamina + 2) * unit.running;
          }
          break;
        default:
          break;
      }

      // the ball carrier runs a little slower
      byte maxSpeed;
      if (index == ballHolder) {
        maxSpeed = (byte) (unit.strength - 1);
      } else {
        maxSpeed = unit.strength;
      }

      // The clamp also caps vertical speed, e.g. a strength 6 player jumping with 7 ends at 6.
      if (unit.weight > maxSpeed) {
        unit.weight = maxSpeed;
      }

      if (unit.ballControl > maxSpeed) {
        unit.ballControl = maxSpeed;
      }

      if (unit.passing > maxSpeed) {
        unit.passing = maxSpeed;
      }

      if (unit.weight < -maxSpeed) {
        unit.weight = (byte) (-maxSpeed);
      }

      if (unit.ballControl < -maxSpeed) {
        unit.ballControl = (byte) (-maxSpeed);
      }

      if (unit.passing < -maxSpeed) {
        unit.passing = (byte) (-maxSpeed);
      }

      // Counts animation frames only while running. The counter wraps below.
      ++unit.position;
    }

    // friction; the ball slows down less often
    if (unit.startValue == 16) {
      // speed is the deceleration per friction step: 1 for the ball, 2 for players, 0 for dust.
      if (this.frameCounter % 4 == 0) {
        if (unit.weight > 0 && (unit.weight -= unit.speed) < 0) {
          unit.weight = 0;
        }

        if (unit.weight < 0 && (unit.weight += unit.speed) > 0) {
          unit.weight = 0;
        }

        if (unit.ballControl > 0 && (unit.ballControl -= unit.speed) < 0) {
          unit.ballControl = 0;
        }

        if (unit.ballControl < 0 && (unit.ballControl += unit.speed) > 0) {
          unit.ballControl = 0;
        }
      }
    } else if (this.frameCounter % 2 == 0) {
      if (unit.weight > 0 && (unit.weight -= unit.speed) < 0) {
        unit.weight = 0;
      }

      if (unit.weight < 0 && (unit.weight += unit.speed) > 0) {
        unit.weight = 0;
      }

      if (unit.ballControl > 0 && (unit.ballControl -= unit.speed) < 0) {
        unit.ballControl = 0;
      }

      if (unit.ballControl < 0 && (unit.ballControl += unit.speed) > 0) {
        unit.ballControl = 0;
      }
    }

    // form adds a constant drift to the y velocity.
    unit.ballControl += unit.form;
    // Gravity: the vertical velocity drops by 1 every step, even on the ground, where landing
    // resets it below.
    --unit.passing;
    unit.x += unit.weight;
    unit.y += unit.ballControl;
    unit.height += unit.passing;
    // The ball spins while it or its holder moves.
    if (unit.startValue == 16) {
      int moving = 0;
      if (ballHolder == unitCount) {
        if (unit.weight != 0 || unit.ballControl != 0) {
          moving = 1;
        }
      } else if (this.units[ballHolder].weight != 0 || this.units[ballHolder].ballControl != 0) {
        moving = 1;
      }

      if (moving == 1) {
        ++unit.position;
      }
    }

    // Keeps the frame index position/morale inside the sprite row, e.g. 0 or 1 for a player.
    if (unit.position >= unit.goalkeeping * unit.morale) {
      unit.position = 0;
    }

    // landing: the ball bounces, everything else stops
    if (unit.height < 0) {
      // The ball bounces back with 3 less speed, e.g. landing at -7 rebounds at 4, and it stops
      // once that reaches 0.
      if (unit.startValue == 16 && this.units[index].passing < 0) {
        this.units[index].passing = (byte) Math.max(-this.units[index].passing - 3, 0);
      } else {
        unit.passing = 0;
      }

      unit.height = 0;
    }

  }

  /**
   * Sets cooldown to 1 for the upward facings 7, 0 and 1, and to 0 for 3, 4 and 5. Facings 2 and 6
   * keep the previous half. The AI uses this half to decide when it faces the goal it attacks.
   */
  private static void updateFacing(PlayerState unit) {
    byte facing;
    if ((facing = unit.defense) != 7 && facing != 0 && facing != 1) {
      if (facing == 3 || facing == 4 || facing == 5) {
        unit.cooldown = 0;
      }
      return;
    }

    unit.cooldown = 1;
  }

  /**
   * Returns a target in a MatchStats: x and y, shots as the unit index or a code, and fouls as the
   * Manhattan distance. Mode 2 looks for the nearest team-mate ahead in the facing direction.
   * Without one, it aims at the goal the ball holder's side attacks, marked by unitCount + 1 (top)
   * or + 2 (bottom). If neither applies, shots stays unitCount.
   */
  private MatchStats findTarget(int side, int x, int y, int facing, int mode) {
    // 4096 caps the distance a pass may reach.
    int best = 4096;
    byte found = unitCount;
    MatchStats result = new MatchStats();
    if (mode == 2) {
      // nearest free team-mate in the facing direction
      for (byte k = 0; k < unitCount; ++k) {
        // Skips the controlled unit rather than the kicker.
        if (k != activeUnit) {
          int dx = Math.abs(x - this.units[k].x);
          int dy = Math.abs(y - this.units[k].y);
          int sum;
          // Mates closer than 5 times their height (110 px for height 22) are too near to pass to.
          if ((sum = dx + dy) >= this.units[k].hitHeight * 5 && this.units[k].currentValue == side && this.units[k].frameCount > 0) {
            switch (facing) {
              case 0:
              case 1:
              case 7:
                // A mate must lie ahead in the facing's half and be more than 60 px away along
                // that axis.
                if (this.units[k].y < y && dy > 60 && sum < best) {
                  best = sum;
                  found = k;
                }
                break;
              case 2:
                if (this.units[k].x > x && dx > 60 && sum < best) {
                  best = sum;
                  found = k;
                }
                break;
              case 3:
              case 4:
              case 5:
                if (this.units[k].y > y && dy > 60 && sum < best) {
                  best = sum;
                  found = k;
                }
                break;
              case 6:
                if (this.units[k].x < x && dx > 60 && sum < best) {
                  best = sum;
                  found = k;
                }
                break;
              default:
                break;
            }
          }
        }
      }
    }

    // Falling back to mode 1 makes a failed pass aim at goal.
    if (found != unitCount) {
      result.x = this.units[found].x;
      result.y = this.units[found].y;
    } else {
      mode = 1;
    }

    result.shots = found;
    result.fouls = best;
    // aim at the opposing goal
    if (mode == 1) {
      // The top target sits one tenth down the field, e.g. y = 102 on a 1024-px map.
      if (this.attackDirection == 1 && this.units[ballHolder].currentValue == this.playerSide
        || this.attackDirection == -1 && this.units[ballHolder].currentValue == this.opponentSide) {
        int distance = Math.abs(x - mapCols / 2 * tileSize) + Math.abs(y - mapRows * tileSize / 10);
        result.x = mapCols / 2 * tileSize;
        result.y = mapRows * tileSize / 10;
        result.fouls = distance;
        result.shots = unitCount + 1;
      }

      // The distance is measured to 9/10 of the height, while the target is placed at 19/20.
      if (this.attackDirection == -1 && this.units[ballHolder].currentValue == this.playerSide
        || this.attackDirection == 1 && this.units[ballHolder].currentValue == this.opponentSide) {
        int distance = Math.abs(x - mapCols / 2 * tileSize) + Math.abs(y - mapRows * tileSize * 9 / 10);
        result.x = mapCols / 2 * tileSize;
        result.y = mapRows * tileSize * 19 / 20;
        result.fouls = distance;
        result.shots = unitCount + 2;
      }
    }

    return result;
  }

  /**
   * A square test, not Manhattan: both axes must be within range of the anchor.
   */
  private boolean isNear(byte index, int range) {
    if (Math.abs(this.units[index].x - this.units[index].anchorX) < range && Math.abs(this.units[index].y - this.units[index].anchorY) < range) {
      return true;
    }
    return false;
  }

  /**
   * Runs each live particle one physics step and counts down its life. A particle with frameCount
   * 0 is free for spawnProjectile.
   */
  private void updateProjectiles() {
    for (byte k = 0; k < projectileCount; ++k) {
      if (this.projectiles[k].frameCount != 0) {
        --this.projectiles[k].frameCount;
        this.moveUnit(this.projectiles[k], (byte) 1, (byte) 1, k);
        // Keeps the frame index inside the marker row for the next draw.
        if (this.projectiles[k].position >= this.projectiles[k].goalkeeping * this.projectiles[k].morale) {
          this.projectiles[k].position = 0;
        }
      }
    }

  }

  /**
   * Claims the first free slot, with a random life of 5 to 9 frames and an 8 by 8 box. Returns
   * projectileCount when none is free, so callers must check the index.
   */
  private int spawnProjectile(int x, int y, int elevation, byte kind, byte speed) {
    int slot;
    for (slot = 0; slot < projectileCount; ++slot) {
      if (this.projectiles[slot].frameCount == 0) {
        this.projectiles[slot].frameCount = 5 + this.randomPositive() % 5;
        this.projectiles[slot].distance = 8;
        this.projectiles[slot].hitHeight = 8;
        this.projectiles[slot].x = x;
        this.projectiles[slot].y = y;
        this.projectiles[slot].position = 0;
        this.projectiles[slot].weight = 0;
        this.projectiles[slot].ballControl = 0;
        this.projectiles[slot].startValue = kind;
        this.projectiles[slot].defense = 0;
        this.projectiles[slot].stamina = speed;
        this.projectiles[slot].strength = speed;
        this.projectiles[slot].running = 1;
        this.projectiles[slot].speed = 0;
        this.projectiles[slot].form = 0;
        this.projectiles[slot].goalkeeping = 0;
        this.projectiles[slot].morale = 1;
        this.projectiles[slot].passState = 0;
        this.projectiles[slot].tackleState = 0;
        return slot;
      }
    }

    return slot;
  }

  /**
   * Sorts drawOrder by depth (y - height), so farther units are drawn first and overlap correctly.
   * It then draws each live unit near the screen. The ball is drawn on its own only when loose;
   * otherwise it is drawn with its carrier, before or after the player sprite depending on facing.
   */
  private void drawUnits(Graphics graphics) {
    // sort the draw order by screen depth
    int swapped = 1;
    byte start = 0;

    while (swapped == 1) {
      swapped = 0;

      for (byte k = start; k < unitCount - 1; ++k) {
        // A unit in the air sorts as if higher on screen.
        if (this.units[this.drawOrder[k]].y - this.units[this.drawOrder[k]].height > this.units[this.drawOrder[k + 1]].y - this.units[this.drawOrder[k + 1]].height) {
          byte previous = this.drawOrder[k];
          this.drawOrder[k] = this.drawOrder[k + 1];
          this.drawOrder[k + 1] = previous;
          // Before a pass's first swap the order is sorted up to it, so the next pass starts just
          // before that swap.
          if (swapped == 0) {
            start = (byte) (k > 0 ? k - 1 : 0);
          }

          swapped = 1;
        }
      }
    }

    // The offsets are recomputed for every unit from the ball position, which gives the same
    // camera as drawPitch.
    for (byte k = 0; k < unitCount; ++k) {
      if (this.units[this.drawOrder[k]].frameCount > 0) {
        int worldX = this.units[this.drawOrder[k]].x;
        int worldY = this.units[this.drawOrder[k]].y;
        int screenX = worldX - this.clampOffsetX(this.units[ballUnit].x);
        int screenY = worldY - this.clampOffsetY(this.units[ballUnit].y);
        int left = screenX - (this.units[this.drawOrder[k]].distance >> 1);
        int top = screenY - this.units[this.drawOrder[k]].hitHeight;
        // Units more than 80 px off screen are culled.
        if (left > -80 && top > -80 && left < screenWidth + 80 && top < screenHeight + 80) {
          // The referee gets a shadow marker under its feet, then its walk frame.
          if (this.units[this.drawOrder[k]].startValue == 19) {
            drawImage(graphics, this.markers[1][0], left - 3, top + 12, 20);
            drawImage(graphics, this.sprites[19][this.units[this.drawOrder[k]].position / this.units[this.drawOrder[k]].morale], left, top - this.units[this.drawOrder[k]].height, 20);
          } else if (this.units[this.drawOrder[k]].startValue > 16) {
            if (this.units[this.drawOrder[k]].startValue == 18) {
              drawImage(graphics, this.sprites[this.units[this.drawOrder[k]].startValue][0], left, top - this.units[this.drawOrder[k]].height, 20);
            } else if (this.units[this.drawOrder[k]].startValue == 17) {
              drawImage(graphics, this.sprites[this.units[this.drawOrder[k]].startValue][0], left, top - this.units[this.drawOrder[k]].height - 12, 20);
            }
          } else if (this.units[this.drawOrder[k]].startValue == 16) {
            // A loose ball draws a shadow on the ground (frame 4) and the ball raised by its
            // height.
            if (ballHolder == unitCount) {
              drawImage(graphics, this.sprites[16][4], left, top + 2, 20);
              drawImage(graphics, this.sprites[16][this.units[this.drawOrder[k]].position / this.units[this.drawOrder[k]].morale + (this.celebrateFlag << 1)], left, top - this.units[this.drawOrder[k]].height, 20);
            }
          } else if (this.units[this.drawOrder[k]].startValue != this.playerSide && this.units[this.drawOrder[k]].startValue != this.opponentSide) {
            // Team kinds that are not playing would use other kit rows, which loadLevel does not
            // load.
            drawImage(graphics, this.sprites[this.units[this.drawOrder[k]].startValue][this.units[this.drawOrder[k]].defense], left, top - this.units[this.drawOrder[k]].height, 20);
          } else {
            // ball at the carrier's feet, drawn behind the player
            if (this.drawOrder[k] == ballHolder && this.units[this.drawOrder[k]].defense == 0) {
              drawImage(graphics, this.sprites[16][this.units[this.drawOrder[k]].position / this.units[this.drawOrder[k]].morale + (this.celebrateFlag << 1)], left + 11, top + 8, 20);
            } else if (this.drawOrder[k] == ballHolder && this.units[this.drawOrder[k]].defense >= 1 && this.units[this.drawOrder[k]].defense <= 3) {
              drawImage(graphics, this.sprites[16][this.units[this.drawOrder[k]].position / this.units[this.drawOrder[k]].morale + (this.celebrateFlag << 1)], left + 16, top + 11, 20);
            } else if (this.drawOrder[k] == ballHolder && this.units[this.drawOrder[k]].defense > 5) {
              drawImage(graphics, this.sprites[16][this.units[this.drawOrder[k]].position / this.units[this.drawOrder[k]].morale + (this.celebrateFlag << 1)], left - 5, top + 11, 20);
            }

            // The controlled unit gets the marker [0][0], the others [1][0].
            if (this.drawOrder[k] == activeUnit) {
              drawImage(graphics, this.markers[0][0], left + 2, top + 14, 20);
            } else {
              drawImage(graphics, this.markers[1][0], left + 2, top + 14, 20);
            }

            // While winding up a kick, the kick frame for the facing's quarter is shown: 9 up, 10
            // right, 11 down, 12 left.
            if (this.units[this.drawOrder[k]].passState > 0) {
              int kickFrame = 9;
              switch (this.units[this.drawOrder[k]].defense) {
                case 0:
                case 1:
                case 7:
                  kickFrame = 9;
                  break;
                case 2:
                  kickFrame = 10;
                  break;
                case 3:
                case 4:
                case 5:
                  kickFrame = 11;
                  break;
                case 6:
                  kickFrame = 12;
                  break;
                default:
                  break;
              }

              drawImage(graphics, this.sprites[this.units[this.drawOrder[k]].startValue][kickFrame], left, top - this.units[this.drawOrder[k]].height, 20);
            } else {
              // Walk frame is facing plus step, e.g. facing 7 at step 1 is frame 8.
              drawImage(graphics, this.sprites[this.units[this.drawOrder[k]].startValue][this.units[this.drawOrder[k]].defense + this.units[this.drawOrder[k]].position / this.units[this.drawOrder[k]].morale], left,
                  top - this.units[this.drawOrder[k]].height, 20);
            }

            // ball in front of the player when facing down
            if (this.drawOrder[k] == ballHolder && this.units[this.drawOrder[k]].defense >= 4 && this.units[this.drawOrder[k]].defense <= 5) {
              drawImage(graphics, this.sprites[16][this.units[this.drawOrder[k]].position / this.units[this.drawOrder[k]].morale + (this.celebrateFlag << 1)], left + 5, top + 14, 20);
            }
          }
        }
      }
    }

  }

  /**
   * Draws every live particle from the marker row given by its kind, centred on its box. It uses
   * the same ball-centred camera as the pitch.
   */
  private void drawProjectiles(Graphics graphics) {
    for (byte k = 0; k < projectileCount; ++k) {
      if (this.projectiles[k].frameCount > 0) {
        int worldX = this.projectiles[k].x;
        int worldY = this.projectiles[k].y;
        int screenX = worldX - this.clampOffsetX(this.units[ballUnit].x);
        int screenY = worldY - this.clampOffsetY(this.units[ballUnit].y);
        int left = screenX - (this.projectiles[k].distance >> 1);
        int top = screenY - this.projectiles[k].hitHeight;
        drawImage(graphics, this.markers[this.projectiles[k].startValue][this.projectiles[k].position / this.projectiles[k].morale], left, top, 3);
      }
    }

  }

  /**
   * Runs on odd frames only. Tests the centre of the unit's trial box against the other live
   * units' boxes. A loose, non-rising ball touching a player with no kick delay gives that player
   * possession if nobody holds it. A tackling player touching the mover steals the ball. Returns 2
   * for contact with a player, otherwise 0.
   */
  private byte checkCollision(MatchStats box, byte index) {
    if (this.frameCounter % 2 == 0) {
      return 0;
    }

    int pointX = box.x + (box.shots >> 1);
    int pointY = box.y + (box.fouls >> 1);
    // The ball counts as loose for pickup only while not rising, so a fresh kick cannot be caught
    // at once.
    int looseBall = this.units[index].startValue == 16 && this.units[index].passing <= 0 ? 1 : 0;

    // The holder is skipped, unless the mover is the ball, so a carrier does not collide with its
    // own ball.
    for (int k = 0; k < unitCount; ++k) {
      if ((looseBall != 0 || k != ballHolder)
        && k != index
        && this.units[k].frameCount > 0
        && pointX < this.units[k].x + this.units[k].distance
        && pointY < this.units[k].y + this.units[k].hitHeight
        && pointY > this.units[k].y
        && pointX > this.units[k].x) {
        // a player picks up the loose ball
        if (looseBall != 0 && this.units[k].kickDelay == 0 && this.units[k].startValue < 16) {
          // The ball must be lower than the player's reach (height + hitHeight), and the player
          // must not be winding up a kick.
          if (ballHolder == unitCount && this.units[k].passState == 0 && this.units[ballUnit].height < this.units[k].height + this.units[k].hitHeight) {
            ballHolder = k;
            tackler = k;
          }
          return 0;
        }

        if (this.units[k].startValue < 16) {
          // a tackle steals the ball
          if (this.units[k].tackleState > 0 && this.units[k].kickDelay == 0) {
            this.units[k].tackleState = 0;
            if (ballHolder != unitCount) {
              ballHolder = k;
              tackler = k;
            }
          }

          // Contact with a player stops the search at the first hit, tackle or not.
          return 2;
        }
      }
    }

    return 0;
  }

  /**
   * Finds the nearest live unit of one side by Manhattan distance, or unitCount if none is found.
   * The mapCode test is always true, so keepers are not excluded.
   */
  private int findNearestUnit(int side, int x, int y) {
    int best = 4096;
    byte found = unitCount;

    for (byte k = 0; k < unitCount; ++k) {
      int distance = Math.abs(x - this.units[k].x) + Math.abs(y - this.units[k].y);
      // Ties keep the lowest index, since only a strictly smaller distance replaces the pick.
      if (this.units[k].currentValue == side && this.units[k].frameCount > 0 && (this.units[k].mapCode != 26 || this.units[k].mapCode != 46) && distance < best) {
        best = distance;
        found = k;
      }
    }

    return found;
  }

  /**
   * Draws either the match clock or, while messageTimer runs, the two team names with scores. It
   * also draws the possession bar, and ends a half when the clock passes 45:00.
   */
  private void drawHud(Graphics graphics) {
    if (this.messageTimer <= 0) {
      graphics.setColor(11600402);
      graphics.fillRect(2, 2, 43, Game.lineHeight + 8);
      graphics.setColor(15794712);
      graphics.fillRect(4, 4, 39, Game.lineHeight + 4);
      graphics.setColor(16777215);
      // 13530 shows as 22:33: 13530/600 = 22, and (13530 - 13200)/10 = 33.
      int minutes = this.matchClock / 600;
      int seconds;
      String clock;
      if ((seconds = (this.matchClock - minutes * 600) / 10) < 10) {
        clock = "" + minutes + ":0" + seconds;
      } else {
        clock = "" + minutes + ":" + seconds;
      }
      Game.drawOutlinedText(graphics, clock, 6, 6, 20, 1, 11600402, 16777215);
    } else {
      --this.messageTimer;
      graphics.setColor(11600402);
      graphics.fillRect(2, 2, 65, (Game.lineHeight << 1) + 14);
      graphics.setColor(15794712);
      graphics.fillRect(4, 4, 38, Game.lineHeight + 4);
      graphics.setColor(15794712);
      graphics.fillRect(44, 4, 21, Game.lineHeight + 4);
      Game.drawOutlinedText(graphics, this.teamName(this.playerSide, true), 6, 6, 20, 1, 0, 16777215);
      Game.drawOutlinedText(graphics, "" + playerScore, 46, 6, 20, 1, 0, 16777215);
      graphics.setColor(15794712);
      graphics.fillRect(4, 2 + Game.lineHeight + 8, 38, Game.lineHeight + 4);
      graphics.setColor(15794712);
      graphics.fillRect(44, 2 + Game.lineHeight + 8, 21, Game.lineHeight + 4);
      Game.drawOutlinedText(graphics, this.teamName(this.opponentSide, true), 6, 2 + Game.lineHeight + 10, 20, 1, 0, 16777215);
      Game.drawOutlinedText(graphics, "" + opponentScore, 46, 2 + Game.lineHeight + 10, 20, 1, 0, 16777215);
    }

    if (ballHolder != unitCount) {
      // Colours come from the holder's side. The name comes from its kit row and the unit index
      // modulo 12, e.g. unit 14 shows name 2.
      graphics.setColor(teamColors[this.units[ballHolder].currentValue][0]);
      graphics.fillRect(2, screenHeight - 2 - Game.lineHeight - 8, screenWidth - 4, Game.lineHeight + 8);
      graphics.setColor(teamColors[this.units[ballHolder].currentValue][1]);
      graphics.fillRect(4, screenHeight - 2 - Game.lineHeight - 6, screenWidth - 4 - 4, Game.lineHeight + 4);
      Game.drawOutlinedText(graphics, this.squadNames[this.units[ballHolder].startValue][ballHolder % 12], 6, screenHeight - 2 - Game.lineHeight - 4, 20, 1, 0, 16777215);
    }

    // end of a half; a drawn second half goes on until someone scores
    if (this.matchClock > 27000) {
      if (matchPhase == 1 && playerScore != opponentScore || matchPhase != 1) {
        this.matchClock = 0;
        // Alternates the attacking direction for the next half. Phase 0 ends with -1 and phase 1
        // with 1.
        switch (matchPhase) {
          case 0:
            this.attackDirection = -1;
            break;
          case 1:
            this.attackDirection = 1;
            break;
          case 2:
            this.attackDirection = -1;
            break;
          case 3:
            this.attackDirection = 1;
            break;
          default:
            break;
        }

        // The next placeUnits swaps the teams' ends to match the new direction.
        this.swapSides = 1;
        this.sound.playTrack(0);
        ++matchPhase;
        timeoutShown = 0;
        this.bannerTimer = 0;
        // Leaves the match for the result screen. handleInput there starts the next half or
        // settles the round.
        this.setScreen(7);
        this.celebrateFlag = 0;
        return;
      }

      // The drawn second half keeps running. The ball frames shift by 2, and the overtime banner
      // is raised once.
      this.celebrateFlag = 1;
      if (timeoutShown == 0) {
        timeoutShown = 1;
        this.bannerTimer = 0;
        this.bannerShown = 0;
        this.banner = this.texts[201];
      }
    }

  }

  /**
   * Copies 120 text lines, 55 to 174, into 10 squads of 12 names, in team order.
   */
  private void buildTeamNames() {
    this.squadNames = new String[10][12];
    int textIndex = 55;

    for (int team = 0; team < 10; ++team) {
      for (int player = 0; player < 12; ++player) {
        this.squadNames[team][player] = this.texts[textIndex];
        ++textIndex;
      }
    }

  }

  /**
   * Team t uses text 178 + 2t for the short name and 179 + 2t for the full name. Other values give
   * a placeholder string.
   */
  private String teamName(int team, boolean shortName) {
    String name;
    switch (team) {
      case 0:
        if (shortName) {
          name = this.texts[178];
        } else {
          name = this.texts[179];
        }
        break;
      case 1:
        if (shortName) {
          name = this.texts[180];
        } else {
          name = this.texts[181];
        }
        break;
      case 2:
        if (shortName) {
          name = this.texts[182];
        } else {
          name = this.texts[183];
        }
        break;
      case 3:
        if (shortName) {
          name = this.texts[184];
        } else {
          name = this.texts[185];
        }
        break;
      case 4:
        if (shortName) {
          name = this.texts[186];
        } else {
          name = this.texts[187];
        }
        break;
      case 5:
        if (shortName) {
          name = this.texts[188];
        } else {
          name = this.texts[189];
        }
        break;
      case 6:
        if (shortName) {
          name = this.texts[190];
        } else {
          name = this.texts[191];
        }
        break;
      case 7:
        if (shortName) {
          name = this.texts[192];
        } else {
          name = this.texts[193];
        }
        break;
      case 8:
        if (shortName) {
          name = this.texts[194];
        } else {
          name = this.texts[195];
        }
        break;
      case 9:
        if (shortName) {
          name = this.texts[196];
        } else {
          name = this.texts[197];
        }
        break;
      default:
        name = "XXXXXXXXX";
    }

    return name;
  }

  /**
   * Draws up to three standings rows, each with a flag, a goal total and a round, followed by text
   * suffixes 203 and 204. The third row is drawn only if six line heights below the centre still
   * fit on screen.
   */
  private void drawStandings(Graphics graphics) {
    this.textLine = this.texts[1];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - (Game.lineHeight << 2), 24, 1, 11600402, 16777215);
    if (this.topTeamA != -1) {
      graphics.drawImage(this.sprites[this.topTeamA][13], 20, centerY - (Game.lineHeight << 1), 17);
      this.textLine = this.topTeamAScore + this.texts[203];
      Game.drawOutlinedText(graphics, this.textLine, screenWidth - 20, centerY - (Game.lineHeight << 1), 24, 1, 11600402, 16768477);
      this.textLine = this.topTeamAWins + this.texts[204];
      Game.drawOutlinedText(graphics, this.textLine, screenWidth - 20, centerY - Game.lineHeight, 24, 1, 11600402, 16768477);
    }

    if (this.midTeamA != -1) {
      graphics.drawImage(this.sprites[this.midTeamA][13], 20, centerY + Game.lineHeight, 17);
      this.textLine = this.midTeamAScore + this.texts[203];
      Game.drawOutlinedText(graphics, this.textLine, screenWidth - 20, centerY + Game.lineHeight, 24, 1, 11600402, 16768477);
      this.textLine = this.midTeamAWins + this.texts[204];
      Game.drawOutlinedText(graphics, this.textLine, screenWidth - 20, centerY + (Game.lineHeight << 1), 24, 1, 11600402, 16768477);
    }

    if (centerY + Game.lineHeight * 6 < screenHeight && this.lowTeamA != -1) {
      graphics.drawImage(this.sprites[this.lowTeamA][13], 20, centerY + (Game.lineHeight << 2), 17);
      this.textLine = this.lowTeamAScore + this.texts[203];
      Game.drawOutlinedText(graphics, this.textLine, screenWidth - 20, centerY + (Game.lineHeight << 2), 24, 1, 11600402, 16768477);
      this.textLine = this.lowTeamAWins + this.texts[204];
      Game.drawOutlinedText(graphics, this.textLine, screenWidth - 20, centerY + Game.lineHeight * 5, 24, 1, 11600402, 16768477);
    }

  }

  private void drawHowToPlay(Graphics graphics) {
    this.textLine = this.texts[2];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - (Game.lineHeight + Game.lineHeight / 2), 24, 1, 11600402, 16777215);
    Game.drawOutlinedText(graphics, this.texts[3], 6, centerY, 20, 1, 11600402, 16768477);
    Game.drawOutlinedText(graphics, this.texts[4], screenWidth - 6, centerY, 24, 1, 11600402, 16768477);
    Game.drawOutlinedText(graphics, this.texts[5], 6, centerY + Game.lineHeight, 20, 1, 11600402, 16768477);
    Game.drawOutlinedText(graphics, this.texts[6], screenWidth - 6, centerY + Game.lineHeight, 24, 1, 11600402, 16768477);
    Game.drawOutlinedText(graphics, this.texts[7], 6, centerY + (Game.lineHeight << 1), 20, 1, 11600402, 16768477);
    Game.drawOutlinedText(graphics, this.texts[8], screenWidth - 6, centerY + (Game.lineHeight << 1), 24, 1, 11600402, 16768477);
    Game.drawOutlinedText(graphics, this.texts[9], 6, centerY + Game.lineHeight * 3, 20, 1, 11600402, 16768477);
    Game.drawOutlinedText(graphics, this.texts[10], screenWidth - 6, centerY + Game.lineHeight * 3, 24, 1, 11600402, 16768477);
  }

  /**
   * Five option rows. The selected row is drawn 1 px lower in the highlight colour. The skill row
   * is greyed when opened from the in-match menu, where moveMenuCursor also skips it. A spinning
   * ball marks the current row.
   */
  private void drawOptions(Graphics graphics) {
    int level;
    String value;
    if ((level = skillLevel) == 1) {
      value = this.texts[11];
    } else if (level == 2) {
      value = this.texts[12];
    } else {
      value = this.texts[13];
    }

    this.textLine = this.texts[14] + value;
    if (this.gameMode != 1) {
      if (this.menuCursor == 1) {
        Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - (Game.lineHeight << 1) + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
      } else {
        Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - (Game.lineHeight << 1) + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
      }
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - (Game.lineHeight << 1) + Game.lineHeight / 2, 20, 1, 11600402, 14540253);
    }

    if (soundOn == 1) {
      value = this.texts[15];
    } else {
      value = this.texts[16];
    }

    this.textLine = this.texts[17] + value;
    if (this.menuCursor == 2) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - Game.lineHeight + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - Game.lineHeight + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    if (showShadows == 1) {
      value = this.texts[15];
    } else {
      value = this.texts[16];
    }

    this.textLine = this.texts[18] + value;
    if (this.menuCursor == 3) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    if (showTiles == 1) {
      value = this.texts[15];
    } else {
      value = this.texts[16];
    }

    this.textLine = this.texts[19] + value;
    if (this.menuCursor == 4) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    this.textLine = this.texts[20];
    if (this.menuCursor == 5) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + (Game.lineHeight << 1) + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + (Game.lineHeight << 1) + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    // With cursor 1 the ball sits at centerY - lineHeight, level with the first row.
    graphics.drawImage(this.sprites[16][this.frameCounter / 2 % 2], centerX - 38, centerY - Game.lineHeight * 3 + this.menuCursor * Game.lineHeight + Game.lineHeight, 3);
  }

  /**
   * Six items shifted up 18 px. The continue item shows displayLevel + 1, and is greyed when there
   * is no saved round.
   */
  private void drawLevelMenu(Graphics graphics) {
    this.textLine = this.texts[21];
    if (this.menuCursor == 1) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - (Game.lineHeight << 1) - 18 + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - (Game.lineHeight << 1) - 18 + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    if (displayLevel > 0) {
      this.textLine = this.texts[22] + (displayLevel + 1);
      graphics.setColor(11600402);
      if (this.menuCursor == 2) {
        Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - Game.lineHeight - 18 + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
      } else {
        Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - Game.lineHeight - 18 + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
      }
    } else {
      this.textLine = this.texts[22] + (displayLevel + 1);
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY - Game.lineHeight - 18 + Game.lineHeight / 2, 20, 1, 11600402, 14540253);
    }

    this.textLine = this.texts[23];
    if (this.menuCursor == 3) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + 1 + Game.lineHeight / 2 - 18, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight / 2 - 18, 20, 1, 11600402, 16777215);
    }

    this.textLine = this.texts[24];
    if (this.menuCursor == 4) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight - 18 + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight - 18 + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    this.textLine = this.texts[25];
    if (this.menuCursor == 5) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + (Game.lineHeight << 1) - 18 + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + (Game.lineHeight << 1) - 18 + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    this.textLine = this.texts[26];
    if (this.menuCursor == 6) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight * 3 - 18 + 1 + Game.lineHeight / 2, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 30, centerY + Game.lineHeight * 3 - 18 + Game.lineHeight / 2, 20, 1, 11600402, 16777215);
    }

    graphics.drawImage(this.sprites[16][this.frameCounter / 2 % 2], centerX - 38, centerY - Game.lineHeight * 3 - 18 + this.menuCursor * Game.lineHeight + Game.lineHeight, 3);
  }

  /**
   * Header with the chosen team's full name and flag, then as many squad names as fit from
   * subCursor. The arrows mark left and right as team switching.
   */
  private void drawTeamSelect(Graphics graphics) {
    graphics.setColor(11600402);
    graphics.fillRect(2, 3, screenWidth - 4, 40);
    this.textLine = this.teamName(this.playerSide, false);
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, 48, 3 + (40 - Game.lineHeight) / 2, 20, 1, 11600402, 16768477);
    int nameIndex = this.subCursor - 1;
    int row = 0;

    // Stops at 8 rows, 12 names, or when the next row would reach the bottom three lines.
    for (; row < 8 && 52 + (Game.lineHeight + 3) * row < screenHeight - 3 - Game.lineHeight * 3 && nameIndex < 12; nameIndex++, row++) {
      graphics.setColor(11600402);
      graphics.fillRect(2, 52 + (Game.lineHeight + 3) * row, screenWidth - 4, Game.lineHeight + 2);
      this.textLine = this.squadNames[this.playerSide][nameIndex];
      Game.drawOutlinedText(graphics, this.textLine, 4, 52 + (Game.lineHeight + 3) * row + 1, 20, 1, 11600402, 16777215);
    }

    this.textLine = this.texts[27];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX - this.textWidth / 2, screenHeight - 2 - Game.lineHeight, 20, 1, 11600402, 16768477);
    graphics.drawImage(this.leftArrow, centerX - 48, screenHeight - 2 - Game.lineHeight / 2, 3);
    graphics.drawImage(this.rightArrow, centerX + 48, screenHeight - 2 - Game.lineHeight / 2, 3);
    graphics.drawImage(this.sprites[this.playerSide][13], 23, 23, 3);
  }

  /**
   * Two 46-px bands, the player's team above and the opponent's below, each with flag and name.
   * The headline shows rounds left for rounds 0 to 4, and texts 30 to 33 for rounds 5 to 8.
   */
  private void drawVersus(Graphics graphics) {
    int top = (screenHeight / 2 - 46) / 2 + Game.lineHeight;
    graphics.setColor(11600402);
    graphics.fillRect(3, top, screenWidth - 6, 46);
    this.textLine = this.teamName(this.playerSide, false);
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, screenWidth - 11, top + (46 - Game.lineHeight) / 2, 24, 1, 11600402, 16768477);
    graphics.drawImage(this.sprites[this.playerSide][13], 11, top + 23, 6);
    int bottom = top + (centerY - Game.lineHeight);
    graphics.setColor(11600402);
    graphics.fillRect(3, bottom, screenWidth - 6, 46);
    this.textLine = this.teamName(this.opponentSide, false);
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, 11, bottom + (46 - Game.lineHeight) / 2, 20, 1, 11600402, 16768477);
    graphics.drawImage(this.sprites[this.opponentSide][13], screenWidth - 11, bottom + 23, 10);
    this.textLine = this.texts[28];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY, 24, 1, 11600402, 16777215);
    // For example, round 2 shows 3 followed by text 29.
    this.textLine = "" + (5 - round) + this.texts[29];
    if (round == 5) {
      this.textLine = this.texts[30];
    } else if (round == 6) {
      this.textLine = this.texts[31];
    } else if (round == 7) {
      this.textLine = this.texts[32];
    } else if (round == 8) {
      this.textLine = this.texts[33];
    }

    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX - this.textWidth / 2, Game.lineHeight / 2, 20, 1, 11600402, 16777215);
  }

  /**
   * Same layout as drawVersus, with scores. The team with more goals takes the top band; a tie
   * keeps the player on top.
   */
  private void drawResult(Graphics graphics) {
    // Vertical gap that spreads name and score over the band, e.g. 6 px for a 14-px line height.
    int gap = (46 - (Game.lineHeight << 1)) / 3;
    int upper;
    int lower = (upper = (screenHeight / 2 - 46) / 2 + Game.lineHeight) + (centerY - Game.lineHeight);
    // the winner is listed first
    int playerTop;
    if (playerScore < opponentScore) {
      playerTop = lower;
    } else {
      playerTop = upper;
    }

    graphics.setColor(11600402);
    graphics.fillRect(3, playerTop, screenWidth - 6, 46);
    this.textLine = this.teamName(this.playerSide, false);
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, screenWidth - 11, playerTop + gap, 24, 1, 11600402, 16768477);
    this.textLine = "     " + playerScore;
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, screenWidth - 11, playerTop + (gap << 1) + Game.lineHeight, 24, 1, 11600402, 16768477);
    graphics.drawImage(this.sprites[this.playerSide][13], 11, playerTop + 23, 6);
    int opponentTop;
    if (playerScore < opponentScore) {
      opponentTop = upper;
    } else {
      opponentTop = lower;
    }

    graphics.setColor(11600402);
    graphics.fillRect(3, opponentTop, screenWidth - 6, 46);
    this.textLine = this.teamName(this.opponentSide, false);
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, screenWidth - 11, opponentTop + gap, 24, 1, 11600402, 16768477);
    this.textLine = "     " + opponentScore;
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, screenWidth - 11, opponentTop + (gap << 1) + Game.lineHeight, 24, 1, 11600402, 16768477);
    graphics.drawImage(this.sprites[this.opponentSide][13], 11, opponentTop + 23, 6);
    // Text 28 at half time; after the second half, 34 or, for equal scores, 35.
    if (matchPhase < 2) {
      this.textLine = this.texts[28];
    } else if (playerScore != opponentScore) {
      this.textLine = this.texts[34];
    } else {
      this.textLine = this.texts[35];
    }

    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY, 24, 1, 11600402, 16777215);
    if (matchPhase < 2) {
      this.textLine = this.texts[36];
    } else {
      this.textLine = this.texts[37];
    }

    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, Game.lineHeight / 2, 24, 1, 11600402, 16777215);
  }

  /**
   * Three in-match menu items: resume, options and leave to the level menu.
   */
  private void drawMainMenu(Graphics graphics) {
    this.textLine = this.texts[38];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - (Game.lineHeight << 1) + Game.lineHeight / 2, 24, 1, 11600402, 16777215);
    this.textLine = this.texts[39];
    this.textWidth = Game.font.stringWidth(this.textLine);
    if (this.menuCursor == 1) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 20, centerY + 1, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 20, centerY, 20, 1, 11600402, 16777215);
    }

    this.textLine = this.texts[40];
    this.textWidth = Game.font.stringWidth(this.textLine);
    if (this.menuCursor == 2) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 20, centerY + Game.lineHeight + 1, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 20, centerY + Game.lineHeight, 20, 1, 11600402, 16777215);
    }

    this.textLine = this.texts[41];
    this.textWidth = Game.font.stringWidth(this.textLine);
    if (this.menuCursor == 3) {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 20, centerY + (Game.lineHeight << 1) + 1, 20, 1, 11600402, 16768477);
    } else {
      Game.drawOutlinedText(graphics, this.textLine, centerX - 20, centerY + (Game.lineHeight << 1), 20, 1, 11600402, 16777215);
    }

    graphics.drawImage(this.sprites[16][this.frameCounter / 2 % 2], centerX - 28, centerY - Game.lineHeight + this.menuCursor * Game.lineHeight + Game.lineHeight / 2, 3);
  }

  /**
   * After round 8 it shows texts 42 to 44 and clears the continue round; after a defeat it shows
   * texts 45 to 47.
   */
  private void drawCupMessage(Graphics graphics) {
    if (round > 8) {
      displayLevel = 0;
      this.textLine = this.texts[42];
      this.textWidth = Game.font.stringWidth(this.textLine);
      Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - (Game.lineHeight << 1), 24, 1, 11600402, 16777215);
      this.textLine = this.texts[43];
      this.textWidth = Game.font.stringWidth(this.textLine);
      Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY, 24, 1, 11600402, 16768477);
      this.textLine = this.texts[44];
      this.textWidth = Game.font.stringWidth(this.textLine);
      Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY + (Game.lineHeight << 1), 24, 1, 11600402, 16768477);
      return;
    }

    this.textLine = this.texts[45];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - (Game.lineHeight << 1), 24, 1, 11600402, 16777215);
    this.textLine = this.texts[46];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY, 24, 1, 11600402, 16768477);
    this.textLine = this.texts[47];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY + (Game.lineHeight << 1), 24, 1, 11600402, 16768477);
  }

  /**
   * Seven centred text lines, 48 to 54.
   */
  private void drawCredits(Graphics graphics) {
    this.textLine = this.texts[48];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - (Game.lineHeight << 2), 24, 1, 4473992, 16777215);
    this.textLine = this.texts[49];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - Game.lineHeight * 3, 24, 1, 4473992, 16777215);
    this.textLine = this.texts[50];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY - (Game.lineHeight << 1), 24, 1, 4473992, 16777215);
    this.textLine = this.texts[51];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY, 24, 1, 4473992, 16777215);
    this.textLine = this.texts[52];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY + Game.lineHeight, 24, 1, 4473992, 16777215);
    this.textLine = this.texts[53];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY + (Game.lineHeight << 1), 24, 1, 4473992, 16777215);
    this.textLine = this.texts[54];
    this.textWidth = Game.font.stringWidth(this.textLine);
    Game.drawOutlinedText(graphics, this.textLine, centerX + this.textWidth / 2, centerY + Game.lineHeight * 3, 24, 1, 4473992, 16777215);
  }

  /**
   * Each setting is written as save(id) followed by saveScore(value, 0). loadSettings reads the
   * same ids back with findRecord and getScore: 5 sound, 6 team, 7 skill, 8 round, 9 shadows, 10
   * tiles, 11 goals.
   */
  private void saveSettings() {
    this.recordStore.save(5);
    this.recordStore.saveScore(soundOn, 0);
    this.recordStore.save(6);
    this.recordStore.saveScore(this.playerSide, 0);
    this.recordStore.save(7);
    this.recordStore.saveScore(skillLevel, 0);
    this.recordStore.save(8);
    this.recordStore.saveScore(round, 0);
    this.recordStore.save(9);
    this.recordStore.saveScore(showShadows, 0);
    this.recordStore.save(10);
    this.recordStore.saveScore(showTiles, 0);
    this.recordStore.save(11);
    this.recordStore.saveScore(this.cupProgress, 0);
  }

  /**
   * Reads the three standings rows from records 12 to 14, 15 to 17 and 18 to 20, in the same order
   * saveCupProgress writes them.
   */
  private void loadCupState() {
    this.recordStore.findRecord(12);
    this.topTeamA = this.recordStore.getScore();
    this.recordStore.findRecord(13);
    this.topTeamAScore = this.recordStore.getScore();
    this.recordStore.findRecord(14);
    this.topTeamAWins = this.recordStore.getScore();
    this.recordStore.findRecord(15);
    this.midTeamA = this.recordStore.getScore();
    this.recordStore.findRecord(16);
    this.midTeamAScore = this.recordStore.getScore();
    this.recordStore.findRecord(17);
    this.midTeamAWins = this.recordStore.getScore();
    this.recordStore.findRecord(18);
    this.lowTeamA = this.recordStore.getScore();
    this.recordStore.findRecord(19);
    this.lowTeamAScore = this.recordStore.getScore();
    this.recordStore.findRecord(20);
    this.lowTeamAWins = this.recordStore.getScore();
  }

  /**
   * Inserts the current cup result into the three-row table by goal total. A stored total of 0
   * counts as an empty row. Lower rows shift down using the in-memory copies, so loadCupState must
   * have loaded them; callers reload afterwards. For example, with stored totals 5, 3, 0 and
   * cupProgress 4, the middle row moves to third and the player takes the middle.
   */
  private void saveCupProgress() {
    // insert the current result into the three-place table
    this.recordStore.findRecord(13);
    int score;
    // Stays below the top row only when that row is non-empty and at least as high.
    if ((score = this.recordStore.getScore()) >= this.cupProgress && score != 0) {
      this.recordStore.findRecord(16);
      int score2;
      if ((score2 = this.recordStore.getScore()) >= this.cupProgress && score2 != 0) {
        this.recordStore.findRecord(19);
        int score3;
        // Enters the third row only if it beats it or the row is empty. Otherwise the table is
        // unchanged.
        if ((score3 = this.recordStore.getScore()) < this.cupProgress || score3 == 0) {
          this.recordStore.save(18);
          this.recordStore.saveScore(this.playerSide, 0);
          this.recordStore.save(19);
          this.recordStore.saveScore(this.cupProgress, 0);
          this.recordStore.save(20);
          this.recordStore.saveScore(round, 0);
        }
        return;
      }

      this.recordStore.save(18);
      this.recordStore.saveScore(this.midTeamA, 0);
      this.recordStore.save(19);
      this.recordStore.saveScore(this.midTeamAScore, 0);
      this.recordStore.save(20);
      this.recordStore.saveScore(this.midTeamAWins, 0);
      this.recordStore.save(15);
      this.recordStore.saveScore(this.playerSide, 0);
      this.recordStore.save(16);
      this.recordStore.saveScore(this.cupProgress, 0);
      this.recordStore.save(17);
      this.recordStore.saveScore(round, 0);
      return;
    }

    // Takes the top row, shifting the old top and middle down one row each.
    this.recordStore.save(15);
    this.recordStore.saveScore(this.topTeamA, 0);
    this.recordStore.save(16);
    this.recordStore.saveScore(this.topTeamAScore, 0);
    this.recordStore.save(17);
    this.recordStore.saveScore(this.topTeamAWins, 0);
    this.recordStore.save(18);
    this.recordStore.saveScore(this.midTeamA, 0);
    this.recordStore.save(19);
    this.recordStore.saveScore(this.midTeamAScore, 0);
    this.recordStore.save(20);
    this.recordStore.saveScore(this.midTeamAWins, 0);
    this.recordStore.save(12);
    this.recordStore.saveScore(this.playerSide, 0);
    this.recordStore.save(13);
    this.recordStore.saveScore(this.cupProgress, 0);
    this.recordStore.save(14);
    this.recordStore.saveScore(round, 0);
  }

  /**
   * Restores the saved settings. The opponent is derived, not stored: (team + 1 + round) % 10,
   * e.g. team 3 at round 2 meets team 6.
   */
  private void loadSettings() {
    this.recordStore.findRecord(5);
    soundOn = (byte) this.recordStore.getScore();
    this.recordStore.findRecord(6);
    this.playerSide = (byte) this.recordStore.getScore();
    this.recordStore.findRecord(7);
    skillLevel = this.recordStore.getScore();
    this.recordStore.findRecord(8);
    round = this.recordStore.getScore();
    this.recordStore.findRecord(9);
    showShadows = this.recordStore.getScore();
    this.recordStore.findRecord(10);
    showTiles = this.recordStore.getScore();
    this.recordStore.findRecord(11);
    this.cupProgress = this.recordStore.getScore();
    this.opponentSide = (byte) ((this.playerSide + 1 + round) % 10);
  }

  /**
   * Re-enters match state when the screen id says a match is running. If the canvas is hidden
   * during a match, it shows the in-match menu instead.
   */
  public final void onResume() {
    if (this.screenState != ww_Main.matchState && this.screen == ww_Main.matchScreen) {
      this.screenState = ww_Main.matchState;
    }

    if (this.screenState == ww_Main.matchState && !Game.canvas.isShown()) {
      this.setScreen(1);
      this.menuCursor = 1;
    }

  }

  /**
   * Returns true without moving when a confirm key (cancel, action, select or menu) is down.
   * Otherwise up and down move menuCursor, wrapping within 1 to itemCount. On the team select
   * screen left and right move it instead, and up and down scroll subCursor from 1 to 12. Disabled
   * items are skipped.
   */
  private boolean moveMenuCursor(int itemCount) {
    boolean selected = false;
    if (!keyCancel && !keyAction && !keySelect && !keyMenu) {
      if (keyUp && this.screen == 5) {
        this.subCursor--;
        if (this.subCursor < 1) {
          this.subCursor = 1;
        }
      } else if (keyDown && this.screen == 5) {
        this.subCursor++;
        if (this.subCursor > 12) {
          this.subCursor = 12;
        }
      }

      if (this.screen != 5 && keyUp || this.screen == 5 && keyLeft) {
        --this.menuCursor;
        // From the in-match menu's options, item 1 is skipped. Going up from 2 gives 0, which
        // wraps to 5.
        if (this.menuCursor == 1 && this.screen == 10 && this.gameMode == 1) {
          --this.menuCursor;
        }

        // The continue item is skipped while there is no saved round.
        if (this.menuCursor == 2 && this.screen == 3 && displayLevel <= 0) {
          --this.menuCursor;
        }

        if (this.menuCursor < 1) {
          this.menuCursor = itemCount;
        }

        this.subCursor = 1;
      } else if (this.screen != 5 && keyDown || this.screen == 5 && keyRight) {
        ++this.menuCursor;
        if (this.menuCursor == 1 && this.screen == 10 && this.gameMode == 1) {
          ++this.menuCursor;
        }

        if (this.menuCursor == 2 && this.screen == 3 && displayLevel <= 0) {
          ++this.menuCursor;
        }

        // Wrapping on the options screen lands on 2 when item 1 is disabled.
        if (this.menuCursor > itemCount) {
          if (this.screen == 10) {
            if (this.gameMode == 1) {
              this.menuCursor = 2;
            } else {
              this.menuCursor = 1;
            }
          } else {
            this.menuCursor = 1;
          }
        }

        this.subCursor = 1;
      }
    } else {
      selected = true;
    }

    return selected;
  }

  /**
   * In a match, only select is handled: it opens the in-match menu. In menus, each screen either
   * waits for bannerTimer to pass 20 before moving on, or acts on a confirmed menuCursor.
   */
  protected final void handleInput() {
    if (this.screenState == ww_Main.matchState) {
      if (keySelect) {
        this.setScreen(1);
        this.menuCursor = 1;
      }
      return;
    }

    switch (this.screen) {
      case 0:
        // The title waits 20 frames, swaps in the next title images, then opens the level menu.
        if (this.bannerTimer > 20) {
          try {
            this.logoImage = Image.createImage("/titlechar2.png");
            this.overlayImage = Image.createImage("/titlechar3.png");
          } catch (Exception e) {
            this.overlayImage = null;
          }

          this.screen = 3;
        }
        break;
      case 1:
        // Resume adds back the pause command that setScreen removed.
        if (this.moveMenuCursor(3)) {
          switch (this.menuCursor) {
            case 1:
              this.sound.playTrack(0);
              this.screen = ww_Main.matchScreen;
              if (!Game.usingFullCanvas) {
                Game.canvas.addCommand(ww_Main.pauseCommand);
              }
              break;
            case 2:
              this.gameMode = 1;
              this.screen = 10;
              this.menuCursor = 2;
              break;
            case 3:
              this.screen = 3;
              this.menuCursor = 1;
              break;
            default:
              break;
          }
        }
        break;
      case 2:
        this.screen = 3;
        this.menuCursor = 1;
        break;
      case 3:
        // The level menu: new cup, continue, how to play, standings, options, exit.
        if (this.moveMenuCursor(6)) {
          switch (this.menuCursor) {
            case 1:
              this.sound.playTrack(0);
              // menuCursor is 1 here, so team select starts on team 0.
              this.playerSide = (byte) (this.menuCursor - 1);
              this.screen = 5;
              this.subCursor = 1;
              System.gc();
              round = 0;
              this.cupProgress = 0;
              this.resetMatch();
              this.matchClock = 0;
              break;
            case 2:
              this.sound.playTrack(2);
              this.screen = 4;
              this.loadSettings();
              // Continue restores the saved team and settings, then plays the offered round.
              round = displayLevel;
              this.resetMatch();
              this.matchClock = 0;
              break;
            case 3:
              this.sound.playTrack(2);
              this.screen = 6;
              break;
            case 4:
              this.sound.playTrack(2);
              this.screen = 11;
              break;
            case 5:
              this.sound.playTrack(2);
              this.gameMode = 3;
              this.screen = 10;
              this.menuCursor = 1;
              break;
            case 6:
              this.saveSettings();
              this.game.gameMain.destroyApp(false);
              break;
            default:
              break;
          }
        }
        break;
      case 4:
        // Starts the loading countdown in paint once the versus screen has shown for 20 frames.
        if (this.bannerTimer > 20 && this.introStep == 0) {
          this.introStep = 2;
        }
        break;
      case 5:
        // Confirming picks team menuCursor - 1 and shows the versus screen.
        if (this.moveMenuCursor(10)) {
          this.playerSide = (byte) (this.menuCursor - 1);
          this.screen = 4;
          this.sound.playTrack(2);
          this.opponentSide = (byte) ((this.playerSide + 1 + round) % 10);
          // At round 9 the formula gives the player's own team, so the next team is used.
          if (this.opponentSide == this.playerSide) {
            this.opponentSide = (byte) ((this.playerSide + 1) % 10);
          }

          this.resetMatch();
          return;
        }

        // The chosen team follows the cursor before confirming, so the header and flag preview it.
        this.playerSide = (byte) (this.menuCursor - 1);
        break;
      case 6:
        this.screen = 3;
        break;
      case 7:
        // After 20 frames the result screen either starts the next half or settles the round.
        if (this.bannerTimer > 20) {
          // After the first half the opponent kicks off and units return to their starts. The
          // teams change ends through swapSides, set by drawHud.
          if (matchPhase < 2) {
            this.bannerShown = 0;
            this.bannerTimer = 0;
            if (matchPhase == 0) {
              this.banner = this.texts[198];
            } else if (matchPhase == 1) {
              this.banner = this.texts[202];
            }

            this.kickoffSide = this.opponentSide;
            this.placeUnits();
            this.sound.playTrack(0);
            if (!Game.usingFullCanvas) {
              Game.canvas.addCommand(ww_Main.pauseCommand);
            }

            this.screen = ww_Main.matchScreen;
            return;
          }

          // A drawn second half keeps playing until a goal, so here equal scores cannot occur; a
          // loss ends the cup and records the goal total.
          if (playerScore <= opponentScore) {
            this.cupProgress += playerScore;
            this.saveCupProgress();
            this.loadCupState();
            this.menuCursor = 1;
            this.screen = 2;
            return;
          }

          // A win advances the round, picks the next opponent and saves, so continue resumes here.
          ++round;
          this.opponentSide = (byte) ((this.playerSide + 1 + round) % 10);
          this.cupProgress += playerScore;
          this.resetMatch();
          this.screen = 4;
          this.saveSettings();
          displayLevel = round;
          // Winning round 8 ends the cup. The total goes into the standings and the continue
          // option is cleared.
          if (round > 8) {
            this.saveCupProgress();
            this.loadCupState();
            displayLevel = 0;
            this.menuCursor = 1;
            this.screen = 2;
          }
        }
        break;
      case 8:
        if (this.bannerTimer > 20 && this.introStep == 0) {
          this.introStep = 2;
          this.logoImage = null;
        }
        break;
      // The first logo shows 20 frames, then the next screen and the first music track.
      case 9:
        if (this.bannerTimer > 20) {
          this.bannerTimer = 0;
          this.screen = 8;
          this.sound.playTrack(0);
        }
        break;
      case 10:
        if (this.moveMenuCursor(5)) {
          switch (this.menuCursor) {
            case 1:
              round = 0;
              displayLevel = 0;
              // Changing skill restarts the cup at round 0, so the continue option disappears.
              if (++skillLevel > 3) {
                skillLevel = 1;
              }
              break;
            case 2:
              if (soundOn == 0) {
                soundOn = 1;
              } else {
                soundOn = 0;
                // Turning sound off stops the current player at once. The MediaException is
                // ignored.
                try {
                  if (this.sound.player != null) {
                    this.sound.player.stop();
                  }
                } catch (MediaException e) {
                }
              }
              break;
            case 3:
              if (showShadows == 0) {
                showShadows = 1;
              } else {
                showShadows = 0;
              }
              break;
            case 4:
              if (showTiles == 0) {
                showTiles = 1;
              } else {
                showTiles = 0;
              }
              break;
            case 5:
              this.saveSettings();
              this.sound.playTrack(2);
              // Returns to the screen that opened the options, which is the screen id stored in
              // gameMode.
              this.screen = this.gameMode;
              this.menuCursor = 1;
              break;
            default:
              break;
          }
        }
        break;
      case 11:
        this.screen = 3;
        break;
      default:
        break;
    }
  }
}
