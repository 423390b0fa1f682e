/*
 * Collects one message through the setters, then sends it with a new JavaMail session per send
 * call, blocking until Transport.send returns and throwing MessagingException when it fails. The
 * sender, recipients, subject and body must all be set first. The credentials fixed in the
 * constructor reach the session only through its Authenticator.
 */
package com.telnevel.phoneandpebblefinder.email;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one message through Gmail's SMTP server over SSL with the given credentials. The system
 * properties mail.smtp.host, mail.smtp.port and mail.smtp.ssl.trust point it at another server.
 */
public class Mail {
	private final String user, password;
	private String[] to;
	private String from, subject, body;

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void send() throws MessagingException {
		Properties props = new Properties();
		// The system properties are read on every send, so setting them beforehand redirects the
		// next message.
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.ssl.enable", "true");
		// Without that property JavaMail's normal certificate check applies.
		if (System.getProperty("mail.smtp.ssl.trust") != null)
			props.setProperty("mail.smtp.ssl.trust", System.getProperty("mail.smtp.ssl.trust"));
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// One message carries every address as a TO recipient.
		for (String address : to)
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message);
	}
}
