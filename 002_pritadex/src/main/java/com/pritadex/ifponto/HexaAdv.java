/*
 * Adds fingerprint enrolment on top of Hexa2. sendUserBio checks the request for a badge and
 * templates, picks a vendor from config and converts the templates. It then hands them to
 * sendGenericBio, which either delegates to the suprema path or pushes each template through an
 * "ED" exchange. getUserBio only validates the badge.
 */
package com.pritadex.ifponto;

import com.henry.hexa.MessagePack;
import com.pritadex.utils.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HexaAdv extends Hexa2 {

	public HexaAdv(JSONObject iconfig) {
		super(iconfig);
	}
	
	//****************** BIO ********************

	protected String getBioVendor(HenryContext conn){
		// Default vendor
		String vendor = "suprema";
		// The config key, when present, overrides the suprema default; the conn argument is not
		// consulted.
		if (config.containsKey("vendor")){
				vendor=(String)config.get("vendor");
		}
		return vendor;
	}


	protected int sendGenericBio(HenryContext conn, String id, byte[][] temps, String vendor){
		if (vendor.equals("suprema")){
			return sendSuprema(conn, id, temps);
		}
		try{
			Thread.sleep(2000);
		} catch (InterruptedException ie){
			return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
		}
		// Padrao adVirt (indisponível)
		int r = IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;
		// Vendor nao encontrado: usando padrao adVirt
		for (int i=0;i<temps.length;i++){
			// Each packet is a badge header, the template index, the fixed 768 field and the
			// base64 template; for id 12 and i=0 the text part reads T]12}H}B}0}768{.
			String param_insert=	"T]"+id+"}"+
						"H}"+
						"B}";
			byte[] buf=param_insert.getBytes();
			String pacote2=  i+"}"+
							"768{";
			byte[] query = Util.concatArrays(buf,pacote2.getBytes(),Util.byte2base64(temps[i]).getBytes());
			int[] err = new int[1];
			// A null reply stops the loop with a communication error and a nonzero err[0] with an
			// insertion error, so no later template is sent after a failure.
			MessagePack pack = send_recv(conn, "ED", query, 5, true, err);
			if (pack==null){
				r =  IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;
				break;
			}
			if (err[0]!=0){
				verboseERROR("Erro ao tentar inserir biometria: "+err[0]+")");
				r = IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;
				break;
			}
			// Inserido com sucesso.
			r = 0;
		} // end for
		return r;
	}

	//========================= User =====================
	public int sendUserBio(HenryContext conn, JSONObject juser){
		if (!juser.containsKey("cracha"))
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_CRACHA").codigo;
		if (!juser.containsKey("templates"))
			return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;

		String vendor=getBioVendor(conn);
		String id= juser.get("cracha").toString();
		int r=IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
		byte[][] temps = getTemplates((JSONArray) juser.get("templates"), vendor);
		// A null result from getTemplates leaves the not-found code in r.
		if (temps!=null) r = sendGenericBio(conn, id, temps, vendor);
		return r;
	}

  
    public int getUserBio(HenryContext ctx, JSONObject juser){
        if (!juser.containsKey("cracha"))
            return IFPONTO_config.valueOf("FALTA_PARAMETRO_CRACHA").codigo;

        // No read is done: any request carrying a badge gets the internal error code.
        return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
    }
 

}
