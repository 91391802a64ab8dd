package client.core.model;

/**
 * Start and end time of a task; the life time runs to now while the end is not touched.
 */
public class TimeStamp {
	public enum Tag {
		START_TIME, END_TIME
	}

	private long mStart = System.currentTimeMillis();

	/**
	 * 0 means not ended yet, and touching START_TIME resets it. Example: a start of 1000 and an
	 * end of 3500 give 2.5 s.
	 */
	private long mEnd = 0;

	public void touch(Tag tag) {
		if (tag == Tag.START_TIME) {
			mStart = System.currentTimeMillis();
			mEnd = 0;
		} else {
			mEnd = System.currentTimeMillis();
		}
	}

	public double getLifeTimeSec() {
		long end = (mEnd == 0) ? System.currentTimeMillis() : mEnd;
		return (end - mStart) / 1000.0;
	}
}
