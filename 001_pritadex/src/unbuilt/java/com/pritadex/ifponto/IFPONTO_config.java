/*
 * Central constants for the service: the config file path, numeric result codes, the field names
 * that identify a person, default config values, and getMsg, which turns a result code into a
 * Portuguese message. Codes are grouped by range: 100s invalid values, 110s bad sizes, 120s
 * repeats, 130s missing fields, then limits, not-found, communication, insert, delete and
 * collection errors from 200 up to 1500.
 */
package com.pritadex.ifponto;

import java.util.HashMap;

public class IFPONTO_config  {
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	public static final String filename = "conf/ifponto.ini";


	/**
	 * In each group the round value is the general case and the following values are
	 * field-specific; e.g. PIS gets 103 invalid, 113 bad size, 121 repeated, 133 missing, because
	 * each group numbers its fields in its own order.
	 */
	public static final int OK 				= 0;

	public static final int PARAMETRO_INVALIDO 		= 100;
	public static final int NOME_INVALIDO 			= 101;
	public static final int CRACHA_INVALIDO 		= 102;
	public static final int PIS_INVALIDO 			= 103;

	public static final int TAMANHO_PARAMETRO_INVALIDO 	= 110;
	public static final int TAMANHO_NOME_INVALIDO 		= 111;
	public static final int TAMANHO_CRACHA_INVALIDO 	= 112;
	public static final int TAMANHO_PIS_INVALIDO 		= 113;

	public static final int PARAMETRO_REPETIDO 		= 120;
	public static final int PIS_REPETIDO 			= 121;
	public static final int CRACHA_REPETIDO 		= 122;

	public static final int FALTA_PARAMETRO 		= 130;
	public static final int FALTA_PARAMETRO_NOME 		= 131;
	public static final int FALTA_PARAMETRO_CRACHA 		= 132;
	public static final int FALTA_PARAMETRO_PIS 		= 133;
	public static final int FALTA_PARAMETRO_BIO		= 134;

	/**
	 * Stands alone in the 140 group; getMsg maps it to "Comando invalido".
	 */
	public static final int COMANDO_INVALIDO 		= 140

;
	public static final int LIMITE_ATINGIDO 		= 200;
	public static final int LIMITE_USUARIOS_ATINGIDO 	= 201;
	public static final int LIMITE_BIO_ATINGIDO 		= 202;

	public static final int NAO_ENCONTRADO 			= 300;
	public static final int USUARIO_NAO_ENCONTRADO 		= 301;
	public static final int BIO_NAO_ENCONTRADA 		= 302;

	public static final int BIO_INCOMPATIVEL		= 400;

	public static final int ERRO_COMUNICACAO 		= 500;

	public static final int ERRO_INSERT 			= 600;
	public static final int ERRO_INSERT_CRACHA 		= 601;
	public static final int ERRO_INSERT_NOME 		= 602;
	public static final int ERRO_INSERT_PIS 		= 603;
	public static final int ERRO_INSERT_BIO 		= 604;
	public static final int ERRO_INSERT_USER 		= 605;

	public static final int ERRO_DELETE 			= 700;
	public static final int JSON_INVALIDO 			= 800;
	public static final int RELOGIO_NAO_SUSPENSO 		= 900;
	public static final int ERRO_COLETA 			= 1000;
	public static final int ERRO_COLETA_EVENTOS 		= 1100;
	public static final int ERRO_GET_USERS 			= 1200;
	public static final int ERRO_GET_BIO 			= 1300;
	public static final int EM_PROCESSAMENTO 		= 1400;
	public static final int ERRO_INTERNO 			= 1500;

	/**
	 * Key names that can identify a person record, in this order.
	 */
	public static final String [] IDs = {
		"id",
		"pis",
		"cracha",
		"matricula",
		"codigo",
		"code"
	};

