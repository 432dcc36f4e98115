/*
 * Runs a bubble-shooting game as a MIDlet. The constructor starts a thread whose MainLoop loads
 * assets and then loops until ExitApp. Each pass dispatches on the form string to that screen's
 * key handler and board update, while drawForm paints the matching overlay. The board is
 * matrix[column][row] with matrixMaxY + 1 rows, and odd rows are shifted half a ball unless
 * startOffset flips the parity. A shot goes from controllaTasti or checkAutoLaunch (launching) to
 * drawPlayer, which sets shotBall.moving, then to checkCollision, which snaps the ball into the
 * grid, flood-fills its colour and marks cut-off balls for drawMatrixBall to animate.
 */
package dravevia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Aimer;
import unnamed.Bubble;
import unnamed.GameCanvas;
import unnamed.SoundManager;

/**
 * Classe principale del gioco: inizializza la matrice delle bolle, la disegna
 * e gestisce menu, livelli e animazioni.
 */
public class MainPRG extends MIDlet implements Runnable {

    public static final boolean DEBUG = true;
    public Display display;
    // Definisce informazioni generali sullo schermo del gioco
    public int bordoX = 20; // dalla parte sinistra dello schermo
    public int bordoY = 16; // dalla parte alta dello schermo
    /**
     * Right edge for the shot's bounce test in drawGunBall; calcolaMatrixMax sets it to the end of
     * the last column plus half a ball.
     */
    public int fondoX;
    /**
     * Top of the cannon base; the shot rests at fondoY + baseHeight and the score plates hang
     * below that line.
     */
    public int fondoY;
    public int ptPallinaVolante = 20; // punti per ogni pallina caduta
    public int ptPallinaEsplosa = 10; // punti per ogni pallina esplosa
    /**
     * Number of columns; it is 0 until GameInit calls calcolaMatrixMax, which fixes it at 8.
     */
    public int matrixMaxX = 0;
    /**
     * Index of the last row, not a count: matrix has matrixMaxY + 1 rows, and a settled ball in
     * row matrixMaxY ends the game in checkGameOver.
     */
    public int matrixMaxY = 0;

    /**
     * Set by controllaAskExit; MainLoop tests it once per pass and then releases the sounds and
     * calls destroyApp.
     */
    public boolean ExitApp = false;

    // Canvas, immagini, record store e tasti
    public GameCanvas Cx;

    /**
     * Work list of (column, row) pairs for the colour group being flood-filled; checkType appends
     * at index cArray, and checkCollision keeps scanning it while it grows, so it works as a
     * queue.
     */
    public int[][] arrayDestroy;
    /**
     * Pairs consumed by destroyBall, which marks each listed cell as falling; cArrayVoid is the
     * number of valid entries.
     */
    public int[][] arrayVoid;
    /**
     * Flat level map in row-major order with one digit per cell, so cell (i, j) sits at index j *
     * matrixMaxX + i.
     */
    public int[] arrayLivello;
    public int cArray = 0;
    public int cArrayVoid = 0;
    public boolean ballAppend = false;
    /**
     * Frame counter of the explosion; drawMatrixBall empties the marked cells once it reaches 10.
     */
    public int animDestroy = 0;
    /**
     * Vertical pixel offset of falling balls, raised by 4 per frame; at 100 (after 25 frames) the
     * falling cells are emptied.
     */
    public int animVoid = 0;
    public int typeDestroy; // tipo della pallina da far esplodere
    public int livello = 1;
    /**
     * Shots since the last added row; reaching maxTiri in checkCollision pushes a new row and
     * resets it, and the value maxTiri - 1 makes the board shake.
     */
    public int tiri = 0;
    public int maxTiri = 8;
    // spostamento verticale animato della voce di menu selezionata
    public int offAltezza = 0;
    public int score = 0;
    /**
     * Counted once per checkAutoLaunch call, that is once per game frame after the level message;
     * checkCollision resets it when a shot lands.
     */
    public int secAutoLaunch = 0; // contatore per il lancio automatico
    /**
     * Flips which row parity carries the half-ball shift; checkCollision toggles it each time
     * addLine pushes the board down, so the shifted rows keep their screen positions.
     */
    public boolean startOffset = false;
    /**
     * When true, drawPlayer traces the predicted path of the shot with drawTrack.
     */
    public boolean aiuto = false;
    public boolean gameover = false;
    public boolean finish = false;
    public boolean askExit = false;
    public int door = 0;
    public String strSound = "";
    // normal, puzzle
    public String modalità = "normal";
    // loading, menu, menumode, askcontinue, game, pause
    public String form = "menu";
    /**
     * Selected item; its range depends on form: 1-6 in the main menu (1-5 when registered), 1-3 in
     * menumode, and 1-2 in the two-option dialogs.
     */
    public int menu = 1; // indice di menu
    /**
     * Horizontal jitter of ±1 pixel applied to balls, studs and legs while updateVibra shakes the
     * board.
     */
    public int animVibra = 0;
    /**
     * Horizontal progress of the Game Over words in pixels, +5 per frame; the option box appears
     * once it passes the screen width plus half of both word widths.
     */
    public int animGameOver = 0;
    public int animBallGameOver = 0;
    /**
     * Progress of drawMessage from 0 to 100 in steps of 2; any value of 100 or more means the
     * message is done, so the initial 200 makes the first message check pass at once.
     */
    public int animCompleted = 200;
    /**
     * True while an explosion animates; drawMatrixBall sets it again whenever it finds a marked
     * cell.
     */
    public boolean destroying = false;
    /**
     * True while balls fall; drawMatrixBall clears it when animVoid reaches 100.
     */
    public boolean voiding = false;
    /**
     * Board cells indexed [column][row]; entries stay null between GameInit and the first
     * caricaLivello, so no board method may run before a level is loaded.
     */
    public Bubble[][] matrix;
    public Aimer aimer;
    public Bubble shotBall;
    public Bubble nextBall;
    public SoundManager soundPlayer;
    public Thread gameThread = null;
    public boolean started = false;
    /**
     * Set at the end of start-up; pauseApp ignores pause requests until then.
     */
    public boolean soundReady = false;
    public int screenSize;        // 0=piccolo, 1=medio, 2=grande, 3=molto grande
    public int ballSize;          // pixel
    public int rowHeight;         // pixel di riga
    // percentuale di caricamento
    public int loadingPercent;
    /**
     * Form saved by initLoadingPercent and restored by fillLoadingPercent; a second init before
     * the fill would overwrite it with "loading".
     */
    public String previousForm; // form precedente al caricamento
    /**
     * Shared palette buffer that each loadPalette call overwrites, so every loadBobEncoded must
     * come right after the loadPalette it needs.
     */
    public byte[] palette = new byte[768];
    /**
     * Height of one of the three leg frames stacked vertically in the legs image.
     */
    public int legsHeight;         // altezza di un frame delle gambe
    public int baseWidth;          // larghezza di un frame della base
    public int baseHeight;         // altezza di un frame della base
    /**
     * Column of the base sprite sheet, 0-2; drawPlayer advances it during a launch and releases
     * the ball when it wraps.
     */
    public int animFrame = 0;      // frame corrente della base
    public int baseDivisor = 5;    // righe di frame nell'immagine della base
    public int baseColumns = 3;    // colonne di frame nell'immagine della base
    public boolean launching = false; // animazione di lancio in corso
    /**
     * Time of the last base frame change during a launch, compared against the per-scenery delay
     * in drawPlayer.
     */
    public long launchTime = 300L;
    // Orbita delle palline del menu
    public int ballCount;
    /**
     * Rotation of the whole ring in degrees, +5 per frame in drawOrbit.
     */
    public int orbitAngle;
    /**
     * Angle between neighbouring balls, 360 / ballCount, which is 72 for 5 balls.
     */
    public int orbitStep;
    /**
     * Ring radius in pixels; it starts at half the smaller of centerX and centerY and shrinks to 0
     * and back during phases 1, 2, 4 and 5.
     */
    public int orbitRadius;
    public int[] ballX;
    public int[] ballY;
    /**
     * Step of the orbit animation, 0-7, advanced by the switch at the end of drawOrbit.
     */
    public int orbitPhase;
    /**
     * Start time of a timed orbit phase; phases 6 and 7 last 5 seconds each.
     */
    public long phaseTime;
    /**
     * Set once the menu images are loaded; drawOrbit, drawMenu and drawMenuMode draw nothing
     * before that.
     */
    public boolean assetsLoaded = false;
    /**
     * Index of the loaded background; like the three indices below, its loader returns early for
     * the same index, and -1 forces the next call to reload.
     */
    public int backgroundIndex = -1;             // sfondo caricato
    public int baseIndex = -1;                   // base caricata
    public int ballSetIndex = -1;                // set di palline caricato
    public int themeIndex = -1;                  // musica caricata
    // posizioni delle cifre 0-9 nell'immagine del font numerico
    public int[] digitOffsets = {0, 16, 29, 41, 54, 67, 80, 93, 104, 117, 129};
    /**
     * Horizontal advance per digit in drawText, which adds one more pixel of spacing.
     */
    public int digitWidth = 12;
    // -1: nessuna riga di chiodi spostata
    public int shiftRow = -1;
    /**
     * Set when the board must be repainted; drawBackground does nothing while it is false and
     * drawMatrixBall skips drawing cells.
     */
    public boolean needsRedraw = false;
    /**
     * Requests one repaint of the menu background; drawMenuBackground clears it after drawing.
     */
    public boolean menuDirty = false;
    // ritardi dell'animazione della base per ogni sfondo
    public int[] frameDelays = {100, 100, 100, 150, 100, 100};
    /**
     * Which shake frame, 0-3, exploding balls show; it rises every second explosion frame.
     */
    public int shakeLevel = 0;
    /**
     * Top of the legs sprite; -100 keeps it off screen until drawMatrixBall places it on the
     * shifted stud row.
     */
    public int legsY = -100;
    /**
     * Leg frame 0-2, advanced every 300 ms by drawLegs.
     */
    public int animStep;                          // frame delle gambe
    public long lastFrameTime;
    /**
     * Offset 0-7 added to the aim dots' distance, so the dots crawl outward and jump back.
     */
    public int gunSpin = 0; // scorrimento dei puntini di mira
    public long spinTime;
    /**
     * Set around Cx.transition calls so the sprite painters return early during fades.
     */
    public boolean skipDraw = false;
    /**
     * Level seen on the previous pass; in normal mode MainLoop compares it with livello to notice
     * a level-up from checkLevel.
     */
    public int previousLevel = livello;
    /**
     * Result of the last drawMessage call; game input waits until it is true.
     */
    public boolean messageDone = false;
    /**
     * Set by pauseApp and cleared by startApp and enterPauseResume; MainLoop turns it into the
     * pause screen during play or into a sound release in the menus.
     */
    public boolean paused = false;

