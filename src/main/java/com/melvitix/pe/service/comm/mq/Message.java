/*
 * Carries a message id and body for the queue transports, optionally with a format and character
 * set. With the two-argument constructors format stays null and characterSet stays -1. The id is
 * the only field that can change after construction.
 */
package com.melvitix.pe.service.comm.mq;

public class Message {
    private byte[] messageId;
    private byte[] data;
    private String format;
    private int characterSet=-1;

    public Message(byte[] messageId, byte[] data) {
        this.messageId = messageId;
        this.data = data;
    }

    public Message(byte[] messageId, byte[] data,String format,int characterSet) {
        this(messageId,data);
        this.format=format;
        this.characterSet=characterSet;
    }


    public Message(String messageId, byte[] data) {
        // Uses the platform default charset; a null id throws NullPointerException.
        this.messageId = messageId.getBytes();
        this.data = data;
    }

    public Message(String messageId, byte[] data,String format,int characterSet) {
        this(messageId,data);
        this.format=format;
        this.characterSet=characterSet;
    }
  

    public byte[] getData() {
        return data;
    }

    public byte[] getMessageId() {
        return messageId;
    }
    
    public void setMessageId(byte[] messageId) {
        this.messageId = messageId;
    }
    
    public int getCharacterSet() {
		return characterSet;
	}
    
    public String getFormat() {
		return format;
	}
    
    
}
