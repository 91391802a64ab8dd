/*
 * Holds one SMS's fields as strings, set directly by the handler and read by the writers in this
 * package. toString leaves out mName.
 */
package com.caltelix.msg.backup;

public class SmsItem {
        String mAddress;
        String mGroup;
		String mDate;
		String mProtocol;
		String mRead;
		String mStatus;
		String mType;
		String mBody;
		String mSubject;
		String mName;
		
		
		@Override
		public String toString() {
			return "SmsItem [mAddress=" + mAddress + ", mGroup=" + mGroup
					+ ", mDate=" + mDate + ", mProtocol=" + mProtocol
					+ ", mRead=" + mRead + ", mStatus=" + mStatus + ", mType="
					+ mType + ", mBody=" + mBody + ", mSubject=" + mSubject
					+ "]";
		}
		

}
