/*
 * Builds and sends one MIME message per sendMail call through JavaMail. The SMTP host, port and
 * sender address come from ServerStartup settings with local defaults, and the display name comes
 * from the account through AccountUtil. Mail with inline attachments becomes a multipart/related
 * message whose parts carry Content-IDs the body can reference; all other mail is sent as a single
 * part. getSelectQuery separately builds the left-joined query of a request's data that templates
 * read by alias.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.mspdesk.util.AccountUtil;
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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Sends the application's mail by SMTP to the server of the settings mail.smtp.host and
 * mail.smtp.port, from the address of the setting mail.from, named after the sender name of the
 * account the mail is sent for (its outgoing mail server's).
 */
public class NotificationFactory {
	/**
	 * Created eagerly during class initialisation, so getInstance needs no locking. The instance
	 * holds no state.
	 */
	private static final NotificationFactory FACTORY = new NotificationFactory();

	private NotificationFactory() {
	}

	public static NotificationFactory getInstance() {
		return FACTORY;
	}

	public void sendMail(OutgoingMail mail) throws Exception {
		// A new Properties and Session are built on every call, so changed settings apply to the
		// next mail.
		Properties properties = new Properties();
		properties.put("mail.smtp.host", ServerStartup.getSetting("mail.smtp.host", "127.0.0.1"));
		properties.put("mail.smtp.port", ServerStartup.getSetting("mail.smtp.port", "2525"));
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		// A null account id skips the lookup, and the null display name leaves the From header as
		// a bare address.
		String senderName = mail.getAccountId() == null ? null : AccountUtil.getInstance().getSenderName(mail.getAccountId());
		message.setFrom(new InternetAddress(ServerStartup.getSetting("mail.from", "servicedesk@localhost"), senderName, "UTF-8"));
		// InternetAddress.parse accepts a comma-separated list and throws AddressException for
		// malformed input, which aborts the send.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.getToAddress()));
		if (mail.getCcAddress() != null) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.getCcAddress()));
		}
		message.setSubject(mail.getTitle(), "UTF-8");
		// For example, a content type of "text/html" becomes "text/html; charset=UTF-8", matching
		// the UTF-8 subject.
		String contentType = mail.getContentType() + "; charset=UTF-8";
		Map<?, ?> inline = mail.getInlineAttachments();
		if (inline == null || inline.isEmpty()) {
			message.setContent(mail.getDescription(), contentType);
		} else {
			// The "related" subtype ties the inline parts to the body so that they are shown in
			// place rather than as separate attachments.
			MimeMultipart related = new MimeMultipart("related");
			MimeBodyPart body = new MimeBodyPart();
			body.setContent(mail.getDescription(), contentType);
			related.addBodyPart(body);
			for (Map.Entry<?, ?> file : inline.entrySet()) {
				MimeBodyPart part = new MimeBodyPart();
				// The map value is read as a file path and its file is attached to the part.
				part.attachFile(new File(file.getValue().toString()));
				// The key is wrapped in angle brackets to form the Content-ID. For example, key
				// "logo" becomes "<logo>", which an HTML body references as cid:logo.
				part.setContentID("<" + file.getKey() + ">");
				part.setDisposition(Part.INLINE);
				related.addBodyPart(part);
			}
			message.setContent(related);
		}
		// Transport.send opens the connection, sends and closes it, and throws MessagingException
		// if sending fails.
		Transport.send(message);
	}

	/**
	 * The query of everything about one request ("Request"): the request, its state, status, queue,
	 * account, site (alias Site), requester (Requester, RequesterDetails), technician (Technician) and
	 * billing contract. Templates name these aliases and their columns.
	 */
	public SelectQuery getSelectQuery(String module, Long id) {
		// Only the "Request" module is supported; any other module name fails immediately.
		if (!"Request".equals(module)) {
			throw new IllegalArgumentException("No notification data for " + module);
		}
		// Each row holds: the alias joined from, the table, the from column, the to column and the
		// new alias. Order matters because a row may join from an alias that an earlier row
		// defined, such as RequesterDetails joining from Requester.
		String[][] joins = {
			{"WorkOrder", "WorkOrderStates", "WORKORDERID", "WORKORDERID", "WorkOrderStates"},
			{"WorkOrderStates", "StatusDefinition", "STATUSID", "STATUSID", "StatusDefinition"},
			{"WorkOrderStates", "QueueDefinition", "QUEUEID", "QUEUEID", "QueueDefinition"},
			{"WorkOrderStates", "AaaUser", "OWNERID", "USER_ID", "Technician"},
			{"WorkOrder", "WorkOrderAccountMapping", "WORKORDERID", "WORKORDERID", "WorkOrderAccountMapping"},
			{"WorkOrderAccountMapping", "AccountDefinition", "ACCOUNTID", "ORG_ID", "AccountDefinition"},
			{"WorkOrder", "SDOrganization", "SITEID", "ORG_ID", "Site"},
			{"WorkOrder", "AaaUser", "REQUESTERID", "USER_ID", "Requester"},
			{"Requester", "SDUser", "USER_ID", "USERID", "RequesterDetails"},
			{"WorkOrder", "WorkOrderToContract", "WORKORDERID", "WORKORDERID", "WorkOrderToContract"},
			{"WorkOrderToContract", "AccountContract", "CONTRACTID", "CONTRACTID", "AccountContract"},
		};
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		for (String[] join : joins) {
			// join: the alias joined to, the table, its column pair and the table's alias
			query.addJoin(new Join(Table.getTable(join[0]), Table.getTable(join[1], join[4]), new String[] {join[2]}, new String[] {join[3]}, Join.LEFT_JOIN));
			// Selects every column under each alias, so templates can tell apart the two AaaUser
			// joins (Technician and Requester).
			query.addSelectColumn(Column.getColumn(join[4], "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
		return query;
	}
}
