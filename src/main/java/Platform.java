/*
 * Connects the game to the MIDP display, input, resources, storage and sound through static state.
 * register stores the Session. initGame then uses it to show a full-screen View, load the text
 * table and create the frame timer before applying the game settings. The View forwards key and
 * pointer events to the Session only while active, and turns soft keys and taps on the bottom band
 * into commands of type 3. flush has the Session paint into the lasting back buffer and then draws
 * the soft-key bar over it, and the sound methods keep at most one effect and one music player.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The engine layer: one full-screen canvas whose back buffer keeps the last frame, the soft keys,
 * texts, resources, records, properties and sound. Resource id R is the jar file /res/R.png,
 * /res/R.bin or /res/R.wav; text N is line N of /res/text.txt.
 */
public class Platform {
    /** Command c is labelled with text COMMAND_TEXT + c unless defineCommand or setCommandLabel says otherwise. */
    private static final int COMMAND_TEXT = 1600;
    /**
     * Texts VOLUME_TEXT to VOLUME_TEXT + 4 label the five volume steps.
     */
    private static final int VOLUME_TEXT = 1631;

    /**
     * Set by register. The display, the View's events and getProperty all need it, so register
     * must come first.
     */
    private static Session session;
    private static View view;
    private static String[] texts;
    private static FrameTimer timer;
    /**
     * Input reaches the Session only while true. onPause clears it; setActive and a non-zero
     * setState set it again.
     */
    private static boolean active;
    /**
     * 0 while paused, when flush draws nothing.
     */
    private static int state;
    /**
     * Commands on the left and right soft keys, -1 for none.
     */
    private static int leftCommand = -1;
    private static int rightCommand = -1;
    /**
     * Parallel arrays of commands that have their own label.
     */
    private static int[] definedCommands = new int[0];
    private static String[] definedLabels = new String[0];
    /**
     * Labels from the last time the whole bar was filled. They start null, so the first frame
     * fills the bar.
     */
    private static String paintedLeft;
    private static String paintedRight;
    /**
     * Volume step 0..4. Players get level step * 25, so the default 3 gives 75, and 0 silences
     * everything.
     */
    private static int volume = 3;
    /**
     * At most one effect and one music player exist at a time.
     */
    private static Player effect;
    private static Player music;
    private static Portal portal;

    /** The full-screen canvas. Its graphics are the back buffer, so a frame only paints what changed. */
    static final class View extends GameCanvas {
        View() {
            // false keeps the key callbacks below in use.
            super(false);
            setFullScreenMode(true);
        }

        protected void keyPressed(int keyCode) {
            key(keyCode, 0);
        }

        protected void keyReleased(int keyCode) {
            key(keyCode, 1);
        }

        protected void keyRepeated(int keyCode) {
            key(keyCode, 2);
        }

        private void key(int keyCode, int type) {
            if (!active) return;
            int side = softKeySide(keyCode);
            // Soft keys never reach the Session as raw codes. Only a press of a key that holds a
            // command is sent, as that command with type 3.
            if (side >= 0) {
                int command = side == 0 ? leftCommand : rightCommand;
                if (type == 0 && command >= 0) session.onKey(command, 3);
                return;
            }
            session.onKey(keyCode, type);
        }

        protected void pointerPressed(int x, int y) {
            if (!active) return;
            // Taps on the soft-key band act as the left or right soft key, by screen half.
            if (y >= getHeight() - getSoftKeyBarHeight()) {
                int command = x < getWidth() / 2 ? leftCommand : rightCommand;
                if (command >= 0) session.onKey(command, 3);
                return;
            }
            session.onPointer(x, y, 0);
        }

        protected void pointerReleased(int x, int y) {
            if (active) session.onPointer(x, y, 1);
        }

        protected void pointerDragged(int x, int y) {
            if (active) session.onPointer(x, y, 2);
        }

        Graphics buffer() {
            // GameCanvas graphics draw into its off-screen buffer, which keeps its content between
            // flushGraphics calls.
            return getGraphics();
        }
    }

