/*
 * Command-line tool that cross-checks a JSON array of device users against a semicolon-separated
 * CSV of people and prints the result. main passes its arguments to perform, which reads both
 * files; without a CSV it only prints each user's code, name and template count. With a CSV,
 * process matches each row against the users and removes the user a row matches. It also builds a
 * list of delete and re-add entries, then prints either that list, the unmatched users or the
 * unmatched rows.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ZK_pritaDex
{
  /**
   * Reads a whole file into an array of lines, without line terminators.
   */
  public static String [] getLines(String filename)
  throws IOException
  { File file = new File(filename);
    FileReader fr = new FileReader(file);
    BufferedReader br = new BufferedReader(fr);
    String [] ret = getLines(br);
    fr.close();
    return ret;
  }

  public static String [] getLines(BufferedReader br)
  throws IOException
  {   List<String> lines = new LinkedList<>();
      String line = null;
      while ((line = br.readLine()) != null) {
        lines.add(line);
      }
      String [] arr = new String [ lines.size() ];
      for (int i = 0; i < lines.size(); i++)
        arr[i] = lines.get(i);
      return arr;
  }

  /**
   * Summary mode: prints codigo;nome;template count for every user that has a nome and returns how
   * many were printed; such users must also have a codigo and a templates array.
   */
  public static int process(JSONArray jusers)
  { IfaceJSONIter iter =
    new IfaceJSONIter()
    {
      @Override
      public int perform(JSONObject juser, Object [] pars, int [] c)
      { if (!juser.containsKey("nome"))
          return 0;
        String codigo = juser.get("codigo").toString();
        String nome   = juser.get("nome").toString();
        JSONArray temps = (JSONArray) juser.get("templates");
        int qty_bio = temps.size();
        System.out.println(codigo + ";" + nome + ";" + qty_bio);
        c[0]++;
        return 0;
      }
    };
    int [] c = { 0 };
    Util.jsonIter(jusers, iter, null, c);
    return c[0];
  }

  public static boolean checkCard(String ifponto, String zk)
  { boolean found = false;
    // ifponto holds card numbers separated by " / ", and zk is padded to five digits. "1234"
    // therefore matches a card "0001234" through its ending "01234"; any one matching card gives
    // true.
    String [] cards = ifponto.split(" / ");
    for (String card : cards)
    { while (zk.length() < 5)
        zk = "0" + zk;
      if (card.endsWith(zk))
        found = true;
    }
    return found;
  }

  /**
   * The two-argument form compares only the first word.
   */
  public static boolean checkName(String ifponto_name, String zk_name)
  { return checkName(ifponto_name, zk_name, 1);
  }


  // Names match when the longer starts with the shorter, or when the first qty words agree
  public static boolean checkName(String ifponto_name, String zk_name, int qty)
  { String ifponto = ifponto_name.trim();
    String zk = zk_name.trim();
    String a, b;
    a = ifponto;
    b = zk;
    if (zk.length() > ifponto.length())
    { a = zk;
      b = ifponto;
    }

    String [] as = a.split(" ");
    String [] bs = b.split(" ");
    if (a.startsWith(b))
      return true;
    int i = 0;
    for ( i = 0;
          (i < qty) && (i < as.length) && (i < bs.length);
          i++)
      if (!as[i].equalsIgnoreCase(bs[i]))
        break;

    // i reaches qty only if the first qty words all agreed and both names had that many words;
    // shorter names can match only by prefix.
    if (i >= qty)
      return true;

    return false;
  }

  /**
   * Appends an entry holding the code and tipo "excluir".
   */
  public static void addDelete(JSONArray fixed, String codigo)
  {
    JSONObject del = new JSONObject();
    del.put("codigo", codigo);
    del.put("tipo", "excluir");
    fixed.add(del);
  }

  /**
   * Strips the device fields from juser, sets code, name and card from the CSV row, and appends
   * that same object to fixed, so the object in the source array changes too.
   */
  public static void addUser(JSONObject juser, JSONArray fixed, String codigo, String nome, String card)
  {  for (String k : new String [] { "uid", "disable", "verify",
                                      "starttime", "endtime",
                                      "privilege", "group" } )
     juser.remove(k);
     juser.put("codigo", codigo);
     juser.put("nome", nome);
     juser.put( "cracha", card);
     fixed.add(juser);
  }
  /**
   * Runs one scan of the users for each CSV row. A row needs at least five fields and supplies
   * f[0] as code, f[1] as name and f[3] as its card list.
   */
  public static int process(final String cmd, JSONArray jusers, String [] csv, final String opt)
  { IfaceJSONIter iter =
     new IfaceJSONIter()
    {
      @Override
      public int perform (JSONObject juser, Object [] pars, int [] c)
      { String [] f = (String []) pars[0];
        JSONArray fixed = (JSONArray) pars[1];

        // The user's codigo is the card number compared against the CSV cards.
        String card = juser.get("codigo").toString();
        String nome = juser.get("nome").toString();
        if (card.length() < 3)
          return 0;
        if (nome.length() < 2)
          return 0;
        // D: when card and first three words agree, the user gets a delete entry.
        if (cmd.equals("D"))
        { if (!ZK_pritaDex.checkCard(f[3], card))
            return 0;
          if (!ZK_pritaDex.checkName(f[1], nome, 3))
            return 0;
          System.err.println(f[0] + " | " + f[1] + " | (" + f[3] + ") ; " + card + " | " + nome);
          ZK_pritaDex.addDelete(fixed, card);
          return 1;
        }
        else if (cmd.equals("N"))
        { if (!ZK_pritaDex.checkName(f[1], nome, 3))
            return 0;
          if (ZK_pritaDex.checkCard(f[3], card))
            return 0;
          System.err.println(f[0] + " | " + f[1] + " | (" + f[3] + ") ; " + card + " | " + nome);
          ZK_pritaDex.addDelete(fixed, card);
          ZK_pritaDex.addUser(juser, fixed, f[0], f[1], card);
          return 1;
        }
        else if (cmd.equals("F"))
        { if (!ZK_pritaDex.checkCard(f[3], card))
            return 0;
          if (!ZK_pritaDex.checkName(f[1], nome))
            return 0;
          System.err.println(f[0] + " | " + f[1] + " | (" + f[3] + ") ; " + card + " | " + nome);
          ZK_pritaDex.addDelete(fixed, card);
          ZK_pritaDex.addUser(juser, fixed, f[0], f[1], card);
          return 1;
        }

        return 0;
      }
    };

    int [] i = { 0 };
    int qty_csv_fail = 0;
    String [] csv_fail = new String [ csv.length ];
    JSONArray fixed = new JSONArray();
    for (String ln : csv)
    { String [] fields = ln.split(";");
      if (fields.length < 5)
        continue;
      int indice = Util.jsonIter(jusers, iter, new Object [] { fields, fixed }, i);

      // An index below the size is the matched user, removed so later rows cannot match it again;
      // otherwise the row is recorded as unmatched.
      if (indice < jusers.size())
        jusers.remove(indice);
      else
      { csv_fail [qty_csv_fail] = ln;
        qty_csv_fail++;
      }
    }

    if (opt.equals("RJSON"))
    { System.out.println(jusers);
      return 0;
    }
    else if (opt.equals("RCSV"))
    {
      // csv_fail is filled from index 0 without gaps, so the first null marks its end.
      for (String ln : csv_fail)
      { if (ln == null)
          break;
        System.out.println(ln);
      }
      return 0;
    }
    else if (opt.equals("C"))
    { System.out.println(fixed);
    }

    return 0;
  }

  /**
   * Returns -1 without a JSON name, 1 on a parse error, 2 for a missing file and 3 on other I/O
   * errors. Otherwise returns 0, or in summary mode the printed count.
   */
  public static int perform(String cmd, String jsonname, String csvname, String opt)
  { JSONParser parser = new JSONParser();
    FileReader fr = null;
    JSONArray jusers = null;
    int r = 0;

    // FileNotFoundException is caught before IOException because it is a subclass of it; the
    // reverse order would not compile.
    try
    { if (jsonname == null)
        return -1;
      if (csvname == null)
      { fr = new FileReader(jsonname);
        jusers = (JSONArray) parser.parse(fr);
        fr.close();
        r = process(jusers);
        return r;
      }
      String [] csv = getLines(csvname);
      fr = new     FileReader(jsonname);
    jusers = (JSONArray) parser.parse(fr);
      fr.close();
      process(cmd, jusers, csv, opt);
    }
    catch (ParseException pe)
    { System.err.println(jsonname + " - Erro em " + pe.getPosition());
      return 1;
    }
    catch (FileNotFoundException fnfe)
    { System.err.println(fnfe.getMessage());
      return 2;
    }
    catch (IOException ioe)
    { System.err.println(ioe.getMessage());
      return 3;
    }

    return 0;
  }
  /**
   * Expects CMD, then a CSV file name or "-" for summary mode, then the JSON file name and OPT.
   * Fewer than four arguments prints usage and exits with status 1.
   */
  public static final void main (String [] args)
  {
    if (args.length < 4)
    { System.err.println("\nUso:\n\tshell$ java -classpath pritadex.jar com.pritadex.ifponto.ZK "
                            + "<CMD> <CSV ativos|demitidos> <JSON> <OPT>");
      System.err.println("\nOnde <CMD>:");
      System.err.println("\tD - lista de demitidos");
      System.err.println("\tF - lista de ativos alinhados por cartao e nome");
      System.err.println("\tN - lista de ativos alinhados somente por nome");

      System.err.println("\nOnde <OPT>:");
      System.err.println("\tC - retorna o JSON com os encontrados (convergentes)");
      System.err.println("\tRJSON - retorna o JSON com os que não foram cruzados (restantes)");
      System.err.println("\tRCSV - retorna o csv com os que não foram cruzados (restantes)");

      System.err.println("\n");
      System.exit(1);
    }

    if (args[1].equals("-"))
      perform(args[0], args[2], null, args[3]);
    else
      perform(args[0], args[2], args[1], args[3]);
  }

}
