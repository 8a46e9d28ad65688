/*
 * Checks two player actions in a loaded mission: taking a pickup in front zeroes its health and
 * adds weapon 2 to menu 5. Then killing a standing guard and taking its clothes sets Vars 20 and 9
 * and gives the player the guard's object.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

//'0' takes a pickup and its weapon joins the weapon menu; '*' takes a dead guard's clothes
public class ActionTest {

    @Test
    public void takePickupAndClothes() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Actor player = World.actors[0];
        Actor guard = World.actors[4];
        Actor pickup = World.actors[6];
        Phone.place(pickup, 3, 3, 0);
        Phone.place(player, 3, 2, 0);
        Phone.press('0');
        assertEquals(0, pickup.health);
        byte[] weapons = ((byte[][]) Phone.get("menus"))[5];
        assertEquals(2, weapons[weapons.length - 1]); //event 251 gives the silenced pistol

        // With value not 1 Actor.walk leaves the guard standing, and health 1 lets a single
        // 1-damage strike kill it.
        guard.value = 0;
        guard.health = 1;
        Phone.place(guard, 3, 1, 0);
        player.direction = 2;
        Vars.values[12] = 0;
        Phone.press(Phone.FIRE);
        assertEquals(0, guard.health);
        // Actor.hurt counts each dead non-target in Vars index 36.
        assertEquals(1, Vars.values[36]);
        Phone.press('*');
        assertEquals(1, Vars.values[20]);
        assertEquals(2, Vars.values[9]);
        assertEquals(guard.object, player.object);
    }
}
