/*
 * Talks over TCP to a networked device that stores users, cards, biometric templates and
 * timestamped event records, using a text command protocol whose frames are encrypted with an AES
 * key created at each login. Every public operation starts with getReady, which clears
 * all_results, pauses BREATH ms if the previous operation failed, and connects and authenticates
 * when not already logged in. Commands go through query, which builds the frame, sends it through
 * queryHexa and pushes the parsed reply at index 0 of all_results, where the caller reads it. When
 * the operation ends, conditionalDisconnection closes the link if hexa_force_disconnection is set;
 * an exception always disconnects, and most handlers also set breath so the next getReady waits
 * first. Replies are turned into JSON here by splitting on the "]", "[", "}" and "+" separators.
 */
package com.pritadex.ifponto;

import com.henry.hexa.Auth;
import com.henry.hexa.MessageManager;
import com.henry.hexa.MessagePack;
import com.pritadex.utils.BiometryFarm;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tcpcom.TcpClient;

public class Hexa extends Device {
	
	/**
	 * One socket per instance; connect, disconnect and queryHexa all go through it, so operations
	 * must not run concurrently on the same object.
	 */
	protected TcpClient						conn						= new TcpClient();
	private final String 					OK_CODE						= "000";
	private String							aes;									// randomly generated
	/**
	 * Milliseconds slept once by initialStep after an operation has set breath.
	 */
	private final int						BREATH						= 10000;
	/**
	 * Set once the TCP link opens, before authentication; together with query_ready it decides in
	 * isOk whether getReady must reconnect.
	 */
	private boolean							is_connected				= false;
	private boolean							make_turn					= false;
	/**
	 * Caps how many users one sendUsers call handles; see the loop condition there.
	 */
	private int								MAX_ROUND_USERS				= 100;
	private boolean							force_disconnection			= true;
	/**
	 * Static, so every instance shares it and the last constructor run decides whether log, loge
	 * and queryHexa emit ANSI colour codes.
	 */
	public static boolean					color_on					= false;
	private boolean							query_ready					= false;

	/**
	 * Newest reply first; getReady clears it, so entries only cover the current operation.
	 */
	private List<Map<String, Object>> 		all_results 				= new ArrayList<Map<String, Object>>();
	private Calendar						calendar;
	
	/**
	 * Sent as the record count requested per events query.
	 */
	private static String 					NSR_ROUND_AMOUNT			= "100";
	/**
	 * Both the page size asked of the device and the threshold that tells getUsers another page
	 * may follow.
	 */
	private static String 					USERS_ROUND_AMOUNT			= "100";
	
	private int 							cur_command					= -1;
	
	protected JSONParser					parser						= new JSONParser();
	/**
	 * Set by failing handlers so the next initialStep sleeps BREATH ms before reconnecting.
	 */
	private boolean							breath 						= false;
	
	private final String[] 	BYTE_RESPONSE								= new String[] { 	"A byte result has arrived,",
														"using PLOG for displaying it,",
														"due to the charset the result above might be with the wrong bytes,",
														"if you are reading this message, then trust in this message:"
													};

  	/**
  	 * First value is the sleep in ms between polls, second the number of consecutive empty polls
  	 * before queryHexa stops waiting; 400 polls of 50 ms give about 20 seconds of silence.
  	 */
  	private static int[] 	CONNECTION_THRESHOLDERS 					= { 50 , 400 } ;


 	/**
 	 * Filled only when color_on is true at construction; lookups of an unknown colour name return
 	 * null and fall back to plain text.
 	 */
 	public static final Map<String, String> colors = new HashMap<String, String>() ;
 	
 	private static final String CARD_ID_BLANK							= "REPS ID has come empty or null from Cloud, we are jumping this iteration";


 	public static 		char  				ESCAPE_BYTE					= (char) 27;
 	/**
 	 * Placeholders are the card number (%s) and the template position (%d); the GET forms take
 	 * only the numeric card number.
 	 */
 	private final static String 			BLUE_LIGHT_BIO_SEND			= "D]%s}1}%d{";
 	private final static String 			BLUE_LIGHT_BIO_GET			= "01+RD+00+D]%d";
 	private final static String 			SUPREMA_BIO_SEND_PROTOCOL	= "D]%s}1}%d{";
 	private final static String				SUPREMA_BIO_GET_PROTOCOL	= "01+RD+00+D]%d";

 	private final static String 			GREEN_LIGHT_BIO_SEND		= "T]%s}B}B}%d}514{";
 	private final static String 			GREEN_LIGHT_BIO_GET			= "01+RD+00+T]%d}B}B}0";
 	
 	/**
 	 * The non-matching-vendor path in setBiometryEncodeReturnningItsProtocol uses these aliases.
 	 */
 	private final static String 			NON_SUPREMA_BIO_SEND_PROTOCOL	= GREEN_LIGHT_BIO_SEND;
 	private final static String				NON_SUPREMA_BIO_GET_PROTOCOL	= GREEN_LIGHT_BIO_GET;
 	
 	private final static String				RESET_COLOR						= "\u001b[0m";
	
	/**
	 * Writes a default port of 3000 into the caller's info object when "porta" is absent, then
	 * reads the two optional flags through evaluateValue.
	 */
	public Hexa(final JSONObject info) {
		super(info);
		
		if(!info.containsKey("porta")) {
			info.put("porta", 3000);
		}
		
		force_disconnection	= evaluateValue(info.get("hexa_force_disconnection"));
		color_on			= evaluateValue(info.get("hexa_color_on"));
		
		if(color_on) {
			fillColors();
		}
		log("On this run, color is " + color_on + ", and force_disconnection is " + force_disconnection);
	}
	
	/**
	 * Compares the text form, so Boolean true, "true", the number 1 and "1" count as true; null
	 * becomes "null" and, like anything else, gives false.
	 */
	private boolean evaluateValue(Object val) {
		String ctrl	= String.valueOf(val);
		if(ctrl.equals("true") ||  ctrl.equals("1")) {
			return true;
		}
		return false ;
	}
	
	private void fillColors() {
		
		colors.put("green" 	, ESCAPE_BYTE + "[32m");
		colors.put("red" 	, ESCAPE_BYTE + "[31m");
		colors.put("magenta", ESCAPE_BYTE + "[35m");
		colors.put("blue"	, ESCAPE_BYTE + "[34m");
 	}

	/**
	 * Closes the link at the end of every iteration regardless of force_disconnection, so the next
	 * operation reconnects and logs in again.
	 */
	@Override
	protected int getEndIterDelay() {
		disconnect();
		return 10 ;
	}
	
	/**
	 * Returns -1 when the value is null or not an integer, since the exception is caught; callers
	 * treat any negative result as unusable.
	 */
	private int makeNumeric(Object strnum) {
		
		int response = -1;
		
		try {
			response = Integer.valueOf(strnum.toString());
		} catch (Exception e) {
			log("Catch on makeNumeric: " + e.getMessage());
		}
		return response ;
	}
	