	/**
	 * Builds a new map on every call, so a caller may change it freely; every value is a string,
	 * numbers included (e.g. LOOP "50"), and an empty string marks a key with no default.
	 */
	static public HashMap<String,String> getParams () {
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put("ATIVO","1");
		hm.put("MODO","0");
		hm.put("SYNCTIME","1"); // Sincronizacao do relogio do equipamento
		hm.put("QTD_OFF_FILES","50");

		hm.put("CLIENTID","");
		hm.put("CHAVE","");
		hm.put("READERS","");
		hm.put("CENTRALIZADORES","");
		hm.put("TIMEDIFF","");
		hm.put("ID","");

		// VERBOSITY and VERBOSITY_PORT hold numbers as text and must be parsed by whoever reads
		// them.
		hm.put("VERBOSITY","4");
		hm.put("VERBOSITY_PORT","9001");

		hm.put("WEBHOST","webhost.example");
		hm.put("WEBPORT","443");
		hm.put("SIIN_PATH","siin_equipamentos.php");
		hm.put("ONLINE","online.php");
		hm.put("LOOP","50");
		hm.put("WS","http://127.0.0.1:9010/ws");

		hm.put("HAMSTER_LIB","futronic");

		hm.put("PASS","0");
		hm.put("OPTIONS","0");
		hm.put("PIS_DEFAULT","");

		return hm;


	}

	/**
	 * The switch can use these names as case labels because each is a static final int constant;
	 * OK maps to "Ok".
	 */
	static public  String getMsg (int code) {
		switch (code) {
		case PARAMETRO_INVALIDO:
			return "Parametros invalidos";
		case NOME_INVALIDO:
			return "Nome invalido";
		case CRACHA_INVALIDO:
			return "Cracha invalido";
		case PIS_INVALIDO:
			return "PIS invalido";

		case TAMANHO_PARAMETRO_INVALIDO:
			return "Tamanho de parametro invalido";
		case TAMANHO_NOME_INVALIDO:
			return "Tamanho de nome invalido";
		case TAMANHO_CRACHA_INVALIDO:
			return "Tamanho de cracha invalido";
		case TAMANHO_PIS_INVALIDO:
			return "Tamanho de PIS invalido";

		case PARAMETRO_REPETIDO:
			return "Parametro repetido na lista";
		case PIS_REPETIDO:
			return "PIS repetido na lista";
		case CRACHA_REPETIDO:
			return "Cracha repetido na lista";

		case FALTA_PARAMETRO:
			return "Falta parametro";
		case FALTA_PARAMETRO_NOME:
			return "Falta parametro 'Nome'";
		case FALTA_PARAMETRO_CRACHA:
			return "Falta parametro 'Cracha'";
		case FALTA_PARAMETRO_PIS:
			return "Falta parametro 'PIS'";
		case FALTA_PARAMETRO_BIO:
			return "Falta parametro da biometria (dedo1, dedo2, vendor ou template)";

		case COMANDO_INVALIDO:
			return "Comando invalido";

		case LIMITE_ATINGIDO:
			return "Limite de cadastros atingido";
		case LIMITE_USUARIOS_ATINGIDO:
			return "Limite de cadastro de usuarios atingido";
		case LIMITE_BIO_ATINGIDO:
			return "Limite de cadastro de biometrias atingido";

		case NAO_ENCONTRADO:
			return "Cadastro nao encontrado";
		case USUARIO_NAO_ENCONTRADO:
			return "Usuario nao encontrado";
		case BIO_NAO_ENCONTRADA:
			return "Biometria nao encontrada";

		case BIO_INCOMPATIVEL:
			return "Biometria incompativel";

		case ERRO_COMUNICACAO:
			return "Erro comunicacao";

		case ERRO_INSERT:
			return "Falha ao tentar inserir";
		case ERRO_INSERT_CRACHA:
			return "Falha ao tentar cadastrar cracha";
		case ERRO_INSERT_NOME:
			return "Falha ao tentar cadastrar nome";
		case ERRO_INSERT_PIS:
			return "Falha ao tentar cadastrar pis";
		case ERRO_INSERT_BIO:
			return "Falha ao tentar inserir biometria";
		case ERRO_INSERT_USER:
			return "Falha ao tentar inserir usuario";

		case ERRO_DELETE:
			return "Falha ao tentar excluir";
		case JSON_INVALIDO:
			return "Json invalido";

		case RELOGIO_NAO_SUSPENSO:
			return "O equipamento precisa estar suspenso para executar esse comando";

		case ERRO_COLETA:
			return "Erro ao tentar coletar";
		case ERRO_COLETA_EVENTOS:
			return "Erro ao tentar coletar eventos";
		case ERRO_GET_USERS:
			return "Erro ao tentar coletar usuarios";
		case ERRO_GET_BIO:
			return "Erro ao tentar coletar biometrias";
		case EM_PROCESSAMENTO:
			return "Dados em processamento";
		case ERRO_INTERNO:
			return "Erro interno";

		case OK:
			return "Ok";
		// Any code not listed above, such as 150 or a negative value, maps to the generic "Erro".
		default:
			return ("Erro");
		}
	}


}
