/*
 * Holds a Topic together with a choose flag that starts false and changes only through setChoose.
 */
package com.jalvotra.expenser.data;

import com.jalvotra.expenser.frame.data.Topic;

public class TopicData {
	private boolean mIsChoose;
	private Topic mTopic;
	
	public Topic getTopic() {
		return mTopic;
	}
	
	public void setTopic(Topic topic) {
		mTopic = topic;
	}
	
	public boolean isChoose() {
		return mIsChoose;
	}
	
	public void setChoose(boolean choose) {
		mIsChoose = choose;
	}
	
}