	/*
	 * 
	 * 	##########################
	 *			BIOMETRY
 	 * 	##########################
	 * */
	
    protected String queryBio(int user_pis) {
		// For card number 123 the command becomes "01+RD+00+D]123".
		return String.format(BLUE_LIGHT_BIO_GET, user_pis);
	}

	/**
	 * Returns how many users got at least one template; templates are appended to each user's own
	 * "templates" array, so the input objects are modified in place.
	 */
	@Override
	public int getBio(JSONArray users) {
		int got_biometries = 0;
		if(users == null || users.size() == 0) {
			log("No users to get biomtries from");
			return got_biometries;
		}

		final int amount_of_users		= users.size();
		JSONObject cur_user;
			
		try {
			if(!getReady("GET_BIO")) {
				return got_biometries;
			}
			
			for(int i = 0 ; i < amount_of_users ; i++ ) {
				cur_user		= (JSONObject) users.get(i) ;
				// Only the first entry of "nro_cartao" is queried; a missing or empty array throws
				// and ends the whole batch through the catch.
				JSONObject card_ref	= (JSONObject) ((JSONArray) cur_user.get("nro_cartao")).get(0);
				
				final int user_pis 	= makeNumeric(card_ref.get("nro"));
				
				// makeNumeric gives -1 on failure, so non-numeric cards skip just this user.
				if(user_pis < 0) {
					log("User (" + cur_user.get("nome") + ") has come with non numeric card(" + card_ref.get("nro") + ")");
					continue ;
				}
				
				// The true flag asks queryHexa for the raw bytes as well, which putTemplatesToPack
				// scans below.
				query(queryBio(user_pis), true);
				
				// index zero is the most updated one
				if(
						putTemplatesToPack(	(String) all_results.get(0).get("result_parsed_data"),
											(byte[]) all_results.get(0).get("byte_bio"), 
											cur_user
										)
				)
				{
					log("User received biometry(ies):");
					log(cur_user);
					got_biometries++;
				}
			}
			
			// Reached only when the loop completes; a failure disconnects unconditionally in the
			// catch instead.
			conditionalDisconnection();
		} catch (Exception e) {
			e.printStackTrace();
			loge("Catch on getBio: " + e.getMessage());
			disconnect();
			breath = true;
		} finally {
			log("Finally of getBio ended");
		}
		
		return got_biometries ;
	}

	/**
	 * Scans the raw reply for fixed-size templates and returns true when at least one was found.
	 */
	protected boolean putTemplatesToPack(final String result_parsed_data, final byte[] byte_data, JSONObject cur_user) {
	
		log("Scanning for biometries in the byte pack...");
		short biometries_found						= 0 ;
		short property_value_writing 				= 0 ;
		// Every template is taken as exactly 384 bytes; vector has room for ten of them.
		int amount_of_bytes_each 					= 384;
		final int OFFSET							= 2;
		byte[][] vector 							= new byte[10][amount_of_bytes_each] ; // max 10 bios (0,1,2,3,4,5,6,7,8,9)

		boolean correction_to_go_next = false;
		// Starting at OFFSET lets each step look at the two bytes before i; copying begins at the
		// byte right after the marker, so for "...7{ABC" the first copied byte is 'A'.
		for(int i = OFFSET ; i < byte_data.length ; i++) {
			short[] big_range = { (short) (byte_data[i-1] & 0xFF) , (short) (byte_data[i-2] & 0xFF) };
			if(	big_range[0] == 123 && (big_range[1] >= 48 && big_range[1] <= 57) // a digit followed by { starts a template
			) {
				correction_to_go_next = true ;
			}

			// Once copying starts it continues regardless of later markers until 384 bytes are
			// stored, so '{' bytes inside a template don't restart it.
			if(correction_to_go_next) {
				vector[biometries_found][property_value_writing++] = byte_data[i];
			}
			
			// A full template advances the slot and resets the write position, so the scan then
			// looks for the next marker.
			if(property_value_writing >= amount_of_bytes_each) {
				biometries_found++;
				correction_to_go_next		= false ;
				if(biometries_found > 9) {
					
					biometries_found			= 9 ;
					break ;
				}
				property_value_writing		= 0 ;
			}
		}
		
		
		// Only complete templates are counted; a trailing partial one is left out.
		final String[] all_biometries_retrieved	= new String[biometries_found];
		
		for(short i = 0 ; i < all_biometries_retrieved.length ; i++) {
			all_biometries_retrieved[i] 			= new BiometryFarm(vector[i], (short) getLevel()).getHexString();
		}
		
		// The result of the overload is not used here; the return value depends only on
		// biometries_found.
		putTemplatesToPack(all_biometries_retrieved, cur_user, "suprema");
		 
	    if(biometries_found > 0 ) {
	    	return true;
	    }
	    
		return false ;
	}
	
	/**
	 * Appends one {vendor, template} object per string to the user's "templates" array, creating
	 * it when absent, and returns true when the array passed in is non-empty.
	 */
	protected boolean putTemplatesToPack(
			final String[] all_biometries_retrieved, 
			final JSONObject 	cur_user,
			final String 		vendor			
	) 
	{
		boolean 		got_bio 		= false;
	    // Existing templates are kept, so calling this twice for one user accumulates entries.
	    JSONArray pack_of_templates		= (JSONArray) cur_user.get("templates");
		if(pack_of_templates == null) {
			pack_of_templates = new JSONArray(); 
			cur_user.put("templates", pack_of_templates);
		}
		
		for(short i = 0 ; i < all_biometries_retrieved.length ; i++) {
			JSONObject cur_pack = new JSONObject();
			cur_pack.put("vendor"	,  vendor);
			cur_pack.put("template"	,  all_biometries_retrieved[i]);
			if(i == 0) {
				got_bio = true ;
			}
			pack_of_templates.add(cur_pack);
		}
		
		return got_bio;
	}
	
	
	/*
	 * 
	 * 	##########################
	 *			EVENTS
 	 * 	##########################
	 * */
	
