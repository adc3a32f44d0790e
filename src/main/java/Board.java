/*
 * Draws every screen of the game on a full-screen Canvas and turns device keys into the game's
 * codes. GameLoopTask builds a screen with clearMenu or resetMenu, adds rows, a message and
 * soft-key labels, and paint() later draws that model. What paint() draws depends on the state:
 * the splash in state 2, one waiting text in the other non-menu states, the list or message page
 * in menu states, or the pitch with an optional pause box once showPlayfield has set playfield.
 * Key callbacks leave lastKey, keyCode and the keyPressed or keyPending flag for the task, and OK
 * on a message page sets boardReady.
 */
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas. GameLoopTask builds one screen at a time on it (clearMenu, then items, message
 * and soft keys), reads and clears its key fields, and repaints it every tick. paint() draws that
 * screen, the splash, or the match from the task's public fields. Every word comes from the text
 * table /text.txt (line i = text id i).
 */
public class Board extends Canvas {

    /**
     * Null until GameMidlet links it after the task is built; until then state() reports 9 and
     * paint() only fills the screen black.
     */
    public GameLoopTask game;

    /* keys, read and cleared by the task */
    public int lastKey, keyCode, inputState;
    /**
     * keyDown follows press and release, while keyPressed and keyPending are only ever set here,
     * so two presses before the task reads them count as one.
     */
    public boolean keyPending, keyPressed, keyDown;
    /* pause (pausePage 0 menu, 3 options, 4 quit confirm; countdown = ticks to ignore keys) */
    public boolean paused, interrupted;
    public int pausePage, countdown;
    /* screen model */
    public int menuOffset, slideFrom, slideTo;
    /**
     * boardReady is true at once for list screens (clearMenu mode 0) and false on message pages
     * until OK; with allowReady false, keyPressed does not let OK set it.
     */
    public boolean boardReady, allowReady = true;

    /* sprite caches the task clears; this Board draws without art, so they stay empty */
    public Image[] playerFrames = new Image[192], mirroredPlayerFrames = new Image[192],
            keeperFrames = new Image[192], mirroredKeeperFrames = new Image[192],
            shadowFrames = new Image[192], ballFrames = new Image[192], markerFrames = new Image[192],
            effectFrames = new Image[192], overlayFrames = new Image[192], iconFrames = new Image[192];

