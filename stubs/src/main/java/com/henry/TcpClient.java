/*
 * Stand-in for com.henry.TcpClient of Henry's SDK (served by no registry), written from its callers
 * (HenryContext, Hexa2), not from any Henry code: a plain TCP client with a non-blocking count of the
 * bytes waiting to be read.
 */
package com.henry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient
{
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;

	/** Conecta em ip:port; timeout em milissegundos. */
	public boolean connect(String ip, int port, int timeout)
	{
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), timeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			return true;
		}
		catch (IOException | IllegalArgumentException e) {
			disconnect();
			return false;
		}
	}

	/** Bytes prontos para leitura, sem bloquear. */
	public int availableData()
	{
		try {
			return in == null ? 0 : in.available();
		}
		catch (IOException e) {
			return 0;
		}
	}

	public byte[] receiveData(int len)
	{
		try {
			return in.readNBytes(len);
		}
		catch (IOException | NullPointerException e) {
			return null;
		}
	}

	public boolean sendData(byte[] data)
	{
		try {
			out.write(data);
			out.flush();
			return true;
		}
		catch (IOException | NullPointerException e) {
			return false;
		}
	}

	public void disconnect()
	{
		try {
			if (socket != null)
				socket.close();
		}
		catch (IOException ignored) {
		}
		socket = null;
		in = null;
		out = null;
	}
}
