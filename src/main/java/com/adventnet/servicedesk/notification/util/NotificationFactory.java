package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends the application's mail by SMTP to the server of the settings mail.smtp.host and
 * mail.smtp.port, from the address of the setting mail.from.
 */
public class NotificationFactory {
	private static final NotificationFactory FACTORY = new NotificationFactory();

	private NotificationFactory() {
	}

	public static NotificationFactory getInstance() {
		return FACTORY;
	}

	public void sendMail(OutgoingMail mail) throws Exception {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", ServerStartup.getSetting("mail.smtp.host", "127.0.0.1"));
		properties.put("mail.smtp.port", ServerStartup.getSetting("mail.smtp.port", "2525"));
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		message.setFrom(new InternetAddress(ServerStartup.getSetting("mail.from", "servicedesk@localhost")));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.getToAddress()));
		message.setSubject(mail.getTitle(), "UTF-8");
		String contentType = mail.getContentType() + "; charset=UTF-8";
		Map<?, ?> inline = mail.getInlineAttachments();
		if (inline == null || inline.isEmpty()) {
			message.setContent(mail.getDescription(), contentType);
		} else {
			MimeMultipart related = new MimeMultipart("related");
			MimeBodyPart body = new MimeBodyPart();
			body.setContent(mail.getDescription(), contentType);
			related.addBodyPart(body);
			for (Map.Entry<?, ?> file : inline.entrySet()) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(new File(file.getValue().toString()));
				part.setContentID("<" + file.getKey() + ">");
				part.setDisposition(Part.INLINE);
				related.addBodyPart(part);
			}
			message.setContent(related);
		}
		Transport.send(message);
	}
}
