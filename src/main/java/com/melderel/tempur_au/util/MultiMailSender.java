/*
 * A caller fills a MultiMailSenderInfo through its setters and passes it to sendTextMail. That
 * method turns the info into SMTP properties, adds a password authenticator only when validate is
 * set, builds a new Session and message and sends it with Transport.send. Any MessagingException
 * is printed and reported as false.
 */
package com.melderel.tempur_au.util;

import java.util.Date;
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
 * Sends a plain-text mail over SMTP with JavaMail.
 */
public class MultiMailSender {

	/**
	 * Sends one text mail; false when it could not be sent.
	 */
	public boolean sendTextMail(MultiMailSenderInfo mailInfo) {
		// Stays null when validate is false, so the session sends without credentials.
		Authenticator authenticator = null;
		// 需要身份验证时创建密码验证器
		if (mailInfo.validate) {
			final String userName = mailInfo.userName;
			final String password = mailInfo.password;
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password);
				}
			};
		}
		// getInstance creates a new session on each call, so settings from one send do not carry
		// over to the next.
		Session sendMailSession = Session.getInstance(mailInfo.getProperties(), authenticator);
		try {
			Message mailMessage = new MimeMessage(sendMailSession);
			// An address that cannot be parsed throws AddressException, a MessagingException, so
			// the method returns false without sending.
			mailMessage.setFrom(new InternetAddress(mailInfo.fromAddress));
			mailMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(mailInfo.toAddress));
			mailMessage.setSubject(mailInfo.subject);
			mailMessage.setSentDate(new Date());
			mailMessage.setText(mailInfo.content);
			// Transport.send connects and sends synchronously and can block up to the 15-second
			// timeouts, so it must run off the main thread.
			Transport.send(mailMessage);
			return true;
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static class MultiMailSenderInfo {
		private String mailServerHost;
		/**
		 * SMTP defaults to port 25 unless setMailServerPort changes it.
		 */
		private String mailServerPort = "25";
		private String fromAddress;
		private String toAddress;
		private String userName;
		private String password;
		private boolean validate = false;
		private String subject;
		private String content;

		public Properties getProperties() {
			Properties p = new Properties();
			p.put("mail.smtp.host", mailServerHost);
			p.put("mail.smtp.port", mailServerPort);
			// The auth property follows validate, the same flag that decides whether an
			// authenticator is built.
			p.put("mail.smtp.auth", validate ? "true" : "false");
			// Both timeouts are in milliseconds: 15000 allows 15 seconds to connect and 15 seconds
			// for each read.
			p.put("mail.smtp.connectiontimeout", "15000");
			p.put("mail.smtp.timeout", "15000");
			return p;
		}

		public void setMailServerHost(String mailServerHost) {
			this.mailServerHost = mailServerHost;
		}

		public void setMailServerPort(String mailServerPort) {
			this.mailServerPort = mailServerPort;
		}

		public void setValidate(boolean validate) {
			this.validate = validate;
		}

		public void setFromAddress(String fromAddress) {
			this.fromAddress = fromAddress;
		}

		public void setToAddress(String toAddress) {
			this.toAddress = toAddress;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}
}
