import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

//Test helper: runs the MIDlet in the headless emulator and plays it through the canvas's keys
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    //Starts the MIDlet as the emulator does and waits for its canvas
    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "HitmanA", "--propertiesjad", "game.jad"});
        for (int i = 0; i < 100 && World.canvas == null; i++) {
            Thread.sleep(50);
        }
        canvas = World.canvas;
    }

    //A static field of GameCanvas
    static Object get(String name) {
        return get(GameCanvas.class, name);
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    static int state() {
        return (Integer) get("gameState");
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    //Calls a private static method of GameCanvas
    static void call(String name) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    //Waits until a condition holds, 10 s at most
    static boolean until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    //Waits until the game is in a state (and, for menus, shows a menu)
    static boolean waitFor(int state, int menu) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (state() == state && (menu < 0 || (Integer) get("menuId") == menu)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    //Waits without pausing until the game is in a state, 10 s at most (for states that last a moment)
    static boolean spinUntil(int state) {
        long end = System.currentTimeMillis() + 10000;
        while (state() != state && System.currentTimeMillis() < end) {
        }
        return state() == state;
    }

    //Holds a key for a number of frames
    static void hold(int key, int frames) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(frames * 100 + 50);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    //Holds a direction key until an actor stands on a cell, 5 s at most
    static void walk(int key, Actor actor, int x, int y) throws Exception {
        canvas.keyPressed(key);
        for (int i = 0; i < 1000 && (actor.x != x << 4 || actor.y != y << 4); i++) {
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    //Presses a key until the game takes it
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        for (int i = 0; i < 300 && (Integer) get("heldKeys") != 0; i++) {
            Thread.sleep(10);
        }
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    //The playing music track, once the player has started (5 s at most)
    static javax.microedition.media.Player music() throws Exception {
        for (int i = 0; i < 50 && get(Sound.class, "player") == null; i++) {
            Thread.sleep(100);
        }
        return (javax.microedition.media.Player) get(Sound.class, "player");
    }

    //What the screen shows now, as RGB pixels
    static int[] screen() {
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    //Counts the pixels of a colour in a rectangle of the screen
    static int count(int[] screen, int colour, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((screen[j * 128 + i] & 0xffffff) == (colour & 0xffffff)) {
                    n++;
                }
            }
        }
        return n;
    }

    //From the start to the main menu in the language of a row of the language menu
    static void toMainMenu(int language) throws Exception {
        start();
        waitFor(4, 6);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(4, 0);
    }

    //From the main menu into play of a mission: (instructions), list, briefing, objectives, (hints)
    static void toPlay(int mission) throws Exception {
        set("unlockedMissions", Math.max(mission + 1, (Integer) get("unlockedMissions")));
        call("buildLevelMenu");
        set("menuRow", 0);
        press(FIRE);
        if (state() == 24) {
            press(SOFT_LEFT);
        }
        waitFor(4, 7);
        set("menuRow", mission);
        press(FIRE);
        waitFor(15, -1);
        while (state() == 15) {
            press(DOWN);
            press(SOFT_LEFT);
        }
        waitFor(17, -1);
        press(SOFT_LEFT);
        if (state() == 12) {
            press(SOFT_LEFT);
        }
        waitFor(5, -1);
    }

    //Pause menu > Quit mission > Yes: back to the main menu
    static void quit() throws Exception {
        press(SOFT_LEFT);
        waitFor(4, 4);
        set("menuRow", 5);
        press(FIRE);
        waitFor(4, 8);
        press(UP);
        press(FIRE);
        waitFor(4, 0);
    }

    //Puts an actor on a cell facing a direction
    static void place(Actor actor, int x, int y, int direction) {
        actor.x = x << 4;
        actor.y = y << 4;
        actor.direction = direction;
        actor.updateFacing();
    }
}
