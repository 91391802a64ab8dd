/*
 * Describes an event by a text description, a source string and a Notifiers recipient. It also has
 * a readable toString for logging.
 */
package client.core.model;

/**
 * 事件 描述、来源、与接受者
 */
public class Event {

	private String mFrom = "";

	private String mDesc = "";

	private Notifiers mEventTo = null;

	public Event() {
		this("");
	}

	public Event(String From) {
		this(From, "");
	}

	public Event(String From, String to) {
		this.setFrom(From);
	}

	public void setDesc(String desc) {
		this.mDesc = desc;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void setTo(Notifiers eventTo) {
		mEventTo = eventTo;
	}

	public Notifiers getNotifiers() {
		return mEventTo;
	}

	public String getFrom() {
		return mFrom;
	}

	@Override
	public String toString() {
		// Uses the runtime class name plus hashCode as an identity; a fresh Event prints as
		// (Event@<hash> :desc '' :from '' null).
		return String.format("(%s :desc '%s' :from '%s' %s)",
				getClass().getSimpleName() + "@" + hashCode(), getDesc(),
				getFrom(), getNotifiers());
	}
}
