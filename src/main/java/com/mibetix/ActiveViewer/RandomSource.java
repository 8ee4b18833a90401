package com.mibetix.ActiveViewer;

import java.util.Random;

/**
 * Random bytes, such as the IV of DesCbcCipher.
 */
public class RandomSource
{
	private Random random = new Random();

	public void nextBytes(byte[] bytes)
	{
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)random.nextInt();
	}
}
