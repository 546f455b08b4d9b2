/*
 * Declares read-only accessors for a labeled item's text fields, link and integer variant.
 */
package com.branevel;

interface Labeled {
	public String getDescription();

	public String getSummary();

	public String getTitle();

	public String getUrl();

	public String getLabel();

	public int getVariant();
}
