package net.dorrilin.ardsleyschools;

import java.util.Locale;

/** The kinds of a message's attachments, and their icons. */
public class AttachType {

	public enum AttachmentType {
		IMAGE, PDF, FILE;

		/** The type whose ordinal this is, as a list's view type carries it. */
		public static AttachmentType IntToAttachType(int ordinal) {
			return values()[ordinal];
		}
	}

	/** By the MIME type, else by the name's extension. */
	public static AttachmentType DetectAttachType(String contentType, String name) {
		String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
		String file = name == null ? "" : name.toLowerCase(Locale.ROOT);
		if(type.startsWith("image/") || file.matches(".*\\.(png|jpe?g|gif|bmp|webp)")) return AttachmentType.IMAGE;
		if(type.equals("application/pdf") || file.endsWith(".pdf")) return AttachmentType.PDF;
		return AttachmentType.FILE;
	}

	public static int ResourceForAttachType(AttachmentType type) {
		return type == AttachmentType.PDF ? R.drawable.attach_pdf : R.drawable.attach_file;
	}
}
