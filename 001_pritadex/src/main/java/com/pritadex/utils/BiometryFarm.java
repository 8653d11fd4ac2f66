package com.pritadex.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Parses biometry given as a hex or base64 string, or takes raw bytes, and gives it back in any of
 * those forms. ready is true only after a successful parse or the byte constructor.
 */
public class BiometryFarm extends Verbosity {
	
	private char [] charBio;
	private byte[] bioBytes;
	private char[] togo;
	private String bioString;
	
	private boolean ready=false;
	
	private final String BASE64="base64";
	private final String HEXSTRING="Hex";
	private String input_type=HEXSTRING;
	
	private Map<String,String> specifications =new HashMap<String, String>();
	
	final private String BIO_OK="The biometry presented is valid, its a %s, its %d bytes long after being byte parsed";
	final private String BIO_ERROR="The biometry presented is NOT valid FROM string, byte found (%02x)";
	final private String BIO_ERROR2="Hex length does not form evens groups";
	
	/**
	 * Handles handling odd formats of biometry
	 * with takes the bare essentials of validating the 
	 * input, and generate an byte base output. 
	 * 
	 * 
	 * @param biometry a string of biometry formated into 
	 * HexStrings or BASE64 String Encondings
	 * @param verbose short value of VERBOSITY_LEVELS
	 * @see VERBOSITY_LEVELS
	 */
	public BiometryFarm(String biometry,short verbose){
		
		setLevel(verbose);
		log("Welcome to the BiometryFarm!");
		
		// Blank input leaves ready false and bioBytes null; a null string throws here. Only this
		// check trims, so checkBio still sees leading or trailing spaces and rejects them.
		if(biometry.trim().length()==0) return;
		
		checkBio(biometry);
		
	}
	
	/**
	 * use this constructor instead if you already have
	 * the biometry's bytes in hand
	 * 
	 * @param bioBytes
	 */
	public BiometryFarm(byte[] bioBytes,short verbose){
		
		setLevel(verbose);
		log(String.format("Welcome to the BiometryFarm! "
				+ "I see you already have the bytes, "
				+ "%d of them", bioBytes.length));
		
		// The caller's array is kept, not copied, and is taken as ready without any check.
		this.bioBytes=bioBytes;
		ready=true;
		
	}
	
	/**
	 * auxed method to detect if given byte exist in the notional
	 * S - M(2) size Hexadecimal Range
	 * @param c
	 * @return
	 */
	private boolean hexRange(int c){
		return 
				(c>=0x30 && c<=0x39) ||    //0~9
				(c>=0x61 && c<=0x66) ||    //a~f
				(c>=0x41 && c<=0x46);      //A~F
	}
	
	
	private void checkBio(String bio) {
					
		byte [] bios2c=bio.getBytes();
		
		for (int i = 0; i < bios2c.length; i++) {
			int inbyte=(bios2c[i]) & 0x00FF;
			
			// Accepts 0x2B ('+') to 0x7A ('z'), which covers hex digits and the base64 alphabet
			// including '/' and '='. Any other byte fails and leaves ready false.
			if(inbyte<=0x2A || inbyte>=0x7B ) //accept only the + to z range
			{				
				StringFormat(BIO_ERROR,inbyte);
				return;
			}
			
			// One non-hex character switches to base64 for good, so input made only of hex digits
			// is always read as hex: "abcd" gives two bytes, never three.
			if(!hexRange(inbyte))
				input_type=BASE64;		
		}
	
		//its a possible hexastring
		//can form even groups
		if(input_type.equals(HEXSTRING)){	
			
			// Odd-length hex is rejected here, not retried as base64.
			if(bios2c.length%2!=0){
				log(BIO_ERROR2);
				return;
			}
			
			input_type=HEXSTRING;
			specifications.put("informal_label", input_type);
			specifications.put("mini_id", "h");
			bioBytes=new byte[bios2c.length/2];
			if(!hexToByte(bios2c,bioBytes)) return;
			
			StringFormat(BIO_OK,input_type,bios2c.length/2);
			
			
		}//its a base 64 string
		else {	
			bioBytes=this.decodeBase64(bio);
			this.bioString=bio;
			StringFormat(BIO_OK,input_type,bioBytes.length);
			specifications.put("informal_label", input_type);
			specifications.put("mini_id", "b64");
		}	
		
		this.bioString=bio;
		ready=true;
							
	}
	
	
	public boolean isReady(){
		return ready;
	}
	
	public String getHexString(){
		
		// Hex input comes back exactly as given, keeping its letter case; otherwise the bytes are
		// written out in lowercase.
		if(input_type.equals(HEXSTRING) && bioString!=null)
			return bioString;
		
		StringBuilder sb=new StringBuilder();
		// Throws if no bytes were ever set, as after blank input.
		log("length of byte array:"+bioBytes.length);
		for (byte b : bioBytes) {	
			sb.append(String.format("%02x", b &0x00FF));
		}
		
		
		log ("getHexString: " + sb);
		return sb.toString();		
		
	}
	
	public String getBase64String(){
		
		// Base64 input is returned as given; in every other case the bytes are encoded fresh.
		if(input_type.equals(BASE64))
			return bioString;
		
		String ret=null;
		try {
			ret=new String(Base64.encodeBase64(bioBytes));
		} catch (Exception e) {
			log("Unexpected base64String");
		}
		
		return ret;
		
	}

	public byte[] getBytes(){
		return bioBytes;
	}
	
	public void setToGo(char [] charcodes){
		togo=charcodes;
	}
	
	public char[] toGo() {
		return togo;
	}
	
	public char[] getChars(){
		
		int cc=0;
		charBio=new char[bioBytes.length];
		for (byte b : bioBytes) 
			charBio[cc++]=(char) (b&0x00FF);
	
		return charBio;
	}

	/**
	 * commons codec base64 decoder
	 * 
	 * @param foo
	 * @return
	 */
	private byte[] decodeBase64(String foo) {
		return Base64.decodeBase64(foo);
	}
	

	
	/**
	 * Builtin Hex to Byte Parser
	 * 
	 * @param bArray
	 * @return
	 */
	private boolean hexToByte(byte[] bArray,byte[] bfull)
	{
		
		try {
			
			for (int i = 0; i < bArray.length; i+=2) {
					char[] bBytes={(char) bArray[i],(char) bArray[i+1]};
					String sHex=new String(bBytes);
					int iHex = Integer.valueOf(sHex,16);
					// Two digits give 0 to 255; the cast wraps values above 127, so "ff" is stored
					// as -1.
					bfull[i/2]=((byte) iHex);
			}
			
			return true;
			
		} catch (Exception e) {
			log("Not a valid Hex String");
		}
		
		return false;
		
	}
			
	
	private void StringFormat(String fmt,Object... objets)
	{
		log(String.format(fmt, objets));
	}
	
	public void log(Object bulletin) {
		
		this.verboseDEBUG(bulletin.toString());
	}
	
}
