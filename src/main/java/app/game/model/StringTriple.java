/*
 * Holds three strings. The constructor takes them in the order second, third, first.
 */
package app.game.model;

public class StringTriple {
	public String first, second, third;

	public StringTriple(String second, String third, String first) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
