package com.htc.socialnetwork;

/**
 * Stand-in for the phone maker's social-network user, the element type of the user lists that the
 * apps hand the phone's contacts: the user's handle on the service and the user's latest status
 * with its time (ms).
 */
public class User {
    public final String name;
    public final String status;
    public final long statusTime;

    public User(String name, String status, long statusTime) {
        this.name = name;
        this.status = status;
        this.statusTime = statusTime;
    }
}
