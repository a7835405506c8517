/*
 * A single-method contract, so an implementation can be a small class or an anonymous one.
 */
package com.htc.htctwitter;

/**
 * Turns the page link a photo host gives for a picture into the link of the picture itself, or
 * null when the link is not the host's.
 */
public interface PhotoParser {
	String parseLink(String target);
}
