package com.project.mediacenter.common;

public class UserInfo {

	public String mUserName;
	public String mPassword;
	// the new password while a change is pending
	public String mPasswordT;
	// PROCESSING, or the server's answer: SUCCESS, FAILED, ...
	public String mStatus;
	public String mSessionId;

	// back to logged out
	public void reset()
	{
		mUserName = null;
		mPassword = null;
		mPasswordT = null;
		mStatus = null;
		mSessionId = null;
	}
}
