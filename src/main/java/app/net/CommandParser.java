/*
 * Decodes the server's replies for a game client. handleCommand sends each command byte to a
 * parser that reads a digit-prefixed string and writes the results into static fields of
 * GameConfig and into the GameSession singleton. Most success branches first read an optional
 * "tid" header of three length-prefixed strings and store it in the session history as a
 * StringTriple. They then walk the remaining fields with a moving position. The outcome mostly
 * reaches the caller through GameConfig.responseCode, either an "L" code or a two-character code
 * copied from the data. The flags started and introShown persist across calls, so some codes are
 * set only once per parser instance.
 */
package app.net;

import AlriRex.GameCanvas;

import app.game.GameConfig;
import app.game.GameSession;
import app.game.UniqueStack;
import app.game.model.Card;
import app.game.model.Cell;
import app.game.model.DetailedText;
import app.game.model.Position;
import app.game.model.StringTriple;
import gomoku.GomokuBoard;
import ui.draw.GraphicsUtils;

import java.util.Vector;

/**
 * 号令パーサー
 */
public class CommandParser {

	// メインクラス
	GameCanvas app;

	// イントロ画面表示フラグ
	public boolean introShown = false;
	// ゲーム開始フラグ
	public boolean started = false;

	// コンストラクタ
	public CommandParser(GameCanvas o){
		// The canvas kept here is used later for repaint requests and to look up the GomokuBoard
		// instance in parseGrid and parseMode.
		app = o;
	}
	
