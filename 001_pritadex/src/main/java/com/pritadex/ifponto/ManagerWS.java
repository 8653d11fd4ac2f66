/*
 * Exposes performCall as a SOAP web method and wraps the integer code and the response text into
 * one JSON object with keys error and result. Text starting with a brace or bracket is parsed so
 * it nests as JSON. Plain text, or text that fails to parse, goes in as a string, and a null
 * response becomes the message for the code.
 */
package com.pritadex.ifponto;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@WebService
public class ManagerWS extends Manager {

    @WebMethod
    public String performCallWS(String dummy, String nro, String command, String json_object) {
        JSONParser parser = new JSONParser();
        JSONObject jobj = new JSONObject();
        // One-slot array so performCall can hand its response text back as an out parameter.
        String[] response = new String[1];
        int code;

        code = performCall(nro, command, json_object, response);
        jobj.put("error", code);
        try {
            if (response[0] == null) {
                jobj.put("result", IFPONTO_config.getMsg(code));
            } else if (response[0].startsWith("{")) {
                jobj.put("result", parser.parse(response[0]));
            } else if (response[0].startsWith("[")) {
                jobj.put("result", parser.parse(response[0]));
            } else {
                // Texto simples vai como string
                jobj.put("result", response[0]);
            }
        } catch (ParseException e) {
             jobj.put("result", response[0]);
        }
        return jobj.toString();
    }
}
