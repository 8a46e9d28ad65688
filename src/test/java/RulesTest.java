/*
 * Stops the canvas's thread once for the class, then drives play itself through World.update and
 * Actor.perform, one frame per update call. Each test starts from a freshly loaded first level
 * with the same guard and Vars settings, so tests do not depend on each other's moves. The checks
 * read Vars.values[0], which goes from 0 to 1 when the player is seen and to 2 on a drawn weapon
 * or a heard shot, and Vars.values[8], which climbs while an aim holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

//The rules of play, frame by frame with the game's own thread stopped, on the first mission's level
public class RulesTest {

    static Actor player;

    static Actor guard;

    @BeforeClass
    public static void startMission() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        // The sleep lets the game thread finish its current frame, so from here on only these
        // tests move the world.
        Phone.canvas.stop();
        Thread.sleep(300);
    }

    @Before
    public void loadLevel() throws Exception {
        // Area states are cleared and the level reloaded so positions left by an earlier test do
        // not carry over; area 0 is then marked visited.
        World.resetAreas(World.areas.length);
        World.loadLevel("/s1.dat", 0);
        World.areas[0].state = 1;
        player = World.actors[0];
        guard = World.actors[4];
        guard.value = 0;
        // Both start at 5; the aim test lowers [14] to 4 to put a target out of range and the shot
        // test lowers [27] to 1 for a silenced shot.
        Vars.values[14] = 5;
        Vars.values[27] = 5;
    }

    /**
     * Runs World.update count times; a count of 0 runs none.
     */
    private static void frames(int count) {
        while (--count >= 0) {
            World.update();
        }
    }

    @Test
    public void guardsSeeAheadInAClearLineOnly() {
        Phone.place(guard, 8, 4, 1);
        Phone.place(player, 5, 4, 0); //behind
        frames(2);
        assertEquals(0, Vars.values[0]);
        Phone.place(player, 12, 4, 0); //4 tiles ahead, 3 seen
        frames(2);
        assertEquals(0, Vars.values[0]);
        Phone.place(guard, 5, 2, 1);
        Phone.place(player, 8, 2, 0); //a wall between
        frames(2);
        assertEquals(0, Vars.values[0]);
        // Next to the guard with no wall between, a single frame is enough to be seen.
        Phone.place(player, 6, 2, 0);
        frames(1);
        assertEquals(1, Vars.values[0]);
    }

    @Test
    public void clothesCalmGuardsButNotADrawnWeaponAndAlertFades() {
        Vars.values[20] = 1;
        Phone.place(guard, 8, 4, 1);
        Phone.place(player, 10, 4, 0);
        frames(2);
        assertEquals(0, Vars.values[0]);
        // With clothes set the player two tiles ahead is ignored, but a drawn weapon brings the
        // alarm within one frame.
        Vars.values[6] = 2;
        frames(1);
        assertEquals(2, Vars.values[0]);
        Vars.values[6] = 0;
        // Out of sight for 102 frames, the level falls from 2 back only to 1.
        Phone.place(player, 2, 2, 0);
        frames(102);
        assertEquals(1, Vars.values[0]);
    }

    @Test
    public void shotsAreHeardWithinTheWeaponsNoise() {
        Phone.place(guard, 9, 3, 0);
        Phone.place(player, 12, 8, 0);
        Vars.values[12] = 5;
        Vars.values[27] = 1; //silenced
        player.perform(9);
        // The silenced shot alerts no one yet still uses a round: 5 becomes 4.
        assertEquals(0, Vars.values[0]);
        assertEquals(4, Vars.values[12]);
        Vars.values[27] = 5;
        player.perform(9);
        assertEquals(2, Vars.values[0]);
    }

    @Test
    public void aimSkipsPeopleOutOfReachAndLosesThemThere() {
        Phone.place(player, 9, 8, 1);
        Phone.place(World.actors[5], 5, 8, 0); //civilian behind the wall
        Actor target = World.actors[3];
        // Aiming skips the civilian behind the wall, and switching with perform(11) stays on the
        // target for the same reason.
        player.perform(3);
        assertSame(target, Actor.aimed);
        player.perform(11);
        assertSame(target, Actor.aimed);
        // Six frames raise steadiness to 3; moving the target behind a wall drops it to 1.
        frames(6);
        assertEquals(3, Vars.values[8]);
        Phone.place(target, 15, 1, 0);
        frames(1);
        assertEquals(1, Vars.values[8]);
        Phone.place(target, 14, 8, 0);
        // The target is 5 tiles from the player at 9,8, beyond a range of 4, so nothing is aimed.
        Vars.values[14] = 4; //out of range
        player.perform(3);
        assertNull(Actor.aimed);
    }

    @Test
    public void peopleTurnBackAtWallsAndWallsStopThePlayer() {
        guard.value = 1;
        Phone.place(guard, 13, 3, 1);
        // Capped at 20 frames so a guard that never turns fails the check instead of looping.
        for (int i = 0; i < 20 && guard.direction == 1; i++) {
            World.update();
        }
        // Walking from column 13 the guard reaches x 224 (14 << 4) and turns to face the other
        // way.
        assertEquals(3, guard.direction);
        assertEquals(14 << 4, guard.x);
        Phone.place(player, 1, 1, 2);
        // A blocked move returns false and leaves y at 16, the cell row 1.
        assertEquals(false, player.move(2));
        assertEquals(16, player.y);
        Phone.place(player, 6, 4, 1);
        player.y += 8; //half way to the wall below: lines up with the door ahead
        // Each move slides y back toward the row, so three moves take y from 72 to 64 while x
        // gains only 4 px, to 100.
        player.move(1);
        player.move(1);
        player.move(1);
        assertEquals(4 << 4, player.y);
        assertEquals(6 << 4 | 4, player.x);
    }

    @Test
    public void timeLimitEndsTheMissionOnlyWhenSet() throws Exception {
        // A timer of 0 means no limit, so play in state 5 continues; a timer of 2 runs out in two
        // frames and ends in state 11.
        World.missionTimer = 0;
        Phone.set("gameState", 5);
        frames(3);
        assertEquals(5, Phone.state());
        World.missionTimer = 2;
        frames(2);
        assertEquals(11, Phone.state());
    }
}
