/*
 * Wraps a SoapMessage and adds a payload slot from MessagePayloadAware. Almost every method
 * forwards straight to the wrapped message. addAttachment with a File returns null without
 * touching the wrapped message, and getFaultCode returns null. The payload is held only by this
 * wrapper and is independent of the message's body and header.
 */
package com.melvitix.pe.channel.ws;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.springframework.core.io.InputStreamSource;
import org.springframework.ws.mime.Attachment;
import org.springframework.ws.mime.AttachmentException;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapBodyException;
import org.springframework.ws.soap.SoapEnvelope;
import org.springframework.ws.soap.SoapEnvelopeException;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapHeaderException;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.SoapVersion;
import org.w3c.dom.Document;

public class SoapMessageDelegator implements SoapMessage,MessagePayloadAware {
	private SoapMessage delegator;
	private Object payload;
	/**
	 * The wrapped message must be non-null, since every forwarding method dereferences it.
	 */
	public SoapMessageDelegator(SoapMessage delegator){
		this.delegator=delegator;
	}
	public boolean isXopPackage() {
		return delegator.isXopPackage();
	}
	public boolean convertToXopPackage() {
		return delegator.convertToXopPackage();
	}
	public Attachment getAttachment(String contentId)
			throws AttachmentException {
		return delegator.getAttachment(contentId);
	}
	public Iterator getAttachments() throws AttachmentException {
		return delegator.getAttachments();
	}
	public Attachment addAttachment(String contentId, File file)
			throws AttachmentException {
		// This overload does not reach the wrapped message; the other two addAttachment overloads
		// do.
		return null;
	}
	@Override
	public Attachment addAttachment(String contentId,
			InputStreamSource inputStreamSource, String contentType) {
		return delegator.addAttachment(contentId, inputStreamSource, contentType);
	}
	@Override
	public Attachment addAttachment(String contentId, DataHandler dataHandler) {
		return delegator.addAttachment(contentId, dataHandler);
	}
	@Override
	public Source getPayloadSource() {
		return delegator.getPayloadSource();
	}
	@Override
	public Result getPayloadResult() {
		return delegator.getPayloadResult();
	}
	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		delegator.writeTo(outputStream);
	}
	@Override
	public boolean hasFault() {
		return delegator.hasFault();
	}
	public String getFaultReason() {
		return delegator.getFaultReason();
	}
	public SoapEnvelope getEnvelope() throws SoapEnvelopeException {
		return delegator.getEnvelope();
	}
	public String getSoapAction() {
		return delegator.getSoapAction();
	}
	/**
	 * The action is set on the wrapped message itself, so it is also visible through getDelegator.
	 */
	public void setSoapAction(String soapAction) {
		delegator.setSoapAction(soapAction);
	}
	public SoapBody getSoapBody() throws SoapBodyException {
		return delegator.getSoapBody();
	}
	public SoapHeader getSoapHeader() throws SoapHeaderException {
		return delegator.getSoapHeader();
	}
	public SoapVersion getVersion() {
		return delegator.getVersion();
	}
	/**
	 * The payload starts as null and is never written into the wrapped message.
	 */
	public Object getPayload() {
		return this.payload;
	}
	public void setPayload(Object payload) {
		this.payload=payload;
	}
	/**
	 * Returns the wrapped message itself, so changes made through either object reach the same
	 * message.
	 */
	public SoapMessage getDelegator() {
		return delegator;
	}
	public Document getDocument() {
		return delegator.getDocument();
	}
	public void setDocument(Document document) {
		delegator.setDocument(document);
	}
	/**
	 * Returns null without consulting the wrapped message, even when it holds a fault.
	 */
	public QName getFaultCode() {
		return null;
	}
	
}