	@Override
	public int getEvents(JSONArray a) {
		
		cur_command = 2 ;
		// currentNSR is the last record number already handled, so the request starts one past it.
		int next_NSR = currentNSR + 1 ;
		String cmd = null	;

		try {

			if(!getReady("GET_EVENTS")) {
				return -1;
			}

			/** SYS: 01
			CMD: RR
			Check for new logs
			>>>>[NSR]<<<<<

			**/


			query("01+RR+00+N]" + NSR_ROUND_AMOUNT + "]" + next_NSR);
			
			// Index 0 is the events reply just pushed by query.
			Map<String, Object> _result = all_results.get(0);
			int offes = ((String) _result.get("result_parsed_data")).indexOf("]");
			log("this ] found at " + offes);
			// Everything before the first "]" is dropped and the rest is read as one record per
			// CRLF-separated line.
			String[] split = ((String) _result.get("result_parsed_data")).substring(offes + 1).split("\r\n");
			log("AFD lines length of this turn: " + split.length);
			JSONObject afd ;


			for (String string : split) {
				
				// A record needs at least the 9-digit number and the 1-character type, hence the
				// length check.
				if(string.length() < 11) {
					log("This line is not being taken: " + string);
					continue ;
				}
				
				afd = new JSONObject();
				afd.put("afd"			,  string);
				// Fixed columns: characters 0-8 are the record number and 9 the type; for type "3"
				// the date follows at 10-17, time at 18-21 and the 12-character pis at 22-33.
				afd.put("nsr"			,  string.substring(0,9));
				afd.put("tipo_registro"	,  string.substring(9, 10));
				
				if(afd.get("tipo_registro").toString().equals("3")) {
					afd.put("data"			,  string.substring(10,18));
					afd.put("hora"			,  string.substring(18,22));
					afd.put("pis"			,  string.substring(22,34));
				}
				
				log(afd.toString() + "(" + string.length() + " in length)");
				a.add(afd);
			}

			log("OFFS length(AFD lines count): " + a.size());

			// Counts every entry in a, including any the caller put there before, so a non-empty
			// input array never returns 0 here.
			if(a.size() < 1) {
				log("There was not a NSR change, returning zero");
				return 0;
			}

			
			// The next start point comes from the first nine characters of the last line; when
			// that line is 9 characters or shorter the value stays currentNSR + 1.
			next_NSR = split[split.length - 1].length() > 9 ? Integer.parseInt(split[split.length - 1].substring(0,9)) : next_NSR;
			log("NSR(" + next_NSR + ") is being taken from this line: " + split[split.length - 1]);
			
			conditionalDisconnection();
		} catch (Exception e) {
			e.printStackTrace();
			loge("Catch on getEvents: " + e.getMessage());
			breath = true;
			disconnect();
			return -1;
		} finally {
			log("Finally Events");
		}
		
		// Returns the last record number, 0 when nothing new arrived, or -1 on a failed connection
		// or exception.
		return next_NSR ;
	}
	
	/**
	 * Adds the separator after every element and then drops one trailing character, which suits
	 * the single-character separators every caller passes; join("]", {"A","B"}) builds "A]B]" and
	 * returns "A]B".
	 */
	private String join(final String with ,final String[] arr) {
		
		String r 	= "";
		
		for (String string : arr) {
			r 		+= string + with;
		}
		
		return r.substring(0,r.length() - 1);
	}
	
	

	/*
	 * 
	 * 	##########################
	 *			INFOS
 	 * 	##########################
	 * */
	
	@Override
	public void getInfo(JSONObject ret_infos) {
		try {
			
			if(!getReady("GET_INFO")) {
				return;
			}
			
			/** SYS: 01
			CMD: RC
			Retrive info about the system
			
			**/
			String[] to_find = new String[] {	"TAM_BOB"			,
												"LEITOR_CARTAO"		,
												"MODELO"			,
												"LEITOR_BIOMETRIA"	,
												"ID_SOFTWARE"		,
												"VERSAO_PRODUTO"	,
												"VERSAO_MEM"		,
												"VERSAO_PROTOCOLO"	,
												"DNS"				,
												"GATEWAY"			,
												"NR_REP"			,
												"SERVER_PORT"

			};
			
			// Asks for all twelve fields in one command, names separated by "]".
			query("01+RC+00+" +  join("]", to_find) );
			
			// Fills ret_infos with NAME to value pairs parsed from the reply.
			fillReturnObject(all_results.get(0), ret_infos);
			
			conditionalDisconnection();
		} catch (Exception e) {
			e.printStackTrace();
			loge("Catch on getInfo: " + e.getMessage());
			disconnect();
			breath = true;
		} finally {
			log("Finally getInfo");
		}
	}
	
	/*
	 * 
	 * 	##########################
	 *			TIMING
 	 * 	##########################
	 * */
	
