package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Interface com Implementacao Nativa (C).
 *
 * Implementa as chamadas metodos de Device por conversao de JSON para string e executacao de metodo nativo correspondente.
 */
public class NativeDevice extends Device implements AutoCloseable {

	/** Implementacao de AutoClosable, que necessita de metodo close.
	 */
    @Override
	public void close() throws Exception {
		deviceFreeC(nativeptr);
		// Zeroing the handle stops finalize from freeing it a second time.
		nativeptr = 0;
		sendMessage(DEBUG,"close (free): " + modelo);
	}
	/** Construtor Padrao.
     *
	 * Necessario para heranca de Device e execucao de metodos nativos na thread criadora.
	 */
	public NativeDevice(JSONObject c) {
		super(c);
        try {
            nativeptr = deviceNewC(c.toString());
            if(config.containsKey("modelo")) {
                // The id is "modelo|nro", for example "generic|0" for the throwaway device built
                // by performCall.
                this.setId(config.get("modelo").toString()+"|"+this.getNro());
            }
        }
        catch(UnsatisfiedLinkError ule) {
            verboseFATAL("Falha ao tentar carregar '.so' ou '.dll'.");
        }

	}
	/** Finalizacao padrao do Objeto Java.
	 *
	 * Solicita liberar recursos na implementacao Nativa correspondente.
	 */
	@Override
	public void finalize() {
		if(nativeptr != 0) deviceFreeC(nativeptr);
	}
	/** Converter String, JSON Texto, para formato JSON Objeto.
	 *
	 * @param str - String no formato de texto JSON.
	 * @return Retorna objeto JSON.
	 */
	protected Object string2json(String str) {
		if(str==null) return(null);

		JSONParser parser = new JSONParser();

		Object json=null;
		try {
			json = parser.parse(str);
			return (json);
		}
		catch(ParseException pe) {
			verboseERROR("Falha ao tentar converter JSON: '"+str+"'");
			return(null);
		}
	}
	/** Insere elementos de um array em outro.
	 *
	 * @param users - Array de entrada.
	 * @param in - Array de entrada.
	 * @param out - Array de saida, agrega os objetos de entrada.
	 * @return Retorna quantidade de elementos inseridos, ou -1 como indicacao de erro.
	 */
	private int insertArray(JSONArray users, JSONArray in, JSONArray out) {

		JSONObject reg=null;
		int qty = 0;

		// An unparsable native result gives -1, which callers report as an error. Every element
		// must be a JSON object, or a ClassCastException is thrown.
		if(in==null) return(-1);

		for(Object t : in) {
			reg  = (JSONObject)t;
			out.add(reg);
			qty++;
		}
		Device.fillResult(users,out);
		return(qty);
	}

	/** Metodo virtual.
	 *
     *	@param c - Objeto JSON.
	 */
	public void getInfo(JSONObject c) {
		String sinfo = getInfoC(nativeptr,-1);
		JSONObject ret = (JSONObject)string2json(sinfo);
		if(ret==null) return;
		for(Object key : ret.keySet()) {
			// Native values overwrite keys already present in c. If parsing fails, c is left
			// unchanged.
			c.put(key,ret.get(key));			
		}


		return;
	}

    /** Metodo virtual.
     *
     * FIXME: Tratamento precario de erro de comunicacao
     * @return Data e Hora do dispositivo.
     */
    public Date getTime() throws java.lang.UnsatisfiedLinkError {
        Date dt = new Date();
        long unixtime = getTimeC(nativeptr,-1);
        // Native 0 means a communication failure. Seconds are converted to milliseconds, so
        // 1700000000 becomes 1700000000000.
        if(unixtime==0) return null;
        dt.setTime(unixtime*1000);
        return(dt);
    }
    /** Metodo virtual.
     *
     * @param diff - Diferenca em segundos.
     * @return Sucesso ou fracasso.
     */
    public boolean setTime(int diff) {
        setTimeC(nativeptr,diff);
        return(true);
    }
    /** Envia nova lista de usuarios ao dispositivo.
     *
     * @param usrs - Array de objetos.
     * @param results - Resultados correspondente.
     * @return Retorna a quantidade de usuarios inseridos ou -1 no caso de erro.
     */
    public int sendUsers(JSONArray usrs, JSONArray results) {
        String sres = sendUsersC(nativeptr,usrs.toString());
        // Converter os resultados e adicionar na lista corrente.
        JSONArray res = (JSONArray)string2json(sres);
        return(insertArray(usrs,res,results));
    }

