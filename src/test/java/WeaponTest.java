import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//Draw and aim, the marks steady, change target, fire, ammo, lower, strike, change weapon
public class WeaponTest {

    //Waits until the aim is steady
    private static void steady() throws Exception {
        assertTrue(Phone.until(() -> Vars.values[8] == 5));
    }

    //True when most of the aimed person's sprite shows at 56,72, inside the marks
    private static boolean aimedInMarks() {
        int[] sprite = new int[256];
        World.sprites[Actor.aimed.sprite].getRGB(sprite, 0, 16, 0, 0, 16, 16);
        int[] screen = Phone.screen();
        int shown = 0;
        int opaque = 0;
        for (int i = 0; i < 256; i++) {
            if (sprite[i] >>> 24 != 0) {
                opaque++;
                shown += ((screen[(72 + i / 16) * 128 + 56 + i % 16] ^ sprite[i]) & 0xffffff) == 0 ? 1 : 0;
            }
        }
        return shown * 4 > opaque * 3;
    }

    @Test
    public void aimFireLowerStrikeChange() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Actor player = World.actors[0];
        Actor target = World.actors[3];
        Actor civilian = World.actors[5];
        Phone.place(World.actors[4], 14, 1, 0);
        World.actors[4].value = 0; //the guard stays out of earshot
        Phone.place(civilian, 11, 10, 0);
        Phone.place(player, 10, 8, 0);
        Phone.press(Phone.FIRE);
        assertEquals(2, Vars.values[6]);
        assertSame(target, Actor.aimed);
        assertEquals(1, player.direction);
        steady();
        assertTrue(aimedInMarks());
        Phone.press(Phone.UP);
        assertSame(civilian, Actor.aimed);
        assertTrue(aimedInMarks());
        Phone.press(Phone.DOWN);
        assertSame(target, Actor.aimed);
        steady();
        Phone.press(Phone.FIRE); //a steady aim always hits
        assertEquals(1, target.health);
        assertEquals(11, Vars.values[12]);
        assertEquals(1, Vars.values[35]);
        assertEquals(1, Vars.values[43]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Vars.values[8]);
        assertEquals(0, Vars.values[6]);

        Vars.values[12] = 0; //no ammo: strike the person in front
        Phone.place(player, 11, 8, 1);
        Phone.press(Phone.FIRE);
        assertEquals(0, target.health);
        assertEquals(0, Vars.values[36]);

        Phone.press(Phone.SOFT_LEFT); //pause > weapons > bare hands
        assertTrue(Phone.waitFor(4, 4));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4, 5));
        assertEquals(1, Phone.get("menuRow"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(5, -1));
        assertEquals(0, Vars.values[11]);
    }
}
