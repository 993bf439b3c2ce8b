package com.valmelia.appstorage;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the manifest files inside an app directory.
 */
final class ManifestFilter implements FilenameFilter
{
	/**
	 * Matches any name containing "MANIFEST", case-sensitive, anywhere in the name.
	 */
	@Override public final boolean accept(File dir, String name) { return -1 != name.indexOf("MANIFEST"); }
}