    /** Registros encontrados nos dispositivo a partir do ultimo registro conhecido com identificacao duplicada.
     *
     * @param offs - JSON Array: Vetor de objeto JSON (offs).
     * @return Retorna a quantidade de mensagens.
     */
	public int getEvents(JSONArray offs) {
		IfaceJSONIter InsertOffs = new IfaceJSONIter() {
			public int perform(JSONObject evt, Object[] pars, int[] max) {
				int nsr=0;
				JSONArray offs = (JSONArray)pars[0];
				// Every event is appended, even one without "nsr". A corrupted NSR counts as 0.
				offs.add(evt);
				if(!evt.containsKey("nsr")) return(0);
				try {
					nsr = Integer.parseInt(evt.get("nsr").toString());
				}
				catch(NumberFormatException nfe) {
					NativeDevice.this.verboseERROR("NSR corrompido.");
				}
				if(nsr > max[0]) max[0] = nsr;
				return(0);
			}
		};

        // Only events after the last known NSR are requested, for example getNsr()+1 = 121 when
        // getNsr() is 120.
        String sevts = getEventsC(nativeptr,getNsr()+1);
        JSONArray evts = (JSONArray)string2json(sevts);
		if(evts==null) {
			verboseERROR("Falha comunicacao.");
			return(-1);
		}
		int[] max_nsr = new int[1];
		max_nsr[0] = 0;
		Util.jsonIter(evts,InsertOffs,new Object[] {offs},max_nsr);
		// The highest NSR seen is returned. If it is below the current NSR, including the case of
		// an empty list, 0 is returned. For example, with getNsr() at 120 and events 121 and 125,
		// the result is 125.
		if(max_nsr[0] < getNsr()) max_nsr[0] = 0;
		return(max_nsr[0]);
	}

    // Cadastros biométricos.
    /** Envia lista com cadastro biometrico.
     * Novos cadastros sao agregados.
     *
     * @param usrs - Array de objetos.
     * @param results - Resultados correspondente.
     * @return Retorna a quantidade de usuarios inseridos ou -1 no caso de erro.
     */
    public int sendBio(JSONArray usrs, JSONArray results) {
        String sres = sendBioC(nativeptr,usrs.toString());
        // Converter os resultados e adicionar na lista corrente.
        JSONArray res = (JSONArray)string2json(sres);
        return(insertArray(usrs,res,results));
    }

    /** Obtem a lista de usuarios conhecidos.
     *
     * @return Array de objetos.
     */
    public JSONArray getUsers() {
        String usrs = getUsersC(nativeptr);
        return((JSONArray)string2json(usrs));
    }

    /** Obtem lista dos digitais existentes no leitor para cada usuario requisitado.
     *
     * @param usrs - Array de objetos.
     * @return Retorna a quantidade de objetos.
     */
    public int getBio(JSONArray usrs) {
        String sbios = getBioC(nativeptr,usrs.toString());
        JSONArray bios = (JSONArray)string2json(sbios);
        int qty=0;
        if(bios==null) return(0);

        for(Object t : bios) {
            JSONObject reg  = (JSONObject)t;
            // Only records carrying "templates" are appended to the caller's array, after the
            // request entries. An unparsable result gives 0, not -1.
            if(!reg.containsKey("templates")) continue;
            usrs.add(reg);
            qty++;
        }
        return(qty);
    }

    @Override
    protected int getEndIterDelay() {
        return getEndIterDelayC(nativeptr);
    }

    public static int getDescriptor(OutputStream os) throws IOException {
        // Only FileOutputStream is accepted; any other stream throws ClassCastException.
        FileDescriptor fd = ((FileOutputStream)os).getFD();
        return getDescriptor(fd);
    }

    public static int getDescriptor(InputStream is) throws IOException {
        FileDescriptor fd = ((FileInputStream)is).getFD();
        return getDescriptor(fd);
    }

    public static int getDescriptor(FileDescriptor fd) {
        // Always returns 0, whatever the descriptor.
        return 0;
    }

}
