package main;

public class MarkPlaceFormatException extends Exception {

	public MarkPlaceFormatException(String message) {
		super(message);
	}
}
