/**
 * The run: the current track (a flat index over the leagues' tracks), score, lives, the time of the
 * last finished track, and the tracks opened so far. Kept in memory only.
 */
public class Level {
    static final int LIVES = 3;

    private Micro micro;
    private int index, score, lives = LIVES;
    private long time;
    /** The last track that may be chosen in the menu. */
    int opened;
    private boolean finished;
    /** The menu opened and the attempt on the track has not yet been ended for it. */
    private boolean pausePending;

    public Level(Micro micro) {
        this.micro = micro;
        // Registers with the game so its crashes reach onCrash; micro.game must exist before this.
        micro.game.level = this;
    }

    /** Loading steps: 1 the tracks (those of the editor, or loaded as it loads them), 2 the icons. */
    public void setStage(int stage) {
        switch (stage) {
            case 1:
                // Tracks are loaded only when league 0 has none yet.
                if (micro.mRemix.pLeague[0] == null)
                    micro.mRemix.LoadFile(false);
                micro.game.setTracks(micro.mRemix.pLeague);
                break;
            case 2:
                micro.icons = new Icons();
                break;
            default:
                break;
        }
    }

    /**
     * 0 the run starts (the status shows), 1 the menu shows (its first call ends the attempt: the
     * bike goes back to the start and the time stays 0), 2 the track was finished in the time of
     * setTime (score, next track).
     */
    public void setPhase(int phase) {
        if (phase == 0) {
            finished = true;
        } else if (phase == 1) {
            // Only the first menu call after onPause ends the attempt; onResume before it cancels
            // that.
            if (pausePending) {
                pausePending = false;
                finished = true;
            }
        } else if (phase == 2) {
            // time is in hundredths: finishing in 25.00 s (2500) scores (6000 - 2500) / 10 = 350.
            // 60 s or more scores 0.
            score += Math.max(0, 6000 - (int) time) / 10;
            index++;
            // opened never goes down.
            opened = Math.max(opened, index);
            finished = true;
        }
    }

    /** True once after a phase that needs a restart. */
    public boolean isFinished() {
        // Read and cleared, so each restart is reported once.
        boolean f = finished;
        finished = false;
        return f;
    }

    /** A crash costs a life; with none left the run starts again from the first track. */
    void onCrash() {
        lives--;
        // Opened tracks are kept when the lives run out.
        if (lives == 0) {
            lives = LIVES;
            score = 0;
            index = 0;
        }
    }

    public void onPause() {
        pausePending = true;
    }

    public void onResume() {
        pausePending = false;
    }

    /** Progress is kept in memory only: nothing to release. */
    public void dispose() {
    }

    public int getScore() {
        return score;
    }

    public int getLives() {
        return lives;
    }

    public int getIndex() {
        return index;
    }

    /** The track the game loaded, or the one chosen in the menu. */
    public void syncIndex(int i) {
        index = i;
    }

    /** The time of the finished track, in hundredths of a second. */
    public void setTime(long time) {
        this.time = time;
    }
}
