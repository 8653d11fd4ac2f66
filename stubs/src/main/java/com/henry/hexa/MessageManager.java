/*
 * Stand-in for com.henry.hexa.MessageManager of Henry's SDK (served by no registry), written from its
 * caller (Hexa2.send_recv), not from any Henry code. A frame is
 *     0x02, L (2 bytes, little-endian), "<indice>+<comando>+" and the data, L bytes in all after the first 3;
 * once a session key is set the data travel AES-encrypted. The opened frame (header and plain data) is
 * handed back in plain[0].
 */
package com.henry.hexa;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

public class MessageManager
{
	public static final byte START = 2;

	/** Monta o frame do comando; key "" envia os dados abertos. */
	public static byte[] loadHeader(byte[] index, byte[] cmd, byte[] data, String key, byte[][] plain)
	{
		byte[] head = concat(index, "+".getBytes(), cmd, "+".getBytes());
		plain[0] = concat(head, data);
		byte[] body = data;
		if (key != null && !key.isEmpty()) {
			try {
				body = Auth.aes(Cipher.ENCRYPT_MODE, key, data);
			}
			catch (GeneralSecurityException | IllegalArgumentException e) {
				return null;
			}
		}
		int len = head.length + body.length;
		return concat(new byte[] {START, (byte) len, (byte) (len >> 8)}, head, body);
	}

	/**
	 * Le o frame no inicio de buf. Devolve null se nao for um frame (ou nao abrir com a chave), e um
	 * MessagePack sem erro enquanto faltarem bytes.
	 */
	public static MessagePack loadObject(byte[] buf, String key, byte[][] plain)
	{
		if (buf == null || buf.length < 3 || buf[0] != START)
			return null;
		int len = (buf[1] & 0xFF) + 256 * (buf[2] & 0xFF);
		if (buf.length < len + 3)
			return new MessagePack(null, new byte[0]);

		int head = 3, fields = 0;
		while (head < len + 3 && fields < 2)
			if (buf[head++] == '+')
				fields++;
		if (fields < 2)
			return null;

		byte[] data = Arrays.copyOfRange(buf, head, len + 3);
		if (key != null && !key.isEmpty() && data.length > 0) {
			try {
				data = Auth.aes(Cipher.DECRYPT_MODE, key, data);
			}
			catch (GeneralSecurityException | IllegalArgumentException e) {
				return null;
			}
		}
		plain[0] = concat(Arrays.copyOfRange(buf, 3, head), data);

		for (int i = 0; i < data.length; i++)
			if (data[i] == '+')
				return new MessagePack(new String(data, 0, i), Arrays.copyOfRange(data, i + 1, data.length));
		return new MessagePack(null, data);
	}

	private static byte[] concat(byte[]... parts)
	{
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}
}
