package app.game;

import app.game.model.DetailedText;
import app.game.model.WrappedText;

public class UniqueStack extends HistoryStack {

	public UniqueStack(int capacity) {
		super(capacity);
	}

	/**
	 * Ignores an item whose id equals a stored one. The new item and all stored items must be
	 * DetailedText, or the cast throws.
	 */
	public synchronized void push(WrappedText item) {
		for (int i = 0; i < capacity && items[i] != null; i++) {
			if (((DetailedText)item).id.equals(((DetailedText)items[i]).id)) return;
		}	

		super.push(item);
	}
}
