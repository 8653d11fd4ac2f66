/*
 * Factory contract that builds a Device from a JSON configuration object.
 */
package com.pritadex.ifponto;

import org.json.simple.JSONObject;

public interface IfaceDevice {

    public Device getNewDevice(JSONObject jconfig);

}
