package com.pritadex.stubs;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Parte dos substitutos de equipamentos TCP (ZKREDeviceStub, ZMM220DeviceStub; o laco de accept tambem de
 * VetronicDeviceStub, DahuaDeviceStub e TunnelDeviceStub): escuta na porta dada (0: uma livre), atende cada conexao
 * numa thread e guarda os registros do equipamento em DeviceTable.
 */
public abstract class TcpDeviceStub implements Runnable {
	public final ServerSocket server;
	public final DeviceTable table;

	protected TcpDeviceStub(int port, String datafile) throws IOException {
		server = new ServerSocket(port);
		table = new DeviceTable(datafile);
	}

	/** Substitutos que guardam os seus registros de outro jeito (sem DeviceTable). */
	protected TcpDeviceStub(ServerSocket server) {
		this.server = server;
		table = null;
	}

	/** Atende os comandos de uma conexao ate o pritaDex encerra-la. */
	protected abstract void serve(Socket s) throws IOException;

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> {
					try (Socket c = s) {
						serve(c);
					} catch (IOException ioe) {
						// conexao encerrada pelo pritaDex
					}
				}).start();
			} catch (IOException ioe) {
				break;
			}
		}
	}

	public Thread start() {
		Thread th = new Thread(this, getClass().getSimpleName());
		th.setDaemon(true);
		th.start();
		return th;
	}
}
