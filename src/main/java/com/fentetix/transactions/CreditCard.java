/*
 * Turns a client's XML credit card request into a processor message, sends it over TCP, and turns
 * the processor's reply back into client XML. ProcessTransaction runs a fixed chain:
 * parseClientRequest fills the request fields, validateClientRequest checks them, buildRequest
 * writes the outgoing message, and sendRequest exchanges it. For a transaction reply, sendRequest
 * also sends an ACK on a second connection and waits for an EOT, and buildClientResponse then
 * formats the result. The steps pass data only through instance fields, so each one relies on
 * fields set by the steps before it. Any step that fails builds errorResponse itself and returns
 * false, which ends the chain.
 */
package com.fentetix.transactions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CreditCard {
	/**
	 * The raw XML passed to ProcessTransaction; parseClientRequest reads it.
	 */
	private String clientRequest;
	/**
	 * The outgoing processor message that buildRequest writes and sendRequest sends.
	 */
	private String request;
	/**
	 * Holds the processor's reply on the first connection and is then overwritten by the EOT
	 * message on the second; parseResponse and handleEOT each parse whatever it holds at the time.
	 */
	private String response;
	private String clientResponse;
	/**
	 * Rewritten by every failing step, so it always holds the most recent failure, which is the
	 * one ProcessTransaction returns.
	 */
	private String errorResponse;
	private static final String TRANSEND_IT_XML_VERSION = "2.1.0.0";
	private static final String POS_TYPE_ID = "5";
	private static final String CREDIT_CARD_PROCESSOR_ID = "3";
	private static final String PAYMENT_METHOD_ID = "1";
	/**
	 * Read once when the class loads; setting the processor.ip system property after that point
	 * has no effect.
	 */
	private static final String IP = System.getProperty("processor.ip", "203.0.113.10");
	private static final int PORT = 9991;	
	/**
	 * Closing tag of every processor message, used as the end-of-message marker when reading from
	 * the socket.
	 */
	private static final String ETX = "</Msg>";

	/**
	 * Set by parseResponse: TRANSACTION when the reply has no Error element, ERROR otherwise; it
	 * chooses the branch in validateResponse, sendRequest and buildClientResponse.
	 */
	private ResponseType responseType;
	private String userID;
	private String userPwd;
	private String bankID;
	private String merchantID;
	private String transactionType;
	/**
	 * Starts as the client's TransactionID, but parseResponse overwrites it with the processor's
	 * TrxnId, so the ACK and the client response echo the processor's value.
	 */
	private String transactionID;
	private String approvalCode;
	private String amount1;
	private String amount2;
	private String requestDate;
	private String requestTime;
	private String posEntryType;
	private String trackII;
	private String accountNumber;
	private String expirationDate;
	private String transactionDate;
	private String transactionTime;
	private String responseText;
	private String responseCode;
	private String errorCode;
	private String errorMessage;
	
	/**
	 * Every branch returns a complete XML message. It returns clientResponse only when all five
	 * steps succeed; otherwise it returns the errorResponse that the failing step has already
	 * built.
	 */
	public String ProcessTransaction(String xmlRequest) {
		clientRequest = xmlRequest;
		if (parseClientRequest()) {
			if (validateClientRequest()) {
				if (buildRequest()) {
					if (sendRequest()) {
						// For an ERROR reply, sendRequest still returns true, and
						// buildClientResponse turns the processor's error into the returned
						// message.
						buildClientResponse(); //We should (will) have a TransactionID, TransactionDate, TransactionTime, ResponseText, ResponseCode, Amount1, Amount2, ApprovalCode
						return clientResponse;
					} else {
						//Return the error response built while sending
						return errorResponse;
					}
				} else {
					return errorResponse;
				}
			} else {
				return errorResponse;
			}
		} else {
			return errorResponse;
		}
	}
	
	private boolean parseClientRequest() {
		try {
			//Instantiate a document
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Disabling external entities stops the parser from fetching outside resources named
			// in the client XML.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(clientRequest));
			Document doc = db.parse(is);
			
			//Parse header
			NodeList nlHeader = doc.getElementsByTagName("Header");
			// The first Header anywhere in the document is used; if none exists, eHeader is null,
			// and the next call throws into the catch, which reports M-100.
			Element eHeader = (Element) nlHeader.item(0);
			NodeList nl = null; //Temporary NodeList
			// Missing child elements give null through getTextValue rather than failing here;
			// validateClientRequest rejects the required ones afterwards.
			nl = eHeader.getElementsByTagName("UserID");
			userID = getTextValue(nl); //UserID
			nl = eHeader.getElementsByTagName("UserPwd");
			userPwd = getTextValue(nl); //UserPwd
			nl = eHeader.getElementsByTagName("BankID");
			bankID = getTextValue(nl); //BankID
			nl = eHeader.getElementsByTagName("MerchantID");
			merchantID = getTextValue(nl); //MerchantID
			
			//Parse request
			NodeList nlRequest = doc.getElementsByTagName("Request");
			Element eRequest = (Element) nlRequest.item(0);
			nl = eRequest.getElementsByTagName("TransactionType");
			transactionType = getTextValue(nl); //TransactionType
			nl = eRequest.getElementsByTagName("TransactionID");
			transactionID = getTextValue(nl); //TransactionID
			nl = eRequest.getElementsByTagName("ApprovalCode");
			approvalCode = getTextValue(nl); //ApprovalCode
			nl = eRequest.getElementsByTagName("Amount1");
			amount1 = getTextValue(nl); //Amount1
			nl = eRequest.getElementsByTagName("Amount2");
			amount2 = getTextValue(nl); //Amount2
			nl = eRequest.getElementsByTagName("POSEntryType");
			posEntryType = getTextValue(nl); //POSEntryType
			nl = eRequest.getElementsByTagName("TrackII");
			trackII = getTextValue(nl); //TrackII
			nl = eRequest.getElementsByTagName("AccountNumber");
			accountNumber = getTextValue(nl); //AccountNumber
			nl = eRequest.getElementsByTagName("ExpirationDate");
			expirationDate = getTextValue(nl); //ExpirationDate
		} catch (Exception ex) {
			// The parser's or runtime's message is appended after the M-100 prefix to give the
			// client a detail.
			buildErrorResponse(MJMError.M100.getErrorCode(), MJMError.M100.getErrorMessage() + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Checks fields in a fixed order and reports only the first bad one; the element name is
	 * appended to the M-101 message, for example a missing UserPwd gives the M-101 prefix followed
	 * by UserPwd.
	 */
	private boolean validateClientRequest() {
		if (userID == null || userID.replace(" ", "") == "") {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "UserID");
			return false;
		}
		if (userPwd == null || userPwd.replace(" ", "") == "") {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "UserPwd");
			return false;
		}
		if (bankID == null || bankID.replace(" ", "") == "") {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "BankID");
			return false;
		}
		if (merchantID == null || merchantID.replace(" ", "") == "") {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "MerchantID");
			return false;
		}
		// isEnum accepts only the codes from 1 to 5, so transactionType can later be written into
		// the processor message without escaping.
		if (transactionType == null || transactionType.replace(" ", "") == "" || !TransactionType.isEnum(transactionType)) {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "TransactionType");
			return false;
		}
		// Post-authorize (4) and void sale (5) refer to an earlier transaction, so only they also
		// require TransactionID and ApprovalCode.
		if (transactionType.equalsIgnoreCase(TransactionType.POSTAUTHORIZE.getTransactionType()) || transactionType.equalsIgnoreCase(TransactionType.VOIDSALE.getTransactionType())) {
			if (transactionID == null || transactionID.replace(" ", "") == "") {
				buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "TransactionID");
				return false;
			}
			if (approvalCode == null || approvalCode.replace(" ", "") == "") {
				buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "ApprovalCode");
				return false;
			}
		}
		// numbersOnly admits only digits, so an amount such as 1250 passes while 12.50 or -5 is
		// rejected; the value is later written without escaping.
		if (amount1 == null || amount1.replace(" ", "") == "" || !numbersOnly(amount1)) {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "Amount1");
			return false;
		}
		// Amount2 is optional and is checked only when it is present.
		if (amount2 != null && amount2.replace(" ", "") != "" && !numbersOnly(amount2)) {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "Amount2");
			return false;
		}
		if (posEntryType == null || posEntryType.replace(" ", "") == "" || !POSEntryType.isEnum(posEntryType)) {
			buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "POSEntryType");
			return false;
		}
		// POSEntryType has already passed isEnum, so the else branch handles keyed entry (2),
		// which needs an account number and expiration date instead of track data.
		if (posEntryType.equalsIgnoreCase(POSEntryType.SWIPED.getPOSEntryType())) {
			if (trackII == null || trackII.replace(" ", "") == "") {
				buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "TrackII");
				return false;
			}
		} else {
			if (accountNumber == null || accountNumber.replace(" ", "") == "" || !numbersOnly(accountNumber)) {
				buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "AccountNumber");
				return false;
			}
			if (expirationDate == null || expirationDate.replace(" ", "") == "" || !numbersOnly(expirationDate)) {
				buildErrorResponse(MJMError.M101.getErrorCode(), MJMError.M101.getErrorMessage() + "ExpirationDate");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the message in the order Header, AccountInfo, Txn. Free-text client fields go through
	 * escapeXml, while fields already restricted to digits or enum codes are inserted as they are.
	 */
	private boolean buildRequest() {
		try {
			//Build header
			request = "<?xml version='1.0' standalone='yes'?>"
					+ "<Msg xmlns=''>"
					+ "<Header>"
					+ "<UserID>" + escapeXml(userID) + "</UserID>"
					+ "<UserPwd>" + escapeXml(userPwd) + "</UserPwd>"
					+ "<Version>" + TRANSEND_IT_XML_VERSION + "</Version>"
					+ "<POSTypeId>" + POS_TYPE_ID + "</POSTypeId>"
					+ "<ProcessorId>" + CREDIT_CARD_PROCESSOR_ID + "</ProcessorId>"
					+ "<GLOBAL>"
					+ "<BankId>" + escapeXml(bankID) + "</BankId>"
					+ "<MerchantId>" + escapeXml(merchantID) + "</MerchantId>"
					+ "</GLOBAL>"
					+ "</Header>";

			//Determine whether we're processing the client's TrackII or AccountNumber/ExpirationDate
			String accountInfo;
			// The same SWIPED test as in validation, so the element chosen here always matches the
			// fields that were checked.
			if (posEntryType.equalsIgnoreCase(POSEntryType.SWIPED.getPOSEntryType())) {
				accountInfo = "<AccountInfo>"
						+ "<TrackII>" + escapeXml(trackII) + "</TrackII>"
						+ "</AccountInfo>";
			} else {
				// AccountNumber and ExpirationDate are inserted unescaped because validation has
				// already limited them to digits.
				accountInfo = "<AccountInfo>"
						+ "<AccountNum>" + accountNumber + "</AccountNum>"
						+ "<ExpDate>" + expirationDate + "</ExpDate>"
						+ "</AccountInfo>";			
			}
			
			//Build request
			request += "<Txn>"
					+ "<TrxnTypeId>" + transactionType + "</TrxnTypeId>"
					+ "<EDCTypeID>" + PAYMENT_METHOD_ID + "</EDCTypeID>";
			// TrxnId and AuthRefNumber are sent only for transaction types 4 and 5, the same types
			// whose values validation required.
			if (transactionType.equalsIgnoreCase(TransactionType.POSTAUTHORIZE.getTransactionType()) || transactionType.equalsIgnoreCase(TransactionType.VOIDSALE.getTransactionType())) {
				request += "<TrxnId>" + escapeXml(transactionID) + "</TrxnId>"
						+ "<AuthRefNumber>" + escapeXml(approvalCode) + "</AuthRefNumber>";			
			}
			request += "<Amount1>" + amount1 + "</Amount1>";
			// Amount2 is omitted entirely when it is absent rather than sent empty.
			if (amount2 != null && amount2.replace(" ", "") != "") {
				request += "<Amount2>" + amount2 + "</Amount2>";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar cal = Calendar.getInstance();
			// Both halves are formatted from the same Calendar instance, so the date (yyyyMMdd,
			// first 8 characters) and the time (HHmmss, remaining 6) describe one instant.
			requestDate = sdf.format(cal.getTime()).substring(0, 8);
			requestTime = sdf.format(cal.getTime()).substring(8);
			request += "<Date>" + requestDate + "</Date>"
					+ "<Time>" + requestTime + "</Time>"
					+ "<POSEntryType>" + posEntryType + "</POSEntryType>"
					+ accountInfo
					+ "</Txn>"
					+ "</Msg>";
			return true;
		} catch (Exception ex) {
			// The error is built with M-102 and the exception text, after which ProcessTransaction
			// returns it.
			buildErrorResponse(MJMError.M102.getErrorCode(), MJMError.M102.getErrorMessage() + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Uses two short-lived connections. The first sends the request and reads one reply, and for a
	 * TRANSACTION reply a second sends the ACK and reads the EOT. Returns false with errorResponse
	 * set on any failure.
	 */
	private boolean sendRequest() {
		Socket socket = new Socket();
		OutputStream output = null;
		OutputStreamWriter writer = null;
		BufferedInputStream input = null;
		// Size of each read chunk; a reply longer than this is assembled over several loop
		// iterations.
		int bytesToRead = 1024;
		int bytesRead;
		boolean acked = false;
		boolean eoted = false;
		try {			
			InetAddress address = InetAddress.getByName(IP);
			SocketAddress socketAddress = new InetSocketAddress(address, PORT);
			// Connect and read both time out after 10000 ms; a read timeout raises
			// SocketTimeoutException, which is reported as M-300.
			socket.connect(socketAddress, 10000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(10000);
			output = socket.getOutputStream();
			// No charset is given, so the request is encoded with the platform default, and
			// replies are decoded with the same default below.
			writer = new OutputStreamWriter(output);
			input = new BufferedInputStream(socket.getInputStream());
			writer.write(request);
			writer.flush();
			output.flush();
			byte[] byteArray = new byte[bytesToRead];
			response = "";
			// The whole accumulated text is searched after each chunk, so a terminator split
			// across two reads is still found.
			while ((bytesRead = input.read(byteArray, 0, bytesToRead)) != -1) { //Read: returns either -1 (end-of-stream), or the number of bytes read
				response += new String(byteArray, 0, bytesRead);
				if (response.contains(ETX)) {
					break;
				}
			}
			// Drops anything after the first </Msg>, so the parser sees exactly one message.
			response = response.substring(0, response.indexOf(ETX) + ETX.length());
			if (!socket.isClosed()) {
				// Each reference is set to null after closing so the finally block does not close
				// it again.
				output.close();
				output = null;
				writer.close();
				writer = null;
				input.close();
				input = null;
				socket.close();
				socket = null;
			}	
			
			//Parse and validate the response
			if (parseResponse() && validateResponse()) {
				
				//It's a transaction!  Send the ACK.
				if (responseType == ResponseType.TRANSACTION) {
					// The ACK goes over a new connection to the same address because the first
					// socket was closed after reading the reply.
					socket = new Socket();
					socket.connect(socketAddress, 10000);
					socket.setKeepAlive(true);
					socket.setSoTimeout(10000);
					output = socket.getOutputStream();
					writer = new OutputStreamWriter(output);
					input = new BufferedInputStream(socket.getInputStream());
					// buildACK uses the processor's TrxnId, which parseResponse has just stored in
					// transactionID.
					writer.write(buildACK()); //Send the ACK
					writer.flush();
					output.flush();
					// Set once the ACK has been written.
					acked = true;
					
					//Check for an EOT.
					byteArray = new byte[bytesToRead];
					response = "";
					while ((bytesRead = input.read(byteArray, 0, bytesToRead)) != -1) { //Read: returns either -1 (end-of-stream), or the number of bytes read
						response += new String(byteArray, 0, bytesRead);
						if (response.contains(ETX)) {
							break;
						}
					}
					// Keeps the EOT message up to its first </Msg>, the same as for the first
					// reply.
					response = response.substring(0, response.indexOf(ETX) + ETX.length());
					if (!socket.isClosed()) {
						output.close();
						output = null;
						writer.close();
						writer = null;
						input.close();
						input = null;
						socket.close();
						socket = null;
					}

					//Handle the EOT
					eoted = handleEOT();
					if (!eoted) {
						buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "EOT");
						return false;
					}
				}
			} else {
				//The response was invalid.  We could handle this better, but for now, we'll return an error response.
				return false;
			}			
		} catch (UnknownHostException ex) {
			// All four catch blocks build the same M-300 error with the exception message; they
			// differ only in the exception type they match.
			buildErrorResponse(MJMError.M300.getErrorCode(), MJMError.M300.getErrorMessage() + ex.getMessage());
			return false;
		} catch (SocketTimeoutException ex) {
			buildErrorResponse(MJMError.M300.getErrorCode(), MJMError.M300.getErrorMessage() + ex.getMessage());
			return false;
		} catch (IOException ex) {
			buildErrorResponse(MJMError.M300.getErrorCode(), MJMError.M300.getErrorMessage() + ex.getMessage());
			return false;
		} catch (Exception ex) {
			buildErrorResponse(MJMError.M300.getErrorCode(), MJMError.M300.getErrorMessage() + ex.getMessage());
			return false;
		} finally {
			// Closes whatever is still open when an exception or early return has left the normal
			// close path unfinished.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
					//All good
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
					//All good
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					//All good
				}
			}
			// The socket is null after a normal close and is otherwise closed only if it is still
			// open.
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException ex) {
					//All good
				}
			}
		}
		return true;
	}
	
	/**
	 * Parses the first processor reply into fields. A reply without any Error element counts as a
	 * transaction and any reply with an Error element counts as an error; every failure is
	 * reported as M-200.
	 */
	private boolean parseResponse() {
		try {
			//Instantiate a document
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(response));
			Document doc = db.parse(is);
			
			//Parse the response header
			NodeList nlHeader = doc.getElementsByTagName("Header");
			Element eHeader = (Element) nlHeader.item(0);
			// getElementsByTagName searches all descendants, so a UserID nested anywhere under
			// Header matches.
			NodeList nl = eHeader.getElementsByTagName("UserID");
			
			//Be sure I'm responding to the same client I sent the request to
			if (!userID.equalsIgnoreCase(getTextValue(nl))) {
				buildErrorResponse(MJMError.M200.getErrorCode(), MJMError.M200.getErrorMessage() + "Invalid response header.  UserID does not match original request.");
				return false;
			}

			//Parse the response details
			NodeList nlTransactionResponse = doc.getElementsByTagName("Txn");
			// If the reply has no Txn element, this is null and the next lookup throws, which the
			// catch reports as M-200.
			Element eTransactionResponse = (Element) nlTransactionResponse.item(0);
			NodeList nlErrorResponse = doc.getElementsByTagName("Error");
			Element eErrorResponse;
			// Only the count of Error elements matters: 0 means a transaction, while 1 or more
			// means an error, and only the first Error is read.
			switch (nlErrorResponse.getLength()) {
				case 0:
					responseType = ResponseType.TRANSACTION;
					nl = eTransactionResponse.getElementsByTagName("TrxnId");
					transactionID = getTextValue(nl); //TransactionID
					nl = eTransactionResponse.getElementsByTagName("Date");
					transactionDate = getTextValue(nl); //TransactionDate
					nl = eTransactionResponse.getElementsByTagName("Time");
					transactionTime = getTextValue(nl); //TransactionTime
					nl = eTransactionResponse.getElementsByTagName("Text");
					responseText = getTextValue(nl); //ResponseText
					nl = eTransactionResponse.getElementsByTagName("ResponseCode");
					responseCode = getTextValue(nl); //ResponseCode
					nl = eTransactionResponse.getElementsByTagName("Amount1");
					// Amount1, Amount2 and ApprovalCode are overwritten with the processor's
					// values and may become null if the reply omits them.
					amount1 = getTextValue(nl); //Amount1
					nl = eTransactionResponse.getElementsByTagName("Amount2");
					amount2 = getTextValue(nl); //Amount2
					nl = eTransactionResponse.getElementsByTagName("AuthRefCode");
					approvalCode = getTextValue(nl); //ApprovalCode
					break;
				default:
					responseType = ResponseType.ERROR;
					// An error reply still needs a Txn element, because TrxnId is read from it
					// before the Error details.
					nl = eTransactionResponse.getElementsByTagName("TrxnId");
					transactionID = getTextValue(nl); //TransactionID
					nlErrorResponse = doc.getElementsByTagName("Error");
					eErrorResponse = (Element) nlErrorResponse.item(0);
					nl = eErrorResponse.getElementsByTagName("Code");
					errorCode = getTextValue(nl); //ErrorCode
					nl = eErrorResponse.getElementsByTagName("Message");
					errorMessage = getTextValue(nl); //ErrorMessage
					break;
			}
		} catch(Exception ex) {
			buildErrorResponse(MJMError.M200.getErrorCode(), MJMError.M200.getErrorMessage() + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Checks only the fields that the chosen response type uses, and reports the first bad one
	 * under M-201 with the element name appended.
	 */
	private boolean validateResponse() {
		switch(responseType) {
			case TRANSACTION:
				if (transactionID == null || transactionID.replace(" ", "") == "") {
					buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "TransactionID");
					return false;
				}
				if (transactionDate == null || transactionDate.replace(" ", "") == "" || !numbersOnly(transactionDate)) {
					buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "Date");
					return false;
				}
				if (transactionTime == null || transactionTime.replace(" ", "") == "" || !numbersOnly(transactionTime)) {
					buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "Time");
					return false;
				}
				// ResponseCode must be 0 (declined) or 1 (approved); any other value fails here.
				if (responseCode == null || responseCode.replace(" ", "") == "" || !ResponseCode.isEnum(responseCode)) {
					buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "ResponseCode");
					return false;
				} else if (responseCode.equals(ResponseCode.APPROVED.getResponseCode())) {
					if (amount1 != null && amount1.replace(" ", "") != "" && !numbersOnly(amount1)) {
						buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "Amount1");
						return false;
					}
					if (amount2 != null && amount2.replace(" ", "") != "" && !numbersOnly(amount2)) {
						buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "Amount2");
						return false;
					}
				}
				break;
			case ERROR:
				if (errorCode == null || errorCode.replace(" ", "") == "") {
					buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "Error.Code");
					return false;
				}
				if (errorMessage == null || errorMessage.replace(" ", "") == "") {
					buildErrorResponse(MJMError.M201.getErrorCode(), MJMError.M201.getErrorMessage() + "Error.Message");
					return false;
				}
				break;
		}
		return true;		
	}
	
	/**
	 * Only TRANSACTION and ERROR exist, and parseResponse always sets one of them before this
	 * runs, so clientResponse is always assigned.
	 */
	private void buildClientResponse() {
		switch(responseType) {
			case TRANSACTION:
				clientResponse = "<?xml version='1.0' standalone='yes'?>"
						+ "<Msg xmlns=''>"
						+ "<Header>"
						+ "<UserID>" + escapeXml(userID) + "</UserID>"
						+ "<UserPwd>" + escapeXml(userPwd) + "</UserPwd>"
						+ "<BankID>" + escapeXml(bankID) + "</BankID>"
						+ "<MerchantID>" + escapeXml(merchantID) + "</MerchantID>"
						+ "</Header>"
						+ "<Response>"
						+ "<TransactionID>" + escapeXml(transactionID) + "</TransactionID>"
						+ "<Date>" + transactionDate + "</Date>"
						+ "<Time>" + transactionTime + "</Time>"
						+ "<Text>" + escapeXml(responseText) + "</Text>"
						+ "<ResponseCode>" + responseCode + "</ResponseCode>";
				// Optional elements are added only when the processor sent a value for them.
				if (amount1 != null && amount1.replace(" ", "") != "") {
					clientResponse += "<Amount1>" + escapeXml(amount1) + "</Amount1>";
				}
				if (amount2 != null && amount2.replace(" ", "") != "") {
					clientResponse += "<Amount2>" + escapeXml(amount2) + "</Amount2>";
				}
				if (approvalCode != null && approvalCode.replace(" ", "") != "") {
					clientResponse += "<ApprovalCode>" + escapeXml(approvalCode) + "</ApprovalCode>";
				}
				clientResponse += "</Response>"
						+ "</Msg>";
				break;
			case ERROR:
				// The processor's own code and message replace the M-codes used for local
				// failures.
				buildErrorResponse(errorCode, errorMessage);
				clientResponse = errorResponse;
				break;
		}
	}
	
	/**
	 * Builds an error message that echoes the client's header fields. If a header field was never
	 * parsed, escapeXml returns null and string concatenation writes the word null into that
	 * element.
	 */
	private void buildErrorResponse(String errorCode, String errorMessage) {
		errorResponse = "<?xml version='1.0' standalone='yes'?>"
				+ "<Msg xmlns=''>"
				+ "<Header>"
				+ "<UserID>" + escapeXml(userID) + "</UserID>"
				+ "<UserPwd>" + escapeXml(userPwd) + "</UserPwd>"
				+ "<BankID>" + escapeXml(bankID) + "</BankID>"
				+ "<MerchantID>" + escapeXml(merchantID) + "</MerchantID>"
				+ "</Header>"
				+ "<Error>";
		// TransactionID is included only when one is known: either the client's value or, once
		// parseResponse has run, the processor's.
		if (transactionID != null && transactionID.replace(" ", "") != "") {
			errorResponse += "<TransactionID>" + escapeXml(transactionID) + "</TransactionID>";
		}
		errorResponse += "<Code>" + escapeXml(errorCode) + "</Code>"
				+ "<Message>" + escapeXml(errorMessage) + "</Message>"
				+ "</Error>"
				+ "</Msg>";
	}
	
	/**
	 * Acknowledges a transaction reply by echoing the processor's TrxnId together with the
	 * client's credentials.
	 */
	private String buildACK() {
		return "<?xml version='1.0' standalone='yes'?>"
				+ "<Msg xmlns=''>"
				+ "<Header>"
				+ "<UserID>" + escapeXml(userID) + "</UserID>"
				+ "<UserPwd>" + escapeXml(userPwd) + "</UserPwd>"
				+ "</Header>"
				+ "<ACK>"
				+ "<TrxnId>" + escapeXml(transactionID) + "</TrxnId>"
				+ "</ACK>"
				+ "</Msg>";
	}
	
	private String buildNAK() {
		return "<?xml version='1.0' standalone='yes'?>"
				+ "<Msg xmlns=''>"
				+ "<Header>"
				+ "<UserID>" + userID + "</UserID>"
				+ "<UserPwd>" + userPwd + "</UserPwd>"
				+ "</Header>"
				+ "<NAK>"
				+ "<TrxnId>" + transactionID + "</TrxnId>"
				+ "</NAK>"
				+ "</Msg>";
	}
	
	/**
	 * Accepts the second reply only when its header UserID matches the client's and it contains an
	 * EOT element with a non-null TrxnId. Any parse error or missing element is caught and returns
	 * false, which sendRequest reports as M-201.
	 */
	private boolean handleEOT() {
		try {
			//Instantiate a document
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(response));
			Document doc = db.parse(is);
			
			//Parse the response header
			NodeList nlHeader = doc.getElementsByTagName("Header");
			Element eHeader = (Element) nlHeader.item(0);
			NodeList nl = eHeader.getElementsByTagName("UserID");
			
			//Be sure I'm responding to the same client I sent the request to
			if (!userID.equalsIgnoreCase(getTextValue(nl))) {
				//Something's fishy.
				return false;
			}

			//Validate EOT
			NodeList nlEOT = doc.getElementsByTagName("EOT");
			// A reply without an EOT element leaves eEOT null, and the next call throws into the
			// catch, which gives false.
			Element eEOT = (Element) nlEOT.item(0);
			nl = eEOT.getElementsByTagName("TrxnId");
			if (getTextValue(nl) == null || getTextValue(nl).replace(" ", "") == "") {
				//The EOT carries no TrxnId
				return false;
			}
		} catch (Exception ex) {
			//Any failure while reading the EOT counts as no EOT
			return false;
		}
		
		//If we're here, everything is good!
		return true;
	}
	
	/**
	 * Returns the text of the first matching element's first child, or null when the list is empty
	 * or the element has no children; for example, an empty Amount2 element gives null.
	 */
	private String getTextValue(NodeList nl) {
		String textVal = null;
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			if (el.getFirstChild() != null) {
				textVal = el.getFirstChild().getNodeValue();
			}
		}
		return textVal;
	}
	
	/**
	 * Character.isDigit accepts any Unicode digit, not only 0 to 9. Null or empty input returns
	 * false, so optional fields are checked for presence before this is called.
	 */
	private boolean numbersOnly(String value) {
		if (value == null || value.length() == 0) {return false;}
		for (int i=0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {return false;}
		}
		return true;
	}
	
	//Escapes XML special characters so values can't alter the message structure
	private String escapeXml(String value) {
		if (value == null) {return null;}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Each constant pairs a client-facing error code with a message prefix; callers append the
	 * detail, such as an element name or exception text.
	 */
	private enum MJMError {
		M100("M-100", "Error parsing client request: "),
		M101("M-101", "Invalid client request element: "),
		M102("M-102", "Error building processor request: "),
		M200("M-200", "Error parsing processor response: "),
		M201("M-201", "Invalid processor response element: "),
		M300("M-300", "Error sending request to processor: ");

		private String errorCode;
		private String errorMessage;

		private MJMError(String errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public String getErrorCode() {
			return errorCode;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
	}

	private enum ResponseType {
		TRANSACTION, ERROR
	}

	/**
	 * The processor's result codes: 0 declined, 1 approved.
	 */
	private enum ResponseCode {
		DECLINED("0"), APPROVED("1");
		
		private String responseCode;
		
		private ResponseCode(String responseCode) {
			this.responseCode = responseCode;
		}
		
		public String getResponseCode() {
			return responseCode;
		}
		
		/**
		 * Compares the given text against each constant's code and returns false for null, since
		 * equalsIgnoreCase(null) is false.
		 */
		public static boolean isEnum(String responseCode) {
			for (ResponseCode resp : ResponseCode.values()) {
				if (resp.getResponseCode().equalsIgnoreCase(responseCode)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Entry modes: 1 means card track data was read, 2 means the number and expiration date were
	 * keyed.
	 */
	private enum POSEntryType {
		SWIPED("1"), KEYED("2");

		private String posEntryType;
		
		private POSEntryType(String posEntryType) {
			this.posEntryType = posEntryType;
		}

		public String getPOSEntryType() {
			return posEntryType;
		}
		
		public static boolean isEnum(String posEntryType) {
			for (POSEntryType pos : POSEntryType.values()) {
				if (pos.getPOSEntryType().equalsIgnoreCase(posEntryType)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Codes accepted in TransactionType and sent as TrxnTypeId; types 4 and 5 refer to an earlier
	 * transaction.
	 */
	private enum TransactionType {
		SALE("1"), RETURN("2"), AUTHORIZE("3"), POSTAUTHORIZE("4"), VOIDSALE("5");

		private String transactionType;
		
		private TransactionType(String transactionType) {
			this.transactionType = transactionType;
		}

		public String getTransactionType() {
			return transactionType;
		}
		
		public static boolean isEnum(String transactionType) {
			for (TransactionType trans : TransactionType.values()) {
				if (trans.getTransactionType().equalsIgnoreCase(transactionType)) {
					return true;
				}
			}
			return false;
		}
	}
}
