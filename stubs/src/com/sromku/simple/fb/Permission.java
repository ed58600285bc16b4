// Stand-in for Simple Facebook (social sign-in library): the permissions an app may ask for, each
// a read or a publish permission.
package com.sromku.simple.fb;

public enum Permission {
	PUBLIC_PROFILE("public_profile", Type.READ),
	USER_GROUPS("user_groups", Type.READ),
	USER_BIRTHDAY("user_birthday", Type.READ),
	USER_LIKES("user_likes", Type.READ),
	USER_PHOTOS("user_photos", Type.READ),
	USER_VIDEOS("user_videos", Type.READ),
	USER_FRIENDS("user_friends", Type.READ),
	USER_EVENTS("user_events", Type.READ),
	USER_RELATIONSHIPS("user_relationships", Type.READ),
	READ_STREAM("read_stream", Type.READ),
	PUBLISH_ACTION("publish_actions", Type.PUBLISH);

	public enum Type {
		READ, PUBLISH
	}

	private final String value;
	private final Type type;

	Permission(String value, Type type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}
}
