/*
 * Turns the files exported by a Proveu clock into event objects, and writes user records to a file
 * the clock can import. getEvents scans the configured folder for files named CD-AFD*.txt and
 * passes each one to decodeAFD, which parses the lines into the shared offs array and then deletes
 * the file. sendUsers runs an anonymous callback through Util.jsonIter that appends one
 * fixed-layout line per valid user to Funcionarios.PRV. The time, user-list and biometric methods
 * do no device I/O.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Proveu extends Device {

    public Proveu(JSONObject c) {
        super(c);
    }

    /**
     * Returns the NSR of the last line it accepted, or 0 if none was accepted. The file is deleted
     * only after every line has been read, so a read failure leaves the file in place.
     */
    protected int decodeAFD(JSONArray offs, String filename) throws IOException {
        FileReader fr = new FileReader(filename);
        BufferedReader br = new BufferedReader(fr);
        int qty = 0;

        String line = br.readLine();
        while (line != null) {
            // The ten-digit check comes first, so the nine-digit NSR always fits in an int (at
            // most 999999999). A type 3 line needs 34 characters for its date-time and PIS fields.
            if (line.length() < 10 || !line.substring(0, 10).matches("\\d+") || (line.charAt(9) == '3' && line.length() < 34)) {
                line = br.readLine();
                continue;
            }
            String aux = line.substring(0, 9);
            int nsr = Integer.parseInt(aux);
            aux = line.substring(9, 10);
            int type = Integer.parseInt(aux);

            JSONObject ev = new JSONObject();
            // Every accepted line becomes an event and keeps the raw text under "afd", whatever
            // its type.
            offs.add(ev);
            ev.put("nsr", nsr);
            ev.put("afd", line);

            if (type == 3) {
                String dh = line.substring(10, 22);
                String pis = line.substring(22, 34);
                ev.put("pis", pis);
                // The 12 characters ddMMyyyyHHmm are reordered into "yyyy-MM-dd HH:mm:00". Seconds
                // are always zero.
                dh = dh.substring(4, 8) + "-" + dh.substring(2, 4) + "-" + dh.substring(0, 2) + " "
                        + dh.substring(8, 10) + ":" + dh.substring(10) + ":00";
                ev.put("datahora", dh);
            }
            line = br.readLine();
            // This is the last accepted NSR, not the largest one.
            qty = nsr;
        }
        br.close();
        fr.close();
        File f = new File(filename);

        if (f.delete()) {
            verboseINFO(filename + " removido.");
        } else {
            verboseERROR( "Falha ao tentar remover: " + filename);
        }


        return qty;
    }

    @Override
    public int getEvents(JSONArray offs) {
        // Without a configured folder there is nothing to collect, and the result is 0.
        if (!config.containsKey("path_coleta_proveu")) {
            return 0;
        }
        String path = config.get("path_coleta_proveu").toString();
        String prefix = "CD-AFD";
        String suffix = ".txt";
        File dir = null;
        File[] files = null;
        int qty = 0;
        String filename = path;

        try {
            dir = new File(path);
            if (dir.isDirectory()) {
                files = dir.listFiles();
            }
            // listFiles stays null when the path is not a directory or cannot be listed. Both
            // cases return 0.
            if (files == null) {
                return 0;
            }
            for (File file : files) {
                filename = file.getName();
                if (filename.startsWith(prefix) && filename.endsWith(suffix)) {
                    // Events from every matching file go into the same offs, in the order
                    // listFiles returns them. The result is the highest per-file NSR.
                    qty = Math.max(qty, decodeAFD(offs, dir.getPath() + File.separator + filename));
                }
            }

            return qty;
        } catch (FileNotFoundException fnfe) {
            verboseERROR( "Falha ao tentar abrir: " + filename);
            return -1;
        } catch (IOException fnfe) {
            verboseERROR("Falha ao tentar ler: " + filename);
            return -2;
        }
    }

    @Override
    public void getInfo(JSONObject info) {
        // Every config entry is copied, including the collection path.
        for (Object key : config.keySet()) {
            info.put(key, config.get(key));
        }
    }

    @Override
    public Date getTime() {
        // Returns the host clock, not a time read from the device. setTime below changes nothing.
        return new Date();
    }

    @Override
    public boolean setTime(int timediff) {
        return true;
    }

    @Override
    public JSONArray getUsers() {
        return null;
    }

    @Override
    public int sendUsers(JSONArray jusers, JSONArray results) {
        // pars carries the writer and the results array. qty[0] counts the users whose badge
        // passed the length check.
        IfaceJSONIter list = new IfaceJSONIter() {
            @SuppressWarnings("empty-statement")
            @Override
            public int perform(JSONObject juser, Object[] pars, int[] qty) {
                FileWriter fw = (FileWriter) pars[0];
                JSONArray res = (JSONArray) pars[1];
                int id = 0;
                String[] keys = new String[]{"codigo", "cod", "pis", "cracha", "nome"};
                // If any of these five keys is missing or null, the user is skipped with no result
                // entry.
                for (String k : keys) {
                    if (!juser.containsKey(k)) {
                        return 0;
                    }
                    if (juser.get(k) == null) {
                        return 0;
                    }
                }
                id = Integer.parseInt(juser.get("codigo").toString());
                juser.put("id", id);
                String aux = juser.get("cracha").toString();
                // Badges longer than 11 characters are reported with code 1 and not written.
                if (aux.length() > 11) {
                    aux = "cracha ignorado: "+aux;
                    verboseWARN(aux);
                    addResult(juser, res, aux, 1);
                    return 0;
                }
                String rfid = aux;
                qty[0] += 1;
                String nome = juser.get("nome").toString();
                String pis = juser.get("pis").toString();
                if (juser.containsKey("tipo")) {
                    // Users tagged "excluir" write nothing. Any other tipo adds an "inclui" result
                    // with code 0.
                    if (juser.get("tipo").equals("excluir")) {
                        return 0;
                    }
                    addResult(juser, res, "inclui pis: "+pis, 0);
                }
                String bio = "SIM";
                if (juser.containsKey("verificar_biometria")) {
                    if (juser.get("verificar_biometria").toString().equals("0")) {
                        bio = "NAO";
                    }
                }
                // Padding and then truncating makes the name exactly 52 characters wide, which
                // keeps the fields aligned.
                nome = String.format("%-52s", nome);
                if (nome.length() > 52) {
                    nome = nome.substring(0, 52);
                }
                try {
                    // Example: cracha "123" and pis "456" give "0000000000000123;000000000456;"
                    // followed by the padded name, ";SIM" and CRLF.
                    aux = String.format("%016d", Long.parseLong(rfid))+";";
                    aux += String.format("%012d;%s;%s\r\n", Long.parseLong(pis), nome, bio);
                    fw.write(aux);
                } catch (IOException ioe) {
                    verboseERROR( "Falha ao tentar gravar arquivo de lista");
                    return 1;
                } catch (NumberFormatException nfe) {
                    verboseERROR( "Registro ignorado. pis: "+pis);
                    verboseERROR( nfe.getMessage());
                }
                return 0;
            }
        };
        FileWriter fw;
        String filename = "Funcionarios.PRV";
        int[] qty = new int[1];
        qty[0] = 0;
        try {
            // Append mode means each call adds to the lines from earlier calls. The file is opened
            // relative to the working directory.
            fw = new FileWriter(filename, true);
            Util.jsonIter(jusers, list, new Object[]{fw, results}, qty);
            fw.close();
        } catch (IOException ioe) {
            verboseERROR( "Falha ao tentar finalizar: " + filename);
            return -1;
        }

        return qty[0];
    }

    @Override
    public int getBio(JSONArray usrs) {
        return 0;
    }

    @Override
    public int sendBio(JSONArray usrs, JSONArray results) {
        return 0;
    }

}