	@Override
	public Date getTime() {
		try { 
			
			if(!getReady("GET_TIME")) {
				return new Date();
			}

			/** SYS: 01
				CMD: RH
				Retrive REP time and date
				**/

			query("01+RH+00");
			

			// Takes the text before the first "]" and splits date from time at the space; the date
			// is read as yy/MM/dd and the time as HH:mm:ss.
			String[] date_hour = ((String) all_results.get(0).get("result_parsed_data")).split("\\]")[0].split(" ");
			
			String[][] date_hour_split = new String[][] { date_hour[0].split("\\/") , date_hour[1].split(":")};
			
			calendar					= Calendar.getInstance();
			// The two-digit year gets "20" prepended; milliseconds keep their current value from
			// Calendar.getInstance().
			calendar.set(Calendar.YEAR, Integer.parseInt("20"+ date_hour_split[0][0]));
			// Calendar months are zero based
			calendar.set(Calendar.MONTH, Integer.parseInt(date_hour_split[0][1]) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date_hour_split[0][2]));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date_hour_split[1][0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(date_hour_split[1][1]));
			calendar.set(Calendar.SECOND, Integer.parseInt(date_hour_split[1][2]));
			
			conditionalDisconnection();
			return calendar.getTime();
		} catch (Exception e) {
			breath = true;
			disconnect();
			loge("Catch on getTime: " + e.getMessage());
			e.printStackTrace();
			new Date();
			// On any failure the local clock is returned, so callers can't tell a device time from
			// a fallback by the value alone.
			return new Date();
		} finally { 
			log("Finnally from getTime");
		} 
	}

	@Override
	public boolean setTime(final int hours_offset ) {
		try {
			
			if(!getReady("SET_TIME")) {
				return false ;
			}
			// The set command uses day/month/year order, unlike the year-first layout getTime
			// reads.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			
			Date now = new Date();
			// Shifts by whole hours in milliseconds; hours_offset -3 subtracts 10,800,000 ms.
			now.setTime(now.getTime() + (1000 * 60 * 60) * hours_offset);
			
			// The two "00/00/00" fields are sent as-is after the formatted time, giving
			// "01+EH+00+dd/MM/yy HH:mm:ss]00/00/00]00/00/00".
			final String[] set_time_to = new String[] { sdf.format(now) , "00/00/00", "00/00/00" };
			
			query("01+EH+00+" + join("]", set_time_to));
			Map<String, Object> _result = all_results.get(0);
			
			conditionalDisconnection();
			
			// The link may already be closed at this point; success is read from the reply saved
			// before disconnecting.
			if ( !(Boolean) _result.get("success")) {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			loge("Error setTime: " + e.getMessage());
			disconnect();
			return false;
		} finally {
			log("Finally from setTime");
		}
		return true;
		
	}
	
	// Classe de envio de usuario
	@Override
	public int sendUsers(final JSONArray users_cloud, final JSONArray results) {

		// Returns the number of users handled, counting those with a successful query and those
		// rejected for having no card; a blank second card skips the user without counting.
		String 	command_object	= "";
		
		// Fields are the action char, pis, name and biometric-check flag, each preceded by "[";
		// the card count and the "}"-joined card list follow.
		final String 	user_builder		= "%c[%s[%s[%d";
		final String 	card_info			= "[%d";
		
		// The %d in the prefix is always filled with 1 when the command is built.
		final String 	build_command 		= "00+EU+000+%d+" ;
				

		int 				count 		= 1;
		int 				accepted_users	= 0;
		int 				responses 	= 0;
		JSONObject 		cur_user ;
		String		cur_user_age;
		
		// vetor cards
		String[]		cards_nro				= new String[2] ;
		
		int 			amount_of_cards_greater_zero	= 0;
		try {
			
			if(!getReady("SEND_USERS")) {
				return 0 ;
			}
			
			log("Amount_of_users: " + (users_cloud == null ? "Users' pack is null" : users_cloud.size()) );
			
			// count starts at 1 and is checked before increment, so values 1 to 99 pass and 100
			// stops: at most 99 users per call, the rest of the array being left untouched.
			for (Iterator iterator = users_cloud.iterator(); iterator.hasNext ()  && (count++) % MAX_ROUND_USERS != 0;) {
				cur_user = (JSONObject) iterator.next();
	
				log("In this turn: " + cur_user.toString());
				
				cards_nro = new String[2] ;
				int[] active_pos = new int[2];
				amount_of_cards_greater_zero	= 0;
				
				// counts the active cards, at most two
				for(Iterator check_iterator = ((JSONArray) cur_user.get("nro_cartao")).iterator() ; check_iterator.hasNext();) {
					JSONObject _cur_o = (JSONObject) check_iterator.next();
					
					// Only the string "1" marks an active card; a number 1 fails equals and is
					// treated as inactive.
					if(_cur_o.containsKey("ativo") && _cur_o.get("ativo").equals("1")) {
						active_pos[amount_of_cards_greater_zero++] = ((JSONArray) cur_user.get("nro_cartao")).indexOf(_cur_o);
					}
					if(amount_of_cards_greater_zero == 2) {
						break ;
					}
				}
				
				// active_pos keeps indexes into nro_cartao, found through indexOf, so duplicate
				// card objects map to the first occurrence.
				if(amount_of_cards_greater_zero > 0) {
					cards_nro[0] 		= 	(String) ((JSONObject) ((JSONArray) cur_user.get("nro_cartao")).get(active_pos[0])).get("nro");
				}
				
				// With two active cards only the second is checked for blankness; the first is
				// sent as found.
				if(amount_of_cards_greater_zero > 1) {
					cards_nro[1] 	= 	(String) ((JSONObject) ((JSONArray) cur_user.get("nro_cartao")).get(active_pos[1])).get("nro");
					if(isBlankOrNull(cards_nro[1], CARD_ID_BLANK)) {
						continue ;
					}
				} else {
					
					// With zero active cards active_pos[0] is still 0, so the first card in the
					// list is used whether active or not.
					cards_nro = new String[] {
							(String) ((JSONObject) ((JSONArray) cur_user.get("nro_cartao")).get(active_pos[0])).get("nro")
					};
					
					if(isBlankOrNull(cards_nro[0], CARD_ID_BLANK)) {
						
						responses++;
						
						final String M = "Usuario sem cart\u00e3o";
						
						// Records the rejection in results, which must not be null on this path.
						addResult(cur_user, results, M , 0b10000100);
						continue ;
					}
				}
				
				accepted_users++;
				
				// 'I' inserts the user, 'E' removes it; an update removes first and then inserts
				int rep_char = 73 ;
				
				cur_user_age = (String) cur_user.get("tipo");
				
				
				// Any tipo other than null or "atualizar" sends a removal; null and "atualizar"
				// take the remove-then-insert path below.
				if(cur_user_age != null && !cur_user_age.equals("atualizar")) {
		
					rep_char = 69;
				} else {
		
					log("Removing first, and then add");
					cur_user.put("tipo", "remove_first");
		
					JSONArray batch = new JSONArray() ; batch.add(cur_user);
					// The recursive call sends an 'E' command because tipo is now "remove_first";
					// passing null results keeps that removal out of the caller's results.
					sendUsers(batch, null);
					// The inner call may have disconnected and it cleared all_results, so the link
					// is prepared again before the insert.
					if(!getReady("SEND_USERS")) {
						break ;
					}
				}
		
				// A user with pis P, name N, check flag 1 and cards A and B gives
				// "I[P[N[1[2[A}B]".
				command_object		= 		String.format(user_builder, 
													(char) rep_char,
													(String) cur_user.get("pis"), 
													(String) cur_user.get("nome"),
													Integer.parseInt( cur_user.get("verificar_biometria") + "")
											  ) + String.format(card_info, amount_of_cards_greater_zero)
											  	+ "[" + join("}", cards_nro) + "]";

				cards_nro = new String[2] ;
				
				// The full command becomes "00+EU+000+1+" followed by the user fields.
				query(String.format(build_command + command_object, 1));
		
					
				// results is null for the removal step of an update, so only the outer call
				// reports.
				if(results != null) {
					Map<String, Object> _result = all_results.get(0);
					
					JSONObject r_user = new JSONObject();
					
					r_user.put("cod"			,  cur_user.get("cod"));
					r_user.put("codigo"			,  cur_user.get("codigo"));
					r_user.put("response_data"	,  _result.get("result_parsed_data"));
					r_user.put("status"			,  "Success: " + _result.get("success"));
					
					results.add(r_user);
				}
					
				responses++;
			}
		
			conditionalDisconnection();
			log("returnning " + responses + " from sendUsers");
		} catch (Exception e) {
			e.printStackTrace();
			loge("Catch on sendUsers: " + e.getMessage());
			disconnect();
		} finally {
			log("Finally on sendUsers");
		}
			
		return responses;
	}
	/**
	 * Logs msg only when the string is null or contains only whitespace.
	 */
	private boolean isBlankOrNull(final String s,  final String msg) {
		boolean r = s == null || s.trim().isEmpty();
		if(r) {
			log(msg);
		}
		return r ;
	}

	/**
	 * Fetches users page by page and converts the concatenated records to JSON; returns null if
	 * connecting or any page fails.
	 */
	@Override
	public JSONArray getUsers() {
		
		try {
			
				if(!getReady("GET_USERS")) {
					return null ;
				}
		} catch (Exception e) {
			e.printStackTrace();
			loge("Catch on getUsers: " + e.getMessage());
			disconnect();
			breath = true;
			return null;
		}
		
		final StringBuilder sb = new StringBuilder();

		int num_to_skip = 0 ;
		List<Object> subround;
				
		do {
			
			// Each page is [count, record text]; num_to_skip grows by the count so the next page
			// starts where this one ended.
			subround = coreGetUsers(num_to_skip);

			if(subround == null) {
				return null ;
			}
			
			// Looping continues while a page returns at least USERS_ROUND_AMOUNT users, so a final
			// page with fewer ends it.
			num_to_skip 		+= (Integer) subround.get(0);
			
			sb.append((String) subround.get(1));
	
		} while((Integer) subround.get(0) >= Integer.parseInt(USERS_ROUND_AMOUNT));
		
		// Records from consecutive pages are appended without a separator between pages.
		return buildJSONPackFromUsers(new String(sb));
	}
	
	/**
	 * Each record is "pis[name[check[cardCount[cards" and records are separated by "]"; every user
	 * gets tipo "atualizar" so sending it back updates rather than removes.
	 */
	private JSONArray buildJSONPackFromUsers(final String s) {
		JSONArray r 			= new JSONArray();
		String[] by_users 		= s.split("\\]");
		
		String[]		cur_ret;
		JSONArray		card_r;
		
		for(int i  = 0 ; i < by_users.length ; i++) {
			// Field 3, the card count, is read past; each record needs at least five fields.
			cur_ret				= by_users[i].split("\\[");
			final JSONObject b 	= new JSONObject();
			
			b.put("nome"						, cur_ret[1]);
			b.put("pis"							, cur_ret[0]);
			b.put("tipo"						, "atualizar");
			b.put("verificar_biometria"			, cur_ret[2]);
			
			b.put("nro_cartao"	, card_r		= new JSONArray());
			final JSONObject c	= new JSONObject();
			
			c.put("tecnologia"	, "Digital");
			// The whole card field, "}" separators included, becomes one card entry, so "A}B"
			// stays a single nro.
			c.put("nro"			, cur_ret[4]);
			
			card_r.add(c);
			
			r.add(b);
			
			log("User ("+i+") is being added to users pack: " + b.toString());
		}		
		return r ;
	}

	/**
	 * Fetches one page starting at index ix and returns [count as Integer, record text], or null
	 * on failure.
	 */
	private  List<Object> coreGetUsers(final int ix) {
		List<Object> r = null;
		
		try {
			if(!getReady("GET_USERS")) {
				return null ;
			}
			
			/* SYS: 01
			CMD: RU
			Download users from REP
			>>>[IDX]<<<<<
			[pis]
			[nome]
			[verificar biometria]
			[amount of cards]
			[cards, separated by }]
			*/
				log("Getting " + USERS_ROUND_AMOUNT + " departing from index " + ix);
				
				// Asks for USERS_ROUND_AMOUNT users from index ix, for example "01+RU+00+100]0"
				// for the first page.
				query("01+RU+00+" + USERS_ROUND_AMOUNT + "]" + ix);

				// The reply is "count+records"; a "+" inside the records would shift the split.
				final String[] qresult 	= ((String) 	all_results.get(0).get("result_parsed_data")).split("\\+");
				r = new ArrayList<Object>();
				
				r.add(Integer.parseInt(qresult[0]) 	);
				r.add(qresult[1] 						);
				
				// With force_disconnection on, each page reconnects and logs in again through
				// getReady.
				conditionalDisconnection();
			
			} catch (Exception e) {
				e.printStackTrace();
				loge("Catch on getUsers subround: " + e.getMessage());
				disconnect();
				
				breath = true;
				return null;
				
			} finally {
				log("Finally subround of getUsers ended");
			}
		return r ;	
	}
	
	/**
	 * Sends every stored template of each user to the device against the user's first card and
	 * returns how many template commands were sent.
	 */
	@Override
	public int sendBio(final JSONArray users, final JSONArray results) {
		int response = 0;
		try {
			
			if(!getReady("SEND_BIOMETRY")) {
				return response;
			}
			
			log("Amount_of_users: " + users.size());

			for(int i = 0; i < users.size(); i++) {
				 
				JSONObject cur_user = (JSONObject) users.get(i);
				
				JSONArray cur_user_templates = 
						(JSONArray) cur_user.get("templates");
				
				// Users with no templates are skipped without touching their card data.
				if(	cur_user_templates == null
							||
					cur_user_templates.size() == 0) { 
					continue ; 
				}
				
				// only the first card is used
				String user_card_nro = 
						((JSONObject) ((JSONArray) cur_user.get("nro_cartao")).get(0)).get("nro").toString();
				
				log("User(" +  (String) cur_user.get("nome") + ") has (" + cur_user_templates.size() + ") biometry(ies)");
				
				// toString has already run, so only empty or whitespace cards reach this check.
				if(isBlankOrNull(user_card_nro, CARD_ID_BLANK)) {
					continue ;
				}
				
				/*SYS: 01
				CMD: ED
				EDIT ON THE REP
				**/

				// templates that are not ready are skipped and the following ones take their position
				short jumped_ones = 0 ;
				
		    	for(short j = 0 ; j < cur_user_templates.size() ; j++) {
										    		
		    		String cur_part = (String) ((JSONObject) cur_user_templates.get(j)).get("template");
		    		
		    		if(cur_part == null) {
		    			log("Key template not present, jumping");
		    			continue ;
		    		}
		    		
		    		// getLevel comes from the parent class and is passed to BiometryFarm with each
		    		// template.
		    		BiometryFarm bf = new BiometryFarm(cur_part, (short) getLevel());
		    		
		    		// The position sent is j minus the templates skipped so far, so with templates
		    		// 0 and 2 ready and 1 not ready the device receives positions 0 and 1.
		    		char[] protocol = setBiometryEncodeReturnningItsProtocol((String) ((JSONObject) cur_user_templates.get(j)).get("vendor"),
		    										bf,
		    										user_card_nro,
		    										(byte) (j - jumped_ones));
		    		
		    		// The protocol was already built; a template that isn't ready is dropped and
		    		// the position is reused by the next.
		    		if(!bf.isReady()) {
		    			jumped_ones++ ;
		    			continue ;
		    		}
		    		
		    		// The template payload is appended after the protocol text before the frame is
		    		// built, with "ED" as command and "00" as index.
		    		query(protocol
		    				, new char[] {'E', 'D'} // ED
		    				, new char[] {'0', '0'} // indexes
		    				, bf.toGo()				// biometry encode
		    			);
		    		
		    		// One result entry per template sent, with which_bio holding the source index
		    		// j, not the position on the device.
		    		Map<String, Object> _result = all_results.get(0);
		    		
		    		JSONObject r_user = new JSONObject();
		    		
		    		r_user.put("cod"			,  cur_user.get("cod"));
		    		r_user.put("codigo"			,  cur_user.get("codigo"));
		    		r_user.put("which_bio"		,  j);
		    		r_user.put("response_error"	,  _result.get("error"));
		    		r_user.put("response_data"	,  _result.get("result_parsed_data"));
		    		r_user.put("status"			,  "Success: " + _result.get("success"));
		    		
		    		results.add(r_user);
		    		log(r_user.toString());
		    		response++;
		    	}
		    	
		    	log("Done inserting biometries to User(" + (String) cur_user.get("nome") + ")");
			}

			conditionalDisconnection();
			log("returnning " + response + " from sendBio");
		} catch (Exception e) {
			loge("Error sendBio");
			e.printStackTrace();
			disconnect();
		} finally {
			log("Finally sendBiometry");
		}
		
		return response;
	}
	
	/**
	 * Picks the payload encoding and command text by vendor: a non-null vendor without the checked
	 * substring sends Base64 text in the other layout, while null or matching vendors send the raw
	 * characters.
	 */
	protected char[] setBiometryEncodeReturnningItsProtocol(String vendor, final BiometryFarm bf, final String user_card_nro, byte curPeriPos) {
		 log(String.format("Vendor from system pack states its a %s biometry", vendor));
		 // The vendor text is lower-cased first, so case doesn't matter for the match.
		 if (vendor != null && vendor.toLowerCase().indexOf("suprema") <= -1) {
			 bf.setToGo(bf.getBase64String().toCharArray());
			 return String.format(NON_SUPREMA_BIO_SEND_PROTOCOL, user_card_nro, curPeriPos).toCharArray();
		 }
		 // This path also handles a null vendor.
		 bf.setToGo(bf.getChars());
		 return String.format(SUPREMA_BIO_SEND_PROTOCOL, user_card_nro, curPeriPos).toCharArray();
	}
	
	private void buildBiometries(byte[] into, String bio) {
		char[] each = bio.toCharArray();
		
	    for (int idx = 0; idx < each.length; idx+=2) {
	    	into[idx / 2] = Integer.valueOf(new String(new char[] {each[idx], each[idx+1]}), 16).byteValue();
	    }
	}
	/*
	 * 
	 * 	##############################################
	 *				IMPLEMENTACAO DO LOG
 	 * 	##############################################
	 * */
	
	private void buildColouredMsg(final String Msg, final String color_specified) {
		
		// Unknown colour names print uncoloured; RESET_COLOR stops the colour leaking into later
		// output.
		String color_found = colors.get(color_specified);
		if(color_found != null) {
			verboseDEBUG(color_found + Msg + RESET_COLOR);
		} else {
			verboseDEBUG(Msg);
		}
	}
	
	/**
	 * Without color_on the colour argument is ignored.
	 */
	public void log(Object msg, final String color_specified) {
		if(!color_on){
			log(msg);
			return ;
		}
		
		buildColouredMsg(msg.toString(), color_specified);
	}
	
	/**
	 * Logs the label, then the escaped content; always returns 1.
	 */
	private int plog(final char[] plog_me, String with) {
		log(with);
		plog(plog_me);
		return 1;
	}
	
	private int plog(final char[] plog_me) {
		plog_core(plog_me);
		return 1 ;
	}
	
	private int plog(String plog_me) {
		plog_core(plog_me.toCharArray());
		return 1 ;
	}
	
	/**
	 * Masking with 0xFF maps signed bytes to 0-255, so byte -1 is shown as "(xff)" rather than a
	 * negative value.
	 */
	private void plog(byte[] plog_me) {
		char[] read_bytes = new char[plog_me.length];
		for (int i = 0; i < read_bytes.length; i++) {
			read_bytes[i] = (char) (plog_me[i] & 0xFF);  
		}
		plog(read_bytes);
	}
	
	/**
	 * Keeps printable ASCII 32 to 126 as-is and writes anything else as two hex digits, so an
	 * escape character (27) appears as "(x1b)".
	 */
	private void plog_core(final char[] plog_me) {
		log("Non ASCII chars are being printed in (HEX) or masked: ");
		
		String print_pyolog_me = "";
		
		for (int j = 0; j < plog_me.length; j++) {
			if(plog_me[j] >= 32  && plog_me[j] <= 126) {
				print_pyolog_me += plog_me[j] ;
			} else {
				print_pyolog_me += String.format("(x%02x)", (int) plog_me[j]);
			}
		}
		
		log(print_pyolog_me);
		log("Plog done");
	}

	public void log(Object o) {
		verboseDEBUG(o.toString());
	}
	
	/**
	 * Wraps the text in the red escape sequence and a reset when colour is on.
	 */
	protected void loge(Object o) {
		if(color_on) {
			verboseERROR("\u001b[31m" + o.toString() + '\u001b' + "[0m");
			return ;
		}
		verboseERROR(o.toString());
	}

	private void fillReturnObject(	final Map<String, Object> qresult ,
						  final String[] found,
						  JSONArray old_rets) {}

/**
 * Parses "NAME[value]NAME[value" pairs into cur_ret, renaming TAM_BOB to "bobina", stripping NUL
 * characters, and using "" when a name has no value.
 */
private void fillReturnObject(
	final Map<String, Object> 	qresult ,
	JSONObject 		cur_ret
	){
	final Map<String, String> renames = new HashMap<String, String>( );
	renames.put( "TAM_BOB", "bobina");
	
	final JSONObject log = new JSONObject();
	
	final String toJSONed = (String) qresult.get("result_parsed_data");
	
	String val_name_cleared;
	for(String val : toJSONed.split("\\]")) {
		String[] ret = val.split("\\[");
		
		val_name_cleared = (renames.containsKey(ret[0]) ? renames.get(ret[0]) : ret[0]);
		String cleared_res = nonNULLChars(ret.length > 1 ? ret[1] : "");
		cur_ret.put(
				val_name_cleared, 
				cleared_res
				);
		log.put(val_name_cleared, cleared_res);
	}
	
	log("Info: " + log);
	}

	/**
	 * Frames pre-split parts with wrapLoadHeader and the current session key; used for commands
	 * carrying a template payload.
	 */
	private char[] buildCommand(char[] command, char[] cmd, char[] index) {
		plog(index, "Index");
		plog(cmd, "Exec");
		plog(command, "Command");
		return MessageManager.wrapLoadHeader(index, cmd, command, aes);
	}
	
	// format -> idx(2) cmd(2, exec) header(*, also with data)
	private char[] buildCommand(String command) {
		
		plog(command);
		// MessagePack splits the command text into index, command and data, which loadHeader then
		// frames with the session key.
		MessagePack bm = new MessagePack("", "", "", "");
		bm.constructMessage(command.toCharArray());
		log("Idx: " + bm.getIdx() + ", Cmd:" + bm.getCmd());
		return MessageManager.loadHeader(bm.getIdx().toCharArray(), bm.getCmd().toCharArray(), bm.getData().toCharArray(), aes);
	}
	
	/**
	 * get_bytes makes queryHexa also return the raw reply bytes under "byte_bio".
	 */
	private void query(String command, boolean get_bytes) throws Exception {
		char[] command_mgmt = buildCommand(command);
		// Inserting at 0 keeps the newest reply first, which every caller relies on when reading
		// all_results.get(0).
		all_results.add(0, queryHexa(command_mgmt, true, get_bytes));
	}
	
	private void query(String command) throws Exception {
		char[] command_mgmt = buildCommand(command);
		all_results.add(0, queryHexa(command_mgmt, true, false));
	}
	
	/**
	 * The payload is appended to the command text before framing, so the device receives both in
	 * one data field.
	 */
	private void query(char[] data, char[] cmd, char[] index, char[] bio_bytes) throws Exception {
		log("In this turn, query with byte template");
		char[] _data = joinArrays(data, bio_bytes);
		char[] command_mgmt = buildCommand(_data, cmd, index);
		all_results.add(0, queryHexa(command_mgmt, true, false));
	}
	
	/**
	 * Used only during login, before a session key exists, so replies are decoded with an empty
	 * key.
	 */
	private Map<String, Object> queryHexa(char[] crypted) throws Exception {
		return queryHexa(crypted, false, false);
	}

	/*
	 * success - true unless the error code differs from 000,
	 * error, result_length, result_pure_data_length,
	 * result_parsed_data, result_pure_data, summary
	 * and byte_bio when bytes were asked for
	 * 
	 * */
	private Map<String, Object> queryHexa(char[] crypted, boolean using_aes, boolean get_bytes) throws Exception {
		
		// Stays null unless get_bytes is set.
		byte[] bio_bytes = null;
		
		// A failed send throws, so callers' catch blocks disconnect.
		boolean successSend = conn.sendData(crypted);
		MessagePack mp = null ;
		
		if(!successSend) {
			throw new HaltNow("Data could not be sent");
			
		}
		
		int count = 0 ;
		int chunks = 0 ;
		char[] temp_response = new char[0];
		
		while (true) {
			
			// count counts polls since the last chunk, so a slow but steady reply keeps the loop
			// alive.
			if(count++ >= CONNECTION_THRESHOLDERS[1]) {
				log("Enough");
				break;
			}
			
			if(color_on) {
				System.out.printf("\rIteration: %d/%d", count, CONNECTION_THRESHOLDERS[1]);
			}
		    
		    if (conn.availableData() > 0) {
		    	
		    	log("Incoming chunk arrived");
		    	// Any arrival restarts the idle count.
		    	count = 0;
		    	chunks++;
		    	
		    	// Chunks are appended and the whole buffer is decoded again each time, so a reply
		    	// split over several reads is handled once complete.
		    	char[] temp_chunk = conn.receiveData(conn.availableData());
		    	
		    	if (temp_chunk != null) {
		    		
		    		temp_response = joinArrays(temp_response, temp_chunk);
		    		
		    		// Byte mode decodes with the session key and returns both the MessagePack and
		    		// the raw bytes.
		    		if(!get_bytes) {
		    			mp = tackleResult(temp_response, using_aes);
		    		} else {		    			
		    			// Byte mode decodes with the session key and returns both the MessagePack
		    			// and the raw bytes.
		    			Map<String, Object> bytes_got  = tackleResult(temp_response);

		    			mp = 		(MessagePack) 	bytes_got.get("default");
		    			bio_bytes = (byte[]) 	bytes_got.get("bytes");
		    		}
		    		// a non empty error code means the whole message was unpacked
		    		if (mp.getErro() != null && mp.getErro().length() != 0) {
		    			
		    			log("Msg unpackability: " + mp.getErro());
		    			break;
		    		}
				}
		    }
	
		    try {
		        // The sleep also runs after a chunk arrives, so every poll takes at least 50 ms.
		        Thread.sleep(CONNECTION_THRESHOLDERS[0]);
		    } catch(Exception e) {
		        loge("Thread exception, " + e.getMessage());
		    }
		}
		
		// Silence for the whole idle window throws instead of returning an empty result.
		if (temp_response == null || temp_response.length == 0) {
			throw new HaltNow("Response did not arrive");
		}
		
		String parsed_result 	= (nonNULLChars(mp.getData())) ;
		// Only the log text is cut to 500 characters; result_parsed_data keeps the full reply.
		String to_log = parsed_result.length() > 500 ? parsed_result.substring(0,500) + "(...)"	: parsed_result;
		
		String log_format 		= "result:("  				+ to_log 										+ "), ";
		log_format 							+= "result_length:(" 		+ mp.getData().length() 						+ "), ";
		log_format 							+= "result_pure_data_length:(" 	+ temp_response.length 				+ "), ";
		log_format 							+= "errors: ("  			+ nonNULLChars(mp.getErro())	 				+ "), ";
		log_format 							+= "error 000 means success true, no errors";
		
		Map<String, Object> r = new HashMap<String, Object>(); 
		
		// success starts true and is flipped below when the error code is not OK_CODE.
		r.put("success"					,  true);
		r.put("error"					,  nonNULLChars(mp.getErro()));
		r.put("result_length"			,  parsed_result.length());
		r.put("result_pure_data_length"	,  temp_response.length);
		r.put("result_parsed_data"		,  parsed_result);
		r.put("result_pure_data"		,  new String(temp_response));
		r.put("summary"					,  log_format);

		log("RESULT, plog is being used to display fresh decoded result now:", "blue");
		plog(log_format);
		
		if(bio_bytes != null) {
			log(join(" ", BYTE_RESPONSE));
			plog(bio_bytes);
			r.put("byte_bio", bio_bytes);
		}
		
		
		
		// An empty error code also differs from "000", so a reply cut off by the idle limit
		// reports failure.
		if(!((String)r.get("error")).equals(OK_CODE)) {
			r.put("success", false);
		}
		
		log("SUCCESS: "				+  r.get("success"));
		log("SUCCESS equals " + OK_CODE + ", " + ((String)r.get("error")).equals(OK_CODE));
			

		return r;
	}
	private Map<String, Object> tackleResult(final char[] temp_response) {
		
		return MessageManager.loadObjectBytes(temp_response, aes);
	}
	
	/**
	 * With using_aes false the empty key is passed, which is how login replies are decoded.
	 */
	private MessagePack tackleResult(final char[] temp_response, boolean using_aes) {
		
		MessagePack bm = new MessagePack("", "", "", "");
		
		if(!using_aes) {
			return bm = MessageManager.loadObject(temp_response, "");
		}
		
		return bm = MessageManager.loadObject(temp_response, aes);
	}

	
	/**
	 * Folds the arrays left to right through the two-array overload, copying the growing result
	 * each time; no arguments give an empty array.
	 */
	public static char[] joinArrays(char[]... arrs) {
		 
		char[] ret 			= new char[0];
		
		for(short i = 0 ; i < arrs.length ; i++) {
			ret 				= joinArrays(ret , arrs[i]);
		}
		
		return ret ;
	}
	
	/**
	 * Copies a then b into a new array; neither input is changed.
	 */
	public static char[] joinArrays(char[] a, char[] b) {
		
		char[] result 		= new char[a.length + b.length]; 

		for (int i = 0; i < a.length; i++) {
			result[i] = a[i];
		}
		
		for (int i = 0; i < b.length; i++) {
			result[i + a.length] = b[i];
		}
		
		return result;
	}
	
	public static <T> T[] joinArrays(T[] a, T[] b) {
		
		@SuppressWarnings("unchecked")
		T[] result = (T[])new Object[a.length + b.length]; 

		for (int i = 0; i < a.length; i++) {
			result[i] = a[i];
		}
		
		for (int i = 0; i < b.length; i++) {
			result[i + a.length] = b[i];
		}
		
		return result;
	}
	
	/**
	 * Strips NUL characters, which the decoded replies can carry as padding.
	 */
	private String nonNULLChars(String str) {
		return str.replace("\0", "");
	}

	
	
	
	/**
	 * Opens TCP, reads the device's RSA modulus and exponent, creates a fresh AES key and logs in
	 * by sending user, password and key encrypted with RSA; returns the login reply or a map with
	 * success false.
	 */
	private Map<String, Object> connect() throws Exception {
		
		log("Connecting to "+ config.get("ip") + ", on port: " + config.get("porta") );
		
		// Host and port come from config; a missing or non-numeric port throws and the caller's
		// catch handles it.
		boolean conn_success = conn.connect(config.get("ip").toString(), Integer.parseInt(config.get("porta").toString()), 2000);
			
		log("(" + config.get("ip").toString() + ")Connected: " + conn_success, "green");
			
		if (!conn_success) {
			
			log("Could not connect");
			return falsePack();
		}

		// Marked connected before the handshake so that initialStep's disconnect closes the socket
		// if the handshake fails.
		is_connected		= true;
		// "RA" goes out with an empty key because no session key exists yet.
		Map<String, Object> a 	= queryHexa(MessageManager.loadHeader(new char[]{'0', '1'}, new char[]{'R', 'A'}, new char[]{'0', '0'}, ""));
		String 	mod_exp 		= (String) a.get("result_parsed_data");
		
		// An empty reply means the handshake can't continue.
		if(mod_exp.length() == 0) {
			log("Some occasional connection issue happened, there is no need to worry");
			return falsePack();
		}
		
		// The reply is "modulus]exponent"; both parts are required.
		String[] mod_expar		= String.valueOf(mod_exp).split("\\]");

		// Each login makes a new key, so a reconnect invalidates frames built for the previous
		// session.
		aes						= Auth.generateAESKey();
		// The login text has the form "1]user]pass]key"; only a masked version is logged.
		final String raw 		= "1]" + config.get("user") + "]" + config.get("pass") + "]" + aes;

		log("Login string: 1]" + config.get("user") + "]****]****");
		log("Mod and exponent: " + mod_expar[0] + ", " + mod_expar[1]);
		
		// RSA encryption with the device's own key means only the device can read the credentials
		// and the new AES key.
		String encoded = Auth.encodeRSA(mod_expar[0], mod_expar[1], raw);
		
		log("Encoded: " + encoded);
		
		// The "EA" reply is still decoded with an empty key, through the short queryHexa overload.
		a = queryHexa(MessageManager.loadHeader(new char[]{'0', '1'}, new char[]{'E', 'A'}, encoded.toCharArray(), ""));
		
		// Only a successful login enables query_ready, which isOk needs.
		if((Boolean) a.get("success")) {
			query_ready 		= true ;
			log("Connected and authenticated", "green");
		} else {
			return falsePack();
		}
		
		return a;
	}
	
	/**
	 * True only after both the TCP link and the login have succeeded since the last disconnect.
	 */
	public boolean isOk(){
		return is_connected && query_ready;
	}

	private boolean getReady() throws Exception {
		return getReady("<nothing in specific>");
	}
	
	/**
	 * Must precede every command sequence: it clears old replies so index 0 always belongs to the
	 * current command, and it makes sure a session exists.
	 */
	private boolean getReady(String cmd) throws Exception {
		log(cmd + "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", "blue");
		all_results.clear();
		return initialStep() ;
	}
	
	private boolean initialStep() throws Exception {
		// The pause applies once: the flag is cleared before sleeping.
		if(breath) {
			log("Breathing now ...");
			breath = false ;
			Thread.sleep(BREATH);
		}
		
		// Not logged in, possibly after a conditional disconnect, so the full connect and login
		// runs again.
		if(!isOk()) {
			
			Map<String, Object> _response = connect();		

			if (!(Boolean) _response.get("success")) {
				disconnect();
				return false;
			}
			
			// The login reply is kept at index 0 until the first query pushes its own.
			all_results.add(0, _response);
		} else {
			
			log("Its already connected");
		}
		return true;
	}

	/**
	 * Copies every entry of is_false and then forces success to false.
	 */
	public Map<String, Object> falsePack(Map<String, Object> is_false) {
		Map<String, Object> r = new HashMap<String, Object>();
		
		for (String key : is_false.keySet()) {
			r.put(key, is_false.get(key));
		}
		
		r.put("success", false);
		
		return r ;
	}

	/**
	 * A new map holding only success set to false.
	 */
	public Map<String, Object> falsePack() {
		return new HashMap<String, Object>() {
			private static final long serialVersionUID = 1L;

			{
			
			put("success", false);
		}};
	}

	/**
	 * Does nothing when already disconnected, so repeated calls from catch blocks and
	 * getEndIterDelay are harmless.
	 */
	public void disconnect() {
		
		if(!is_connected) {
			log("Already disconnected");
			return ;
		}
		
		log("Disconnecting, round ended");
		
		conn.disconnect();
		
		// Clearing both flags makes the next getReady connect and log in again.
		is_connected 		= false;
		query_ready			= false;

	}
	
	/**
	 * Reads the flag set in the constructor; without it the session stays open and the next
	 * getReady reuses it.
	 */
	private void conditionalDisconnection() {
		
		if(force_disconnection) {
			disconnect();
		} else {
			log("Continuing without disconnection, round ended");
		}
		
	}

	public void hexaBinToHexString(String filepath) {

		 try {
	            Files.readAllBytes(Paths.get(filepath));
	        } catch (Exception e) {
	            log("Erro reading file: " + e.getMessage());
	        } 
	}
}
