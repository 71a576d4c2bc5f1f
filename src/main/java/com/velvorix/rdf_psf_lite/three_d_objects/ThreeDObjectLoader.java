/*
 * Resolves a 3D object's file name to the variant for the requested detail level, reads the file
 * either from a database blob or by searching root directories and ZIP archives, and hands the
 * open stream to a subclass parser. load3DObject drives the flow: it rewrites the name, consults
 * the loadedColladaFiles cache, opens the stream via getDataFromBlob or findFile, calls
 * load3DObjectTypeSpecific and closes the stream itself. findFile keeps previousFoundInPath
 * between calls so later searches start near the last hit, and all instances share one static
 * directory-listing cache.
 */
package com.velvorix.rdf_psf_lite.three_d_objects;

import com.velvorix.rdf_psf_lite.map_object.ThreeDObject;
import com.velvorix.rdf_psf_lite.three_d_objects.collada_loader.VelvorixColladaProjection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public abstract class ThreeDObjectLoader {
	/**
	 * Cache of directory listings, keyed by the upper-cased directory path.
	 */
	private static Map<String, File[]> directoryCache = new HashMap<String, File[]>();

	protected ThreeDObject threeDObject;
	
	/**
	 * Path of the last file found by findFile; subdirectories that prefix it are searched first on
	 * the next call.
	 */
	protected String previousFoundInPath;

	protected VelvorixColladaProjection projectionInstance;
	/**
	 * When false, findFile skips any root or subdirectory whose path contains EXTERNAL_MODELS or
	 * 3D_LANDMARKS.
	 */
	private boolean searchXRefContent;
	protected String rootDir;
	protected com.velvorix.rdf_psf_lite.Map map;

	/**
	 * Objects already parsed, keyed by their rewritten name; null disables caching.
	 */
	protected Map<String, ThreeDObject> loadedColladaFiles;
	/**
	 * Copied from the map at construction; when set, files come from the LDM_LANDMARK_FILE table
	 * instead of the file system.
	 */
	private boolean ldmFlag;

	public ThreeDObjectLoader(ThreeDObject threeDObject, String rootDir,
			VelvorixColladaProjection projectionInstance,  boolean searchXRefContent, Map<String, ThreeDObject> loadedColladaFiles,com.velvorix.rdf_psf_lite.Map map) {
		this.threeDObject = threeDObject;
		this.rootDir = rootDir;
		this.projectionInstance = projectionInstance;
		this.searchXRefContent =  searchXRefContent;
		this.loadedColladaFiles = loadedColladaFiles;
		this.map = map;
		this.ldmFlag = map.getDbIsLdm();

	}

	Logger logger = Logger.getLogger(getClass());

	/**
	 * Static, so the old-format exception below is thrown only once across all loaders; later
	 * old-format names go on with the rewritten name.
	 */
	private static boolean old3DLMCompilationWarned;

	public ThreeDObject load3DObject() throws Exception {
		// Pick the file name variant that matches the requested detail level
		if (threeDObject.name.toLowerCase().endsWith(".obj")) {
			// Replaces the character before the four-character extension with S when detailed,
			// else L; e.g. "car1.obj" of length 8 becomes "car" + "S" + ".obj" = "carS.obj".
			int l = threeDObject.name.length();
			threeDObject.name = threeDObject.name.substring(0, l - 5) + (threeDObject.detailedPolygons ? "S" : "L") + threeDObject.name.substring(l - 4);
			// A name with no directory part is taken as the old layer format.
			if (!threeDObject.name.contains("/") && !old3DLMCompilationWarned) {
				old3DLMCompilationWarned = true;
				throw new Exception("3D Landmark layers compiled in old format. This is no longer supported. Please recompile the layers.");
			}
		} else {
			// XRef files keep their name; others swap the _l, _m or _h level marker for _h when
			// detailed and _l otherwise, in either letter case.
			if (!threeDObject.name.toUpperCase().endsWith("_XREF.DAE")) {
				if (threeDObject.detailedPolygons) {
					threeDObject.name = threeDObject.name.replace("_l.","_h.").replace("_L.","_H.").replace("_m.", "_h.").replace("_M.", "_H.");
				} else {
					threeDObject.name = threeDObject.name.replace("_h.","_l.").replace("_H.","_L.").replace("_m.", "_l.").replace("_M.", "_L.");
				}
			}
			if (threeDObject.name.startsWith("./")) {
				threeDObject.name = threeDObject.name.substring(2);
			}
		}

		// Loaded files are cached, since the same file may be referenced multiple times.
		ThreeDObject cachedObject = loadedColladaFiles == null ? null : loadedColladaFiles.get(threeDObject.name);
		// A cache hit replaces threeDObject with the stored instance, so the caller gets the
		// shared object and no file is opened.
		if (cachedObject != null) {
			threeDObject = cachedObject;
		} else {
			logger.info("Loading 3D object " + threeDObject.name);
			// One-element out-parameter: findFile writes the path where the file was found; in
			// database mode it stays empty.
			String[] filePathHolder = new String[1];
			filePathHolder[0] = "";
			InputStream is=null;

			// The database lookup uses only the bare file name, dropping any directories.
			if (ldmFlag) {

				is = getDataFromBlob(new File(threeDObject.name).getName());
			} else {
				is = findFile(threeDObject.name, filePathHolder) ;
			}
			if (is == null)
			{
				logger.error("Couldn't find OBJ/DAE file " + threeDObject.name + " under directory " + rootDir);
				return null ;
			}

			logger.info("Parsing file " + threeDObject.name);

			threeDObject.objFilePath = filePathHolder[0];
			try {
				// In database mode only names containing upper-case OBJ are parsed, and the result
				// is not added to the cache.
				if (ldmFlag) {
					if (threeDObject.name.contains("OBJ"))
						load3DObjectTypeSpecific(is, threeDObject.name);
				} else {
					load3DObjectTypeSpecific(is, threeDObject.objFilePath);
					if (loadedColladaFiles != null)
						loadedColladaFiles.put(threeDObject.name, threeDObject);
				}
				logger.info("Loaded " + threeDObject.objFilePath + " (" + threeDObject.meshes.size() + " meshes)");
			} catch (Exception e) {
				// The failure is logged and rethrown with the path prefixed; the finally block
				// still closes the stream.
				String message ="Error loading 3D file " + threeDObject.objFilePath + ": "+e.getMessage();
				logger.fatal(message, e);
				throw new Exception(message, e);
			} finally {
				// Closed here because load3DObjectTypeSpecific leaves the stream open; for a ZIP
				// entry this also closes the archive.
				is.close();
			}
		}

		return threeDObject;
	}



	/**
	 * Matches FILE_NAME with LIKE, so wildcard characters in the name take effect; if several rows
	 * match, the stream of the last row read is returned, and null when none match.
	 */
	public InputStream  getDataFromBlob(String filename) throws SQLException {

		String checkSql = "select DATA from LDM_LANDMARK_FILE WHERE FILE_NAME like ?";
		InputStream inStream = null;
		try (PreparedStatement prepStat = map.prepareForAnyDB(checkSql)) {
			prepStat.setString(1, filename);
			try (ResultSet rs = prepStat.executeQuery();) {
				while (rs.next()) {
					Blob bl = rs.getBlob(1);
					inStream = bl.getBinaryStream();
				}
			}
		}
		return inStream;
	}
	/**
	 * Reads the 3D object from the stream, without closing it.
	 */

	protected abstract void load3DObjectTypeSpecific(InputStream is, String objFilename) throws Exception;

	/**
	 * Searches the root directories, their subdirectories and ZIP archives for the file.
	 */
	protected InputStream findFile(String filePath, String[] filePathHolder) throws Exception {
		// Work list of directories and ZIP archives; entries pushed to the front are searched
		// before the rest, giving a prioritized depth-first walk.
		LinkedList<String> todo = new LinkedList<String>();
		if (rootDir == null) {
			logger.error("Cannot load " + filePath + ", because file path is not defined");
			return null;
		}
		// rootDir may hold several roots separated by semicolons, searched in the given order.
		for (String d : rootDir.split(";"))
			todo.add(d);
		while (todo.size() > 0) {
			String dir = todo.removeFirst();
			if (dir == null)
				continue;
			if (!searchXRefContent) // XRef content is only searched on the XRef pass.
				if (dir.contains("EXTERNAL_MODELS") || dir.contains("3D_LANDMARKS"))
					continue;
			// An absolute filePath is tried as is, ignoring dir; a relative one is resolved
			// against dir.
			File f = new File((new File(filePath).isAbsolute() ? "" : dir + "/") + filePath);
			if (f.exists()) {
				filePathHolder[0] = f.getPath();
				previousFoundInPath = filePathHolder[0];
				return new FileInputStream(f);
			}
			f = new File(dir);
			if (f.isDirectory()) {
				// Listings are cached by upper-cased path and reused on later calls without being
				// re-read.
				File files[] = directoryCache.get(dir.toUpperCase());
				if (files == null)
					files = f.listFiles();
				if (files == null)
					continue;
				directoryCache.put(dir.toUpperCase(), files);
				// Drops the last six characters, e.g. "DE_MUC_h.dae" gives targetDir "DE_MUC" with
				// c0 'D' and c1 'E', and the regex below becomes "DE.*_.*_MUC", which matches a
				// subdirectory such as "DE_A_B_MUC".
				String targetDir = filePath.substring(0, filePath.length() - 6).toUpperCase();
				char c0 = targetDir.charAt(0);
				char c1 = targetDir.charAt(1);
				String best = null;
				for (File sf : files)
					if (sf.isDirectory()) {
						String fn = sf.getName().toUpperCase();
						// Priority: the subdirectory containing the previous hit, then one
						// matching the regex (both also recorded as best), then one sharing the
						// first two characters, then one named with LANDMARK, all pushed to the
						// front; other subdirectories go to the back.
						if (previousFoundInPath != null && previousFoundInPath.toUpperCase().startsWith(sf.getPath().toUpperCase())) {
							todo.addFirst(sf.getAbsolutePath());
							best = sf.getAbsolutePath();
						} else if (fn.replace('\\', '/').matches(targetDir.substring(0, 2).replace('\\', '/') + ".*_.*_" + targetDir.substring(3).replace('\\', '/'))) {
							todo.addFirst(sf.getAbsolutePath());
							best = sf.getAbsolutePath();
						} else if (fn.length() > 1 && fn.charAt(0) == c0 && fn.charAt(1) == c1)
							todo.addFirst(sf.getAbsolutePath());
						else if (fn.indexOf("LANDMARK") >= 0)
							todo.addFirst(sf.getAbsolutePath());
						else
							todo.addLast(sf.getAbsolutePath());
					} else if (sf.getName().toUpperCase().endsWith(".ZIP")) {
						// ZIP archives are queued last, so plain directories are preferred.
						todo.addLast(sf.getAbsolutePath());
					}
				// The last best candidate seen is moved to the very front, since later addFirst
				// calls may have pushed ahead of it.
				if (best != null) {
					todo.remove(best);
					todo.addFirst(best);
				}
			} else if (f.getName().toUpperCase().endsWith(".ZIP") && !f.getName().equals("Enhanced_Feature_Types_LAT_Q409_EU_3DLandmarks.zip")) {
				// The excluded archive above is never searched

				InputStream stream;
				try {
					// A ZipException is logged below and the search goes on; other exceptions,
					// such as a nested ZIP, end the search.
					stream = findFileInZip(new ZipFile(f), filePath, filePathHolder);
					if (stream == null)
						continue;
					// The entry path is prefixed with the archive path, e.g.
					// "root/a.zip/sub/x.dae".
					filePathHolder[0] = dir + "/" + filePathHolder[0];
					previousFoundInPath = filePathHolder[0];
					return stream;
				} catch (ZipException e) {
					logger.error("Error opening Zip-Stream for file=" + f.getAbsolutePath());
					logger.error("filename=" + filePath);
					logger.error("filePathHolder=" + filePathHolder[0]);
					logger.error("dir=" + dir);

					logger.error("Error opening ZIP file " + f.getAbsolutePath() + ": " + e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Matches an entry by full path or bare name, ignoring case; returns null when nothing matches
	 * and throws on a nested ZIP met before a match. The ZIP file is closed then, or else together
	 * with the returned stream.
	 */
	private static InputStream findFileInZip(ZipFile zipFile, String pFileName, String[] pFileNameHolder) throws Exception {
		// Remove everything up to ".zip/" in absolute filename
		int i = pFileName.toUpperCase().indexOf(".ZIP/");
		// E.g. "C:/x/models.ZIP/sub/a.dae" becomes "sub/a.dae"; the search for ".ZIP/" ignores
		// case.
		if (i >= 0)
			pFileName = pFileName.substring(i + 5);
		// Computed before the ../ stripping, so it keeps any leading ../ and only drops a leading
		// backslash; both variants are tried.
		String pFileNamePre = pFileName.startsWith("\\") ? pFileName.substring(1) : pFileName;
		while (pFileName.startsWith("../"))
			pFileName = pFileName.substring(3);
		for (Enumeration<? extends ZipEntry> zee = zipFile.entries(); zee.hasMoreElements(); ) {
			ZipEntry ze = zee.nextElement();
			if (ze.isDirectory())
				continue;
			String entryPath = ze.getName();
			String entryPathName = new File(entryPath).getName();
			// A match on the bare entry name lets a file in any folder of the archive satisfy the
			// request; the first match in entry order wins.
			if (entryPath.equalsIgnoreCase(pFileName) || entryPathName.equalsIgnoreCase(pFileName) || entryPath.equalsIgnoreCase(pFileNamePre) || entryPathName.equalsIgnoreCase(pFileNamePre)) {
				pFileNameHolder[0] = entryPath;
				// The overridden close also closes the ZipFile, which must stay open while the
				// entry is read.
				return new BufferedInputStream(zipFile.getInputStream(ze), 16384) {
					public void close() throws IOException {
						super.close();
						zipFile.close();
					}
				};
			} else if (entryPath.toUpperCase().endsWith(".ZIP")) {
				zipFile.close();
				throw new Exception("Cannot open ZIP within ZIP, please unpack the outer ZIP manually");
			}
		}
		zipFile.close();
		return null;
	}

}