	// コマンドごとのパース処理
	public void handleCommand(byte c, String data){
		// Any command byte not listed is ignored. Malformed data makes substring or parseInt throw
		// out of this method, and fields already written before the failure stay written. In most
		// parsers a first digit of 0 puts the next two characters into responseCode.
		switch(c){
			case 0:
				// 2文字のエラーコードまたはjを表す文字列が渡される
				parseStatus(data);
				break;
			case 1:
				parseSprites(data);
				break;
			case 3:
				parseStats(data);
				break;
			case 4:
				parseChoices(data);
				break;
			// Commands 5, 6, 8, 17 and 18 share one record layout, so parseGrid is given the
			// command byte to choose which responseCode to set at the end.
			case 5:
				parseGrid(c, data);
				break;
			case 6:
				parseGrid(c, data);
				break;
			case 8:
				parseGrid(c, data);
				break;
			case 17:
				parseGrid(c, data);
				break;
			case 18:
				parseGrid(c, data);
				break;
			case 19:
				parseMessage(data);
				break;
			case 20:
				resetText(data);
				break;
			// Commands 21 and 22 share one record layout. The byte is passed on so parseMessages
			// can choose between "L12" and "L13".
			case 21:
				parseMessages(c, data);
				break;
			case 22:
				parseMessages(c, data);
				break;
			case 23:
				parseItems(data);
				break;
			case 24:
				parseUnits(data);
				break;
			case 25:
				parseTag(data);
				break;
			// Commands 26 to 29 all call parseMode without the command byte, so the same data
			// gives the same result under any of the four.
			case 26:
				parseMode(data);
				break;
			case 27:
				parseMode(data);
				break;
			case 28:
				parseMode(data);
				break;
			case 29:
				parseMode(data);
				break;
			default:
				break;
		}
	}
    /**
     * "j" or a leading 1 sets responseCode to "L1". A leading 0 copies the next two characters, so data
     * must then be at least three characters long. Any other digit leaves responseCode unchanged, and a
     * non-digit first character throws.
     */
    private void parseStatus(String data){
        int i;
        if (data.equals("j")) {
            GameConfig.responseCode = "L1";
            return;
        }
        i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            GameConfig.responseCode = "L1";
        } else if (i == 0) {
            GameConfig.responseCode = data.substring(1, 3);
        }
    }

    /**
     * On success the layout is: 1, a two-digit length and sessionId, four digits, then the
     * "s."-separated card entries.
     */
    private void parseSprites(String data){
        if (Integer.parseInt(data.substring(0, 1)) == 1) {
            // 前回のメッセージは使わない
            GameConfig.message = null;
            int pos = 1;
            // The session id is a two-digit length followed by that many characters. For example,
            // "105abcde0000s.…" gives sessionId "abcde", and pos becomes 1 + 2 + 5 + 4 = 12, which
            // is where the entry search starts.
            int len = Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.sessionId = data.substring(pos, pos + len);
            pos += len;
            // 4桁の数値（値は使わない）
            Integer.parseInt(data.substring(pos, pos + 4));
            pos += 4;
            Vector vector = new Vector();
            int start;
            // "s." で区切られたカード一覧。最後の要素の後に "bo." が続くことがある
            while ((start = data.indexOf("s.", pos)) != -1) {
                pos = start + 2;
                int next = data.indexOf("s.", pos);
                if (next != -1) {
                    vector.addElement(data.substring(pos, next));
                    continue;
                }
                int tail = data.indexOf("bo.", pos);
                if (tail != -1) {
                    String lastEntry = data.substring(pos, tail);
                    tail += 3;
                    vector.addElement(lastEntry);
                    GameConfig.message = data.substring(tail, data.length());
                    continue;
                }
                vector.addElement(data.substring(pos, data.length()));
            }
            if (vector.size() > 0) {
                String gameEntry = (String)vector.elementAt(0);
                // Every entry must end in three digits. For example, "Lobby123" becomes a Card
                // with id 0, name "Lobby" and number 123. An entry shorter than three characters
                // makes substring throw.
                Card firstCard = new Card((byte)0, gameEntry.substring(0, gameEntry.length() - 3), Integer.parseInt(gameEntry.substring(gameEntry.length() - 3, gameEntry.length())));
                Card firstCards[] = new Card[1];
                firstCards[0] = firstCard;
                GameConfig.session = GameSession.getInstance();
                GameConfig.session.setOffset((byte)1, (byte)(vector.size() - 1));
                GameConfig.session.games = firstCards;
                if (vector.size() > 1) {
                    // Entries after the first become cards with ids 1 to n-1, in the order they
                    // appeared in the data.
                    Card card[] = new Card[vector.size() - 1];
                    for (int id = 1; id < vector.size(); id++) {
                        String serverEntry = (String)vector.elementAt(id);
                        card[id - 1] = new Card((byte)id, serverEntry.substring(0, serverEntry.length() - 3), Integer.parseInt(serverEntry.substring(serverEntry.length() - 3, serverEntry.length())));
                    }

                    // payload holds one slot number per card. Slots count up from 0 and are capped
                    // at 6. At index retryCount, one slot number is skipped. For example, with
                    // four cards and retryCount 1, payload becomes {0, 2, 3, 4}. With eight cards
                    // and retryCount 20, it becomes {0, 1, 2, 3, 4, 5, 6, 6}.
                    GameConfig.payload = new byte[card.length];
                    byte slot = 0;
                    for (int k = 0; k < card.length; k++) {
                        if (k == GameConfig.retryCount) {
                            slot++;
                            // This wrap back to 0 applies only to the skip. The normal increment
                            // below is held at 6 instead.
                            if (slot > card.length) {
                                slot = 0;
                            }
                        }
                        GameConfig.payload[k] = slot;
                        slot++;
                        if (slot > 6) {
                            slot = 6;
                        }
                    }

                    // The offset is set again with the count of cards beyond the first, the same
                    // value as vector.size() - 1 above, before setCards installs both arrays.
                    GameConfig.session = GameSession.getInstance();
                    GameConfig.session.setOffset((byte)1, (byte)card.length);
                    GameConfig.session.setCards(firstCards, card);
                    card = null;
                }
            }
            vector = null;
            // "L2" is set on every success, including one with no "s." entries. In that case the
            // session and payload are left as they were.
            GameConfig.responseCode = "L2";
            return;
        }
        // Here any first digit other than 1 counts as failure. Characters from index 3 onward go
        // to pendingText, and the two after the digit go to responseCode.
        if (data.length() > 3)
            GameConfig.pendingText = data.substring(3, data.length());
        GameConfig.responseCode = data.substring(1, 3);
    }
    /**
     * On success the layout is: an optional header; six fields, each a two-digit length and then
     * digits (score, level, wins, games, gold, head); one-digit gender and group; a
     * length-prefixed nickname; then two-character room codes up to the end or up to "bo".
     */
    private void parseStats(String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            // started is set before any field is read, so it stays true even if parsing throws
            // later. It also stops parseChoices from ever setting "L4".
            started = true;
            Vector vector = new Vector();
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                // Lengths are two digits, at most 99, so the byte cast keeps them positive.
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s2 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s3 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s4 = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple stringtriple = new StringTriple(s2, s3, s4);
                GameConfig.session.addHistory(stringtriple);
            }
            byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.defaultCell.score = Integer.parseInt(data.substring(pos, pos + len));
            pos += len;
            len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.defaultCell.level = (byte)Integer.parseInt(data.substring(pos, pos + len));
            pos += len;
            len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.defaultCell.wins = Integer.parseInt(data.substring(pos, pos + len));
            pos += len;
            len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.defaultCell.games = Integer.parseInt(data.substring(pos, pos + len));
            pos += len;
            len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.defaultCell.gold = Integer.parseInt(data.substring(pos, pos + len));
            pos += len;
            len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.defaultCell.head = (byte)Integer.parseInt(data.substring(pos, pos + len));
            pos += len;
            // gender and group are single digits with no length prefix, so each moves pos by
            // exactly one.
            GameConfig.defaultCell.gender = (byte)Integer.parseInt(data.substring(pos, pos + 1));
            pos += 1;
            GameConfig.defaultCell.group = (byte)Integer.parseInt(data.substring(pos, pos + 1));
            pos += 1;
            len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            GameConfig.defaultCell.nickname = data.substring(pos, pos + len);
            pos += len;
            int j = 0;
            do {
                if (pos >= data.length())
                    break;
                String s = data.substring(pos, pos + 2);
                // pos += 3 skips "bo" and one more character. Everything after that becomes
                // GameConfig.title. If the remainder has odd length and no "bo", the last
                // substring(pos, pos + 2) throws.
                if (s.equals("bo")) {
                    pos += 3;
                    GameConfig.title = data.substring(pos, data.length());
                    break;
                }
                j++;
                vector.addElement(s);
                pos += 2;
            } while (true);
            if (j > 0) {
                GameConfig.session = GameSession.getInstance();
                GameConfig.session.setRoomCount((byte)j);
                Position position[] = new Position[j];
                int k1 = 0;
                do {
                    if (k1 >= j)
                        break;
                    // Each two-character token is read as a number. For example, "07" gives a
                    // Position with index k1, value 7 and 0 as its third argument.
                    int i1 = Integer.parseInt((String)vector.elementAt(k1));
                    position[k1] = new Position((byte)k1, i1, (byte)0);
                    k1++;
                } while (true);
                GameConfig.session.rooms = position;
                position = null;
            }
            vector = null;
            GameConfig.responseCode = "L3";
            return;

        }
        // A first digit other than 0 or 1 leaves responseCode unchanged.
        if (i == 0)
            GameConfig.responseCode = data.substring(1, 3);
    }
    /**
     * Uses the same header and two-character room list as parseStats. There are no stats fields
     * before the list, and no "bo" terminator, so every remaining pair is read as a room.
     */
    private void parseChoices(String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            Vector vector = new Vector();
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s2 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s3 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s4 = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple stringtriple = new StringTriple(s2, s3, s4);
                GameConfig.session.addHistory(stringtriple);
            }
            int j = 0;
            do {
                if (pos >= data.length())
                    break;
                String s = data.substring(pos, pos + 2);
                j++;
                vector.addElement(s);
                pos += 2;
            } while (true);
            if (j > 0) {
                GameConfig.session = GameSession.getInstance();
                GameConfig.session.setRoomCount((byte)j);
                Position position[] = new Position[j];
                int i2 = 0;
                do {
                    if (i2 >= j)
                        break;
                    int i1 = Integer.parseInt((String)vector.elementAt(i2));
                    position[i2] = new Position((byte)i2, i1, (byte)0);
                    i2++;
                } while (true);
                GameConfig.session.rooms = position;
                position = null;
            }
            vector = null;
            // "L4" is reported only if neither this method nor parseStats has succeeded before.
            // Later successes update the rooms without setting any code.
            if (!started) {
                started = true;
                GameConfig.responseCode = "L4";
            }
            return;
        }
        if (i == 0)
            GameConfig.responseCode = data.substring(1, 3);
    }

    /**
     * A first digit of 1 or 2 means success. A 2 also marks a pending game start. Any other digit
     * copies the following two characters into responseCode.
     */
    private void parseGrid(byte command, String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1 || i == 2) {
            if (i == 2) {
                GameConfig.gameStartPending = true;
                // The first mover comes from the parity of currentColumn. For example, column 4
                // gives true and column 3 gives false.
                if (GameConfig.currentColumn % 2 == 0)
                    GameConfig.playerMovesFirst = true;
                else
                    GameConfig.playerMovesFirst = false;
                // The repaint is requested before the seat records below are parsed.
                app.repaint();
            }
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleId = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleSender = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleText = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple bugle = new StringTriple(bugleId, bugleSender, bugleText);
                GameConfig.session.addHistory(bugle);
            }
            // Seats are collected by their slot number in a 40-element array. Slots 40 to 99 are
            // dropped by the bounds check further down.
            Cell cells[] = new Cell[40];
            // Records are read while at least two characters remain, so a single trailing
            // character is ignored. Each record is: a two-digit slot, a two-digit name length, the
            // name, a one-digit gender, a two-digit head, a two-digit level, a one-digit group and
            // a one-digit hand flag.
            while (pos < data.length() - 1) {
                byte slot = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                Cell cell = new Cell();
                // For example, the record "0503Bob1120721" gives slot 5, nickname "Bob", gender 1,
                // head 12, level 7, group 2 and a raised hand. It is 14 characters plus the name
                // length.
                int number = Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                cell.nickname = data.substring(pos, pos + number);
                pos += number;
                cell.gender = (byte)Integer.parseInt(data.substring(pos, pos + 1));
                pos++;
                cell.head = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                cell.level = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                cell.group = (byte)Integer.parseInt(data.substring(pos, pos + 1));
                pos++;
                number = Integer.parseInt(data.substring(pos, pos + 1));
                pos++;
                // 0 lowers the hand and any other digit raises it.
                if (number == 0)
                    cell.handRaised = false;
                else
                    cell.handRaised = true;
                if (slot >= 0 && slot < cells.length)
                    cells[slot] = cell;
            }
            GameConfig.session = GameSession.getInstance();
            GameConfig.session.setTableCount(20);
            // 偶数番号は slotsA、奇数番号は slotsB へ振り分ける
            Cell evenSlots[] = new Cell[20];
            Cell oddSlots[] = new Cell[20];
            byte filled = 0;
            // Each slot s goes to index s / 2: even slots to evenSlots and odd slots to oddSlots.
            // For example, slot 6 goes to evenSlots[3] and slot 7 to oddSlots[3]. Both arrays are
            // built fresh on each call, so a seat missing from this reply becomes null.
            for (byte slot = 0; slot < 40; slot++) {
                if (cells[slot] != null) {
                    if (slot % 2 == 0)
                        evenSlots[slot / 2] = cells[slot];
                    else
                        oddSlots[slot / 2] = cells[slot];
                    filled++;
                } else
                if (slot % 2 == 0)
                    evenSlots[slot / 2] = null;
                else
                    oddSlots[slot / 2] = null;
            }
            GameConfig.session.slotsA = evenSlots;
            GameConfig.session.slotsB = oddSlots;
            switch (command) {
                case 5:
                    // Command 5 sets responseCode only on its first success for this parser.
                    if (!introShown) {
                        introShown = true;
                        GameConfig.responseCode = "L5";
                    }
                    break;
                case 6:
                    GameConfig.responseCode = "L6";
                    break;
                case 8:
                    GameConfig.responseCode = "L7";
                    break;
                case 17:
                    GameConfig.responseCode = "L8";
                    break;
                case 18:
                    GameConfig.responseCode = "L9";
                    break;
            }
        } else {
            GameConfig.responseCode = data.substring(1, 3);
        }
    }
    /**
     * The data is ignored; command 20 only sets responseCode and clears caption.
     */
    private void resetText(String data){
        GameConfig.responseCode = "L10";
        GameConfig.caption = "";
    }
    /**
     * Reads one chat record: a two-digit length and a chat id, a two-digit head, a two-digit
     * length and a sender, an eight-character time, then a two-digit length and the text.
     * Characters after the text are not read.
     */
    private void parseMessage(String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleId = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleSender = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleText = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple bugle = new StringTriple(bugleId, bugleSender, bugleText);
                GameConfig.session.addHistory(bugle);
            }
            int len = Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            String chatId = data.substring(pos, pos + len);
            pos += len;
            byte head = (byte)Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            len = Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            String sender = data.substring(pos, pos + len);
            pos += len;
            String time = data.substring(pos, pos + 8);
            pos += 8;
            len = Integer.parseInt(data.substring(pos, pos + 2));
            pos += 2;
            String text = data.substring(pos, pos + len);
            // The stack is created on first use, with GameConfig.chatHistorySize passed in.
            if (GameConfig.uniqueStack == null)
                GameConfig.uniqueStack = new UniqueStack(GameConfig.chatHistorySize);
            // Each record gets a colour picked at random from GameConfig.colorPalette, so the same
            // sender can get different colours on different messages.
            DetailedText record = new DetailedText(text, time, sender, head, GameConfig.colorPalette[GraphicsUtils.randomInt(GameConfig.random, GameConfig.colorPalette.length)], chatId, 130, GameConfig.defaultFont);
            GameConfig.uniqueStack.push(record);
            // On failure, no record is pushed and the two characters after the digit become
            // responseCode.
            GameConfig.responseCode = "L11";
        } else {
            GameConfig.responseCode = data.substring(1, 3);
        }
    }
    private void resetInput(String data){
        GameConfig.responseCode = "L12";
        GameConfig.pendingChat = "";
    }
    /**
     * Reads any number of chat records back to back, each with the same layout as in parseMessage,
     * until the data runs out.
     */
    private void parseMessages(byte command, String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleId = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleSender = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String bugleText = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple bugle = new StringTriple(bugleId, bugleSender, bugleText);
                GameConfig.session.addHistory(bugle);
            }
            if (GameConfig.uniqueStack == null)
                GameConfig.uniqueStack = new UniqueStack(GameConfig.chatHistorySize);
            // Methods in this class only ever clear chatReady. It is cleared before the records
            // are pushed.
            GameConfig.chatReady = false;
            // The data after the header must be made of whole records. A truncated record throws
            // partway through the loop, and the records already pushed stay on the stack.
            while (pos < data.length()) {
                int k = Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String chatId = data.substring(pos, pos + k);
                pos += k;
                byte head = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                k = Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String sender = data.substring(pos, pos + k);
                pos += k;
                String time = data.substring(pos, pos + 8);
                pos += 8;
                k = Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String text = data.substring(pos, pos + k);
                pos += k;
                DetailedText record = new DetailedText(text, time, sender, head, GameConfig.colorPalette[GraphicsUtils.randomInt(GameConfig.random, GameConfig.colorPalette.length)], chatId, 130, GameConfig.defaultFont);
                GameConfig.uniqueStack.push(record);
            }
            // Command 22 only sets responseCode. Command 21 also clears pendingChat.
            if (command == 22) {
                GameConfig.responseCode = "L13";
            } else {
                GameConfig.responseCode = "L12";
                GameConfig.pendingChat = "";
            }
        } else {
            GameConfig.responseCode = data.substring(1, 3);
        }
    }
    /**
     * After the header comes a four-digit rank stored in wealthRank. Each following record is: a
     * two-character head, a two-digit name length and the name, then a one-digit score length and
     * the score text.
     */
    private void parseItems(String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s2 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s3 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s4 = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple stringtriple = new StringTriple(s2, s3, s4);
                GameConfig.session.addHistory(stringtriple);
            }
            GameConfig.wealthRank = Integer.parseInt(data.substring(pos, pos + 4));
            pos += 4;
            Vector headList = new Vector();
            Vector nameList = new Vector();
            Vector scoreList = new Vector();
            while (pos < data.length()) {
                String head = data.substring(pos, pos + 2);
                pos += 2;
                // For example, "0703Ann41200" gives head "07", name "Ann" and score "1200".
                // Because the score length is one digit, a score can be at most nine characters.
                int len = Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String name = data.substring(pos, pos + len);
                pos += len;
                len = Integer.parseInt(data.substring(pos, pos + 1));
                pos++;
                String score = data.substring(pos, pos + len);
                pos += len;
                headList.addElement(head);
                nameList.addElement(name);
                scoreList.addElement(score);
            }
            int j = headList.size();
            // With no records, the session arrays keep their earlier values, but responseCode is still
            // set.
            if (j > 0) {
                byte flags[] = new byte[j];
                String names[] = new String[j];
                String keys[] = new String[j];
                for (int index = 0; index < j; index++) {
                    // The head is parsed only here, after the whole list has been read. A
                    // non-numeric head therefore throws after wealthRank has already been written.
                    flags[index] = (byte)Integer.parseInt((String)headList.elementAt(index));
                    names[index] = (String)nameList.elementAt(index);
                    keys[index] = (String)scoreList.elementAt(index);
                }

                // setMode is called only when this method creates the session. An existing session
                // keeps its earlier mode but still gets the new arrays.
                if (GameConfig.session == null) {
                    GameConfig.session = GameSession.getInstance();
                    GameConfig.session.setMode((byte)j);
                }
                GameConfig.session.wealthHeads = flags;
                GameConfig.session.wealthNames = names;
                GameConfig.session.wealthGolds = keys;
            }
            GameConfig.responseCode = "L14";
        } else {
            GameConfig.responseCode = data.substring(1, 3);
        }
    }

    /**
     * Uses the same layout as parseItems. The leading four-digit number goes to levelRank and the
     * records go to the session's level arrays.
     */
    private void parseUnits(String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s2 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s3 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s4 = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple stringtriple = new StringTriple(s2, s3, s4);
                GameConfig.session.addHistory(stringtriple);
            }
            GameConfig.levelRank = Integer.parseInt(data.substring(pos, pos + 4));
            pos += 4;
            Vector headList = new Vector();
            Vector nameList = new Vector();
            Vector scoreList = new Vector();
            while (pos < data.length()) {
                String head = data.substring(pos, pos + 2);
                pos += 2;
                int len = Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String name = data.substring(pos, pos + len);
                pos += len;
                len = Integer.parseInt(data.substring(pos, pos + 1));
                pos++;
                String score = data.substring(pos, pos + len);
                pos += len;
                headList.addElement(head);
                nameList.addElement(name);
                scoreList.addElement(score);
            }
            int j = headList.size();
            if (j > 0) {
                byte weights[] = new byte[j];
                String values[] = new String[j];
                String tags[] = new String[j];
                for (int index = 0; index < j; index++) {
                    weights[index] = (byte)Integer.parseInt((String)headList.elementAt(index));
                    values[index] = (String)nameList.elementAt(index);
                    tags[index] = (String)scoreList.elementAt(index);
                }

                // As in parseItems, setPlayerId runs only when the session has to be created here.
                if (GameConfig.session == null) {
                    GameConfig.session = GameSession.getInstance();
                    GameConfig.session.setPlayerId((byte)j);
                }
                GameConfig.session.levelHeads = weights;
                GameConfig.session.levelNames = values;
                GameConfig.session.levelScores = tags;
            }
            GameConfig.responseCode = "L15";
        } else {
            GameConfig.responseCode = data.substring(1, 3);
        }
        // pendingChat is cleared after both the success and the failure branch. It is not cleared
        // if parsing threw before reaching this line.
        GameConfig.pendingChat = "";
    }
    private void parseTag(String data){
        // On success only the header is recorded and responseCode is left unchanged.
        if (data.equals("j")) {
            return;
        }
        // Besides "j", any data must start with a digit, or parseInt throws.
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 1) {
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s2 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s3 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s4 = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple stringtriple = new StringTriple(s2, s3, s4);
                GameConfig.session.addHistory(stringtriple);
            }
        } else {
            // Any first digit other than 1, not only 0, is treated as failure here.
            GameConfig.responseCode = data.substring(1, 3);
        }
    }
    /**
     * A first digit of 0 is failure. Any other digit reads the optional header and then acts on
     * that digit. Each status branch returns without setting responseCode, except status 6.
     */
    private void parseMode(String data){
        int i = Integer.parseInt(data.substring(0, 1));
        if (i == 0) {
            GameConfig.responseCode = data.substring(1, 3);
        } else {
            int pos = 1;
            // 任意の tid ヘッダー（長さ付き文字列3つ）
            if (data.length() > 4 && data.substring(pos, pos + 3).equals("tid")) {
                pos += 3;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s2 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s3 = data.substring(pos, pos + len);
                pos += len;
                len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String s4 = data.substring(pos, pos + len);
                pos += len;
                GameConfig.session = GameSession.getInstance();
                StringTriple stringtriple = new StringTriple(s2, s3, s4);
                GameConfig.session.addHistory(stringtriple);
            }
            if (i == 1) {
                while (pos < data.length()) {
                    // Each batch is a three-digit length and that many characters. For example,
                    // "005hello" appends "hello" to pendingBatches. Batches appended before a
                    // malformed one stay in the list.
                    int len = Integer.parseInt(data.substring(pos, pos + 3));
                    pos += 3;
                    String batch = data.substring(pos, pos + len);
                    pos += len;
                    GameConfig.pendingBatches.addElement(batch);
                }
                return;
            }
            if (i == 2) {
                // gameResult is set before the fields are read, so it stays set even if they
                // fail to parse. The fields are a three-digit index, three-digit depth, two-digit
                // row, a two-digit length and text, then a one-digit flag.
                GameConfig.gameResult = 1;
                int index = Integer.parseInt(data.substring(pos, pos + 3));
                pos += 3;
                GameConfig.defaultCell.score = index;
                int depth = Integer.parseInt(data.substring(pos, pos + 3));
                pos += 3;
                GameConfig.defaultCell.gold = depth;
                byte row = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                GameConfig.defaultCell.level = row;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String text = data.substring(pos, pos + len);
                pos += len;
                GameConfig.lastText = text;
                // lastState is set only when the flag is 1. Any other flag leaves it as it was.
                if ((byte)Integer.parseInt(data.substring(pos, pos + 1)) == 1)
                    GameConfig.lastState = 1;
                return;
            }
            if (i == 3) {
                ((GomokuBoard)GomokuBoard.getInstance(app)).needsRedraw = true;
                app.repaint();
                GameConfig.gameResult = 2;
                int index = Integer.parseInt(data.substring(pos, pos + 3));
                pos += 3;
                GameConfig.defaultCell.score = index;
                byte row = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                GameConfig.defaultCell.level = row;
                byte len = (byte)Integer.parseInt(data.substring(pos, pos + 2));
                pos += 2;
                String text = data.substring(pos, pos + len);
                pos += len;
                GameConfig.lastText = text;
                if ((byte)Integer.parseInt(data.substring(pos, pos + 1)) == 1)
                    GameConfig.lastState = -1;
                return;
            }
            // Statuses 4 and 5 only set gameResult, and 6 only sets responseCode. Any other status does
            // nothing beyond the header.
            if (i == 4) {
                GameConfig.gameResult = 3;
                return;
            }
            if (i == 5) {
                GameConfig.gameResult = 4;
                return;
            }
            if (i == 6) {
                GameConfig.responseCode = "L16";
                return;
            }
        }
    }
}
