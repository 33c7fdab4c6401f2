import javax.microedition.lcdui.Canvas;

/**
 * The bike's physics on the track's polyline. Three point masses (rear wheel, front wheel, the
 * rider's head) are moved by Verlet steps of 20 ms and held together by distance constraints; the
 * wheels collide with the track's segments. World units as in the editor, y up.
 */
public class Game {
    /** Set at the finish when both wheels were down (state 1), clear on the back wheel (state 2). */
    public boolean goalScored;

    /** Told once per crash (state 3 or 5); set by Level. */
    Level level;

    /**
     * 50 steps a second, so reset's 25 settling steps are half a second.
     */
    static final float DT = 0.02f;
    /**
     * Each step adds GRAVITY * DT * DT = 400 * 0.0004 = 0.16 units to a point's downward move.
     */
    static final float GRAVITY = 400f;
    static final float WHEEL_R = 9f, HEAD_R = 6f;
    /** Throttle push on the rear wheel and the speed where it stops pushing, units/s. */
    static final float THROTTLE = 800f, MAX_SPEED = 200f;
    /** Lean: angular acceleration and the spin rate where it stops adding, rad/s. */
    static final float LEAN = 20f, MAX_SPIN = 2f;
    /** Largest move of a point in one step, below the wheel radius so no wheel skips a segment. */
    static final float MAX_STEP = 7f;

    private MyLeague[] leagues;
    private MyLevel track;
    /**
     * -1 until the first setIndex.
     */
    private int index = -1;
    private int mode;
    private int state = 4;

    /** Rear wheel, front wheel, head: positions and the positions of the step before. */
    private float[] x = new float[3], y = new float[3], px = new float[3], py = new float[3];
    /**
     * Rest lengths, set by reset: 0 wheel to wheel, 1 front wheel to head, 2 head to rear wheel.
     */
    private float[] rest = new float[3];
    private boolean[] touch = new boolean[2];
    /**
     * The last ground normal of each wheel, from collide. It stays after touch is cleared, so the
     * throttle uses the normal of the step before.
     */
    private float[] nx = new float[2], ny = new float[2];
    /** The normal distToTrack gives collide, kept so the steps allocate nothing. */
    private float[] normal = new float[2];

    private boolean throttle, brake, leanBack, leanForward;

    /** What the canvas draws: the positions of the last updateFrame. */
    float[] frame = new float[6];
    MyLevel frameTrack;

    /** The texts are not needed by the physics. */
    public Game(Texts texts) {
    }

    /** The editor's leagues; a flat index runs over league 0's tracks, then 1's, then 2's. */
    public void setTracks(MyLeague[] leagues) {
        this.leagues = leagues;
    }

    /**
     * Needs setTracks first.
     */
    public int getTrackCount() {
        int n = 0;
        for (int i = 0; i < leagues.length; i++)
            n += leagues[i].nLvl;
        return n;
    }

