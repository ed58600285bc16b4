// Stand-in for Simple Facebook (social sign-in library): a post to publish on the user's wall.
package com.sromku.simple.fb.entities;

/**
 * Holds a wall post filled field by field through its Builder; toString leaves out the
 * description.
 */
public class Feed {

	private final String name, caption, description, picture, link;

	private Feed(Builder b) {
		name = b.name;
		caption = b.caption;
		description = b.description;
		picture = b.picture;
		link = b.link;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}

	public String getPicture() {
		return picture;
	}

	public String getLink() {
		return link;
	}

	@Override
	public String toString() {
		return "Feed{name=" + name + ", caption=" + caption + ", picture=" + picture + ", link=" + link + "}";
	}

	public static class Builder {
		private String name, caption, description, picture, link;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setCaption(String caption) {
			this.caption = caption;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public Builder setLink(String link) {
			this.link = link;
			return this;
		}

		public Feed build() {
			return new Feed(this);
		}
	}
}
