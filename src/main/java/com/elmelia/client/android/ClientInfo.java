package com.elmelia.client.android;

/**
 * Every field, alpha included, is a plain string and stays null until assigned.
 */
final class ClientInfo {
	String title;
	String xhtml;
	String alpha;
	String transparentView;
	String barLocation;
	String closeButtonLocation;
	String animationId;
	String skipAfter;
}
