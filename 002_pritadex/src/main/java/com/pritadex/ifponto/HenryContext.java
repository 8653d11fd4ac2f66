/*
 * Hands out zero-padded sequence numbers as bytes ("01", "02", ...); reset restarts at 01.
 */
package com.pritadex.ifponto;

import com.henry.TcpClient;

public class HenryContext extends TcpClient 
{
	private int sequence = 1;
	
	public byte[] next() 
	{
		String s = String.format("%02d", sequence);
		sequence++;
		return s.getBytes();
	}
	public void reset() { sequence = 1; }
}
