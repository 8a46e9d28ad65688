/*
 * Fires 300 shots at one target with the game's thread stopped, each through handleInput, and
 * counts hits by the rise of Vars.values[43].
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//A shot's roll uses the hit chance of the current weapon at the aim's steadiness
public class HitChanceTest {

    @Test
    public void hitChanceOfTheCurrentWeapon() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Phone.canvas.stop();
        Thread.sleep(300);
        Actor target = World.actors[3];
        Actor.aimed = target;
        int hits = 0;
        for (int i = 0; i < 300; i++) {
            // Reset every round so the target never dies and the shot never runs short of ammo.
            target.health = 100;
            Vars.values[12] = 50;
            Vars.values[8] = 4; //pistol: 80 %
            int before = Vars.values[43];
            Phone.canvas.keyPressed(Phone.FIRE);
            Phone.call("handleInput");
            Phone.canvas.keyReleased(Phone.FIRE);
            hits += Vars.values[43] - before;
            Vars.values[43] = 0;
        }
        // At 80 %, 300 shots expect 240 hits; 200 to 280 leaves room for chance.
        assertTrue("hits " + hits, hits > 200 && hits < 280);
    }
}
