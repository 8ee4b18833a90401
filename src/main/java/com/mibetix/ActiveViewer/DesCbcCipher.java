package com.mibetix.ActiveViewer;

/**
 * CBC mode over DesCipher. The ciphertext is an 8-byte random IV followed by the encrypted blocks.
 */
public class DesCbcCipher
{
	RandomSource randomSource = new RandomSource();
	
	byte[] iv = new byte[8];
	
	public byte[] decrypt(byte[] cipherText, byte[] key)
	{
		DesCipher des = new DesCipher(key);
		
		byte[] clearText = new byte[cipherText.length - 8];
		// Walks the blocks from last to block 1, since block 0 is the IV. Each decrypted block is
		// XORed with the ciphertext block before it. The zero padding added by encrypt stays in
		// the result.
		for (int i = (cipherText.length / 8) - 1; i >= 1; --i) 
		{
			des.decryptBlock(cipherText, i * 8, clearText, (i - 1) * 8);
			for (int j = 0; j < 8; ++j) 
            {
				clearText[i * 8 + j - 8] ^= cipherText[i * 8 + j - 8];
            }
		}			

		return clearText;
	}
	
	public byte[] encrypt(byte[] clearText, byte[] key)
	{
		// get a copy of clearText that's padded with zero's so its
		// length is a multiple of 8
		byte[] paddedClearText = new byte[clearText.length + 8 - (clearText.length % 8)];
		System.arraycopy(clearText, 0, paddedClearText, 0, clearText.length);
		
		DesCipher des = new DesCipher(key);
		
		byte[] cipherText = new byte[paddedClearText.length + 8];
		
		randomSource.nextBytes(iv);
		System.arraycopy(iv, 0, cipherText, 0, 8);
		
		for (int i = 0; i < paddedClearText.length / 8; ++i) 
		{
			System.arraycopy(paddedClearText, i * 8, cipherText, i * 8 + 8, 8);
			for (int j = 0; j < 8; ++j) 
			{
				// XOR with the previous ciphertext block, which for the first block is the IV.
				cipherText[i*8 + 8 + j] ^= cipherText[i*8 + j];
			}
			des.encryptBlock(cipherText, i * 8 + 8, cipherText, i * 8 + 8);
		}
		
		return cipherText;
	
	}
	
	// Use the first 8 characters of the password as the key;
	// if there are less than 8 characters pad with 0 bytes.
	public byte[] passwordToKey(String passwordStr)
	{
		if (passwordStr.length() > 8)
			passwordStr = passwordStr.substring(0, 8);
		
		byte[] key = new byte[8];
		byte[] password = passwordStr.getBytes();
		for (int i = 0; i < passwordStr.length(); ++i)
		{
			key[i] = password[i];
		}
		for (int i = passwordStr.length(); i < 8; ++i)
		{
			key[i] = 0;
		}
		
		return key;
	}
}
