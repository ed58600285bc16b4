// Stand-in for Simple Facebook (social sign-in library): a picture to publish, from a file.
package com.sromku.simple.fb.entities;

import java.io.File;

public class Photo {

	private final File image;

	private Photo(Builder b) {
		image = b.image;
	}

	public File getImage() {
		return image;
	}

	@Override
	public String toString() {
		return "Photo{image=" + image + "}";
	}

	public static class Builder {
		private File image;

		public Builder setImage(File image) {
			this.image = image;
			return this;
		}

		public Photo build() {
			return new Photo(this);
		}
	}
}
