/*
 * Plain holder for one outgoing message: sender, recipients, subject, sent date, and a body given
 * as either plain text or multipart content. MailServer.send reads each field once and copies it
 * into a MIME message. No field is checked here, so a field left unset reaches send as null.
 */
package com.jalvelio.backup5.plugin.report;

import java.util.Date;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

public class Mail {

	private InternetAddress from;
	private RecipientType recipientType;
	private InternetAddress[] recipients;
	private String subject;
	private String text;
	private Date sentDate;
	private MimeMultipart content;
	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFrom(InternetAddress from) {
		this.from = from;
	}

	/**
	 * Only one recipient type is stored, so every address in the array gets that same type.
	 */
	public void setRecipients(RecipientType recipientType, InternetAddress[] recipients) {
		this.recipientType = recipientType;
		this.recipients = recipients;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public void setContent(MimeMultipart content) {
		this.content = content;
	}

	public String getSubject() {
		return subject;
	}
	
	/**
	 * When text is non-null, send uses it and ignores the multipart content, so content is used
	 * only while text stays null.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}

	public InternetAddress getFrom() {
		return from;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public MimeMultipart getContent() {
		return content;
	}

	public InternetAddress[] getRecipients() {
		return recipients;
	}

	public RecipientType getRecipientType() {
		return recipientType;
	}	
}
