package com.htc.util.backup;

/**
 * Stand-in for the phone maker's backup framework: a dotted version number such as "1.2.10",
 * compared part by part as numbers.
 */
public class Version {
    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    public static Version parse(String version) {
        String[] items = version.trim().split("\\.");
        int[] parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = Integer.parseInt(items[i].replaceAll("\\D.*", "0"));
        }
        return new Version(parts);
    }

    public boolean lessEqualThan(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs;
            }
        }
        return true;
    }
}
