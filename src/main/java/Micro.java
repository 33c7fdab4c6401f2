/*
 * Runs a MIDlet game: startApp starts one thread, and its run method first loads the game in ten
 * steps behind a three-phase splash on the Layout canvas, then loops until running is cleared.
 * Each frame checks the game state physicsLoops times, and that state drives the crash, restart
 * and timing logic. The game is then updated and the thread waits so that a frame lasts at least
 * frameDelay ms. Two MIDI players, one for play and one for the menu, are swapped by
 * switchGameToMenu and switchMenuToGame, which also set inMenu and pause or resume the level.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Micro
extends MIDlet implements Runnable {
    /**
     * Created in the constructor and handed the display in startApp; its bPlay flag decides
     * whether run does anything at all.
     */
    public Remix mRemix;

    public Layout gameCanvas;
    public Texts texts;
    /** Game instance */
    public Game game;
    /** Level instance */
    public Level level;
    /** The menu's icons, loaded in a level loading step */
    public Icons icons;
    /** Thread running the main loop */
    private Thread gameThread;
    /** Game loop control flag */
    public static boolean running = false;
    /** Game pause flag */
    public static boolean paused = true;
    /** Game quit flag */
    public boolean quitting;

    /**
     * How many times the inner loop of run and runGoalScreen checks the game state per frame; it
     * starts at 2 and only setPhysicsLoops changes it.
     */
    public int physicsLoops;

    /** Game time trackers*/
    public long startTime,gameTime,restartDeadline;

    /** Minimum duration of a single frame in milliseconds */
    public static final int frameDelay = 30;
    /** Set while the menu is shown */
    public static boolean inMenu;

    public boolean initialized;
    /**
     * Counts finished loading steps from 0 up to INIT_STEPS; it is static, so it belongs to the
     * class rather than to one instance.
     */
    public static int initStep=0;
    public static final int INIT_STEPS=10;

    /**
     * Shared by every readByte call, so each call overwrites the byte the previous call returned.
     */
    private static byte[] singleByteBuffer = new byte[1];

    public Player gamePlayer;
    private InputStream gameMusicStream;
    public Player menuPlayer;
    private InputStream menuMusicStream;
    public boolean clockRunning;
    public boolean menuMusicOn=true;
    public boolean gameMusicOn=true;

    public Micro() {
        // If the resource or the player cannot be created, gamePlayer stays null, and later calls
        // on it throw exceptions that the empty catch blocks absorb.
        try {
            gameMusicStream = this.getClass().getResourceAsStream("/music.mid");
            gamePlayer = Manager.createPlayer(gameMusicStream, "audio/midi");
        }
        catch (Exception e) {
        }
        try {
            menuMusicStream = this.getClass().getResourceAsStream("/music1.mid");
            menuPlayer = Manager.createPlayer(menuMusicStream, "audio/midi");
        }
        catch (Exception e) {
        }
        mRemix = new Remix();
        gameThread = null;
        quitting = false;
        physicsLoops = 2;
        startTime = 0; gameTime = 0; restartDeadline = 0;
        initialized=false;
        clockRunning = false;
    }

    public void switchGameToMenu(){
        try
        {
            gamePlayer.stop();
        }
        catch (Exception e)
        {}

        if(menuMusicOn){
            try
            {
                menuPlayer.start();
            }
            catch (Exception e)
            {}
            try
            {
                // A second start is tried only when the player ended up prefetched rather than
                // started after the first call.
                if ( menuPlayer.getState() == Player.PREFETCHED )
                {
                    menuPlayer.start();
                }
            }
            catch (Exception e)
            {}
        }
        else{
            try
            {
                // With menu music turned off, a menu player that is still playing is closed, not
                // just stopped.
                if ( menuPlayer.getState() == Player.STARTED )
                {
                    menuPlayer.close();
                }
            }
            catch (Exception e)
            {}
        }
        // The canvas and the level are touched only after the music calls, so a music failure
        // never keeps the switch from happening.
        gameCanvas.hideGame();
        inMenu=true;
        level.onPause();
    }

    public void switchMenuToGame(){
        try
        {
            menuPlayer.stop();
        }
        catch (Exception e)
        {}

        if(gameMusicOn){
            try
            {
                gamePlayer.start();
            }
            catch (Exception e)
            {}
            try
            {
                // Same retry as in switchGameToMenu, but for the game player.
                if ( gamePlayer.getState() == Player.PREFETCHED )
                {
                    gamePlayer.start();
                }
            }
            catch (Exception e)
            {}
            }
        else{
            try
            {
                if ( gamePlayer.getState() == Player.STARTED )
                {
                    gamePlayer.close();
                }
            }
            catch (Exception e)
            {}
        }

        // The level resumes before inMenu is cleared and the game is shown, which mirrors the
        // order in switchGameToMenu.
        level.onResume();
        inMenu=false;
        gameCanvas.showGame();
    }

    /**
     * Runs the next loading step and returns its duration in milliseconds, which init subtracts
     * from its pause budgets; once all ten steps are done, each call only sleeps about 100 ms.
     */
    private long runInitStep() {
        initStep++;

        gameCanvas.repaint();
        long stepStart = System.currentTimeMillis();

        switch(initStep) {
            case 1:
                texts = new Texts(Display.getDisplay(this));
                break;
            case 2:
                // Needs texts from step 1, so the order of the cases matters.
                game = new Game(texts);
                gameCanvas.setGame(game);
                break;
            case 3:
                level = new Level(this);
                level.setStage(1);
                break;
            case 4:
                level.setStage(2);
                break;
            case 5:
                level.setStage(3);
                break;
            case 6:
                level.setStage(4);
                break;
            case 7:
                level.setStage(5);
                break;
            case 8:
                level.setStage(6);
                break;
            case 9:
                level.setStage(7);
                break;
            case 10:
                gameCanvas.setLevel(level);
                gameCanvas.setOffset(-50,150);
                // Calls game.setMode, so it relies on game having been built in step 2.
                setMode(1);
                break;
            default:
                // all steps done: just idle
                initStep--;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
        }
        return System.currentTimeMillis()-stepStart;
    }

    /**
     * Shows the splash in three phases, each lasting at least 3000 ms of step time. For example,
     * if all ten steps finish in 800 ms during phase 1, the remaining 2200 ms are spent in idle
     * calls of about 100 ms each, so about 22 of them.
     */
    public void init(){
        Thread.yield();
        gameCanvas=new Layout(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.setFullScreenMode(true);

        gameCanvas.setPhase(1);

        long initialPause = 3000L;

        // Steps run even before the canvas is visible, so by the time phase 1 starts counting,
        // some loading may already be done.
        while (!gameCanvas.isShown()) {
          runInitStep();
        }

        while(initialPause>0){
            initialPause -= runInitStep();
        }

        gameCanvas.setPhase(2);
        initialPause = 3000L;
        while(initialPause>0){
            initialPause -= runInitStep();
        }
        // A pause budget can run out before all ten steps are done, so this finishes them before
        // the next phase.
        while(initStep<INIT_STEPS){
          runInitStep();
        }
        gameCanvas.setPhase(3);

        initialPause = 3000L;
        while(initialPause>0){
            initialPause -= runInitStep();
        }
        while(initStep<INIT_STEPS){
          runInitStep();
        }
        gameCanvas.setPhase(0);

        
   		initialized=true;
    }
    /** Returns byte array contents of a big file, or null when reading it fails */
    public byte[] readBigFile(String fileName, int length){
        InputStream inFile=null;
        byte[] byteArray = null;
        try{
            // Any IOException frees the array and returns null; if the stream ends early, the
            // bytes past the end stay zero.
            inFile = this.getClass().getResourceAsStream("/"+fileName);
            byteArray = new byte[length];
            // One read may return fewer bytes than asked for, so it reads on to length or the end.
            int done = 0, count;
            while (done < length && (count = inFile.read(byteArray,done,length-done)) > 0)
                done += count;
        }
        catch (IOException e) {
            byteArray = null;
        }
        finally {
            try {
                if (inFile != null)
                    inFile.close();
            }
            catch (IOException e) {
            }
        }
        return byteArray;
    }
    /**  Extract single byte from the input stream */
    public static byte readByte(InputStream in){
        try{
            in.read(singleByteBuffer,0,1);
        }
        catch (IOException e) {
        }
        return singleByteBuffer[0];
    }
    /** Get InputStream from resources. ResourceName can be the full path or only the simple name. */
    public static InputStream openResource(String resourceName){
        InputStream stream=null;
        // Adds the leading slash when it is missing, so "a.bin" and "/a.bin" look up the same
        // resource.
        if(resourceName.charAt(0)!='/')
            stream = resourceName.getClass().getResourceAsStream("/"+resourceName);
        else
            stream = resourceName.getClass().getResourceAsStream(resourceName);
        return stream;
    }

    /**
     * Clears all three timers, restartDeadline included. Only a new game shows the score and lives
     * for 3000 ms.
     */
    public void restart(boolean newGame){
        // Also resets the game through game.reset(true), whatever the value of newGame.
        game.reset(true);
        startTime=0; gameTime=0; restartDeadline=0;
        if(newGame)
            gameCanvas.showMessage(texts.formatStatus(level.getScore(), level.getLives()),3000);
		gameCanvas.refreshScreen();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        quitting = true;
        if(level != null)
            level.dispose();
        notifyDestroyed();
    }
    protected void startApp() {
        // Called again after each pause, which only resets the flags; the thread is created only
        // the first time, while gameThread is still null.
        running = true;
        paused = false;
        if (gameThread == null) {
            mRemix.Edit(this,Display.getDisplay(this));
            gameThread = new Thread(this);
            gameThread.start();
        }

    }
    protected void pauseApp() {
        paused = true;
        // Pausing leaves the game through the menu switch, so the game music stops. Before the game
        // has loaded there is no menu to go to.
        if(!inMenu && initialized)
            switchGameToMenu();
        System.gc();
    }

    public void run() {
        // If Remix did not set bPlay, the thread ends at once and nothing is loaded.
        if(!mRemix.bPlay)
            return;
        if(!initialized)
            init();

        gameCanvas.setCommandListener(gameCanvas);
        long lastFrame = 0L;
        // Runs before the loop so that the timers start from zero and no restart deadline is
        // pending.
        restart(false);
        level.setPhase(0);
		
		if(level.isFinished())
			restart(true);

        while(running) {

            // When the game and the level disagree on the index, the canvas maps the level's
            // index, and both are set to the result.
            if(game.getIndex() != level.getIndex()){
                int index = gameCanvas.getIndexFor(level.getIndex());
                game.setIndex(index);
                level.syncIndex(index);
            }

            if(inMenu)
            {
                level.setPhase(1);
                if(level.isFinished())
                    restart(true);
            }

            // Each pass checks the state once; with physicsLoops at 2, every state effect below
            // happens up to twice per frame.
            int physicsCycle = physicsLoops;
            while(physicsCycle>0) {
                // clockRunning comes from the previous iteration, which set it when the state was
                // not 4. For example, five flagged iterations add 100 to gameTime.
                if(clockRunning)
                {
                    gameTime +=20;
                }

                if(startTime==0)
                    startTime=System.currentTimeMillis();

                int gameState;

                // A zero restartDeadline means no restart is pending, so state 3 sets the deadline
                // only once, 3000 ms ahead; restart sets it back to zero.
                if((gameState=game.getState())==3 && restartDeadline==0) {
                    restartDeadline=System.currentTimeMillis()+3000;

                    gameCanvas.showMessage("Мой байк!",3000);
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                }
                if(restartDeadline!=0 && restartDeadline < System.currentTimeMillis()) {
                    restart(true);
                }

                // Waits at most 1000 ms, and less when a pending restart is due sooner. For
                // example, a deadline 400 ms away gives a 400 ms sleep, and a deadline already
                // passed gives a negative delay, so there is no sleep.
                if(gameState==5) {
                    gameCanvas.showMessage("Разбился!",3000);
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                    try {
                        long delay = 1000L;
                        if(restartDeadline>0)
                            delay = Math.min(restartDeadline-System.currentTimeMillis(),1000L);
                        if(delay>0)
                                Thread.sleep(delay);
                    } catch (InterruptedException e) {}
                    restart(true);
                    clockRunning = gameState!=4;
                    physicsCycle--;
                    continue;
                }

                // While the state is 4, both timers stay at zero and clockRunning turns false for
                // the next pass.
                if(gameState==4) {
                    startTime=0;
                    gameTime=0;
                    clockRunning = gameState!=4;
                    physicsCycle--;
                    continue;
                }

                if((gameState!=1) && (gameState!=2)) {
                    clockRunning = gameState!=4;
                    physicsCycle--;
                    continue;
                }


                // Together with the 20 that clockRunning adds, this makes state 2 net 10 per pass
                // instead of 20.
                if(gameState==2)
                    gameTime-=10;

                runGoalScreen();
                // The level gets tenths of gameTime; for example, a gameTime of 250 becomes 25.
                level.setTime(gameTime/10);
                level.setPhase(2);
                if(level.isFinished())
                    restart(true);
                if(!running)
                    break;
                clockRunning = gameState!=4;
                physicsCycle--;
            }

            if(!running)
                break;

            try {

                game.updateFrame();

                long frameEnd = System.currentTimeMillis();
                // Pads the frame to 30 ms; for example, 12 ms since the last frame gives an 18 ms
                // wait. The first frame starts with lastFrame at 0, so it never waits.
                if(frameEnd-lastFrame < frameDelay) {
                    try {
                        synchronized(this) {
                            // Clamped to at least 1, because wait(0) would block until notified
                            // instead of returning.
                            wait(Math.max(frameDelay-(frameEnd-lastFrame),1));
                        }
                    } catch(InterruptedException e) {}

                    lastFrame = System.currentTimeMillis();
                } else
                    lastFrame = frameEnd;

                gameCanvas.repaint();
            } catch(Exception e) {
            }

        }

        // Reached only after running turns false, and it then ends the MIDlet.
        destroyApp(true);
    }

    /**
     * Shows one of two messages, chosen by game.goalScored, and keeps updating and painting frames
     * for up to 1000 ms. It returns early when the menu opens or the game state becomes 5.
     */
    public void runGoalScreen() {
        long lastFrame = 0L;
        if(!game.goalScored){
            gameCanvas.showMessage("На козла!",1000);
        }
        else{
            gameCanvas.showMessage("Закончил",1000);
        }
        long deadline=System.currentTimeMillis()+1000L;

        while(deadline>System.currentTimeMillis()){

            if(inMenu){
                gameCanvas.repaint();
                return;
            }

            int physicsCycle = physicsLoops;
            while(physicsCycle>0) {

                // On state 5 it sleeps out whatever remains of the 1000 ms before returning, so
                // run's own handling of state 5 starts only after that time.
                if(game.getState()==5) {
                    try {
                        long delay = deadline-System.currentTimeMillis();
                        if(delay>0)
                            Thread.sleep(delay);
                    } catch (InterruptedException e) {}
                    return;
                }
                physicsCycle--;
            }

            game.updateFrame();

            long frameEnd = System.currentTimeMillis();
            // Uses the same 30 ms frame pacing as the main loop, including the clamp to at least 1
            // ms.
            if(frameEnd-lastFrame < frameDelay) {
                try {
                    synchronized(this) {
                        wait(Math.max(frameDelay-(frameEnd-lastFrame),1));
                    }
                } catch(InterruptedException e) {}

                lastFrame = System.currentTimeMillis();
            } else
                lastFrame = frameEnd;

            gameCanvas.repaint();


        }
    }

    public void setPhysicsLoops(int i) {
        physicsLoops=i;
    }
    public void setMode(int i) {
        game.setMode(i);
    }
}
