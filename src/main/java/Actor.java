//A person, pickup or mark of the level; the player's actions and the people's walk
public final class Actor {

    public static byte[][] animations; //per object: sprite facing down, right, up, left, and lying dead

    static Actor aimed; //the person the player aims at

    private static final int[] stepX = {0, 1, 0, -1};

    private static final int[] stepY = {1, 0, -1, 0};

    public int type; //0 player, 1 exit, 2 camera point, 3 target, 9 civilian, 28 guard, 12 pickup

    public int direction; //0 down, 1 right, 2 up, 3 left

    public int moving; //1 while walking this frame

    public int actionTimer; //frames until the player may walk again

    int object;

    int x; //pixels

    int y;

    int health;

    int value; //a pickup's event; 1 when a person walks its beat

    int sprite;

    private boolean hunting;

    Actor(int object, int cellX, int cellY, int direction, int value) {
        this.object = object;
        type = World.objects[object][0];
        health = World.objects[object][11];
        x = cellX << 4;
        y = cellY << 4;
        this.direction = direction;
        this.value = value;
        updateFacing();
    }

    final int cellX() {
        return x + 8 >> 4;
    }

    final int cellY() {
        return y + 8 >> 4;
    }

    private final boolean isPerson() {
        return type == 3 || type == 9 || type == 28;
    }

    //Shows the sprite of the facing direction, or lying when dead
    public final void updateFacing() {
        sprite = animations[object][health > 0 ? direction : 4];
    }

    //Steps 4 px, first lining up with the cells across the way (toward the open one ahead); false when blocked
    public final boolean move(int dir) {
        int dx = stepX[dir];
        int dy = stepY[dir];
        int across = dx != 0 ? y & 15 : x & 15;
        if (across != 0) {
            boolean back = across < 8;
            int line = (dx != 0 ? y : x) - across + (back ? 0 : 16);
            if (dx != 0 ? World.blocked(x + dx * 16, line) : World.blocked(line, y + dy * 16)) {
                back = !back;
            }
            if (dx != 0) {
                y += back ? -4 : 4;
            } else {
                x += back ? -4 : 4;
            }
        } else if (World.blocked(x + dx * 4, y + dy * 4)) {
            return false;
        } else {
            x += dx * 4;
            y += dy * 4;
        }
        return true;
    }

    //Turns toward another actor
    final void face(Actor other) {
        int dx = other.x - x;
        int dy = other.y - y;
        direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
        updateFacing();
    }

    //Tiles between this actor's cell and another's, diagonals counting as one
    final int tiles(Actor other) {
        return Math.max(Math.abs(other.cellX() - cellX()), Math.abs(other.cellY() - cellY()));
    }

    //True when another actor is within the weapon's range and in sight
    final boolean inReach(Actor other) {
        return tiles(other) <= Vars.values[14] && World.clearLine(cellX(), cellY(), other.cellX(), other.cellY());
    }

