/*
 * Substituto (stand-in) do servidor web ifPonto para com.pritadex.ifponto.SIIN (processSIIN/processResponse).
 * Atende POST /{CLIENTID}/db/{SIIN_PATH}[?nros=[...]] com o formulario unixtime=<t>&dados=<base64(RC4(chave, json))>,
 * decifra com a regra de chave do SIIN (sem CHAVE: o que segue a "/" do CLIENTID; com CHAVE:
 * %02X(t>>16 & 0xFF) + CHAVE + %02X(t>>8 & 0xFF)), guarda o que recebe (registros, status de cada equipamento,
 * eventos, resultados de pessoas, templates) e responde com os dados do seu arquivo JSON, relido a cada pedido
 * (formato no README, secao "SIIN"). HTTPS com certificado autoassinado gerado na partida pelo keytool do JDK
 * (HTTP na porta 80, como o SIIN). Uso: java com.pritadex.stubs.IfpontoWebStub <porta> <arquivo.json>
 */
package com.pritadex.stubs;

import com.pritadex.utils.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class IfpontoWebStub {

    final HttpServer server;
    final File data;
    /** CHAVE emitida no registro quando o arquivo de dados nao traz "chave". */
    volatile String issued = null;

    /** O que recebeu: "info" de cada registro; o ultimo status de cada equipamento (por codigo); eventos,
     * resultados de pessoas e templates na ordem de chegada (eventos e resultados com "codigo"/"nro" do equipamento). */
    public final List<JSONObject> registros = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JSONObject> status = new ConcurrentHashMap<>();
    public final List<JSONObject> eventos = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> pessoas = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> templates = Collections.synchronizedList(new ArrayList<>());

    public IfpontoWebStub(int port, String dataFile) throws Exception {
        data = new File(dataFile);
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        if (port == 80) {
            server = HttpServer.create(addr, 0);
        }
        else {
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static SSLContext selfSigned() throws Exception {
        char[] pass = "ifponto".toCharArray();
        File ks = File.createTempFile("ifponto", ".p12");
        ks.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ifponto", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", new String(pass))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0)
            throw new IOException("keytool falhou: " + keytool);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static JSONObject reply(long erro, String msg) {
        JSONObject r = new JSONObject();
        r.put("erro", erro);
        r.put("msg", msg);
        return r;
    }

    static JSONObject decrypt(String key, byte[] dados) {
        try {
            Object j = new JSONParser().parse(new String(Util.processRC4(Cipher.DECRYPT_MODE, key, dados), StandardCharsets.UTF_8));
            return j instanceof JSONObject ? (JSONObject) j : null;
        }
        catch (Exception e) {
            return null; // chave errada: nao e JSON
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    void handle(HttpExchange ex) throws IOException {
        JSONObject resp;
        String key = null;
        boolean cifrar = true;
        try {
            JSONObject conf = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            cifrar = !Boolean.FALSE.equals(conf.get("cifrar"));
            String clientid = conf.get("clientid").toString();
            String chave = conf.containsKey("chave") ? conf.get("chave").toString() : issued;
            Map<String, String> post = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!ex.getRequestURI().getPath().startsWith("/" + clientid + "/db/") || !post.containsKey("dados")) {
                resp = reply(2, "Sistema não encontrado: " + ex.getRequestURI().getPath());
            }
            else {
                long t = Long.parseLong(post.get("unixtime"));
                byte[] dados = Util.base642byte(post.get("dados"));
                String regkey = clientid.substring(clientid.indexOf('/') + 1);
                String synckey = chave == null ? null : String.format("%02X%s%02X", (t >> 16) & 0xFF, chave, (t >> 8) & 0xFF);
                JSONObject req = decrypt(regkey, dados);
                if (req != null) {
                    key = regkey;
                    if (chave == null)
                        chave = issued = String.format("%08X", new SecureRandom().nextInt());
                    registros.add((JSONObject) req.get("info"));
                    resp = reply(0, "");
                    resp.put("id", chave);
                }
                else if (synckey != null && (req = decrypt(synckey, dados)) != null) {
                    key = synckey;
                    keep((JSONArray) req.get("equipamentos"));
                    resp = reply(0, "");
                    resp.put("equipamentos", devices(conf, ex.getRequestURI().getQuery()));
                }
                else {
                    resp = reply(1, "Chave inválida: registre o módulo novamente.");
                }
            }
        }
        catch (Exception e) {
            resp = reply(2, "Requisição inválida: " + e);
        }
        System.out.println(resp.toJSONString());
        String out = resp.toJSONString();
        if (key != null && cifrar)
            out = Util.byte2base64(Util.processRC4(Cipher.ENCRYPT_MODE, key, out.getBytes(StandardCharsets.UTF_8)));
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    void keep(JSONArray devs) {
        if (devs == null)
            return;
        for (Object o : devs) {
            JSONObject st = (JSONObject) o;
            for (String list : new String[] { "eventos", "pessoas", "templates" }) {
                JSONArray items = (JSONArray) st.remove(list);
                if (items == null || items.isEmpty())
                    continue;
                for (Object i : items) {
                    JSONObject item = (JSONObject) i;
                    if (!list.equals("templates")) {
                        item.put("codigo_equipamento", st.get("codigo"));
                        item.put("nro_equipamento", st.get("nro"));
                    }
                    (list.equals("eventos") ? eventos : list.equals("pessoas") ? pessoas : templates).add(item);
                }
                System.out.println(list + " de " + st.get("codigo") + ": " + items);
            }
            status.put(st.get("codigo").toString(), st);
        }
    }

    /** Equipamentos do arquivo (so os de nro listado em ?nros=[...]); cada pessoa vai ate chegar o resultado do seu cod. */
    JSONArray devices(JSONObject conf, String query) throws Exception {
        List<String> nros = null, done = new ArrayList<>();
        if (query != null && query.startsWith("nros=")) {
            nros = new ArrayList<>();
            for (Object n : (JSONArray) new JSONParser().parse(query.substring(5)))
                nros.add(String.valueOf(n));
        }
        synchronized (pessoas) {
            for (JSONObject r : pessoas)
                done.add(String.valueOf(r.get("cod")));
        }
        JSONArray res = new JSONArray();
        for (Object o : (JSONArray) conf.get("equipamentos")) {
            JSONObject dev = (JSONObject) o;
            if (nros != null && !nros.contains(String.valueOf(dev.get("nro"))))
                continue;
            JSONArray ps = new JSONArray();
            if (dev.get("pessoas") != null)
                for (Object p : (JSONArray) dev.get("pessoas"))
                    if (!done.contains(String.valueOf(((JSONObject) p).get("cod"))))
                        ps.add(p);
            dev.put("pessoas", ps);
            res.add(dev);
        }
        return res;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Uso: IfpontoWebStub <porta> <arquivo.json>");
            System.exit(1);
        }
        IfpontoWebStub stub = new IfpontoWebStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("ifPonto (substituto) em " + (stub.server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + stub.getPort());
    }
}
