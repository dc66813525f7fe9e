// Stand-in for Amazon in-app purchasing (IAP v1): the position in the user's purchase history from
// which purchase updates are asked for. Here it is the number of history entries already seen.
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String value) {
		return BEGINNING.value.equals(value) ? BEGINNING : new Offset(value);
	}

	int position() {
		return this == BEGINNING ? 0 : Integer.parseInt(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
