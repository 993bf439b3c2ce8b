/*
 * Orders dotted numeric versions part by part, treating the missing parts of the shorter string as
 * 0. For example, "1.10" ranks above "1.9" and "1.0" equals "1". equals reuses compareTo, so
 * versions that compare as 0 are equal.
 */
package com.valmelia.hap;

/**
 * Dotted numeric version, compared part by part.
 * A null or malformed string is stored as INVALID_VERSION.
 */
public class Version implements Comparable<Version>{
	private static final String TAG = "Version";
	public static final String INVALID_VERSION = "InvalidVersion";
	private String version;

	public final String get() {
		return this.version;
	}

	public Version(String version) {
		if(version == null) {
			this.version = INVALID_VERSION;
		} else if(!version.matches("[0-9]+(\\.[0-9]+)*")) {
			this.version = INVALID_VERSION;
		} else {
			this.version = version;
		}
	}

	@Override
	public int compareTo(Version that) {
		// Any version ranks above null.
		if(that == null)
			return 1;
		// An invalid version ranks below any valid one and equals another invalid one.
		if(this.get().equals(INVALID_VERSION) || that.get().equals(INVALID_VERSION))
			return Boolean.compare(that.get().equals(INVALID_VERSION), this.get().equals(INVALID_VERSION));
		String[] thisParts = this.get().split("\\.");
		String[] thatParts = that.get().split("\\.");
		// For "1.2" against "1.2.1" the length is 3; parts 1 and 2 match, then 0 is less than 1,
		// so the result is -1.
		int length = Math.max(thisParts.length, thatParts.length);
		for(int i = 0; i < length; i++) {
			int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
			int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
			if(thisPart < thatPart)
				return -1;
			if(thisPart > thatPart)
				return 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object that) {
		if(this == that)
			return true;
		if(that == null)
			return false;
		if(this.getClass() != that.getClass())
			return false;
		// Only Version objects of exactly the same class can be equal, and only when compareTo
		// gives 0.
		return this.compareTo((Version) that) == 0;
	}
}
