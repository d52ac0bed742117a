package com.fentetix.transactions;

import static com.fentetix.transactions.CreditCardTest.SWIPED;
import static com.fentetix.transactions.CreditCardTest.field;
import static com.fentetix.transactions.CreditCardTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//No processor listens for these
public class CreditCardErrorTest {
	private void assertError(String code, String message, String clientRequest) {
		String response = new CreditCard().ProcessTransaction(clientRequest);
		assertEquals(code, field(response, "Code"));
		assertTrue(response, field(response, "Message").startsWith(message));
	}

	@Test
	public void invalidElementsGiveM101() {
		String invalid = "Invalid client request element: ";
		assertError("M-101", invalid + "UserID", request("", "1", SWIPED));
		assertError("M-101", invalid + "BankID", request("clerk", "1", SWIPED).replace("<BankID>10</BankID>", ""));
		assertError("M-101", invalid + "TransactionType", request("clerk", "6", SWIPED));
		assertError("M-101", invalid + "TransactionID", request("clerk", "5", SWIPED));
		assertError("M-101", invalid + "Amount1", request("clerk", "1", SWIPED.replace("1000", "10.00")));
		assertError("M-101", invalid + "POSEntryType", request("clerk", "1", SWIPED.replace("<POSEntryType>1", "<POSEntryType>3")));
		assertError("M-101", invalid + "TrackII", request("clerk", "1", SWIPED.replace("4111111111111111=4912101", "")));
		assertError("M-101", invalid + "ExpirationDate", request("clerk", "1", "<Amount1>1</Amount1><POSEntryType>2</POSEntryType><AccountNumber>4111</AccountNumber>"));
	}

	@Test
	public void malformedXmlGivesM100() {
		assertError("M-100", "Error parsing client request: ", request("clerk", "1", SWIPED).replace("</Msg>", ""));
	}

	@Test
	public void noProcessorGivesM300() {
		assertError("M-300", "Error sending request to processor: ", request("clerk", "1", SWIPED));
	}
}