    //True when another actor stands within Vars[9] tiles ahead (any way while hunting) in a clear line
    final boolean sees(Actor other) {
        int dx = other.cellX() - cellX();
        int dy = other.cellY() - cellY();
        if (dx != 0 && dy != 0 || Math.abs(dx + dy) > Vars.values[9]) {
            return false;
        }
        if (!hunting && (dx | dy) != 0 && (dx != 0 ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2)) != direction) {
            return false;
        }
        return World.clearLine(cellX(), cellY(), other.cellX(), other.cellY());
    }

    //A person's frame: hunt the player in an alarm, else walk the beat, turning back where blocked
    final void walk(Actor player) {
        if ((World.frame & 1) != 0) {
            return;
        }
        if (hunting) {
            int dx = player.x - x;
            int dy = player.y - y;
            int along = dx > 0 ? 1 : 3;
            int across = dy > 0 ? 0 : 2;
            if (Math.abs(dx) <= Math.abs(dy)) {
                along = across;
                across = dx > 0 ? 1 : 3;
            }
            direction = move(along) || !move(across) ? along : across;
            updateFacing();
        } else if (value == 1 && !move(direction)) {
            direction ^= 2;
            updateFacing();
        }
    }

    //The first actor of a kind (-1: any person), living or dead, on this actor's cell or the one in front
    private final Actor inFront(int kind, boolean alive) {
        int frontX = cellX() + stepX[direction];
        int frontY = cellY() + stepY[direction];
        Actor[] actors = World.actors;
        for (int i = 3; i < actors.length; i++) {
            Actor actor = actors[i];
            int ax = actor.cellX();
            int ay = actor.cellY();
            if ((kind < 0 ? actor.isPerson() : actor.type == kind) && actor.health > 0 == alive
                    && (ax == frontX && ay == frontY || ax == cellX() && ay == cellY())) {
                return actor;
            }
        }
        return null;
    }

    //Takes health from a person; at 0 it lies dead and, unless a target, counts as a needless kill
    private static final void hurt(Actor victim, int damage) {
        if (victim.health <= 0) {
            return;
        }
        victim.health -= damage;
        if (victim.health <= 0) {
            victim.health = 0;
            victim.updateFacing();
            if (victim.type != 3 && Vars.values[36] < 99) {
                Vars.values[36]++;
            }
        }
    }

    //Aims at the nearest person in reach, or at the next one after the aimed one
    private final void aim(boolean next) {
        Actor[] actors = World.actors;
        int start = 0;
        int i = actors.length;
        while (--i >= 0) {
            if (actors[i] == aimed) {
                start = i;
            }
        }
        Actor chosen = null;
        int best = 9999;
        for (int k = 1; k <= actors.length; k++) {
            Actor actor = actors[(start + k) % actors.length];
            int distance = Math.abs(actor.x - x) + Math.abs(actor.y - y);
            if (actor.isPerson() && actor.health > 0 && inReach(actor) && distance < best) {
                chosen = actor;
                best = next ? -1 : distance;
            }
        }
        aimed = chosen;
        Vars.values[8] = 1;
        if (chosen != null) {
            face(chosen);
        }
    }

    //Carries out an action of the player (15: of the guards after an alert change)
    public final void perform(int action) {
        byte[] values = Vars.values;
        switch (action) {
            case 1: { //strike the person in front, silently
                Actor victim = inFront(-1, true);
                if (victim != null) {
                    hurt(victim, 1);
                }
                actionTimer = 3;
                break;
            }
            case 2: //kneel
                moving = 0;
                actionTimer = 5;
                break;
            case 3: //draw and aim at the nearest person
                aim(false);
                break;
            case 4:
            case 9: //shoot; 4 hits
                values[12]--;
                if (values[35] < 99) {
                    values[35]++;
                }
                if (action == 4 && aimed != null) {
                    if (values[43] < 99) {
                        values[43]++;
                    }
                    hurt(aimed, values[10]);
                }
                values[8] = 1;
                World.noise();
                if (values[12] <= 0) {
                    perform(10);
                }
                break;
            case 10: //lower the weapon
                values[8] = 0;
                values[6] = 0;
                aimed = null;
                break;
            case 11:
                aim(true);
                break;
            case 12: { //take the pickup on or in front
                Actor pickup = inFront(12, true);
                if (pickup != null) {
                    pickup.health = 0;
                    actionTimer = 3;
                    GameCanvas.onEvent(pickup.value);
                }
                break;
            }
            case 15: { //guards hunt in an alarm, else walk their beat
                int i = World.actors.length;
                while (--i >= 0) {
                    World.actors[i].hunting = World.actors[i].type == 28 && values[0] == 2;
                }
                break;
            }
            case 23: { //take the clothes of a dead guard in front
                Actor body = inFront(28, false);
                if (body != null) {
                    values[20] = 1;
                    if (values[0] != 2) {
                        values[9] = 2;
                    }
                    object = body.object;
                    updateFacing();
                }
                break;
            }
            default:
                break;
        }
    }
}
