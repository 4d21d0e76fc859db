/*
 * Keeps up to capacity wrapped texts, newest first at index 0, and tracks the total number of
 * wrapped lines they hold in totalSize. push shifts older items down and drops the oldest when the
 * stack is full. removeFirst and removeLast take items from either end. A single shared instance
 * comes from getInstance.
 */
package app.game;

import app.game.model.WrappedText;

public class HistoryStack {

	int capacity = 0;
	public WrappedText[] items;
	public int count = 0;
	public int totalSize = 0;
	
	static HistoryStack instance = null;
	
	public HistoryStack(int capacity) {
		this.capacity = capacity;
		
		items = new WrappedText[this.capacity];
		
		for (int i = 0; i < this.capacity; i++) items[i] = null;
	}
	
	/**
	 * capacity only matters on the first call or after reset. Later calls return the existing
	 * stack.
	 */
	public static HistoryStack getInstance(int capacity) {
		if (instance == null) instance = new HistoryStack(capacity);
		
		return instance;
	}
	
	public void reset() {
		items = null;
		capacity= 0;
		totalSize = 0;
		count = 0;
		
		instance = null;
	}
	
	/**
	 * Example with capacity 3: pushing items of 2, 3 and 4 lines gives totalSize 9. A fourth item
	 * of 1 line drops the oldest, the 2-line item, giving 9 - 2 + 1 = 8.
	 */
	public synchronized void push(WrappedText item) {
		
		if (this.capacity > 1) {
			if (this.count == this.capacity) {
				this.totalSize -= this.items[this.count - 1].lines.size();
				for (int i = this.count - 2; i >= 0; i--) {
					items[i + 1] = items[i];
				}
			} else if (this.count == 1) {
				this.items[1] = this.items[0];
			} else if (this.count > 1 && this.count != this.capacity) {
				for (int i = this.count - 1; i >= 0; i--) {
					this.items[i + 1] = this.items[i];
				}
			}
		} else if (this.count == this.capacity) {
			// A stack of one replaces its item, so that item's lines are subtracted.
			this.totalSize -= this.items[0].lines.size();
		}
		
		this.items[0] = item;

		this.totalSize += item.lines.size();
		
		this.count ++;
		if (this.count > this.capacity) this.count = this.capacity;
	}
	
	public synchronized void removeFirst() {
		if (this.totalSize > 0) {
			this.totalSize -= this.items[0].lines.size();
		} 
		
		this.items[0] = null;
		this.count --;
		if (this.count < 0) this.count = 0;

		for (int i = 1; i < this.capacity; i++) {
			this.items[i - 1] = this.items[i];
		}
		
	}
	
	/**
	 * Removes the oldest item, at count - 1, so no shifting is needed.
	 */
	public synchronized void removeLast() {
		if (this.totalSize > 0) {
			this.totalSize -= this.items[this.count - 1].lines.size();
		}
		this.items[this.count - 1] = null;
		this.count --;
		if (this.count < 0) this.count = 0;
	}
	
	public synchronized void clearItems() {
		for (int i = 0; i < this.capacity; i++) this.items[i] = null;
		this.totalSize = 0;
		this.count = 0;
	}
}
