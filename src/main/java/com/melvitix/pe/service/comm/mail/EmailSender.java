/*
 * Sends SMTP mail through a Spring JavaMailSenderImpl that afterPropertiesSet builds once from the
 * host, user name, password and auth flag, so the setters must run before that call and before any
 * send. The overloads without htmlText pass false. The string-attachment overloads encode the text
 * to bytes and delegate to the stream overload, and submit unpacks a map into that same path. Each
 * full send swaps the thread's context class loader for the one that loaded the javax.mail Session
 * class and restores it in finally. It then builds a multipart message in the given encoding and
 * hands it to the sender.
 */
package com.melvitix.pe.service.comm.mail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.InputStreamSource;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class EmailSender implements InitializingBean, Transport {
	private String host;

	private String userName;

	private String password;

	/**
	 * Defaults to true, but authentication is enabled only when a user name is also set.
	 */
	private boolean smtpAuth = true;

	/**
	 * Stays null until afterPropertiesSet runs, so a send before then fails with a
	 * NullPointerException.
	 */
	private JavaMailSenderImpl sender;

	public void send(final String to, String from, String subject, String text,
			String fileName, final ByteArrayInputStream attachedStream,
			String encoding, boolean htmlText) throws MessagingException {

		// JavaMail resolves its providers through the context class loader
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(
					Session.class.getClassLoader());

			// The multipart flag is needed for addAttachment to work on this message.
			MimeMessageHelper mh = new MimeMessageHelper(sender
					.createMimeMessage(), true, encoding);
			mh.setTo(to);
			mh.setFrom(from);
			mh.setText(text, htmlText);
			mh.setSubject(subject);

			// All three must be non-null, so a null encoding sends the mail without the attachment
			// even when a name and stream are given.
			if (fileName != null && attachedStream != null && encoding != null) {
				InputStreamSource iss = new InputStreamSource() {
					public InputStream getInputStream() throws IOException {
						// the stream may be read more than once, so rewind it each time
						attachedStream.reset();
						return attachedStream;
					}
				};

				// Reset returns to the mark, which is the start of the bytes here because the
				// stream is never marked elsewhere.
				mh.addAttachment(fileName, iss);
			}
			sender.send(mh.getMimeMessage());
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	/**
	 * Mails a data map (UTF-8): EmailTo, EmailFrom, EmailSubject, EmailText, with the bytes in
	 * EmailAttachmentContent attached as EmailAttachmentFileName; there is no reply.
	 */
	public Object submit(Object input) throws CommunicationException {
		// These casts sit outside the try, so a wrong input type raises ClassCastException rather
		// than CommunicationException.
		Map data = (Map) input;
		byte[] content = (byte[]) data.get("EmailAttachmentContent");
		try {
			send((String) data.get("EmailTo"), (String) data.get("EmailFrom"), (String) data.get("EmailSubject"),
					(String) data.get("EmailText"), (String) data.get("EmailAttachmentFileName"),
					content == null ? null : new ByteArrayInputStream(content), "UTF-8");
		} catch (Exception e) {
			// Every send failure is wrapped with the cause's own message, including failures to
			// build the message.
			throw new CommunicationException(e.getMessage(), e);
		}
		// Always null, because mail has no reply.
		return null;
	}

	public void send(final String to, String from, String subject, String text,
			String fileName, final ByteArrayInputStream attachedStream,
			String encoding) throws MessagingException {
		send(to, from, subject, text, fileName, attachedStream, encoding, false);
	}

	public void send(String to, String from, String subject, String text,
			String fileName, File file, String encoding, boolean htmlText)
			throws MessagingException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(
					Session.class.getClassLoader());

			MimeMessageHelper mh = new MimeMessageHelper(sender
					.createMimeMessage(), true, encoding);
			mh.setTo(to);
			mh.setFrom(from);
			mh.setText(text, htmlText);
			mh.setSubject(subject);
			// Unlike the stream overload, this one adds the attachment without a null check.
			mh.addAttachment(fileName, file);
			sender.send(mh.getMimeMessage());
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	public void send(String to, String from, String subject, String text,
			String[] fileNames, File[] files, String encoding, boolean htmlText)
			throws MessagingException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(
					Session.class.getClassLoader());

			MimeMessageHelper mh = new MimeMessageHelper(sender
					.createMimeMessage(), true, encoding);
			mh.setTo(to);
			mh.setFrom(from);
			mh.setText(text, htmlText);
			mh.setSubject(subject);

			// Names and files are paired by index up to the shorter array; for example, 3 names
			// and 2 files give 2 attachments, and the extra name is ignored.
			for (int i = 0; i < fileNames.length && i < files.length; i++) {
				mh.addAttachment(fileNames[i], files[i]);
			}

			sender.send(mh.getMimeMessage());
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	public void send(String to, String from, String subject, String text,
			String fileName, File file, String encoding)
			throws MessagingException {
		send(to, from, subject, text, fileName, file, encoding, false);
	}

	public void send(String to, String from, String subject, String text,
			String[] fileNames, File[] files, String encoding)
			throws MessagingException {
		send(to, from, subject, text, fileNames, files, encoding, false);
	}

	public void send(String to, String from, String subject, String text,
			String encoding, boolean htmlText)
			throws UnsupportedEncodingException, MessagingException {
		// The cast makes the untyped null pick the stream overload over the File and String ones,
		// so no attachment is added.
		send(to, from, subject, text, null, (ByteArrayInputStream) null,
				encoding, htmlText);
	}

	public void send(String to, String from, String subject, String text,
			String fileName, String attachedText, String encoding,
			boolean htmlText) throws UnsupportedEncodingException,
			MessagingException {
		// The text is encoded with the same charset as the message, and an unknown charset name
		// throws before any message is built.
		send(to, from, subject, text, fileName, new ByteArrayInputStream(
				attachedText.getBytes(encoding)), encoding, htmlText);
	}

	public void send(String to, String from, String subject, String text,
			String encoding) throws UnsupportedEncodingException,
			MessagingException {
		// The cast again selects the stream overload, which then passes htmlText as false.
		send(to, from, subject, text, null, (ByteArrayInputStream) null,
				encoding);
	}

	public void send(String to, String from, String subject, String text,
			String fileName, String attachedText, String encoding)
			throws UnsupportedEncodingException, MessagingException {
		send(to, from, subject, text, fileName, new ByteArrayInputStream(
				attachedText.getBytes(encoding)), encoding);
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Must run once after the setters, because later setter calls do not reach the already built
	 * sender.
	 */
	public void afterPropertiesSet() {
		sender = new JavaMailSenderImpl();
		sender.setHost(host);
		// The SMTP port is fixed at 25 and has no setter.
		sender.setPort(25);

		// The auth property replaces the JavaMail properties only in this branch; otherwise the
		// sender keeps its defaults.
		if (smtpAuth && userName != null) {
			Properties props = new Properties();
			props.put("mail.smtp.auth", "true");
			sender.setJavaMailProperties(props);
			sender.setUsername(userName);
		}

		// The password is applied even when authentication stays off.
		if (password != null) {
			sender.setPassword(password);
		}
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSmtpAuth(boolean smtpAuth) {
		this.smtpAuth = smtpAuth;
	}
}
