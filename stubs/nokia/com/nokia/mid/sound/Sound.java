package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. A sound is a device: this one
 * keeps the tone data it is given and plays nothing.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	private final byte[] data;
	private final int type;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
