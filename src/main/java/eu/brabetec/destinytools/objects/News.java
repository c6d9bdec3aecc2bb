package eu.brabetec.destinytools.objects;

/**
 * A news entry. timestamp is in epoch seconds, content is HTML and cover an image URL.
 */
public class News {
	private String title;
	private int timestamp;
	private String content;
	private String cover;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}
}
