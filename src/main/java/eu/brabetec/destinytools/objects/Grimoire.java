/*
 * Holds one grimoire card's data through plain getters and setters, with no checks or logic: each
 * setter stores its value as given. The crop fields are separate ints kept apart from the image
 * URL, so whoever draws the card applies them. earned and points are independent ints that nothing
 * here relates. jStats starts as an empty JSONArray, so a card built without stats returns an
 * empty array rather than null.
 */
package eu.brabetec.destinytools.objects;

import org.json.JSONArray;

/**
 * One grimoire card. The image is cropped by x, y, width and height.
 */
public class Grimoire {
	private String title;
	private String image;
	private int earned;
	private int points;
	private boolean owned;
	private String description;
	private String howTo;
	/**
	 * Together these describe the crop rectangle inside the image named by image.
	 */
	private int x, y, width, height;
	private String theme;
	private String page;
	private String intro;
	/**
	 * Stays empty for a card without stats.
	 */
	private JSONArray jStats = new JSONArray();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getEarned() {
		return earned;
	}

	public void setEarned(int earned) {
		this.earned = earned;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHowTo(String howTo) {
		this.howTo = howTo;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public JSONArray getjStats() {
		return jStats;
	}

	/**
	 * Replaces the default empty array; passing null makes getjStats return null afterwards.
	 */
	public void setjStats(JSONArray jStats) {
		this.jStats = jStats;
	}
}
