//Stand-in for the card processor, for the tests and the example: not the real payment service.
//It listens on 127.0.0.1 port 9991 and answers one message a connection, as CreditCard.sendRequest expects.
package processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Processor extends Thread {
	private static final String ETX = "</Msg>";
	private final ServerSocket server;
	private final Map<String, String> issued = new HashMap<>(); //TrxnId to AuthRefCode
	private final Random random = new Random();
	private long lastTrxnId = System.currentTimeMillis();

	public Processor() throws IOException {
		server = new ServerSocket(9991, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		new Processor().run();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				InputStream input = socket.getInputStream();
				byte[] byteArray = new byte[1024];
				int bytesRead;
				String message = "";
				while (!message.contains(ETX) && (bytesRead = input.read(byteArray)) != -1) {
					message += new String(byteArray, 0, bytesRead, StandardCharsets.UTF_8);
				}
				socket.getOutputStream().write(answer(message).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ex) {
				//The connection ends without an answer
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	protected String answer(String message) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(message)));
		String header = "<Msg><Header><UserID>" + escapeXml(text(doc, "UserID")) + "</UserID></Header>";
		String trxnId = text(doc, "TrxnId");
		if (doc.getElementsByTagName("ACK").getLength() > 0) {
			return header + "<EOT><TrxnId>" + escapeXml(trxnId) + "</TrxnId></EOT>" + ETX;
		}

		//Post-authorize and void need a transaction that was issued here
		String type = text(doc, "TrxnTypeId");
		String authRefCode;
		boolean approved = true;
		if (type.equals("4") || type.equals("5")) {
			authRefCode = text(doc, "AuthRefNumber");
			if (trxnId.isEmpty() || !authRefCode.equals(issued.get(trxnId))) {
				return header + "<Txn><TrxnId>" + escapeXml(trxnId) + "</TrxnId></Txn>"
						+ "<Error><Code>E-404</Code><Message>Unknown TrxnId or AuthRefNumber</Message></Error>" + ETX;
			}
			if (type.equals("5")) {
				issued.remove(trxnId);
			}
		} else {
			//Expiry as YYMM, from ExpDate (MMYY) or from TrackII after '='
			String expDate = text(doc, "ExpDate");
			String trackII = text(doc, "TrackII");
			String expiry = trackII.isEmpty() ? expDate.substring(2, 4) + expDate.substring(0, 2) : trackII.split("=")[1].substring(0, 4);
			approved = Integer.parseInt(expiry) >= Integer.parseInt(new SimpleDateFormat("yyMM").format(new Date()));
			trxnId = Long.toString(++lastTrxnId);
			authRefCode = "";
			if (approved) {
				authRefCode = String.format("%06d", random.nextInt(1000000));
				issued.put(trxnId, authRefCode);
			}
		}
		Date now = new Date();
		return header + "<Txn>"
				+ "<TrxnId>" + escapeXml(trxnId) + "</TrxnId>"
				+ "<Date>" + new SimpleDateFormat("yyyyMMdd").format(now) + "</Date>"
				+ "<Time>" + new SimpleDateFormat("HHmmss").format(now) + "</Time>"
				+ "<Text>" + (approved ? "APPROVED" : "DECLINED") + "</Text>"
				+ "<ResponseCode>" + (approved ? "1" : "0") + "</ResponseCode>"
				+ "<Amount1>" + escapeXml(text(doc, "Amount1")) + "</Amount1>"
				+ "<Amount2>" + escapeXml(text(doc, "Amount2")) + "</Amount2>"
				+ "<AuthRefCode>" + escapeXml(authRefCode) + "</AuthRefCode>"
				+ "</Txn>" + ETX;
	}

	private String text(Document doc, String name) {
		NodeList nl = doc.getElementsByTagName(name);
		return nl.getLength() > 0 ? nl.item(0).getTextContent() : "";
	}

	private String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
