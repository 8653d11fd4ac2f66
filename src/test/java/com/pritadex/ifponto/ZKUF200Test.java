package com.pritadex.ifponto;

import org.junit.Test;

public class ZKUF200Test {

	@Test
	public void engineLoopCollectsEventsAndSendsUsers() throws Exception {
		// Same loop with the stub's uf200 flag set. Codigo 72 keeps its off files apart from those
		// of ZKTest's 71.
		ZKTest.engineLoop("72", "ZKUF200", true);
	}
}
