/*
 * Holds the loaded level in static state shared with Actor and GameCanvas: cell layers, object
 * records and their sprites, rooms and actors, where actors[0] is the player, actors[1] the exit
 * and actors[2] the camera point. loadSprites must run before loadObjects, which recolours those
 * shapes into sprites, and loadAreas before loadLevel, which fills those areas, the layers and the
 * actors and resets the mission's Vars entries. update moves the people, raises and lowers the
 * alert, follows the aim, tracks rooms and raises GameCanvas events. draw and drawMap paint the
 * 128x160 screen from the same state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//The level: loading, the people's turn each frame, rooms, events and drawing
public final class World {

    public static GameCanvas canvas;

    public static Image map; //2 px per cell, dark where walking is blocked

    public static byte[][] layers; //[0] floor tile, [1] thing tile (0 none) per cell

    public static byte[][] objects; //records: kind, first shape, shape count, colour 1, colour 2, health

    public static Image[] sprites;

    public static Image[] tiles;

    public static Image[] icons; //0..3 player arrow by direction, 4.. map marks

    public static Area[] areas;

    public static Actor[] actors;

    public static int missionTimer; //frames left; 0 no limit

    public static int controlState; //below 0 while the player cannot act

    static int width; //level size in cells

    static int height;

    /**
     * Counts update calls; Actor.walk moves people only on even values, and update raises the aim
     * only when it divides by 3.
     */
    static int frame;

    static final Random random = new Random();

    /**
     * Set by the loadObjects call with first 0; later calls copy its first records, so shared
     * objects keep their indices in every level.
     */
    private static byte[][] sharedObjects; //records of g.dat

    private static byte[][] shapes; //packed shapes of g.dat as PNG files

    /**
     * How many entries of areas the current level uses.
     */
    private static int areaCount;

    /**
     * Index of the area the player last stood in; reset to 0 by loadLevel.
     */
    private static int currentArea;

    /**
     * Frames left of a cutscene; while above 0, draw centres on actors[2].
     */
    private static int cutsceneTimer;

    private static int unseenTimer; //frames since a guard last saw the player

    //Reads the shared PNG pieces, then the packed shapes
    public static final void loadSprites(DataInputStream stream, int count) throws IOException {
        // The template comes first in the stream, ahead of the count packed shapes.
        GameCanvas.loadImageTemplate(stream);
        shapes = new byte[count][];
        int n = 0;
        while (n < count) {
            shapes[n++] = GameCanvas.unpackImage(stream);
        }
    }

    //Reads object records after the first ones and makes the sprites of all objects; returns the object count
    public static final int loadObjects(DataInputStream stream, int first) throws IOException {
        // A count byte, then 12 bytes per new record; byte 11 is the starting health Actor reads.
        int count = stream.read();
        objects = new byte[first + count][];
        if (first == 0) {
            sharedObjects = objects;
        } else {
            System.arraycopy(sharedObjects, 0, objects, 0, first);
        }
        for (int i = first; i < objects.length; i++) {
            objects[i] = new byte[12];
            stream.readFully(objects[i]);
        }
        int total = 0;
        int n = objects.length;
        while (--n >= 0) {
            // A four-shape object needs five sprites, the fifth a mirror for facing left; others
            // need one per shape. For example, shape counts 4, 1 and 2 make 5 + 1 + 2 = 8.
            total += objects[n][2] == 4 ? 5 : objects[n][2];
        }
        sprites = new Image[total];
        Actor.animations = new byte[objects.length][5];
        int sprite = 0;
        for (int i = 0; i < objects.length; i++) {
            byte[] record = objects[i];
            byte[] side = null;
            for (int k = 0; k < record[2]; k++) {
                // Works on a copy, so the recolouring leaves the shape intact for the next object
                // or level that uses it.
                byte[] png = new byte[shapes[record[1] + k].length];
                System.arraycopy(shapes[record[1] + k], 0, png, 0, png.length);
                byte[] palette = GameCanvas.readPalette(png, 8);
                // Palette bytes 3..5 and 6..8 take record bytes 4..6 and 8..10, tinting this
                // object's copy with its two colours.
                System.arraycopy(record, 4, palette, 3, 3);
                System.arraycopy(record, 8, palette, 6, 3);
                GameCanvas.writePalette(png, palette);
                sprites[sprite + k] = Image.createImage(png, 0, png.length);
                if (k == 1) {
                    // Keeps the recoloured side view for the mirror below.
                    side = png;
                }
            }
            byte[] animation = Actor.animations[i];
            if (record[2] == 4) { //front, side, back, lying; left is the mirrored side
                sprites[sprite + 4] = GameCanvas.flipImage(side);
                animation[0] = (byte) sprite;
                animation[1] = (byte) (sprite + 1);
                animation[2] = (byte) (sprite + 2);
                // Left uses the mirror at sprite + 4, and dead uses the lying shape at sprite + 3.
                animation[3] = (byte) (sprite + 4);
                animation[4] = (byte) (sprite + 3);
                sprite += 5;
            } else {
                // Every direction and the dead state show the object's first sprite.
                int d = 5;
                while (--d >= 0) {
                    animation[d] = (byte) sprite;
                }
                sprite += record[2];
            }
        }
        return objects.length;
    }

    //Reads the map marks
    public static final void loadIcons(DataInputStream stream) throws IOException {
        icons = new Image[stream.read()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = GameCanvas.loadImage(stream);
        }
    }

    //Makes as many areas as the largest level has
    public static final void loadAreas(DataInputStream stream) throws IOException {
        // Sized once; loadLevel fills the first areaCount entries, so no level may list more areas
        // than this.
        areas = new Area[stream.read()];
        int n = areas.length;
        while (--n >= 0) {
            areas[n] = new Area();
        }
    }

    //Reads the packed tiles; recolours them with the (colour, replacement) pairs of the t file, which
    //GameCanvas.recolourPairs holds back to front
    public static final void loadTileSet(DataInputStream stream, boolean recolour) throws IOException {
        GameCanvas.loadImageTemplate(stream);
        tiles = new Image[stream.read()];
        for (int i = 0; i < tiles.length; i++) {
            byte[] png = GameCanvas.unpackImage(stream);
            if (recolour) {
                byte[] palette = GameCanvas.readPalette(png, 8);
                int c = palette.length;
                // Walks the RGB triples from the end; an entry takes the first element of the
                // first pair whose second element matches it. With pair (A, B), B becomes A, and
                // the break keeps the new colour from matching again.
                while ((c -= 3) >= 0) {
                    int colour = ((palette[c] & 0xff) << 16) | ((palette[c + 1] & 0xff) << 8) | (palette[c + 2] & 0xff);
                    for (int p = 0; p < GameCanvas.recolourPairs.length; p += 2) {
                        if (GameCanvas.recolourPairs[p + 1] == colour) {
                            colour = GameCanvas.recolourPairs[p];
                            palette[c] = (byte) (colour >> 16);
                            palette[c + 1] = (byte) (colour >> 8);
                            palette[c + 2] = (byte) colour;
                            break;
                        }
                    }
                }
                GameCanvas.writePalette(png, palette);
            }
            tiles[i] = Image.createImage(png, 0, png.length);
        }
    }

    //Clears the first count areas
    public static final void resetAreas(int count) {
        while (--count >= 0) {
            Area area = areas[count];
            area.state = 0;
            area.width = 0;
            area.height = 0;
            // 255 is the event value enterArea skips.
            area.event = 255;
        }
    }

    //Reads level index of a level file and resets the mission's variables
    public static final void loadLevel(String path, int index) throws IOException {
        DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(path));
        // Each level starts with its byte length, so earlier levels are skipped whole; index 2
        // skips two of them.
        while (--index >= 0) {
            stream.skipBytes(stream.readInt());
        }
        // Drops this level's own length.
        stream.readInt();
        width = stream.read();
        height = stream.read();
        // Floor and thing layers, width * height bytes each, in rows: cell = y * width + x.
        layers = new byte[2][width * height];
        stream.readFully(layers[0]);
        stream.readFully(layers[1]);
        missionTimer = stream.readShort();
        areaCount = stream.read();
        // Five bytes per area: x, y, width and height in cells, then the event.
        for (int i = 0; i < areaCount; i++) {
            Area area = areas[i];
            area.x = stream.read();
            area.y = stream.read();
            area.width = stream.read();
            area.height = stream.read();
            area.event = stream.read();
        }
        actors = new Actor[stream.read()];
        for (int i = 0; i < actors.length; i++) {
            // Five bytes per actor: object, cell x, cell y, direction, value.
            actors[i] = new Actor(stream.read(), stream.read(), stream.read(), stream.read(), stream.read());
        }
        stream.close();
        // Built after the layers because flags reads them: one 2x2 block per cell, dark where bit
        // 0 blocks walking.
        map = Image.createImage(width << 1, height << 1);
        Graphics graphics = map.getGraphics();
        int cell = width * height;
        while (--cell >= 0) {
            graphics.setColor((flags(cell % width, cell / width) & 1) != 0 ? 0x505050 : 0xc0c0c0);
            graphics.fillRect(cell % width << 1, cell / width << 1, 2, 2);
        }
        byte[] values = Vars.values;
        values[0] = 0;
        // The hits guards may land in an alarm; update kills the player when it reaches 0, so with
        // 3 the third hit is fatal.
        values[1] = 3;
        values[6] = 0;
        values[8] = 0;
        // The sight range in tiles that Actor.sees uses; taking a guard's clothes lowers it to 2.
        values[9] = 3;
        values[20] = 0;
        values[35] = 0;
        values[36] = 0;
        values[37] = 0;
        values[43] = 0;
        controlState = 0;
        currentArea = 0;
        cutsceneTimer = 0;
        unseenTimer = 0;
        Actor.aimed = null;
    }

    //Marks an area visited; the first visit raises its event
    public static final void enterArea(int from, Area area) {
        // An area raises its event at most once, until resetAreas clears its state.
        if (area.state != 0) {
            return;
        }
        area.state = 1;
        if (area.event == 252) {
            // A finished cutscene leaves the area marked visited but raises nothing.
            if (GameCanvas.cutsceneFinished) {
                return;
            }
            // update counts this down and raises 252 when it reaches 0.
            cutsceneTimer = 30;
        }
        if (area.event != 255) {
            GameCanvas.onEvent(area.event);
        }
    }

    //Flag bits of a cell (bit 0 blocks walking, bit 1 blocks sight); outside the level blocks both
    static final int flags(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 3;
        }
        // The thing tile's bits are added to the floor tile's; a thing of 0 adds none.
        int cell = y * width + x;
        int thing = layers[1][cell];
        return GameCanvas.tileData[layers[0][cell]] | (thing != 0 ? GameCanvas.tileData[thing] : 0);
    }

    //True when a 16x16 box at pixel x, y overlaps a cell that blocks walking
    static final boolean blocked(int x, int y) {
        // Tests the box's four corners, so a box on a cell boundary checks one cell and an
        // unaligned one up to four. At 20, 16 it checks cells 1 and 2 of row 1.
        return ((flags(x >> 4, y >> 4) | flags(x + 15 >> 4, y >> 4) | flags(x >> 4, y + 15 >> 4)
                | flags(x + 15 >> 4, y + 15 >> 4)) & 1) != 0;
    }

    //True when no cell between two cells blocks sight
    static final boolean clearLine(int x0, int y0, int x1, int y1) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // Samples the cells strictly between the ends, rounding to the nearest. From 0,0 to 4,2 (4
        // steps) it checks 1,1, 2,1 and 3,2; neighbouring or equal cells check nothing and give
        // true.
        for (int i = 1; i < steps; i++) {
            if ((flags(x0 + ((x1 - x0) * i * 2 + steps) / (steps * 2), y0 + ((y1 - y0) * i * 2 + steps) / (steps * 2)) & 2) != 0) {
                return false;
            }
        }
        return true;
    }

    //Sets the alert level and tells GameCanvas
    static final void setAlert(int level) {
        // Every call restarts the unseen count, even with an unchanged level, so guards who keep
        // seeing the player stop the alert from decaying; 253 is raised only on a change.
        unseenTimer = 0;
        if (Vars.values[0] != level) {
            Vars.values[0] = (byte) level;
            GameCanvas.onEvent(253);
        }
    }

    //Guards within the weapon's noise hear a shot
    static final void noise() {
        Actor player = actors[0];
        // Starts past the player, exit and camera point; one living guard within Vars index 27
        // tiles raises the alarm.
        for (int i = 3; i < actors.length; i++) {
            Actor guard = actors[i];
            if (guard.type == 28 && guard.health > 0 && guard.tiles(player) <= Vars.values[27]) {
                setAlert(2);
                return;
            }
        }
    }

    //One frame of the level: people, alert, aim, rooms, exit, cutscene and time limit
    public static final void update() {
        frame++;
        Actor player = actors[0];
        player.moving = 0;
        int seen = 0;
        boolean targetAlive = false;
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor.actionTimer > 0) {
                actor.actionTimer--;
            }
            // The player, exit, camera point, dead people and pickups take no turn, though their
            // actionTimer still counts down above.
            if (i < 3 || actor.health <= 0 || actor.type == 12) {
                continue;
            }
            if (actor.type == 3) {
                targetAlive = true;
            }
            if (actor.type == 28 && player.health > 0 && actor.sees(player)) {
                // The strongest sighting wins: 2 in an alarm or when Vars index 6 is 2, else 1, or
                // 0 while the player wears a guard's clothes (index 20).
                seen = Math.max(seen, Vars.values[0] == 2 || Vars.values[6] == 2 ? 2 : Vars.values[20] == 0 ? 1 : 0);
                if (Vars.values[0] == 2) {
                    actor.face(player);
                    // In an alarm a seeing guard stands facing the player instead of walking,
                    // landing a hit with one chance in 12 per frame.
                    if (random.nextInt(12) == 0 && --Vars.values[1] <= 0) {
                        player.health = 0;
                        player.updateFacing();
                        // The player can no longer act; the count back up to 0 takes 20 frames.
                        controlState = -20;
                    }
                    continue;
                }
            }
            actor.walk(player);
        }
        if (seen > 0) {
            setAlert(seen);
        } else if (Vars.values[0] > 0 && ++unseenTimer > 100) {
            setAlert(Vars.values[0] - 1);
        }
        // Once controlState climbs to 0, it is held at -1, 255 is raised and the rest of the frame
        // is skipped.
        if (controlState < 0 && ++controlState == 0) {
            controlState = -1;
            GameCanvas.onEvent(255);
            return;
        }
        Actor aimed = Actor.aimed;
        // While the aimed person stays alive and in reach, index 8 climbs one step every third
        // frame up to 5, so from 1 it takes about 12 frames; losing them resets it to 1.
        if (Vars.values[8] > 0) {
            if (aimed != null && aimed.health > 0 && player.inReach(aimed)) {
                player.face(aimed);
                if (Vars.values[8] < 5 && frame % 3 == 0) {
                    Vars.values[8]++;
                }
            } else {
                Vars.values[8] = 1;
            }
        }
        int x = player.cellX();
        int y = player.cellY();
        // The first area holding the player's cell wins where areas overlap; outside every area
        // currentArea stays unchanged. Since it starts at 0, area 0 raises nothing until the
        // player comes back into it from another area.
        for (int i = 0; i < areaCount; i++) {
            Area area = areas[i];
            if (x >= area.x && y >= area.y && x < area.x + area.width && y < area.y + area.height) {
                if (i != currentArea) {
                    int from = currentArea;
                    currentArea = i;
                    enterArea(from, area);
                }
                break;
            }
        }
        // The exit works only once no target lives, and 254 is raised on every frame the player
        // stands on it.
        if (!targetAlive && player.health > 0 && x == actors[1].cellX() && y == actors[1].cellY()) {
            GameCanvas.onEvent(254);
        }
        if (cutsceneTimer > 0 && --cutsceneTimer == 0) {
            GameCanvas.onEvent(252);
        }
        // A timer of 0 is never counted down, so a level without a limit never runs out.
        if (missionTimer > 0 && --missionTimer == 0) {
            GameCanvas.onEvent(255);
        }
    }

    //Draws the level around the player (the camera point during a cutscene), kept inside the level, or
    //around the aimed person while aiming; then the actors
    public static final void draw(Graphics graphics) {
        Actor centre = actors[cutsceneTimer > 0 ? 2 : 0];
        // Centres the actor's middle on the screen, clamped to the level; with 20 cells (320 px)
        // and x = 10, 18 - 64 = -46 clamps to 0. A level narrower than the screen also clamps to
        // 0.
        int left = Math.max(0, Math.min(centre.x + 8 - 64, (width << 4) - 128));
        int top = Math.max(0, Math.min(centre.y + 8 - 80, (height << 4) - 160));
        // Aiming centres on the aimed person without the clamp.
        if (Vars.values[8] > 0 && Actor.aimed != null) {
            left = Actor.aimed.x + 8 - 64;
            top = Actor.aimed.y + 8 - 80;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        // Only cells on screen are drawn; anchor 20 is TOP|LEFT, and a thing tile is drawn over
        // its floor.
        for (int y = Math.max(0, top >> 4); y < height && (y << 4) < top + 160; y++) {
            for (int x = Math.max(0, left >> 4); x < width && (x << 4) < left + 128; x++) {
                int cell = y * width + x;
                graphics.drawImage(tiles[layers[0][cell]], (x << 4) - left, (y << 4) - top, 20);
                if (layers[1][cell] != 0) {
                    graphics.drawImage(tiles[layers[1][cell]], (x << 4) - left, (y << 4) - top, 20);
                }
            }
        }
        // Pass 0 draws the dead, the exit and pickups, and pass 1 draws the living people over
        // them; within a pass, lower indices are drawn last, so the player ends on top. Camera
        // points and taken pickups are skipped.
        for (int pass = 0; pass < 2; pass++) {
            int i = actors.length;
            while (--i >= 0) {
                Actor actor = actors[i];
                boolean under = actor.health <= 0 || actor.type == 1 || actor.type == 12;
                if (actor.type != 2 && (pass == 0) == under && !(actor.type == 12 && actor.health <= 0)) {
                    graphics.drawImage(sprites[actor.sprite], actor.x - left, actor.y - top, 20);
                }
            }
        }
    }

    //Draws the visited rooms of the map with the marks of what lies in them
    public static final void drawMap(Graphics graphics) {
        // At 2 px per cell the map is centred: 64 - width is half of 128 - 2 * width.
        int left = 64 - width;
        int top = 80 - height;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        for (int i = 0; i < areaCount; i++) {
            Area area = areas[i];
            if (area.state == 0) {
                continue;
            }
            // Clipping to each visited room shows only that part of the map image, and only the
            // marks inside it.
            graphics.setClip(left + (area.x << 1), top + (area.y << 1), area.width << 1, area.height << 1);
            graphics.drawImage(map, left, top, 20);
            int n = actors.length;
            while (--n > 0) {
                Actor actor = actors[n];
                int mark = actor.type == 3 ? 4 : actor.type == 28 ? 5 : actor.type == 9 ? 6 : actor.type == 1 ? 7 : 8;
                if (actor.type != 2 && actor.health > 0) {
                    // Anchor 3 centres the mark; the +1 is the middle of the cell's 2x2 block.
                    graphics.drawImage(icons[mark], left + (actor.cellX() << 1) + 1, top + (actor.cellY() << 1) + 1, 3);
                }
            }
        }
        // The clip is reset so the player's arrow shows even outside visited rooms.
        graphics.setClip(0, 0, 128, 160);
        Actor player = actors[0];
        graphics.drawImage(icons[player.direction], left + (player.cellX() << 1) + 1, top + (player.cellY() << 1) + 1, 3);
    }
}
