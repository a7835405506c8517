package com.htc.socialnetwork;

/**
 * Stand-in for the phone maker's social-network user, the element type of the user lists that the
 * apps hand the phone's contacts. The apps call none of its members.
 */
public class User {
}
