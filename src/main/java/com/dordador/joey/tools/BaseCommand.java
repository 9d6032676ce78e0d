/*
 * Carries a card command's name, type, id and time; the tests turn it into JSON with Jackson,
 * encrypt it with RSA and read it back on the card's side.
 */
package com.dordador.joey.tools;

import java.util.UUID;

public class BaseCommand {
	private String cardName;
	private String type;
	private String id;
	private long time;

	public BaseCommand() {
		super();
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Replaces id with a fresh random UUID string.
	 */
	public void updateId() {
		this.id = UUID.randomUUID().toString();
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
