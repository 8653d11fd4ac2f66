package com.pritadex.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provide verbose features to extended classes.
 * Includes a socket server to send log to connected clients.
 * 
 * Call verbose* to show and send verbose of this object (classname + id).
 * Call static println to print any string.
 *
 */
public abstract class Verbosity {
	/**
	 * One server per process: once this is set, serverRun returns at once without opening another
	 * port.
	 */
	private static ServerSocket ssock = null;
	/**
	 * Stays null until serverRun runs, and verboseAll treats null as having no listeners. Every
	 * change to it and every pass over it is synchronized on Verbosity.class.
	 */
	public static HashMap<Socket,DataOutputStream> clients = null;
	private static boolean enableFileLog = false;
	private int verbosity = 0;

	private String id = "";
	
	public Verbosity() {
		// The default level 4 prints FATAL (1) through INFO (4). DEBUG (5) is not printed, but it
		// is still sent to socket clients.
		verbosity = 4;
	}

	public Verbosity(int V) {
		verbosity = V;
	}

	/*
	 * Static schemes.
	 */
	protected static void println(String msg) {
		Date date = new Date();
		
		try {
			// This uses the native sink when the library is loaded. Otherwise the
			// UnsatisfiedLinkError falls back to stdout with a timestamp. This method never calls
			// verboseAll, so calling it from inside verboseAll cannot recurse.
			verboseC(msg + '\n');			
		}
		catch (UnsatisfiedLinkError e) {
			System.out.print(date + "|");
			System.out.println(msg);
		}		
	}
	
	
	public static native synchronized void verboseC(String msg);
	
	/*
	 * Class schemes
	 */
	
	/**
	 * Main code of verbose* funcoes.
	 * @param string Mensage.
	 * @param origem Level da mensagem.
	 * @return Tamanho da mensagem formatada.
	 */
	private int verbose_in(String string, int origem) {
		int ret = 0;
		
		String className = this.getClass().getName();
		// For example, "|com.x.Foo|7| hello". The returned length counts this prefix but not the
		// newline added in println.
		string = '|' + className + '|' + id + "| " + string;
		ret = string.length();

		// A lower origin means a higher severity, so origin 0 always prints unless the level is
		// negative. Broadcasting below ignores the level.
		if(verbosity >= origem){
			println(string);
		}

		verboseAll(string);

		return ret;
	}

	public int verbose(String string) {
		return verbose_in(string, 0);
	}

	public int verboseFATAL(String string) {
		return verbose_in(string, 1);
	}

	public int verboseERROR(String string) {
		return verbose_in(string, 2);
	}

	public int verboseWARN(String string) {
		return verbose_in(string, 3);
	}

	public int verboseINFO(String string) {
		return verbose_in(string, 4);
	}

	public int verboseDEBUG(String string) {
		return verbose_in(string, 5);
	}

	/**
	 * Level atual.
	 * @return
	 */
	public int getLevel() {
		return verbosity;
	}

	/**
	 * Seta level de verbosity.
	 * @param level
	 */
	public void setLevel(int level) {
		verbosity = level;
	}

	/**
	 * Seta id da classe
	 * @param vid
	 */
	public void setId(String vid)
	{
		id = vid;
	}

	/**
	 * Messages will go to file. When fails, messages go to stdout. 
	 */
	public static void enableFileOutput(String filepath){
		try {
			File file = new File (filepath); 
			if (!file.exists())
				file.createNewFile();
						
			//Entire Log Stream being re-written to allow for logging to file
			PrintStream ps = new PrintStream(new FileOutputStream(filepath,true));
			// stdout and stderr both append to the file. If opening the file fails, the exception
			// is swallowed and the streams stay as they were.
			System.setOut(ps);
			System.setErr(ps);
			enableFileLog = true;

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Envia a mensagem para os clientes conectados.
	 * Clientes com falha de escrita sao fechados e removidos.
	 * @param buff
	 * @return Numero de clientes percorridos.
	 */
	private static synchronized int verboseAll(String buff) {

		Socket sock;
		DataOutputStream out;
		boolean erro = false;
		Iterator it;
		int j = 0;
		Map.Entry<Socket,DataOutputStream> pair;

		if(clients == null) return 0;


		// Entries are dropped with it.remove(). Calling clients.remove() inside this loop would
		// throw ConcurrentModificationException.
		it = clients.entrySet().iterator();

		while( it.hasNext()){

			pair = (Map.Entry<Socket,DataOutputStream>) it.next();
			sock = pair.getKey();
			out  = pair.getValue();

			try {
				out.writeBytes(buff);
				out.writeBytes("\r\n");
				out.flush();
			} catch (IOException e) {
				erro = true; 
			}

			if(erro){

				try{
					out.close();
					sock.close();
					it.remove();

					println("Client closed. Total: " + clients.size());
				} catch (IOException e) {
				}				

				erro = false;
			}

			// This counts every client visited, including the ones just removed.
			++j;

		}


		return j;
	}


	/**
	 * Roda o servidor especializado em mensagens para o console.
	 * Pode nao ser embutida aqui. Colocar apenas o essencial
	 * tipo: conexoes e enviar comandos. caso contrario estara sendo
	 * um servidor XMLRPC ou SSH, que de qualquer org ja existe.
	 * Alem de que alguns comandos aqui nao irao servir para o 
	 * para o controle, apenas para log.
	 * porem nada te impede de fazer o mesmo!
	 * para enviar mensagens que de algum modo existe um controle
	 * sobre a instancia do tb100 que deseje controlar.
	 * 
	 * 
	 * @param port
	 * @return
	 */
	public static boolean serverRun(int port)
	{
		Socket csock = null;

		boolean ok = true;


		if(ssock != null) return true;


		// The probe binds on all interfaces, while the real server below binds only on loopback
		// with a backlog of 50.
		if(!checkPort(port)) {
			println("(Verbosity) Falha ao tentar abrir porta: " + port);
			return false;
		}


		try {			
			ssock = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
		}

		clients = new HashMap<Socket, DataOutputStream>();

		println("(Verbosity) Server running on port: " + port);

		// This blocks the calling thread until accept throws. Then the server socket is closed.
		while (ok)
		{
			try {	
				csock = ssock.accept();

				synchronized (Verbosity.class) {
					clients.put(csock, new DataOutputStream(csock.getOutputStream()));
				}

				println("Client connected. Total: " + clients.size());


			} 

			catch (IOException e) {
				println("(Verbosity) Falha socket.");
				ok = false;
			}
		}

		try {ssock.close();} catch (IOException e) {}


		return true;
	}


	/**
	 * Verifica porta para SSOCK.
	 * @param port
	 * @return true se porta disponivel
	 */
	public static boolean checkPort(int port){
		ServerSocket tmpSock = null;

		try {
			tmpSock = new ServerSocket(port);
			tmpSock.close();
		} catch (IOException e) {
			println("(Verbosity) Porta indisponivel: " + port);
			return false;
		}

		return true;
	}



}
