package com.ga.condor.gossip.model;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * An e-mail as read from the comm tables: sender, receivers, subject, time, and the content split
 * into paragraphs, in which name detection marks the people the mail talks about.
 */
public class EMail {

	private final int id;
	private final Sender sender;
	private final List<Receiver> receivers;
	private final String subject;
	private final Timestamp timestamp;
	private final MailContent content;
	private final String messageId;

	public EMail(int id, Sender sender, List<Receiver> receivers, String subject, Timestamp timestamp,
			String content, String messageId) {
		this.id = id;
		this.sender = sender;
		this.receivers = receivers;
		this.subject = subject;
		this.timestamp = timestamp;
		this.content = new MailContent(content);
		this.messageId = messageId;
	}

	public Sender getSender() {
		return sender;
	}

	public List<Receiver> getReceivers() {
		return receivers;
	}

	public String getSubject() {
		return subject;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String getMessageID() {
		return messageId;
	}

	public MailContent getContent() {
		return content;
	}

	/**
	 * The text of a mail, split into paragraphs at blank lines; blank paragraphs are dropped.
	 */
	public static class MailContent {

		private final List<MailContentParagraph> paragraphs = new ArrayList<MailContentParagraph>();

		public MailContent(String text) {
			if (text == null) {
				return;
			}
			for (String p : text.split("\\r?\\n\\s*\\r?\\n")) {
				if (!p.trim().isEmpty()) {
					paragraphs.add(new MailContentParagraph(p.trim()));
				}
			}
		}

		public List<MailContentParagraph> getMailParagraphs() {
			return paragraphs;
		}
	}

	/**
	 * One paragraph of a mail with the people named in it; name detection fills the list.
	 */
	public static class MailContentParagraph {

		private final String content;
		private final List<Gossip> names = new ArrayList<Gossip>();

		public MailContentParagraph(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}

		public List<Gossip> getNames() {
			return names;
		}
	}

	public static class Receiver {

		/** How a receiver got the mail; toString is the tag stored in comm_target. */
		public enum RECEIVER_TAG {
			TO("to"), CC("cc"), BCC("bcc");

			private final String tag;

			private RECEIVER_TAG(String tag) {
				this.tag = tag;
			}

			/** The tag of a stored value, ignoring case and surrounding blanks. */
			public static RECEIVER_TAG fromString(String tag) {
				for (RECEIVER_TAG t : values()) {
					if (tag != null && t.tag.equalsIgnoreCase(tag.trim())) {
						return t;
					}
				}
				throw new IllegalArgumentException("Unknown receiver tag: " + tag);
			}

			@Override
			public String toString() {
				return tag;
			}
		}

		private final String email;
		private final RECEIVER_TAG tag;
		private final int emailId;

		public Receiver(String email, RECEIVER_TAG tag, int emailId) {
			this.email = email;
			this.tag = tag;
			this.emailId = emailId;
		}

		public String getEmail() {
			return email;
		}

		public RECEIVER_TAG getTag() {
			return tag;
		}
	}

	public static class Sender {

		private final String email;
		private final String organization;
		private final String domain;
		private String name;

		public Sender(String email, String organization, String domain) {
			this.email = email;
			this.organization = organization;
			this.domain = domain;
		}

		public String getEmail() {
			return email;
		}

		/** The sender's name, null while unknown. */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
