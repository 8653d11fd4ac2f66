/*
 * Stand-in for com.henry.hexa.MessagePack of Henry's SDK (served by no registry), written from its
 * callers (Hexa2, HexaAdv), not from any Henry code: one answer read by MessageManager.loadObject.
 * The opened data is "<erro>+<dados>"; getErro() is null while no error field has arrived.
 */
package com.henry.hexa;

public class MessagePack
{
	private final String erro;
	private final byte[] data;

	MessagePack(String erro, byte[] data)
	{
		this.erro = erro;
		this.data = data;
	}

	/** Codigo de erro do equipamento ("0": ok); null enquanto incompleto. */
	public String getErro() { return erro; }

	public String getData() { return new String(data); }

	public byte[] getRawData() { return data; }
}
