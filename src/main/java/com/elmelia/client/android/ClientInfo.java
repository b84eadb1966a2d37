package com.elmelia.client.android;

/**
 * Every field, duration included, is a plain string and stays null until assigned.
 */
final class ClientInfo {
	String category;
	String title;
	String duration;
	String description;
	String author;
	String tags;
	String thumbnailUrl;
	String videoUrl;
}
