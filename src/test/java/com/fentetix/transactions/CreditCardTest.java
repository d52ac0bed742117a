package com.fentetix.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processor.Processor;

public class CreditCardTest {
	static final String SWIPED = "<Amount1>1000</Amount1><POSEntryType>1</POSEntryType><TrackII>4111111111111111=4912101</TrackII>";
	private static Processor processor;

	@BeforeClass
	public static void startProcessor() throws Exception {
		processor = new Processor();
		processor.start();
	}

	@AfterClass
	public static void stopProcessor() throws Exception {
		processor.close();
	}

	static String request(String userID, String transactionType, String details) {
		return "<Msg><Header><UserID>" + userID + "</UserID><UserPwd>pwd</UserPwd><BankID>10</BankID><MerchantID>20</MerchantID></Header>"
				+ "<Request><TransactionType>" + transactionType + "</TransactionType>" + details + "</Request></Msg>";
	}

	static String field(String response, String name) {
		int start = response.indexOf("<" + name + ">");
		return start < 0 ? null : response.substring(start + name.length() + 2, response.indexOf("</" + name + ">"));
	}

	private String process(String transactionType, String details) {
		String response = new CreditCard().ProcessTransaction(request("clerk", transactionType, details));
		assertEquals("clerk", field(response, "UserID"));
		return response;
	}

	//The TransactionID and ApprovalCode that a response gave, for a post-authorize or void
	private String ids(String response) {
		return "<TransactionID>" + field(response, "TransactionID") + "</TransactionID><ApprovalCode>" + field(response, "ApprovalCode") + "</ApprovalCode>";
	}

	private void assertApproved(String response) {
		assertEquals("1", field(response, "ResponseCode"));
		assertEquals("APPROVED", field(response, "Text"));
		assertTrue(field(response, "TransactionID").matches("\\d+"));
		assertTrue(field(response, "ApprovalCode").matches("\\d{6}"));
		assertTrue(field(response, "Date").matches("\\d{8}"));
		assertTrue(field(response, "Time").matches("\\d{6}"));
	}

	@Test
	public void saleSwiped() {
		String response = process("1", SWIPED);
		assertApproved(response);
		assertEquals("1000", field(response, "Amount1"));
		assertEquals(null, field(response, "Amount2"));
	}

	@Test
	public void returnKeyedWithAmount2() {
		String response = process("2", "<Amount1>2500</Amount1><Amount2>300</Amount2><POSEntryType>2</POSEntryType><AccountNumber>4111111111111111</AccountNumber><ExpirationDate>1249</ExpirationDate>");
		assertApproved(response);
		assertEquals("2500", field(response, "Amount1"));
		assertEquals("300", field(response, "Amount2"));
	}

	@Test
	public void authorizeThenPostAuthorize() {
		String authorize = process("3", SWIPED);
		assertApproved(authorize);
		String postAuthorize = process("4", ids(authorize) + SWIPED);
		assertApproved(postAuthorize);
		assertEquals(field(authorize, "TransactionID"), field(postAuthorize, "TransactionID"));
		assertEquals(field(authorize, "ApprovalCode"), field(postAuthorize, "ApprovalCode"));
	}

	@Test
	public void saleThenVoid() {
		String sale = process("1", SWIPED);
		String voidSale = process("5", ids(sale) + SWIPED);
		assertApproved(voidSale);
		assertEquals(field(sale, "TransactionID"), field(voidSale, "TransactionID"));
	}

	@Test
	public void expiredCardDeclined() {
		String response = process("1", "<Amount1>1000</Amount1><POSEntryType>2</POSEntryType><AccountNumber>4111111111111111</AccountNumber><ExpirationDate>0120</ExpirationDate>");
		assertEquals("0", field(response, "ResponseCode"));
		assertEquals("DECLINED", field(response, "Text"));
		assertEquals(null, field(response, "ApprovalCode"));
	}

	@Test
	public void voidOfUnknownTransactionGivesProcessorError() {
		String response = process("5", "<TransactionID>123</TransactionID><ApprovalCode>999999</ApprovalCode>" + SWIPED);
		assertEquals("123", field(response, "TransactionID"));
		assertEquals("E-404", field(response, "Code"));
		assertEquals("Unknown TrxnId or AuthRefNumber", field(response, "Message"));
	}
}
