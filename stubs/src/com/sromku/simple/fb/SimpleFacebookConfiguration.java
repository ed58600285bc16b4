// Stand-in for Simple Facebook (social sign-in library): the application's id, permissions and
// audience.
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

/**
 * Holds what a Builder collected, unchecked; this stub reads it back only through getAppId and
 * toString.
 */
public class SimpleFacebookConfiguration {

	private final String appId;
	private final Permission[] permissions;
	private final SessionDefaultAudience audience;
	private final boolean allAtOnce;

	private SimpleFacebookConfiguration(Builder b) {
		appId = b.appId;
		permissions = b.permissions;
		audience = b.audience;
		allAtOnce = b.allAtOnce;
	}

	public String getAppId() {
		return appId;
	}

	@Override
	public String toString() {
		return "appId=" + appId + " permissions=" + java.util.Arrays.toString(permissions) + " audience=" + audience
				+ " askForAllAtOnce=" + allAtOnce;
	}

	public static class Builder {
		private String appId;
		private Permission[] permissions = new Permission[0];
		private SessionDefaultAudience audience = SessionDefaultAudience.FRIENDS;
		private boolean allAtOnce;

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			this.permissions = permissions;
			return this;
		}

		public Builder setDefaultAudience(SessionDefaultAudience audience) {
			this.audience = audience;
			return this;
		}

		public Builder setAskForAllPermissionsAtOnce(boolean allAtOnce) {
			this.allAtOnce = allAtOnce;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}
}
