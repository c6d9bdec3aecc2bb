/*
 * Plain data for one Xur item, set field by field with no checks. id is kept as a String, and
 * price and amount as ints. image has to be joined to the host before it can be loaded.
 */
package eu.brabetec.destinytools.objects;

/**
 * An item on Xur's list. image is a path relative to the bungie.net host.
 */
public class Item {
	private String id;
	private String name;
	private int price;
	private String type;
	private String image;
	private int amount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
