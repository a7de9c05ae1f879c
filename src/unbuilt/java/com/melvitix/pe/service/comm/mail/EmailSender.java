/*
 * Sends plain-text email over SMTP through Spring's JavaMailSenderImpl, with an optional
 * attachment. afterPropertiesSet builds the sender from host, userName and password, so it must
 * run before any send, which otherwise fails on a null mailSender. The no-attachment and
 * String-attachment overloads both route to the ByteArrayInputStream variant, which builds a
 * multipart message and hands it to the sender.
 */
package com.melvitix.pe.service.comm.mail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.InputStreamSource;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class EmailSender implements InitializingBean {
    private Log log = LogFactory.getLog(this.getClass());
    private String host;
    private String userName;
    private String password;

    private JavaMailSenderImpl mailSender;

    public void send(String to, final String from, String subject, String bodyText, String attchmentName, ByteArrayInputStream attchmentContent, final String encoding) throws MessagingException {
        MimeMessage mimeMsg = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(mimeMsg, true, encoding);
        helper.setTo(to);
        helper.setFrom(from);
        helper.setText(bodyText);
        helper.setSubject(subject);
        // The attachment is added only when name, content and encoding are all non-null; otherwise
        // the mail goes out without it.
        if (attchmentName != null && attchmentContent != null && encoding != null) {
            final ByteArrayInputStream attachedStream = attchmentContent;
            helper.addAttachment(attchmentName, new InputStreamSource() {
                public InputStream getInputStream() throws IOException {
                    // reset rewinds to the stream's mark, its start unless mark was called, so
                    // every read of the source gets the full content.
                    attachedStream.reset();
                    return attachedStream;
                }
            });
        }
        mailSender.send(helper.getMimeMessage());
    }

    public void send(String to, final String from, String subject, String bodyText, String attchmentName, File attchmentContent, String encoding) throws MessagingException {
        MimeMessage mimeMsg = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(mimeMsg, true, encoding);
        helper.setTo(to);
        helper.setFrom(from);
        helper.setText(bodyText);
        helper.setSubject(subject);
        // Unlike the stream variant, the file is attached without a null check.
        helper.addAttachment(attchmentName, attchmentContent);
        mailSender.send(helper.getMimeMessage());
    }

    public void send(String to, String from, String subject, String bodyText, String encoding) throws UnsupportedEncodingException, MessagingException {
        // The cast picks the ByteArrayInputStream overload among three with the same shape; with
        // no name or content it sends no attachment.
        send(to, from, subject, bodyText, null, (ByteArrayInputStream) null, encoding);
    }

    public void send(String to, String from, String subject, String bodyText, String attchmentName, String attchmentContent, String encoding) throws UnsupportedEncodingException, MessagingException {
        // The text is encoded with the given charset; an unknown name raises
        // UnsupportedEncodingException.
        send(to, from, subject, bodyText, attchmentName, new ByteArrayInputStream(attchmentContent.getBytes(encoding)), encoding);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void afterPropertiesSet() {
        mailSender = new JavaMailSenderImpl();
        mailSender.setHost(host);
        mailSender.setPort(25);
        // SMTP authentication is switched on only when a user name is set; the password is applied
        // on its own.
        if (userName != null) {
            Properties javaMailProperties = new Properties();
            javaMailProperties.put("mail.smtp.auth", "true");
            mailSender.setJavaMailProperties(javaMailProperties);
            mailSender.setUsername(userName);
        }

        if (password != null) {
            mailSender.setPassword(password);
        }

    }


    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
