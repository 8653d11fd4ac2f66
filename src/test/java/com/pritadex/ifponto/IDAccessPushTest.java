package com.pritadex.ifponto;

import com.pritadex.stubs.ControlIDDeviceStub;

import java.net.ServerSocket;

import org.junit.Test;

public class IDAccessPushTest {

	@Test(timeout = 20000)
	public void pushModeThroughHttpServer() throws Exception {
		int httpPort;
		// This binds port 0 only to learn a free port, then releases it for the device's HTTP
		// server, which the stub pushes to.
		try (ServerSocket s = new ServerSocket(0)) {
			httpPort = s.getLocalPort();
		}
		ControlIDDeviceStub stub = new ControlIDDeviceStub(false, null);
		stub.startPush("127.0.0.1", httpPort, 50);
		IDAccessTest.usersTemplatesAndEvents(stub, IDAccessTest.device("porta", "1", "MODO", "0", "HTTP_PORT", "" + httpPort));
		stub.stop();
	}
}
