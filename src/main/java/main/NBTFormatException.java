package main;

public class NBTFormatException extends Exception {

	public NBTFormatException(String message) {
		super(message);
	}
}
