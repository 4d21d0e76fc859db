/*
 * Drives a full-screen game client. A thread loops at a fixed frame interval: it applies any
 * pending screen change, paints the current GameView, takes one queued network message and then
 * ticks the screen. Screen changes are requested by writing a slot number into
 * GameConfig.selectedSlot. processState consumes that number once per frame and calls the matching
 * enter or show method, which leaves the old screen, paints a transitional phase, sets
 * GameConfig.phase and enters the new screen. Text input runs through ProfileFormScreen, and
 * helpers here build the menus, confirm overlays and player info that the screens use, with most
 * state shared through static GameConfig fields.
 */
package AlriRex;

import com.nokia.mid.ui.FullCanvas;
import app.game.GameConfig;
import app.game.model.Cell;
import app.game.model.TitledText;
import gomoku.GomokuBoard;
import app.net.CommandParser;
import app.net.Network;
import ui.draw.GraphicsUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Read by run on each pass. pause clears it and resume sets it again.
     */
    private boolean running = true;
    private Thread thread;
    public GameMidlet midlet;
    /**
     * Receives every paint and key event. Only the enter and show methods replace it, and they
     * call leave on the old screen first.
     */
    public GameView currentScreen;
    public Network connection;
    public CommandParser messageHandler;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        thread = new Thread(this);
        // The order matters. The font is set before anything paints, and enterLogin sets
        // currentScreen before the thread starts, so the loop's first paint has a screen to
        // render.
        GameConfig.defaultFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        enterLogin();
        thread.start();
        // The connection and parser are created after the loop starts. processMessages uses
        // connection only while GameConfig.isOnline holds, and messageHandler only while
        // onlineMode holds and the cache is non-empty.
        connection = Network.getInstance(this);
        messageHandler = new CommandParser(this);
        GameConfig.defaultCell.head = 29;
    }

    public void run() {
        long frameStart = 0L;
        long elapsed = 0L;
        // The frame interval in milliseconds, taken from GameConfig.baseY each time the loop
        // starts.
        long frameTarget = GameConfig.baseY;
        while (running) {
            frameStart = System.currentTimeMillis();
            // Each frame applies a pending screen change, paints at once, then handles at most one
            // network message and ticks the screen.
            processState();
            repaint();
            serviceRepaints();
            processMessages();
            // sleep for the rest of the frame interval
            elapsed = System.currentTimeMillis() - frameStart;
            // Example: with a 100 ms target and 30 ms of work, the thread sleeps 70 ms. A frame
            // that overruns the target does not sleep at all.
            if (elapsed < frameTarget) {
                try {
                    Thread.sleep(frameTarget - elapsed);
                } catch (InterruptedException interruptedexception) {
                }
            }
        }
    }

    /**
     * A value of -1 means no request. A slot number not listed in the switch does nothing, and the
     * slot is reset to -1 in every case, so each request runs only once.
     */
    private void processState() {
        if (GameConfig.selectedSlot == -1) 
            return;

        switch (GameConfig.selectedSlot) {
            case 1:
                enterLogin();
                break;
            case 2:
                enterRegister();
                break;
            case 5:
                enterHall();
                break;
            case 6:
                enterRoom();
                break;
            case 7:
                enterSettings();
                break;
            case 8:
                enterChatRoom();
                break;
            case 9:
                enterMessageBoard();
                break;
            case 10:
                showChatForm();
                break;
            case 13:
                showConnectionError();
                break;
            case 15:
                enterRankList();
                break;
            case 16:
                enterWealthRank();
                break;
            case 17:
                enterScoreRank();
                break;
            case 18:
                enterProfile();
                break;
            case 19:
                enterMessageInput();
        }
        // The reset comes after the switch, so any selectedSlot value written while the enter call
        // was running is discarded.
        GameConfig.selectedSlot = -1;
        return;
    }

    /**
     * A pause lets the loop end and its thread die, so a resume starts a new one.
     */
    public void resume() {
        running = true;
        if (!thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The loop stops after finishing its current frame, and the thread is not interrupted.
     */
    public void pause() {
        running = false;
    }

    /**
     * When fewer than 10000 bytes are free after painting, a collection is requested.
     */
    protected void paint(Graphics g) {
        g.setFont(GameConfig.defaultFont);
        currentScreen.render(g);
        long freeMemory = Runtime.getRuntime().freeMemory();
        if (freeMemory < 10000L) {
            System.gc();
        }
    }

    protected void keyPressed(int keyCode) {
        currentScreen.onKey(keyCode);
    }

    /**
     * Repeats are routed like presses, so a held key acts as a series of presses.
     */
    protected void keyRepeated(int keyCode) {
        currentScreen.onKey(keyCode);
    }

    protected void processMessages() {
        // Time-out check: while online, if the timestamp has not been updated within
        // refreshIntervalMs, the connection is stopped, a hint is set, and slot 13 is requested
        // with alertNextSlot set to 1.
        if (GameConfig.isOnline && System.currentTimeMillis() - GameConfig.lastTimestamp >= GameConfig.refreshIntervalMs) {
            connection.stop();
            GameConfig.hint = "连接超时,请检查网络连接是否正常,请继续关注STARPLAY(星游)游戏,我们的网址是WWW.STARPLAY.EXAMPLE!";
            GameConfig.alertNextSlot = 1;
            GameConfig.selectedSlot = 13;
            // Returning here skips the screen tick for this frame.
            return;
        }
        try {
            // cache holds message bodies and queue holds their type numbers as strings, in step.
            // Both heads are removed together so the two vectors stay aligned, and one message is
            // handled per frame.
            if (GameConfig.onlineMode && GameConfig.cache.size() > 0) {
                String message = (String) GameConfig.cache.elementAt(0);
                // A type string that is not a number, or any exception from the handler, falls
                // into the catch below and requests the error slot 13.
                byte type = (byte) Integer.parseInt((String) GameConfig.queue.elementAt(0));
                GameConfig.cache.removeElementAt(0);
                GameConfig.queue.removeElementAt(0);
                messageHandler.handleCommand(type, message);
            }
        } catch (Exception exception) {
            GameConfig.hint = "连接不通,请重新登陆!";
            GameConfig.alertNextSlot = 1;
            GameConfig.selectedSlot = 13;
            return;
        }
        // onTick runs once per frame after message handling, unless one of the error paths above
        // returned early.
        currentScreen.onTick();
    }

    public void runGc() {
        System.gc();
    }

    public void enterLogin() {
        if (currentScreen != null) {
            try {
                // Unlike the other enter methods, an exception from leave is printed and ignored
                // here, so the login screen is still reached.
                currentScreen.leave();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        resetScreen();
        GameConfig.phase = 1;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();
    }

    /**
     * Each enter method keeps one order: leave the old screen, run resetScreen, set
     * GameConfig.phase, call HallScreen.getInstance, then call enter. The phase must be set before
     * enter runs.
     */
    public void enterRegister() {
        if (currentScreen != null)
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 2;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();
    }

    /**
     * Shows phase 3 for one frame. repaint plus serviceRepaints paints it at once on the calling
     * thread, and leave is then called so the caller can enter again with its own phase.
     */
    public void resetScreen() {
        GameConfig.phase = 3;
        currentScreen = HallScreen.getInstance(this);
        repaint();
        serviceRepaints();
        currentScreen.leave();
        return;
    }

    public void enterHall() {
        if (currentScreen != null)
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 5;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    public void enterRoom() {
        if (currentScreen != null)
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 6;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();
    }

    public void enterSettings() {
        if (currentScreen != null)
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 7;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();
    }

    public void enterChatRoom() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 8;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    public void enterMessageBoard() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 9;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    /**
     * Shows the chat form over the canvas without leaving the current screen. Phase 10 must be set
     * before show, because show builds the form for that phase.
     */
    public void showChatForm() {
        GameConfig.phase = 10;
        ProfileFormScreen chatForm = ProfileFormScreen.getInstance(this);
        chatForm.show();
        midlet.display.setCurrent(chatForm.form);

    }

    /**
     * Unlike the other form methods, this one leaves the canvas screen and runs resetScreen before
     * building the register form for phase 11.
     */
    public void showRegisterForm() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 11;
        ProfileFormScreen registerForm = ProfileFormScreen.getInstance(this);
        registerForm.show();
        midlet.display.setCurrent(registerForm.form);

    }

    public void showMessageForm() {
        ProfileFormScreen messageForm = ProfileFormScreen.getInstance(this);
        // The phase in effect is saved before phase 14 replaces it. Sending or going back then
        // requests that value as selectedSlot; for example, opened from phase 8, the form returns
        // to slot 8.
        messageForm.returnState = GameConfig.phase;
        GameConfig.phase = 14;
        messageForm.show();
        midlet.display.setCurrent(messageForm.form);

    }

    public void showLoginForm() {
        // Shows the login form over the canvas, again without leaving the current screen.
        GameConfig.phase = 12;
        ProfileFormScreen loginForm = ProfileFormScreen.getInstance(this);
        loginForm.show();
        midlet.display.setCurrent(loginForm.form);
    }

    /**
     * Target of slot 13, which the time-out and message-error paths in processMessages request.
     */
    public void showConnectionError() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 13;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    public void enterRankList() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 15;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    public void enterWealthRank() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 16;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    void enterScoreRank() {
        if (currentScreen != null)  
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 17;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    void enterMessageInput() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 19;
        currentScreen = HallScreen.getInstance(this);
        currentScreen.enter();

    }

    /**
     * The board is handed the opponent, who sits in the other array from the own seat at index
     * currentColumn / 2: an even column gives slotsB, an odd one slotsA; e.g. 5 gives slotsA[2].
     * enter is not called on this screen.
     */
    public void enterProfile() {
        if (currentScreen != null) 
            currentScreen.leave();
        resetScreen();
        GameConfig.phase = 18;
        currentScreen = GomokuBoard.getInstance(this);
        // Outside onlineMode, no opponent is set.
        if (GameConfig.onlineMode) {
            if (GameConfig.currentColumn % 2 == 0) {
                ((GomokuBoard) currentScreen).setOpponent(GameConfig.session.slotsB[GameConfig.currentColumn / 2]);

            } else {
                ((GomokuBoard) currentScreen).setOpponent(GameConfig.session.slotsA[GameConfig.currentColumn / 2]);
            }
        }

    }

    /**
     * Drops the shared image references and the stack. titles is set to null and lineIndex to 0,
     * so the next loadNotices rebuilds the built-in notices.
     */
    public void releaseResources() {
        GameConfig.iconSheet = null;
        GameConfig.backgroundImage = null;
        GameConfig.cardImage = null;
        GameConfig.buttonImage = null;
        GameConfig.bannerImage = null;
        GameConfig.logoImage = null;
        GameConfig.arrowImage = null;
        GameConfig.cursorImage = null;
        GameConfig.shadowImage = null;
        GameConfig.frameImage = null;
        GameConfig.overlayImage = null;

        if (GameConfig.uniqueStack != null) {
            GameConfig.uniqueStack.clearItems();
            GameConfig.uniqueStack = null;

        }
        if (GameConfig.titles != null) {
            GameConfig.titles = null;
            GameConfig.lineIndex = 0;

        }

    }

    /**
     * Readies the connection before login or register: a fresh one after a time-out stopped the
     * old one.
     */
    public void initNetwork() {
        connection = Network.getInstance(this);
        loadNotices();
    }

    public void loadNotices() {
        // Builds the array only when none exists. Three notices fill the first rows of a
        // maxRows-long array, and lineIndex is set to 3, the number of rows filled.
        if (GameConfig.titles == null) {
            GameConfig.titles = new TitledText[GameConfig.maxRows];
            GameConfig.titles[0] = new TitledText("欢迎光临STARPLAY游戏世界，我们的网址是WWW.STARPLAY.EXAMPLE", "欢迎", "2005-8-25", 130, GameConfig.defaultFont, 0);
            GameConfig.titles[1] = new TitledText("StarPlay 0.2.0 公测版正式发布，欢迎加入QQ群12345678参与讨论", "公测", "2005-8-25", 130, GameConfig.defaultFont, 0);
            GameConfig.titles[2] = new TitledText("StarPlay近期将同时推出其他新游戏，请密切关注我们 WAP站:wap.starplay.example，WEB站:www.starplay.example", "推荐", "2005-8-25", 130, GameConfig.defaultFont, 0);
            GameConfig.lineIndex = 3;
        }
    }

    /**
     * Returns two entries when lastType is -1. Otherwise a third entry names the area for the
     * types listed, and any other type leaves items[2] null.
     */
    public String[] buildMenuItems() {
        String[] items = null;
        if (GameConfig.lastType == -1) 
            items = (new String[] { "取消", "控制面板" });
        else {
            items = new String[3];
            items[0] = "取消";
            items[1] = "控制面板";
            switch (GameConfig.lastType) {
            case 5:
                items[2] = "大厅";
                break;
            case 6:
                items[2] = "房间";
                break;
            case 8:
                items[2] = "聊天室";
                break;
            case 9:
                items[2] = "留言板";
                break;
            case 15:
                items[2] = "排行榜";
                break;
            case 16:
                items[2] = "财富排行";
                break;
            case 17:
                items[2] = "积分排行";
                break;
            }
        }
        return items;
    }

    public void drawMenu(Graphics g, String[] items, byte selected) {
        // Entry k is drawn at y = 120 - 20k, so entries rise from the bottom. selected counts from
        // the top and matches entry length - 1 - selected; for example, three items with selected
        // 0 highlight k = 2 at y 80.
        int bottomY = 120;
        int width = 70;
        if (items != null) {
            // items are stacked upwards from the bottom entry
            for (int k = 0; k < items.length; k++) {
                if (items.length - k - 1 == selected)
                    GraphicsUtils.drawRoundedBox(g, 106, bottomY - k * 20, width, 20, 1856957, 4891895);
                else
                    GraphicsUtils.drawRoundedBox(g, 106, bottomY - k * 20, width, 20, 9716290, 12710655);
                // The text sits 10 px right of its box and 5 px below the box's top edge.
                GraphicsUtils.drawShadowText(g, items[k], 16755501, 116, (bottomY - k * 20) + 5);
            }

        }
    }

    /**
     * Moves to another area through the server. The connection is flushed, slot 7 is requested and
     * a message type is sent: 0x4 for the hall, 0x5 for the room, 0x13 for the chat room, and 0x17
     * or 0x18 for the two rank tables. For 5, 6 and 8, choosing the area already shown does
     * nothing.
     */
    public void handleMenuSelect(byte option) {
        switch (option) {

        case 5:
            if (GameConfig.phase != 5)
                if (GameConfig.selectedSlot == -1) {
                    connection.flush();
                    messageHandler.started = false;
                    GameConfig.selectedSlot = 7;
                    connection.send((byte) 0x4);
                }
            break;

        case 6:
            // The room needs a session; without one the choice is ignored.
            if (GameConfig.session == null)
                break;
            if (GameConfig.phase != 6 && GameConfig.selectedSlot == -1) {
                connection.flush();
                messageHandler.introShown = false;
                GameConfig.selectedSlot = 7;
                connection.send((byte) 0x5);

            }
            break;

        case 8:
            if (GameConfig.phase != 8) {
                connection.flush();
                connection.send((byte) 0x13);
                // In this case the message is sent even when another request is pending; only the
                // slot request is skipped.
                if (GameConfig.selectedSlot == -1) 
                    GameConfig.selectedSlot = 7;
            }
            break;

        case 15:
            // The rank list is opened directly, and nothing is sent.
            if (GameConfig.selectedSlot == -1) 
                GameConfig.selectedSlot = 15;
            break;

        case 16:
            if (GameConfig.selectedSlot == -1) {
                connection.flush();
                connection.send((byte) 0x17);
                GameConfig.selectedSlot = 7;
            }
            break;

        case 17:
            if (GameConfig.selectedSlot == -1) {
                connection.flush();
                connection.send((byte) 0x18);
                GameConfig.selectedSlot = 7;
            }
            break;

        }
    }

    /**
     * Keys -6, -5 and 53 confirm, and -2 and -1 cycle overlaySelection through pendingLabels. Example:
     * with three labels, -2 from 2 wraps to 0 and -1 from 0 wraps to 2. Returns true only when
     * index 1 of three labels, or index 0 otherwise, is confirmed.
     */
    public boolean handleKey(int keyCode, byte selected) {
        boolean confirmed = false;
        switch (keyCode) {
        // -7 closes the overlay without confirming.
        case -7:
            GameConfig.isBusy = false;
            break;

        case -6:
        case -5:
        case 53:
            // With three labels, index 0 runs the menu action for selected, index 1 confirms, and
            // index 2 only closes. Every confirm key clears isBusy.
            if (GameConfig.pendingLabels.length == 3) {
                if (GameConfig.overlaySelection == 0) {
                    handleMenuSelect(selected);
                    GameConfig.isBusy = false;
                    break;
                }
                if (GameConfig.overlaySelection == 1) {
                    confirmed = true;
                    GameConfig.isBusy = false;
                    break;
                }
                GameConfig.isBusy = false;
                break;
            }
            if (GameConfig.overlaySelection == 0) {
                confirmed = true;
                GameConfig.isBusy = false;
                break;
            }
            GameConfig.isBusy = false;
            break;

        case -2:
            GameConfig.overlaySelection++;
            if (GameConfig.overlaySelection >= GameConfig.pendingLabels.length)
                GameConfig.overlaySelection = 0;
            break;

        case -1:
            GameConfig.overlaySelection--;
            if (GameConfig.overlaySelection < 0)
                GameConfig.overlaySelection = (byte) (GameConfig.pendingLabels.length - 1);
            break;

        }
        return confirmed;
    }

    public String[] buildPlayerInfo(Cell cell) {
        // Returns null for a null cell, and seven labelled lines otherwise.
        if (cell == null)
            return null;
        String[] info = new String[7];
        info[0] = (new StringBuffer()).append("姓名：").append(cell.nickname).toString();
        if (cell.gender == 0)
            info[1] = "性别：男";
        else
            info[1] = "性别：女";
        info[2] = (new StringBuffer()).append("级别：").append(cell.level).toString();
        info[3] = (new StringBuffer()).append("分数：").append(cell.score).toString();
        info[4] = (new StringBuffer()).append("金币：").append(cell.gold).toString();
        info[5] = (new StringBuffer()).append("总游戏局数：").append(cell.games).toString();
        int winRate = 0;
        // Integer percentage, with zero games giving 0 instead of dividing. Example: 7 wins from 9
        // games gives 700 / 9 = 77.
        if (cell.games > 0)
            winRate = (cell.wins * 100) / cell.games;
        info[6] = (new StringBuffer()).append("胜率：").append(winRate).append("%").toString();
        return info;
    }

    public void exit() {
        // Stops the loop and closes the connection before the midlet is destroyed. An exception
        // from destroyApp is ignored, so notifyDestroyed still runs.
        pause();
        connection.close();
        try {
            midlet.destroyApp(true);
        } catch (Exception ex) {
        }
        midlet.notifyDestroyed();

    }

}
