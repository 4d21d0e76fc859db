/*
 * Declares string codes as implicitly public static final constants: seven two-digit codes and
 * sixteen codes L1 to L16. Each value is text, so "01" and "1" are different codes.
 */
package app.game;

public interface MessageCodes {
	
	// netState
	String MESSAGE_01 = "01";
	String MESSAGE_99 = "99";
	String MESSAGE_02 = "02";
	String MESSAGE_03 = "03";
	String MESSAGE_04 = "04";
	String MESSAGE_05 = "05";
	String MESSAGE_06 = "06";
	
	String MESSAGE_L1 = "L1";
	String MESSAGE_L2 = "L2";
	String MESSAGE_L3 = "L3";
	String MESSAGE_L4 = "L4";
	String MESSAGE_L5 = "L5";
	String MESSAGE_L6 = "L6";
	String MESSAGE_L7 = "L7";
	String MESSAGE_L8 = "L8";
	String MESSAGE_L9 = "L9";
	String MESSAGE_L10 = "L10";
	String MESSAGE_L11 = "L11";
	String MESSAGE_L12 = "L12";
	String MESSAGE_L13 = "L13";
	String MESSAGE_L14 = "L14";
	String MESSAGE_L15 = "L15";
	String MESSAGE_L16 = "L16";

}