    /** Which soft key a raw key code is: 0 left, 1 right, -1 neither (the common -6 / -7 codes). */
    private static int softKeySide(int keyCode) {
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) return 0;
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) return 1;
        return -1;
    }

    public static void register(Session s) {
        session = s;
    }

    public static void initGame() throws Exception {
        // Each piece is created only once, so a later call reuses the view, texts and timer.
        if (view == null) {
            view = new View();
            Display.getDisplay(session).setCurrent(view);
        }
        if (texts == null) texts = readTexts();
        if (timer == null) timer = new FrameTimer();
        GameScreen.applySettings();
    }

    private static String[] readTexts() throws Exception {
        // One text per line of a UTF-8 file. A missing file gives no texts, and getText then
        // returns empty strings.
        InputStream in = Platform.class.getResourceAsStream("/res/text.txt");
        Vector lines = new Vector();
        if (in != null) {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a newline is kept unless it is empty.
            if (line.length() > 0) lines.addElement(line.toString());
            reader.close();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void setActive(boolean on) {
        active = on;
        // Showing the view again gives it the screen back if another displayable became current.
        if (on && view != null) Display.getDisplay(session).setCurrent(view);
    }

    public static void onPause() {
        active = false;
    }

    /** 0 paused, 1 resumed, 2 a frame finished. Input is taken again once the game runs. */
    public static void setState(int s) {
        state = s;
        if (s != 0) active = true;
    }

    public static void flush() {
        // Nothing is drawn before initGame or while paused.
        if (view == null || state == 0) return;
        Graphics g = view.buffer();
        // Translation and clip are reset before the Session paints and again after, so whatever
        // the Session leaves set cannot move or cut the soft-key bar.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        session.paint(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        paintSoftKeys(g);
        view.flushGraphics();
    }

    /**
     * The band is filled whole when its labels change, else only behind each label, so what a
     * screen draws between them (the word game's countdown) shows.
     */
    private static void paintSoftKeys(Graphics g) {
        int h = getSoftKeyBarHeight();
        int y = getHeight() - h;
        Font font = Font.getDefaultFont();
        String left = leftCommand >= 0 ? commandLabel(leftCommand) : "";
        String right = rightCommand >= 0 ? commandLabel(rightCommand) : "";
        // Label width plus 4 px of margin; an empty label covers nothing.
        int lw = left.length() > 0 ? font.stringWidth(left) + 4 : 0;
        int rw = right.length() > 0 ? font.stringWidth(right) + 4 : 0;
        g.setColor(0x000000);
        // A changed label repaints the whole band; otherwise only the areas behind the labels are
        // filled.
        if (!left.equals(paintedLeft) || !right.equals(paintedRight)) {
            g.fillRect(0, y, getWidth(), h);
            paintedLeft = left;
            paintedRight = right;
        }
        g.fillRect(0, y, lw, h);
        g.fillRect(getWidth() - rw, y, rw, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(left, 2, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(right, getWidth() - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
    }

    private static String commandLabel(int command) {
        // Labels from defineCommand or setCommandLabel win over the text table.
        for (int i = 0; i < definedCommands.length; i++) {
            if (definedCommands[i] == command) return definedLabels[i];
        }
        return getText(COMMAND_TEXT + command);
    }

    public static FrameTimer getTimer() {
        return timer;
    }

    public static void pauseAll() {
        stopSound();
        stopMusic();
    }

    public static void releaseAll() {
        pauseAll();
        effect = null;
        music = null;
    }

    public static int getWidth() {
        return view.getWidth();
    }

    public static int getHeight() {
        return view.getHeight();
    }

    public static int getSoftKeyBarHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public static int getGameAction(int keyCode) {
        // Digit keys are returned as they are, so both 2 and Up give KEY_NUM2.
        if (keyCode >= GameCanvas.KEY_NUM0 && keyCode <= GameCanvas.KEY_NUM9) return keyCode;
        int action = 0;
        try {
            // Codes the canvas rejects leave action 0 and fall through to the raw code.
            action = view.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // Directions and fire map to the matching number keys; any other action returns the raw
        // code.
        switch (action) {
            case GameCanvas.UP: return GameCanvas.KEY_NUM2;
            case GameCanvas.DOWN: return GameCanvas.KEY_NUM8;
            case GameCanvas.LEFT: return GameCanvas.KEY_NUM4;
            case GameCanvas.RIGHT: return GameCanvas.KEY_NUM6;
            case GameCanvas.FIRE: return GameCanvas.KEY_NUM5;
        }
        return keyCode;
    }

    /** Where a command sits: 0 the left soft key, 2 the right one, -1 on neither. */
    public static int getSoftKey(int command) {
        if (command == leftCommand) return 0;
        if (command == rightCommand) return 2;
        return -1;
    }

    /** The command on the soft key that keyCode is, or null. */
    public static Object findCommand(int keyCode, int type) {
        int side = softKeySide(keyCode);
        int command = side == 0 ? leftCommand : side == 1 ? rightCommand : -1;
        // The command is boxed; a code that is no soft key, or a side without a command, gives
        // null.
        return command < 0 ? null : new Integer(command);
    }

    public static void clearSoftKeys() {
        leftCommand = -1;
        rightCommand = -1;
    }

    /** kind 1 puts the command on the left soft key, 2 and 3 on the right one, 0 on the left if it is free. */
    public static void setSoftKey(int command, int kind) {
        // Kind 0 goes left when left is free or already holds this command. For example, with 5 on
        // the left, setSoftKey(7, 0) puts 7 on the right.
        if (kind == 1 || (kind == 0 && (leftCommand < 0 || leftCommand == command))) {
            leftCommand = command;
        } else {
            rightCommand = command;
        }
    }

    public static void defineCommand(int command, int textId, int kind) {
        // The label is read from the text table once, at this call.
        setCommandLabel(command, getText(textId));
    }

    public static void setCommandLabel(int command, String label) {
        // An existing entry is relabelled in place; a new one grows both arrays by one.
        for (int i = 0; i < definedCommands.length; i++) {
            if (definedCommands[i] == command) {
                definedLabels[i] = label;
                return;
            }
        }
        int n = definedCommands.length;
        int[] ids = new int[n + 1];
        String[] labels = new String[n + 1];
        System.arraycopy(definedCommands, 0, ids, 0, n);
        System.arraycopy(definedLabels, 0, labels, 0, n);
        ids[n] = command;
        labels[n] = label;
        definedCommands = ids;
        definedLabels = labels;
    }

    public static String getText(int id) {
        // Unknown ids and a missing text table give an empty string.
        if (texts == null || id < 0 || id >= texts.length) return "";
        return texts[id];
    }

    /** Replaces {0}, {1} ... with the arguments in order; a null argument gives "". */
    public static String format(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int close = template.indexOf('}', i);
            // A brace pair with something inside is a placeholder candidate; '{}' and an unclosed
            // '{' are copied as they are.
            if (c == '{' && close > i + 1) {
                int n = -1;
                try {
                    n = Integer.parseInt(template.substring(i + 1, close));
                } catch (NumberFormatException e) {
                }
                // Only non-negative numbers are replaced, so '{x}' and '{-1}' stay literal. For
                // example, '{0} of {1}' with {'3', '5'} gives '3 of 5', and an argument past the
                // array leaves nothing.
                if (n >= 0) {
                    if (args != null && n < args.length && args[n] != null) out.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** Application property n is the JAD attribute "Cafe-n", or null. */
    public static String getProperty(int n) {
        return session.getAppProperty("Cafe-" + n);
    }

    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        // First two letters of the locale, so en-US gives en; a missing or too-short locale gives
        // en.
        return locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2);
    }

    public static Portal getPortal() {
        // Created on first request and reused afterwards.
        if (portal == null) portal = new Portal();
        return portal;
    }

    public static Image loadImage(int id) {
        // Any failure, a missing file included, gives null.
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openResource(int id) {
        InputStream in = Platform.class.getResourceAsStream("/res/" + id + ".bin");
        // null when the resource is missing.
        return in == null ? null : new DataInputStream(in);
    }

    public static byte[] loadBytes(int id) {
        DataInputStream in = openResource(id);
        if (in == null) return null;
        try {
            // Copies the stream in 512-byte chunks until its end; any error gives null.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored bytes of the record store called name, or null when there are none. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is used; an empty store gives null.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                // Closed even when reading throws.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A store that does not exist throws, which gives null.
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data) {
        try {
            // Creates the store when absent, then overwrites record 1 or adds it as the first
            // record.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // null is stored as an empty record.
                if (data == null) data = new byte[0];
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** loops 1 plays an effect once; -1 loops the music until stopMusic. */
    public static void playSound(int id, int loops) {
        // At volume 0 nothing is created or played.
        if (volume == 0) return;
        try {
            InputStream in = Platform.class.getResourceAsStream("/res/" + id + ".wav");
            if (in == null) return;
            Player p = Manager.createPlayer(in, "audio/x-wav");
            p.realize();
            // In MMAPI, -1 loops without end.
            p.setLoopCount(loops);
            // A new music track closes the old one, and a new effect closes the old effect; music
            // and an effect can play together.
            if (loops < 0) {
                stopMusic();
                music = p;
            } else {
                stopSound();
                effect = p;
            }
            // Volume is applied before start, so the sound does not begin at the player's default
            // level.
            updateSound();
            p.start();
        } catch (Exception e) {
        }
    }

    /**
     * Closing releases the player; errors are dropped.
     */
    private static void stop(Player p) {
        if (p == null) return;
        try {
            p.close();
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        stop(effect);
        effect = null;
    }

    public static void stopMusic() {
        stop(music);
        music = null;
    }

    /** Applies the current volume to the players that are running. */
    public static void updateSound() {
        Player[] players = {effect, music};
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) continue;
            VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
            // Players without a volume control keep their own level.
            if (vc != null) vc.setLevel(volume * 25);
        }
    }

    public static void setVolume(int step) {
        volume = step;
        // Step 0 stops and releases both players.
        if (volume == 0) {
            stopSound();
            stopMusic();
        }
        updateSound();
    }

    public static void storeVolume(int step) {
        // Saved as a single byte in the GAME_SETS store.
        writeRecord("GAME_SETS", new byte[]{(byte) step});
    }

    public static int getVolume() {
        return volume;
    }

    /** The five labels of the volume selector. */
    public static String[] getVolumeOptions() {
        String[] labels = new String[5];
        for (int i = 0; i < 5; i++) labels[i] = getText(VOLUME_TEXT + i);
        return labels;
    }
}
