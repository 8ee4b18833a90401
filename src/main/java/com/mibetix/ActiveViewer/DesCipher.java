package com.mibetix.ActiveViewer;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES on 8-byte blocks with the key as VNC authentication uses it: the bits of each key byte are
 * mirrored before use. The DES itself is Bouncy Castle's.
 */
public class DesCipher
{
	/**
	 * Separate engines are needed because each is initialised for one direction only.
	 */
	private DESEngine encrypter = new DESEngine();

	private DESEngine decrypter = new DESEngine();

	public DesCipher(byte[] key)
	{
		byte[] mirrored = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			int b = key[i];
			int m = 0;
			for (int bit = 0; bit < 8; bit++)
				m |= ((b >> bit) & 1) << (7 - bit);
			mirrored[i] = (byte)m;
		}
		encrypter.init(true, new KeyParameter(mirrored));
		decrypter.init(false, new KeyParameter(mirrored));
	}

	public void encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		encrypter.processBlock(in, inOff, out, outOff);
	}

	public void decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		decrypter.processBlock(in, inOff, out, outOff);
	}
}
