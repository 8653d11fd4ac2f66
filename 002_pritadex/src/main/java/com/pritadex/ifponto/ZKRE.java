/*
 * Talks to a time-clock device over a TCP socket using a binary request/reply protocol: it reads
 * and sets the clock, fetches the attendance log and writes card users. Every exchange goes
 * through sendRecv. It frames a payload with an 8-byte header (start bytes, command, little-endian
 * length, two session bytes, sequence), appends a CRC and an end byte, writes the packet and reads
 * one reply through recv. The socket, streams, session bytes and sequence counter are shared
 * instance state, so calls must run in order: connect, enable to get the session, commands, then
 * disable and disconnect. getTime, setTime, getInfo and getEvents each run that whole cycle
 * themselves, while updateUser and deleteUser rely on openContext having opened the connection and
 * on closeContext closing it.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ZKRE extends DeviceExtended<Object>
{
  /**
   * Indexed by the low bit of the running CRC in checksum, giving the value XORed in after each
   * one-bit shift.
   */
  public static final int []  crcTbl
     = { 0x0000, 0xA001 };

  /**
   * Type codes for buildSendUserData: DELETE_USER sets the end time to now, and UPDATE_USER skips
   * inactive cards.
   */
  public static final int  UPDATE_USER =  100;
  public static final int  DELETE_USER =  101;

  public static final byte START_BLOCK_1 = (byte)   0xAA;
  public static final byte START_BLOCK_2 = (byte)   0x01;

  public static final byte CMD_LOG_REQUEST =        (byte)   0x08;
  public static final byte CMD_RESPONSE    =        (byte)   0xC8;

  public static final byte CMD_INIT        =        (byte)   0x76;
  public static final byte CMD_FINALIZE    =        (byte)   0x02;

  public static final byte CMD_SET_INFO    =        (byte)   0x03;
  public static final byte CMD_GET_INFO    =        (byte)   0x04;
  public static final byte CMD_GET_EVENTS  =        (byte)   0x08;
  public static final byte CMD_SEND_USER   =        (byte)   0x07;

  public static final byte CMD_REFRESH     =        (byte)   0x19;

  /**
   * Column count sent in the event request; getEvents also parses exactly this many
   * length-prefixed columns per record.
   */
  public static final byte SIZE_EVENTS_COLUMNS =    (byte)   0x07;

  /**
   * Column ids listed in the event request, in the order getEvents reads them back; the name table
   * there relies on this order.
   */
  public static final byte COLUMN_EVENTS_CARD_NO   =         (byte)   0x01;
  public static final byte COLUMN_EVENTS_PIN       =         (byte)   0x02;
  public static final byte COLUMN_EVENTS_VERIFIED  =         (byte)   0x03;
  public static final byte COLUMN_EVENTS_DOOR_ID   =         (byte)   0x04;
  public static final byte COLUMN_EVENTS_EVENT_TYPE=         (byte)   0x05;
  public static final byte COLUMN_EVENTS_IN_OUT_STATE=       (byte)   0x06;
  public static final byte COLUMN_EVENTS_TIME_SECOND =       (byte)   0x07;



  /**
   * Column count and ids written into each user payload's header, in the order the values follow.
   */
  public static final byte SIZE_COLUMNS_USERS =               (byte)   0x07;

  public static final byte COLUMN_USERS_CARD_NO           = (byte)  0x01;
  public static final byte COLUMN_USERS_PIN               = (byte)  0x02;
  public static final byte COLUMN_USERS_PASSWORD          = (byte)  0x03;
  public static final byte COLUMN_USERS_GROUP             = (byte)  0x04;
  public static final byte COLUMN_USERS_START_TIME        = (byte)  0x05;
  public static final byte COLUMN_USERS_END_TIME          = (byte)  0x06;
  public static final byte COLUMN_USERS_SUPER_AUTHORIZE   = (byte)  0x07;

  /**
   * Byte counts written as length prefixes before each 4-byte little-endian value in a user
   * payload.
   */
  public static final byte  CARD_LEN   = (byte) 4;
  public static final byte  PIN_LEN   = (byte) 4;
  public static final byte  START_TIME_LEN   = (byte) 4;
  public static final byte  END_TIME_LEN   = (byte) 4;

  public static final byte   END_BYTE  = (byte) 0x55;

  /**
   * Offsets into the 8-byte header: the length sits in bytes 3 (low) and 4 (high), and the session
   * in bytes 5 and 6.
   */
  public static final int HEADER_START_1 =    0;
  public static final int HEADER_START_2 =    1;
  public static final int HEADER_CMD =        2;
  public static final int HEADER_LLEN =       3;
  public static final int HEADER_HLEN =       4;
  public static final int HEADER_LSESS =      5;
  public static final int HEADER_HSESS =      6;
  public static final int HEADER_SEQ =        7;
  public static final int HEADER_LEN =        8;

  /**
   * The CRC takes two bytes and is followed by one END_BYTE, so every packet ends with three
   * trailer bytes.
   */
  public static final int CHECKSUM_LEN =  2;

  /**
   * getEvents starts parsing the reply at index DATA_INIT_EVENTS - 1 = 18, ten bytes past the
   * header.
   */
  public static final int DATA_INIT_EVENTS = 19;

  // CRC-16 over the packet body, stored low byte first just before the end byte
  public static void checksum(byte [] pack)
  { int crc = 0;
    if (pack == null)
      return;

    // Covers pack[1] through pack[length - 4], which leaves out the first start byte and the three
    // trailer bytes; for a 12-byte packet with one data byte that is indices 1 to 8.
    for (int i = 1, sz = pack.length - 4; sz > 0; sz--, i++)
    { crc ^= Byte.toUnsignedInt(pack[i]);

      // Each of the 8 shifts XORs in crcTbl[1] only when the bit shifted out was 1.
      for (int j = 0; j < 8; j++)
        crc = (crc >> 1) ^ crcTbl[crc & 1];
    }

    // The high byte goes to length-2 and the low byte to length-3. The caller must leave these
    // three slots free, as sendRecv does by sizing the packet with CHECKSUM_LEN + 1.
    pack [pack.length - CHECKSUM_LEN] = (byte) (crc >> 8);
    pack [pack.length - CHECKSUM_LEN - 1] = (byte) (crc  & 0x00FF);
    pack [pack.length - 1] = END_BYTE;
  }

  public ZKRE(JSONObject c)
  { super(c);
  }

  /**
   * Reads the little-endian payload length from header bytes 3 and 4, so 0x14 and 0x00 give 20.
   * Returns 0 for null or for a packet shorter than the header, which callers treat as no data.
   */
  public int getDataLength(byte [] pack)
  {
    if (pack == null || pack.length < HEADER_LEN)
      return 0;

    int dataLen = Byte.toUnsignedInt(pack[HEADER_LLEN])
                + (Byte.toUnsignedInt(pack[HEADER_HLEN]) << 8);

    return dataLen;
  }

  /**
   * Socket streams set by connect and closed by disconnect. recv and sendRecv use them without
   * checking, so connect must succeed first.
   */
  protected BufferedInputStream   is  =   null;
  protected BufferedOutputStream  os  =   null;

  /**
   * Reads one reply: the fixed header first, then exactly as many bytes as its length field
   * announces, returned together with the header in one array. A zero length yields null, which
   * sendRecv passes on as a failed exchange.
   */
  public byte [] recv() throws IOException
  { byte [] header = new byte [HEADER_LEN];
    int dataLen    = 0;

    is.readNBytes(header, 0, HEADER_LEN);
    dataLen = getDataLength(header);
    if (dataLen < 1)
      return null;

    byte [] resp = new byte [HEADER_LEN + dataLen];

    for (int i = 0; i < HEADER_LEN; i++)
      resp[i] = header[i];
    is.readNBytes(resp, HEADER_LEN, dataLen);
    return resp;
  }

  /**
   * Session bytes are copied into every request header; enable fills them from the init reply, and
   * disable and disconnect zero them. The sequence byte is the low 8 bits of this counter, so it
   * wraps after 255.
   */
  protected byte [] session = { 0, 0 };
  protected int sequence = 1;

  public byte [] sendRecv(byte cmd, byte [] data)
  {
    byte []  header = new byte [HEADER_LEN];
    // The length field counts the data plus the three trailer bytes but not the header: a 1-byte
    // payload gives a 12-byte packet and a length field of 4.
    int packLen    = HEADER_LEN + data.length + CHECKSUM_LEN + 1;
    byte []  pack   = new byte [packLen];
    int dataLen    = data.length + CHECKSUM_LEN + 1;
    byte [] resp = null;

    header[HEADER_START_1] =        START_BLOCK_1;
    header[HEADER_START_2] =        START_BLOCK_2;
    header[HEADER_CMD]     =        cmd;
    header[HEADER_LLEN]    =        (byte)(0xFF & dataLen);
    header[HEADER_HLEN]    =        (byte)(0xFF & (dataLen >> 8));
    header[HEADER_LSESS]   =        session[0];
    header[HEADER_HSESS]   =        session[1];
    header[HEADER_SEQ]     =        (byte)  (sequence & 0xFF);
    // Incremented for every request, whether or not the exchange succeeds.
    sequence++;

    int i;
    for (i = 0; i < HEADER_LEN; i++)
      pack[i] = header[i];
    for (int j = 0; j < data.length; j++, i++)
      pack[i] = data[j];

    // Must run after header and data are copied, since the CRC is computed over them and written
    // into the trailer slots.
    ZKRE.checksum (pack);

    try {
      // The flush is needed before reading; otherwise the buffered request may never leave while
      // recv blocks waiting for the reply.
      os.write(pack);
      os.flush();
      resp = recv();
    }
    catch (IOException ioe)
    { verboseERROR("Falha comunicacao: " + ioe.getMessage());
      return null;
    }

    return resp;
  }

  protected Socket sock;

  /**
   * Opens a fresh socket to the ip and port fields (port is held as text and parsed here) and
   * wraps its streams. Returns 0 on success and -1 if the socket cannot be opened.
   */
  public int connect()
  { try
    {
     sock = new Socket(ip, Integer.parseInt(port));
     is = new BufferedInputStream(sock.getInputStream());
     os = new BufferedOutputStream(sock.getOutputStream());
    }
    catch (IOException ioe)
    { verboseERROR("Falha ao tentar conectar " + ip + ":" + port
                + " - " + ioe.getMessage());
      return -1;
    }
    return 0;
  }

  /**
   * Closes streams and socket, clears the session and sets the sequence counter to 0. Returns -1
   * when there is no socket and -2 if closing fails.
   */
  public int disconnect()
  { if (sock == null)
     return -1;
    try {
      os.close();
      is.close();
      sock.close();
      sock = null;
      session[0] = 0x00;
      session[1] = 0x00;
      sequence = 0;

      return 0;
    } catch (IOException e) {
      verboseERROR("Falha comunicacao " + e.getMessage());
      return -2;
    }
  }

  /**
   * Sends CMD_INIT and keeps the session bytes from the reply header, which later requests carry.
   * Returns -1 without a connected socket and -2 when no reply arrives.
   */
  public int enable()
  { if (sock == null || !sock.isConnected())
      return -1;
    byte [] resp = sendRecv(CMD_INIT, new byte[] { 0x00 });
    if (resp == null)
    { verboseERROR("Falha de comunicação");
      return -2;
    }
    session[0] =  resp[HEADER_LSESS];
    session[1] =  resp[HEADER_HSESS];
    return 0;
  }

  /**
   * Sends CMD_FINALIZE without checking the reply and zeroes the session in any case.
   */
  public int disable()
  { if (sock == null || !sock.isConnected())
      return -1;

    sendRecv(CMD_FINALIZE, new byte[] { 0x00 });

    session[0] = 0x00;
    session[1] = 0x00;
    return 0;
  }

  /**
   * Reads the clock through getInfo, which opens and closes its own connection. Returns null when
   * the reply had no DateTime entry; otherwise the value is parsed as a decimal int before
   * decoding.
   */
  @Override
  public Date getTime()
  { JSONObject jconf = new JSONObject();

    getInfo(jconf);
    if (!jconf.containsKey("DateTime"))
      return null;
    int zkt = (Integer.parseInt(jconf.get("DateTime").toString()));
    return ZK.decodeZKTime(zkt);
  }

  /**
   * Sets the device clock to this machine's current time shifted by diff hours, sent as the text
   * "DateTime=<n>" after a leading zero byte. Returns true when any reply arrives, and the
   * connection is closed afterwards either way.
   */
  @Override
  public boolean setTime(int diff)
  { int r = connect();
    if (r == 0)
      r = enable();
    if (r != 0)
    { verboseERROR("Falha ao tentar conectar " + ip + ":" + port);
      return false;
    }

    Calendar dt = Calendar.getInstance();
    dt.add(Calendar.HOUR_OF_DAY, diff);
    int zkt = ZK.encodeZKTime(dt);

    String content = "DateTime=" + zkt;

    byte [] bcontent = content.getBytes();
    byte [] data = new byte [bcontent.length + 1];
    int k = 0;

    data [k++] = 0x00;
    for (byte b : bcontent)
      data[k++] = b;

    byte [] resp = sendRecv(CMD_SET_INFO, data);

    disable();
    disconnect();

    return resp != null;
  }

  /**
   * Requests several named settings as one comma-separated list and merges the key=value pairs of
   * the reply into jinfo. On a connection failure or a short reply, jinfo is left unchanged.
   */
  @Override
  public void getInfo(JSONObject jinfo)
  { String [] fields = new String [] { "DateTime", "~Platform", "~SerialNumber",
                                       "~DeviceName", "MAC", "FirmVer" };
    int r = connect();
    if (r == 0)
      r = enable();
    if (r != 0)
    { verboseERROR("Falha ao tentar conectar " + ip + ":" + port);
      return;
    }
    // Builds "DateTime,~Platform,..." by joining the names with commas.
    int i = 0;
    String content = fields[i++];
    for (; i < fields.length; i++)
    { content = content + "," + fields[i];
    }

    byte [] bcontent = content.getBytes();

    byte [] data = new byte [bcontent.length + 1];

    int k = 0;
    // A leading zero byte comes before the text in this request, as in setTime.
    data [k++] = 0x00;
    for (byte b : bcontent)
      data[k++] = b;

    byte [] resp = sendRecv(CMD_GET_INFO, data);
    int dataLen = getDataLength(resp);
    // Rejects replies counting fewer than 4 bytes, since the text length below is dataLen - 4.
    // Also rejects replies shorter than their own length field.
    if (resp == null || dataLen < 4 || resp.length < HEADER_LEN + dataLen)
    { disable();
      disconnect();
      return;
    }
    // Skips the first payload byte and drops four counted bytes in all, which removes the trailer:
    // with dataLen 20 the text is 16 bytes starting at index 9.
    String info = new String(resp, HEADER_LEN + 1, (dataLen - 4));

    String [] pars = info.split(",");
    for (String par : pars)
    { String [] kv = par.split("=");
      // Pairs without '=' are ignored; for "a=b=c" only "b", the text between the first and second
      // '=', is stored under "a".
      if (kv.length < 2)
        continue;
      jinfo.put(kv[0], kv[1]);
    }

    disable();
    disconnect();
  }

  @Override
  public JSONArray getUsers()
  {
    return null;
  }

  /**
   * Downloads the log as records of length-prefixed columns and appends one JSON object to offs
   * for each record with a nonzero card. It then sends CMD_REFRESH and closes the connection.
   * Returns -1 or -2 on connect or enable failure, and -3 when the log request gets no reply.
   * Otherwise returns 0 when offs is still empty, or getNsr() plus the size of offs.
   */
  @Override
  public int getEvents(JSONArray offs)
  { int r = connect();
    if (r != 0)
      return -1;
    r = enable();
    if (r != 0)
      return -2;
    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The payload lists the wanted columns after their count; that order fixes the order of the
    // columns in each returned record.
    byte [] dataGetEvents =
      new byte[] { (byte) 0x0 ,
                5,
                SIZE_EVENTS_COLUMNS,
                COLUMN_EVENTS_CARD_NO,
                COLUMN_EVENTS_PIN,
                COLUMN_EVENTS_VERIFIED,
                COLUMN_EVENTS_DOOR_ID,
                COLUMN_EVENTS_EVENT_TYPE,
                COLUMN_EVENTS_IN_OUT_STATE,
                COLUMN_EVENTS_TIME_SECOND,
                COLUMN_EVENTS_CARD_NO,
                1,
                0x00
              };
    byte [] resp = sendRecv(CMD_GET_EVENTS, dataGetEvents);
    if (resp == null)
    { disable();
      disconnect();
      return -3;
    }
    int i = DATA_INIT_EVENTS - 1;
    // Names by column position: card, PIN, verified, door, event type, in/out state, time. Null
    // entries and "codigo" are parsed but not stored.
    String [] name = { "cracha", "codigo", null, null, "auth", null, "datahora" };
    // Each record is a sequence of columns, each prefixed by its byte count
    records:
    while (i < (resp.length - SIZE_EVENTS_COLUMNS))
    { JSONObject reg = new JSONObject();
      for (int j = 0; j < SIZE_EVENTS_COLUMNS; j++)
      { if (i >= resp.length)
          break records;
        // The length byte is signed. A negative count, or one running past the reply, ends all
        // parsing and the partial record is dropped.
        int qtdBytes = resp[i++];
        if (qtdBytes < 0 || qtdBytes > resp.length - i)
          break records;
        int val = 0;
        String strVal = "";
        // Little-endian value: bytes 34 12 with a count of 2 give 0x1234 = 4660, and a count of 0
        // gives 0.
        for (int k = 0; k < qtdBytes; k++)
          val += (Byte.toUnsignedInt(resp[i + k]) << (8*k));
        strVal = Integer.toString(val);
        i += qtdBytes;
        if (name[j] == null ||  name[j].equals("codigo"))
          continue;
        if (name[j].equals("auth"))
        { if (  (val >= 0 && val <= 19)
             || (val >= 200 && val <= 253)
             )
              strVal = "L";
          else  strVal = "B";
        }
        else if (name[j].equals("datahora"))
        { int ts = val;
          Date dt = ZK.decodeZKTime(ts);
          strVal = fmt.format(dt);
        }
        reg.put(name[j], strVal);
      }
      // Records whose card column is 0 are skipped.
      if (reg.get("cracha").equals("0"))
        continue;

      offs.add(reg);
    }
    // The refresh reply is not checked.
    byte [] dataRefresh = new byte[] { (byte) 0x0 , 5 };
    resp = sendRecv(CMD_REFRESH, dataRefresh);

    disable();
    disconnect();

    return offs.isEmpty() ? 0 : getNsr() + offs.size();
  }

  /**
   * Builds one CMD_SEND_USER payload for each entry of juser's "nro_cartao" array. Returns null
   * when that key is missing or no entry produced a payload.
   */
  public List<byte[]> buildSendUserData(JSONObject juser, int type)
  { IfaceJSONIter iter =
    new IfaceJSONIter ()
    {
      @Override
      public int perform(JSONObject jcard, Object [] pars, int [] c)
      { if (  type == UPDATE_USER
           && jcard.containsKey("ativo")
           && jcard.get("ativo").toString().equals("0"))
           return 0;
        if (!jcard.containsKey("nro") || (jcard.get("nro") == null))
          return 0;
        List<byte []>  dataList = (List<byte []>) pars[0];
        String card = jcard.get("nro").toString();
        if (card.equals(""))
          return 0;
        // Only the last five characters are kept and parsed as the number, so "0012345678" becomes
        // 45678, which also serves as the PIN.
        if (card.length() > 5)
          card = card.substring(card.length() - 5);
        final byte [] dataHeader = new byte[] { (byte) 0x0 , 1, SIZE_COLUMNS_USERS, COLUMN_USERS_CARD_NO, COLUMN_USERS_PIN, COLUMN_USERS_PASSWORD, COLUMN_USERS_GROUP, COLUMN_USERS_START_TIME, COLUMN_USERS_END_TIME, COLUMN_USERS_SUPER_AUTHORIZE };
        int iCard = Integer.parseInt(card);
        int iPin = iCard;
        int startTime = 0;
        // Updates use a window from 0 to Integer.MAX_VALUE; a delete ends it at the current time.
        int endTime = Integer.MAX_VALUE;
        // Deleting a user expires its access now
        if ( type == DELETE_USER)
        { Date now = new Date();
          endTime = ZK.encodeZKTime(now);
        }

        // 10 header bytes + 7 one-byte slots + four 4-byte values = 33 bytes, which the writes
        // below fill exactly.
        int dataSendUserLen = dataHeader.length
                            + SIZE_COLUMNS_USERS + CARD_LEN + PIN_LEN
                            + START_TIME_LEN + END_TIME_LEN;

        byte []  dataSendUser     = new byte[  dataSendUserLen ];
        int i;
        for (i = 0; i < dataHeader.length; i++)
          dataSendUser [i] = dataHeader[i];
        // Each value is written as a length byte followed by its four bytes, low byte first.
        dataSendUser[i++] = CARD_LEN;
        dataSendUser [i++] = (byte) (iCard & 0xFF);
        dataSendUser [i++] = (byte) (iCard >> 8);
        dataSendUser [i++] = (byte) (iCard >> 16);
        dataSendUser [i++] = (byte) (iCard >> 24);
        dataSendUser [i++] = PIN_LEN;
        dataSendUser[i++] = (byte) (iPin & 0xFF);
        dataSendUser[i++] = (byte) (iPin >> 8);
        dataSendUser[i++] = (byte) (iPin >> 16);
        dataSendUser[i++] = (byte) (iPin >> 24);
        // Two zero bytes sit where the header lists the password and group columns.
        dataSendUser[i++] = 00;
        dataSendUser[i++] = 00;
        dataSendUser[i++] = START_TIME_LEN;
        dataSendUser[i++] = (byte) (startTime & 0xFF);
        dataSendUser[i++] = (byte) (startTime >> 8);
        dataSendUser[i++] = (byte) (startTime >> 16);
        dataSendUser[i++] = (byte) (startTime >> 24);
        dataSendUser[i++] = END_TIME_LEN;
        dataSendUser[i++] = (byte) (endTime & 0xFF);
        dataSendUser[i++] = (byte) (endTime >> 8);
        dataSendUser[i++] = (byte) (endTime >> 16);
        dataSendUser[i++] = (byte) (endTime >> 24);
        // Final zero byte at the super-authorize position of the column list.
        dataSendUser[i++] = (byte) 00;

        dataList.add(dataSendUser);

        // Counts the payloads built; a count of zero makes the method return null.
        c[0]++;
        return 0;

      }
    };

    if (  !juser.containsKey("nro_cartao")
        || (juser.get("nro_cartao") == null)
        )
      return null;
    int [] count = {0};
    JSONArray nros = (JSONArray) juser.get("nro_cartao");
    List<byte []> dataList = new ArrayList<>();
    // Passes dataList and count, which perform reads as pars[0] and increments as c[0].
    Util.jsonIter(nros, iter, new Object [] { dataList }, count);
    if (count[0] < 1)
      return null;
    return dataList;
  }

  /**
   * Opens and enables a connection for a batch of user changes and returns the socket as the
   * context, or null on failure. closeContext ignores its argument and closes the instance's own
   * connection.
   */
  @Override
  public Object openContext()
  { int r = connect();
    if (r != 0)
      return null;
    r = enable();
    if (r != 0)
      return null;
    return sock;
  }

  @Override
  public void closeContext(Object ctx)
  { disable();
    disconnect();
  }

  /**
   * Sends each payload in turn over the connection already open; ctx is not used. A missing card
   * list gives the FALTA_PARAMETRO code, and the first failed send returns ERRO_COMUNICACAO,
   * leaving later cards unsent.
   */
  @Override
  public int updateUser(Object ctx, JSONObject user)
  { List<byte []> listDataSendUser =  buildSendUserData(user, UPDATE_USER);
    if (listDataSendUser == null || listDataSendUser.isEmpty())
      return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;
    for (byte [] dataSendUser : listDataSendUser)
    {
      if (sendRecv(CMD_SEND_USER, dataSendUser) == null)
        return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;
    }
    return 0;
  }

  /**
   * Sends the same command as updateUser, but with the end time set to now, and returns the same
   * codes.
   */
  @Override
  public int deleteUser(Object ctx, JSONObject user)
  { List<byte []> listDataSendUser = buildSendUserData(user, DELETE_USER);
    if (listDataSendUser == null || listDataSendUser.isEmpty())
      return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;
    for (byte [] dataSendUser : listDataSendUser)
    {
      if (sendRecv(CMD_SEND_USER, dataSendUser) == null)
        return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;
    }
    return 0;
  }

  @Override
  public int sendUserBio(Object ctx, JSONObject juser)
  {
    return 0;
  }

  @Override
  public int deleteUserBio(Object ctx, JSONObject user)
  {
    return 0;
  }

  @Override
  public int getUserBio(Object ctx, JSONObject user)
  {
    return 0;
  }

}
