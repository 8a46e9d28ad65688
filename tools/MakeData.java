// Build tool: writes every .dat file of the game (font, texts, levels, placeholder art and music) from data/ into an output folder.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class MakeData {
    static Path src;
    static File out;
    static String chars; //font slots: digits 9..0, '.', '-', then every other char of the texts
    static int W, H; //current canvas of palette indices
    /**
     * One palette index per pixel, rows of W bytes; canvas() replaces it and r() paints it.
     */
    static byte[] P;
    /**
     * The eight-byte PNG file signature, written before every image.
     */
    static final byte[] SIG = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Index 0 is made transparent by palette(), so a fresh canvas is fully see-through until
     * painted.
     */
    static final int[] UI = {0, 0xFFFFFF, 0x000000, 0x303030, 0x808080, 0xE02020, 0x2040E0, 0xE0E000, 0x20C020,
            0x8B5A2B, 0xC0C0C0, 0x801818, 0x374A4A};
    static final int[] PEOPLE = {0, 0x0000FF, 0xFF0000, 0xF0C090, 0x000000, 0xFFFFFF, 0x8B5A2B, 0x20C020, 0x808080};
    //tile palettes: floor, second floor, wall, desk/crate, plant/tree, line, pot/trunk
    static final int[] T1 = {0, 0x909090, 0xA03030, 0x503020, 0x9A6A3A, 0x208020, 0x404040, 0x704020};
    static final int[] T2 = {0, 0xD8C890, 0xA0A0A0, 0x707070, 0xB08040, 0x205020, 0x404040, 0x604020};
    /**
     * Written to g.dat byte for byte, 72 bytes in nine rows of 8, with no count before them.
     */
    static final byte[] WEAPONS = {0, 1, 1, 0, 0, 0, 0, 0, 12, 1, 5, 5, 40, 60, 80, 1, 8, 1, 5, 1, 40, 60, 80, 1,
            6, 2, 3, 7, 60, 75, 90, 2, 30, 1, 5, 7, 30, 50, 70, 3, 5, 3, 9, 5, 50, 75, 95, 4,
            20, 2, 6, 7, 40, 60, 80, 4, 6, 2, 5, 1, 40, 60, 80, 5, 6, 2, 5, 6, 40, 60, 80, 1};
    /**
     * One row per gN.dat: the first pair colours its first object, the second pair its second.
     */
    static final int[][] WORLD_COLOURS = {{0x2040A0, 0x101060, 0xA0A040, 0x603000}, {0x406040, 0x203020, 0xC06080, 0x402000},
            {0x808080, 0x303030, 0x40A0A0, 0x000000}, {0x804020, 0x402010, 0x9060C0, 0x604000}};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // args[0] is the data folder and args[1] the output folder, which is created if missing.
        src = Paths.get(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // A sorted set gives the glyph slots the same order on every run.
        TreeSet<Character> used = new TreeSet<>();
        for (File f : src.resolve("text").toFile().listFiles()) {
            if (f.getName().endsWith(".txt")) {
                for (char c : Files.readString(f.toPath()).toCharArray()) used.add(c);
            }
        }
        // Digits first, so '9' is slot 0 and '0' slot 9.
        StringBuilder sb = new StringBuilder("9876543210.-");
        for (char c : used) {
            // Space and the markup chars get their own codes in texts(), and line breaks never
            // reach it, so none needs a glyph.
            if (sb.indexOf("" + c) < 0 && " |^~\r\n".indexOf(c) < 0) sb.append(c);
        }
        chars = sb.toString();
        // Codes 254 and 255 are the markup escape and the space in texts(), so glyph slots must
        // stay below them.
        if (chars.length() >= 254) throw new IOException("too many chars: " + chars.length());
        font();
        texts("lm", 7);
        // Each language letter gives a menu text file and two help files, each with a fixed number
        // of lines.
        for (char l : "efigs".toCharArray()) {
            texts("m" + l, 73);
            texts("h" + l + 1, 28);
            texts("h" + l + 2, 24);
        }
        int areas = 0;
        // g.dat stores the largest area count of the four level files.
        for (int i = 1; i <= 4; i++) areas = Math.max(areas, levels(i));
        screens();
        game(areas);
        for (int i = 0; i < 4; i++) {
            DataOutputStream d = open("g" + (i + 1) + ".dat");
            int[] c = WORLD_COLOURS[i];
            d.write(2);
            object(d, 28, 0, 4, c[0], c[1], 2);
            object(d, 9, 0, 4, c[2], c[3], 2);
            d.close();
        }
        tiles("t1.dat", T1, new int[] {0x909090, 0xB0A890, 0xA03030, 0x3050A0, 0x503020, 0x305060});
        tiles("t2.dat", T2, new int[] {0xD8C890, 0xE8E8F0, 0xA0A0A0, 0x806040, 0x707070, 0x905040});
    }

    /**
     * Buffered; the caller must close the stream to flush it.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(out, name))));
    }

    //f.dat: metrics, chars, advances, offsets and one cropped white glyph PNG per slot
    static void font() throws IOException {
        Font f = new Font("DejaVu Sans", Font.PLAIN, 10);
        // Falls back to the generic sans font when DejaVu Sans is not installed.
        if (!f.getFamily().equals("DejaVu Sans")) f = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        BufferedImage b = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(f);
        int n = chars.length();
        byte[] adv = new byte[n], off = new byte[n];
        byte[][] img = new byte[n][];
        for (int i = 0; i < n; i++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 32, 32);
            g.setColor(Color.WHITE);
            g.drawString(chars.substring(i, i + 1), 8, 20); //baseline 20, line top 12
            // The box starts inverted, so the first lit pixel sets all four edges.
            int x0 = 32, y0 = 32, x1 = -1, y1 = -1;
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    if ((b.getRGB(x, y) & 0xffffff) != 0) {
                        x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                    }
                }
            }
            // A char that draws nothing becomes a 1 by 1 box at the line top: advance 1, offset 0.
            if (x1 < 0) { x0 = x1 = 0; y0 = y1 = 12; }
            canvas(x1 - x0 + 1, y1 - y0 + 1);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) P[y * W + x] = (byte) ((b.getRGB(x0 + x, y0 + y) & 0xffffff) != 0 ? 1 : 0);
            }
            // The advance is the cropped width, not the font's; the offset is the glyph top below
            // row 12, so a top at row 14 stores 2.
            adv[i] = (byte) W;
            off[i] = (byte) (y0 - 12);
            // Black maps to transparent index 0, lit pixels to white index 1.
            img[i] = png(new int[] {0, 0xFFFFFF});
        }
        DataOutputStream d = open("f.dat");
        d.write(0);
        // The space width is written doubled, as a single byte.
        d.write(g.getFontMetrics().charWidth(' ') * 2);
        d.write(11);
        d.writeUTF(chars);
        d.write(adv);
        d.write(off);
        // Each glyph PNG is preceded by its length.
        for (byte[] p : img) { d.writeInt(p.length); d.write(p); }
        d.close();
    }

    //A text file: one text per source line, as glyph slots
    static void texts(String name, int count) throws IOException {
        List<String> lines = Files.readAllLines(src.resolve("text/" + name + ".txt"));
        // Text numbers are fixed by position, so a file with a line too many or too few is
        // refused.
        if (lines.size() != count) throw new IOException(name + ".txt has " + lines.size() + " texts, not " + count);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        short[] offs = new short[count + 1];
        for (int i = 0; i < count; i++) {
            // Text i runs from offs[i] to offs[i + 1]; each plain char and each space takes one
            // byte, so "Neues Spiel" spans 11.
            offs[i] = (short) b.size();
            for (char c : lines.get(i).toCharArray()) {
                int k = "|^~".indexOf(c);
                if (c == ' ') {
                    b.write(255);
                } else if (k >= 0) {
                    b.write(254);
                    b.write("npc".charAt(k));
                } else {
                    b.write(chars.indexOf(c));
                }
            }
        }
        offs[count] = (short) b.size();
        DataOutputStream d = open(name + ".dat");
        d.writeInt(b.size());
        b.writeTo(d);
        d.writeInt(count + 1);
        // The extra final offset marks the end of the last text.
        for (short s : offs) d.writeShort(s);
        d.close();
    }

    static int num(String s) {
        // "-" stands for the byte 255; other fields are decimal and written as their low byte.
        return s.equals("-") ? 255 : Integer.parseInt(s);
    }

    //sN.dat from data/levels/sN.txt; returns the largest area count
    static int levels(int file) throws IOException {
        DataOutputStream d = open("s" + file + ".dat");
        List<String> lines = new ArrayList<>(Files.readAllLines(src.resolve("levels/s" + file + ".txt")));
        // A closing "level" line makes the loop write out the last level as well.
        lines.add("level");
        int maxAreas = 0, time = 0;
        boolean inMap = false, started = false;
        List<String> rows = new ArrayList<>();
        ByteArrayOutputStream areas = new ByteArrayOutputStream(), actors = new ByteArrayOutputStream();
        for (String line : lines) {
            String[] t = line.trim().split("\\s+");
            if (line.startsWith(";") || line.trim().isEmpty()) continue;
            // Map rows run until the first area or actor line.
            if (inMap && !t[0].equals("area") && !t[0].equals("actor")) { rows.add(line.trim()); continue; }
            inMap = false;
            if (t[0].equals("level")) {
                if (started) {
                    // The width comes from the first row and is used for every row.
                    int w = rows.get(0).length(), h = rows.size();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(w);
                    b.write(h);
                    // Layer 0 is 1 only for ','; layer 1 maps '.', ',', '#', 'd', 't' to 0, 0, 2,
                    // 3, 4, so '#' gives 0 then 2.
                    for (int layer = 0; layer < 2; layer++) {
                        for (String r : rows) {
                            for (int x = 0; x < w; x++) {
                                int k = ".,#dt".indexOf(r.charAt(x));
                                if (k < 0) throw new IOException("s" + file + ".txt: bad map char in " + r);
                                b.write(layer == 0 ? (k == 1 ? 1 : 0) : new int[] {0, 0, 2, 3, 4}[k]);
                            }
                        }
                    }
                    // Two bytes, high first: "time 90" gives 900, written as 3 and 132.
                    b.write(time >> 8);
                    b.write(time);
                    // Records are five bytes each, so size / 5 is their count.
                    b.write(areas.size() / 5);
                    areas.writeTo(b);
                    b.write(actors.size() / 5);
                    actors.writeTo(b);
                    // Each level is preceded by its byte length.
                    d.writeInt(b.size());
                    b.writeTo(d);
                    maxAreas = Math.max(maxAreas, areas.size() / 5);
                }
                // The first "level" line only starts a level; each later one writes the previous
                // level and clears the buffers.
                started = true;
                time = 0;
                rows.clear();
                areas.reset();
                actors.reset();
            } else if (t[0].equals("time")) {
                time = Integer.parseInt(t[1]) * 10;
            } else if (t[0].equals("map")) {
                inMap = true;
            } else {
                ByteArrayOutputStream b = t[0].equals("area") ? areas : actors;
                // Area and actor lines both give exactly five fields after the keyword.
                for (int i = 1; i <= 5; i++) b.write(num(t[i]));
            }
        }
        d.close();
        return maxAreas;
    }

    //s.dat: logo, soft-key strip, menus
    static void screens() throws IOException {
        DataOutputStream d = open("s.dat");
        canvas(52, 20);
        r(0, 0, 52, 20, 11);
        frame(0, 0, 52, 20, 1);
        frame(2, 2, 48, 16, 5);
        img(d, UI);
        canvas(16, 64);
        r(0, 0, 16, 64, 12); //opaque: the game copies each icon onto a white image
        for (int i = 0; i < 4; i++) r(3 + i, 8 + i, 1, 2, 1); //tick
        for (int i = 0; i < 7; i++) r(6 + i, 11 - i, 1, 2, 1);
        for (int i = 0; i < 4; i++) r(3 + i, 23 - i, 1, 2 + 2 * i, 1); //back arrow
        r(7, 23, 6, 2, 1);
        for (int i = 0; i < 3; i++) r(3, 36 + 3 * i, 10, 2, 1); //menu lines
        for (int i = 0; i < 4; i++) { r(3 + i, 52 + i, 1, 8 - 2 * i, 1); r(8 + i, 52 + i, 1, 8 - 2 * i, 1); } //skip
        img(d, UI);
        d.writeInt(0);
        int[][] menus = {{0, 29, 1, 45, 7}, {9, 2, 17}, {18, 19}, {18, 19}, {8, 20, 28, 29, 2, 16}, {0, 1}, {0, 1, 2, 3, 4},
                {65}, {18, 19}};
        // Each menu is written as its length then its entries; the seventh has five.
        for (int[] m : menus) {
            d.write(m.length);
            for (int v : m) d.write(v);
        }
        d.writeInt(0);
        d.write(0);
        d.close();
    }

    //g.dat: music, HUD, alert colours, aim, corners, sprites, weapons, objects, map icons, area count
    static void game(int areas) throws IOException {
        DataOutputStream d = open("g.dat");
        // Four tracks follow, each a complete MIDI file preceded by its length.
        d.write(4);
        midi(d, 0, 48, 60, 63, 67, 63, 65, 62, 60);
        midi(d, 48, 96, 48, 55, 52, 55);
        midi(d, 32, 48, 57, 58, 57, 58, 60, 58);
        midi(d, 81, 24, 72, 66, 72, 66, 72, 66, 72, 66);
        canvas(128, 12);
        r(0, 0, 128, 12, 3);
        frame(0, 0, 128, 12, 4);
        frame(2, 3, 10, 8, 4);
        frame(21, 3, 23, 8, 4);
        r(22, 4, 21, 6, 0);
        img(d, UI);
        d.writeInt(0xE02020); //alarm, suspicion, calm: GameCanvas reads them back to front
        d.writeInt(0xE0C000);
        d.writeInt(0x30C030);
        canvas(20, 20);
        for (int y = 0; y < 20; y++) {
            // Marks pixels whose rounded distance from 10,10 is 8, a ring through 18,10 and 10,2.
            for (int x = 0; x < 20; x++) if (Math.round(Math.hypot(x - 10, y - 10)) == 8) r(x, y, 1, 1, 10);
        }
        // Each rectangle clears the ring where it crosses an axis, leaving four arcs: 9,1,3,4
        // covers the top crossing at 10,2.
        r(9, 1, 3, 4, 0);
        r(16, 9, 4, 3, 0);
        r(9, 16, 3, 4, 0);
        r(1, 9, 4, 3, 0);
        img(d, UI);
        canvas(16, 16);
        r(0, 0, 16, 2, 10); r(0, 0, 2, 16, 10); r(3, 3, 5, 2, 4); r(3, 3, 2, 5, 4);
        img(d, UI);
        canvas(16, 16);
        // The same corner as the last one, turned upside down.
        r(0, 14, 16, 2, 10); r(0, 0, 2, 16, 10); r(3, 11, 5, 2, 4); r(3, 8, 2, 5, 4);
        img(d, UI);
        d.write(6);
        packedHeader(d, PEOPLE);
        for (int k = 0; k < 6; k++) {
            canvas(16, 16);
            person(k);
            packed(d);
        }
        for (int k = 0; k < 6; k++) {
            // The fist icon is 8 wide, the other weapons 16.
            canvas(k == 0 ? 8 : 16, 8);
            weapon(k);
            img(d, UI);
        }
        d.writeInt(0);
        d.write(WEAPONS);
        d.write(5);
        object(d, 0, 0, 4, 0x202020, 0xC00000, 3);
        object(d, 1, 5, 1, 0, 0, 1);
        object(d, 2, 0, 0, 0, 0, 1);
        object(d, 3, 0, 4, 0xE0E0E0, 0xD0A000, 2);
        object(d, 12, 4, 1, 0, 0, 1);
        // Nine map icons: four arrows, then five marks.
        d.write(9);
        for (int k = 0; k < 4; k++) { //player's arrow: down, right, up, left
            canvas(5, 5);
            int[] ax = {2, 2, 0, 1, 2, 3, 4, 1, 2, 3, 2}, ay = {0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4};
            for (int i = 0; i < ax.length; i++) {
                int x = ax[i], y = ay[i];
                // k 0 keeps x,y, k 1 swaps them, k 2 flips y, k 3 swaps and flips; the tip at 2,4
                // ends at 4,2, 2,0 and 0,2.
                r(k == 0 ? x : k == 1 ? y : k == 2 ? x : 4 - y, k == 0 ? y : k == 1 ? x : k == 2 ? 4 - y : x, 1, 1, 1);
            }
            img(d, UI);
        }
        for (int c : new int[] {5, 6, 7, 8, 9}) { //target, guard, civilian, exit, pickup
            canvas(3, 3);
            r(0, 0, 3, 3, c);
            img(d, UI);
        }
        // The largest area count found over all level files.
        d.write(areas);
        d.close();
    }

    /**
     * Twelve bytes per record: three single bytes, two colours as ints, one byte.
     */
    static void object(DataOutputStream d, int kind, int first, int count, int c1, int c2, int health) throws IOException {
        d.write(kind);
        d.write(first);
        d.write(count);
        d.writeInt(c1);
        d.writeInt(c2);
        d.write(health);
    }

    //Shape k of the people set: front, side facing right, back, lying, pickup, exit
    static void person(int k) {
        // Shapes 0 and 2 share one body; shape 0 adds a few pixels over it.
        if (k == 0 || k == 2) {
            r(5, 0, 6, 2, 2); r(5, 2, 6, 4, 3); r(3, 6, 10, 5, 1); r(3, 11, 1, 1, 3); r(12, 11, 1, 1, 3);
            r(5, 11, 6, 3, 1); r(7, 12, 2, 2, 0); r(5, 14, 2, 2, 4); r(9, 14, 2, 2, 4);
            if (k == 0) { r(6, 3, 1, 1, 4); r(9, 3, 1, 1, 4); r(7, 6, 2, 4, 2); }
        } else if (k == 1) {
            r(5, 0, 6, 2, 2); r(5, 2, 6, 4, 3); r(11, 3, 1, 1, 3); r(9, 3, 1, 1, 4); r(5, 6, 6, 6, 1);
            r(8, 7, 2, 4, 3); r(6, 12, 4, 2, 1); r(6, 14, 5, 2, 4);
        } else if (k == 3) {
            r(0, 5, 2, 6, 2); r(2, 5, 4, 6, 3); r(6, 3, 6, 10, 1); r(12, 5, 2, 6, 1); r(14, 5, 2, 2, 4); r(14, 9, 2, 2, 4);
        } else if (k == 4) {
            r(3, 6, 10, 7, 6); frame(3, 6, 10, 7, 4); r(6, 4, 4, 1, 4); r(6, 4, 1, 2, 4); r(9, 4, 1, 2, 4); r(7, 8, 2, 1, 8);
        } else {
            r(4, 1, 8, 14, 7); frame(4, 1, 8, 14, 4); r(9, 8, 1, 1, 5);
        }
    }

    //Weapon icon k: fist, pistol, shotgun, machine gun, rifle with scope, crossbow
    static void weapon(int k) {
        if (k == 0) { r(1, 2, 6, 5, 9); r(0, 3, 1, 3, 9); r(3, 2, 1, 3, 2); r(5, 2, 1, 3, 2); }
        if (k == 1) { r(2, 1, 11, 3, 2); r(3, 4, 3, 4, 2); }
        if (k == 2) { r(0, 2, 16, 2, 2); r(10, 3, 6, 3, 9); r(3, 4, 4, 1, 9); }
        if (k == 3) { r(0, 2, 14, 3, 2); r(6, 5, 2, 3, 2); r(10, 5, 2, 3, 2); r(13, 2, 3, 4, 2); }
        if (k == 4) { r(0, 3, 16, 2, 2); r(11, 4, 5, 3, 9); r(4, 0, 6, 2, 2); r(5, 2, 1, 1, 2); r(8, 2, 1, 1, 2); }
        if (k == 5) { r(2, 3, 14, 2, 9); r(3, 0, 2, 8, 2); r(1, 0, 1, 8, 10); }
    }

    //t?.dat: recolour pairs, tile flags, the five tiles
    static void tiles(String name, int[] pal, int[] pairs) throws IOException {
        DataOutputStream d = open(name);
        // The colours are taken in pairs, so six give a count of 3.
        d.write(pairs.length / 2);
        for (int c : pairs) d.writeInt(c);
        d.writeInt(5);
        // One flag byte for each of the five tiles, in tile order.
        d.write(new byte[] {0, 0, 3, 1, 1});
        packedHeader(d, pal);
        d.write(5);
        for (int k = 0; k < 5; k++) {
            canvas(16, 16);
            if (k == 0) { r(0, 0, 16, 16, 1); r(0, 15, 16, 1, 6); r(15, 0, 1, 16, 6); }
            if (k == 1) r(0, 0, 16, 16, 2);
            if (k == 2) { r(0, 0, 16, 16, 3); r(0, 7, 16, 1, 6); r(0, 15, 16, 1, 6); r(7, 0, 1, 7, 6); r(15, 8, 1, 7, 6); }
            if (k == 3) { r(1, 3, 14, 10, 4); frame(1, 3, 14, 10, 6); }
            if (k == 4) { r(5, 11, 6, 4, 7); r(4, 1, 8, 10, 5); r(2, 3, 12, 6, 5); }
            packed(d);
        }
        d.close();
    }

    //Standard MIDI file, format 0: one program, equal notes
    static void midi(DataOutputStream d, int program, int len, int... notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[] {0, (byte) 0xC0, (byte) program});
        // Note on at delta 0 with velocity 100, note off len ticks later; the delta is one byte,
        // so len must stay below 128.
        for (int n : notes) t.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, (byte) len, (byte) 0x80, (byte) n, 0});
        // The end-of-track meta event closes the track.
        t.writeBytes(new byte[] {0, -1, 0x2F, 0});
        // Header: length 6, format 0, one track, 96 ticks per quarter note, so len 48 is half a
        // beat.
        byte[] f = cat("MThd".getBytes(), ints(6), new byte[] {0, 0, 0, 1, 0, 96}, "MTrk".getBytes(), ints(t.size()),
                t.toByteArray());
        d.writeInt(f.length);
        d.write(f);
    }

    static void canvas(int w, int h) {
        W = w;
        H = h;
        // A new array is all zeros, so every pixel starts at transparent index 0.
        P = new byte[w * h];
    }

    /**
     * Clips to the canvas, so parts of a rectangle outside it are dropped.
     */
    static void r(int x, int y, int w, int h, int c) {
        for (int j = Math.max(y, 0); j < Math.min(y + h, H); j++) {
            for (int i = Math.max(x, 0); i < Math.min(x + w, W); i++) P[j * W + i] = (byte) c;
        }
    }

    /**
     * A one-pixel outline; rectangles one pixel wide or high have their sides overlap.
     */
    static void frame(int x, int y, int w, int h, int c) {
        r(x, y, w, 1, c);
        r(x, y + h - 1, w, 1, c);
        r(x, y, 1, h, c);
        r(x + w - 1, y, 1, h, c);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        // The CRC covers the type and data, as PNG requires.
        return cat(ints(data.length), type.getBytes(), data, ints((int) crc.getValue()));
    }

    //zlib data of the canvas: one stored deflate block of filter-0 rows
    static byte[] idat() {
        // Every row gets a leading filter byte 0, so a 16 by 16 image needs 272 bytes.
        int n = (W + 1) * H;
        byte[] raw = new byte[n];
        for (int y = 0; y < H; y++) System.arraycopy(P, y * W, raw, y * (W + 1) + 1, W);
        Adler32 a = new Adler32();
        a.update(raw);
        // zlib header 78 01, a final stored block with its length and complement low byte first,
        // the raw rows, then the Adler-32 sum high byte first; a stored block holds at most 65535
        // bytes.
        return cat(new byte[] {0x78, 1, 1, (byte) n, (byte) (n >> 8), (byte) ~n, (byte) (~n >> 8)}, raw, ints((int) a.getValue()));
    }

    static byte[] ihdr(int w, int h) {
        // Bit depth 8, colour type 3 (palette), default compression, filter and interlace.
        return chunk("IHDR", cat(ints(w, h), new byte[] {8, 3, 0, 0, 0}));
    }

    //PLTE and tRNS chunks (index 0 transparent)
    static byte[] palette(int[] pal) {
        byte[] rgb = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            rgb[3 * i] = (byte) (pal[i] >> 16);
            rgb[3 * i + 1] = (byte) (pal[i] >> 8);
            rgb[3 * i + 2] = (byte) pal[i];
        }
        // tRNS with one zero byte makes index 0 fully transparent and leaves the others opaque.
        return cat(chunk("PLTE", rgb), chunk("tRNS", new byte[1]));
    }

    static byte[] png(int[] pal) {
        return cat(SIG, ihdr(W, H), palette(pal), chunk("IDAT", idat()), chunk("IEND", new byte[0]));
    }

    static void img(DataOutputStream d, int[] pal) throws IOException {
        byte[] p = png(pal);
        d.writeInt(p.length);
        d.write(p);
    }

    //The PNG pieces shared by a packed set (read by GameCanvas.loadImageTemplate)
    static void packedHeader(DataOutputStream d, int[] pal) throws IOException {
        byte[] p = palette(pal);
        d.write(SIG);
        // Copies 15 of the 25 IHDR chunk bytes from offset 3: the low length byte, the type,
        // width, height, depth and colour type; the rest is left out.
        d.write(ihdr(16, 16), 3, 15);
        d.writeBytes("IDAT");
        // Minus the 13-byte tRNS chunk this is the PLTE chunk size, 39 for the nine PEOPLE
        // colours.
        d.writeShort(p.length - 13);
        d.write(p);
        d.write(chunk("IEND", new byte[0]));
    }

    //One packed image of the canvas (read by GameCanvas.unpackImage)
    static void packed(DataOutputStream d) throws IOException {
        byte[] z = idat();
        // Each image is its zlib data with a short length before it, then its width and height as
        // shorts.
        d.writeShort(z.length);
        d.write(z);
        d.writeShort(W);
        d.writeShort(H);
    }
}
