package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ZK_pritaDexTest {

	@Test
	public void matchesCsvAgainstUserExport() throws Exception {
		Path dir = Files.createTempDirectory("zkpritadex");
		Path csv = dir.resolve("ativos.csv"), json = dir.resolve("users.json");
		// The first line's card field holds two cards separated by " / ". The second line matches
		// no exported user.
		Files.write(csv, Arrays.asList("101;Ana Maria Silva;x;0012345 / 0099999;A", "103;Nobody Here;x;0000001;A"));
		Files.write(json, Collections.singletonList(
				"[{\"codigo\":\"12345\",\"nome\":\"ANA MARIA\",\"uid\":\"3\"},{\"codigo\":\"888\",\"nome\":\"Zeca\"}]"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ZK_pritaDex.main(new String[] { "F", csv.toString(), json.toString(), "C" });
		} finally {
			System.setOut(out);
		}
		// cartao e primeiro nome conferem: exclui o codigo do ZK e inclui com o codigo do ifPonto
		JSONArray fixed = (JSONArray) new JSONParser().parse(buf.toString());
		// Only the matched user yields entries. "Nobody Here" and "Zeca" yield none.
		assertEquals(2, fixed.size());
		assertEquals("excluir", ((JSONObject) fixed.get(0)).get("tipo"));
		JSONObject user = (JSONObject) fixed.get(1);
		assertEquals("101", user.get("codigo"));
		assertEquals("12345", user.get("cracha"));
		assertEquals(null, user.get("uid"));
	}
}
