/*
 * Holds one member's profile and status values (moderator flag, avatar URL, online flag, last-seen
 * text, pseudonym and shoutout) behind plain getters and setters, with no checks or conversion.
 */
package sg.landevik.app.model;

public class Members {

	/**
	 * Both booleans default to false until set. Their getters are named is_moderator() and
	 * is_online(), not isModerator style.
	 */
	private boolean is_moderator;
	private String avatar_url;
	private boolean is_online;
	/**
	 * Kept as raw text, with no parsing or format check here.
	 */
	private String last_seen;
	private String pseudonym;
	private String shoutout;
	
	public boolean is_moderator() {
		return is_moderator;
	}
	public void setIs_moderator(boolean is_moderator) {
		this.is_moderator = is_moderator;
	}
	public String getAvatar_url() {
		return avatar_url;
	}
	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}
	public boolean is_online() {
		return is_online;
	}
	public void setIs_online(boolean is_online) {
		this.is_online = is_online;
	}
	public String getLast_seen() {
		return last_seen;
	}
	public void setLast_seen(String last_seen) {
		this.last_seen = last_seen;
	}
	public String getPseudonym() {
		return pseudonym;
	}
	public void setPseudonym(String pseudonym) {
		this.pseudonym = pseudonym;
	}
	public String getShoutout() {
		return shoutout;
	}
	public void setShoutout(String shoutout) {
		this.shoutout = shoutout;
	}
	
	
}
