package com.pritadex.utils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Util {
	/**
	 * Calls System.loadLibrary with the content of jsonConfig["library"].
	 * @param jsonConfig
	 * @return True if success (no exception).
	 * @throws UnsatisfiedLinkError 
	 */
	public static boolean loadLibrary(JSONObject jsonConfig) throws UnsatisfiedLinkError {
		String libPath = "";
		if(jsonConfig != null) {
			if(jsonConfig.containsKey("library")) {
				libPath = jsonConfig.get("library").toString();
				// System.loadLibrary takes a library name, not a file path; the platform maps it
				// to a file name and searches java.library.path. A missing library throws
				// UnsatisfiedLinkError to the caller.
				System.loadLibrary(libPath);
				return true;
			}
		}
		Verbosity.println("library indefinida.");
		return false;
	}

	/**
	 * Concatena os arguentos formando uma URL.
	 * @param method
	 * @param server
	 * @param port
	 * @param destine
	 * @return Se retornar nulo houve um erro.
	 */
	public static URL getURL(String method, String server, String port, String destine) {
		String sURL = String.format("%s://%s:%s/%s", method, server, port, destine);
		URL url = null;
		try {
			url = new URL(sURL);
		} catch(Exception e) {
			url = null;
		}
		return url;
	}

	/**
	 * Retorna o conteúdo do arquivo como um array de bytes (byte[]).
	 * @param path
	 * @return Se retornar nulo houve um erro.
	 */
	public static byte[] getFromFile(String path) {
		byte[] o = null;
		try {
			// Null means failure; an empty file gives a zero-length array.
			o = Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			o = null;
		}
		return o;
	}

	/**
	 * Converte segundos desde 1970 para Ano-Mes-Dia Horas:Minutos:Segundos.
	 * @param timestamp segundos desde 1970.
	 * @return String formatada.
	 */
	public static String unixTimestamp2Timestamp(Long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		// Seconds are multiplied by 1000 and formatted in UTC, so 86400 gives "1970-01-02
		// 00:00:00".
		cal.setTimeInMillis(timestamp * 1000);
		return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", cal);
	}

	public static String join(String glue, String[] arr) {
		String out = "";
		for(String s : arr) {
			out += s + glue;
		}
		// Strips the trailing glue: join(",", {"a","b"}) builds "a,b," and returns "a,b". An empty
		// array gives "".
		out = out.substring(0, Math.max(0, out.length() - glue.length()));
		return out;
	}

	/**
	 * Iterador em um JSON. 
	 * Para eficiencia da execucao use o Output miscI (POEM UM VALOR) para caso deseje retornar tua saida.
	 * Evita ter que inserir diretamente a variavel miscI dentro de iter.
	 * 
	 * @param jsonA
	 * @param iter
	 * @param miscA
	 * @return Numero de iteracoes
	 */
	public static int jsonIter(JSONArray jsonA, IfaceJSONIter iter, Object miscA[], int miscI[]) {
		int total = 0;
		Iterator jsonIt = jsonA.iterator();

		// itera sobre o json
		while(jsonIt.hasNext()) {
			// Every element must be a JSONObject, or this throws ClassCastException.
			JSONObject jsonO = (JSONObject)(jsonIt.next());

			int r = iter.perform(jsonO, miscA, miscI);
			// A non-zero return stops the loop, and the element that stopped it is not counted.
			if(r != 0 ) return total;

			++total;
		}
		return total;
	}

	public static boolean saveJSONArray(Verbosity v, JSONArray jsonA, String path) {
		String jsonStr;
		boolean ret = false;
		try {			
			// An existing file at path is overwritten.
			FileWriter fw = new FileWriter(path);
			jsonStr = jsonA.toString();

			fw.write(jsonStr, 0, jsonStr.length());
			fw.close();
			ret = true;
		} catch (IOException e) {
			v.verboseERROR("Falha ao tentar salvar: '"+path+"'.");
			v.verboseERROR(e.getMessage());
		}
		return ret;
	}

	public static JSONArray loadJSONArrayFile(Verbosity v, String path) {
		JSONParser parser = new JSONParser();
		JSONArray jsonA = null;

		try {
			FileReader fr = new FileReader(path);
			// A file whose top level is an object rather than an array fails the cast; every
			// failure is logged and returns null.
			jsonA = (JSONArray) parser.parse(fr);
			fr.close();
		}
		catch ( FileNotFoundException e) { v.verboseERROR("Erro ao tentar abrir: '" + path + "'"); } 
		catch ( IOException e)           { v.verboseERROR("Erro ao tentar abrir: '" + path + "'\n" + e.getMessage()); } 
		catch ( ParseException e)        { v.verboseERROR("Erro ao tentar ler JSON: " + e.getMessage()); } 
		catch ( ClassCastException e )   { 
			v.verboseERROR("Erro ao tentar ler JSON: " + path + "'"); 
			v.verboseERROR(e.getMessage()); 
		}

		return jsonA;
	}


	/**
	 * Demo: perform returns 0 for every element but skips the counter for "a":"2", so the output
	 * is "3 / 4".
	 */
	public static void main(String args[]) {
		IfaceJSONIter iter = new IfaceJSONIter()  {
			@Override
			public int perform(JSONObject obj, Object a[], int[] i) {
				for(Object aa : a)
					System.out.println(aa);

				if(obj.get("a").equals("2")) return 0;

				System.out.println(obj); 
				// maneira de retornar algo do metodo que eu quiser!
				// poe na posicao zero o valor.
				++i[0];
				return 0;
			}
		};

		JSONArray jsonA = new JSONArray();

		String jsT[][] = {
				{"a","1"},
				{"a","2"}, 
				{"a","3"},
				{"a","4"}
		};

		int iT[] = new int[1];
		iT[0] = 0;

		for(String t[] : jsT) {
			JSONObject jsonO = new JSONObject();
			jsonO.put(t[0],t[1]);
			jsonA.add(jsonO);
		}

		int out = Util.jsonIter(jsonA, iter, new Object[]{"abc",2,new Date()}, iT);

		System.out.println(iT[0] + " / " + out);
	}

}
