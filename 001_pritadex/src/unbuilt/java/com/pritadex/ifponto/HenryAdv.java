/*
 * Subclass of Hexa that adds no behavior and passes its configuration straight to Hexa.
 */
package com.pritadex.ifponto;

import org.json.simple.JSONObject;

public class HenryAdv extends Hexa {
	public HenryAdv(JSONObject config) {
		super(config);
	}
}
