package com.fentetix.transactions;

import static com.fentetix.transactions.CreditCardTest.SWIPED;
import static com.fentetix.transactions.CreditCardTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import processor.Processor;

//No processor listens for these, but for the one that invalidEOTGivesM201 starts
public class CreditCardErrorTest {
	private void assertError(String code, String message, String clientRequest) throws Exception {
		String response = new CreditCard().ProcessTransaction(clientRequest);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(response)));
		assertEquals(code, doc.getElementsByTagName("Code").item(0).getTextContent());
		assertTrue(response, doc.getElementsByTagName("Message").item(0).getTextContent().startsWith(message));
	}

	@Test
	public void invalidElementsGiveM101() throws Exception {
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
	public void malformedXmlGivesM100() throws Exception {
		assertError("M-100", "Error parsing client request: ", request("clerk", "1", SWIPED).replace("</Msg>", ""));
		assertError("M-100", "Error parsing client request: The element type \"Request\" must be terminated by the matching end-tag \"</Request>\"", request("clerk", "1", SWIPED).replace("</Request>", ""));
	}

	@Test
	public void noProcessorGivesM300() throws Exception {
		assertError("M-300", "Error sending request to processor: ", request("clerk", "1", SWIPED));
	}

	@Test
	public void invalidEOTGivesM201() throws Exception {
		//The processor's EOT names another UserID
		Processor processor = new Processor() {
			protected String answer(String message) throws Exception {
				String answer = super.answer(message);
				return answer.contains("<EOT>") ? answer.replace("clerk", "other") : answer;
			}
		};
		processor.start();
		try {
			assertError("M-201", "Invalid processor response element: EOT", request("clerk", "1", SWIPED));
		} finally {
			processor.close();
		}
	}
}