    /**
     * Builds the display, canvas and sound player and starts the game thread at once, so MainLoop
     * runs alongside the MIDlet lifecycle calls; MainLoop begins with about a second of sleeps
     * before it touches the screen.
     */
    public MainPRG() {
        System.out.println(".....MainPRG");

        display = Display.getDisplay(this);
        Cx = new GameCanvas(this);
        soundPlayer = new SoundManager(Cx);

        Cx.setBufferSize(500, 500);

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Body of gameThread: switches the canvas to full screen and runs the whole game until exit.
     */
    public void run() {
        Cx.setFullScreenMode(true);
        MainLoop();
    }

    /**
     * Shows the canvas each time the MIDlet starts or resumes; any exception from setCurrent is
     * swallowed.
     */
    public void startApp() {
        System.out.println(".....startApp");

        try {
            display.setCurrent(Cx);
        } catch (Exception e) {
        }

        // la prima chiamata segna solo l'avvio, le successive escono dalla pausa
        if (!started) {
            started = true;
            return;
        }
        // Clearing paused lets MainLoop leave its sound-release wait in the menu forms.
        paused = false;
    }

    /**
     * carica record di settaggi basici
     */
    public void caricaSettaggi() {
        // Reads record 1 of the Settings store: "0" turns sound off and any other text turns it
        // on, and an empty store counts as "1". countRecords is given Cx.store, the store just
        // opened.
        Cx.createStore("Settings");
        String st;
        if (GameCanvas.countRecords(Cx.store) == 0) {
            // suono attivo di default
            st = "1";
        } else {
            st = Cx.getRecord(1);
        }
        System.out.println("Caricato: " + st);
        if (st.compareTo("0") == 0) {
            Cx.soundOn = false;
        } else {
            Cx.soundOn = true;
        }
        Cx.closeStore();
    }

    /**
     * Recreates the bubblematch store so it holds exactly two records, level then score, which
     * loadMatch reads back as records 1 and 2.
     */
    public void saveMatch() {
        Cx.deleteStore("bubblematch");
        Cx.createStore("bubblematch");
        Cx.addRecord("" + livello);
        Cx.addRecord("" + score);
        Cx.closeStore();
    }

    /**
     * Reads level and score from records 1 and 2; Integer.parseInt throws NumberFormatException if
     * a record is not a decimal integer. handleContinueMenu calls it only after
     * controllaTastiMenuMode has found the store.
     */
    public void loadMatch() {
        Cx.createStore("bubblematch");
        livello = Integer.parseInt(Cx.getRecord(1));
        score = Integer.parseInt(Cx.getRecord(2));
        Cx.closeStore();
    }

    /**
     * salvo settaggi basici
     */
    public void salvaSettaggi() {
        // Keeps the Settings store at a single record: it adds "1" or "0" when the store is empty
        // and overwrites record 1 otherwise, matching what caricaSettaggi reads.
        Cx.createStore("Settings");
        if (Cx.soundOn) {
            if (GameCanvas.countRecords(Cx.store) == 0) {
                Cx.addRecord("1");
            } else {
                Cx.setRecord("1", 1);
            }
        } else if (GameCanvas.countRecords(Cx.store) == 0) {
            Cx.addRecord("0");
        } else {
            Cx.setRecord("0", 1);
        }
        Cx.closeStore();
    }

    /**
     * avvia musica di menu
     */
    public final void startMenuMusic() {
        // Channel 0 holds the menu theme; play is skipped when sound is off or the track is
        // already playing, so MainLoop can call this every frame without restarting it.
        if (!Cx.soundOn) {
            return;
        }
        if (!soundPlayer.isPlaying(0)) {
            soundPlayer.play(0, soundPlayer.volume, 1);
        }
    }

    /**
     * stoppa musica del menu
     */
    public final void stopMenuMusic() {
        // Stops channel 0 only while it plays, whatever the sound setting.
        if (soundPlayer.isPlaying(0)) {
            soundPlayer.stop(0);
        }
    }

    /**
     * avvia musica in gioco
     */
    public final void startGameMusic() {
        // Channel 6 holds the scenery theme loaded by loadTheme; MainLoop calls this every game
        // frame, and the isPlaying check keeps the track from restarting.
        if (!Cx.soundOn) {
            return;
        }
        if (!soundPlayer.isPlaying(6)) {
            soundPlayer.play(6, soundPlayer.volume, 1);
        }
    }

    /**
     * stoppa musica durante il gioco
     */
    public final void stopGameMusic() {
        // Counterpart of startGameMusic for channel 6; it stops the track regardless of the sound
        // setting.
        if (soundPlayer.isPlaying(6)) {
            soundPlayer.stop(6);
        }
    }

    /**
     * Classifica lo schermo in base al lato minore: <176, <240, <352, oltre
     */
    public final void updateScreenSize() {
        // Classifies by the smaller buffer side: a 240 x 320 buffer gives 240, fails the < 240
        // test and lands in class 2. GameInit reads the class for the aim length and newBall for
        // the shot speed.
        if (Math.min(Cx.bufferWidth, Cx.bufferHeight) < 176) {
            screenSize = 0;
        } else if (Math.min(Cx.bufferWidth, Cx.bufferHeight) < 240) {
            screenSize = 1;
        } else if (Math.min(Cx.bufferWidth, Cx.bufferHeight) < 352) {
            screenSize = 2;
        } else {
            screenSize = 3;
        }
    }

    /**
     * Ciclo principale dell'applicazione.
     */
    public void MainLoop() {
        // Start-up order matters: screen class before sizing, menu images before GameInit (which
        // borrows bob slots to measure images), settings before updateSound, and strSound captured
        // before updateSound rewrites label 2. Each loop pass then handles one form and ends with
        // sleepFrame and throttleFrame(40). The start-up itself begins with about a second of
        // yields and 100 ms sleeps.
        for (int z = 0; z < 10; z++) {
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }

        Cx.setBufferSize(500, 500);
        updateScreenSize();

        Cx.refreshFont();
        Cx.resetTimer();
        Cx.initTables();
        splashScreen();
        Cx.selectLanguage();

        Cx.drawing = true;
        Cx.clearBuffer();

        Cx.initProfile("028");

        Cx.unregistered = !Cx.hasRecords();
        Cx.unregistered = false;

        // Switches form to loading and remembers "menu" so fillLoadingPercent can return to it.
        initLoadingPercent(true);

        // Carico gli elementi del menu
        loadMenuImages();

        // Five menu balls, matching the fixed count drawOrbit iterates and the five slots 11-15
        // that canvasLoadTitle fills.
        initOrbit(5);

        assetsLoaded = true;

        // carico le cose principali del gioco
        GameInit();

        fillLoadingPercent(true);

        menuDirty = true;

        // Loads the sound setting before the sound label and the menu music depend on it.
        caricaSettaggi();

        // Keeps the bare label so that updateSound can append the on/off word to it.
        strSound = Cx.labels[2]; // stringa sonoro
        soundReady = true;

        updateSound();

        // The main menu starts with item 2 selected.
        menu = 2;

        while (!ExitApp) {
            Thread.yield();

            Cx.drawing = true;

            // form and modalità are compared with == against string literals, so they must only
            // ever be assigned those same literals; a built string with equal text would not
            // match.
            if (form == "askcontinue") {
                handleContinueMenu();
            } else if (form == "game") {
                if (!gameover) {
                    if (!finish) {
                        if (!askExit) {
                            // A pauseApp during play turns into the pause screen, which releases
                            // the sounds.
                            if (paused) {
                                enterPause();
                            }

                            startGameMusic();

                            // Moves the shot and resolves a landing before the frame is drawn, so
                            // drawMatrixBall shows the updated board.
                            checkCollision();

                            drawBackground();
                            drawMatrixBall();

                            // Input and the auto-launch countdown wait until the level message has
                            // finished animating.
                            if (modalità == "puzzle") {
                                if (messageDone) {
                                    controllaTasti();
                                    checkAutoLaunch(Cx.bufferGraphics);
                                }
                            } else if (messageDone) {
                                // checkLevel may have raised livello during the previous
                                // checkCollision; the scenery is reloaded only if the new level
                                // maps to a different one, e.g. going from level 2 to 3 moves from
                                // scenery 0 to 1.
                                if (livello != previousLevel) {
                                    previousLevel = livello;

                                    // ricarica la grafica se cambia lo scenario
                                    int scenery = levelScenery(livello);
                                    if (backgroundIndex != scenery) {
                                        // Two fades with sprite drawing suspended hide the asset
                                        // swap.
                                        skipDraw = true;
                                        Cx.transition(1, 255, 255, 255);
                                        Cx.transition(1, 0, 0, 0);
                                        skipDraw = false;
                                        // updateLevelScenery leaves form set to loading, so form
                                        // is set back to game right after.
                                        updateLevelScenery();
                                    }
                                    form = "game";
                                }
                                controllaTasti();
                                checkAutoLaunch(Cx.bufferGraphics);
                            }
                        } else {
                            // Exit confirmation during play: the board stays visible under
                            // drawAskExit while controllaTastiExit reads the keys.
                            drawBackground();
                            drawMatrixBall();
                            controllaTastiExit();
                        }
                    } else if (finish && modalità == "puzzle") {
                        // Puzzle level cleared: the completion message plays, then nextLevel loads
                        // the next map.
                        drawBackground();
                        drawMatrixBall();
                        // attende la fine del messaggio
                        if (messageDone) {
                            nextLevel();
                        }
                    }
                } else {
                    // Game over: the board stays drawn while controllaTastiGameOver handles the
                    // two-option menu.
                    drawBackground();
                    drawMatrixBall();
                    controllaTastiGameOver();
                }
            } else if (form == "pause") {
                // The pause screen keeps the board drawn behind drawPause.
                drawBackground();
                drawMatrixBall();
                controllaTastiPause();
            } else if (form == "menu") {
                // Set when the wait below has run, so the menu theme that releaseSounds dropped is
                // loaded again.
                boolean soundWasReleased = false;

                // finche' l'app e' in pausa rilascia tutti i suoni
                while (paused) {
                    // releaseSounds repeats until startApp, on the lifecycle thread, clears
                    // paused.
                    soundWasReleased = true;
                    releaseSounds();
                }

                if (soundWasReleased) {
                    loadMenuTheme();
                }

                // The menu volume is set on every pass before startMenuMusic.
                soundPlayer.volume = 50;

                startMenuMusic();
                drawMenuBackground();

                if (!askExit) {
                    controllaTastiMenu();
                } else {
                    controllaAskExit();
                }
            } else if (form == "menumode") {
                boolean soundWasReleased = false;

                while (paused) {
                    soundWasReleased = true;
                    releaseSounds();
                }

                if (soundWasReleased) {
                    loadMenuTheme();
                }

                soundPlayer.volume = 50;

                startMenuMusic();

                drawMenuBackground();
                controllaTastiMenuMode();
            }

            // Yellow for the unregistered notice drawn below.
            Cx.bufferGraphics.setColor(255, 255, 0);

            if (Cx.unregistered) {
                Cx.drawText(1, Cx.bufferWidth / 2, 2, Cx.labels[20], 0);
            }

            // Keeps the canvas drawing while exploding balls still shake.
            Cx.drawing |= shakeLevel > 0;
            Cx.sleepFrame();

            Cx.throttleFrame(40);
        }

        // After ExitApp the loop releases the players, fades to white and finishes through
        // destroyApp, which saves the settings.
        unloadSounds();

        skipDraw = true;
        Cx.transition(1, 255, 255, 255);
        skipDraw = false;

        destroyApp(false);
    }

    /**
     * Animazione delle gambe
     */
    public final void drawLegs(Graphics graphics) {
        // Draws one frame of the three-frame legs strip at legsY by clipping to legsHeight and
        // shifting the image up; with legsHeight 20 and animStep 2 the image is drawn at legsY -
        // 40, so its third band shows. Frames step every 300 ms. The clip spans the whole buffer
        // width on sponsor sceneries and only the board columns otherwise.
        if (skipDraw) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // ogni 300 msec le gambe passano al frame successivo (0,1,2)
        if (currentTime - lastFrameTime > 300L) {
            animStep = (animStep + 1) % 3;
            lastFrameTime = currentTime;
        }

        if (usesSponsorLayout()) {
            graphics.setClip(0, legsY, Cx.bufferWidth, legsHeight);
        } else {
            graphics.setClip(bordoX, legsY, matrixMaxX * ballSize, legsHeight);
        }

        Cx.drawBob(graphics, 19, Cx.centerX + animVibra, legsY - animStep * legsHeight, 2);

        graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
    }

    /**
     * Disegna la form corrente.
     */
    public final void drawForm(Graphics graphics) {
        // Paints the overlay for the current form; MainLoop draws the board itself into Cx's
        // buffer. During play drawMessage runs on each call, and the messageDone it leaves gates
        // game input, so this must run every frame for keys to be accepted.
        if (form == "loading") {
            drawLoading(graphics);
        } else if (form == "askcontinue") {
            drawAskContinue(graphics);
        } else if (form == "game") {
            drawLegs(graphics);

            if (gameover) {
                drawLegs(graphics);
                drawSprites(graphics);
                drawGameOver(graphics);
            } else if (!finish) {
                if (!askExit) {
                    drawSprites(graphics);

                    if (modalità == "puzzle") {
                        // Puzzle mode announces the level number; normal mode shows a fixed label.
                        drawMessage(graphics, Cx.labels[13] + " " + Integer.toString(livello));
                    } else {
                        drawMessage(graphics, Cx.labels[8]);
                    }
                } else {
                    drawSprites(graphics);
                    drawAskExit(graphics);
                }
            } else if (finish && modalità == "puzzle") {
                // Level 50 is the last puzzle level that nextLevel advances from, so it gets its
                // own final label.
                if (livello < 50) {
                    drawMessage(graphics, Cx.labels[15]);
                } else {
                    drawMessage(graphics, Cx.labels[21]);
                }
            }
        } else if (form == "pause") {
            drawSprites(graphics);
            drawPause(graphics);
        } else if (form == "menu") {
            drawOrbit(graphics);

            if (askExit) {
                drawAskExit(graphics);
            } else {
                drawMenu(graphics);
            }
        } else if (form == "menumode") {
            drawOrbit(graphics);
            drawMenuMode(graphics);
        }
    }

    /**
     * Disegna la pallina di tiro e il giocatore
     */
    public final void drawSprites(Graphics graphics) {
        // Sets the draw order of the cannon sprites: on scenery 0 the ball is drawn first with the
        // base over it, and on the other sceneries the ball is drawn on top.
        if (skipDraw) {
            return;
        }

        if (backgroundIndex == 0) {
            drawGunBall(graphics);
            drawPlayer(graphics);
        } else {
            drawPlayer(graphics);
            drawGunBall(graphics);
        }
    }

    /**
     * Calcolo delle misure della matrice in base allo schermo
     */
    public void calcolaMatrixMax(int h, int maxBase, int ballH, int blockH) {
        // matrice fissa di 8 x 11
        matrixMaxX = 8;
        // The grid is 8 columns by matrixMaxY + 1 = 12 rows. Example: centerX 120 and ballH 20
        // give bordoX = 120 - 4 * 20 = 40; a background height of 300 and base height 40 give ppY
        // = 260 / 11 = 23, so rowHeight = min(20, 23) = 20, fondoX = 40 + 160 + 10 = 210 and
        // fondoY = bordoY + 260.
        matrixMaxY = 11;
        ballSize = ballH;
        bordoX = Cx.centerX - (matrixMaxX / 2 * ballSize);

        // The top stud strip shows only between 0 and half its height, so the board starts just
        // below it.
        bordoY = blockH >> 1;
        int ppY = (h - maxBase) / matrixMaxY;
        // Rows may be packed tighter than a ball so that 11 row pitches fit above the base, but
        // they are never taller than a ball.
        rowHeight = Math.min(ballSize, ppY);

        fondoX = bordoX + matrixMaxX * ballSize + (ballSize >> 1);
        fondoY = bordoY + h - maxBase;
    }

    // Disegna una barra di caricamento
    public void drawLoading(Graphics graphics) {
        // The bar starts at centerX - barWidth / 2 and its length is loadingPercent of barWidth:
        // with centerX 120 at 50 % it starts at 60 and is 60 long, 20 pixels below the loading
        // label.
        int barWidth = Cx.centerX;
        int x0 = Cx.centerX - (barWidth >> 1);
        int x1 = loadingPercent * barWidth / 100;
        graphics.setColor(255, 0, 0);
        graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
        GameCanvas.drawPrimitive(graphics, 2, x0, Cx.centerY + 20, x1, 6);
        graphics.setColor(255, 255, 255);
        Cx.drawTextTo(graphics, 1, Cx.centerX, Cx.centerY, Cx.labels[16], 0);
    }

    /**
     * Paints the sky gradient, saves the current form and switches to loading at 0 %. Each
     * increaseLoading then repaints at once through Cx.repaintFrame, so progress shows while the
     * loaders run on this thread. A call must be paired with fillLoadingPercent, which restores
     * the saved form.
     */
    public void initLoadingPercent(boolean loading) {
        drawSkyGradient();

        previousForm = form;
        form = "loading";
        loadingPercent = 0;

        Cx.repaintFrame();
    }

    /**
     * Jumps the bar to 100 %, repaints once and restores the form saved by initLoadingPercent.
     */
    public void fillLoadingPercent(boolean loading) {
        loadingPercent = 100;
        Cx.repaintFrame();

        // torna alla form precedente
        form = previousForm;
    }

    /**
     * Adds weight and repaints; the clamp holds the bar at 100 when a run's weights add up to
     * more, as in startGame, where general items and the four scenery loaders add up to 175.
     */
    public void increaseLoading(int weight, boolean loading) {
        loadingPercent = Math.min(100, loadingPercent + weight);
        Cx.repaintFrame();
    }

    /**
     * Sound on / off
     */
    public void updateSound() {
        // Rebuilds label 2 from strSound plus label 18 or 19; starting from strSound rather than
        // the current label keeps the suffixes from piling up.
        if (Cx.soundOn) {
            Cx.labels[2] = strSound + " " + Cx.labels[18]; // attivo
        } else {
            Cx.labels[2] = strSound + " " + Cx.labels[19]; // disattivo
        }
    }

    /**
     * Scarica le immagini delle palline (grandi e piccole)
     */
    public final void unloadBallImages() {
        // Drops the full-size colour images in slots 1-8 and their small counterparts in 11-18,
        // then requests garbage collection.
        for (int c = 1; c < 9; c++) {
            Cx.bobs[c] = null;
            Cx.bobs[c + 10] = null;
        }
        System.gc();
    }

    /**
     * Prepara le posizioni delle palline che orbitano nel menu
     */
    public final void initOrbit(int amount) {
        // Allocates positions for amount balls spaced 360 / amount degrees apart; the radius is
        // half of min(centerX, centerY), e.g. 60 with centerX 120 and centerY 160.
        ballCount = amount;
        ballX = new int[ballCount];
        ballY = new int[ballCount];
        orbitStep = 360 / ballCount;
        orbitAngle = 0;
        orbitRadius = Math.min(Cx.centerX, Cx.centerY) >> 1;
        orbitPhase = 0;
    }

    /**
     * disegna le palline che orbitano nel menu
     */
    public final void drawOrbit(Graphics graphics) {
        // Animates the five menu balls through eight phases: 0 and 3 spin the ring until the angle
        // reaches 180, 1 and 4 shrink the radius to 0, 2 and 5 grow it back, then 6 drifts the
        // balls vertically and 7 horizontally for 5 seconds each before returning to 0. Positions
        // scale sinTable and cosTable by the radius and shift right 7 bits, and each ball is
        // clipped to its own square.
        if (!assetsLoaded) {
            return;
        }

        int f = Cx.font.getHeight();
        // Starting at 0 in steps of 5, the angle hits exactly 180 after 36 frames, which the
        // 175-185 window of phases 0 and 3 catches; phase 3 needs one more full turn before it
        // matches again.
        orbitAngle = (orbitAngle + 5) % 360; // muove 5 gradi per volta

        for (int i = 0; i < 5; i++) {
            // The radius changes inside the per-ball loop, so it moves by 5 per frame and each
            // ball in a frame sees a slightly different radius.
            if (orbitPhase == 1 || orbitPhase == 4) {
                orbitRadius--;
            } else if (orbitPhase == 2 || orbitPhase == 5) {
                orbitRadius++;
            }

            // In the ring phases positions come from the angle; in phases 6 and 7 each ball moves
            // on from its last position instead.
            if (orbitPhase < 6) {
                int angolo = (orbitAngle + i * orbitStep) % 360;
                ballX[i] = Cx.centerX + (Cx.sinTable[angolo] * orbitRadius >> 7);
                ballY[i] = Cx.centerY + (Cx.cosTable[angolo] * orbitRadius >> 7) + f;
            } else if (orbitPhase == 6) {
                // dir is -1 for even balls and +1 for odd ones, so neighbours drift in opposite
                // directions; adding bufferHeight before % keeps the result non-negative when a
                // ball crosses the top edge.
                int dir = 2 * (i % 2) - 1;
                ballY[i] = (ballY[i] + 6 * dir + Cx.bufferHeight) % Cx.bufferHeight;
            } else if (orbitPhase == 7) {
                int dir = 2 * (i % 2) - 1;
                ballX[i] = (ballX[i] + 6 * dir + Cx.bufferWidth) % Cx.bufferWidth;
            }

            // Slots 11-15 hold the five menu ball images loaded by canvasLoadTitle.
            int r = Cx.bobHeight(11 + i) >> 1;
            int w = ballX[i] - r;
            int h = ballY[i] - r;
            graphics.setClip(w, h, 2 * r, 2 * r);
            Cx.drawBob(graphics, 11 + i, w, h, 0);
            graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
        }

        // passaggio tra le fasi dell'animazione
        switch (orbitPhase) {
            case 0:
            case 3:
                if (orbitAngle > 175 && orbitAngle < 185) {
                    orbitPhase++;
                }
                break;
            case 1:
            case 4:
                if (orbitRadius <= 0) {
                    orbitPhase++;
                }
                break;
            case 2:
            case 5:
                // A grow phase ends once the radius is back at its starting value and stamps
                // phaseTime, which phase 6 measures its 5 seconds from.
                if (orbitRadius >= Math.min(Cx.centerX, Cx.centerY) >> 1) {
                    orbitPhase++;
                    phaseTime = System.currentTimeMillis();
                }
                break;
            case 6:
                if (System.currentTimeMillis() - phaseTime > 5000L) {
                    orbitPhase = 7;
                    phaseTime = System.currentTimeMillis();
                }
                break;
            case 7:
                if (System.currentTimeMillis() - phaseTime > 5000L) {
                    orbitPhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Carica musica, titolo, logo e le palline del menu con le loro palette
     */
    public final void loadMenuImages() {
        // Loads the menu theme, then the title, logo and five menu balls, advancing the loading
        // bar by 10 for the theme and 40 for the images.
        loadMenuTheme();

        canvasLoadTitle();
    }

    /**
     * Fills slot 56 with the title, 57 with the logo and 11-15 with the menu balls; slots 11, 14
     * and 15 are recoloured with the palette loaded just before each, while 12 and 13 keep their
     * images' own colours.
     */
    private void canvasLoadTitle() {
        Cx.loadBob(56, "/title");
        Cx.loadPalette("/palette_0/pal_2.act", palette);
        Cx.loadBobEncoded(11, "/ball0", palette, 1);
        increaseLoading(10, true);

        Cx.loadBob(12, "/ball1");
        Cx.loadBob(13, "/ball2");
        increaseLoading(10, true);
        Cx.loadPalette("/palette_3/pal_3.act", palette);
        Cx.loadBobEncoded(14, "/ball3", palette, 1);
        Cx.loadPalette("/palette_4/pal_2.act", palette);
        Cx.loadBobEncoded(15, "/ball4", palette, 1);
        increaseLoading(10, true);

        Cx.loadBob(57, "/logo");
        increaseLoading(10, true);
    }

    /**
     * Frees the menu theme and slots 11-17 before a game loads; loadBallSet later refills 11-18
     * with the small ball images.
     */
    public final void unloadSmallBalls() {
        unloadMenuTheme();

        for (int s = 11; s <= 17; s++) {
            Cx.bobs[s] = null;
        }

        System.gc();
    }

    /**
     * Carica il set di palline grandi e piccole con tutte le palette
     */
    public final void loadBallSet(int index) {
        // Loads the ball set for index into slots 1-8 (full size) and 11-18 (small) unless that
        // set is already loaded. Slots 1 and 11 keep the image's own colours, and slots 2-8 and
        // 12-18 are the same images recoloured with pal_2 to pal_8, so a ball of type t is drawn
        // from slot t and its small version from slot t + 10. The bar advances by 70 in total.
        if (index == ballSetIndex) {
            return;
        }
        ballSetIndex = index;

        // The old images are dropped before the new set loads, so the two sets are not held at the
        // same time.
        unloadBallImages();
        Cx.loadBob(1, "/ball" + index);
        Cx.loadBob(11, "/smallball" + index);

        increaseLoading(10, true);

        Cx.loadPalette("/palette_" + index + "/pal_2.act", palette);
        Cx.loadBobEncoded(2, "/ball" + index, palette, 1);
        Cx.loadBobEncoded(12, "/smallball" + index, palette, 1);

        Cx.loadPalette("/palette_" + index + "/pal_3.act", palette);
        Cx.loadBobEncoded(3, "/ball" + index, palette, 1);
        Cx.loadBobEncoded(13, "/smallball" + index, palette, 1);

        increaseLoading(20, true);

        Cx.loadPalette("/palette_" + index + "/pal_4.act", palette);
        Cx.loadBobEncoded(4, "/ball" + index, palette, 1);
        Cx.loadBobEncoded(14, "/smallball" + index, palette, 1);
        Cx.loadPalette("/palette_" + index + "/pal_5.act", palette);
        Cx.loadBobEncoded(5, "/ball" + index, palette, 1);
        Cx.loadBobEncoded(15, "/smallball" + index, palette, 1);
        increaseLoading(20, true);

        Cx.loadPalette("/palette_" + index + "/pal_6.act", palette);
        Cx.loadBobEncoded(6, "/ball" + index, palette, 1);
        Cx.loadBobEncoded(16, "/smallball" + index, palette, 1);
        Cx.loadPalette("/palette_" + index + "/pal_7.act", palette);
        Cx.loadBobEncoded(7, "/ball" + index, palette, 1);
        Cx.loadBobEncoded(17, "/smallball" + index, palette, 1);
        increaseLoading(20, true);

        Cx.loadPalette("/palette_" + index + "/pal_8.act", palette);
        Cx.loadBobEncoded(8, "/ball" + index, palette, 1);
        Cx.loadBobEncoded(18, "/smallball" + index, palette, 1);
    }

    /**
     * Frees slots used only during play (studs, legs, the Game and Over words, level and score
     * plates, digit font) before the menu returns.
     */
    public final void unloadGameImages() {
        // chiodi
        Cx.bobs[9] = null;
        // gambe
        Cx.bobs[19] = null;
        Cx.bobs[30] = null;

        // scritte di Game e Over
        Cx.bobs[31] = null;
        Cx.bobs[32] = null;
        Cx.bobs[33] = null;

        // livello, punteggio e cifre
        Cx.bobs[97] = null;
        Cx.bobs[98] = null;
        Cx.bobs[99] = null;
    }

    // caricamento delle immagini e dei suoni comuni a tutti i livelli
    public void loadGeneralGameItems() {
        // Loads the scenery-independent game assets: the game-over sound on channel 3 and the
        // images for studs (9), legs (19), the Game and Over words (31, 32), digit font (99),
        // score and level plates (98, 97) and stadium (96), adding 5 % for each image. The old
        // player on channel 3 is dropped before reloading.
        soundPlayer.players[3] = null;
        soundPlayer.load(3, "/gameover", 1);
        updateSound();

        Cx.loadBob(9, "/block");
        increaseLoading(5, false);

        Cx.loadBob(19, "/legs");
        increaseLoading(5, false);
        // The legs image stacks three frames vertically, matching drawLegs' animStep 0-2.
        legsHeight = Cx.bobHeight(19) / 3;

        Cx.loadBob(31, "/game");
        increaseLoading(5, false);

        Cx.loadBob(32, "/over");
        increaseLoading(5, false);

        Cx.loadBob(99, "/font");
        increaseLoading(5, false);

        Cx.loadBob(98, "/score");
        increaseLoading(5, false);

        Cx.loadBob(97, "/levels");
        increaseLoading(5, false);

        Cx.loadBob(96, "/stadium");
        increaseLoading(5, false);
    }

    /**
     * Maps a scenery to its ball set: scenery 5 reuses set 3, and every other scenery uses its own
     * index.
     */
    public static int sceneryIndex(int i) {
        if (i == 5) {
            return 3;
        }
        return i;
    }

    /**
     * Maps a level to scenery 0-5. Puzzle levels 1-8 give 0, 9-16 give 1 and 41 or more give 5.
     * Normal levels 0-2 give 0, 3-4 give 1 and 11 or more give 5; for level 0, (0 - 1) / 2
     * truncates to 0 in Java, and Math.max keeps the result at 0.
     */
    public final int levelScenery(int livello) {
        if (modalità == "puzzle") {
            // 8 livelli per sfondo
            return Math.min((livello - 1) / 8, 5);
        } else {
            // 2 livelli per sfondo
            int scenery = Math.max(0, (livello - 1) / 2);
            return Math.min(scenery, 5);
        }
    }

    /**
     * Altezza dell'immagine dei chiodi
     */
    public final int loadBlockHeight() {
        // Loads the stud image into slot 9 only to read its height, then frees the slot; GameInit
        // uses the height for bordoY before any level asset is resident.
        int height = 0;
        Cx.bobs[9] = null;
        Cx.loadBob(9, "/block");
        height = Cx.bobHeight(9);
        Cx.bobs[9] = null;

        return height;
    }

    /**
     * Altezza dell'immagine della palla
     */
    public final int loadBallHeight() {
        // Measures scenery 0's ball image through slot 1 and frees the slot; the board is sized
        // from this one value for every ball set.
        int height = 0;
        Cx.bobs[1] = null;
        Cx.loadBob(1, "/ball0");
        height = Cx.bobHeight(1);
        Cx.bobs[1] = null;

        return height;
    }

    /**
     * Returns the height of one base frame: the sheet has baseDivisor (5) rows, so a 200-pixel
     * sheet gives 40.
     */
    public final int loadBaseHeight() {
        int height = 0;
        Cx.bobs[10] = null;
        Cx.loadBob(10, "/base0");
        height = Cx.bobHeight(10) / baseDivisor;
        Cx.bobs[10] = null;
        return height;
    }

    /**
     * Altezza dell'immagine di sfondo
     */
    public final int loadBackgroundHeight() {
        // Measures scenery 0's background through slot 20 and frees the slot; calcolaMatrixMax
        // fits the rows into this height.
        int height = 0;
        Cx.bobs[20] = null;
        Cx.loadBob(20, "/background0");
        height = Cx.bobHeight(20);
        Cx.bobs[20] = null;
        return height;
    }

    public final void unloadBase() {
        Cx.bobs[10] = null;
        System.gc();
    }

    /**
     * Loads the base sprite sheet for index unless it is already loaded and derives one frame's
     * size from 3 columns of launch frames by 5 rows of aim bands, e.g. a 150 x 200 sheet gives 50
     * x 40 frames.
     */
    public final void loadBaseSet(int index) {
        if (index == baseIndex) {
            return;
        }
        baseIndex = index;

        unloadBase();
        Cx.loadBob(10, "/base" + index);
        baseWidth = Cx.bobWidth(10) / baseColumns;
        baseHeight = Cx.bobHeight(10) / baseDivisor;
        increaseLoading(15, true);
    }

    /**
     * Disegna un numero con il font numerico (livello, punteggio)
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchorFlag) {
        // Draws a string of decimal digits with the bitmap font in slot 99; digit c spans x from
        // digitOffsets[c] to digitOffsets[c + 1] in that image. The width is length * digitWidth
        // plus one pixel between digits, so "120" is 3 * 12 + 2 = 38 wide and HCENTER at x starts
        // it at x - 19. Only characters 0-9 are valid, since any other character indexes outside
        // digitOffsets.
        int width = text.length() * digitWidth + (text.length() - 1);
        short h = Cx.bobHeight(99);

        int x0 = x, y0 = y;
        // Horizontal anchors are tested LEFT, HCENTER, RIGHT in that order, and with none set x is
        // used as given; the vertical ones below follow the same pattern.
        if ((anchorFlag & Graphics.LEFT) == Graphics.LEFT) {
            x0 = x;
        } else if ((anchorFlag & Graphics.HCENTER) == Graphics.HCENTER) {
            x0 = x - (width >> 1);
        } else if ((anchorFlag & Graphics.RIGHT) == Graphics.RIGHT) {
            x0 = x - width;
        }

        if ((anchorFlag & Graphics.TOP) == Graphics.TOP) {
            y0 = y;
        } else if ((anchorFlag & Graphics.VCENTER) == Graphics.VCENTER) {
            y0 = y - (h >> 1);
        } else if ((anchorFlag & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y0 = y - h;
        }

        int hc = x0;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) - '0';
            // mostra solo la cifra corrente dell'immagine
            graphics.setClip(hc, y0, digitOffsets[c + 1] - digitOffsets[c], h);
            Cx.drawBob(graphics, 99, hc - digitOffsets[c], y0, 0);
            hc += digitWidth + 1;
        }
        graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
    }

    /**
     * The shown code returns true here, so loadBackground loads a border pair for every scenery
     * and drawBackground draws it.
     */
    public static boolean hasBorders() {
        return true;
    }

    /**
     * Sceneries 0, 1, 2 and 4 have sponsor strips at the sides; with them the studs and legs are
     * clipped to the full buffer width, and otherwise to the board columns.
     */
    public final boolean usesSponsorLayout() {
        return backgroundIndex == 0
                || backgroundIndex == 1
                || backgroundIndex == 2
                || backgroundIndex == 4;
    }

    /**
     * Frees the background, sponsor and both borders so that loadBackground can refill them.
     */
    public final void unloadBackground() {
        Cx.bobs[20] = null;
        Cx.bobs[40] = null;  // sponsor
        // Bordo sinistro e destro
        Cx.bobs[41] = null;
        Cx.bobs[42] = null;
        System.gc();
    }

    /**
     * Loads the background for index unless it is already loaded, plus the sponsor image on
     * sponsor sceneries and a border pair: set 2 for scenery 3, set 3 for scenery 5 and set 1
     * otherwise. The bar advances by 40 in total, including the 5 credited when no sponsor loads.
     */
    public final void loadBackground(int index) {
        if (index == backgroundIndex) {
            return;
        }

        // The index is stored before loading, so usesSponsorLayout below already answers for the
        // new scenery.
        backgroundIndex = index;

        unloadBackground();

        Cx.loadBob(20, "/background" + index);
        increaseLoading(15, true);

        if (usesSponsorLayout()) {
            Cx.loadBob(40, "/sponsor");
        }
        increaseLoading(5, true);

        if (hasBorders()) {
            int border = 1;
            if (index == 3) {
                border = 2;
            } else if (index == 5) {
                border = 3;
            }

            Cx.loadBob(41, "/border" + border + "_lf");
            Cx.loadBob(42, "/border" + border + "_rg");
            increaseLoading(20, true);
        }
    }

    /**
     * Loads the menu theme into channel 0 and adds 10 % to the loading bar.
     */
    public final void loadMenuTheme() {
        soundPlayer.load(0, "/menutheme", 1);
        increaseLoading(10, true);
    }

    public final void unloadMenuTheme() {
        System.out.println("unloadMenuSong");
        soundPlayer.players[0] = null;
    }

    /**
     * Carica la musica di gioco scelta, se non e' gia' quella caricata.
     */
    public final void loadTheme(int index) {
        // Loads the scenery track into channel 6 unless index equals themeIndex: sceneries 0-4
        // have their own tracks and 5 reuses the menu theme. The current track is stopped and
        // dropped first, so an index outside 0-5 leaves the channel empty.
        if (themeIndex == index) {
            return;
        }
        themeIndex = index;

        soundPlayer.stop(6);
        soundPlayer.players[6] = null;

        if (index == 0) {
            soundPlayer.load(6, "/soccer", 1);
        } else if (index == 1) {
            soundPlayer.load(6, "/basket", 1);
        } else if (index == 2) {
            soundPlayer.load(6, "/tennis", 1);
        } else if (index == 3) {
            soundPlayer.load(6, "/beach", 1);
        } else if (index == 4) {
            soundPlayer.load(6, "/rugby", 1);
        } else if (index == 5) {
            soundPlayer.load(6, "/menutheme", 1);
        }

        increaseLoading(10, true);
    }

    /**
     * Stops channels 0-6, every channel this class plays on.
     */
    public final void stopAllSounds() {
        soundPlayer.stop(0);
        soundPlayer.stop(1);
        soundPlayer.stop(2);
        soundPlayer.stop(3);
        soundPlayer.stop(4);
        soundPlayer.stop(5);
        soundPlayer.stop(6);
    }

    /**
     * rilascia tutti i suoni
     */
    public final void unloadSounds() {
        // Drops all seven players; each needs a new load before it can play again.
        soundPlayer.players[0] = null;
        soundPlayer.players[1] = null;
        soundPlayer.players[2] = null;
        soundPlayer.players[3] = null;
        soundPlayer.players[4] = null;
        soundPlayer.players[5] = null;
        soundPlayer.players[6] = null;
    }

    /**
     * controlla se sono finite le palle
     */
    public boolean checkFinish() {
        // Reports whether no coloured ball (types 1-8) remains; studs (9) and cells marked for
        // explosion (above 10) don't count. In puzzle mode a cleared board also restarts the
        // completion message by setting animCompleted to 0.
        boolean liv = true;
        // The bound is <= because row matrixMaxY is a real row of the board.
        for (int i = 0; i <= matrixMaxY; i++) {
            for (int j = 0; j < matrixMaxX; j++) {
                if (liv) {
                    if ((matrix[j][i].type > 0) && (matrix[j][i].type < 9)) {
                        liv = false;
                    }
                }
            }
        }

        if (liv && modalità == "puzzle") {
            animCompleted = 0;
            System.out.println("## FINITO ##");
        }
        return liv;
    }

    /**
     * Sceglie a caso uno dei colori ancora presenti nella matrice; se non ce
     * ne sono il livello e' finito.
     */
    public int liveType() {
        // Collects the distinct colours of settled balls, skipping falling ones, and returns one
        // of them through Cx.randomInt(c); with colours 2, 5 and 2 on the board, coloriPresenti
        // starts {2, 5} and c is 2. With none left it returns 0 and sets finish, restarting the
        // completion message.
        int n = 0;
        int c = 0;
        int[] coloriPresenti = new int[8];
        boolean exists = false;

        for (int i = 0; i <= matrixMaxY; i++) {
            for (int j = 0; j < matrixMaxX; j++) {
                if ((matrix[j][i].type > 0) && (matrix[j][i].type < 9) && !matrix[j][i].falling) {
                    // exists is cleared after each duplicate so the next ball starts a fresh
                    // search; unused slots hold 0, which can't match a type that passed the > 0
                    // test.
                    for (int p = 0; p < 8 && !exists; p++) {
                        if (matrix[j][i].type == coloriPresenti[p]) {
                            exists = true;
                        }
                    }
                    // Se non esiste aggiungo
                    if (!exists) {
                        coloriPresenti[c] = matrix[j][i].type;
                        c++;
                    } else {
                        exists = false;
                    }
                }
            }
        }

        if (c > 0) {
            n = coloriPresenti[Cx.randomInt(c)];
        } else {
            finish = true;
            animCompleted = 0;
        }

        return n;
    }

    /**
     * Prepara una nuova pallina da sparare e sceglie la successiva
     */
    public void newBall() {
        // Puts shotBall back on the cannon and rotates the queue: the waiting nextBall colour
        // becomes the shot and a new next colour is chosen. The position is stored in fixed point
        // (<< 7), the direction multipliers go back to 1, and the speed is 6 on the smallest
        // screen class and 10 otherwise. With finish already set it only restarts the completion
        // message.
        if (!finish) {
            shotBall.x = (Cx.bufferWidth / 2) << 7;
            shotBall.y = (fondoY + baseHeight) << 7;
            shotBall.dx = 1;
            shotBall.dy = 1;
            shotBall.moving = false;
            shotBall.falling = false;
            shotBall.attached = true;
            shotBall.visited = false;
            if (screenSize == 0) {
                shotBall.speed = 6;
            } else {
                shotBall.speed = 10;
            }

            if (modalità == "normal") {
                shotBall.type = nextBall.type;
                // Normal mode widens the colour range with the level through randomInt(livello +
                // 2) + 1, and from level 7 on it uses randomInt(8) + 1.
                if (livello <= 6) {
                    nextBall.type = Cx.randomInt(livello + 2) + 1;
                } else {
                    nextBall.type = Cx.randomInt(8) + 1;
                }
            } else if (modalità == "puzzle") {
                shotBall.type = nextBall.type;
                // Puzzle mode offers only colours still on the board; liveType returns 0 when none
                // remain, and 0 is replaced by 1 here.
                nextBall.type = liveType();

                if (nextBall.type <= 0) {
                    nextBall.type = 1;
                }
            }
        } else {
            animCompleted = 0;
        }
    }

    /**
     * passaggio al livello successivo, oppure al menu dopo l'ultimo livello
     */
    public void nextLevel() {
        // Fades out, then either advances a puzzle level below 50 (saving level and score first,
        // then loading the map and, if it changes, the scenery) or, after level 50, unloads the
        // game assets and returns to the menu. Both paths reset shiftRow and legsY so the moving
        // stud row starts fresh.
        skipDraw = true;
        Cx.transition(1, 255, 255, 255);
        Cx.transition(1, 0, 0, 0);
        skipDraw = false;

        if (livello < 50) {
            livello++;

            // salva livello e score
            saveMatch();
            caricaLivello(livello);

            int scenery = levelScenery(livello);
            if (backgroundIndex != scenery) {
                // updateLevelScenery leaves form set to loading; form is set back to game a few
                // lines below.
                updateLevelScenery();
            }

            needsRedraw = true;
            drawBackground();
            drawMatrixBall();
            form = "game";
        } else {
            stopGameMusic();
            unloadGameImages();
            unloadLevelAssets();

            initLoadingPercent(false);

            loadMenuImages();

            fillLoadingPercent(false);

            menuDirty = true;
            drawMenuBackground();

            form = "menu";
        }

        shiftRow = -1;
        legsY = -100;
    }

    public final void unloadLevelAssets() {
        unloadBackground();
        unloadBase();
        unloadBallImages();
    }

    /**
     * Starts the loading bar and loads background, base, ball set and theme for the current
     * level's scenery, with each loader skipping what is already resident. It doesn't call
     * fillLoadingPercent, so callers set form back themselves.
     */
    public void updateLevelScenery() {
        initLoadingPercent(true);

        loadBackground(levelScenery(livello));
        loadBaseSet(levelScenery(livello));
        loadBallSet(sceneryIndex(levelScenery(livello)));
        loadTheme(levelScenery(livello));
    }

    /**
     * Carica la mappa del livello e reimposta la matrice
     */
    public void caricaLivello(int livelloSelezionato) {
        // Loads map file /level<n>.lv into a fresh board. Levels 51-100 reuse maps 1-50 with
        // maxTiri 6 instead of 8, and above 100 a message shows for 10 s before play returns to
        // the menu. The mode comes from the livello field, not the argument: 0 means normal mode
        // and is raised to 1, and any other value means puzzle.
        System.out.println("Caricamento livello " + livelloSelezionato);

        int valore = 0;
        int indice = 0;

        // Se il gioco non e' registrato permette solo i primi livelli
        if (Cx.unregistered && livelloSelezionato >= 3) {
            Cx.showMessage(Cx.labels[20]);

            score = 0;

            skipDraw = true;
            Cx.transition(1, 255, 255, 255);
            Cx.transition(1, 0, 0, 0);
            skipDraw = false;

            stopGameMusic();
            form = "menu";
            return;
        }

        // 51 a 100
        if (livelloSelezionato > 50 && livelloSelezionato <= 100) {
            // For example level 57 loads map 7 with two fewer shots between added rows.
            livelloSelezionato -= 50;
            maxTiri = 6;
        } else if (livelloSelezionato <= 50) {
            maxTiri = 8;
        }

        // oltre 100 torna al menu
        if (livelloSelezionato > 100) {
            Cx.showMessage(Cx.labels[21]);

            try {
                Thread.sleep(10000L);
            } catch (Exception ex) {
            }

            score = 0;

            skipDraw = true;
            Cx.transition(1, 255, 255, 255);
            Cx.transition(1, 0, 0, 0);
            skipDraw = false;

            stopGameMusic();
            form = "menu";

            return;
        }

        startOffset = false;
        finish = false;
        // Pulisco la mappa
        for (int i = 0; i < matrixMaxX * (matrixMaxY + 1); i++) {
            // Cells that a short file doesn't reach stay 0, which is empty.
            arrayLivello[i] = 0;
        }
        // carica livello: una cifra per casella
        Cx.openStream("/level" + livelloSelezionato + ".lv");

        // Every character on every line must be a decimal digit, or Integer.parseInt throws, and
        // the file may hold at most matrixMaxX * (matrixMaxY + 1) = 96 digits, the array's length.
        while (!Cx.eof) {
            String line = Cx.readLine();
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                arrayLivello[indice] = Integer.parseInt(String.valueOf(ch));
                indice++;
            }
        }
        Cx.closeInput();

        for (int j = 0; j <= matrixMaxY; j++) {
            for (int i = 0; i < matrixMaxX; i++) {
                this.matrix[i][j] = null;
            }
        }

        indice = 0;
        for (int j = 0; j <= matrixMaxY; j++) {
            for (int i = 0; i < matrixMaxX; i++) {
                this.matrix[i][j] = new Bubble();
                // Cell centres are plain pixels, not fixed point: with bordoX 40 and ballSize 20,
                // column 2 is centred at 40 + 40 + 10 = 90. The half-ball shift of odd rows is
                // added when drawing and is not stored.
                this.matrix[i][j].x = bordoX + (i * ballSize) + (ballSize / 2);
                this.matrix[i][j].y = bordoY + (j * rowHeight) + (rowHeight / 2);

                valore = arrayLivello[indice];
                indice++;

                if (valore != 0) {
                    this.matrix[i][j].type = valore;
                } else {
                    this.matrix[i][j].type = 0;
                }

                this.matrix[i][j].moving = false;
                this.matrix[i][j].falling = false;
                this.matrix[i][j].attached = true;
                this.matrix[i][j].visited = false;
            }
        }

        if (livello == 0) {
            livello = 1;
            modalità = "normal";
        } else {
            modalità = "puzzle";
        }

        // pallina corrente e successiva
        newBall();
        // The first call moves the old next colour into the shot and the second replaces it with
        // one chosen for this board, so both the shot and the preview fit the new level.
        newBall();
        tiri = 0;
        // The aim resets to straight up, 90 degrees.
        aimer.angle = 90;
        aimer.shotAngle = 90;
        animCompleted = 0;
        secAutoLaunch = 0;
        needsRedraw = true;
    }

    /**
     * Sizes the board from image measurements, creates the shot, preview and aimer, and allocates
     * the board arrays, leaving matrix cells null until caricaLivello. The aim length is 16, 24 or
     * 36 pixels by screen class, and the aimer pivots at the horizontal buffer centre at fondoY
     * plus the base frame height.
     */
    public void GameInit() {
        // misure delle immagini usate per dimensionare la matrice
        int height = loadBackgroundHeight();
        int maxBase = loadBaseHeight();
        int ballH = loadBallHeight();
        int blockH = loadBlockHeight();

        shotBall = new Bubble();
        nextBall = new Bubble();
        aimer = new Aimer();
        aimer.angle = 90;
        aimer.shotAngle = 90;

        if (screenSize == 0) {
            aimer.length = 16;
        } else if (screenSize == 3) {
            aimer.length = 36;
        } else {
            aimer.length = 24;
        }
        calcolaMatrixMax(height, maxBase, ballH, blockH);

        aimer.centerX = Cx.bufferWidth / 2;
        aimer.centerY = fondoY + maxBase;

        // Capacity (matrixMaxX + 1) * (matrixMaxY + 1) = 108 pairs, more than the 96 cells a flood
        // fill can mark.
        arrayDestroy = new int[(matrixMaxX + 1) * (matrixMaxY + 1)][2];
        arrayVoid = new int[matrixMaxX][2];
        arrayLivello = new int[matrixMaxX * (matrixMaxY + 1)];
        System.out.println((matrixMaxX + 1) * (matrixMaxY + 1));
        this.matrix = new Bubble[matrixMaxX][matrixMaxY + 1];
    }

    /**
     * Disegna le strisce dello sponsor ai lati dello sfondo
     */
    public final void drawSponsorStrips(Graphics graphics) {
        // Tiles the sponsor image down both sides of the background to its bottom edge (background
        // height plus bordoY). Each strip is clipped to half the image width, and the right copy
        // is drawn half a width further left, so the left strip shows the image's left half and
        // the right strip its right half.
        int width = Cx.bobWidth(40) >> 1;
        short height = Cx.bobHeight(40);
        short backgroundHeight = Cx.bobHeight(20);
        int x0 = Cx.centerX - (Cx.bobWidth(20) >> 1) - width;
        int x1 = Cx.centerX + (Cx.bobWidth(20) >> 1);

        // dy + 1 tiles cover the height even when it isn't a multiple of the tile height.
        int dy = (backgroundHeight + bordoY) / height;
        for (int i = 0; i <= dy; i++) {
            graphics.setClip(x0, 0, width, backgroundHeight + bordoY);
            Cx.drawBobAt(40, x0, i * height, 0);

            graphics.setClip(x1, 0, width, backgroundHeight + bordoY);
            Cx.drawBobAt(40, x1 - width, i * height, 0);
        }
        graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
    }

    /**
     * disegna i bordi sinistro e destro
     */
    public final void drawBorders() {
        // Places the border images just outside the background's left and right edges, pushed
        // further out by half the sponsor width when a sponsor image is loaded.
        int o = 0;
        if (Cx.bobs[40] != null) {
            o = Cx.bobWidth(40) >> 1;
        }

        int x0 = Cx.centerX - (Cx.bobWidth(20) >> 1) - o;
        int x1 = Cx.centerX + (Cx.bobWidth(20) >> 1) + o;

        Cx.drawBobAt(41, x0, 0, 3);
        Cx.drawBobAt(42, x1, 0, 0);
    }

    /**
     * Alternative board background: clears the buffer, draws the background at the left edge and
     * the stadium at the right edge, then prints level and score right-aligned at fixed positions;
     * like drawBackground it does nothing unless needsRedraw is set.
     */
    public void draw_S30_Background() {
        if (!needsRedraw) {
            return;
        }
        Cx.clearBuffer();
        Cx.drawBobAt(20, 0, bordoY, 0);
        Cx.drawBobAt(96, Cx.bufferWidth - 1, 0, 3);
        drawText(Cx.bufferGraphics, "" + livello, 87, 29, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(Cx.bufferGraphics, "" + score, 92, 22, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Repaints the static parts of the board into Cx's buffer when needsRedraw is set: fill,
     * background, stadium under the base, sponsor strips, top stud strip, borders, and the level
     * and score plates with their numbers. MainLoop calls drawMatrixBall right after, which draws
     * the balls on top in the same frame.
     */
    public void drawBackground() {
        if (!needsRedraw) {
            return;
        }

        Cx.drawing |= shakeLevel > 0;

        Cx.bufferGraphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);

        // colore di fondo per gli sfondi 3 e 5
        if (backgroundIndex == 3) {
            Cx.bufferGraphics.setColor(0xD5B569);
            Cx.bufferGraphics.fillRect(0, 0, Cx.bufferWidth, Cx.bufferHeight);
        } else if (backgroundIndex == 5) {
            Cx.bufferGraphics.setColor(0xCC6600);
            Cx.bufferGraphics.fillRect(0, 0, Cx.bufferWidth, Cx.bufferHeight);
        } else {
            Cx.clearBuffer();
        }

        Cx.drawBobAt(20, Cx.centerX, bordoY, 2);

        Cx.drawBobAt(96, Cx.centerX, fondoY + baseHeight, 2);

        if (usesSponsorLayout()) {
            drawSponsorStrips(Cx.bufferGraphics);
        }

        // riga di chiodi in alto
        int hb = Cx.bobHeight(9) >> 1;

        // The clip band runs from -hb to hb, so studs show only in the top hb rows of the buffer.
        if (usesSponsorLayout()) {
            Cx.bufferGraphics.setClip(0, -hb, Cx.bufferWidth, 2 * hb);
        } else {
            Cx.bufferGraphics.setClip(bordoX, -hb, matrixMaxX * ballSize, 2 * hb);
        }
        // The strip's vertical offset follows shiftRow parity (hb higher when shiftRow is even or
        // unset, none when odd), so the top row alternates the same way the stud rows in
        // drawMatrixBall do.
        if (shiftRow == -1) {
            Cx.drawBobAt(9, Cx.centerX, -hb, 2);
        } else if ((shiftRow % 2) == 0) {
            Cx.drawBobAt(9, Cx.centerX, -hb, 2);
        } else {
            Cx.drawBobAt(9, Cx.centerX, 0, 2);
        }

        Cx.bufferGraphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);

        if (hasBorders()) {
            drawBorders();
        }

        // Livello, punteggio
        int score_h = Cx.bufferHeight + (fondoY + baseHeight) >> 1;
        int score_xr = Cx.bufferWidth - 1;

        Cx.bufferGraphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
        // score_h is the midpoint between the base's lower edge and the buffer bottom, since +
        // binds before >>: with bufferHeight 320 and fondoY + baseHeight 280 it is 300. Both
        // plates hang from it, and the numbers end 4 pixels inside the plates' right edges.
        Cx.drawBob(Cx.bufferGraphics, 97, 0, score_h, 5);
        Cx.drawBob(Cx.bufferGraphics, 98, score_xr, score_h, 6);
        drawText(Cx.bufferGraphics,
                "" + livello,
                Cx.bobWidth(97) - 4,
                score_h - 4,
                Graphics.BOTTOM | Graphics.RIGHT);
        drawText(Cx.bufferGraphics,
                "" + score,
                score_xr - 4,
                score_h - 4,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Sfondo sfumato del menu e del caricamento
     */
    public final void drawSkyGradient() {
        // Fills the buffer line by line with a vertical gradient: each channel's step is its
        // colour difference divided by bufferHeight, and row c adds c times that step, shifted
        // right 6 bits, to the start colour. Red and green stay 0 here.
        int r0 = 0, r1 = 0;
        int g0 = 0, g1 = 0;
        int b0 = 198, b1 = -12474;
        int dr, dg, db;

        Cx.bufferGraphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);

        dr = (r1 - r0) / Cx.bufferHeight;
        dg = (g1 - g0) / Cx.bufferHeight;
        db = (b1 - b0) / Cx.bufferHeight;

        for (int c = 0; c < Cx.bufferHeight; c++) {
            int r = r0 + ((c * dr) >> 6);
            int g = g0 + ((c * dg) >> 6);
            int b = b0 + ((c * db) >> 6);

            Cx.bufferGraphics.setColor(r, g, b);
            Cx.bufferGraphics.drawLine(0, c, Cx.bufferWidth, c);
        }
    }

    /**
     * Repaints gradient, title and logo only when menuDirty is set and then clears the flag, so
     * the menu background is drawn once per request rather than every frame.
     */
    public void drawMenuBackground() {
        if (!menuDirty) {
            return;
        }
        menuDirty = false;

        drawSkyGradient();

        // titolo in alto e logo in basso
        Cx.drawBob(Cx.bufferGraphics, 56, Cx.centerX, 1, 2);
        Cx.drawBob(Cx.bufferGraphics, 57, Cx.centerX, Cx.bufferHeight - 1, 4);
    }

    // freccia che si allarga verso il basso
    public static void drawTaperedBar(Graphics g, int x, int y, int length, int color) {
        // Row i spans i >> 1 pixels on each side of x, so length 7 gives half-widths 0, 0, 1, 1,
        // 2, 2, 3: a triangle with its point at y, widening downward.
        g.setColor(color);
        for (int i = 0; i < length; i++) {
            int h = i >> 1;
            g.drawLine(x - h, y + i, x + h, y + i);
        }
    }

    // freccia che si allarga verso l'alto
    public static void drawTaperedBarUp(Graphics g, int x, int y, int length, int color) {
        // The same triangle mirrored: the point is at y and it widens upward.
        g.setColor(color);
        for (int i = 0; i < length; i++) {
            int h = i >> 1;
            g.drawLine(x - h, y - i, x + h, y - i);
        }
    }

    /**
     * Disegno del menu
     */
    public void drawMenu(Graphics graphics) {
        // Draws the selected main-menu label with its neighbours above and below, wrapping at the
        // ends. offAltezza eases back by 1 per frame and dims the label by 12 per step of offset,
        // so at 17 the colour is 255 - 204 = 51 grey.
        if (!assetsLoaded) {
            return;
        }

        if (offAltezza > 0) {
            offAltezza--;
        }
        if (offAltezza < 0) {
            offAltezza++;
        }

        int y0 = Cx.centerY + (Cx.font.getHeight() >> 1);

        // colore della voce corrente
        if (offAltezza == 0) {
            graphics.setColor(255, 255, 255);
        } else {
            graphics.setColor(
                    255 - GameCanvas.abs(offAltezza) * 12,
                    255 - GameCanvas.abs(offAltezza) * 12,
                    255 - GameCanvas.abs(offAltezza) * 12);
        }

        // la versione registrata salta la voce 5
        if (Cx.unregistered) {
            // Registered builds have five items, and item 5 shows label 6; unregistered builds
            // show labels 1-6 directly.
            Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza, Cx.labels[menu], 0);
        } else if (menu == 5) {
            Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza, Cx.labels[menu + 1], 0);
        } else {
            Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza, Cx.labels[menu], 0);
        }

        graphics.setColor(50, 50, 50);
        int buff = Cx.font.getHeight() - 2;

        // Neighbour labels sit one font height minus 2 pixels above and below, wrapping from the
        // last item to label 1 and from item 1 to label 6.
        if (Cx.unregistered) {
            // Prossimo
            if (menu < 6) {
                Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza + buff, Cx.labels[menu + 1], 0);
            } else {
                Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza + buff, Cx.labels[1], 0);
            }
            // Precedente
            if (menu > 1) {
                Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza - buff, Cx.labels[menu - 1], 0);
            } else {
                Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza - buff, Cx.labels[6], 0);
            }
        } else {
            // Prossimo
            if (menu < 5) {
                if ((menu + 1) == 5) {
                    Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza + buff, Cx.labels[menu + 2], 0);
                } else {
                    Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza + buff, Cx.labels[menu + 1], 0);
                }
            } else {
                Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza + buff, Cx.labels[1], 0);
            }

            // Precedente
            if (menu > 1) {
                if ((menu - 1) == 5) {
                    Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza - buff, Cx.labels[menu - 2], 0);
                } else {
                    Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza - buff, Cx.labels[menu - 1], 0);
                }
            } else {
                Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza - buff, Cx.labels[6], 0);
            }
        }

        // freccia in alto
        drawTaperedBar(graphics, Cx.centerX, y0 - 9 - Cx.font.getHeight(), 7, 0xFFFFFF);
        // freccia in basso
        drawTaperedBarUp(graphics, Cx.centerX, y0 + 7 + 2 * Cx.font.getHeight(), 7, 0xFFFFFF);

        Cx.drawSoftKeyBar(graphics, true,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[22]);
    }

    /**
     * Chiede se continuare la partita salvata o iniziarne una nuova
     */
    public final void drawAskContinue(Graphics graphics) {
        // Draws a two-option dialog as wide as its widest line plus 10 pixels and three lines tall
        // plus 6, with the title in blue, the option matching menu (1 or 2) in red, and both
        // soft-key labels.
        int f = Cx.font.getHeight();
        // Altezza di inizio
        int top = Cx.centerY - 3 * (f >> 1);

        int ctw = Cx.textWidth(Cx.labels[24]);
        int sqw = Cx.textWidth(Cx.labels[11]);
        int usw = Cx.textWidth(Cx.labels[12]);

        // la frase piu' larga
        sqw = Math.max(ctw, sqw);
        sqw = Math.max(sqw, usw);

        // 5 pixel di margine per lato
        sqw = sqw + 10;
        int sq = sqw >> 1;

        graphics.setColor(255, 255, 255);
        Cx.drawRoundRect(graphics, 4, Cx.centerX - sq, top, sqw, 3 * f + 6, 25, 25);

        graphics.setColor(150, 150, 150);
        Cx.drawRoundRect(graphics, 3, Cx.centerX - sq, top, sqw, 3 * f + 6, 20, 20);

        int y0 = top + 4;
        graphics.setColor(0, 50, 255);
        Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, y0, Cx.labels[24], 0);

        if (menu == 1) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(200, 200, 200);
        }
        y0 += Cx.font.getHeight();
        Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, y0, Cx.labels[11], 0);

        if (menu == 2) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(200, 200, 200);
        }
        y0 += Cx.font.getHeight();

        Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, y0, Cx.labels[12], 0);

        // Softkeys
        Cx.drawSoftKeyBar(graphics, true,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[22]);
        Cx.drawSoftKeyBar(graphics, false,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[23]);
    }

    /**
     * Handles the continue-or-new dialog: the key group with KEY_NUM2 moves menu up and the group
     * with KEY_NUM8 moves it down, wrapping between 1 and 2. A confirm key either loads the saved
     * level and score or deletes the save before calling startGame, and cancel returns to the main
     * menu.
     */
    public final void handleContinueMenu() {
        if (!Cx.isKeyDown(-1) && !Cx.isKeyDown(Canvas.KEY_NUM2) && !Cx.isKeyDown(-10) && !Cx.isKeyDown(-59)) {
            if (!Cx.isKeyDown(-2) && !Cx.isKeyDown(Canvas.KEY_NUM8) && !Cx.isKeyDown(-11) && !Cx.isKeyDown(-60)) {
                if (Cx.isKeyDown(-5)
                        || Cx.isOkDown()
                        || Cx.isKeyDown(Canvas.KEY_NUM5)
                        || Cx.isKeyDown(13)
                        || Cx.isKeyDown(32)) {
                    if (menu == 1) {
                        // continua l'ultima partita salvata
                        loadMatch();
                        startGame(true);
                    } else if (menu == 2) {
                        // nuova partita
                        Cx.deleteStore("bubblematch");
                        startGame(false);
                    }
                } else if (Cx.isCancelDown()) {
                    menuDirty = true;
                    drawMenuBackground();

                    form = "menu";
                }
            } else {
                Cx.clearKeys();
                menu++;
                if (menu > 2) {
                    menu = 1;
                }
            }
        } else {
            Cx.clearKeys();
            menu--;
            if (menu < 1) {
                menu = 2;
            }
        }
    }

    /**
     * Menu del tipo di gioco
     */
    public void drawMenuMode(Graphics graphics) {
        // Same carousel as drawMenu for the three mode labels 7-9: item m shows label m + 6, the
        // next item wraps from label 9 to 7 and the previous one from 7 to 9.
        if (!assetsLoaded) {
            return;
        }

        int buff = Cx.font.getHeight() - 2;

        if (offAltezza > 0) {
            offAltezza--;
        }
        if (offAltezza < 0) {
            offAltezza++;
        }

        int y0 = Cx.centerY + (Cx.font.getHeight() >> 1);

        if (offAltezza == 0) {
            graphics.setColor(255, 255, 255);
        } else {
            graphics.setColor(
                    255 - GameCanvas.abs(offAltezza) * 12,
                    255 - GameCanvas.abs(offAltezza) * 12,
                    255 - GameCanvas.abs(offAltezza) * 12);
        }

        Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza, Cx.labels[menu + 6], 0);

        graphics.setColor(50, 50, 50);
        if (menu < 3) {
            Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza + buff, Cx.labels[menu + 6 + 1], 0);
        } else {
            Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza + buff, Cx.labels[menu + 6 - 2], 0);
        }
        if (menu > 1) {
            Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza - buff, Cx.labels[menu + 6 - 1], 0);
        } else {
            Cx.drawTextTo(graphics, 2, Cx.bufferWidth / 2, y0 + offAltezza - buff, Cx.labels[menu + 6 + 2], 0);
        }

        // freccia in alto
        drawTaperedBar(graphics, Cx.centerX, y0 - 9 - Cx.font.getHeight(), 7, 0xFFFFFF);
        // freccia in basso
        drawTaperedBarUp(graphics, Cx.centerX, y0 + 7 + 2 * Cx.font.getHeight(), 7, 0xFFFFFF);

        Cx.drawSoftKeyBar(graphics, true,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[22]);
        Cx.drawSoftKeyBar(graphics, false,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[9]);
    }

    /**
     * traccia di mira
     */
    public void drawTrack(int x1, int y1, int x2, int y2, int steps) {
        // Draws on Cx's back buffer.
        drawTrack(Cx.bufferGraphics, x1, y1, x2, y2, steps);
    }

    // Disegna punto per punto la traiettoria finche' non incontra una pallina
    public void drawTrack(Graphics graphics, int x1, int y1, int x2, int y2, int steps) {
        // Steps from (x2, y2) toward (x1, y1) in fixed point with 7 fractional bits, in steps
        // equal parts, plotting one pixel per step. Each point maps to a board cell with the
        // board's row-parity rule; the trace stops at the first occupied cell or after it reaches
        // the top row, and its horizontal direction flips at either wall.
        int dx = x1 - x2;
        int dy = y1 - y2;

        int dir = 1;
        int x = x2;
        int y = y2;

        for (int step = 0; step <= steps; step++) {
            int o;
            // The row is computed with ballSize as its pitch, and r and lx are clamped into the
            // board before the lookup.
            int r = ((y >> 7) - rowHeight / 2 - bordoY) / ballSize;

            if ((r % 2) != 0) {
                o = ballSize / 2;
            } else {
                o = 0;
            }
            if (startOffset) {
                if (o > 0) {
                    o = 0;
                } else {
                    o = ballSize / 2;
                }
            }

            int lx = ((x >> 7) - bordoX - o) / ballSize;
            if (lx > (matrixMaxX - 1)) {
                lx = matrixMaxX - 1;
            }
            if (lx < 0) {
                lx = 0;
            }
            if (r > matrixMaxY) {
                r = matrixMaxY;
            }
            if (r < 0) {
                r = 0;
            }

            // arrivati in cima si termina dopo questo punto
            if ((y >> 7) - rowHeight / 2 <= bordoY + rowHeight / 2) {
                step = steps + 1;
            }

            if (matrix[lx][r].type == 0) {
                Cx.bufferGraphics.drawLine(x >> 7, y >> 7, x >> 7, y >> 7);
                // rimbalzo sui bordi
                if (x <= (ballSize / 2) + bordoX << 7) {
                    dir *= -1;
                }
                if (x >= Cx.bufferWidth - (ballSize / 2) - bordoX << 7) {
                    dir *= -1;
                }
                x += dir * (dx / steps);
                y += dy / steps;
            } else {
                step = steps + 1;
            }
        }
    }

    /**
     * Disegna la base del cannone
     */
    public void drawPlayer(Graphics graphics) {
        // animazione di lancio: al terzo frame la pallina parte
        long currentTime = System.currentTimeMillis();
        // During a launch the base advances one frame per frameDelays[backgroundIndex] ms, and
        // that array needs an entry for each scenery 0-5. When the frame wraps from 2 to 0 the
        // shot is released, so with a 100 ms delay the ball leaves after about 300 ms.
        if (launching && currentTime - launchTime > frameDelays[backgroundIndex]) {
            animFrame++;
            if (animFrame == 3) {
                animFrame = 0;
                shotBall.moving = true;
                launching = false;
            }
            launchTime = currentTime;
        }

        graphics.setColor(255, 255, 0);

        int x0 = Cx.centerX - (baseWidth >> 1);
        int y0 = fondoY;

        // riga del frame in base all'angolo di mira
        int h = (180 - aimer.angle) / 36;

        // h = (180 - angle) / 36 picks one of five rows: angle 160 gives row 0, 90 gives row 2 and
        // 20 gives row 4, matching the aim limits in controllaTasti and baseDivisor 5.
        graphics.setClip(x0, y0, baseWidth, baseHeight);
        Cx.drawBob(graphics, 10, x0 - animFrame * baseWidth, y0 - h * baseHeight, 0);

        graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);

        if (aiuto) {
            int w = aimer.centerX;
            int l = aimer.centerY;

            // The track target lies 1000 fixed-point units along the aim, and >> 7 << 7 drops its
            // fractional bits.
            drawTrack((aimer.centerX << 7) + Cx.sin(aimer.angle) * 1000 >> 7 << 7,
                    (aimer.centerY << 7) - Cx.cos(aimer.angle) * 1000 >> 7 << 7,
                    w << 7,
                    l << 7,
                    200);
        }
    }

    /**
     * Disegna la matrice di palline e chiodi e porta avanti le animazioni di
     * esplosione e caduta.
     */
    public void drawMatrixBall() {
        // Cell types: 0 empty, 1-8 colours, 9 stud, and 10 added to mark a ball for explosion.
        // While destroying, animDestroy counts frames and shakeLevel rises every second frame up
        // to 3; after 10 frames the marked cells become empty. While voiding, falling cells are
        // drawn animVoid pixels lower (+4 per frame) and are emptied at 100. In the loop, c is the
        // row index and r the column index.
        needsRedraw |= destroying;

        if (destroying) {
            Cx.drawing = true;
            animDestroy++;
            if ((animDestroy % 2) == 0) {
                shakeLevel = Math.min(shakeLevel + 1, 3);
            }
        }

        if (voiding) {
            animVoid += 4;
        }

        // updateVibra sets this frame's jitter before anything is drawn.
        updateVibra();

        for (int c = 0; c <= matrixMaxY; c++) {
            for (int r = 0; r < matrixMaxX; r++) {
                // le righe dispari sono spostate di mezza pallina
                int o;
                if ((c % 2) != 0) {
                    o = ballSize / 2;
                } else {
                    o = 0;
                }
                if (startOffset) {
                    if (o > 0) {
                        o = 0;
                    } else {
                        o = ballSize / 2;
                    }
                }

                int x;
                // Studs ignore the half-ball row shift because each stud row is drawn as one
                // strip.
                if (matrix[r][c].type != 9) {
                    x = matrix[r][c].x + o;
                } else {
                    x = matrix[r][c].x;
                }
                int y = matrix[r][c].y;

                // pallina in esplosione
                if (matrix[r][c].type > 9 && matrix[r][c].type != 19) {
                    destroying = true;
                    if (animDestroy >= 10) {
                        matrix[r][c].type = 0;
                        destroying = false;
                    }
                }

                // pallina in caduta
                if (matrix[r][c].falling) {
                    voiding = true;
                    if (animVoid >= 100) {
                        matrix[r][c].falling = false;
                        matrix[r][c].type = 0;
                    }
                }

                int h = matrix[r][c].type;
                // A falling ball is drawn animVoid pixels below its cell.
                if (matrix[r][c].falling && matrix[r][c].type <= 10) {
                    if (needsRedraw && h > 0) {
                        int clipX = x + animVibra - (ballSize >> 1);
                        int clipY = y + animVoid - (ballSize >> 1);
                        Cx.bufferGraphics.setClip(clipX, clipY, ballSize, ballSize);
                        Cx.drawBobAt(h, clipX, clipY, 0);
                        Cx.bufferGraphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
                    }
                } else if (matrix[r][c].type == 9) {
                    // 9 sono i chiodi: disegnati una volta per riga
                    if (needsRedraw && r == 0) {
                        // The stud row named by shiftRow shows the legs instead: legsY is set to
                        // the top of that row and drawLegs draws them there.
                        if (c == shiftRow) {
                            legsY = y - (rowHeight + 1 >> 1);
                        } else {
                            int hb = Cx.bobHeight(9) >> 1;
                            int dy = y + (rowHeight >> 1) - hb;
                            Cx.bufferGraphics.setClip(0, dy, Cx.bufferWidth, hb);
                            if (!usesSponsorLayout()) {
                                Cx.bufferGraphics.setClip(bordoX, dy, matrixMaxX * ballSize, hb);
                            }
                            // Rows alternate between the strip's lower and upper half by their
                            // distance from shiftRow, so the pattern moves with each pushed row.
                            if (((shiftRow - c) % 2) == 0) {
                                Cx.drawBobAt(9, Cx.centerX + animVibra, dy, 2);
                            } else {
                                Cx.drawBobAt(9, Cx.centerX + animVibra, dy - hb, 2);
                            }
                            Cx.bufferGraphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
                        }
                    }
                } else if (h > 0) {
                    int sl = 0;
                    // oltre 10: pallina in esplosione, si usa il frame di scossa
                    if (h > 10) {
                        // The ball image holds shake frames side by side, so drawing it sl ball
                        // widths to the left shows frame sl; shakeLevel 2 shows the third frame.
                        h -= 10;
                        sl = shakeLevel;
                    }

                    if (needsRedraw) {
                        int clipX = x + animVibra - (ballSize >> 1);
                        int clipY = y - (ballSize >> 1);
                        Cx.bufferGraphics.setClip(clipX, clipY, ballSize, ballSize);
                        Cx.drawBobAt(h, clipX - sl * ballSize, clipY, 0);
                        Cx.bufferGraphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
                    }
                }
            }
        }

        // The fall ends after 25 frames; a puzzle board is checked for completion only after the
        // loop above has emptied the fallen cells.
        if (animVoid >= 100) {
            animVoid = 0;
            voiding = false;

            // controllo finish solo quando la caduta e' terminata
            if ((modalità == "puzzle") && !finish) {
                finish = checkFinish();
            }
        }

        if (animDestroy >= 10) {
            shakeLevel = 0;
            animDestroy = 0;
            destroying = false;
        }

        // needsRedraw stays set through a fall so every frame repaints; otherwise this draw
        // consumes it.
        if (animVoid == 0) {
            needsRedraw = false;
        }
    }

    /**
     * Scuote la matrice all'ultimo tiro prima della nuova riga
     */
    public void updateVibra() {
        // With maxTiri 8 the board shakes while tiri is 7, the last shot before addLine: animVibra
        // alternates between 1 and -1 each frame and forces repaints. At any other count it is 0.
        if (tiri == (maxTiri - 1)) {
            needsRedraw = true;
            if (animVibra <= 0) {
                animVibra = 1;
            } else {
                animVibra = -1;
            }
        } else {
            animVibra = 0;
        }
    }

    public void shortMessage(String str) {
        shortMessage(Cx.bufferGraphics, str);
    }

    /**
     * Draws a fixed 40 x 18 box just below the buffer centre with the text in red; checkAutoLaunch
     * uses it for the countdown digits.
     */
    public void shortMessage(Graphics graphics, String str) {
        graphics.setColor(255, 255, 255);
        Cx.drawRoundRect(graphics, 4, Cx.bufferWidth / 2 - 20, Cx.bufferHeight / 2, 40, 18, 20, 20);

        graphics.setColor(150, 150, 150);
        Cx.drawRoundRect(graphics, 3, Cx.bufferWidth / 2 - 20, Cx.bufferHeight / 2, 40, 18, 20, 20);

        graphics.setColor(255, 0, 0);
        Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, Cx.bufferHeight / 2 + 4, str, 0);
    }

    /**
     * Conto alla rovescia e lancio automatico
     */
    public void checkAutoLaunch(Graphics graphics) {
        // Counted in game frames: 3 shows during frames 251-274, 2 during 301-324 and 1 during
        // 351-374, and at 400 the shot fires along the current aim by setting launching.
        // checkCollision resets the counter when a shot lands.
        secAutoLaunch++;

        if (secAutoLaunch >= 400) {
            secAutoLaunch = 0;

            aimer.shotAngle = aimer.angle;
            launching = true;
        } else if ((secAutoLaunch > 350) && (secAutoLaunch < 375)) {
            shortMessage(graphics, "1");
        } else if ((secAutoLaunch > 300) && (secAutoLaunch < 325)) {
            shortMessage(graphics, "2");
        } else if ((secAutoLaunch > 250) && (secAutoLaunch < 275)) {
            shortMessage(graphics, "3");
        }
    }

    /**
     * Distance of the resting ball during launch frame 1: on scenery 0 it sits behind the pivot by
     * length / 8, on scenery 1 at half the length, and elsewhere at the full length. With length
     * 24 that gives -3, 12 and 24.
     */
    public final int offsetForBackground(int distance) {
        if (backgroundIndex == 0) {
            return -(distance >> 3);
        }
        if (backgroundIndex == 1) {
            return distance >> 1;
        }
        return distance;
    }

    /**
     * Disegna la prossima pallina e la pallina di tiro, ferma sul cannone o
     * in volo.
     */
    public void drawGunBall(Graphics graphics) {
        // Draws the next-ball preview left of the cannon, then the shot: resting on the aim line
        // with its small image and three aim dots, or in flight with the full image. The wall
        // bounce and the off-screen check for the shot also happen here, while checkCollision only
        // moves it, so this must run every game frame while a ball flies.
        if (skipDraw) {
            return;
        }

        short hs = Cx.bobHeight(11);

        // riquadro con la prossima pallina
        int dx = Cx.bufferWidth / 2 - 30 - (hs >> 1);
        int dy = fondoY + baseHeight - (ballSize / 2 - 4) - hs;

        graphics.setClip(dx, dy, hs, hs);
        // Small images sit 10 slots above their colour, so type + 10 picks the preview image.
        Cx.drawBob(graphics, this.nextBall.type + 10, dx, dy, 0);

        int bob = this.shotBall.type;
        int sx;
        int sy;

        if (!this.shotBall.moving) {
            // pallina ferma sulla punta del cannone
            int d = this.aimer.length;
            if (this.animFrame == 1) {
                d = offsetForBackground(this.aimer.length);
            }
            int cx = Cx.centerX << 7;
            int cy = fondoY + baseHeight - (hs >> 1) << 7;
            // The resting position is the pivot plus d along the aim direction, computed in fixed
            // point.
            int sn = Cx.sin(90 + this.aimer.angle);
            int cs = Cx.cos(90 + this.aimer.angle);

            this.shotBall.x = cx + cs * d;
            this.shotBall.y = cy + sn * d;

            sx = (this.shotBall.x >> 7) - (hs >> 1);
            sy = (this.shotBall.y >> 7) - (hs >> 1);

            // immagine piccola della stessa pallina
            bob += 10;

            graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);

            // puntini di mira
            graphics.setColor(255, 255, 0);

            long tempoAttuale = System.currentTimeMillis();
            // gunSpin steps through 0-7 every 100 ms, so the three dots, 8 pixels apart, crawl
            // outward and restart.
            if (tempoAttuale - spinTime > 100L) {
                gunSpin = (gunSpin + 1) % 8;
                spinTime = tempoAttuale;
            }

            for (int k = 1; k < 4; k++) {
                graphics.fillArc((cx + cs * (this.aimer.length + gunSpin + k * 8) >> 7) - 2,
                        (cy + sn * (this.aimer.length + gunSpin + k * 8) >> 7) - 2,
                        4, 4, 0, 360);
            }
        } else {
            sx = (this.shotBall.x >> 7) - (ballSize >> 1);
            sy = (this.shotBall.y >> 7) - (ballSize >> 1);
        }

        graphics.setClip(sx, sy, ballSize, ballSize);
        Cx.drawBob(graphics, bob, sx, sy, 0);
        graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);

        // rimbalzo sui bordi
        if (this.shotBall.x >> 7 <= (ballSize / 2) + bordoX) {
            // Flipping dx mirrors the horizontal motion, since checkCollision multiplies its step
            // by dx.
            this.shotBall.dx = this.shotBall.dx * -1;
        }
        if (this.shotBall.x >> 7 >= this.fondoX - ballSize) {
            this.shotBall.dx = this.shotBall.dx * -1;
        }
        // uscita dallo schermo in basso
        if (this.shotBall.y >> 7 >= Cx.bufferHeight + ballSize && !gameover) {
            newBall();
        }
    }

    // controlla i 6 vicini della casella:
    //-a-b-
    //f-o-c
    //-e-d-
    public void checkDestroy(int x, int y) {
        // Checks the six hex neighbours of (x, y) against typeDestroy: left and right in the same
        // row, and in the rows above and below the cell straight up or down plus one diagonal,
        // whose side depends on that row's shift (x + 1 when its offset is 0, x - 1 otherwise).
        // The row below is checked only while y < matrixMaxY - 1.
        if (y > 0) {
            int up = y - 1;
            checkType(x, up, typeDestroy);
            int o;
            if (up % 2 != 0) {
                o = ballSize / 2;
            } else {
                o = 0;
            }
            if (startOffset) {
                if (o > 0) {
                    o = 0;
                } else {
                    o = ballSize / 2;
                }
            }
            if (o == 0) {
                if (x < matrixMaxX - 1) {
                    checkType(x + 1, up, typeDestroy);
                }
            } else if (x > 0) {
                checkType(x - 1, up, typeDestroy);
            }
        }

        if (x > 0) {
            checkType(x - 1, y, typeDestroy);
        }
        if (x < matrixMaxX - 1) {
            checkType(x + 1, y, typeDestroy);
        }

        if (y < (matrixMaxY - 1)) {
            int down = y + 1;
            checkType(x, down, typeDestroy);
            int o;
            if (down % 2 != 0) {
                o = ballSize / 2;
            } else {
                o = 0;
            }
            if (startOffset) {
                if (o > 0) {
                    o = 0;
                } else {
                    o = ballSize / 2;
                }
            }
            if (o == 0) {
                if (x < matrixMaxX - 1) {
                    checkType(x + 1, down, typeDestroy);
                }
            } else if (x > 0) {
                checkType(x - 1, down, typeDestroy);
            }
        }
    }

    /**
     * segna per l'esplosione la pallina se e' del tipo cercato
     */
    public void checkType(int x, int y, int h) {
        // Adding 10 both marks the cell for explosion and stops it from matching h again, so each
        // ball joins the list at most once.
        if (matrix[x][y].type == h) {
            matrix[x][y].type += 10;
            arrayDestroy[cArray][0] = x;
            arrayDestroy[cArray][1] = y;
            cArray++;
        }
    }

    public void destroyBall() {
        // Marks each cell listed in arrayVoid as falling and empties the list.
        for (int i = 0; i < cArrayVoid; i++) {
            matrix[arrayVoid[i][0]][arrayVoid[i][1]].falling = true;
        }
        cArrayVoid = 0;
    }

    // muove la pallina sparata e gestisce l'urto con la matrice
    public void checkCollision() {
        // Advances a moving shot one step and, if it reaches the top or an occupied cell, places
        // it and resolves the result: flood fill, an explosion for 3 or more balls, drops, score,
        // an added row every maxTiri shots, the game-over check and the next ball.
        if (!shotBall.moving) {
            return;
        }

        boolean hit = false;

        if (shotBall.moving) {
            shotBall.prevX = shotBall.x;
            shotBall.prevY = shotBall.y;
            // The step is speed times the cos or sin of shotAngle + 90, mirrored by the dx that
            // drawGunBall flips on a bounce; dy stays at the 1 set by newBall.
            shotBall.x += shotBall.dx * (Cx.cos(aimer.shotAngle + 90) * shotBall.speed);
            shotBall.y += shotBall.dy * (Cx.sin(aimer.shotAngle + 90) * shotBall.speed);
        }

        // casella corrente della pallina
        int ry = ((shotBall.y >> 7) - (ballSize >> 1) - bordoY) / rowHeight;
        // Row parity picks the half-ball shift, flipped by startOffset, before the column is
        // computed.
        int o;
        if (ry % 2 != 0) {
            o = ballSize >> 1;
        } else {
            o = 0;
        }
        if (startOffset) {
            if (o > 0) {
                o = 0;
            } else {
                o = ballSize >> 1;
            }
        }
        int xl = ((shotBall.x >> 7) - bordoX - o) / ballSize;
        if (xl > (matrixMaxX - 1)) {
            xl = matrixMaxX - 1;
        }
        if (xl < 0) {
            xl = 0;
        }
        if (ry > matrixMaxY) {
            ry = matrixMaxY;
        }
        if (ry < 0) {
            ry = 0;
        }

        // At the top, the code walks down the column under the previous position from row 0 to the
        // first empty or falling cell; if rows 0 and 1 hold balls there, the shot lands in row 2.
        if ((shotBall.y >> 7) - (ballSize >> 1) <= bordoY + (rowHeight >> 1)) {
            // arrivata in cima: prima casella libera dall'alto nella colonna
            hit = true;
            int next = 0;
            while (true) {
                int row = next;
                int o2;
                if (next % 2 != 0) {
                    o2 = ballSize >> 1;
                } else {
                    o2 = 0;
                }
                if (startOffset) {
                    if (o2 > 0) {
                        o2 = 0;
                    } else {
                        o2 = ballSize / 2;
                    }
                }
                xl = ((shotBall.prevX >> 7) - bordoX - o2) / ballSize;
                xl = Math.max(0, Math.min(xl, matrixMaxX - 1));
                next = Math.min(next + 1, matrixMaxY);
                if (matrix[xl][row].type <= 0 || matrix[xl][row].falling) {
                    ry = row;
                    break;
                }
            }
        } else if (matrix[xl][ry].type > 0
                && matrix[xl][ry].type < 10
                && !matrix[xl][ry].falling) {
            // urto con una pallina: prima casella libera a partire dalla riga precedente
            int next = ((shotBall.prevY >> 7) - bordoY - (ballSize >> 1)) / rowHeight;
            // The search starts at the row of the previous position and moves down until it finds
            // a free cell, so the ball settles in the cell it came from, or below it if that one
            // is taken.
            int row;
            do {
                row = next;
                int o2;
                if (next % 2 != 0) {
                    o2 = ballSize >> 1;
                } else {
                    o2 = 0;
                }
                if (startOffset) {
                    if (o2 > 0) {
                        o2 = 0;
                    } else {
                        o2 = ballSize / 2;
                    }
                }
                xl = ((shotBall.prevX >> 7) - bordoX - o2) / ballSize;
                xl = Math.max(0, Math.min(xl, matrixMaxX - 1));
                next = Math.min(next + 1, matrixMaxY);
            } while (matrix[xl][row].type > 0 && !matrix[xl][row].falling);

            ry = row;

            if (ry > matrixMaxY) {
                ry = matrixMaxY;
            }
            if (ry < 0) {
                ry = 0;
            }
            hit = true;
        }

        if (hit) {
            shotBall.moving = false;
            secAutoLaunch = 0;
            tiri++;
            // The placed ball is the group's first member, marked and listed before its neighbours
            // are examined.
            matrix[xl][ry].type = shotBall.type;
            typeDestroy = shotBall.type;

            // la pallina appena piazzata e' la prima del gruppo
            cArray = 0;
            arrayDestroy[cArray][0] = xl;
            arrayDestroy[cArray][1] = ry;
            matrix[xl][ry].type += 10;

            cArray++;
            checkDestroy(xl, ry);

            // The list grows while it is scanned, so this walk reaches the whole connected group
            // of the shot's colour.
            for (int i = 1; i < cArray; i++) {
                checkDestroy(arrayDestroy[i][0], arrayDestroy[i][1]);
            }
            // meno di 3 palline uguali: niente esplosione
            if (cArray <= 2) {
                // Removing the +10 restores the original colours of the too-small group.
                for (int i = 0; i < cArray; i++) {
                    matrix[arrayDestroy[i][0]][arrayDestroy[i][1]].type -= 10;
                }
            } else {
                // In normal mode the score thresholds may raise the level before this shot's
                // points are added.
                if (modalità == "normal") {
                    checkLevel();
                }

                // checkVoid runs before addScore so the balls it cuts off are counted as falling.
                checkVoid();

                addScore();

                if ((modalità == "puzzle") && !finish) {
                    finish = checkFinish();
                }
            }

            // raggiunto il massimo dei tiri si aggiunge una riga
            if (tiri >= maxTiri) {
                // startOffset flips with each added row because addLine moves every row down by
                // one, which swaps each row's parity.
                tiri = 0;
                addLine();
                if (startOffset) {
                    startOffset = false;
                } else {
                    startOffset = true;
                }
            }

            checkGameOver();

            if (!this.gameover && !this.finish) {
                newBall();
            }
        }

        // A moving ball leaves the board unrepainted, and a landing forces a full repaint.
        if (shotBall.moving) {
            needsRedraw = false;
        } else if (hit) {
            needsRedraw = true;
        }
    }

    public void addScore() {
        // punteggio base
        score += cArray * ptPallinaEsplosa;

        // palline che cadono
        for (int j = 0; j <= matrixMaxY; j++) {
            // Each exploded ball gives ptPallinaEsplosa and each falling coloured ball gives
            // ptPallinaVolante: a group of 4 that drops 3 more scores 4 * 10 + 3 * 20 = 100.
            for (int i = 0; i < matrixMaxX; i++) {
                if (matrix[i][j].falling && (matrix[i][j].type > 0 && matrix[i][j].type < 9)) {
                    score += ptPallinaVolante;
                }
            }
        }
    }

    // livello e tiri massimi in base al punteggio (modalita' normal)
    public void checkLevel() {
        // The level rises by one per 2000 points from 2000 up to 24000, and from level 7 each
        // level also lowers maxTiri from 7 down to 2, so rows arrive sooner. Scores below 2000 or
        // from 24000 change nothing; 14500 gives level 8 with 6 shots per row.
        previousLevel = livello;

        if ((score >= 2000) && (score < 4000)) {
            livello = 2;
        } else if ((score >= 4000) && (score < 6000)) {
            livello = 3;
        } else if ((score >= 6000) && (score < 8000)) {
            livello = 4;
        } else if ((score >= 8000) && (score < 10000)) {
            livello = 5;
        } else if ((score >= 10000) && (score < 12000)) {
            livello = 6;
        } else if ((score >= 12000) && (score < 14000)) {
            livello = 7;
            maxTiri = 7;
        } else if ((score >= 14000) && (score < 16000)) {
            livello = 8;
            maxTiri = 6;
        } else if ((score >= 16000) && (score < 18000)) {
            livello = 9;
            maxTiri = 5;
        } else if ((score >= 18000) && (score < 20000)) {
            livello = 10;
            maxTiri = 4;
        } else if ((score >= 20000) && (score < 22000)) {
            livello = 11;
            maxTiri = 3;
        } else if ((score >= 22000) && (score < 24000)) {
            livello = 12;
            maxTiri = 2;
        }
    }

    public boolean drawMessage(String string) {
        return drawMessage(Cx.bufferGraphics, string);
    }

    /**
     * Messaggio animato al centro dello schermo; ritorna true a animazione
     * finita.
     */
    public boolean drawMessage(Graphics graphics, String string) {
        // Each call advances animCompleted by 2: up to 20 the box opens (width animCompleted *
        // sw), through 80 it is full width 20 * sw with the text, below 100 it closes, and from
        // 100 on nothing is drawn and messageDone becomes true. A text 90 pixels wide gives sw =
        // 90 / 18 + 1 = 6, so the open box is 120 wide; a full message takes 51 calls.
        messageDone = false;
        int my = Cx.bufferHeight / 2 - 6;
        // larghezza del riquadro in base al testo
        int sw = Cx.textWidth(string) / 18 + 1;

        if (animCompleted < 100) {
            animCompleted += 2;

            if (animCompleted <= 20) {
                // il riquadro si apre
                int sx = sw * animCompleted >> 1;
                graphics.setColor(255, 255, 255);
                Cx.drawRoundRect(graphics, 4, Cx.centerX - sx, my, animCompleted * sw, 24, 25, 25);

                graphics.setColor(150, 150, 150);
                Cx.drawRoundRect(graphics, 3, Cx.centerX - sx, my, animCompleted * sw, 24, 20, 20);

            } else if (animCompleted <= 80) {
                graphics.setColor(255, 255, 255);
                Cx.drawRoundRect(graphics, 4, Cx.centerX - 10 * sw, my, 20 * sw, 24, 25, 25);

                graphics.setColor(150, 150, 150);
                Cx.drawRoundRect(graphics, 3, Cx.centerX - 10 * sw, my, 20 * sw, 24, 20, 20);

                graphics.setColor(255, 30, 0);
                Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, Cx.bufferHeight / 2, string, 0);
            } else if (animCompleted < 100) {
                // il riquadro si chiude
                int sx = (100 - animCompleted) * sw >> 1;

                graphics.setColor(255, 255, 255);
                Cx.drawRoundRect(graphics, 4, Cx.centerX - sx, my, (100 - animCompleted) * sw, 24, 25, 25);

                graphics.setColor(150, 150, 150);
                Cx.drawRoundRect(graphics, 3, Cx.centerX - sx, my, (100 - animCompleted) * sw, 24, 20, 20);
            }
        } else {
            messageDone = true;
        }

        return messageDone;
    }

    /**
     * Chiede conferma di uscita
     */
    public void drawAskExit(Graphics graphics) {
        // Same layout as drawAskContinue, with label 6 plus " ?" as the title.
        int f = Cx.font.getHeight();
        int top = Cx.centerY - 3 * (f >> 1);

        int ctw = Cx.textWidth(Cx.labels[6] + " ?");
        int sqw = Cx.textWidth(Cx.labels[11]);
        int usw = Cx.textWidth(Cx.labels[12]);

        // la frase piu' larga
        sqw = Math.max(ctw, sqw);
        sqw = Math.max(sqw, usw);

        // 5 pixel di margine per lato
        sqw = sqw + 10;
        int sq = sqw >> 1;

        graphics.setColor(255, 255, 255);
        Cx.drawRoundRect(graphics, 4, Cx.centerX - sq, top, sqw, 3 * f + 6, 25, 25);

        graphics.setColor(150, 150, 150);
        Cx.drawRoundRect(graphics, 3, Cx.centerX - sq, top, sqw, 3 * f + 6, 20, 20);

        int y0 = top + 4;
        graphics.setColor(0, 50, 255);
        Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, y0, Cx.labels[6] + " ?", 0);

        if (menu == 1) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(200, 200, 200);
        }
        y0 += Cx.font.getHeight();
        Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, y0, Cx.labels[11], 0);

        if (menu == 2) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(200, 200, 200);
        }
        y0 += Cx.font.getHeight();

        Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, y0, Cx.labels[12], 0);

        // Softkeys
        Cx.drawSoftKeyBar(graphics, true,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[22]);
        Cx.drawSoftKeyBar(graphics, false,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[23]);
    }

    /**
     * Schermata di pausa
     */
    public void drawPause(Graphics graphics) {
        // Shows soft keys for resuming and for sound, using label 2, which updateSound keeps
        // suffixed with the on/off word, plus a box around label 17 at the centre; textWidth + 8
        // >> 1 below is half of the text width plus 8.
        Cx.drawSoftKeyBar(graphics, true,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[22]);
        Cx.drawSoftKeyBar(graphics, false,
                GameCanvas.packRgb(255, 255, 255),
                GameCanvas.packRgb(190, 190, 190),
                GameCanvas.packRgb(0, 0, 255),
                Cx.labels[2]);

        // mezza larghezza della scritta
        int sw = Cx.textWidth(Cx.labels[17]) + 8 >> 1;
        int lh = Cx.textHeight();

        graphics.setColor(255, 255, 255);
        Cx.drawRoundRect(graphics, 4, Cx.centerX - sw, Cx.centerY - lh + 4, 2 * sw, lh + 4, 25, 25);
        graphics.setColor(150, 150, 150);
        Cx.drawRoundRect(graphics, 3, Cx.centerX - sw, Cx.centerY - lh + 4, 2 * sw, lh + 4, 20, 20);
        graphics.setColor(255, 0, 0);
        Cx.drawTextTo(graphics, 1, Cx.centerX, Cx.centerY - lh + (lh >> 1), Cx.labels[17], 0);
    }

    /**
     * Game Over: le scritte entrano dai lati, poi compare il menu
     */
    public void drawGameOver(Graphics graphics) {
        // animGameOver grows by 5 per frame. "Game" slides in from the left until it is centred,
        // then "Over" slides in from the right one image height lower; once animGameOver passes
        // the buffer width plus half of both widths, the two-option box appears below them with
        // the item matching menu in red.
        int y = Cx.bufferHeight / 2 - Cx.bobHeight(31) / 2 - 20;
        if (animBallGameOver < matrixMaxY) {
            animBallGameOver++;
        }

        if (animGameOver <= Cx.bufferWidth + Cx.bobWidth(31) / 2 + Cx.bobWidth(32) / 2) {
            animGameOver += 5;
        } else {
            int sqw = Cx.textWidth(Cx.labels[11]);
            int ctw = Cx.textWidth(Cx.labels[10]);
            int usw = Cx.textWidth(Cx.labels[12]);
            // la frase piu' larga
            int sw = Math.max(sqw, ctw);
            sw = Math.max(sw, usw);
            sw = sw + 10;
            int f = Cx.font.getHeight();
            int sqh = 3 * f;

            // sotto alle scritte
            int dy = y + Cx.bobHeight(31) + Cx.bobHeight(32) + 4;

            graphics.setColor(255, 255, 255);
            Cx.drawRoundRect(graphics, 4, Cx.centerX - (sw >> 1), dy, sw, sqh + 6, 25, 25);
            graphics.setColor(150, 150, 150);
            Cx.drawRoundRect(graphics, 3, Cx.centerX - (sw >> 1), dy, sw, sqh + 6, 20, 20);

            graphics.setColor(0, 50, 255);
            Cx.drawTextTo(graphics, 1, Cx.centerX, dy + 4, Cx.labels[10], 0);

            if (menu == 1) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(200, 200, 200);
            }
            Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, dy + 4 + f, Cx.labels[11], 0);

            if (menu == 2) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(200, 200, 200);
            }
            Cx.drawTextTo(graphics, 1, Cx.bufferWidth / 2, dy + 4 + 2 * f, Cx.labels[12], 0);

            Cx.drawSoftKeyBar(graphics, true,
                    GameCanvas.packRgb(255, 255, 255),
                    GameCanvas.packRgb(190, 190, 190),
                    GameCanvas.packRgb(0, 0, 255),
                    Cx.labels[22]);
        }
        // "Game" entra da sinistra
        if (animGameOver <= Cx.bufferWidth / 2 + Cx.bobWidth(31) / 2) {
            Cx.drawBob(graphics, 31, animGameOver - Cx.bobWidth(31) / 2, y, 1);
        } else {
            Cx.drawBob(graphics, 31, Cx.bufferWidth / 2, y, 1);
        }

        // "Over" entra da destra
        if (animGameOver > Cx.bufferWidth / 2 + Cx.bobWidth(31) / 2) {
            Cx.drawBob(graphics,
                    32,
                    Cx.bufferWidth + Cx.bobWidth(32) / 2 - (animGameOver - (Cx.bufferWidth / 2 + Cx.bobWidth(32) / 2)),
                    y + Cx.bobHeight(32),
                    1);
        }
    }

    /**
     * Game over se nell'ultima riga c'e' una pallina
     */
    public void checkGameOver() {
        // Ends the game when any settled ball or stud (types 1-9, not falling) sits in the last
        // row; the theme stops and the game-over sound plays on channel 3 only with sound on. The
        // early return keeps the sound from replaying, since addLine and checkCollision both call
        // this.
        if (gameover) {
            return;
        }
        int r = matrixMaxY;
        for (int i = 0; i < matrixMaxX; i++) {
            if (matrix[i][r].type > 0 && matrix[i][r].type < 10 && !matrix[i][r].falling) {
                System.out.println("ha sbroccato " + i + " " + r);
                gameover = true;

                // solo se il suono e' attivo
                if (Cx.soundOn) {
                    stopGameMusic();
                    soundPlayer.play(3, soundPlayer.volume, 1);
                }

                tiri = 0;
            }
        }
    }

    /**
     * Sposta la matrice in basso di una riga e ne aggiunge una nuova in cima:
     * palline casuali in modalita' normal, chiodi in modalita' puzzle.
     */
    public void addLine() {
        // Copies each row's type and flags one row down, working from the bottom up so no row is
        // overwritten before it is copied; the last row's old content is lost, and the cells keep
        // their pixel centres. Row 0 is then refilled with random colours in normal mode (the same
        // ranges as newBall) or with studs in puzzle mode, where shiftRow, -1 until the first
        // pushed row, also advances.
        for (int i = matrixMaxY; i >= 0; i--) {
            for (int j = 0; j < matrixMaxX; j++) {
                if (i > 0) {
                    matrix[j][i].type = matrix[j][i - 1].type;
                    matrix[j][i].attached = matrix[j][i - 1].attached;
                    matrix[j][i].falling = matrix[j][i - 1].falling;
                    matrix[j][i].visited = matrix[j][i - 1].visited;
                } else {
                    if (modalità == "normal") {
                        if (livello <= 6) {
                            matrix[j][i].type = Cx.randomInt(livello + 2) + 1;
                        } else {
                            matrix[j][i].type = Cx.randomInt(8) + 1;
                        }
                    } else {
                        // chiodo
                        matrix[j][i].type = 9;
                    }
                    matrix[j][i].attached = true;
                    matrix[j][i].falling = false;
                    matrix[j][i].moving = false;
                    matrix[j][i].visited = false;
                }
            }
        }

        if (modalità == "puzzle") {
            shiftRow++;
        }

        checkGameOver();
    }

    /**
     * Clears visited on rows 1 to matrixMaxY - 1; esistePercorso returns for row 0 before it marks
     * anything there.
     */
    public void resetVisit() {
        for (int j = 1; j < matrixMaxY; j++) {
            for (int i = 0; i < matrixMaxX; i++) {
                matrix[i][j].visited = false;
            }
        }
    }

    /**
     * Clears attached on the same inner rows so checkVoid recomputes it; row 0 and the last row
     * keep their flags.
     */
    public void resetAtt() {
        for (int j = 1; j < matrixMaxY; j++) {
            for (int i = 0; i < matrixMaxX; i++) {
                matrix[i][j].attached = false;
            }
        }
    }

    /**
     * Fa cadere tutte le palline non attaccate
     */
    public void destroyAttaccata() {
        // Sets falling on each inner-row cell left unattached, including empty cells, since
        // esistePercorso returns false for them; drawMatrixBall empties them all when the fall
        // ends.
        for (int j = 1; j < matrixMaxY; j++) {
            for (int i = 0; i < matrixMaxX; i++) {
                if (!matrix[i][j].attached) {
                    matrix[i][j].falling = true;
                }
            }
        }
    }

    /**
     * Avvia una partita nuova o continua quella salvata
     */
    public final void startGame(boolean continueGame) {
        // Starts a puzzle game at level 1 or at the loaded level: the map loads first, then the
        // cached asset indices are reset so every scenery loader reloads after unloadSmallBalls
        // has freed the menu assets. The score is zeroed only for a new game, after caricaLivello,
        // so a continued game keeps the loaded score.
        stopMenuMusic();

        if (!continueGame) {
            livello = 1;
        }

        caricaLivello(livello);
        // forza il caricamento della grafica del livello
        backgroundIndex = -1;
        baseIndex = -1;
        ballSetIndex = -1;
        themeIndex = -1;

        initLoadingPercent(true);

        unloadSmallBalls();

        loadGeneralGameItems();

        loadBackground(levelScenery(livello));
        loadBaseSet(levelScenery(livello));
        loadBallSet(sceneryIndex(levelScenery(livello)));
        loadTheme(levelScenery(livello));

        fillLoadingPercent(true);

        needsRedraw = true;
        drawBackground();
        drawMatrixBall();

        form = "game";

        if (!continueGame) {
            score = 0;
        }
    }

    /**
     * Segna come cadenti le palline non collegate alla riga superiore
     */
    public void checkVoid() {
        // Recomputes which balls hang from row 0: attached is cleared on the inner rows, then each
        // inner cell is searched from bottom-right to top-left with a fresh visited set, and the
        // result is stored in attached, which later searches accept as proof of a path. Unattached
        // inner cells then start falling.
        resetAtt();
        for (int j = matrixMaxY - 1; j >= 1; j--) {
            for (int i = matrixMaxX - 1; i >= 0; i--) {
                resetVisit();
                matrix[i][j].attached = esistePercorso(matrix[i][j], i, j);
            }
        }
        destroyAttaccata();
    }

    /**
     * Cerca ricorsivamente un percorso di palline fino alla prima riga
     */
    public boolean esistePercorso(Bubble ball, int x, int y) {
        // Depth-first search from (x, y) toward row 0 through non-empty cells of type up to 10
        // that aren't visited yet. It returns true at once for a cell already attached or for any
        // non-empty cell in row 0, and tries up, the upper diagonal, left, right, down and the
        // lower diagonal in that order. ball must be matrix[x][y], since it is the one marked
        // visited.
        boolean raggiungibile = false;

        // casella vuota
        if (matrix[x][y].type == 0) {
            return false;
        }
        // gia' trovata attaccata
        if (matrix[x][y].attached) {
            return true;
        }
        // prima riga
        if (y == 0 && matrix[x][y].type != 0) {
            return true;
        }
        ball.visited = true;

        if (y > 0) {
            if (!matrix[x][y - 1].visited
                    && matrix[x][y - 1].type <= 10
                    && matrix[x][y - 1].type != 0
                    && esistePercorso(matrix[x][y - 1], x, y - 1)) {
                raggiungibile = true;
                return true;
            }

            int o;
            if (y % 2 != 0) {
                o = ballSize / 2;
            } else {
                o = 0;
            }
            // The diagonal side follows row parity combined with startOffset, flipped here when
            // startOffset is false.
            if (!startOffset) {
                if (o > 0) {
                    o = 0;
                } else {
                    o = ballSize / 2;
                }
            }

            if (o == 0) {
                if (x < matrixMaxX - 1
                        && !matrix[x + 1][y - 1].visited
                        && matrix[x + 1][y - 1].type <= 10
                        && matrix[x + 1][y - 1].type != 0
                        && esistePercorso(matrix[x + 1][y - 1], x + 1, y - 1)) {
                    return true;
                }
            } else if (x > 0
                    && !matrix[x - 1][y - 1].visited
                    && matrix[x - 1][y - 1].type <= 10
                    && matrix[x - 1][y - 1].type != 0
                    && esistePercorso(matrix[x - 1][y - 1], x - 1, y - 1)) {
                return true;
            }
        }

        if (x > 0
                && !matrix[x - 1][y].visited
                && matrix[x - 1][y].type <= 10
                && matrix[x - 1][y].type != 0
                && esistePercorso(matrix[x - 1][y], x - 1, y)) {
            return true;
        }
        if (x < matrixMaxX - 1
                && !matrix[x + 1][y].visited
                && matrix[x + 1][y].type <= 10
                && matrix[x + 1][y].type != 0
                && esistePercorso(matrix[x + 1][y], x + 1, y)) {
            return true;
        }
        if (y < matrixMaxY - 1) {
            if (!matrix[x][y + 1].visited
                    && matrix[x][y + 1].type <= 10
                    && matrix[x][y + 1].type != 0
                    && esistePercorso(matrix[x][y + 1], x, y + 1)) {
                return true;
            }

            int o;
            if (y % 2 != 0) {
                o = ballSize / 2;
            } else {
                o = 0;
            }
            if (!startOffset) {
                if (o > 0) {
                    o = 0;
                } else {
                    o = ballSize / 2;
                }
            }

            if (o == 0) {
                if (x < matrixMaxX - 1
                        && !matrix[x + 1][y + 1].visited
                        && matrix[x + 1][y + 1].type <= 10
                        && matrix[x + 1][y + 1].type != 0
                        && esistePercorso(matrix[x + 1][y + 1], x + 1, y + 1)) {
                    return true;
                }
            } else if (x > 0
                    && !matrix[x - 1][y + 1].visited
                    && matrix[x - 1][y + 1].type <= 10
                    && matrix[x - 1][y + 1].type != 0
                    && esistePercorso(matrix[x - 1][y + 1], x - 1, y + 1)) {
                return true;
            }
        }

        return raggiungibile;
    }

    /**
     * Shows the logo transition, holds for 2 seconds, then frees slot 20.
     */
    public void splashScreen() {
        Cx.transitionText(2, 20, 0, 100, "/logo");
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        Cx.bobs[20] = null;
        System.gc();
    }

    /**
     * Tasti del menu del tipo di gioco
     */
    public void controllaTastiMenuMode() {
        // Handles the mode menu: the up and down groups cycle menu 1-3 and start the label slide.
        // Confirm on item 1 opens the continue dialog when a saved match exists or else starts a
        // new puzzle game; item 2 starts normal mode from level 0 unless the build is
        // unregistered; item 3 returns to the main menu. Cancel also returns there.
        if (!Cx.isKeyDown(-1) && !Cx.isKeyDown(Canvas.KEY_NUM2) && !Cx.isKeyDown(-10) && !Cx.isKeyDown(-59)) {
            if (!Cx.isKeyDown(-2) && !Cx.isKeyDown(Canvas.KEY_NUM8) && !Cx.isKeyDown(-11) && !Cx.isKeyDown(-60)) {
                if (Cx.isKeyDown(-5)
                        || Cx.isOkDown()
                        || Cx.isKeyDown(Canvas.KEY_NUM5)
                        || Cx.isKeyDown(13)
                        || Cx.isKeyDown(32)) {
                    menuDirty = false;
                    Cx.clearKeys();
                    if (menu == 1) {
                        // chiede se continuare la partita salvata
                        if (Cx.storeExists("bubblematch")) {
                            menu = 1;
                            form = "askcontinue";
                            drawSkyGradient();
                        } else {
                            startGame(false);
                        }
                    } else if (menu == 2) {
                        stopMenuMusic();

                        if (Cx.unregistered) {
                            Cx.showMessage(Cx.labels[20]);
                            form = "menumode";
                            return;
                        }

                        // The cached indices are reset so every loader reloads for normal mode.
                        backgroundIndex = -1;
                        baseIndex = -1;
                        ballSetIndex = -1;
                        themeIndex = -1;

                        initLoadingPercent(true);

                        unloadSmallBalls();

                        loadGeneralGameItems();

                        loadBackground(levelScenery(1));
                        loadBaseSet(levelScenery(1));
                        loadBallSet(sceneryIndex(levelScenery(1)));
                        System.out.println("loadGameSong(getLevelSceneryNumber(livello));");
                        loadTheme(levelScenery(livello));

                        fillLoadingPercent(true);

                        // livello 0: modalita' normal
                        livello = 0;
                        // caricaLivello sees 0, selects normal mode and sets livello to 1.
                        caricaLivello(livello);

                        needsRedraw = true;
                        drawBackground();
                        drawMatrixBall();

                        // The theme is requested again for the updated level; loadTheme skips it
                        // when the scenery is unchanged.
                        loadTheme(levelScenery(livello));

                        form = "game";

                        score = 0;

                        startGameMusic();
                    } else if (menu == 3) {
                        stopGameMusic();
                        form = "menu";
                    }
                    // Selection goes back to the first item after any confirm.
                    menu = 1;
                }
            } else {
                Cx.clearKeys();
                menu++;
                offAltezza = 17;
                if (menu > 3) {
                    menu = 1;
                }
            }
        } else {
            Cx.clearKeys();
            menu--;
            offAltezza = -17;
            if (menu < 1) {
                menu = 3;
            }
        }

        if (Cx.isCancelDown()) {
            stopGameMusic();
            form = "menu";
            menu = 1;
        }
    }

    /**
     * Tasti del menu principale
     */
    public void controllaTastiMenu() {
        // Main menu keys: the two side groups only clear keys, and the up and down groups cycle
        // menu through 1-6 (1-5 when registered) and start the slide. Confirm runs the item: mode
        // menu, sound toggle, help or about text in the current language, then registration or the
        // exit prompt. The nested negated tests give each key group priority over the ones after
        // it.
        if (!Cx.isKeyDown(-4) && !Cx.isKeyDown(Canvas.KEY_NUM6) && !Cx.isKeyDown(-12) && !Cx.isKeyDown(-62)) {
            if (!Cx.isKeyDown(-3) && !Cx.isKeyDown(Canvas.KEY_NUM4) && !Cx.isKeyDown(-13) && !Cx.isKeyDown(-61)) {
                if (!Cx.isKeyDown(-1) && !Cx.isKeyDown(Canvas.KEY_NUM2) && !Cx.isKeyDown(-10) && !Cx.isKeyDown(-59)) {
                    if (!Cx.isKeyDown(-2) && !Cx.isKeyDown(Canvas.KEY_NUM8) && !Cx.isKeyDown(-11) && !Cx.isKeyDown(-60)) {
                        if (Cx.isKeyDown(-5)
                                || Cx.isOkDown()
                                || Cx.isKeyDown(Canvas.KEY_NUM5)
                                || Cx.isKeyDown(13)
                                || Cx.isKeyDown(32)) {
                            Cx.clearKeys();

                            if (menu == 1) {
                                form = "menumode";
                                menu = 1;
                            } else if (menu == 2) {
                                // suono on / off
                                if (Cx.soundOn) {
                                    Cx.soundOn = false;
                                    stopMenuMusic();
                                } else {
                                    Cx.soundOn = true;
                                }
                                updateSound();
                            } else if (menu == 3) {
                                Cx.showText("/help_" + Cx.langIndex + ".txt", 1);
                                // The text screen drew over the menu, so the background is marked
                                // dirty, repainted and shown.
                                menuDirty = true;
                                drawMenuBackground();
                                Cx.repaintFrame();
                            } else if (menu == 4) {
                                Cx.showText("/about_" + Cx.langIndex + ".txt", 0);
                                menuDirty = true;
                                drawMenuBackground();
                                Cx.repaintFrame();
                            } else if (menu == 5) {
                                if (Cx.unregistered) {
                                    Cx.checkRegistration();
                                } else {
                                    askExit = true;
                                    menu = 1;
                                }
                            } else if (menu == 6) {
                                askExit = true; // chiedo conferma
                                menu = 1;
                            }
                        }
                    } else {
                        Cx.clearKeys();
                        menu++;
                        offAltezza = 17;
                        if (Cx.unregistered) {
                            if (menu > 6) {
                                menu = 1;
                            }
                        } else if (menu > 5) {
                            menu = 1;
                        }
                    }
                } else {
                    Cx.clearKeys();
                    menu--;
                    offAltezza = -17;
                    if (Cx.unregistered) {
                        if (menu < 1) {
                            menu = 6;
                        }
                    } else if (menu < 1) {
                        menu = 5;
                    }
                }
            } else {
                Cx.clearKeys();
            }
        } else {
            Cx.clearKeys();
        }

        if (Cx.isKeyDown(Canvas.KEY_POUND)) {
            Cx.clearKeys();
        }
    }

    /**
     * Tasti del menu di game over
     */
    public void controllaTastiGameOver() {
        // Game-over menu: up and down toggle between item 1 (same mode again) and item 2 (main
        // menu), and side keys are swallowed. Confirm stops the game-over sound and resets the
        // stud row, legs and asset caches before acting.
        if (Cx.isKeyDown(-4) || Cx.isKeyDown(Canvas.KEY_NUM6) || Cx.isKeyDown(-12) || Cx.isKeyDown(-62)) {
            Cx.clearKeys();
        } else if (Cx.isKeyDown(-3) || Cx.isKeyDown(Canvas.KEY_NUM4) || Cx.isKeyDown(-13) || Cx.isKeyDown(-61)) {
            Cx.clearKeys();
        } else if (Cx.isKeyDown(-1) || Cx.isKeyDown(Canvas.KEY_NUM2) || Cx.isKeyDown(-10) || Cx.isKeyDown(-59)) {
            Cx.clearKeys();
            menu--;
            if (menu < 1) {
                menu = 2;
            }
        } else if (Cx.isKeyDown(-2) || Cx.isKeyDown(Canvas.KEY_NUM8) || Cx.isKeyDown(-11) || Cx.isKeyDown(-60)) {
            Cx.clearKeys();
            menu++;
            if (menu > 2) {
                menu = 1;
            }
        } else if (Cx.isKeyDown(-5)
                || Cx.isOkDown()
                || Cx.isKeyDown(Canvas.KEY_NUM5)
                || Cx.isKeyDown(13)
                || Cx.isKeyDown(32)) {
            soundPlayer.stop(3);

            shiftRow = -1;
            legsY = -100;

            // forza il ricaricamento della grafica
            backgroundIndex = -1;
            baseIndex = -1;
            ballSetIndex = -1;
            themeIndex = -1;
            Cx.clearKeys();

            if (menu == 1) {
                // nuova partita nella stessa modalita'
                needsRedraw = true;
                Cx.clearBuffer();

                // Normal mode restarts at level 0 with zero score, and assets load before
                // caricaLivello turns level 0 into 1; puzzle mode replays the current level.
                if (modalità == "normal") {
                    score = 0;
                    livello = 0;
                    initLoadingPercent(true);

                    unloadSmallBalls();

                    loadGeneralGameItems();

                    loadBackground(levelScenery(livello));
                    loadBaseSet(levelScenery(livello));
                    loadBallSet(sceneryIndex(levelScenery(livello)));
                    loadTheme(levelScenery(livello));

                    caricaLivello(livello);

                    form = "game";
                } else if (modalità == "puzzle") {
                    score = 0;

                    initLoadingPercent(true);

                    unloadSmallBalls();

                    loadGeneralGameItems();

                    loadBackground(levelScenery(livello));
                    loadBaseSet(levelScenery(livello));
                    loadBallSet(sceneryIndex(levelScenery(livello)));
                    loadTheme(levelScenery(livello));

                    caricaLivello(livello);

                    form = "game";
                }

                animGameOver = 0;
                animBallGameOver = 0;

                gameover = false;

                // Fades with sprites suspended so the reloaded board appears cleanly after the
                // switch.
                skipDraw = true;
                Cx.transition(1, 255, 255, 255);
                Cx.transition(1, 0, 0, 0);
                skipDraw = false;
            } else if (menu == 2) {
                // torna al menu principale
                animGameOver = 0;
                animBallGameOver = 0;

                score = 0;

                gameover = false;

                skipDraw = true;
                Cx.transition(1, 255, 255, 255);
                Cx.transition(1, 0, 0, 0);
                skipDraw = false;

                stopGameMusic();
                unloadGameImages();
                unloadLevelAssets();

                initLoadingPercent(false);

                loadMenuImages();

                fillLoadingPercent(false);

                form = "menu";

                menuDirty = true;
                drawMenuBackground();
            }

            menu = 1;
        }
    }

    /**
     * Tasti della pausa
     */
    public void controllaTastiPause() {
        // OK resumes through enterPauseResume; cancel toggles sound, stopping the theme when
        // switching off, and rebuilds the label shown on the soft key.
        if (Cx.isOkDown()) {
            Cx.releaseOk();
            enterPauseResume();
        } else if (Cx.isCancelDown()) {
            Cx.releaseCancel();

            // suono on / off
            if (Cx.soundOn) {
                Cx.soundOn = false;
                stopGameMusic();
            } else {
                Cx.soundOn = true;
            }

            updateSound();
        }
    }

    /**
     * Tasti della conferma di uscita dall'applicazione
     */
    public void controllaAskExit() {
        // Exit prompt on the main menu: up and down choose 1 or 2, confirm on 1 stops all sounds
        // and sets ExitApp, and confirm on 2 closes the prompt. Closing by choice or by cancel
        // puts the selection back on the exit item, 6 when unregistered or 5 when registered.
        if (Cx.isKeyDown(-1) || Cx.isKeyDown(Canvas.KEY_NUM2) || Cx.isKeyDown(-10) || Cx.isKeyDown(-59)) {
            Cx.clearKeys();
            this.menu--;
            if (this.menu < 1) {
                this.menu = 2;
            }
        } else if (Cx.isKeyDown(-2) || Cx.isKeyDown(Canvas.KEY_NUM8) || Cx.isKeyDown(-11) || Cx.isKeyDown(-60)) {
            Cx.clearKeys();
            this.menu++;
            if (this.menu > 2) {
                this.menu = 1;
            }
        } else if (Cx.isKeyDown(-5) || Cx.isOkDown()) {
            Cx.clearKeys();
            if (this.menu == 1) {
                // esce dall'applicazione
                stopAllSounds();
                ExitApp = true;
                askExit = false;
            } else if (this.menu == 2) {
                askExit = false;
                if (Cx.unregistered) {
                    menu = 6;
                } else {
                    menu = 5;
                }
            }
        } else if (Cx.isCancelDown()) {
            Cx.clearKeys();
            askExit = false;
            if (Cx.unregistered) {
                menu = 6;
            } else {
                menu = 5;
            }
        }
    }

    /**
     * Tasti della conferma di uscita dalla partita
     */
    public void controllaTastiExit() {
        // Quit prompt during play, opened by controllaTasti with item 2 selected: confirm on 1
        // abandons the game, unloads the game assets and reloads the menu, while confirm on 2 or
        // cancel returns to play with a full repaint. The theme stopped when the prompt opened
        // resumes through MainLoop's startGameMusic.
        if (Cx.isKeyDown(-1) || Cx.isKeyDown(Canvas.KEY_NUM2) || Cx.isKeyDown(-10) || Cx.isKeyDown(-59)) {
            Cx.clearKeys();
            this.menu--;
            if (this.menu < 1) {
                this.menu = 2;
            }
        } else if (Cx.isKeyDown(-2) || Cx.isKeyDown(Canvas.KEY_NUM8) || Cx.isKeyDown(-11) || Cx.isKeyDown(-60)) {
            Cx.clearKeys();
            this.menu++;
            if (this.menu > 2) {
                this.menu = 1;
            }
        } else if (Cx.isKeyDown(-5)
                || Cx.isOkDown()
                || Cx.isKeyDown(Canvas.KEY_NUM5)
                || Cx.isKeyDown(13)
                || Cx.isKeyDown(32)) {
            Cx.clearKeys();
            if (this.menu == 1) {
                // abbandona la partita e torna al menu
                shiftRow = -1;
                legsY = -100;

                animGameOver = 0;
                askExit = false;

                score = 0;

                gameover = false;

                skipDraw = true;
                Cx.transition(1, 255, 255, 255);
                Cx.transition(1, 0, 0, 0);
                skipDraw = false;

                stopGameMusic();
                unloadGameImages();
                unloadLevelAssets();

                initLoadingPercent(false);

                loadMenuImages();

                fillLoadingPercent(false);

                menuDirty = true;
                drawMenuBackground();

                form = "menu";
            } else if (this.menu == 2) {
                askExit = false;
                needsRedraw = true;
            }

            menu = 1;
        }

        if (Cx.isCancelDown()) {
            // torna al gioco
            Cx.clearKeys();
            askExit = false;
            needsRedraw = true;
            menu = 1;
        }
    }

    /**
     * Tasti durante il gioco: mira, sparo, uscita e pausa
     */
    public void controllaTasti() {
        // In-game keys. KEY_NUM3 and KEY_NUM1 are released after each read, so they turn the aim 2
        // degrees per press; the other side groups aren't released and keep turning it every frame
        // while held. The aim stays within 20-160 degrees. A fire key starts a launch only while
        // the shot rests, cancel opens the quit prompt and OK pauses.
        if (Cx.isKeyDown(Canvas.KEY_NUM3)) {
            Cx.releaseKey(Canvas.KEY_NUM3);
            if (aimer.angle > 20) {
                aimer.angle -= 2;
            }
        } else if (Cx.isKeyDown(Canvas.KEY_NUM2)) {
            Cx.releaseKey(Canvas.KEY_NUM2);
        } else if (Cx.isKeyDown(Canvas.KEY_NUM1)) {
            Cx.releaseKey(Canvas.KEY_NUM1);
            if (aimer.angle < 160) {
                aimer.angle += 2;
            }
        } else if (Cx.isKeyDown(-4) || Cx.isKeyDown(Canvas.KEY_NUM6) || Cx.isKeyDown(-12) || Cx.isKeyDown(-62)) {
            if (aimer.angle > 20) {
                aimer.angle -= 2;
            }
        } else if (Cx.isKeyDown(-3) || Cx.isKeyDown(Canvas.KEY_NUM4) || Cx.isKeyDown(-13) || Cx.isKeyDown(-61)) {
            if (aimer.angle < 160) {
                aimer.angle += 2;
            }
        } else if (Cx.isKeyDown(-1)
                || Cx.isKeyDown(-10)
                || Cx.isKeyDown(-59)
                || Cx.isKeyDown(Canvas.KEY_NUM5)
                || Cx.isKeyDown(32)
                || Cx.isKeyDown(-5)
                || Cx.isKeyDown(13)) {
            Cx.releaseKey(-1);
            Cx.releaseKey(-10);
            Cx.releaseKey(-59);
            Cx.releaseKey(Canvas.KEY_NUM5);
            Cx.releaseKey(32);
            Cx.releaseKey(-5);
            Cx.releaseKey(13);
            // sparo
            if (!shotBall.moving) {
                // completa subito le animazioni di caduta ed esplosione
                if (animVoid > 0) {
                    // Setting animVoid to 100 makes the next drawMatrixBall empty the falling
                    // cells, and the marked cells are cleared here, so the board is settled before
                    // the next shot.
                    animVoid = 100;
                    for (int i = 0; i <= matrixMaxY; i++) {
                        for (int j = 0; j < matrixMaxX; j++) {
                            if (matrix[j][i].type > 10) {
                                matrix[j][i].type = 0;
                            }
                        }
                    }
                }
                launching = true;
                aimer.shotAngle = aimer.angle;
            }
            door = 0;
        } else if (Cx.isCancelDown()) {
            stopGameMusic();
            Cx.clearKeys();
            askExit = true;
            // Item 2 is preselected in the quit prompt.
            menu = 2;
        } else if (Cx.isOkDown()) {
            stopGameMusic();
            Cx.clearKeys();
            enterPause();
        }
    }

    /**
     * ferma e rilascia tutti i suoni
     */
    public final void releaseSounds() {
        stopAllSounds();
        unloadSounds();
    }

    /**
     * Releases every player and switches to the pause screen; enterPauseResume has to reload the
     * players it needs.
     */
    public final void enterPause() {
        releaseSounds();

        Cx.skipSleep = true;
        Cx.sleeping = true;

        form = "pause";
    }

    /**
     * Reloads the scenery theme (themeIndex -1 forces it) and the game-over sound that enterPause
     * released, then returns to play with a full repaint. Outside the pause form it only clears
     * paused.
     */
    public final void enterPauseResume() {
        paused = false;

        if (form == "pause") {
            themeIndex = -1;

            loadTheme(levelScenery(livello));
            soundPlayer.load(3, "/gameover", 1);

            form = "game";

            needsRedraw = true;
            drawBackground();
            drawMatrixBall();
        }
    }

    /**
     * Sets paused once start-up has finished; MainLoop reacts on its next pass, pausing a game or
     * releasing sounds in the menus.
     */
    public final void pauseApp() {
        System.out.println(".....pauseApp");

        // la pausa conta solo dopo il caricamento
        if (!soundReady) {
            return;
        }

        paused = true;
    }

    /**
     * Saves the sound setting before telling the platform that the MIDlet has ended.
     */
    public void destroyApp(boolean unconditional) {
        salvaSettaggi();
        notifyDestroyed();
    }

    public static void quitApp() {
    }

    /**
     * Ends the MIDlet without saving settings, unlike destroyApp.
     */
    public void exitApp() {
        notifyDestroyed();
    }
}
