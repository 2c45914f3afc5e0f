package com.ixretia.policy.saxon.extension.chart;

import java.io.File;
import java.io.IOException;

import net.sf.saxon.style.ExtensionElementFactory;

/**
 * @PremiumProductArea Chart Generation API
 */
public class ChartExtension implements ExtensionElementFactory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.style.ExtensionElementFactory#getExtensionClass(java.lang.String)
	 */
	public Class getExtensionClass(String name) {
		// Maps an element's local name to its instruction class; any other name gives null.
		if (name.equals(PieChartInstruction.ID)) {
			return PieChartInstruction.class;
		}
		if (name.equals(SeriesInstruction.ID)) {
			return SeriesInstruction.class;
		}
		return null;
	}

	/**
	 * Split certain path on absolute and relative. 
	 * All 'dotted' steps are removed. The separation is done with relativization of certain path with given root dir.  
	 * 
	 * @param rootDir root directory, must exist
	 * @param path certain path
	 * @return absolute and relative path, both ending with a separator
	 * @throws IOException
	 */
	public static String[] relativizePath(final String rootDir, final String path) throws IOException {
		// The root is canonicalized so it compares with the canonical target path when
		// relativizing.
		String r = new File(rootDir).getCanonicalPath();
		
		File f = new File(path);
		if (!f.isAbsolute()) {
			String tmp = r;
			if (!tmp.endsWith(File.separator)) {
				tmp += File.separator;
			}
			f = new File(tmp + path).getCanonicalFile();
		} else {
			f = f.getCanonicalFile();
		}
		
		String absPath = f.getPath();
		// Always gets a trailing separator, since the path is treated as a directory whether or
		// not it exists.
		if (absPath.length()>0 && !absPath.endsWith(File.separator)) {
			absPath += File.separator;
		}
		
		// Example: root /out and path img give "/out/img/" and "img/". A path equal to the root
		// gives an empty relative part, left without a separator; a path outside the root is left
		// absolute by URI.relativize.
		f = new File(new File(r).toURI().relativize(f.toURI()).getPath());
		String relPath = f.getPath();
		if (relPath.length()>0 && !relPath.endsWith(File.separator)) {
			relPath += File.separator;
		}
		return new String[]{absPath, relPath};
	}	
	
	/**
	 * Split certain path on relative. 
	 * Given path must be in rootDir directory. All 'dotted' steps are removed. 
	 * The separation is done with relativization of certain path with given root dir.  
	 * 
	 * @param rootDir root directory, must exist
	 * @param path certain path
	 * @return relative path
	 * @throws IOException
	 */	
	public static String getRelativePath(final String rootDir, final String path) throws IOException {
		String r = new File(rootDir).getCanonicalPath();
		
		File f = new File(path);
		if (!f.isAbsolute()) {
			String tmp = r;
			if (!tmp.endsWith(File.separator)) {
				tmp += File.separator;
			}
			f = new File(tmp + path).getCanonicalFile();
		} else {
			f = f.getCanonicalFile();
		}
		
		f = new File(new File(r).toURI().relativize(f.toURI()).getPath());
		String relPath = f.getPath();
		// Unlike relativizePath, a separator is added only for an existing directory.
		if (relPath.length()>0 && f.isDirectory() && !relPath.endsWith(File.separator)) {
			relPath += File.separator;
		}
		return relPath;
	}
	
	/**
	 * Split certain path to absolute. 
	 * All 'dotted' steps are removed. A relative path is resolved against given root dir.  
	 * 
	 * @param rootDir root directory, must exist
	 * @param path certain path
	 * @return absolute path
	 * @throws IOException
	 */		
	public static String getAbsolutePath(final String rootDir, final String path) throws IOException {
		String r = new File(rootDir).getCanonicalPath();
		
		File f = new File(path);
		if (!f.isAbsolute()) {
			String tmp = r;
			if (!tmp.endsWith(File.separator)) {
				tmp += File.separator;
			}
			f = new File(tmp + path).getCanonicalFile();
		} else {
			f = f.getCanonicalFile();
		}
		
		String absPath = f.getPath();
		if (absPath.length()>0 && f.isDirectory() && !absPath.endsWith(File.separator)) {
			absPath += File.separator;
		}
		return absPath;
	}
}
