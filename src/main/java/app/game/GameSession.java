package app.game;

import app.game.model.Card;
import app.game.model.Cell;
import app.game.model.Position;
import app.game.model.StringTriple;

/**
 * Per-game state kept in one shared instance reached through getInstance. Slot index idx maps to
 * slotsA or slotsB by parity.
 */
public class GameSession {

	// Singleton instance
	static GameSession instance;
	
	// 游戏和服务器列表
	public Card[] games = null;
	public Card[] servers = null;
	
	// 游戏偏移量
	public byte offsetX;
	public byte offsetY;
	
	// 房间列表
	public Position[] rooms = null;
	
	// 房间数
	public byte roomCount;
	
	// 桌数
	public int tableCount = 0;
	
	// 通用数据数组
	public Cell[] slotsA = null;
	public Cell[] slotsB = null;
	
	// 历史记录栈
	StringTriple[] history = null;
	int historyCapacity;
	int historyCount = 0;
	
	// 游戏模式
	byte mode;
	
	// 财富排行
	public String[] wealthNames = null;
	
	// 头像和金币
	public byte[] wealthHeads = null;
	public String[] wealthGolds = null;
	
	// 玩家标识
	byte playerId;
	
	// 积分排行
	public String[] levelNames = null;
	public byte[] levelHeads = null;
	public String[] levelScores = null;

	
	/**
	 * History capacity is fixed here from GameConfig.historyLimit. Changing that field later does
	 * not resize this session's history.
	 */
	public GameSession() {
		
		historyCapacity = GameConfig.historyLimit;
		history = new StringTriple[GameConfig.historyLimit];
	}
	
	/**
	 * 返回Session对象
	 * @return
	 */
	public static GameSession getInstance() {
		// Built on first call; every later call returns the same object.
		if (instance == null) {
			instance = new GameSession();
		}
		return instance;
	}
	
	/**
	 * 设置偏移量
	 */
	public void setOffset(byte offsetX, byte offsetY) {
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
	}
	
	/**
	 * 设置扑克牌
	 */
	public synchronized void setCards(Card[] games, Card[] servers) {
		// A null or empty array keeps the current one, so this method cannot clear cards.
		if (games != null && games.length > 0) {
			this.games = games;
		}
		if (servers != null && servers.length > 0) {
			this.servers = servers;
		}
		
	}
	
	/**
	 * 添加扑克牌
	 * @param card
	 */
	public synchronized void addCard(Card card) {
		
		// Puts the card in the first null entry and drops it if none is free. games must
		// already be set.
		for (int i = 0 ; i < this.games.length; i++) {
			if (this.games[i] == null) {
				this.games[i] = card;
				break;
			}
		}
		
	}
	
	/**
	 * 设置房间数
	 * @param roomCount
	 */
	public void setRoomCount(byte roomCount) {
		// Zero and negative values are ignored and the previous roomCount stays.
		if (roomCount > 0) {
			this.roomCount = roomCount;
		}
	}
	
	/**
	 * 设置桌数
	 * @param tableCount
	 */
	public void setTableCount(int tableCount) {
		if (tableCount > 0) {
			this.tableCount = tableCount;
		}
	}
	
	/**
	 * 设置数据模型
	 * @param cell
	 * @param idx
	 */
	public synchronized void setSlot(Cell cell, int idx) {
		
		if (this.slotsA != null || this.slotsB != null) {
			// Even idx goes to slotsA and odd idx to slotsB, both at idx / 2; e.g. idx 5 is
			// slotsB[2].
			if (idx % 2 == 0) {
				this.slotsA[idx >> 1] = cell;
			} else {
				this.slotsB[idx >> 1] = cell;
			}
		}
		
	}
	
	/**
	 * 是否存在数据模型
	 * @param idx
	 * @return
	 */
	public boolean hasSlot(int idx) {
		
		if (this.slotsA != null && this.slotsB != null) {
			if (idx % 2 == 0) {
				if(this.slotsA[idx >> 1] != null) return true;
			} else {
				if(this.slotsB[idx >> 1] != null) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 该数据模型是否激活
	 * @param idx
	 * @return
	 */
	public boolean isActive(int idx) {
		if (this.slotsA == null && this.slotsB == null) return false;
		
		// Checks the pair at idx / 2 in both arrays. True only when both cells exist and are
		// active.
		if (this.slotsA[idx/2] == null) return false;
		if (!this.slotsA[idx / 2].handRaised) return false;
		if (this.slotsB[idx / 2] == null) return false;
		if (!this.slotsB[idx / 2].handRaised) return false;
		
		return true;
	}
	
	/**
	 * 显示或者隐藏数据模型
	 * @param idx
	 * @param isActive
	 */
	public synchronized void setSlotActive(int idx, boolean isActive) {
		
		if (idx % 2 == 0) {
			this.slotsA[idx >> 1].handRaised = isActive;
		} else {
			this.slotsB[idx >> 1].handRaised = isActive;
		}
		
	}
	
	/**
	 * 清空数据模型
	 * @param idx
	 */
	public synchronized void clearSlot(int idx) {
		
		if (idx % 2 == 0) {
			this.slotsA[idx >> 1] = null;
		} else {
			this.slotsB[idx >> 1] = null;
		}
		
	}
	
	/**
	 * 删除一个数据模型
	 * @param key
	 */
	public synchronized void removeSlot(String key) {
		if (this.slotsA == null || this.slotsB == null || key == null) return;
		
		// Scans the first tableCount entries of both arrays and stops after removing the first cell
		// whose key matches.
		for (int i = 0; i < this.tableCount; i++) {
			
			if (this.slotsA[i] != null) {
				if (this.slotsA[i].nickname.equals(key)) {
					this.slotsA[i] = null;
					break;
				}

			}
			
			if (this.slotsB[i] != null) {
				
				if (this.slotsB[i].nickname.equals(key)){
					this.slotsB[i] = null;
					break;
				}
			}
		}
	}
	
	/**
	 * 添加历史记录
	 * @param json
	 */
	public synchronized void addHistory(StringTriple json) {
		
		// An entry whose second field equals a stored one is ignored. json and its second field
		// must be non-null.
		for (int i = 0; i < historyCount; i++) {
			if (json.second.equals(this.history[i].second)) {
				return;
			}
		}
		
		// When full, entry 0 is dropped, the rest move down one, and the new entry goes in the
		// last place.
		if (historyCount == historyCapacity) {
			
			for (int i = 1; i < historyCapacity; i++) this.history[i - 1] =this.history[i];
			
			this.history[historyCapacity - 1] = json;
		} else {
			
			historyCount ++;
			this.history[historyCount - 1] = json;
		}
	}
	
	/**
	 * 删除最早的一条历史记录
	 */
	public synchronized void removeFirstHistory() {
		
		if (historyCount > 0) {
			if (historyCount > 1) {
				// The old reference left past historyCount is never read, because every loop stops
				// at historyCount.
				for (int i = 1; i < historyCount; i++) this.history[i - 1] =this.history[i];
			} 
			historyCount --;
		}
		
	}
	
	/**
	 * 取出最早的一条历史记录
	 * @return
	 */
	public StringTriple peekHistory() {
		// Returns entry 0, the same one removeFirstHistory discards. Returns null when empty.
		if (historyCount > 0) return history[0];
		
		return null;
	}
	
	/**
	 * 游戏模式
	 */
	public void setMode (byte mode) {
		this.mode = mode;
	}
	
	/**
	 * 玩家标识
	 */
	public void setPlayerId(byte playerId) {
		this.playerId = playerId;
	}
	
}
