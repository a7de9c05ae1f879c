package com.melvitix.pe.service.comm.mq;

import com.melvitix.pe.service.comm.AbstractChannel;
import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageQueueChannel extends AbstractChannel {

    private MQMessage message;
    private byte[] messageId;


    /**
     * message and messageId are kept as given, and the message's descriptor fields become the
     * channel attributes message.*. In streams the received body is read, and out collects the
     * reply.
     */
    public MessageQueueChannel(MQMessage message, byte[] messageId, InputStream in, OutputStream out) throws IOException {
        super(in, out);
        this.message = message;
        this.messageId = messageId;
        if (message != null) initAttributes(message);
    }

    /**
     * Copies group id, message id and character set into channel attributes, with the charset
     * boxed as an Integer.
     */
    protected void initAttributes(MQMessage msg) {
        setAttribute("message.groupId", msg.groupId);
        setAttribute("message.messageId", msg.messageId);
        setAttribute("message.charset", new Integer(msg.characterSet));
    }

    public MQMessage getMessage() {
        return message;
    }

    public byte[] getMessageId() {
        return messageId;
    }

}
