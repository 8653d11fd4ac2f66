/*
 * Adds access-control queries to IfpontoDB, each running a named statement through the inherited
 * sess with the device number and code as parameters. The two check methods pass the rows to
 * Util.jsonIter with an anonymous callback that increments a shared one-element count array, then
 * read the total afterwards.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.util.Calendar;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IfpontoDBAcesso extends IfpontoDB {

	/**
	 * Bit flags for the interval's dia field: ANYDAY is bit 0, and each weekday is 1 <<
	 * Calendar.DAY_OF_WEEK, so SUNDAY (1) gives 2 and SATURDAY (7) gives 128. HOLIDAY is not
	 * tested by checkIntervalo.
	 */
	public final static int ANYDAY = 1;
	public final static int SUNDAY = 2;
	public final static int MONDAY = 4;
	public final static int TUESDAY = 8;
	public final static int WEDNESDAY = 16;
	public final static int THURSDAY = 32;
	public final static int FRIDAY = 64;
	public final static int SATURDAY = 128;
	public final static int HOLIDAY = 256;

	public IfpontoDBAcesso(String args[], Observer obs) {
		super(args, obs);
	}

	/**
	 * True when at least one interval row allows the current day and time; rows that fail are only
	 * logged, and no rows at all gives false.
	 */
	public boolean checkIntervalo(String dev_numero, String codigo_ifponto) { // esta funcao retorna boleano

		IfaceJSONIter iter = new IfaceJSONIter() {
			@Override
			public int perform(JSONObject jintervalo, Object[] pars, int[] count) {
				int dia;
				int inicio, fim, now;

				dia = Integer.parseInt(jintervalo.get("dia").toString());
				inicio = Integer.parseInt(jintervalo.get("inicio").toString());
				fim = Integer.parseInt(jintervalo.get("fim").toString());
				Calendar calendar = Calendar.getInstance();
				int dow = calendar.get(Calendar.DAY_OF_WEEK);
				// Example: dia = 6 (SUNDAY | MONDAY) on a Monday has dow 2, and 6 & (1 << 2) = 4,
				// so the row passes.
				if (((dia & ANYDAY) == 0) && ((dia & (1 << dow)) == 0)) {
					sendMessage(Verbosity.DEBUG, "Negado: dia nao autorizado.");
					return (0);
				}
				// Seconds since midnight, the unit expected for inicio and fim, with both bounds
				// inclusive; 08:30:00 gives 30600.
				now = (calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60)
						+ calendar.get(Calendar.SECOND);
				if (now < inicio || now > fim) {
					sendMessage(Verbosity.DEBUG, "Negado: horario nao autorizado.");
					return (0);
				}
				count[0] += 1;
				return (0);
			}
		};
		String vals[] = { dev_numero, codigo_ifponto };
		JSONArray jintervalos = sess.execute("Select_intervalo", vals, null, null);
		int[] count = { 0 };
		Util.jsonIter(jintervalos, iter, null, count);
		if (count[0] == 0) {
			return (false);
		}
		return (true);
	}

	public int countDuplaPassagem(String dev_numero, String codigo_ifponto) { // retorna a quantidade de acessos

		IfaceJSONIter iter = new IfaceJSONIter() {
			@Override
			public int perform(JSONObject jintervalo, Object[] pars, int[] count) {
				count[0] += 1;
				return (0);
			}
		};
		String vals[] = { dev_numero, codigo_ifponto };
		JSONArray jintervalos = sess.execute("Select_dupla_passagem", vals, null, null);
		int[] count = { 0 };
		Util.jsonIter(jintervalos, iter, null, count);
		return (count[0]);
	}

	public boolean insertEventoOnline(String dev_numero, String codigo_ifponto) {
		// The code appears twice to fill the statement's parameters in order, and a null result
		// counts as failure.
		String values[] = { codigo_ifponto, dev_numero, codigo_ifponto };
		JSONArray ret = sess.execute("Insert_evento_online", values, null, null);
		if (ret == null) {
			return (false);
		}
		sendMessage(Verbosity.DEBUG, "Insert Online: -->" + ret.toString() + "<--");
		return (true);
	}

}
