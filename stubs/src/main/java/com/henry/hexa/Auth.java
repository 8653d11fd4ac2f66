/*
 * Stand-in for com.henry.hexa.Auth of Henry's SDK (served by no registry), written from its caller
 * (Hexa2.init_in), not from any Henry code: the session AES key and the RSA sealing of the login with
 * the public key (hexadecimal modulus and exponent) that the device sends in its "RA" answer.
 */
package com.henry.hexa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Auth
{
	/** Nova chave AES-128 de sessao, em hexadecimal. */
	public static String generateAESKey()
	{
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return HexFormat.of().formatHex(key);
	}

	/** Cifra o texto com a chave publica RSA (PKCS#1); devolve base64, ou "" se a chave for invalida. */
	public static String encodeRSA(String modulus, String exponent, String plain)
	{
		try {
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus.trim(), 16), new BigInteger(exponent.trim(), 16));
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(spec);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, pub);
			return Base64.getEncoder().encodeToString(rsa.doFinal(plain.getBytes()));
		}
		catch (GeneralSecurityException | NumberFormatException e) {
			return "";
		}
	}

	/** AES da chave de sessao (hexadecimal) sobre os dados; mode: Cipher.ENCRYPT_MODE ou DECRYPT_MODE. */
	static byte[] aes(int mode, String key, byte[] data) throws GeneralSecurityException
	{
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(mode, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"));
		return aes.doFinal(data);
	}
}
