//Reads a client request from standard input and prints the response of CreditCard.ProcessTransaction
import com.fentetix.transactions.CreditCard;

public class ProcessTransaction {
	public static void main(String[] args) throws Exception {
		System.out.println(new CreditCard().ProcessTransaction(new String(System.in.readAllBytes())));
	}
}
