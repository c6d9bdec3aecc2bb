package eu.brabetec.destinytools.objects;

/**
 * A public event on a planet: place indexes R.array.places, start is in epoch seconds and the event
 * repeats every interval hours.
 */
public class Event {
	private int place;
	private int start;
	private double interval;
	private String[] type = new String[0];

	public int getPlace() {
		return place;
	}

	public void setPlace(int place) {
		this.place = place;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setInterval(double interval) {
		this.interval = interval;
	}

	public String[] getType() {
		return type;
	}

	/**
	 * Takes the comma-joined types, e.g. "a,b".
	 */
	public void setType(String types) {
		this.type = types.length() > 0 ? types.split(",") : new String[0];
	}

	/**
	 * Seconds from now to the event's nearest occurrence. Negative once that occurrence has begun,
	 * e.g. -120 for one that began two minutes ago.
	 */
	public static double getRemaining(Event event) {
		double now = System.currentTimeMillis() / 1000d;
		double period = event.interval * 3600;
		double since = now - event.start;
		// Before the first occurrence, or without a repeat, the start itself is the nearest one.
		if (since < 0 || period <= 0)
			return -since;
		double sinceLast = since % period;
		if (sinceLast <= period / 2)
			return -sinceLast;
		return period - sinceLast;
	}
}
