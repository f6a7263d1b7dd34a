/*
 * Bridges a terminal on a serial port to an HTTP server, reporting progress in a Swing text pane.
 * run opens the port named by setPort and wraps its streams in a reader and a writer. It then
 * registers this object for data-available events, and serialEvent reads one line per event and
 * acts on its prefix: "put" receives a file and uploads it, "setAFU" posts a user id,
 * "authenticate" checks a password, and any other line is echoed. Replies to the terminal are
 * two-character status codes, and after uploads a five-digit length followed by the server's text.
 * The exit flag is false while run or a data event is working, and closePort waits for it to turn
 * true before it closes the streams and the port.
 */
package LannoRa;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.swing.JTextPane;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CommServer implements Runnable, SerialPortEventListener 
{
	/**
	 * Static, so every instance shares it; each run overwrites it with the identifier of its own
	 * port.
	 */
	static CommPortIdentifier portId;
	SerialPort serialPort=null;
	BufferedReader br=null;
	BufferedWriter bw=null;
	String strPort=null;
	String codebase=null;
	String userName=null;
	/**
	 * Keys are four-character retailer user ids; serialEvent only checks whether a key is present.
	 */
	Map<String, String> retailerMap = null;

	/**
	 * Built in the constructor with this object as its Runnable, so starting it executes run;
	 * nothing here starts it.
	 */
	public Thread commThread;
	JTextPane jtp;
	char []chBuff=new char[512];
	/**
	 * Starts true so that closePort does not wait on a server that never ran; run and the
	 * DATA_AVAILABLE branch set it false while they work and true when done.
	 */
	volatile boolean exit=true;
	
	public CommServer(String codebase, String userName, Map<String, String> retMap)
	{
		commThread=new Thread(this);
		this.codebase = codebase;
		this.userName = userName;
		this.retailerMap = retMap;
	}
	
	public void setPort(String strPort)
	{
		this.strPort=strPort;
		
	}
	
	public void setTextPane(JTextPane jtp)
	{
		this.jtp=jtp;
	}
	
	public void run()
	{
		exit=false;
		
		showText("Starting Server....");

		try
		{
			// getPortIdentifier throws NoSuchPortException when no port has the name given to
			// setPort; open waits up to 2000 ms for the port before throwing PortInUseException.
			portId = CommPortIdentifier.getPortIdentifier(strPort);
			serialPort = (SerialPort) portId.open("Comm Server",2000);
			clearScreen();
			showText("port Open sucessfully");
			
		}
		catch (NoSuchPortException e)
		{
			clearScreen();
			showText("No port Exist ");
			exit=true;
			return;
		}
		catch (PortInUseException e)
		{
			clearScreen();
			showText("Port is being used by another application ");
			exit=true;
			return;
		}
		
		try
		{
			// br and bw are the only channels that serialEvent, readComFile and closePort use to
			// talk to the terminal.
			br = new BufferedReader(new InputStreamReader(serialPort.getInputStream()));
			bw= new BufferedWriter(new OutputStreamWriter(serialPort.getOutputStream()));
		}
		catch (IOException e)
		{
			clearScreen();
			showText(" IO Error");
			exit=true;
		}
		try
		{
			// 115200 baud, 8 data bits, 1 stop bit, no parity; the terminal has to use the same
			// settings.
			serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		}
		catch (UnsupportedCommOperationException e)
		{
			showText("UnsupportedCommOperationException occured");
			exit=true;
		}
		try
		{
			// A SerialPort accepts one listener, and a second registration throws
			// TooManyListenersException, which is only printed here.
			serialPort.addEventListener(this);
		}
		catch (TooManyListenersException e)
		{
			e.printStackTrace();
		}
		// Data-available notifications are what call serialEvent; without this the listener gets
		// none.
		serialPort.notifyOnDataAvailable(true);
		clearScreen();
		showText("Terminal connection Established");
		exit=true;
	}
	
	/**
	 * Runs on the serial library's event thread for each port event. Only DATA_AVAILABLE does
	 * work: it reads one line and answers the terminal on bw before returning.
	 */
	public void serialEvent(SerialPortEvent event)
	{
		
		switch (event.getEventType())
		{
			
			case SerialPortEvent.DATA_AVAILABLE:
				exit=false;
				try
				{
					// readLine blocks until a full line has arrived.
					String line=br.readLine();
					// The match ignores case, so "PUT" and "put" both start an upload.
					if(line.regionMatches(true, 0, "put", 0, 3))
					{
						String serverResponse=null;

						// Events stay off while the exchange runs, because readComFile reads
						// further lines from br itself; they are turned back on once the reply has
						// been written.
						serialPort.notifyOnDataAvailable(false);
						// Math.min keeps the substring in range for a bare "put"; for "put
						// 1234abc" the line becomes "1234abc".
						line=line.substring(Math.min(4, line.length())).trim();
						bw.flush();					
						// The user id is the first four characters after the prefix. It must be a
						// key of retailerMap, or the terminal gets "KO"; so does an id shorter than four.
						String userId = line.length()<4 ? null : line.substring(0,4);
						String retUserName = retailerMap.get(userId);
						if(retUserName!=null){
							bw.write("OK",0,2);
							bw.flush();
							// The whole remaining text, id included, is the file name, so
							// "1234abc" is stored and uploaded under that name.
							serverResponse=readComFile(line);
							if(serverResponse!=null){
								// The five zero-padded digits tell the terminal how many
								// characters follow; "00000" means the server gave no response.
								bw.write(intToStringTerminal(serverResponse.length()),0,5);
								bw.flush();
							
							
								bw.write(serverResponse,0,serverResponse.length());
								bw.flush();
							}else{
								bw.write("00000",0,5);
								bw.flush();
							}
						}else{
							clearScreen();
							showText("Selected user does not matched");
							bw.write("KO",0,2);
							bw.flush();
						}
						serialPort.notifyOnDataAvailable(true);
					}
					else if(line.regionMatches(true, 0, "setAFU", 0, 6)){
						String serverResponse=null;

						serialPort.notifyOnDataAvailable(false);
						line=line.substring(6).trim();
						bw.flush();
						String userId = line.length()<4 ? null : line.substring(0,4);
						String retUserName = retailerMap.get(userId);
						if(retUserName!=null){
							bw.write("OK",0,2);
							bw.flush();
							
							// Only the four-character id goes to the server, not the rest of the
							// line.
							serverResponse=sendAFU(userId);
							if(serverResponse!=null){ 
								bw.write(intToStringTerminal(serverResponse.length()),0,5);
								bw.flush();
								
								bw.write(serverResponse,0,serverResponse.length());
								bw.flush();
							}else{
								bw.write("00000",0,5);
								bw.flush();
							}
							clearScreen();
							showText("Completed");
						}else{
							clearScreen();
							showText("Selected user does not matched");
							bw.write("KO",0,2);
							bw.flush();
						}
						serialPort.notifyOnDataAvailable(true);
					}
					else if (line.regionMatches(true, 0, "authenticate", 0, 12))
					{
						serialPort.notifyOnDataAvailable(false);
						bw.flush();					
						
						// "authenticate" is twelve characters, so the password is whatever
						// follows, trimmed.
						if(authenticateUser(line.substring(12).trim())){
							
							bw.write("OK",0,2);
							bw.flush();
						}else{
							clearScreen();
							showText("Invalid Password");
							bw.write("KO",0,2);
							bw.flush();
						}
						serialPort.notifyOnDataAvailable(true);
					} 
					else
					{
						// Lines without a known prefix are added to the pane and acknowledged with
						// "OK".
						showTextln(line);
						bw.flush();					
						bw.write("OK",0,2);
						bw.flush();
					}
				}
				catch (IOException e)
				{
					showText("IOException in serial event: ");
					e.printStackTrace();
				}
				exit=true;
				break;
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				showText("Out Buff Empty\n");
				break;
			case SerialPortEvent.BI:
			case SerialPortEvent.CD:
			case SerialPortEvent.CTS:
			case SerialPortEvent.DSR:
			case SerialPortEvent.FE:
			case SerialPortEvent.OE:
			case SerialPortEvent.PE:
			case SerialPortEvent.RI:
			// Line-status events need no action and fall through to the end of the switch.
			default:
		}
	}
	
	/**
	 * Writes each line the terminal sends to a file in the TEMP directory until a line equals
	 * "EOF" in any case, answering every line with two characters before the next one comes. It
	 * then uploads the file through sendFile and returns the server's text, or null when an
	 * IOException stopped it.
	 */
	public String readComFile(String fileName) 
	{		
		boolean loop = true;
		boolean readFail = false;
		String strb = null;	
		int retryCount = 0;
		String serverResponse=null;
		// fileInDirectory throws for names that resolve outside the TEMP directory, which ends the
		// method with a null result.
		try (FileOutputStream fos = new FileOutputStream(fileInDirectory(System.getenv("TEMP")+"/", fileName))) {
			int countOnce = 1; 
			clearScreen();
			showText("receiving file...");
			while(loop){
				
				while(!br.ready())
				;
				
				strb=br.readLine();
				if(strb.toUpperCase().equals("EOF"))
				{
					loop = false;

				}
				else if(countOnce == 1)
				{
					// first line holds the record count, stored as two big-endian bytes
					int nor = Integer.parseInt(strb);
					byte[] norByte = new byte[2];
					// The record count is split into a high byte and a low byte. For example, 300
					// becomes 0x01, 0x2C; both bytes are written as they are.
					norByte[0] = (byte) ((nor & 0xFF00) >> 8);
					norByte[1] = (byte) (nor & 0x00FF);
					// Only the low 16 bits of the count survive, so the count must fit in 0 to
					// 65535 to be stored whole.
					fos.write(norByte);
					countOnce ++;
				}
				else
				{
					// Empty lines are stored as a newline, while other lines are stored without
					// their line ending, so the lines "ab" and "cd" become "abcd".
					if(strb.length() == 0)
					{
						fos.write("\n".getBytes());
					}
					else 
					{	
						fos.write(strb.getBytes());						
					}
					countOnce++;
				}
				bw.write("0K",0,2);
				bw.flush();
			}					
			fos.close();
			
			
			//----------------------server connection and file uploading----------------			
			if(!readFail){
				// sendFile also deletes the local copy once the upload is over.
				serverResponse=sendFile(System.getenv("TEMP")+"/", fileName);
			}
		} catch (IOException e) {
			showText("IOException inside ReadComFile");
			e.printStackTrace();
		}finally {return serverResponse;}
	}	
	
	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before the
	 * comparison. With directory "/tmp/" and the name "../x", the target resolves to "/x", which
	 * is outside "/tmp", so the method throws. A name such as "." that resolves to the directory
	 * itself is rejected too.
	 */
	private static File fileInDirectory(String directory, String fileName) throws IOException {
		File base = new File(directory).getCanonicalFile();
		File target = new File(directory + fileName).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return target;
	}
	
	/**
	 * Posts a multipart form with userName, fileName and the file's bytes to the upload action
	 * under codebase, and returns the response body or null. BasicResponseHandler throws for a
	 * status of 300 or higher, which lands in the ClientProtocolException branch and leaves the
	 * result null.
	 */
	public String sendFile(String directory, String fileName){
		HttpClient httpclient=null;		
		HttpPost httppost=null;
		ResponseHandler<String> responseHandler = null;
		String responseBody=null;
	
		try {
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(codebase+"com/skilrock/lms/embedded/drawGames/offlineAfterFreezeUpload.action");
			FileBody file = new FileBody(new File(directory+fileName));
			StringBody userN = new StringBody(userName);
			StringBody fileN = new StringBody(fileName);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("userName", userN);
			reqEntity.addPart("fileName",fileN); 
			reqEntity.addPart("file",file);
			
			httppost.setEntity(reqEntity);
			
			responseHandler = new BasicResponseHandler();
			clearScreen();
			showText("uploading file...");
			responseBody = httpclient.execute(httppost, responseHandler);
			System.out.println(responseBody);
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			showText("ClientProtocolException occured : ");
			
		} catch (UnsupportedEncodingException ex){			
			ex.printStackTrace();
			showText("UnsupportedEncodingException occured : ");
			
		} catch (IOException ex){
			ex.printStackTrace();
			showText("IOException");
			
		}finally {
			// The local file is deleted whether the upload worked or not.
			File fileToBeDeleted = new File(directory+fileName);
			fileToBeDeleted.delete();
			// Each call builds its own client and shuts its connection manager down when it is
			// done.
			httpclient.getConnectionManager().shutdown();
			return responseBody;
		}
	}
	
	/**
	 * Posts the configured userName and the terminal's four-character id to the AFU action and
	 * returns the body, or null on any failure.
	 */
	public String sendAFU(String user_id){
		HttpClient httpclient=null;		
		HttpPost httppost=null;
		ResponseHandler<String> responseHandler = null;
		String responseBody=null;
	
		try {
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(codebase+"com/skilrock/lms/embedded/drawGames/setAFUTime.action");
			
			StringBody userN = new StringBody(userName);
			StringBody uid = new StringBody(user_id);
		
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("userName", userN);
			reqEntity.addPart("userId",uid); 
	
	
			
			httppost.setEntity(reqEntity);
			
			responseHandler = new BasicResponseHandler();
			clearScreen();
			showText("Completing...");
			responseBody = httpclient.execute(httppost, responseHandler);
			System.out.println(responseBody);
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			showText("ClientProtocolException occured : ");
			
		} catch (UnsupportedEncodingException ex){			
			ex.printStackTrace();
			showText("UnsupportedEncodingException occured : ");
			
		} catch (IOException ex){
			ex.printStackTrace();
			showText("IOException");
			
		}finally {
			httpclient.getConnectionManager().shutdown();
			return responseBody;
		}
	}
	
	/**
	 * Returns true only when the server's body is "true" in any case; an exception or any other
	 * body gives false.
	 */
	public boolean authenticateUser(String password){
		boolean bRet = false;
		HttpClient httpclient=null;		
		HttpPost httppost=null;
		ResponseHandler<String> responseHandler = null;
		String responseBody=null;
	
		try {
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(codebase+"com/skilrock/lms/embedded/loginMgmt/validateUser.action");
			StringBody userN = new StringBody(userName);
			StringBody pwd = new StringBody(password);
			
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("username", userN);
			reqEntity.addPart("password",pwd); 
	
			httppost.setEntity(reqEntity);
			
			responseHandler = new BasicResponseHandler();
			responseBody = httpclient.execute(httppost, responseHandler);
			System.out.println(responseBody);
			
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			showText("ClientProtocolException occured : ");
			
		} catch (UnsupportedEncodingException ex){			
			ex.printStackTrace();
			showText("UnsupportedEncodingException occured : ");
			
		} catch (IOException ex){
			ex.printStackTrace();
			showText("IOException");
			
		}finally {
			if(responseBody!=null && responseBody.equalsIgnoreCase("true"))			
				bRet = true;
			else bRet = false;
			httpclient.getConnectionManager().shutdown();
		}
		return bRet;
	}
	
	//---------------------------method to get list of retailers under selected AGENT---------------------------------
	public static String getRetailerList(String codebase, String agent_id){

		System.out.println(agent_id);
		HttpClient httpclient=null;		
		HttpPost httppost=null;
		ResponseHandler<String> responseHandler = null;
		String responseBody=null;
		
		try {
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(codebase+"com/skilrock/lms/embedded/loginMgmt/fetchRetailerList.action");
			StringBody agentId = new StringBody(agent_id);
							
			MultipartEntity reqEntity = new MultipartEntity();
			
			reqEntity.addPart("userId",agentId); 
			httppost.setEntity(reqEntity);
			
			responseHandler = new BasicResponseHandler();
			responseBody = httpclient.execute(httppost, responseHandler);
			System.out.println(responseBody);
			
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			System.out.println("ClientProtocolException occured : ");
			
		} catch (UnsupportedEncodingException ex){			
			ex.printStackTrace();
			System.out.println("UnsupportedEncodingException occured : ");
			
		} catch (IOException ex){
			ex.printStackTrace();
			System.out.println("IOException");
			
		}
		httpclient.getConnectionManager().shutdown();
		return responseBody;
	}
		
	/**
	 * Waits until exit is true, meaning no run or data event is in progress, then turns off
	 * events, removes the listener and closes the reader, the writer and the port. The fields are
	 * set to null so that a second call skips the teardown.
	 */
	public void closePort()
	{
		clearScreen();
		showText("Closing Connection");
		while(exit==false) ;
		if (serialPort!=null)
		{
			serialPort.notifyOnDataAvailable(false);
			serialPort.removeEventListener();
			if (br!=null)
			{
				try
				{
					br.close();
					br=null;
				}
				catch (IOException e)
				{
				}
			}
			if (bw!=null)
			{
				try
				{
					bw.close();
					bw=null;
				}
				catch (IOException e)
				{
				}
			}
			
			serialPort.close();
			serialPort=null;
		}
		clearScreen();
		showText("Connection Closed");
	}		
	
	/**
	 * Zero-pads a length to five digits, so 42 gives "00042" and 1234 gives "01234"; lengths from
	 * 10000 to 99999 come out unchanged.
	 */
	public String intToStringTerminal(int iLength) {
		String length = "";

		if (iLength < 10) {
			length = "0000" + iLength;
		} else if (iLength < 100) {
			length = "000" + iLength;
		} else if (iLength < 1000) {
			length = "00" + iLength;
		} else if (iLength < 10000) {
			length = "0" + iLength;
		} else {
			length = "" + iLength;
		}

		return length;
	}

	public void showText(String strText)
	{
		// Appends without a line break, so consecutive messages run together until clearScreen
		// empties the pane.
		jtp.setText(jtp.getText()+strText);
	}
	public void showTextln(String strText)
	{
		// Starts a new line with CRLF before the text, so terminal lines echoed by serialEvent
		// appear one per line.
		jtp.setText(jtp.getText()+"\r\n"+strText);
	}
	public void clearScreen()
	{
		jtp.setText("");
	}

}
