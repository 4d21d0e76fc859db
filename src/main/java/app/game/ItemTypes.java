/*
 * Declares twenty byte constants, TYPE_0 to TYPE_19, each equal to its own number. As interface
 * fields they are implicitly public static final.
 */
package app.game;

public interface ItemTypes {
	
	// customCMD
	byte TYPE_0 = (byte)0;
	byte TYPE_1 = (byte)1;
	byte TYPE_2 = (byte)2;
	byte TYPE_3 = (byte)3;
	byte TYPE_4 = (byte)4;
	byte TYPE_5 = (byte)5;
	byte TYPE_6 = (byte)6;
	byte TYPE_7 = (byte)7;
	byte TYPE_8 = (byte)8;
	byte TYPE_9 = (byte)9;
	byte TYPE_10 = (byte)10;
	byte TYPE_11 = (byte)11;
	byte TYPE_12 = (byte)12;
	byte TYPE_13 = (byte)13;
	byte TYPE_14 = (byte)14;
	byte TYPE_15 = (byte)15;
	byte TYPE_16 = (byte)16;
	byte TYPE_17 = (byte)17;
	byte TYPE_18 = (byte)18;
	byte TYPE_19 = (byte)19;
	
}
