/*
 * Callback contract applying an operation to a Device with two JSON arrays and extra parameters,
 * returning an int.
 */
package com.pritadex.ifponto;

import org.json.simple.JSONArray;

public interface IfaceListPerform {

	public int perform(Device device, JSONArray jdata, JSONArray jerros, Object[] pars);

}
