package com.pritadex.utils;

import org.json.simple.JSONObject;

public interface IfaceJSONIter {

    public int perform(JSONObject obj, Object[] data, int[] counter);
}
