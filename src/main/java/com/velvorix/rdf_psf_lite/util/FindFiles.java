package com.velvorix.rdf_psf_lite.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class FindFiles {

	/**
	 * Search the specified file under designated folders.
	 * @param fileToFind File name to find 
	 * @param subDirectory String the path of the found file must contain (or null for no restriction)
	 * @param preferredSubDirectory Preferred sub-directory string (for more efficient searching)
	 * @param rootDirs Array of root directories to search (may also include file)
	 * @param directorycache Directory list cache containing previously found directory entries
	 * @return Absolute path of the file if it was found, otherwise null
	 * @throws Exception No file root directories defined
	 */
	public static String findFilePlain(String fileToFind, String subDirectory, String preferredSubDirectory, String[] rootDirs,
			Map<String, File[]> directorycache) throws Exception {
		if (rootDirs == null || rootDirs.length == 0)
			throw new Exception("Error: No file root directories defined");
		
		// Note: directorycache has structure <upper-case-dir-path> -> listFiles()
	
		LinkedList<String> todo = new LinkedList<String>();
		for (String rootDir : rootDirs) {
			// Roots whose path contains preferredSubDirectory, compared case-insensitively, are
			// searched first; preferredSubDirectory must not be null.
			if (rootDir.toUpperCase().indexOf(preferredSubDirectory.toUpperCase()) >= 0)
				todo.addFirst(rootDir);
			else
				todo.addLast(rootDir);
		}
	
		// Start search
		while (todo.size() > 0) {
			String dir = todo.removeFirst();
			File fdir = new File(dir);
			// Anything that is not a directory, including a missing path, is treated as a file and
			// matched by name only.
			if (!fdir.isDirectory()) {
				if (fdir.getName().equalsIgnoreCase(fileToFind)
						&& (subDirectory == null || fdir.getPath().toUpperCase().contains(subDirectory.toUpperCase())))
					return fdir.getAbsolutePath();
				// We found a not-matching file. Continue in the loop. Hopefully we find what we are looking for somewhere else :-)
				continue;
			}
	
			// The file is a directory (otherwise we would have found the file above!). Get this directory and push the subdirectories :-)
			File[] files = directorycache == null ? null : directorycache.get(dir.toUpperCase());
			// An empty cached listing is treated like a miss and listed again.
			if (files == null || files.length == 0) {
				// Need to get the directory 
				files = fdir.listFiles(); // May be null under Windows, if the user does not have permission (e.g. INFO/CD1)
				if (directorycache != null)
					directorycache.put(dir.toUpperCase(), files);
			}
			if (files == null)
				// Directory not readable - skip it
				continue;
	
			for (File f : files) {
				// Matching children go to the front of the queue, so the search runs depth-first
				// into them; the rest are appended and wait behind them.
				if (f.getPath().toUpperCase().indexOf(preferredSubDirectory.toUpperCase()) >= 0)
					// This is the right path (heuristics, may be wrong, e.g. for /EU/ tiles if "EU" is part of the root directory name) -> search first
					todo.addFirst(f.getPath());
				else
					// Add at the end of the list, so that we descent hierarchies (DFS)
					todo.addLast(f.getPath());
			}
		}
		// When we found nothing, return null
		return null;
	}

	/**
	 * Search the specified compressed file under designated folders or zip files.
	 * @param fileToFind File name to find (may also be prefixed with directory path yy/yy/yyyy)
	 * @param rootDirs Ordered list of search root directories
	 * @param previousFoundInPath Up-comment: Where we previously found another file in the same map (directory prefix) 
	 * @param directorycache Up-comment: Cache of previous found directory elements
	 * @param filePathHolder This is an out-parameter: After successful completion, it contains the full file name of where the file was found (including the primary input path)
	 * @return InputStream if file was found, otherwise null
	 * @throws Exception Exception finding the file (file not existing is not an exception but will result in nor filePathHolder)
	 */
	public static InputStream findFilePlainOrZip(String fileToFind, String[] rootDirs,
			String previousFoundInPath, Map<String, File[]> directorycache, String[] filePathHolder) throws Exception {
		LinkedList<String> todo = new LinkedList<String>();
		for (String rootDir : rootDirs)
			todo.add(rootDir);
	
		// Start search
		main_loop:
		while (todo.size() > 0) {
			String dir = todo.removeFirst();
			if (dir == null)
				continue;
	
			// Try direct name (optimization if fileToFind contains a directory structure)
			File f = new File(dir + "/" + fileToFind);
			if (f.exists()) {
				filePathHolder[0] = f.getPath();
				// previousFoundInPath is a local parameter, so this assignment is not seen by the
				// caller.
				previousFoundInPath = filePathHolder[0];
				return new FileInputStream(f);
			}
	
			f = new File(dir);
			if (f.isDirectory()) {
				// The file is a directory (otherwise we would have found the file above!). Get this directory and push the subdirectories :-)
				File[] files = directorycache.get(dir.toUpperCase());
				if (files == null)
					files = f.listFiles(); // May be null under Windows, if the user does not have permission (e.g. INFO/CD1)
				if (files == null)
					// Nothing here - directory not readable
					continue main_loop;
				// Unlike findFilePlain, directorycache must not be null here.
				directorycache.put(dir.toUpperCase(), files);
	
				// Drops the last 6 characters of fileToFind, so the name must be longer than 6
				// characters and at least 3 long after trimming, or charAt/substring below throw.
				String targetDir = fileToFind.substring(0, fileToFind.length() - 6).toUpperCase();
				char c0 = targetDir.charAt(0);
				char c1 = targetDir.charAt(1);
				String best = null;
				for (File subfile : files) {
					if (subfile.isDirectory()) {
						String fileName2 = subfile.getName().toUpperCase();
						if (previousFoundInPath != null && previousFoundInPath.toUpperCase().startsWith(subfile.getPath().toUpperCase())) {
							// This is the best option: previous-file-outside-zip contains subfile directory path, so this directory is likely where our file is
							// or at least closer to it than all the others :-)
							todo.addFirst(subfile.getAbsolutePath());
							best = subfile.getAbsolutePath();
						} else if (fileName2.replace('\\', '/').matches(targetDir.substring(0, 2).replace('\\', '/') + ".*_.*_" + targetDir.substring(3).replace('\\', '/'))) {
							// expected directory name (matches RDF TOC XML but may include some prefix)
							todo.addFirst(subfile.getAbsolutePath());
							best = subfile.getAbsolutePath();
						} else if (fileName2.length() > 1 && fileName2.charAt(0) == c0 && fileName2.charAt(1) == c1)
							// Boost this directory because it matches the first two charcters of the filename to find
							todo.addFirst(subfile.getAbsolutePath());
						else if (fileName2.indexOf("LANDMARK") >= 0)
							// Probably it is this stupid LandMark folder (e.g. ".../LandMarks/LM/...")
							todo.addFirst(subfile.getAbsolutePath());
						else
							// Add at the end of the list, so that we descent hierarchies (DFS)
							todo.addLast(subfile.getAbsolutePath());
					} else if (subfile.getName().toUpperCase().endsWith(".ZIP"))
						todo.addLast(subfile.getAbsolutePath());
				}
				// When several entries are marked best, the last one wins; it is moved ahead of
				// the other front-queued entries.
				if (best != null) {
					todo.remove(best); // Move best to the front
					todo.addFirst(best);
				}
	
			} else {
				// Not a directory
				if (!f.getName().toUpperCase().endsWith(".ZIP"))
					continue main_loop;
				if (f.getName().equals("Enhanced_Feature_Types_LAT_Q409_EU_3DLandmarks.zip")) // Skip this particular ZIP file
					continue main_loop;
				try {
					// The ZipFile stays open while the returned stream is read, and closes with it.
					InputStream streamFromZip = FindFiles.findFileInZip(new ZipFile(f), fileToFind, filePathHolder);
					if (streamFromZip != null) {
						// filePathHolder first holds the entry path inside the ZIP; it is prefixed
						// with the ZIP path so the result reads like dir/x.zip/entry.
						filePathHolder[0] = dir + "/" + filePathHolder[0];
						previousFoundInPath = filePathHolder[0];
						return streamFromZip;
					}
				} catch (ZipException e) {
					Logger log = Logger.getLogger(FindFiles.class);
					log.error("Error opening Zip-Stream for file=" + f.getAbsolutePath(), e);
					log.error("filename=" + fileToFind);
					log.error("filePathHolder=" + filePathHolder[0]);
					log.error("dir=" + dir);
					// Skip this zip
				}
			} // end else
		} // end while
		// When we found nothing, return null
		return null;
	}

	/**
	 * Find file within a zip file.
	 * @param zipFile File to search in
	 * @param fileToFind Name of file to find. May contain path extensions, which may have to be removed if the ZIP file was opened by givin the full file path, including *.ZIP
	 * 	but excluding any directory paths before that. For example: .../yy/yy/yyyy/yyyy_nd.zip/EMEA/CZE__P.DBF
	 * 	(then >/EMEA/CZE__P.DBF< is the ZIP internal path)
	 * @param filePathHolder This is an out-parameter: After successful completion, it contains the full file name of where the file was found (not including the input path the ZIP file itself!)
	 * @return InputStream resolving the file in the ZIP, or null if not found; the ZIP file is closed then, or else together with the stream
	 */
	private static InputStream findFileInZip(ZipFile zipFile, String fileToFind, String[] filePathHolder) throws Exception {
		// Strip the directory prefixes leading to the ZIP file
		while (fileToFind.charAt(0) == '/' || fileToFind.charAt(0) == '\\')
			fileToFind = (fileToFind.substring(1));

		// Any path up to and including the first ".zip/" is stripped, so "a/b.zip/EMEA/X.DBF"
		// becomes "EMEA/X.DBF".
		int i = fileToFind.toUpperCase().indexOf(".ZIP/");
		if (i >= 0)
			fileToFind = fileToFind.substring(i + 5);

		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory())
				// Ignore directories
				continue;
			String s = entry.getName();
			File f = new File(s);
			// The entry path, or its last name component, is compared, ignoring case. The first
			// entry that matches is used.
			if (s.equalsIgnoreCase(fileToFind) || f.getName().equalsIgnoreCase(fileToFind)) {
				filePathHolder[0] = s;
				return new FilterInputStream(zipFile.getInputStream(entry)) {
					public void close() throws IOException {
						super.close();
						zipFile.close();
					}
				};
			}
		}
		zipFile.close();
		return null;
	}

	/**
	 * Get a path relative to the currently defined file root directories
	 * @param path: Absolute file path
	 * @return Relative path (or passed path if it is not within the root directories)
	 */
	public static String getRelativePath(String[] fileRootDirs, String path) {
		String absPath = new File(path).getAbsolutePath().replace('\\', '/');
		for (String rootDir : fileRootDirs) {
			rootDir = rootDir.replace('\\', '/');
			// Roots are tried in order and the first one holding the path wins.
			if ((absPath + "/").startsWith(rootDir.endsWith("/") ? rootDir : rootDir + "/")) {
				absPath = absPath.substring(rootDir.length());
				if (absPath.startsWith("/"))
					absPath = absPath.substring(1);
				return absPath;
			}
		}
		return path;
	}

}
