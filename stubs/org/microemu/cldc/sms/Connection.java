/*
 * Stand-in for the phone's SMS service: MicroEmulator's Connector opens "sms://" addresses with
 * this class. send hands a text message on by printing "SMS to <number>: <text>" to standard
 * output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private static final String SCHEME = "sms://";

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        if (!name.startsWith(SCHEME) || name.length() == SCHEME.length())
        {
            throw new IllegalArgumentException("No number in " + name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type)
    {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException
    {
        Text text = (Text) message;
        System.out.println("SMS to " + text.address.substring(SCHEME.length()) + ": " + text.payload);
    }

    public void close()
    {
    }

    private static class Text implements TextMessage
    {
        String address, payload;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void setPayloadText(String text)
        {
            payload = text;
        }
    }
}
