/*
 * Substituto (stand-in) da WhatsApp Cloud API para com.pritadex.whatsapp.WhatsappBot.
 * Servidor HTTP que aceita POST /{phoneNumberID}/messages com "Authorization: Bearer <token>",
 * confere o token com o que recebeu na partida, guarda cada mensagem e responde com o id (wamid)
 * que atribui. Uso: java com.pritadex.stubs.WhatsAppCloudStub <porta> <token>
 */
package com.pritadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class WhatsAppCloudStub {

    static final Pattern PATH = Pattern.compile("^/([^/]+)/messages$");

    final HttpServer server;
    final String token;
    /** Mensagens aceitas, na ordem: o JSON enviado mais "phone_number_id" e "id" (o wamid atribuido). */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

    public WhatsAppCloudStub(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static JSONObject error(String msg, long code) {
        JSONObject err = new JSONObject();
        err.put("message", msg);
        err.put("code", code);
        JSONObject json = new JSONObject();
        json.put("error", err);
        return json;
    }

    void handle(HttpExchange ex) throws IOException {
        int status;
        JSONObject resp;
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object json = null;
        try {
            json = new JSONParser().parse(body);
        }
        catch (Exception e) {
            // fica null: corpo invalido
        }
        if (!m.matches() || !ex.getRequestMethod().equals("POST")) {
            status = 404;
            resp = error("Recurso nao encontrado", 100);
        }
        else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            resp = error("Token de acesso invalido", 190);
        }
        else if (!(json instanceof JSONObject) || !"whatsapp".equals(((JSONObject) json).get("messaging_product"))
                || ((JSONObject) json).get("to") == null
                || !(((JSONObject) json).get(((JSONObject) json).get("type")) instanceof JSONObject)) {
            // A body with no "type" is rejected here, since get(null) gives null; the Cloud API
            // sends such a message as "text".
            status = 400;
            resp = error("Mensagem invalida", 100);
        }
        else {
            JSONObject msg = (JSONObject) json;
            String wamid;
            synchronized (messages) {
                // Ids are "wamid." plus the count, such as "wamid.3" for the third message; the
                // Cloud API returns long opaque wamids instead.
                wamid = "wamid." + (messages.size() + 1);
                msg.put("id", wamid);
                msg.put("phone_number_id", m.group(1));
                messages.add(msg);
            }
            System.out.println(msg);
            status = 200;
            resp = new JSONObject();
            resp.put("messaging_product", "whatsapp");
            JSONObject contact = new JSONObject();
            contact.put("input", msg.get("to"));
            contact.put("wa_id", msg.get("to"));
            JSONArray contacts = new JSONArray();
            contacts.add(contact);
            resp.put("contacts", contacts);
            JSONObject jid = new JSONObject();
            jid.put("id", wamid);
            JSONArray ids = new JSONArray();
            ids.add(jid);
            resp.put("messages", ids);
        }
        byte[] out = resp.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Uso: WhatsAppCloudStub <porta> <token>");
            System.exit(1);
        }
        WhatsAppCloudStub stub = new WhatsAppCloudStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("WhatsApp Cloud API (substituto) em 127.0.0.1:" + stub.getPort());
    }
}
