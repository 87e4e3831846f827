/*
 * Holds an inbox message cached in the InboxMessage table and passed between Android components as
 * a Parcelable. JSON from the message list and from a message's details is merged field by field
 * through updateFromJson, so a fuller later response fills in content without losing what an
 * earlier one set. Parceling writes the whole object as one Serializable. Attachments live in a
 * string column as JSON text and are parsed again on each read.
 */
package net.dorrilin.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A message of the inbox; _id is the server's messageID. Content, plain text, audio length and attachments may come later, with the message's details. */
@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Parcelable, Serializable {

	/**
	 * Reading back depends on writeToParcel having used writeSerializable; the two must stay
	 * paired.
	 */
	public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>() {
		@Override
		public InboxMessage createFromParcel(Parcel in) {
			return (InboxMessage) in.readSerializable();
		}

		@Override
		public InboxMessage[] newArray(int size) {
			return new InboxMessage[size];
		}
	};

	/**
	 * Primary key; JSON lacking "messageID" keeps the current id, which is 0 on a fresh object.
	 */
	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String subject;
	@DatabaseField
	private String content;
	@DatabaseField
	private String plainText;
	@DatabaseField
	private String regarding;
	@DatabaseField
	private String regardingInitials;
	@DatabaseField
	private String regardingPictureUrl;
	@DatabaseField
	private String orgName;
	@DatabaseField
	private String orgThumbnailUrl;
	/**
	 * Kept as the text of a JSON array because the column is a plain string; getAttachments parses
	 * it again.
	 */
	@DatabaseField
	private String attachments;
	@DatabaseField
	private double audioLength;
	@DatabaseField
	private long date;
	@DatabaseField
	private boolean read;
	@DatabaseField
	private boolean anonymous;

	public static InboxMessage fromJSON(JSONObject json) {
		InboxMessage message = new InboxMessage();
		updateFromJson(message, json);
		return message;
	}

	/** Takes the fields the JSON has and keeps the others; a message read here stays read. */
	public static void updateFromJson(InboxMessage message, JSONObject json) {
		// Each opt call takes the old value as its fallback, so a key absent from this JSON leaves
		// its field as it was. For example, a list entry without "message" keeps the content
		// fetched earlier with the details.
		message.id = json.optInt("messageID", message.id);
		message.subject = json.optString("subject", message.subject);
		message.content = json.optString("message", message.content);
		message.plainText = json.optString("plaintext", message.plainText);
		message.regarding = json.optString("regarding", message.regarding);
		message.regardingInitials = json.optString("regardingInitials", message.regardingInitials);
		message.regardingPictureUrl = json.optString("regardingPictureUrl", message.regardingPictureUrl);
		message.orgName = json.optString("orgName", message.orgName);
		message.orgThumbnailUrl = json.optString("orgThumbnailUrl", message.orgThumbnailUrl);
		message.audioLength = json.optDouble("audioLength", message.audioLength);
		// A date that is absent or that DateUtil cannot parse keeps the old millis, which are 0 on
		// a new message.
		message.date = BasicInfo.millis(json.optString("date"), message.date);
		// OR-ing means the server's read=false cannot clear a message already read here. Local
		// true and server false stays true; only setRead can clear it.
		message.read = message.read || json.optBoolean("read");
		message.anonymous = json.optBoolean("anonymous", message.anonymous);
		// Attachments change only when the key holds an array. A missing key or a non-array value
		// keeps the earlier list.
		if(json.optJSONArray("attachments") != null) message.setAttachments(json.optJSONArray("attachments"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The whole object goes through Java serialization, so every field must stay serializable;
		// at present they are all primitives or Strings.
		out.writeSerializable(this);
	}

	public int getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	/** The message as HTML. */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	/** The person the message is about. */
	public String getRegarding() {
		return regarding;
	}

	public String getRegardingInitials() {
		return regardingInitials;
	}

	public String getRegardingPictureUrl() {
		return regardingPictureUrl;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getOrgThumbnailUrl() {
		return orgThumbnailUrl;
	}

	/** Null where there are none. */
	public JSONArray getAttachments() {
		try {
			// A stored string that no longer parses as an array is reported as no attachments
			// instead of throwing.
			return attachments == null ? null : new JSONArray(attachments);
		} catch(JSONException e) {
			return null;
		}
	}

	public void setAttachments(JSONArray attachments) {
		// A null array clears the column, so getAttachments then returns null.
		this.attachments = attachments == null ? null : attachments.toString();
	}

	/** In seconds; 0 without audio. */
	public double getAudioLength() {
		return audioLength;
	}

	public void setAudioLength(double audioLength) {
		this.audioLength = audioLength;
	}

	public DateTime getDate() {
		return new DateTime(date);
	}

	public boolean getRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean getAnonymous() {
		return anonymous;
	}
}