    /* kit colours; side 1 takes the next one when both teams map to the same */
    private static final int[] KITS = {0xd02020, 0x2040d0, 0xf0f0f0, 0xf0d020, 0x282828, 0x40c0f0};
    /* direction 0..7 (0 up, clockwise) as unit steps */
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1}, DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    /**
     * Empty until loadResource(1), so getText gives the empty string for every id before then.
     */
    private String[] texts = new String[0];
    /* rows as display strings; replaced (not emptied) by clearMenu, so a paint keeps a whole one */
    Vector items = new Vector();
    /**
     * The message wrapped at lineWidth px; it is rebuilt only when layoutMessage gets a new width
     * or setMessage resets lineWidth.
     */
    private Vector lines = new Vector();
    /**
     * The value -1, set by clearMenu, means none: no message, icon, highlighted team or soft-key
     * label.
     */
    private int screenMode, background, icon, team, message, lineWidth, softL, softC, softR;
    private boolean playfield;
    /**
     * shownState is the state seen by the last paint, so entering state 2 restarts the splash
     * clock; blink counts paints of the flashing border.
     */
    private int kit0 = KITS[0], kit1 = KITS[1], blink, shownState = -1;
    private long splashStart;
    private Font big, bold, text, small;

    /**
     * The fonts exist from construction, so wrapping and linesFitting work before the first paint;
     * the text table waits for loadResource(1).
     */
    public Board() {
        setFullScreenMode(true);
        initGraphics();
        clearMenu(0);
    }

    public void initGraphics() {
        big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        text = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** Set 1 is the text table (read once); set 0 has nothing to load. Never -1. */
    public int loadResource(int k) {
        // Reads the table only once; a later call with texts already filled just returns its size.
        if (k == 1 && texts.length == 0) {
            Vector v = new Vector();
            StringBuffer b = new StringBuffer();
            try {
                InputStreamReader r = new InputStreamReader(getClass().getResourceAsStream("/text.txt"), "UTF-8");
                char[] buf = new char[512];
                // Splits on '\n' and drops '\r', so CRLF and LF files give the same lines; the
                // loop ends at the end of the stream.
                for (int n; (n = r.read(buf, 0, buf.length)) > 0; ) {
                    for (int i = 0; i < n; i++) {
                        if (buf[i] == '\n') {
                            v.addElement(b.toString());
                            b.setLength(0);
                        } else if (buf[i] != '\r') {
                            b.append(buf[i]);
                        }
                    }
                }
                r.close();
            } catch (Exception e) {
                // a missing table leaves the strings read so far; the others are ""
            }
            // Keeps a last line that has no closing newline; "A\nB" and "A\nB\n" both give two
            // lines.
            if (b.length() > 0) v.addElement(b.toString());
            texts = new String[v.size()];
            v.copyInto(texts);
        }
        // Set 1 gives the line count, e.g. 200 for a 200-line table; every other set gives 0.
        return k == 1 ? texts.length : 0;
    }

    public String getText(short id) {
        // Ids outside the table, including the -1 used for none, give the empty string rather than
        // an exception.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /* ---- screen model ---- */

    public void clearMenu(int mode) {
        items = new Vector();
        // lines is replaced too, so a message from the previous screen is not drawn under the new
        // one.
        lines = new Vector();
        screenMode = mode;
        // Labels, icon, team highlight and message all reset, so every screen must set its soft
        // keys again.
        message = icon = team = softL = softC = softR = -1;
        menuOffset = 0;
        // a list is laid out at once; a message page waits for its OK key
        boardReady = mode == 0;
        // in the match these are the pause screens, drawn over the pitch
        if (game == null || game.state != 1) {
            // Outside the match a new screen drops the pitch and the pause overlay, so it draws on
            // the plain background.
            playfield = false;
            paused = false;
        }
    }

    /**
     * clearMenu keeps the last background; this variant also picks a new one.
     */
    public void resetMenu(int mode, int bg) {
        clearMenu(mode);
        setBackground(bg);
    }

    public void addItem(short id) {
        // An id of -1 adds no row, so an optional row can be passed unconditionally and the row
        // count is one less.
        if (id != -1) items.addElement(getText(id));
    }

    public void addTextItem(String s) {
        // A null string becomes an empty row, so item() never hands null to drawString.
        items.addElement(s == null ? "" : s);
    }

    /** Fills %1..%4 from args now: the caller reuses the array. */
    public void addFormattedItem(short id, String[] args) {
        String s = getText(id);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // a is the argument index of the character after this one: for "%2" it is 1; the last
            // character has none (-1).
            int a = i + 1 < s.length() ? s.charAt(i + 1) - '1' : -1;
            // Only %1..%4 are placeholders; "%5" gives a = 4, so both '%' and '5' are copied as
            // they are.
            if (s.charAt(i) == '%' && a >= 0 && a < 4) {
                // A missing or null argument drops the placeholder; i++ skips the digit either
                // way, so "Won %1" with {"3"} gives "Won 3".
                if (args != null && a < args.length && args[a] != null) b.append(args[a]);
                i++;
            } else {
                b.append(s.charAt(i));
            }
        }
        items.addElement(b.toString());
    }

    /** Body text, wrapped now so that messageLines() is right before the first paint. */
    public void setMessage(short id) {
        message = id;
        // -1 matches no real width, so the wrap below always runs; w - 16 is the width drawModel
        // uses for a full-screen box, so the first paint does not wrap again.
        lineWidth = -1;
        layoutMessage(getWidth() - 16);
    }

    public void setSoftKeys(short left, short right) {
        softL = left;
        // Clears the fire label, so a pause screen's centre label does not stay on later pages.
        softC = -1;
        softR = right;
    }

    /** The pause menu's labels: left soft, fire, right soft. */
    public void setMenuCommands(short left, short fire, short right) {
        softL = left;
        softC = fire;
        softR = right;
    }

    public void setBackground(int n) {
        background = n;
    }

    public void setIcon(int n) {
        icon = n;
    }

    public void setSelection(int t, boolean show) {
        // With show false the rating boxes are hidden whatever t is.
        team = show ? t : -1;
    }

    public int menuLength() {
        return items.size();
    }

    public int messageLines() {
        return lines.size();
    }

    /** Message lines that fit in px. */
    public int linesFitting(int px) {
        // Integer division: 100 px with a 16 px text font gives 6 lines.
        return px / text.getHeight();
    }

    /* ---- keys ---- */

    public void keyPressed(int k) {
        k = map(k);
        int s = state();
        // OK on a message page sets boardReady; on a page whose only label is OK (20, 22, 43)
        // nothing else reads keys, so the key goes no further
        if (screenMode == 1 && !playfield && allowReady && (k == -6 || k == -5 || k == 53)) {
            boardReady = true;
            // The key stops here only when a left label is set and no right one; on two-label
            // pages it also goes on as a normal key.
            if (softL != -1 && softR == -1) return;
        }
        // A press sets both lastKey and keyCode; keyRepeated updates only lastKey.
        lastKey = keyCode = k;
        keyDown = true;
        inputState = 1;
        // Each flag is set only where its reader runs (keyPressed: match, keyPending: menus), so
        // the key that skips the splash, selects "play" or ends a match is not left queued.
        if (s == 1) {
            keyPressed = true;
        } else if (menuState(s)) {
            keyPending = true;
        }
    }

    public void keyRepeated(int k) {
        k = map(k);
        // Only up and down (arrows, keypad '2' and '8') repeat, and only on menu screens, so
        // holding a key scrolls a list but never repeats a choice or a match action.
        if ((k == -1 || k == -2 || k == 50 || k == 56) && menuState(state())) {
            lastKey = k;
            keyPending = true;
        }
    }

    public void keyReleased(int k) {
        keyDown = false;
    }

    /** Device codes to the game's: arrows -1..-4, fire -5, soft keys -6/-7; digits, * and # stay. */
    private int map(int k) {
        // Codes already in the game's range (-7..-1, '0'..'9', '#', '*') pass unchanged; other
        // device codes are mapped by their game action.
        if (k >= -7 && k <= -1 || k >= 48 && k <= 57 || k == 35 || k == 42) return k;
        try {
            switch (getGameAction(k)) {
                case UP: return -1;
                case DOWN: return -2;
                case LEFT: return -3;
                case RIGHT: return -4;
                case FIRE: return -5;
            }
        } catch (Exception e) {
        }
        return k;
    }

    private int state() {
        // With no task yet this reports 9, a loader state, so a key sets neither keyPressed nor
        // keyPending.
        return game == null ? 9 : game.state;
    }

    /* states without a screen of their own: loaders, match, splash, multiplayer sync */
    private static boolean menuState(int s) {
        return s != 0 && s != 1 && s != 2 && s != 9 && s != 21 && s != 44;
    }

    protected void showNotify() {
        // interrupted is true while the Canvas is hidden and false once it is shown again.
        interrupted = false;
    }

    protected void hideNotify() {
        interrupted = true;
    }

    /* ---- match and effects ---- */

    /** Picks the two kit colours of teams board[406] and board[407]. */
    public void loadMatch() {
        // Runs on an ActionRunnable thread as action -1.
        if (game == null) return;
        // The mask clears the sign bit, so any id gives an index 0..5; id 8 gives 8 % 6 = 2.
        int a = (game.board[406] & 0x7fffffff) % KITS.length;
        int b = (game.board[407] & 0x7fffffff) % KITS.length;
        kit0 = KITS[a];
        // Equal colours move side 1 on by one: ids 3 and 9 both give index 3, so side 1 takes
        // index 4.
        kit1 = KITS[a == b ? (b + 1) % KITS.length : b];
    }

    public void hideMenu() {
        clearMenu(0);
    }

    public void showPlayfield() {
        playfield = true;
        // Starts the match with no flash left over from before.
        blink = 0;
    }

    /** Goal freeze on the tick thread. */
    public void pause(int ms) {
        try {
            // Blocks the calling thread; since a Timer runs its tasks on one thread, the next tick
            // waits until this returns.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Option row 2 is vibration (texts 129/130), on when vibration is 1. */
    public void vibrate(int ms) {
        try {
            // Vibration needs the MIDlet for Display.getDisplay; without it, or with vibration
            // off, nothing happens, and device errors are ignored.
            if (GameMidlet.instance != null && game != null && game.vibration == 1) {
                Display.getDisplay(GameMidlet.instance).vibrate(ms);
            }
        } catch (Exception e) {
        }
    }

    public void startBlink(int n) {
        // The border shows when the count before decrement is odd, so n = 6 gives three flashes
        // over six paints.
        blink = n;
    }

    public void releaseSprite(int i) {
        // Index i is cleared in all ten caches; an i outside 0..191 changes nothing.
        Image[][] all = {playerFrames, mirroredPlayerFrames, keeperFrames, mirroredKeeperFrames,
                shadowFrames, ballFrames, markerFrames, effectFrames, overlayFrames, iconFrames};
        for (int k = 0; k < all.length; k++) {
            if (i >= 0 && i < all[k].length) all[k][i] = null;
        }
    }

    /* ---- painting ---- */

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight(), s = state();
        g.setClip(0, 0, w, h);
        if (game == null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        // The splash clock starts at the first paint in state 2, so the slide begins when it is
        // first seen.
        if (s == 2 && shownState != 2) splashStart = System.currentTimeMillis();
        shownState = s;
        // The pitch comes before every other screen; pause screens built during the match are
        // drawn only as a box over it.
        if (playfield) {
            drawMatch(g, w, h);
            if (paused) drawPause(g, w, h);
            return;
        }
        drawBackground(g, w, h);
        if (s == 2) {
            // the title slides from slideFrom to slideTo px off centre over the 3 s
            long t = Math.min(System.currentTimeMillis() - splashStart, 3000);
            // With w 240, slideFrom -200, slideTo 0 and t 1500, x = 120 - 200 + 100 = 20; the ball
            // at w - x moves the other way.
            int x = w / 2 + slideFrom + (int) ((slideTo - slideFrom) * t / 3000);
            // Without the MIDlet or its MIDlet-Name property, no title is drawn, only the ball.
            String title = GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty("MIDlet-Name");
            g.setColor(0xffffff);
            g.setFont(big);
            if (title != null) g.drawString(title, x, h / 3, Graphics.TOP | Graphics.HCENTER);
            drawBall(g, w - x, h / 2 + 20, 14);
        } else if (!menuState(s)) {
            // States without a screen of their own show only text 12 in the middle.
            g.setColor(0xffffff);
            g.setFont(bold);
            g.drawString(getText((short) 12), w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        } else {
            // The screen fills the height above the soft-key bar, whose height drawSoftKeys
            // returns.
            drawModel(g, items, 0, 0, w, h - drawSoftKeys(g, w, h));
        }
    }

    private void drawBackground(Graphics g, int w, int h) {
        // Background numbers other than 1 and 2 all get the third colour.
        int c = background == 1 ? 0x1e6b2a : background == 2 ? 0x4a3408 : 0x142850;
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        // Adding 0x0a0a0a lightens each channel by 10 with no carry for these three colours,
        // giving a 16 px stripe every 32 px.
        g.setColor(c + 0x0a0a0a);
        for (int y = 0; y < h; y += 32) g.fillRect(0, y, w, 16);
    }

    private int drawSoftKeys(Graphics g, int w, int h) {
        // The bar is the small font's height plus 4 px, with the text 2 px below its top.
        int sh = small.getHeight() + 4, y = h - sh + 2;
        g.setColor(0);
        g.fillRect(0, h - sh, w, sh);
        g.setColor(0xffffff);
        g.setFont(small);
        // A label with id -1 is not drawn.
        if (softL >= 0) g.drawString(getText((short) softL), 4, y, Graphics.TOP | Graphics.LEFT);
        if (softC >= 0) g.drawString(getText((short) softC), w / 2, y, Graphics.TOP | Graphics.HCENTER);
        if (softR >= 0) g.drawString(getText((short) softR), w - 4, y, Graphics.TOP | Graphics.RIGHT);
        return sh;
    }

    /** The current screen in the box x, y, w, h: heading, then rows (mode 0) or centred text (mode 1). */
    private void drawModel(Graphics g, Vector it, int x, int y, int w, int h) {
        // cur is the task's menuCursor, which indexes items directly, heading included.
        int n = it.size(), s = state(), i = 0, cur = game.menuCursor, bottom = y + h;
        // On every screen with rows except the main menu, row 0 is the heading, so selectable rows
        // start at index 1.
        if (n > 0 && s != 3) {
            // heading band (the main menu, state 3, has none)
            int hh = big.getHeight() + 8;
            g.setColor(0);
            g.fillRect(x, y, w, hh);
            g.setColor(0xffd040);
            g.setFont(big);
            g.drawString(item(it, 0), x + w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            y += hh;
            i = 1;
        }
        y += 6;
        // Wraps again only if this box width differs from the last one.
        layoutMessage(w - 16);
        g.setFont(text);
        int lh = text.getHeight();
        // Message pages centre every row after the heading, wrapped, then the icon, then the
        // message lines.
        if (screenMode == 1) {
            g.setColor(0xffffff);
            for (; i < n; i++) y = drawLines(g, wrap(item(it, i), w - 16), 0, x + w / 2, y + 2, bottom);
            if (icon >= 0) {
                drawIcon(g, x + w / 2, y + 34);
                // The icon is drawn 34 px below y and takes 72 px in all.
                y += 72;
            }
            g.setColor(0xffffff);
            drawLines(g, lines, 0, x + w / 2, y + 6, bottom);
            return;
        }
        // versus screens: the last four rows (or four before a score) are teamA teamB labelA labelB
        int vs = s == 10 ? 4 : s == 15 || s == 23 || s == 37 || s == 26 || s == 36 ? 1 : n;
        // Too few rows turns the versus block off: state 15 with 3 rows gives 1 + 4 > 3, so vs = 3
        // and all rows are list rows.
        if (vs + 4 > n) vs = n;
        // At least one row shows even in a box shorter than a row; 200 px with 22 px rows gives 9.
        int rh = lh + 6, fit = Math.max(1, (bottom - y) / rh);
        // Moves the window to keep the cursor visible, only when the cursor is on a list row and
        // there is no help text; with fit 5, offset 1 and cursor 7, the offset becomes 3.
        if (message < 0 && cur >= i && cur < vs) {
            if (cur < menuOffset) menuOffset = cur;
            if (cur >= menuOffset + fit) menuOffset = cur - fit + 1;
        }
        // The window never starts on the heading.
        if (menuOffset < i) menuOffset = i;
        g.setColor(0xffffff);
        // An up arrow marks rows hidden above the window.
        if (menuOffset > i) g.fillTriangle(x + w - 10, y + 6, x + w - 4, y + 6, x + w - 7, y + 1);
        for (int r = menuOffset; r < vs && r < menuOffset + fit; r++, y += rh) {
            if (r == cur && message < 0) {
                g.setColor(0xffc800);
                g.fillRect(x + 8, y, w - 16, rh - 1);
                // the team lists show the highlighted team's rating (0..3)
                if (team >= 0 && team < game.teamRatings.length && (s == 11 || s == 27 || s == 28)) {
                    g.setColor(0);
                    for (int k = 0; k < 3; k++) {
                        // A rating of 2 gives two filled boxes and one outline.
                        if (k < game.teamRatings[team]) g.fillRect(x + w - 38 + k * 8, y + rh / 2 - 3, 6, 6);
                        else g.drawRect(x + w - 38 + k * 8, y + rh / 2 - 3, 5, 5);
                    }
                }
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(item(it, r), x + w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        // y is now below the last drawn row, so the down arrow sits at the foot of the list when
        // rows are hidden below.
        if (menuOffset + fit < vs) g.fillTriangle(x + w - 10, y - 6, x + w - 4, y - 6, x + w - 7, y - 1);
        if (vs < n) {
            // The two team columns are centred at a quarter and three quarters of the box width.
            int c1 = x + w / 4, c2 = x + 3 * w / 4;
            y += 10;
            g.setFont(bold);
            g.drawString(item(it, vs), c1, y, Graphics.TOP | Graphics.HCENTER);
            g.drawString(item(it, vs + 1), c2, y, Graphics.TOP | Graphics.HCENTER);
            drawBall(g, x + w / 2, y + bold.getHeight() / 2, 5);
            y += bold.getHeight() + 2;
            g.setColor(0xd0d0d0);
            g.setFont(small);
            g.drawString(item(it, vs + 2), c1, y, Graphics.TOP | Graphics.HCENTER);
            g.drawString(item(it, vs + 3), c2, y, Graphics.TOP | Graphics.HCENTER);
            y += small.getHeight() + 10;
            g.setColor(0xffffff);
            g.setFont(big);
            // Rows after the four versus rows, such as a score, are drawn large and centred, one
            // per line.
            for (int r = vs + 4; r < n; r++, y += big.getHeight()) {
                g.drawString(item(it, r), x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // the help text scrolls by menuCursor lines
        if (message >= 0) drawLines(g, lines, cur, x + 8, y + 4, bottom);
    }

    private static String item(Vector it, int i) {
        // The cast holds because every add method stores a String.
        return (String) it.elementAt(i);
    }

    /** Lines from first on, centred on x when they are the short page texts, else from x. */
    private int drawLines(Graphics g, Vector v, int first, int x, int y, int bottom) {
        // Message pages centre on x; other screens draw from x on the left.
        int anchor = screenMode == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        g.setFont(text);
        // Stops at the first line that would cross bottom; a negative first counts as 0.
        for (int i = Math.max(first, 0); i < v.size() && y + text.getHeight() <= bottom; i++) {
            g.drawString((String) v.elementAt(i), x, y, anchor);
            y += text.getHeight();
        }
        // Returns the y below the last drawn line, so the caller can stack the next block.
        return y;
    }

    private void layoutMessage(int w) {
        // Wraps only when there is a message and the width changed, so a paint every tick does not
        // rebuild the lines.
        if (message >= 0 && w != lineWidth) {
            lines = wrap(getText((short) message), w);
            lineWidth = w;
        }
    }

    /** Word wrap at w px in the text font; always at least one line. */
    private Vector wrap(String s, int w) {
        Vector v = new Vector();
        int n = s.length(), start = 0;
        while (start < n) {
            int end = start, brk = -1, px = 0;
            // Takes characters while their summed width fits w, remembering the last space, and
            // stops at a newline.
            while (end < n && s.charAt(end) != '\n' && (px += text.charWidth(s.charAt(end))) <= w) {
                if (s.charAt(end) == ' ') brk = end;
                end++;
            }
            // A line cut mid-text breaks at its last space when there is one after start: "ab cd"
            // with room for "ab c" gives "ab", then "cd".
            if (end < n && s.charAt(end) != '\n' && brk > start) end = brk;
            // One character always goes on a line even if it is wider than w, so the loop always
            // advances.
            if (end == start) end++;
            v.addElement(s.substring(start, end));
            // Spaces and newlines after the cut are skipped, so a run of newlines gives no empty
            // lines.
            start = end;
            while (start < n && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) start++;
        }
        // Even an empty text yields one line.
        if (v.size() == 0) v.addElement("");
        return v;
    }

    /** League-end picture: 0 cup, 1 silver and 2 bronze medal, 3 ball. */
    private void drawIcon(Graphics g, int cx, int cy) {
        if (icon == 3) {
            drawBall(g, cx, cy, 20);
            return;
        }
        // Any icon other than 0, 1 and 3 gets the bronze colour.
        int c = icon == 0 ? 0xffd700 : icon == 1 ? 0xc8c8c8 : 0xcd7f32;
        if (icon == 0) {
            g.setColor(c);
            g.fillArc(cx - 18, cy - 40, 36, 40, 180, 180);
            g.fillRect(cx - 18, cy - 24, 36, 4);
            g.drawArc(cx - 26, cy - 20, 14, 14, 90, 180);
            g.drawArc(cx + 12, cy - 20, 14, 14, 270, 180);
            g.fillRect(cx - 3, cy, 6, 12);
            g.fillRect(cx - 12, cy + 12, 24, 6);
        } else {
            // Medals hang from a red and a blue ribbon.
            g.setColor(0xc02020);
            g.fillTriangle(cx - 14, cy - 30, cx - 4, cy - 30, cx + 4, cy - 4);
            g.setColor(0x2040c0);
            g.fillTriangle(cx + 14, cy - 30, cx + 4, cy - 30, cx - 4, cy - 4);
            g.setColor(c);
            g.fillArc(cx - 16, cy - 10, 32, 32, 0, 360);
            g.setColor(0);
            g.drawArc(cx - 10, cy - 4, 20, 20, 0, 360);
        }
    }

    private void drawBall(Graphics g, int cx, int cy, int r) {
        g.setColor(0xffffff);
        g.fillArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
        g.setColor(0);
        g.drawArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
        if (r > 3) g.fillArc(cx - r / 3, cy - r / 3, r * 2 / 3, r * 2 / 3, 0, 360);
    }

    /** The pitch (world px minus the camera homeX/homeY), players, ball, score, clock and banner. */
    private void drawMatch(Graphics g, int w, int h) {
        int[] b = game.board;
        // The camera offset is subtracted from every world position, so the view follows it.
        int cx = game.cameraX, cy = game.cameraY;
        g.setColor(0x2f8f2f);
        g.fillRect(0, 0, w, h);
        g.setColor(0x2a802a);
        // A 22 px stripe every 44 px down the 352 px of the world, scrolled with the camera's y.
        for (int y = 0; y < 352; y += 44) g.fillRect(0, y - cy, w, 22);
        g.setColor(0xffffff);
        g.drawRect(24 - cx, 40 - cy, 218, 274);
        g.drawLine(24 - cx, 177 - cy, 242 - cx, 177 - cy);
        g.drawArc(107 - cx, 151 - cy, 52, 52, 0, 360);
        g.fillArc(131 - cx, 175 - cy, 4, 4, 0, 360);
        for (int e = 0; e < 2; e++) {
            // penalty area, goal area, spot and goal at the top (e 0) and bottom (e 1) end
            g.drawRect(69 - cx, (e == 0 ? 40 : 271) - cy, 129, 43);
            g.drawRect(104 - cx, (e == 0 ? 40 : 300) - cy, 59, 14);
            g.fillArc(131 - cx, (e == 0 ? 67 : 283) - cy, 4, 4, 0, 360);
            g.drawRect(122 - cx, (e == 0 ? 32 : 314) - cy, 22, 8);
            g.drawRect(123 - cx, (e == 0 ? 33 : 315) - cy, 20, 6);
        }
        // >> 5 turns the board's positions, at 32 units a pixel, into pixels (3200 gives 100); the
        // shadow marks the ball's ground position.
        int bx = (b[23] >> 5) - cx, by = (b[55] >> 5) - cy;
        g.setColor(0x1a5a1a);
        g.fillArc(bx - 3, by - 1, 7, 4, 0, 360);
        for (int i = 0; i < 22; i++) {
            // Players 0..10 wear kit0 and 11..21 kit1; y sits 4 px up, and the low three bits of
            // board[224 + i] give the facing.
            int px = (b[i] >> 5) - cx, py = (b[32 + i] >> 5) - cy - 4, d = b[224 + i] & 7;
            g.setColor(i < 11 ? kit0 : kit1);
            if (i == 0 || i == 11) {
                // keepers: square, white rim
                g.fillRect(px - 4, py - 4, 9, 9);
                g.setColor(0xffffff);
                g.drawRect(px - 4, py - 4, 8, 8);
            } else {
                g.fillArc(px - 4, py - 4, 9, 9, 0, 360);
                g.setColor(0);
                g.drawArc(px - 4, py - 4, 9, 9, 0, 360);
            }
            g.setColor(0xf0c090);
            // The head dot sits 3 px towards the facing: direction 2 puts it at px + 3.
            g.fillRect(px + DX[d] * 3 - 1, py + DY[d] * 3 - 1, 3, 3);
        }
        // The ball is drawn above its shadow by its height in pixels plus 2.
        drawBall(g, bx, by - (game.ballHeight >> 5) - 2, 3);
        // The yellow triangle marks the position in board[22] and board[54].
        int mx = (b[22] >> 5) - cx, my = (b[54] >> 5) - cy;
        g.setColor(0xffff00);
        g.fillTriangle(mx - 4, my - 18, mx + 4, my - 18, mx, my - 13);
        int m = game.mode;
        for (int s = 0; s < 2; s++) {
            // restart aim of a side on the keys (as chooseDirection tests it)
            int taker = m == 2 ? game.possessionSide : m == 3 ? game.throwInSide : m == 4 ? game.cornerSide : game.freeKickSide;
            // The aim is shown in modes 2..7 except 5, for the side taking the restart, and only
            // while its board[400 + side] is 0.
            if (m >= 2 && m <= 7 && m != 5 && taker == s && b[400 + s] == 0) {
                // aimAngle uses 128 steps a turn: 32 gives a quarter turn, so the line ends 24 px
                // to the right; 0 points up.
                double a = game.aimAngle[s] * Math.PI / 64;
                int ex = bx + (int) (Math.sin(a) * 24), ey = by - (int) (Math.cos(a) * 24);
                g.setColor(0xffff00);
                g.drawLine(bx, by, ex, ey);
                g.fillArc(ex - 3, ey - 3, 7, 7, 0, 360);
            }
        }
        int fh = small.getHeight() + 2;
        g.setColor(0);
        g.fillRect(0, 0, w, fh);
        g.setColor(0xffffff);
        g.setFont(small);
        // The team names come from board[406] and board[407], the goals from board[390] and
        // board[391].
        g.drawString(getText(game.teamNameId(b[406])) + " " + b[390] + "-" + b[391] + " "
                + getText(game.teamNameId(b[407])), 4, 1, Graphics.TOP | Graphics.LEFT);
        // matchClock is in ms, shown in whole minutes: 150000 shows 2'.
        g.drawString(game.matchClock / 60000 + "'", w - 4, 1, Graphics.TOP | Graphics.RIGHT);
        if (game.animState != 0 && game.banner >= 0 && game.banner <= 2) {
            // banner: text 7 full time, 6 half time, 5 goal. Its y (board[58]) is not in the
            // host's frame, so the two-player guest shows it in the middle.
            int y = game.linked && !game.isHost ? h / 2 : b[58] >> 5, bh = big.getHeight() + 8;
            g.setColor(0);
            g.fillRect(0, y - bh / 2, w, bh);
            g.setColor(0xffd040);
            g.setFont(big);
            g.drawString(getText((short) (7 - game.banner)), w / 2, y - bh / 2 + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (blink > 0) {
            // The count drops once per paint, so the flash runs over the next blink paints.
            if ((blink-- & 1) != 0) {
                g.setColor(0xffffff);
                g.drawRect(0, 0, w - 1, h - 1);
                g.drawRect(1, 1, w - 3, h - 3);
                g.drawRect(2, 2, w - 5, h - 5);
            }
        }
    }

    /** Pause: the screen the task built, in a box over the pitch, or text 10 when the peer paused. */
    private void drawPause(Graphics g, int w, int h) {
        // items is read once, so a clearMenu on another thread during this paint cannot mix two
        // screens.
        Vector it = items;
        int bw = w - 32, sh = 0, bh;
        if (game.pausedByPeer == 1) {
            bh = big.getHeight() + 16;
        } else {
            sh = drawSoftKeys(g, w, h);
            layoutMessage(bw - 16);
            int n = Math.max(it.size() - 1, 0);
            // The box height is the heading plus the rows after it and the message lines; it is
            // capped to leave 16 px above the soft-key bar.
            bh = big.getHeight() + 20 + n * (text.getHeight() + 6) + lines.size() * text.getHeight();
            bh = Math.min(bh, h - sh - 16);
        }
        // The box is centred in the height above the soft-key bar, or in the whole screen when the
        // peer paused.
        int by = (h - sh - bh) / 2;
        g.setColor(0x101828);
        g.fillRect(16, by, bw, bh);
        g.setColor(0xffffff);
        g.drawRect(15, by - 1, bw + 1, bh + 1);
        if (game.pausedByPeer == 1) {
            g.setFont(bold);
            g.drawString(getText((short) 10), w / 2, by + 8, Graphics.TOP | Graphics.HCENTER);
        } else {
            // Content that does not fit is cut at the box edge; the full clip is restored
            // afterwards.
            g.setClip(16, by, bw, bh);
            drawModel(g, it, 16, by, bw, bh);
            g.setClip(0, 0, w, h);
        }
    }
}
