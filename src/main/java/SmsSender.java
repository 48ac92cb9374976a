import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread 
{
	private final String address, text;
	/**
	 * sent turns true only after an attempt ends, failed or not, and success is set just before
	 * it.
	 */
	boolean sent = false, success = false;

	/**
	 * Creates a new SmsSender for one SMS.
	 * 
	 * @param phoneNumber
	 * @param messageText
	 */
	public SmsSender(String phoneNumber, String messageText)
	{
		address = new StringBuffer("sms://").append(phoneNumber).toString();
		text = messageText;
	}

	public final void send() {
		start();
	}

	public final void run()
	{
		// This local shadows the field, so the field changes only once the attempt is over.
		boolean success = true;
		MessageConnection conn = null;
		try
		{
			conn = (MessageConnection) Connector.open(address);
			TextMessage tm = (TextMessage) conn.newMessage("text");
			tm.setAddress(address);
			tm.setPayloadText(text);
			conn.send(tm);
		}
		catch (Throwable t)
		{
			System.out.println("Send caught: ");
			t.printStackTrace();
			success = false;
		}
		if(conn != null)
		{
			try {
				conn.close();
			}
			catch(IOException e)
			{
				System.out.println("Closing connection caught: ");
				e.printStackTrace();
			}
		}
		this.success = success;
		this.sent = true;
	}
}