    /**
     * An index past the last track gives null, and setIndex then leaves the game without a track.
     */
    public MyLevel getTrack(int i) {
        for (int l = 0; l < leagues.length; l++) {
            if (i < leagues[l].nLvl)
                return leagues[l].pLevels[i];
            i -= leagues[l].nLvl;
        }
        return null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIndex(int i) {
        track = getTrack(i);
        reset(true);
        index = i;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Puts the bike at the start of the loaded track (Micro always asks for the start), standing
     * until the first key (state 4). Without a track it does nothing.
     */
    public void reset(boolean toStart) {
        throttle = brake = leanBack = leanForward = false;
        state = 4;
        goalScored = false;
        if (track == null)
            return;
        // Wheels 32 apart, head 4 ahead of their middle and 28 above. The rest lengths are then
        // 32, about 30.46 (sqrt 928) and about 34.41 (sqrt 1184).
        place(0, track.x0 - 16, track.y0);
        place(1, track.x0 + 16, track.y0);
        place(2, track.x0 + 4, track.y0 + 28);
        // Taken from the placed points, so the constraints start out met.
        rest[0] = dist(0, 1);
        rest[1] = dist(1, 2);
        rest[2] = dist(2, 0);
        touch[0] = touch[1] = false;
        // half a second to settle on the track
        for (int k = 0; k < 25; k++)
            step();
    }

    private void place(int i, float px0, float py0) {
        x[i] = px[i] = px0;
        y[i] = py[i] = py0;
    }

    private float dist(int i, int j) {
        float dx = x[j] - x[i], dy = y[j] - y[i];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** From the canvas: UP throttle, DOWN brake, LEFT lean back, RIGHT lean forward. */
    public void setKey(int gameAction, boolean down) {
        switch (gameAction) {
            case Canvas.UP: throttle = down; break;
            case Canvas.DOWN: brake = down; break;
            case Canvas.LEFT: leanBack = down; break;
            case Canvas.RIGHT: leanForward = down; break;
            default: return;
        }
        // Only a key the switch handles ends the standing at the start.
        if (down && state == 4 && track != null)
            state = 0;
    }

    /**
     * One physics step of 20 ms, then the state: 0 riding, 1 or 2 past the finish (both wheels
     * down or the rear only), 3 turned over, 4 standing at the start, 5 the head on the ground.
     * 1, 2, 3 and 5 hold until the next reset; 5 may follow 3.
     */
    public int getState() {
        // Any mode but 1, no track or still standing: nothing moves.
        if (mode != 1 || track == null || state == 4)
            return 4;
        // The step runs in every state, so after the finish or a head hit the bike still moves.
        step();
        if (state == 1 || state == 2 || state == 5)
            return state;
        // The head is checked first. From state 3 to 5, crash does not tell the level again, so
        // one crash costs one life.
        if (distToTrack(x[2], y[2], null) < HEAD_R) {
            crash(5);
        } else if (state == 3 || upsideDown()) {
            crash(3);
        } else if (x[0] >= track.EndX && touch[0]) {
            goalScored = touch[1];
            state = goalScored ? 1 : 2;
        }
        return state;
    }

    /** The head is below the line through the wheels: the bike's up points down. */
    private boolean upsideDown() {
        float ax = x[1] - x[0], ay = y[1] - y[0];
        // The cross product gives the head's side of the wheels' axis. Multiplying by ax turns
        // that into above or below, whichever way the wheels point. With ax = 0 (wheels stacked)
        // it is never true.
        return ax * (ax * (y[2] - y[0]) - ay * (x[2] - x[0])) < 0;
    }

    private void crash(int s) {
        if (state != 3 && level != null)
            level.onCrash();
        state = s;
    }

    private void step() {
        float cx = (x[0] + x[1] + x[2]) / 3, cy = (y[0] + y[1] + y[2]) / 3;
        // spin rate of the wheels' axis since the last step, counter-clockwise positive
        float ax = x[1] - x[0], ay = y[1] - y[0], bx = px[1] - px[0], by = py[1] - py[0];
        // Cross product of the old and new axis over its squared length is about the turned angle,
        // and over DT a rate. A turn of 0.04 rad in one step is 2 rad/s, MAX_SPIN.
        float spin = (bx * ay - by * ax) / (rest[0] * rest[0] * DT);
        float lean = 0;
        if (leanBack && spin < MAX_SPIN)
            lean = LEAN;
        // With both lean keys down, forward wins.
        if (leanForward && spin > -MAX_SPIN)
            lean = -LEAN;
        for (int i = 0; i < 3; i++) {
            // At most MAX_STEP = 7 units per step, 350 units/s, on each axis.
            float vx = clamp(x[i] - px[i]), vy = clamp(y[i] - py[i]);
            px[i] = x[i];
            py[i] = y[i];
            // the lean turns the bike about its centre: no push on the whole
            x[i] += vx - lean * (py[i] - cy) * DT * DT;
            y[i] += vy + lean * (px[i] - cx) * DT * DT - GRAVITY * DT * DT;
        }
        // touch[0] and nx[0] are still those of the step before; they are cleared below.
        if (throttle && touch[0]) {
            // along the ground, towards the front wheel
            float tx = ny[0], ty = -nx[0];
            if (tx * ax + ty * ay < 0) {
                tx = -tx;
                ty = -ty;
            }
            // Pushes only while the speed along the ground is under 200 * 0.02 = 4 units per step.
            if ((x[0] - px[0]) * tx + (y[0] - py[0]) * ty < MAX_SPEED * DT) {
                // 800 * 0.0004 = 0.32 units per step.
                x[0] += tx * THROTTLE * DT * DT;
                y[0] += ty * THROTTLE * DT * DT;
            }
        }
        touch[0] = touch[1] = false;
        // Four passes, ending with the collisions, so the wheels finish outside the ground even
        // where a constraint pulled them in.
        for (int k = 0; k < 4; k++) {
            constrain(0, 1, rest[0]);
            constrain(1, 2, rest[1]);
            constrain(2, 0, rest[2]);
            collide(0);
            collide(1);
        }
        // friction once a step: no speed into the ground, the brake holds the wheels
        for (int i = 0; i < 2; i++) {
            if (!touch[i])
                continue;
            float vx = x[i] - px[i], vy = y[i] - py[i];
            // Only the speed away from the ground is kept along the normal; speed into it is
            // dropped.
            float vn = Math.max(0, vx * nx[i] + vy * ny[i]);
            // Per step along the ground: 0.998 rolling (about 0.905 after a second), 0.85 braking
            // (about 0.44 after five steps).
            float keep = brake ? 0.85f : 0.998f;
            px[i] = x[i] - (vx - (vx * nx[i] + vy * ny[i]) * nx[i]) * keep - vn * nx[i];
            py[i] = y[i] - (vy - (vx * nx[i] + vy * ny[i]) * ny[i]) * keep - vn * ny[i];
        }
    }

    private static float clamp(float v) {
        return Math.max(-MAX_STEP, Math.min(MAX_STEP, v));
    }

    private void constrain(int i, int j, float len) {
        float dx = x[j] - x[i], dy = y[j] - y[i];
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Coinciding points give no direction; this also avoids dividing by zero.
        if (d == 0)
            return;
        // Each end moves half the error: d = 34, len = 32 moves each end 1 unit towards the other.
        float f = (d - len) / d / 2;
        x[i] += dx * f;
        y[i] += dy * f;
        x[j] -= dx * f;
        y[j] -= dy * f;
    }

    /** Pushes wheel i out of the track along the normal; within a unit of it, it touches. */
    private void collide(int i) {
        float[] n = normal;
        float d = distToTrack(x[i], y[i], n);
        // Beyond WHEEL_R + 1 = 10 units: no contact. Between 9 and 10 it touches without a push,
        // so contact lasts from step to step.
        if (d >= WHEEL_R + 1)
            return;
        if (d < WHEEL_R) {
            x[i] += n[0] * (WHEEL_R - d);
            y[i] += n[1] * (WHEEL_R - d);
        }
        touch[i] = true;
        nx[i] = n[0];
        ny[i] = n[1];
    }

    /**
     * Distance from a point to the track's polyline; n, when given, gets the unit normal from the
     * nearest point towards the given one.
     */
    private float distToTrack(float qx, float qy, float[] n) {
        // With fewer than two points no segment is tried: the distance is Float.MAX_VALUE and n is
        // left as it was.
        POINT2[] p = track.pPoints;
        float best = Float.MAX_VALUE;
        for (int k = 0; k + 1 < track.nPoints; k++) {
            float sx = p[k + 1].x - p[k].x, sy = p[k + 1].y - p[k].y;
            float len2 = sx * sx + sy * sy;
            float t = len2 == 0 ? 0 : ((qx - p[k].x) * sx + (qy - p[k].y) * sy) / len2;
            // Held to the segment, so the nearest point may be an end.
            t = Math.max(0, Math.min(1, t));
            float dx = qx - (p[k].x + t * sx), dy = qy - (p[k].y + t * sy);
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d < best) {
                best = d;
                if (n != null) {
                    // a point right on the line is pushed up from the segment
                    n[0] = d > 0 ? dx / d : -sy / (float) Math.sqrt(len2);
                    n[1] = d > 0 ? dy / d : sx / (float) Math.sqrt(len2);
                }
            }
        }
        return best;
    }

    /** Takes the positions the canvas draws, so a frame never shows a half-stepped bike. */
    public void updateFrame() {
        // A new array each call, so the canvas, holding the old one, draws a whole frame.
        float[] f = new float[6];
        for (int i = 0; i < 3; i++) {
            f[2 * i] = x[i];
            f[2 * i + 1] = y[i];
        }
        frameTrack = track;
        frame = f;
    }
}
