/*
 * Runs a 15×15 five-in-a-row board screen, either as an offline game against a built-in CPU or as
 * an online match relayed through manager.connection. onKey only records what a key means
 * (pendingKey and the menu, dialog and hand flags). onTick applies that once per frame, advances
 * the turn clocks, exchanges moves and chat phrases as six-character blocks, and reacts to the
 * server response codes held in GameConfig. render then draws from the shared fields those two
 * leave, mostly cell by cell. Each side's stones carry per-direction run lengths in a score map:
 * placePiece updates it, isWinningMove tests it for five, and the CPU search reuses it to rate
 * candidate cells. A single instance is shared through getInstance until leave clears it.
 */
package gomoku;

import AlriRex.GameView;
import AlriRex.GameCanvas;

import app.game.GameConfig;
import app.game.model.Cell;
import app.game.model.StringTriple;

import ui.draw.GraphicsUtils;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GomokuBoard implements GameView {
    /**
     * Shared board returned by getInstance. leave sets it back to null, so the next getInstance
     * builds a fresh board, whose constructor calls enter.
     */
    static GameView instance = null;

    /**
     * Supplies the connection used for every outgoing message, and buildPlayerInfo for the
     * chat-bar lines.
     */
    GameCanvas manager;

    final byte turnLimit = 50;

    final byte idleState = 1;
    final byte stateWaiting = 2;
    final byte stateMoving = 3;
    final byte stateEnded = 4;

    /**
     * The four direction values equal the pendingKey codes 0 to 3 that onTick turns into cursor
     * moves. cmdSelect's 5 is the pendingKey case that places a stone.
     */
    final byte dirUp = 0;
    final byte dirDown = 1;
    final byte dirLeft = 2;
    final byte dirRight = 3;

    final byte cmdSelect = 5;
    final byte cmdConfirm = 5;
    final byte cmdCancel = 6;

    /**
     * Image fields are loaded in loadImages and dropped in leave. goldExpImage is the exception:
     * it is loaded only when the match view is drawn.
     */
    Image boardImage;
    Image pieceImage;
    Image selectImage;
    Image topImage;
    Image bottomImage;
    Image emotionImage;
    Image textImage;
    Image letterImage;
    Image raiseHandsImage;
    Image winLoseImage;
    Image numberImage;
    Image waitingImage;
    Image goldExpImage;

    /**
     * Current tone player. playBgm stops and replaces it each time it is called.
     */
    Sound bgmSound;

    /**
     * Tone bytes given to the Sound constructor in playBgm; a fresh Sound is built from them on
     * every call.
     */
    private static byte[] soundData = new byte[]{
            2, 74, 58, 64, 4, 0, 29, 38, -126,
            -80, 33, 3, 16, 33, 4, -107, -127,
            8, 17, -127, 8, 19, -127, 8, 24,
            32, 0
    };

    /**
     * Indexed [y][x]. 0 is empty, and 1 or 2 is the colour of the stone there; that value minus
     * one picks the tile in pieceImage.
     */
    byte[][] boardState = null;
    /**
     * Run lengths for the local player's stones, indexed [y][x][direction]. Direction 0 is
     * vertical, 1 horizontal, 2 the up-left to down-right diagonal and 3 the up-right to down-left
     * diagonal. placePiece uses this map for the local side whatever its colour.
     */
    byte[][][] blackScores = null;
    /**
     * Same layout as blackScores, for the opponent's or the CPU's stones.
     */
    byte[][][] whiteScores = null;

    /**
     * The cursor starts on the centre cell and wraps at every edge.
     */
    byte cursorX = 7, cursorY = 7;
    /**
     * -1 when idle, 5 while the send animation runs and 6 while the receive one runs. animFrame
     * counts up from 0, and onTick stops the animation when it reaches 18.
     */
    byte animState = -1;
    /**
     * Menu position of the phrase being sent. When the send animation finishes, its digit is
     * queued in outgoingPhrases.
     */
    byte phraseIndex = 0;
    byte animFrame = 0;
    /**
     * Received phrase being revealed in the chat bar. While it is non-null, onTick takes no
     * further reply from pendingReplies.
     */
    String opponentMessage = null;
    /**
     * Number of characters shown so far, plus the hold counter used once all of them are shown;
     * advanceOpponentMessage drives both.
     */
    int messageCharPos = 0;
    int messageTick = 0;
    final int messageTickLimit = 127;
    /**
     * Seconds used on the current turn by the local player and by the opponent, measured from
     * turnStartTime and shown as a countdown from 50.
     */
    private int elapsedSeconds;
    private int opponentSeconds;
    /**
     * Opponent seat data stored by setOpponent. drawTopStatus reads its head tile in online mode.
     */
    private Cell opponent;
    /**
     * Lines built by manager.buildPlayerInfo for the opponent, shown one at a time in the bottom
     * bar at index chatScroll.
     */
    private String[] chatLines = null;
    private byte chatScroll = 0;

    /**
     * True while a raise-hand or lower-hand request waits for its L8 or L9 reply. emoteRaised
     * records the outcome and decides which request the next key sends.
     */
    boolean emoteActive = false;
    boolean emoteRaised = false;

    /**
     * Five "xxyy" cell codes from buildLineCodes. They are set only when placePiece finds a five,
     * and read by drawMarkedCells while winner is not -1.
     */
    private String[] winningLine = null;

    /**
     * True when the local side is to move; every accepted placement flips it.
     */
    boolean myTurn;
    /**
     * -1 while play continues, 0 when the local side made five, and 1 when the other side did.
     */
    byte winner = -1;
    boolean moveDirty;
    /**
     * Stone values 1 and 2, assigned by resetGame from GameConfig.playerMovesFirst. Colour 1 is
     * always the side that moves first.
     */
    byte myColor, oppColor;
    /**
     * Counts onTick calls up to 1000, then wraps to 0. Blinking uses frameCounter % 10 < 5, giving
     * five frames on and five frames off.
     */
    int frameCounter;
    /**
     * The most recent stone, the one before it, and the cursor's previous cell. render repaints
     * each one that is set, and resets the previous ones to -1 afterwards.
     */
    byte lastX = -1, lastY = -1;
    byte prevLastX = -1, prevLastY = -1;
    byte prevCursorX = -1, prevCursorY = -1;
    boolean quitDialog;

    /**
     * When true, the next online render repaints the whole board and every stone, then clears the
     * flag. The offline render also repaints while it is true, but never clears it.
     */
    public boolean needsRedraw = true;

    /**
     * Set by a key press after an online result appears. From then on, render shows the match view
     * instead of the board.
     */
    boolean matchViewShown;
    long turnStartTime;
    /**
     * Output of findBestMove, read by placePiece straight after the call.
     */
    byte aiX, aiY;

    /**
     * Eight (dx, dy) neighbour offsets filled by the constructor. findBestMove uses them to find
     * empty cells next to existing stones.
     */
    byte[][] directions = new byte[8][2];

    /**
     * Shared by advanceBroadcastText and advanceOpponentMessage; it makes each reveal one
     * character on every second call.
     */
    boolean blinkToggle;

    String statusText;

    /**
     * Chat menu. The first six entries share their index with messages, so the chosen index is
     * sent as one digit and the receiver shows messages[digit]. The seventh entry, cancel, only
     * closes the menu.
     */
    private String[] menuItems = {"称赞", "挑衅", "激怒", "问候", "道别", "催促", "取消"};


    /**
     * Phrases shown when the opponent sends the matching digit '0' to '5'. isReplyIndex accepts
     * exactly as many digits as there are entries here.
     */
    private String[] messages = {
            "大人的棋艺真是闻所未闻见所未见，我对大人的敬仰如滔滔江水，连绵不绝，一发不可收拾。",
            "就你这水平还想和我玩，回家再去练几年吧！",
            "你是不是在用脚和我玩啊，我家旺财都比你玩得好！",
            "Hey Man！今天赢了几把了^_^？",
            "我要走了，舍不得你啊，下次再玩吧8886",
            "快点下棋吧，我都快睡着了啊！"
    };


    private boolean menuOpen = false;

    private byte menuIndex = 0;


    /**
     * Digits of sent phrases waiting to ride on the next outgoing block. buildMoveCode and the
     * periodic send in onTick each take at most one.
     */
    private Vector outgoingPhrases = null;

    /**
     * Digits received from the opponent; onTick turns them into opponentMessage one at a time.
     */
    private Vector pendingReplies = null;

    /**
     * Set after a forfeit (message 29) or a loss notice (message 27) is sent. While set, onTick
     * sends nothing else, and render draws the waiting box over the board and skips the later
     * overlays.
     */
    private boolean sendingMessage = false;

    /**
     * Cycles 0 to 14 while a hand request waits, and is passed to drawPanel in the match view.
     */
    byte blinkTick = 0;


    /**
     * -1 means no key is queued; other values are consumed once by onTick.
     */
    byte pendingKey = -1;

    /**
     * Caption shown for the pending hand request: raising or lowering the hand.
     */
    private String emoteText = "";

    /**
     * Lazily creates the single board. While an instance exists, the manager passed on later calls
     * is ignored.
     */
    public static GameView getInstance(GameCanvas manager) {
        if (instance == null) {
            instance = new GomokuBoard(manager);
        }
        return instance;
    }

    /**
     * Fills the neighbour table clockwise from up-left, so entries 0 and 4, 1 and 5, 2 and 6, and
     * 3 and 7 point in opposite directions. It then calls enter, which loads images, resets the
     * game and starts the tune.
     */
    public GomokuBoard(GameCanvas manager) {
        this.manager = manager;
        directions[0][0] = (byte) -1;
        directions[0][1] = (byte) -1;

        directions[1][0] = (byte) 0;
        directions[1][1] = (byte) -1;

        directions[2][0] = (byte) 1;
        directions[2][1] = (byte) -1;

        directions[3][0] = (byte) 1;
        directions[3][1] = (byte) 0;

        directions[4][0] = (byte) 1;
        directions[4][1] = (byte) 1;

        directions[5][0] = (byte) 0;
        directions[5][1] = (byte) 1;

        directions[6][0] = (byte) -1;
        directions[6][1] = (byte) 1;

        directions[7][0] = (byte) -1;
        directions[7][1] = (byte) 0;

        enter();
    }

    /**
     * Drops every image, score map, queue and the sound, then clears instance so the board is
     * rebuilt on the next getInstance. The images that loadImages stored in GameConfig are left
     * there.
     */
    public void leave() {
        boardImage = null;
        pieceImage = null;
        selectImage = null;
        topImage = null;
        bottomImage = null;
        textImage = null;
        outgoingPhrases = null;
        pendingReplies = null;
        letterImage = null;
        raiseHandsImage = null;
        winLoseImage = null;
        numberImage = null;
        waitingImage = null;
        goldExpImage = null;
        boardState = null;
        blackScores = null;
        whiteScores = null;
        winningLine = null;
        emotionImage = null;
        bgmSound = null;
        instance = null;
    }

    /**
     * Runs from the constructor and again for every offline rematch. It reloads the images, clears
     * all board state and restarts the tune.
     */
    public void enter() {
        loadImages();
        resetGame();
        playBgm();
    }

    /**
     * Each image goes through GraphicsUtils.loadImage together with its current value. Four of
     * them are kept in GameConfig fields rather than on this board.
     */
    private void loadImages() {
        boardImage = GraphicsUtils.loadImage(boardImage, "/res/pic/game/board.png");
        pieceImage = GraphicsUtils.loadImage(pieceImage, "/res/pic/game/piece.png");
        selectImage = GraphicsUtils.loadImage(selectImage, "/res/pic/game/select.png");
        topImage = GraphicsUtils.loadImage(topImage, "/res/pic/game/top.png");
        bottomImage = GraphicsUtils.loadImage(bottomImage, "/res/pic/game/bottom.png");
        textImage = GraphicsUtils.loadImage(textImage, "/res/pic/game/text.png");

        letterImage = GraphicsUtils.loadImage(letterImage, "/res/pic/hall/letter.png");

        raiseHandsImage = GraphicsUtils.loadImage(raiseHandsImage, "/res/pic/hall/raisehands.png");

        GameConfig.frameImage = GraphicsUtils.loadImage(GameConfig.frameImage, "/res/pic/hall/head.png");

        GameConfig.overlayImage = GraphicsUtils.loadImage(GameConfig.overlayImage, "/res/pic/hall/bugle.png");

        GameConfig.shadowImage = GraphicsUtils.loadImage(GameConfig.shadowImage, "/res/pic/hall/lrarrowgreen.png");
        winLoseImage = GraphicsUtils.loadImage(winLoseImage, "/res/pic/game/winlose.png");

        numberImage = GraphicsUtils.loadImage(numberImage, "/res/pic/game/b_number.png");

        waitingImage = GraphicsUtils.loadImage(waitingImage, "/res/pic/game/waiting.png");

        GameConfig.splashImage = GraphicsUtils.loadImage(GameConfig.splashImage, "/res/pic/hall/smallbutton.png");

        emotionImage = GraphicsUtils.loadImage(emotionImage, "/res/pic/hall/emotion.png");
    }

    /**
     * Online, this clears the board and maps, all message and animation state, GameConfig.footer
     * and the pending batches, then returns early. Offline, it clears only the board, the maps,
     * the cursor, the winner and the colours, and if the CPU moves first it places the CPU's
     * opening stone at once.
     */
    private void resetGame() {
        if (GameConfig.onlineMode) {
            if (blackScores == null) {
                blackScores = new byte[15][15][4];
            }

            if (whiteScores == null) {
                whiteScores = new byte[15][15][4];
            }

            if (boardState == null) {
                boardState = new byte[15][15];
            }

            for (byte i = 0; i < 15; i++) {
                for (byte j = 0; j < 15; j++) {
                    boardState[i][j] = 0;
                }
            }

            clearScores(blackScores);
            clearScores(whiteScores);

            cursorX = 7;
            cursorY = 7;

            moveDirty = false;
            winner = -1;
            matchViewShown = false;

            animState = -1;
            phraseIndex = 0;
            animFrame = 0;
            opponentMessage = null;
            messageCharPos = 0;
            messageTick = 0;
            GameConfig.gameResult = 0;

            // playerMovesFirst decides who starts: true gives the local player colour 1 and the first
            // move.
            if (GameConfig.playerMovesFirst) {
                myColor = 1;
                oppColor = 2;
                myTurn = true;
            } else {
                myColor = 2;
                oppColor = 1;
                myTurn = false;
            }

            // Seats come in pairs 2k and 2k+1, and both the local column and its partner are
            // marked inactive. For example, column 4 clears 4 and 5, and column 7 clears 7 and 6.
            GameConfig.session.setSlotActive(GameConfig.currentColumn, false);
            if (GameConfig.currentColumn % 2 == 0) {
                GameConfig.session.setSlotActive(GameConfig.currentColumn + 1, false);
            } else {
                GameConfig.session.setSlotActive(GameConfig.currentColumn - 1, false);
            }

            if (outgoingPhrases == null) {
                outgoingPhrases = new Vector();
            }
            if (pendingReplies == null) {
                pendingReplies = new Vector();
            }

            // The queues are emptied rather than recreated, so the same Vectors are reused across
            // matches.
            outgoingPhrases.removeAllElements();
            pendingReplies.removeAllElements();

            GameConfig.footer = "";

            // Move batches received before this reset are discarded, so no stale move lands on the
            // empty board.
            GameConfig.pendingBatches.removeAllElements();

            pendingKey = (byte) -1;

            frameCounter = 0;
            lastX = -1;
            lastY = -1;

            prevCursorX = -1;
            prevCursorY = -1;

            prevLastX = -1;
            prevLastY = -1;

            sendingMessage = false;

            blinkTick = 0;

            emoteText = "";

            menuOpen = false;

            menuIndex = 0;

            emoteActive = false;
            emoteRaised = false;

            quitDialog = false;
            needsRedraw = true;
            // The turn clock starts here for whichever side moves first.
            turnStartTime = System.currentTimeMillis();

            return;
        }

        if (blackScores == null) {
            blackScores = new byte[15][15][4];
        }

        if (whiteScores == null) {
            whiteScores = new byte[15][15][4];
        }

        if (boardState == null) {
            boardState = new byte[15][15];
        }

        for (byte i = 0; i < 15; i++) {
            for (byte j = 0; j < 15; j++) {
                boardState[i][j] = 0;
            }
        }
        clearScores(blackScores);
        clearScores(whiteScores);
        cursorX = 7;
        cursorY = 7;
        winner = -1;

        if (GameConfig.playerMovesFirst) {
            myColor = 1;
            oppColor = 2;
            myTurn = true;
        } else {
            myColor = 2;
            oppColor = 1;
            myTurn = false;
        }

        // The CPU opens near the centre, at randomInt's result plus 5 on each axis. Its stone goes
        // into whiteScores, and myTurn is flipped so the player moves next.
        if (!GameConfig.playerMovesFirst) {
            byte posX = (byte) ((GraphicsUtils.randomInt(GameConfig.random, 4)) + 5);
            byte posY = (byte) ((GraphicsUtils.randomInt(GameConfig.random, 4)) + 5);
            placePiece(posX, posY, false);
            myTurn = !myTurn;
        }
        statusText = "GameNet游戏世界！";
        turnStartTime = System.currentTimeMillis();
    }

    /**
     * Zeroes all 15×15×4 run lengths in place. A null map is skipped.
     */
    private void clearScores(byte[][][] scores) {
        if (scores == null) {
            return;
        }
        for (byte i = 0; i < 15; i++) {
            for (byte j = 0; j < 15; j++) {
                for (byte k = 0; k < 4; k++) {
                    scores[i][j][k] = 0;
                }
            }
        }
    }

    /**
     * Reads the stored run lengths at (x, y), so it must run after updateScores has written them
     * for this move. A length of 5 or more in any direction counts as a win.
     */
    private boolean isWinningMove(byte[][][] scores, byte x, byte y) {
        if (scores == null) {
            return false;
        }
        for (byte i = 0; i < 4; i++) {
            if (scores[y][x][i] >= 5) {
                return true;
            }
        }
        return false;
    }

    // Stores at (x, y) the length of the run through it in each of the four line directions.
    private byte[][][] updateScores(byte[][][] scores, byte x, byte y, boolean update) {
        if (scores == null) {
            return null;
        }

        // count starts at 1 for the stone itself, then adds the largest stored length found on
        // each side, because each stone stores the run it joined when it was placed. Example in
        // direction 0: stones placed at y 5 and then y 6 in one column store 1 and 2. Placing y 7
        // walks up over 2 and 1, takes 2, and stores 3.
        byte count = 1;

        byte maxCount = 0;

        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                byte ny = (byte) (y - 1);

                // The walk stops at the first cell holding 0 in this direction, which covers every
                // empty cell, or at the board edge.
                while (ny >= 0 && scores[ny][x][i] != 0) {
                    if (maxCount < scores[ny][x][i]) {
                        maxCount = scores[ny][x][i];
                    }
                    ny--;
                }

                count += maxCount;
                maxCount = 0;

                ny = (byte) (y + 1);
                while (ny < 15 && scores[ny][x][i] != 0) {
                    if (maxCount < scores[ny][x][i]) {
                        maxCount = scores[ny][x][i];
                    }
                    ny++;
                }

                count += maxCount;

                if (update) {
                    scores[y][x][i] = count;
                }
            } else if (i == 1) {
                byte nx = (byte) (x - 1);
                while (nx >= 0 && scores[y][nx][i] != 0) {
                    if (maxCount < scores[y][nx][i]) {
                        maxCount = scores[y][nx][i];
                    }
                    nx--;
                }

                count += maxCount;
                maxCount = 0;

                nx = (byte) (x + 1);
                while (nx < 15 && scores[y][nx][i] != 0) {
                    if (maxCount < scores[y][nx][i]) {
                        maxCount = scores[y][nx][i];
                    }
                    nx++;
                }

                count += maxCount;

                if (update) {
                    scores[y][x][i] = count;
                }
            } else if (i == 2) {
                byte nx = (byte) (x - 1);
                byte ny = (byte) (y - 1);
                while (ny >= 0 && nx >= 0 && scores[ny][nx][i] != 0) {
                    if (maxCount < scores[ny][nx][i]) {
                        maxCount = scores[ny][nx][i];
                    }
                    ny--;
                    nx--;
                }

                count += maxCount;
                maxCount = 0;

                nx = (byte) (x + 1);
                ny = (byte) (y + 1);

                while (ny < 15 && nx < 15 && scores[ny][nx][i] != 0) {
                    if (maxCount < scores[ny][nx][i]) {
                        maxCount = scores[ny][nx][i];
                    }
                    ny++;
                    nx++;
                }

                count += maxCount;

                if (update) {
                    scores[y][x][i] = count;
                }
            } else if (i == 3) {
                byte nx = (byte) (x + 1);
                byte ny = (byte) (y - 1);

                while (ny >= 0 && nx < 15 && scores[ny][nx][i] != 0) {
                    if (maxCount < scores[ny][nx][i]) {
                        maxCount = scores[ny][nx][i];
                    }
                    ny--;
                    nx++;
                }

                count += maxCount;
                maxCount = 0;

                nx = (byte) (x - 1);
                ny = (byte) (y + 1);

                while (ny < 15 && nx >= 0 && scores[ny][nx][i] != 0) {
                    if (maxCount < scores[ny][nx][i]) {
                        maxCount = scores[ny][nx][i];
                    }
                    ny++;
                    nx--;
                }

                count += maxCount;

                if (update) {
                    scores[y][x][i] = count;
                }
            }
            // count and maxCount are shared by all four directions, so they are reset before the
            // next one.
            count = 1;
            maxCount = 0;
        }
        // The same array is returned; callers assign it back to their field.
        return scores;
    }

    /**
     * Advances one frame. The steps run in this order: offline moves, the queued key, server
     * response codes, clocks, broadcast text, chat scrolling, then the online message exchange.
     * Several early returns skip the later steps for the frame.
     */
    public void onTick() {
        frameCounter++;
        if (frameCounter > 1000) {
            frameCounter = 0;
        }

        // Offline game: the CPU plays its own turn, and the player's turn after the time limit.
        if (!GameConfig.onlineMode && winner == -1) {
            if (myTurn) {
                elapsedSeconds = (int) ((System.currentTimeMillis() - turnStartTime) / 1000L);
                if (elapsedSeconds >= 50) {
                    // findBestMove takes the mover's map and colour first, here blackScores and
                    // myColor. The stone is placed as the local side, so placePiece updates
                    // blackScores.
                    findBestMove(blackScores, whiteScores, boardState, directions, myColor);
                    placePiece(aiX, aiY, true);
                    myTurn = !myTurn;
                    turnStartTime = System.currentTimeMillis();
                    elapsedSeconds = 0;
                }
            } else {
                // The CPU moves on the first tick of its turn. The maps are swapped so that
                // whiteScores counts as its own.
                findBestMove(whiteScores, blackScores, boardState, directions, oppColor);
                placePiece(aiX, aiY, false);
                myTurn = !myTurn;
            }
        }

        // A key queued by onKey is applied once per frame. The old cursor is saved so render
        // can erase it.
        if (pendingKey != -1) {
            prevCursorX = cursorX;
            prevCursorY = cursorY;
            // Cursor moves wrap around: up from row 0 gives row 14, and right from column 14 gives
            // column 0.
            switch (pendingKey) {
                case 0: {
                    cursorY--;
                    if (cursorY < 0) {
                        cursorY = 14;
                    }
                    break;
                }

                case 1: {
                    cursorY++;
                    if (cursorY >= 15) {
                        cursorY = 0;
                    }
                    break;
                }

                case 2: {
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 14;
                    }
                    break;
                }

                case 3: {
                    cursorX++;
                    if (cursorX >= 15) {
                        cursorX = 0;
                    }
                    break;
                }

                // A stone is placed only while no one has won, on the local turn and on an empty
                // cell. Online, the move is also sent as a six-character block.
                case 5: {
                    if (winner == -1) {
                        if (GameConfig.onlineMode) {
                            if (myTurn && isEmptyCell(cursorX, cursorY)) {
                                placePiece(cursorX, cursorY, true);
                                // The move block also carries one queued phrase digit, or 'B' when
                                // none is waiting.
                                sendChat(buildMoveCode(cursorX, cursorY));
                                myTurn = !myTurn;
                                turnStartTime = System.currentTimeMillis();
                                elapsedSeconds = 0;
                            }
                            break;
                        }
                        if (myTurn && isEmptyCell(cursorX, cursorY)) {
                            placePiece(cursorX, cursorY, true);
                            myTurn = !myTurn;
                            turnStartTime = System.currentTimeMillis();
                            elapsedSeconds = 0;
                        }
                    }
                    break;
                }
            }
            // The key is consumed even when it did nothing, so one press never acts twice.
            pendingKey = -1;
        }

        if (GameConfig.onlineMode) {
            // Each response code is reset to "-1" once handled, so it acts on one frame only.
            if (GameConfig.responseCode.equals("L16")) {
                GameConfig.responseCode = "-1";
                // An even column lives in slotsA, an odd one in slotsB, at table
                // index column / 2.
                if (GameConfig.currentColumn % 2 == 0) {
                    // The local seat entry is emptied, the info lines are rebuilt from defaultCell
                    // and selectedSlot becomes 6; nothing else runs this frame.
                    GameConfig.session.slotsA[GameConfig.currentColumn / 2] = null;
                } else {
                    GameConfig.session.slotsB[GameConfig.currentColumn / 2] = null;
                }
                GameConfig.playerInfoLines = manager.buildPlayerInfo(GameConfig.defaultCell);
                GameConfig.selectedSlot = 6;
                return;
            }

            if (GameConfig.responseCode.equals("02")) {
                GameConfig.responseCode = "-1";
                // The hint says the player timed out and must enter again.
                GameConfig.hint = "超时退出，请重新进入!";
                GameConfig.alertNextSlot = 1;
                GameConfig.selectedSlot = 13;
                return;
            }

            if (GameConfig.responseCode.equals("07")) {
                GameConfig.responseCode = "-1";
                // The hint says the account has logged in on another handset.
                GameConfig.hint = "您的帐号已经在另外一部受机上登陆！";
                GameConfig.alertNextSlot = 1;
                GameConfig.selectedSlot = 13;
                return;
            }

            // The turn clocks run only while gameResult is 0.
            if (GameConfig.gameResult == 0) {
                if (myTurn) {
                    elapsedSeconds = (int) ((System.currentTimeMillis() - turnStartTime) / 1000L);
                    // Time is up: play a random empty cell for the player.
                    if (elapsedSeconds >= 50) {
                        byte randomX;
                        byte randomY;
                        // Random cells are drawn until one is empty. The stone is then placed and
                        // sent as if the player had chosen it.
                        do {
                            randomX = (byte) GraphicsUtils.randomInt(GameConfig.random, 15);
                            randomY = (byte) GraphicsUtils.randomInt(GameConfig.random, 15);
                        } while (!isEmptyCell(randomX, randomY));
                        placePiece(randomX, randomY, true);
                        sendChat(buildMoveCode(randomX, randomY));
                        myTurn = !myTurn;
                        turnStartTime = System.currentTimeMillis();
                        elapsedSeconds = 0;
                    }
                } else {
                    opponentSeconds = (int) ((System.currentTimeMillis() - turnStartTime) / 1000L);
                    // The opponent's displayed clock wraps back to 0 at 50 seconds; no move is
                    // made for the opponent.
                    if (opponentSeconds >= 50) {
                        opponentSeconds = 0;
                    }
                }
            }

            // A broadcast takes the chat bar first. Only when none is showing is the next history
            // entry fetched and, with no animation running, the opponent's phrase advanced.
            if (GameConfig.bugleText != null) {
                advanceBroadcastText(GameConfig.bugleText);
            } else {
                if (GameConfig.session != null) {
                    StringTriple notice = GameConfig.session.peekHistory();
                    if (notice != null) {
                        GameConfig.bugleText = formatPlayerInfo(notice);
                    }
                }
                if (animState == -1 && opponentMessage != null) {
                    advanceOpponentMessage();
                }
            }

            advanceChatScroll(frameCounter);

            // A pending match start resets everything and ends the frame.
            if (GameConfig.gameStartPending) {
                restartMatch();
                return;
            }

            // While a quit or result request is outstanding nothing else is sent; the wait ends
            // once gameResult becomes non-zero.
            if (sendingMessage) {
                if (GameConfig.gameResult != 0) {
                    sendingMessage = false;
                }
                return;
            }

            // Results -3 to 4 all take the same path. Unless a hand request is pending, message 5
            // is sent every pollInterval frames; otherwise the L8 or L9 reply is awaited.
            switch (GameConfig.gameResult) {
                case -3:
                case -2:
                case -1:
                case 1:
                case 2:
                case 3:
                case 4: {
                    if (!emoteActive) {
                        if (frameCounter % GameConfig.pollInterval == 0) {
                            manager.connection.send((byte) 5);
                        }
                    } else {
                        blinkTick++;
                        if (blinkTick == 15) {
                            blinkTick = 0;
                        }
                        if (GameConfig.responseCode.equals("L8")) {
                            GameConfig.responseCode = "-1";
                            emoteActive = false;
                            emoteRaised = true;
                        } else if (GameConfig.responseCode.equals("L9")) {
                            GameConfig.responseCode = "-1";
                            emoteActive = false;
                            emoteRaised = false;
                        }
                        frameCounter = 1;
                    }
                    return;
                }

                default: {
                    // When the opponent's stone made five, the local side flushes the connection
                    // and reports once with message 27. sendingMessage then blocks every further
                    // send until a result arrives.
                    if (!sendingMessage && winner == 1) {
                        manager.connection.flush();
                        manager.connection.send((byte) 27);
                        sendingMessage = true;
                    }

                    if (!sendingMessage) {
                        // Received moves are applied before the reply queue is read, so replies
                        // carried in the same blocks are already queued.
                        processPendingMoves();

                        // Replies are shown one at a time; the next one starts only after
                        // opponentMessage is cleared.
                        if (pendingReplies.size() > 0 && opponentMessage == null) {
                            messageTick = 0;
                            messageCharPos = 0;
                            startReceiveAnim();
                            opponentMessage = messages[Integer.parseInt((String) pendingReplies.firstElement())];
                            pendingReplies.removeElementAt(0);
                        }

                        // Every sendInterval frames, a six-character block goes out even without a
                        // move: one reply character and then five 'C's, for example "2CCCCC" or
                        // "BCCCCC". processMoveCode reads such a block as reply-only.
                        if (frameCounter % GameConfig.sendInterval == 0 && GameConfig.gameResult != 2) {
                            String reply;
                            if (outgoingPhrases.size() > 0) {
                                reply = (String) outgoingPhrases.firstElement();
                                outgoingPhrases.removeElementAt(0);
                            } else {
                                reply = "B";
                            }
                            sendChat(reply + "CCCCC");
                        }
                    }

                    // At frame 18, a finished send animation queues its phrase digit. The phrase
                    // therefore leaves with the next block after the animation, not at the moment
                    // it is chosen.
                    if (animState != -1) {
                        animFrame++;
                        if (animFrame >= 18) {
                            if (animState == 5) {
                                outgoingPhrases.addElement(String.valueOf(phraseIndex));
                            }
                            stopAnim();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Online, this draws either the match view or the board screen. The board is repainted in full
     * only when needsRedraw is set; otherwise only changed cells are touched, so the drawing order
     * decides what ends up on top.
     */
    public void render(Graphics g) {
        if (GameConfig.onlineMode) {
            if (GameConfig.gameResult != 0 && matchViewShown) {
                drawMatchView(g);
            } else {
                drawTopBar(g);
                drawBottomBar(g);
                drawChatBar(g);
                if (needsRedraw) {
                    // The board image sits at y 20, and cell (x, y) maps to pixel (28 + 8x, 36 +
                    // 8y). For example, the centre cell (7, 7) is drawn at (84, 92).
                    g.drawImage(boardImage, 0, 20, Graphics.LEFT | Graphics.TOP);
                    for (int y = 0; y < 15; y++) {
                        for (int x = 0; x < 15; x++) {
                            if (boardState[y][x] > 0) {
                                GraphicsUtils.drawImageTile(g, pieceImage, 28 + x * 8, 36 + y * 8, 8, 8,
                                        boardState[y][x] - 1);
                            }
                        }
                    }

                    needsRedraw = false;
                }

                // The previous last move is drawn once as a plain stone, which ends its blinking.
                if (prevLastX != -1 && prevLastY != -1) {
                    drawPiece(g, prevLastX, prevLastY);
                    prevLastX = -1;
                    prevLastY = -1;
                }

                if (lastX != -1 && lastY != -1) {
                    // While it is the local turn, the opponent's last stone blinks. After a local
                    // move, the stone is drawn once and the marker is cleared.
                    if (myTurn) {
                        if (frameCounter % 10 < 5) {
                            drawPiece(g, lastX, lastY);
                        } else {
                            repaintCell(g, lastX, lastY);
                        }
                    } else {
                        drawPiece(g, lastX, lastY);
                        lastX = -1;
                        lastY = -1;
                    }
                }

                // The old cursor cell is cleaned by repainting its board patch and then its stone,
                // if it has one.
                if (prevCursorX != -1 && prevCursorY != -1) {
                    repaintCell(g, prevCursorX, prevCursorY);
                    drawPiece(g, prevCursorX, prevCursorY);
                    prevCursorX = -1;
                    prevCursorY = -1;
                }

                if (winner != -1) {
                    drawMarkedCells(g);
                }

                g.drawImage(selectImage, 28 + cursorX * 8, 36 + cursorY * 8, Graphics.LEFT | Graphics.TOP);

                // While a server reply is awaited, the waiting box replaces the animation, the
                // quit dialog and the result tile.
                if (sendingMessage) {
                    drawWaiting(g);
                    return;
                }

                if (GameConfig.onlineMode) {
                    drawAnim(g);
                }

                if (quitDialog) {
                    drawQuitDialog(g);
                }

                // Result tile 0 is shown for gameResult 1 and tile 1 for 2, until a key opens
                // the match view.
                if (GameConfig.gameResult != 0 && !matchViewShown) {
                    if (GameConfig.gameResult == 1) {
                        GraphicsUtils.drawImageTile(g, winLoseImage, 66, 174, 39, 18, 0);
                    }

                    if (GameConfig.gameResult == 2) {
                        GraphicsUtils.drawImageTile(g, winLoseImage, 66, 174, 39, 18, 1);
                    }
                }
            }
        } else {
            // Offline, a fixed back button and statusText sit in the bottom bar; the text is
            // centred on a 176-pixel width.
            drawTopBar(g);

            g.drawImage(bottomImage, 0, GameConfig.screenWidth - bottomImage.getHeight(), Graphics.LEFT | Graphics.TOP);

            GraphicsUtils.drawRoundedBox(g, 146, 188, 30, 20, 4336297, 5404148);
            GraphicsUtils.drawShadowText(g, "返回", GameConfig.colorPalette[0], 151, 191);

            g.setColor(0xFFFFFF);
            g.drawString(statusText, ((176 - GameConfig.defaultFont.stringWidth(statusText)) >> 1), 195, Graphics.LEFT | Graphics.TOP);

            drawChatBar(g);

            // needsRedraw is never cleared in this branch, so the full board is repainted on every
            // offline frame while it stays true.
            if (needsRedraw) {
                g.drawImage(boardImage, 0, 20, Graphics.LEFT | Graphics.TOP);
                for (int y = 0; y < 15; y++) {
                    for (int x = 0; x < 15; x++) {
                        if (boardState[y][x] > 0) {
                            GraphicsUtils.drawImageTile(g, pieceImage, 28 + x * 8, 36 + y * 8, 8, 8, boardState[y][x] - 1);
                        }
                    }
                }
            }

            // Offline, the last stone blinks on every turn.
            if (lastX != -1 && lastY != -1) {
                if (frameCounter % 10 < 5) {
                    drawPiece(g, lastX, lastY);
                } else {
                    repaintCell(g, lastX, lastY);
                }
            }

            if (winner != -1) {
                drawMarkedCells(g);
            }

            g.drawImage(selectImage, 28 + cursorX * 8, 36 + cursorY * 8, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Clips to one 8×8 cell and redraws the board image under it, which erases any stone or cursor
     * there. The clip is then reset to the full 176×208 screen.
     */
    private void repaintCell(Graphics g, byte x, byte y) {
        g.setClip(28 + x * 8, 36 + y * 8, 8, 8);
        g.drawImage(boardImage, 0, 20, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws nothing on an empty cell, so callers can use it after repaintCell without checking the
     * cell first.
     */
    private void drawPiece(Graphics g, byte x, byte y) {
        if (boardState[y][x] == 0) {
            return;
        }
        GraphicsUtils.drawImageTile(g, pieceImage, 28 + x * 8, 36 + y * 8, 8, 8, boardState[y][x] - 1);
    }

    /**
     * Draws the whole board and all stones, with the cursor one pixel further up and left than
     * render places it.
     */
    private void drawBoard(Graphics g) {
        g.drawImage(boardImage, 0, 20, Graphics.LEFT | Graphics.TOP);
        for (byte y = 0; y < 15; y++) {
            for (byte x = 0; x < 15; x++) {
                if (boardState[y][x] == 0) {
                    continue;
                }

                GraphicsUtils.drawImageTile(g, pieceImage, 28 + x * 8, 36 + y * 8, 8, 8, boardState[y][x] - 1);
            }
        }

        g.drawImage(selectImage, 27 + cursorX * 8, 35 + cursorY * 8, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Only records what a key means. Cursor moves and placements are queued in pendingKey for
     * onTick, while menus, dialogs and hand requests change their flags or send straight away. 53
     * is the MIDP key code for the 5 key.
     */
    public void onKey(int keyCode) {
        if (GameConfig.onlineMode) {
            // After a result, in the match view, key -7 sets selectedSlot to 6. Select sends
            // message 17 (raise) or 18 (lower) according to emoteRaised, unless a request is
            // already pending.
            if (GameConfig.gameResult != 0 && matchViewShown) {
                if (!emoteActive) {
                    switch (keyCode) {
                        case -7: {
                            GameConfig.selectedSlot = 6;
                            break;
                        }

                        case -6:
                        case -5:
                        case 53: {
                            emoteActive = true;

                            if (!emoteRaised) {
                                emoteText = "正在举手";
                                manager.connection.send((byte) 17);
                                break;
                            }
                            emoteText = "正在放手";
                            manager.connection.send((byte) 18);
                            break;
                        }
                    }
                }
            } else if (GameConfig.gameResult == 0) {
                // While playing, a key goes to the quit dialog if it is open, then to the phrase
                // menu, then to the board. Board keys are ignored while a message is pending.
                if (!quitDialog) {
                    if (!menuOpen && !sendingMessage) {
                        switch (keyCode) {
                            case -7: {
                                quitDialog = true;
                                break;
                            }

                            case -6: {
                                if (GameConfig.onlineMode) {
                                    menuOpen = true;
                                    menuIndex = 0;
                                }
                                break;
                            }

                            case -5:
                            case 53: {
                                pendingKey = 5;
                                break;
                            }

                            case -4: {
                                pendingKey = 3;
                                break;
                            }

                            case -3: {
                                pendingKey = 2;
                                break;
                            }

                            case -2: {
                                pendingKey = 1;
                                break;
                            }

                            case -1: {
                                pendingKey = 0;
                                break;
                            }
                        }
                    } else if (menuOpen) {
                        switch (keyCode) {
                            case -7: {
                                menuOpen = false;
                                break;
                            }

                            case -6:
                            case -5:
                            case 53: {
                                // The last menu item just closes the menu. Any other item starts
                                // the send animation, but only when no animation is running;
                                // otherwise the menu stays open.
                                if (menuIndex == menuItems.length - 1) {
                                    menuOpen = false;
                                    break;
                                }

                                if (animState == -1) {
                                    phraseIndex = menuIndex;
                                    startSendAnim();
                                    menuOpen = false;
                                }

                                break;
                            }

                            // Left and right cycle through the seven items with wraparound: right
                            // from 6 gives 0, and left from 0 gives 6.
                            case -4: {
                                menuIndex++;
                                if (menuIndex == menuItems.length) {
                                    menuIndex = 0;
                                }
                                break;
                            }

                            case -3: {
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = (byte) (menuItems.length - 1);
                                }
                                break;
                            }
                        }
                    } else if (menuOpen) {
                        switch (keyCode) {
                            case -7: {
                                menuOpen = false;
                                break;
                            }

                            case -6:
                            case -5:
                            case 53: {
                                if (menuIndex == menuItems.length - 1) {
                                    menuOpen = false;
                                    break;
                                }

                                if (animState == -1) {
                                    phraseIndex = menuIndex;
                                    startSendAnim();
                                    menuOpen = false;
                                }

                                break;
                            }

                            case -4: {
                                menuIndex++;
                                if (menuIndex == menuItems.length) {
                                    menuIndex = 0;
                                }
                                break;
                            }

                            case -3: {
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = (byte) (menuItems.length - 1);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // In the quit dialog, -7 closes it and forces a full redraw, which repaints
                    // the board over the dialog.
                    switch (keyCode) {
                        case -7: {
                            quitDialog = false;
                            needsRedraw = true;
                            break;
                        }

                        case -6:
                        case -5:
                        case 53: {
                            // The forfeit is sent only while selectedSlot is -1; onTick then waits
                            // for a result.
                            if (GameConfig.selectedSlot == -1) {
                                manager.connection.send((byte) 29);
                                sendingMessage = true;
                            }
                            break;
                        }
                    }
                }
            } else {
                // Once a result is in, any key during play switches to the match view.
                matchViewShown = true;
            }
        } else {
            // Offline, select places a stone while the game runs. After a win or a loss, it starts
            // a new game with a random first mover.
            switch (keyCode) {
                case -7: {
                    GameConfig.selectedSlot = 1;
                    break;
                }

                case -5:
                case 53: {
                    if (winner == -1) {
                        pendingKey = 5;
                        break;
                    }

                    byte firstMover = (byte) GraphicsUtils.randomInt(GameConfig.random, 2);
                    if (firstMover == 0) {
                        GameConfig.playerMovesFirst = true;
                    } else {
                        GameConfig.playerMovesFirst = false;
                    }
                    // enter reloads the images as well as resetting the game, and it replaces the
                    // tune.
                    enter();

                    break;
                }

                case -4: {
                    pendingKey = 3;
                    break;
                }

                case -3: {
                    pendingKey = 2;
                    break;
                }

                case -2: {
                    pendingKey = 1;
                    break;
                }

                case -1: {
                    pendingKey = 0;
                    break;
                }
            }
        }
    }

    // Flags the cell when at least two of its lines reach three, clearing them.
    private boolean clearIfDoubleThree(byte[][][] scores, byte x, byte y) {
        byte count = 0;
        for (byte i = 0; i < 4; i++) {
            if (scores[y][x][i] >= 3) {
                count++;
            }
        }
        // Example: lengths {3, 3, 1, 1} give a count of 2, so all four entries are zeroed and true
        // is returned. {3, 1, 1, 1} gives 1 and leaves them unchanged.
        if (count >= 2) {
            for (byte i = 0; i < 4; i++) {
                scores[y][x][i] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Expects coordinates already within 0 to 14.
     */
    private boolean isEmptyCell(byte x, byte y) {
        return boardState[y][x] == 0;
    }

    /**
     * Records a stone for the local side (mine) or for the other side. That side's run-length map
     * is updated first, because the win test reads the new entry at (x, y). A five sets winner,
     * statusText and winningLine.
     */
    private void placePiece(byte x, byte y, boolean mine) {
        moveDirty = false;
        if (mine) {
            blackScores = updateScores(blackScores, x, y, true);
        } else {
            whiteScores = updateScores(whiteScores, x, y, true);
        }

        if (mine) {
            boardState[y][x] = myColor;
            if (isWinningMove(blackScores, x, y)) {
                winner = 0;
                statusText = "你赢了！";
                winningLine = buildLineCodes(boardState, blackScores, x, y, myColor);
            }
        } else {
            boardState[y][x] = oppColor;
            if (isWinningMove(whiteScores, x, y)) {
                winner = 1;
                statusText = "你输了！";
                winningLine = buildLineCodes(boardState, whiteScores, x, y, oppColor);
            }
        }

        // The previous last move is kept so render can redraw it without the blink.
        prevLastX = lastX;
        prevLastY = lastY;
        lastX = x;
        lastY = y;
    }

    /**
     * Nothing happens here; all per-frame work is done in onTick.
     */
    public void onIdle(int tick) {

    }

    /**
     * Stores the opponent and rebuilds the chat-bar lines from its data.
     */
    public void setOpponent(Cell opponent) {
        this.opponent = opponent;

        chatLines = manager.buildPlayerInfo(this.opponent);
    }

    /**
     * Draws the top strip, then the heads or labels, the turn stones and the clock over it.
     */
    private void drawTopBar(Graphics g) {
        g.drawImage(topImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        drawTopStatus(g, this.opponent, GameConfig.defaultCell.head, opponentSeconds, elapsedSeconds);
    }

    /**
     * Online, this shows both head tiles from frameImage; offline, it shows text labels for the
     * player and the CPU. The side to move has its stone blink and its remaining seconds shown as
     * two digit tiles. For example, with 13 seconds used, 50 - 13 = 37 is drawn as tiles 3 and 7.
     */
    private void drawTopStatus(Graphics g, Cell opponentInfo, byte headIndex, int opponentSeconds, int mySeconds) {
        if (GameConfig.onlineMode) {
            GraphicsUtils.drawBorderedRect(g, 0, 0, 20, 20, 16236242, 0);
            GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 2, 2, 16, 16, headIndex);
            GraphicsUtils.drawBorderedRect(g, GameConfig.screenHeight - 21, 0, 20, 20, 16777215, 0);
            GraphicsUtils.drawImageTile(g, GameConfig.frameImage, GameConfig.screenHeight - 18, 2, 16, 16, opponentInfo.head);
        } else {
            GraphicsUtils.drawShadowText(g, "己方", GameConfig.colorPalette[0], 0, 6);
            GraphicsUtils.drawShadowText(g, "CPU", GameConfig.colorPalette[0], 154, 6);
        }

        if (myTurn) {
            if (frameCounter % 10 < 5) {
                GraphicsUtils.drawImageTile(g, pieceImage, 25, 6, 8, 8, myColor - 1);
            }
            GraphicsUtils.drawImageTile(g, pieceImage, GameConfig.screenHeight - 33, 6, 8, 8, oppColor - 1);
        } else {
            GraphicsUtils.drawImageTile(g, pieceImage, 25, 6, 8, 8, myColor - 1);
            if (frameCounter % 10 < 5) {
                GraphicsUtils.drawImageTile(g, pieceImage, GameConfig.screenHeight - 33, 6, 8, 8, oppColor - 1);
            }
        }

        if (myTurn) {
            int seconds = 50 - mySeconds;
            GraphicsUtils.drawImageTile(g, numberImage, 40, 4, 10, 15, seconds / 10);
            GraphicsUtils.drawImageTile(g, numberImage, 51, 4, 10, 15, seconds % 10);
            g.drawImage(waitingImage, 62, 4, Graphics.LEFT | Graphics.TOP);
        } else {
            int seconds = 50 - opponentSeconds;
            g.drawImage(waitingImage, 103, 4, Graphics.LEFT | Graphics.TOP);
            GraphicsUtils.drawImageTile(g, numberImage, 120, 4, 10, 15, seconds / 10);
            GraphicsUtils.drawImageTile(g, numberImage, 131, 4, 10, 15, seconds % 10);
        }
    }

    /**
     * Draws the bottom strip, then the chat line or the open menu on it.
     */
    private void drawBottomBar(Graphics g) {
        g.drawImage(bottomImage, 0, GameConfig.screenWidth - bottomImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        drawMessageMenu(g, chatLines, chatScroll);
    }

    /**
     * With the menu closed, this shows chatLines[chatScroll], drawn in white one pixel up and left
     * and then in colour, to give a shadow; a missing or out-of-range line draws nothing. With the
     * menu open, it shows the selected item between two arrow tiles.
     */
    private void drawMessageMenu(Graphics g, String[] chatLines, int chatScroll) {
        GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 1, 191, 16, 14, 0);
        GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 159, 191, 16, 14, 1);

        String value = null;
        if (!menuOpen) {
            if (chatLines == null) {
                return;
            }

            if (chatScroll < 0 || chatScroll >= chatLines.length) {
                return;
            }

            value = chatLines[chatScroll];

            g.setColor(0xFFFFFF);
            g.drawString(value, (GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(value) >> 1) - 1, 194,
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(2638565);
            g.drawString(value, GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(value) >> 1, 195,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            GraphicsUtils.drawImageTile(g, GameConfig.shadowImage, 45, GameConfig.screenWidth - 15, 8, 12, 0);
            GraphicsUtils.drawImageTile(g, GameConfig.shadowImage, 115, GameConfig.screenWidth - 15, 8, 12, 1);

            String str = this.menuItems[this.menuIndex];
            GraphicsUtils.drawShadowText(g, str, 0, (GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(str) >> 1), 193);
        }
    }

    /**
     * Clears the 17-pixel strip at y 172 to white and draws its frame. It restores the caller's
     * colour before the text is drawn.
     */
    private void drawChatBar(Graphics g) {
        int originalColor = g.getColor();
        g.setColor(255, 255, 255);
        g.fillRect(0, 172, GameConfig.screenHeight, 17);
        g.drawImage(textImage, 0, 172, Graphics.LEFT | Graphics.TOP);
        g.setColor(originalColor);
        drawChatText(g);
    }

    /**
     * Priority goes to a scrolling broadcast, then the opponent's phrase, then an idle line
     * between two emotion tiles. The idle tiles step every 10 frames and the right one trails by
     * one; for example, frameCounter 35 gives tiles 3 and 2.
     */
    private void drawChatText(Graphics g) {
        if (GameConfig.bugleText != null) {
            g.drawImage(GameConfig.overlayImage, 3, 173, Graphics.LEFT | Graphics.TOP);
            GraphicsUtils.drawRightAlignedText(g, GameConfig.bugleText, 40, 174, 130, 13, GameConfig.selectedIndex, GameConfig.scrollOffset, GameConfig.defaultFont, -1, 15018064, null, false);
        } else if (opponentMessage != null) {
            GraphicsUtils.drawImageTile(g, emotionImage, 0, 172, 16, 17, 0);
            GraphicsUtils.drawShadowText(g, "[对手]", 0, 20, 173);
            GraphicsUtils.drawRightAlignedText(g, opponentMessage, 50, 174, 125, 13, messageCharPos, messageTick, GameConfig.defaultFont, -1, 15018064, null, false);
        } else {
            String str = "www.portal.example";
            GraphicsUtils.drawImageTile(g, emotionImage, 5, 172, 16, 17, (frameCounter / 10) % 10);
            GraphicsUtils.drawShadowText(g, str, GameConfig.colorPalette[1], (GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(str) >> 1), 175);
            GraphicsUtils.drawImageTile(g, emotionImage, 155, 172, 16, 17, (((frameCounter / 10) + 9) % 10));
        }
    }


    /**
     * Appends the text to GameConfig.footer first, then sends message 28.
     */
    private void sendChat(String msg) {
        GameConfig.footer += msg;
        manager.connection.send((byte) 28);
    }

    /**
     * Builds the six-character move block: 'A', then x and y as two digits each, then one queued
     * phrase digit or 'B'. For (3, 12) with nothing queued, it gives "A0312B", which
     * processMoveCode reads back.
     */
    private String buildMoveCode(byte x, byte y) {
        String encoded = "A" + GraphicsUtils.padNumber(x, 2);
        encoded += GraphicsUtils.padNumber(y, 2);

        if (outgoingPhrases.size() > 0) {
            encoded += (String) outgoingPhrases.firstElement();
            outgoingPhrases.removeElementAt(0);
        } else {
            encoded += "B";
        }

        return encoded;
    }

    /**
     * Takes a snapshot of the received batches and empties the shared Vector before applying them,
     * so each batch is handled once.
     */
    private void processPendingMoves() {
        int count = GameConfig.pendingBatches.size();
        if (count <= 0) {
            return;
        }

        String[] batches = new String[count];
        GameConfig.pendingBatches.copyInto(batches);


        GameConfig.pendingBatches.removeAllElements();

        for (int i = 0; i < count; i++) {
            processMoveCode(batches[i]);
        }
    }

    // A move block is "A" + two-digit x + two-digit y + reply; every other 6-char block starts with a reply.
    private void processMoveCode(String moveCode) {
        // Only the first 'A' block in a batch is treated as a move.
        int idx = moveCode.indexOf("A");

        if (idx != -1 && idx + 6 <= moveCode.length()) {
            int startIdx = idx;
            idx++;

            int moveX = parseCoordinate(moveCode.substring(idx, idx + 2));
            idx += 2;

            int moveY = parseCoordinate(moveCode.substring(idx, idx + 2));
            idx += 2;

            String reply = moveCode.substring(idx, idx + 1);

            // The reply character is queued only if it is a phrase digit; 'B' and 'C' are skipped.
            if (isReplyIndex(reply)) {
                pendingReplies.addElement(reply);
            }

            // Out-of-range, unparsable (-1) or occupied coordinates are ignored, but the block is
            // still cut out below.
            if (moveX >= 0 && moveX < 15 && moveY >= 0 && moveY < 15
                    && isEmptyCell((byte) moveX, (byte) moveY)) {
                byte x = (byte) moveX;
                byte y = (byte) moveY;

                placePiece(x, y, false);

                // After a winning move, the turn stays where it is and the tune is not replayed.
                if (winner == -1) {
                    myTurn = !myTurn;
                    playBgm();
                }

                turnStartTime = System.currentTimeMillis();
                opponentSeconds = 0;
            }

            // Cutting out the six characters leaves only reply blocks. For example, "1CCCCCA0705B"
            // places (7, 5) and leaves "1CCCCC", whose '1' is queued.
            String prefix = moveCode.substring(0, startIdx);
            String suffix = moveCode.substring(startIdx + 6, moveCode.length());
            moveCode = prefix + suffix;
        }

        if (moveCode.length() == 0) {
            return;
        }

        // Every sixth character from the start is a reply character.
        for (int i = 0; i < moveCode.length(); i += 6) {
            String reply = moveCode.substring(i, i + 1);

            if (isReplyIndex(reply)) {
                pendingReplies.addElement(reply);
            }
        }
    }

    /**
     * Returns -1 for text that is not a number, and the range check then rejects it.
     */
    private int parseCoordinate(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Accepts a single character from '0' up to one below '0' + messages.length, that is '0' to
     * '5' for six phrases. This keeps messages[Integer.parseInt(reply)] in bounds.
     */
    private boolean isReplyIndex(String reply) {
        if (reply.length() != 1) {
            return false;
        }
        char c = reply.charAt(0);
        return c >= '0' && c < '0' + messages.length;
    }

    /**
     * Reveals the broadcast one character every second call, through GameConfig.selectedIndex.
     * Once every character shows, scrollOffset grows by 4 per call; when it passes maxWidth - 17,
     * the index moves past the end and clearBroadcast runs.
     */
    private void advanceBroadcastText(String message) {
        if (GameConfig.selectedIndex == 0) {
            GameConfig.selectedIndex = 1;
        } else if (GameConfig.selectedIndex < message.length()) {
            if (blinkToggle) {
                blinkToggle = false;
                GameConfig.selectedIndex++;
            } else {
                blinkToggle = true;
            }
        } else {
            GameConfig.scrollOffset += 4;

            if (GameConfig.scrollOffset > GameConfig.maxWidth - 17) {
                GameConfig.selectedIndex++;
                GameConfig.scrollOffset = 0;
            }
        }

        if (GameConfig.selectedIndex > message.length()) {
            clearBroadcast();
        }
    }

    /**
     * Removing the first history entry makes the next peekHistory in onTick return the following
     * broadcast.
     */
    private void clearBroadcast() {
        GameConfig.bugleText = null;
        GameConfig.scrollOffset = 0;
        GameConfig.selectedIndex = 0;
        GameConfig.session.removeFirstHistory();
    }

    /**
     * Formats the entry as "[third] : first"; for example, third "X" and first "hi" give "[X] :
     * hi".
     */
    private String formatPlayerInfo(StringTriple info) {
        String result = "";
        result = result + "[" + (info.third) + "] : " + info.first;

        return result;
    }

    /**
     * Same reveal as advanceBroadcastText. At full length it waits 32 frames, since 32 * 4 = 128 is
     * the first value over 127, then clears the phrase.
     */
    private void advanceOpponentMessage() {
        if (messageCharPos == 0) {
            messageCharPos = 1;
        } else if (messageCharPos < opponentMessage.length()) {
            if (blinkToggle) {
                blinkToggle = false;
                messageCharPos++;
            } else {
                blinkToggle = true;
            }
        } else {
            messageTick += 4;

            if (messageTick > messageTickLimit) {
                messageCharPos++;
                messageTick = 0;
            }
        }

        // Clearing the text lets onTick start the next queued reply.
        if (messageCharPos > opponentMessage.length()) {
            opponentMessage = null;
        }
    }

    /**
     * Moves to the next line every 9 ticks and wraps at the end. chatLines must already be set by
     * setOpponent, because its length is read on every call.
     */
    private void advanceChatScroll(int tick) {
        if (tick % 9 == 0) {
            chatScroll++;
        }

        if (chatScroll >= this.chatLines.length) {
            chatScroll = 0;
        }
    }

    /**
     * The opponent sits in the other array from the own seat: for an even column it is in
     * slotsB.
     */
    void restartMatch() {
        if (GameConfig.currentColumn % 2 == 0) {
            setOpponent(GameConfig.session.slotsB[GameConfig.currentColumn / 2]);
        } else {
            setOpponent(GameConfig.session.slotsA[GameConfig.currentColumn / 2]);
        }

        // The flag is cleared before the reset, so the restart happens only once.
        GameConfig.gameStartPending = false;

        manager.connection.flush();

        resetGame();
    }

    /**
     * Both animations restart their frame count at 0; animState tells drawAnim which direction to
     * slide.
     */
    private void startSendAnim() {
        animFrame = 0;
        animState = 5;
    }

    private void startReceiveAnim() {
        animFrame = 0;
        animState = 6;
    }

    private void stopAnim() {
        animState = -1;
    }

    /**
     * Draws a box with the waiting text and five consecutive frameImage tiles starting at
     * frameCounter % 12, so the row shifts by one tile each frame.
     */
    void drawWaiting(Graphics g) {
        GraphicsUtils.drawRoundedBox(g, 38, 69, 100, 70, 15693064, 16775110);
        String str = "请稍候。。。";
        GraphicsUtils.drawShadowText(g, str, GameConfig.colorPalette[0], (GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(str) >> 1), 80);
        int idx = frameCounter % 12;

        for (int i = 0; i < 5; ++i) {
            GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 45 + 16 * i, 111, 16, 16, idx);
            if (++idx == 28) {
                idx = 0;
            }
        }
    }

    /**
     * Frames 0 to 13 slide the letter image 10 pixels per frame, rightward from x 20 for a send
     * and leftward from x 130 for a receive. Frames 14 to 16 show the sent banner, for a send
     * only, and frame 17 redraws the whole board to wipe the letter away.
     */
    private void drawAnim(Graphics g) {
        if (animState == -1) {
            return;
        }

        if (animFrame <= 13) {
            if (animState == 5) {
                g.drawImage(letterImage, 20 + 10 * animFrame, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(letterImage, 130 - 10 * animFrame, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        else {
            if (animFrame == 17) {
                g.drawImage(boardImage, 0, 20, Graphics.LEFT | Graphics.TOP);
                for (int y = 0; y < 15; y++) {
                    for (int x = 0; x < 15; x++) {
                        if (boardState[y][x] > 0) {
                            GraphicsUtils.drawImageTile(g, pieceImage, 28 + x * 8, 36 + y * 8, 8, 8,
                                    boardState[y][x] - 1);
                        }
                    }
                }

                return;
            }

            if (animState == 5) {
                GraphicsUtils.drawCenteredBanner(g, "消息发送成功！");
            }
        }
    }

    /**
     * Sizes the box to the warning text plus 10 pixels and centres it. The confirm and cancel
     * buttons sit at its left and right ends.
     */
    private void drawQuitDialog(Graphics g) {
        String str = "是否强行退出？";
        String warning = "强退将会扣经验和积分！";
        int y = 84;
        int x = (GameConfig.screenHeight - (GameConfig.defaultFont.stringWidth(warning) + 10)) >> 1;

        GraphicsUtils.drawRoundedBox(g, x, y, GameConfig.defaultFont.stringWidth(warning) + 10, 70, 15693064, 16775110);
        GraphicsUtils.drawShadowText(g, str, GameConfig.colorPalette[1], (GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(str) >> 1), y + 9);
        GraphicsUtils.drawShadowText(g, warning, GameConfig.colorPalette[0], (GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(warning) >> 1), y + 26);

        GraphicsUtils.drawRoundedBox(g, x + 5, y + 44, 30, 20, 1856957, 4891895);
        GraphicsUtils.drawShadowText(g, "确定", 1061237, x + 10, 135);

        GraphicsUtils.drawRoundedBox(g, x + GameConfig.defaultFont.stringWidth(warning) - 20, y + 44, 30, 20, 10953146, 13462269);
        GraphicsUtils.drawShadowText(g, "取消", 8789397, x + GameConfig.defaultFont.stringWidth(warning) - 13, 135);
    }

    /**
     * The own seat is chosen by column parity and the opponent is its partner. For gameResult 3
     * or 4 the partner cell is cleared and drawn as absent.
     */
    private void drawMatchView(Graphics g) {
        // goldExpImage is loaded here, when this view is drawn, rather than in loadImages.
        goldExpImage = GraphicsUtils.loadImage(goldExpImage, "/res/pic/hall/goldexp.png");
        drawBackdrop(g);

        if (GameConfig.currentColumn % 2 == 0) {
            drawPlayerSelf(g, GameConfig.session.slotsA[GameConfig.currentColumn >> 1]);

            if (GameConfig.gameResult != 3 && GameConfig.gameResult != 4) {
                drawOpponent(g, GameConfig.session.slotsB[GameConfig.currentColumn >> 1]);
            } else {
                drawOpponent(g, null);
                GameConfig.session.clearSlot(GameConfig.currentColumn + 1);
            }
        } else {
            drawPlayerSelf(g, GameConfig.session.slotsB[GameConfig.currentColumn >> 1]);

            if (GameConfig.gameResult != 3 && GameConfig.gameResult != 4) {
                drawOpponent(g, GameConfig.session.slotsA[GameConfig.currentColumn >> 1]);
            } else {
                drawOpponent(g, null);
                GameConfig.session.clearSlot(GameConfig.currentColumn - 1);
            }
        }

        if (emoteActive) {
            GraphicsUtils.drawPanel(g, emoteText, GameConfig.frameImage, blinkTick);
        }
    }

    /**
     * Paints a 9 by 9 checkerboard of 20-pixel squares, the bottom bar with the broadcast or a
     * welcome line, and the two player boxes. It also draws the win or lose tile for results 1 and
     * 2, a button labelled raise-hand or lower-hand according to emoteRaised, and a lobby button.
     */
    private void drawBackdrop(Graphics g) {
        int originalColor = g.getColor();

        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((y + x) % 2 == 0) {
                    g.setColor(861364);
                } else {
                    g.setColor(8941036);
                }

                // Here y steps the x coordinate and x steps the y coordinate; on a square grid the
                // pattern comes out the same.
                g.fillRect(0 + y * 20, 0 + x * 20, 20, 20);

            }
        }

        g.setColor(GameConfig.colorPalette[0]);
        g.drawRect(0, 180, 176, 14);
        g.setColor(0xffffff);
        g.fillRect(1, 181, 174, 12);
        g.setColor(0x66CCFF);
        g.fillRect(0, 195, 176, 12);

        GraphicsUtils.drawRoundedBox(g, 8, 6, 130, 70, 15693064, 16775110);
        GraphicsUtils.drawRoundedBox(g, 38, 100, 130, 70, 15693064, 16775110);

        switch (GameConfig.gameResult) {
            case 1: {
                GraphicsUtils.drawImageTile(g, winLoseImage, 66, 80, 39, 18, 0);
                break;
            }

            case 2: {
                GraphicsUtils.drawImageTile(g, winLoseImage, 66, 80, 39, 18, 1);
                break;
            }
        }

        if (GameConfig.bugleText != null) {
            g.drawImage(GameConfig.overlayImage, 3, 182, Graphics.LEFT | Graphics.TOP);
            GraphicsUtils.drawRightAlignedText(g, GameConfig.bugleText, 42, 182, 90, 13, GameConfig.selectedIndex, GameConfig.scrollOffset, GameConfig.defaultFont, -1, 15018064, null, false);
        } else {

            String strGameGuide2 = "GameNet欢迎您！";
            GraphicsUtils.drawShadowText(g, strGameGuide2, GameConfig.colorPalette[6], ((GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(strGameGuide2)) >> 1), 182);
        }

        String strGameGuide3 = "www.portal.example";
        GraphicsUtils.drawShadowText(g, strGameGuide3, GameConfig.colorPalette[2], ((GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(strGameGuide3)) >> 1), 195);

        GraphicsUtils.drawRoundedBox(g, 0, 180, 35, 25, 9716290, 16755501);
        if (!emoteRaised) {
            GraphicsUtils.drawShadowText(g, "举手", 13369344, 5, 185);
        } else {
            GraphicsUtils.drawShadowText(g, "放手", 13369344, 5, 185);
        }

        GraphicsUtils.drawRoundedBox(g, 141, 180, 35, 25, 9716290, 16755501);
        GraphicsUtils.drawShadowText(g, "大厅", 13369344, 146, 185);


        g.setColor(originalColor);
    }

    /**
     * The head, the raised-hand mark, the win face (tile 2) or loss face (tile 3), the nickname
     * and the level come from the seat. Score and gold are read from GameConfig.defaultCell
     * instead. A null seat draws nothing.
     */
    private void drawPlayerSelf(Graphics g, Cell plrInfo) {
        if (plrInfo != null) {
            GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 13, 11, 16, 16, plrInfo.head);

            if (plrInfo.handRaised) {
                GraphicsUtils.drawImageTile(g, raiseHandsImage, 38, 13, 8, 11, 0);
            }

            GraphicsUtils.drawShadowText(g, "自己", 0, 63, 13);

            if (GameConfig.gameResult == 1) {
                GraphicsUtils.drawImageTile(g, emotionImage, 115, 13, 16, 17, 2);
            } else if (GameConfig.gameResult == 2) {
                GraphicsUtils.drawImageTile(g, emotionImage, 115, 13, 16, 17, 3);
            }

            GraphicsUtils.drawShadowText(g, plrInfo.nickname, 0, 15, 35);
            GraphicsUtils.drawImageTile(g, goldExpImage, 90, 35, 12, 12, 1);
            GraphicsUtils.drawShadowText(g, "" + GameConfig.defaultCell.score, GameConfig.colorPalette[0], 105, 35);
            GraphicsUtils.drawShadowText(g, (plrInfo.level) + "级", 0, 15, 50);
            GraphicsUtils.drawImageTile(g, goldExpImage, 90, 50, 12, 12, 0);
            GraphicsUtils.drawShadowText(g, "" + GameConfig.defaultCell.gold, GameConfig.colorPalette[0], 105, 50);
            if (GameConfig.lastText != "") {
                GraphicsUtils.drawShadowText(g, "(" + GameConfig.lastText + ")", 0, 15, 62);
            }
        }
    }

    /**
     * With no opponent cell, gameResult 1 or 2 becomes -1 (waiting for an opponent), 3 becomes
     * -2 (opponent dropped) and 4 becomes -3 (opponent fled). onTick keeps polling for all of
     * these.
     */
    private void drawOpponent(Graphics g, Cell plrInfo) {
        if (plrInfo == null) {
            if (GameConfig.gameResult == 1 || GameConfig.gameResult == 2) {
                GameConfig.gameResult = -1;
            } else if (GameConfig.gameResult == 3) {
                GameConfig.gameResult = -2;
            } else if (GameConfig.gameResult == 4) {
                GameConfig.gameResult = -3;
            }

            switch (GameConfig.gameResult) {
                case -1: {
                    GraphicsUtils.drawShadowText(g, "等待对手加入！", GameConfig.colorPalette[4], 70, 135);
                    break;
                }

                case -2: {
                    GraphicsUtils.drawShadowText(g, "对手已经掉线！", GameConfig.colorPalette[4], 70, 135);
                    break;
                }

                case -3: {
                    GraphicsUtils.drawShadowText(g, "对手已经逃跑", GameConfig.colorPalette[4], 70, 135);
                    break;
                }
            }
        } else {
            // The faces are swapped from drawPlayerSelf: a local win shows tile 3 on the opponent.
            GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 45, 105, 16, 16, plrInfo.head);

            if (plrInfo.handRaised) {
                GraphicsUtils.drawImageTile(g, raiseHandsImage, 70, 107, 8, 11, 0);
            }

            GraphicsUtils.drawShadowText(g, "对手", 0, 95, 107);

            if (GameConfig.gameResult == 1) {
                GraphicsUtils.drawImageTile(g, emotionImage, 140, 107, 16, 17, 3);
            } else if (GameConfig.gameResult == 2) {
                GraphicsUtils.drawImageTile(g, emotionImage, 140, 107, 16, 17, 2);
            }

            GraphicsUtils.drawShadowText(g, plrInfo.nickname, 0, 48, 130);
            GraphicsUtils.drawShadowText(g, (plrInfo.level) + "级", 0, 48, 150);
        }
    }

    // Chooses the CPU move into aiX/aiY: a winning cell at once, else the best of extending own lines or blocking.
    private void findBestMove(byte[][][] myScoreMap, byte[][][] opponentScoreMap, byte[][] board, byte[][] directions, byte currentColor) {
        // x, y and bestScore hold the best cell for extending own lines, and oppX, oppY and
        // oppBestScore the best cell on the opponent's lines. Starting the scores at -1 lets any
        // scored cell win.
        byte x = 0, y = 0;
        int bestScore = -1;

        byte oppX = 0, oppY = 0;
        int oppBestScore = -1;

        for (byte cy = 0; cy < 15; cy++) {
            for (byte cx = 0; cx < 15; cx++) {
                if (board[cy][cx] == currentColor) {
                    // Each empty neighbour of an own stone is scored, so a cell next to several
                    // stones is scored once per neighbour. Only a strictly higher total replaces
                    // the best, so the first such cell in row order wins ties.
                    for (byte i = 0; i < 8; i++) {
                        byte checkX = (byte) (cx + directions[i][0]);
                        byte checkY = (byte) (cy + directions[i][1]);

                        if (checkX < 0 || checkX >= 15 || checkY < 0 || checkY >= 15) {
                            continue;
                        }

                        if (board[checkY][checkX] == 0) {
                            int[] lineValues = evaluateCell(myScoreMap, board, checkX, checkY, currentColor);
                            int totalValue = 0;

                            for (byte ci = 0; ci < 4; ci++) {
                                // 15 is 5 * 3, the value evaluateCell gives a line that becomes
                                // exactly five, so that cell is taken at once.
                                if (lineValues[ci] == 5 * 3) {
                                    aiX = checkX;
                                    aiY = checkY;
                                    return;
                                }
                                totalValue += lineValues[ci];
                            }

                            if (totalValue > bestScore) {
                                bestScore = totalValue;
                                x = checkX;
                                y = checkY;
                            }
                        }
                    }
                }
            }
        }

        // Maps colour 1 to 2 and colour 2 to 1.
        byte oppColor = (byte) ((currentColor % 2) + 1);

        for (byte cy = 0; cy < 15; cy++) {
            for (byte cx = 0; cx < 15; cx++) {
                if (board[cy][cx] == oppColor) {
                    for (byte i = 0; i < 8; i++) {
                        byte checkX = (byte) (cx + directions[i][0]);
                        byte checkY = (byte) (cy + directions[i][1]);

                        if (checkX < 0 || checkX >= 15 || checkY < 0 || checkY >= 15) {
                            continue;
                        }

                        if (board[checkY][checkX] == 0) {
                            int[] lineValues = evaluateCell(opponentScoreMap, board, checkX, checkY, oppColor);
                            int totalValue = 0;

                            for (byte ci = 0; ci < 4; ci++) {
                                // A cell where the opponent would make exactly five is taken at
                                // once, which blocks it.
                                if (lineValues[ci] == 5 * 3) {
                                    aiX = checkX;
                                    aiY = checkY;
                                    return;
                                }
                                totalValue += lineValues[ci];
                            }

                            if (totalValue > oppBestScore) {
                                oppBestScore = totalValue;
                                oppX = checkX;
                                oppY = checkY;
                            }
                        }
                    }
                }
            }
        }

        // Blocking is chosen only when it scores strictly higher; a tie keeps the own-line cell.
        // If no cell was scored at all, both scores stay -1 and (0, 0) is chosen.
        if (oppBestScore > bestScore) {
            aiX = oppX;
            aiY = oppY;
        } else {
            aiX = x;
            aiY = y;
        }
    }

    // Scores each of the four lines through (x, y); ends closed by other pieces lower the score.
    private int[] evaluateCell(byte[][][] scoreMap, byte[][] board, byte x, byte y, byte currentColor) {
        int i, j;
        int[] values = new int[4];

        int lines = 0;
        byte blocked = 0;

        for (i = 0; i < 4; i++) {
            values[i] = 0;
        }

        // updateScores writes the trial run lengths into scoreMap itself. Each entry is read,
        // tripled and reset to 0, which undoes the trial because an empty cell's entries are 0.
        byte[][][] tempScores = updateScores(scoreMap, x, y, true);
        for (i = 0; i < 4; i++) {
            if (tempScores[y][x][i] == 5) {
                lines = 1;
            }
            values[i] = (byte) (tempScores[y][x][i] * 3);
            tempScores[y][x][i] = 0;
        }

        // A line that reaches exactly five returns at once with its raw values, so the 15 survives
        // for findBestMove's check.
        if (lines != 0) {
            return values;
        }

        // Each direction walks both ways across stones of currentColor. An empty cell ends a side
        // as open, another colour ends it as closed, and the board edge ends it without counting.
        for (i = 0; i < 4; i++) {
            if (i == 0) {
                for (j = y - 1; j >= 0; j--) {
                    if (board[j][x] == currentColor) {
                    } else if (board[j][x] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                for (j = y + 1; j < 15; j++) {
                    if (board[j][x] == currentColor) {
                    } else if (board[j][x] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                // Both ends closed drops the line to 0; one closed end lowers it by 1.
                if (blocked == 2) {
                    values[i] = 0;
                }
                else if (blocked == 1) {
                    values[i]--;
                }

            }
            else if (i == 1) {
                for (j = x - 1; j >= 0; j--) {
                    if (board[y][j] == currentColor) {
                    } else if (board[y][j] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                for (j = x + 1; j < 15; j++) {
                    if (board[y][j] == currentColor) {
                    } else if (board[y][j] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                if (blocked == 2) {
                    values[i] = 0;
                } else if (blocked == 1) {
                    values[i]--;
                }
            }
            else if (i == 2) {
                // lines is reused here as the column index of the diagonal walk.
                for (j = y - 1, lines = x - 1; (j >= 0) && (lines >= 0); j--, lines--) {
                    if (board[j][lines] == currentColor) {
                    } else if (board[j][lines] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                for (j = y + 1, lines = x + 1; (j < 15) && (lines < 15); j++, lines++) {
                    if (board[j][lines] == currentColor) {
                    } else if (board[j][lines] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                if (blocked == 2) {
                    values[i] = 0;
                }
                else if (blocked == 1) {
                    values[i]--;
                }
            }
            else if (i == 3) {
                for (j = y - 1, lines = x + 1; (j >= 0) && (lines < 15); j--, lines++) {
                    if (board[j][lines] == currentColor) {
                    } else if (board[j][lines] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                for (j = y + 1, lines = x - 1; (j < 15) && (lines >= 0); j++, lines--) {
                    if (board[j][lines] == currentColor) {
                    } else if (board[j][lines] == 0) {
                        break;
                    } else {
                        blocked++;
                        break;
                    }
                }

                if (blocked == 2) {
                    values[i] = 0;
                }
                else if (blocked == 1) {
                    values[i]--;
                }

            }

            // blocked is per direction, so it is reset before the next one.
            blocked = 0;
        }


        // Raw values map to weights: 3 becomes 5 (open single), 5 becomes 10 (a pair closed on one
        // side, 6 - 1), 6 becomes 25 (open pair), 8 becomes 40 (a three closed on one side), 9
        // becomes 100 (open three), 11 becomes 110 (a four closed on one side) and 12 becomes 500
        // (open four). Other values, such as 2 for a closed single, stay as they are.
        for (i = 0; i < 4; i++) {
            switch (values[i]) {
                case 3: {
                    values[i] = 5;
                    break;
                }

                case 5: {
                    values[i] = 10;
                    break;
                }

                case 6: {
                    values[i] = 25;
                    break;
                }

                case 8: {
                    values[i] = 40;
                    break;
                }

                case 9: {
                    values[i] = 100;
                    break;
                }

                case 11: {
                    values[i] = 110;
                    break;
                }

                case 12: {
                    values[i] = 500;
                    break;
                }

                default: {
                    break;
                }
            }
        }

        return values;
    }

    /**
     * Returns five "xxyy" codes: the placed cell first, then cells walked both ways along the
     * winning direction. One side holds at most four (a five ends the game), so only the second
     * walk stops at five, and a run of six or more gives five of its stones. For example, (3, 12)
     * becomes "0312".
     */
    private String[] buildLineCodes(byte[][] board, byte[][][] scores, byte x, byte y, byte color) {
        String[] result = new String[5];
        byte dir = 0;
        // If several directions hold 5 or more, the last one found is used.
        for (byte i = 0; i < 4; i++) {
            if (scores[y][x][i] >= 5) {
                dir = i;
            }
        }
        // Slot 0 holds the placed cell, so both walks fill from slot 1 onwards.
        byte index = 1;
        result[0] = GraphicsUtils.padNumber(x, 2) + GraphicsUtils.padNumber(y, 2);

        if (dir == 0) {
            byte finalY = (byte) (y - 1);

            while (finalY >= 0 && board[finalY][x] == color) {
                result[index] = GraphicsUtils.padNumber(x, 2) + GraphicsUtils.padNumber(finalY, 2);
                index++;
                finalY--;
            }

            finalY = (byte) (y + 1);
            while (index < 5 && finalY < 15 && board[finalY][x] == color) {
                result[index] = GraphicsUtils.padNumber(x, 2) + GraphicsUtils.padNumber(finalY, 2);
                index++;
                finalY++;
            }
        } else if (dir == 1) {
            byte finalX = (byte) (x - 1);
            while (finalX >= 0 && board[y][finalX] == color) {
                result[index] = GraphicsUtils.padNumber(finalX, 2) + GraphicsUtils.padNumber(y, 2);
                index++;
                finalX--;
            }

            finalX = (byte) (x + 1);
            while (index < 5 && finalX < 15 && board[y][finalX] == color) {
                result[index] = GraphicsUtils.padNumber(finalX, 2) + GraphicsUtils.padNumber(y, 2);
                index++;
                finalX++;
            }
        } else if (dir == 2) {
            byte finalX = (byte) (x - 1);
            byte finalY = (byte) (y - 1);

            while (finalY >= 0 && finalX >= 0 && board[finalY][finalX] == color) {
                result[index] = GraphicsUtils.padNumber(finalX, 2) + GraphicsUtils.padNumber(finalY, 2);
                index++;
                finalY--;
                finalX--;
            }

            finalX = (byte) (x + 1);
            finalY = (byte) (y + 1);

            while (index < 5 && finalY < 15 && finalX < 15 && board[finalY][finalX] == color) {
                result[index] = GraphicsUtils.padNumber(finalX, 2) + GraphicsUtils.padNumber(finalY, 2);
                index++;
                finalY++;
                finalX++;
            }
        } else if (dir == 3) {
            byte finalX = (byte) (x + 1);
            byte finalY = (byte) (y - 1);

            while (finalY >= 0 && finalX < 15 && board[finalY][finalX] == color) {
                result[index] = GraphicsUtils.padNumber(finalX, 2) + GraphicsUtils.padNumber(finalY, 2);
                index++;
                finalY--;
                finalX++;
            }

            finalX = (byte) (x - 1);
            finalY = (byte) (y + 1);

            while (index < 5 && finalY < 15 && finalX >= 0 && board[finalY][finalX] == color) {
                result[index] = GraphicsUtils.padNumber(finalX, 2) + GraphicsUtils.padNumber(finalY, 2);
                index++;
                finalY++;
                finalX--;
            }
        }
        return result;
    }

    /**
     * Reads the five codes from winningLine, with the first two characters as x and the last two
     * as y. Each stone blinks on the same five-on, five-off cycle as the last move.
     */
    private void drawMarkedCells(Graphics g) {
        for (byte i = 0; i < 5; i++) {
            String locate = winningLine[i];
            byte x = (byte) Integer.parseInt(locate.substring(0, 2));
            byte y = (byte) Integer.parseInt(locate.substring(2, 4));

            if (frameCounter % 10 < 5) {
                drawPiece(g, x, y);
            } else {
                repaintCell(g, x, y);
            }
        }
    }


    /**
     * Runs from enter and after each opponent move that does not end the game. The old Sound is
     * stopped before the new one starts, so two are never kept playing. The new one is built from
     * soundData with type argument 1, set to gain 255 and played with a loop count of 1.
     */
    private void playBgm() {
        if (bgmSound != null) {
            bgmSound.stop();
            bgmSound = null;
        }

        bgmSound = new Sound(soundData, 1);
        bgmSound.setGain(255);
        bgmSound.play(1);
    }
}
