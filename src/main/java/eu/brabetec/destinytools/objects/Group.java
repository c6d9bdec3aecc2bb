/*
 * Carries one player group's fields with no checks: each setter stores its value as given, so
 * ranges such as amount or level are whatever the caller supplies. user has a setter but no getter
 * here.
 */
package eu.brabetec.destinytools.objects;

/**
 * An open player group. begin is in epoch seconds; activity indexes the category's activity names.
 */
public class Group {
	private int id;
	private String user;
	/**
	 * Held as int seconds; converting to milliseconds needs a long factor, as in begin * 1000L,
	 * since int multiplication overflows.
	 */
	private int begin;
	private int activity;
	private int amount;
	private String language;
	private boolean headset;
	private int level;
	private String comment;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isHeadset() {
		return headset;
	}

	public void setHeadset(boolean headset) {
		this.headset = headset;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
