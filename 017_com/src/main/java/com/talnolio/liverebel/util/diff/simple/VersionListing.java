package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.javarebel.bQ;
import com.talnolio.javarebel.dh;
import com.talnolio.javarebel.di;
import com.talnolio.javarebel.dj;
import com.talnolio.javarebel.dm;
import com.talnolio.javarebel.ds;
import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.zeroturnaround.zip.ZipInfoCallback;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Lists the resources and their checksums for a specific appversion.
 * Designed to be easy to (de)serialize. 
 */
public class VersionListing {
	// note that the directory-listings endswith(/) as opposed to real paths.
	public final static String LISTING_DIRECTORY = "DIR"; // NB: not empty string!
	/**
	 * Written by save for a file resource whose crc is null.
	 */
	private final static String EMPTY_STRING = "";

	private String applicationId;
	private String versionId;
	private Map resources = new HashMap();

	public VersionListing() {
	}
	
	/**
	 * Constructor for deserializing from JSON representation.
	 */
	public VersionListing(JSONObject jsonItem) {
		setApplicationId((String)jsonItem.get("applicationId"));
		setVersionId((String)jsonItem.get("versionId"));
		JSONObject dbResources = (JSONObject) jsonItem.get("resources");
		// A missing "resources" object leaves the listing empty.
		if(dbResources!=null) {
			for (Iterator it = dbResources.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				VersionListingResource resource = new VersionListingResource((JSONObject) entry.getValue());
				// Resources are keyed by their own "path" value, not by the JSON key.
				resources.put(resource.getPath(), resource);
			}
		}
	}

	/**
	 * Minimal construtor without resource listings.
	 */
	public VersionListing(String applicationId, String versionId) {
		this.applicationId = applicationId;
		this.versionId = versionId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * @return the <b>live</b> resources map. It is returned in a changeable state,
	 * so add/remove operations on it will also be made on the original.
	 */
	public Map getResources() {
		return resources;
	}

	public String getVersionId() {
		return versionId;
	}
	
	/**
	 * Saves this listing to a properties file.
	 */
	public void save(File outputFile) throws IOException {
		Properties props = new Properties();
		for (Iterator it = resources.values().iterator(); it.hasNext();) {
			VersionListingResource resource = (VersionListingResource) it.next();
			String value;
			// Directories are written as the DIR marker, so load can tell them apart from a
			// decimal crc.
			if (resource.isDirectory()) {
				value = VersionListing.LISTING_DIRECTORY;
			}
			else if (resource.getCrc() != null) {
				value = resource.getCrc().toString();
			}
			else {
				value = VersionListing.EMPTY_STRING;
			}
			props.put(resource.getPath(), value);
		}
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(outputFile));
			// Properties keeps no order, so the saved file does not follow the resources map
			// order.
			props.store(os, null);
		} finally {
			dj.a(os);
		}
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	public void setResources(Map resources) {
		this.resources = resources;
	}
	
	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("VersionListing { applicationId: ");
		sb.append(applicationId);
		sb.append(", versionId: ");
		sb.append(versionId);
		sb.append(", resources: ");
		sb.append(resources);
		sb.append('}');
		return sb.toString();
	}
	
	/*---------------------------------
	 * Static methods
	 *---------------------------------*/
	/**
	 * <b>An I/O intsensive method that reads all entries from the archive to generate the map!</b>
	 * <p>Creates a listing of resources and their crc from given archive.
	 * The directory entries are marked as directories.
	 * If you are doing this repeatedly on the same archive, you should
	 * consider using the createFrom(LiveRebelXml, File) variant.</p>
	 */
	public static VersionListing createFrom(File archiveOrDir) throws ZipException, IOException {
		LiveRebelXml liveRebelXml = LiveApplicationUtil.findLiveRebelXml(archiveOrDir);
		if (liveRebelXml == null) {
			throw new IllegalArgumentException("liverebel.xml is not found in given archive " + archiveOrDir);
		}
		return createFrom(liveRebelXml, archiveOrDir);
	}
	
	public static VersionListing createFrom(LiveRebelXml liveRebelXml, File archiveOrDir) throws IOException {
		// A directory is walked on disk; anything else is read as a zip archive.
		if (archiveOrDir.isDirectory()) {
			return createFromDirectory(liveRebelXml, archiveOrDir);
		} else {
			return createFromArchive(liveRebelXml, archiveOrDir);
		}
	}
	
	public static VersionListing createFromArchive(LiveRebelXml liveRebelXml, File archive) throws IOException {
		final VersionListing listing = new VersionListing(liveRebelXml.getApplicationId(), liveRebelXml.getVersionId());
		ZipUtil.iterate(archive, new ZipInfoCallback() {
			public void process(ZipEntry ze) throws IOException {
				VersionListingResource listingResource;
				if (ze.isDirectory()) {
					listingResource = new VersionListingResource(ze.getName());
				} else {
					listingResource = new VersionListingResource(ze.getName(), bQ.a(ze.getCrc()));
				}
				// Keys are zip entry names, so directory keys carry the zip's trailing "/". A
				// repeated name replaces the earlier resource.
				listing.resources.put(listingResource.getPath(), listingResource);
			}
		});
		return listing;
	}

	/**
	 * Creates a listing (including CRC-s) for all the files under the given directory.
	 */
	public static VersionListing createFromDirectory(File directory) throws IOException {
		LiveRebelXml liveRebelXml = LiveApplicationUtil.findLiveRebelXml(directory);
		if (liveRebelXml == null) {
			throw new IllegalArgumentException("liverebel.xml is not found in given directory " + directory);
		}
		return createFrom(liveRebelXml, directory);
	}

	public static VersionListing createFromDirectory(LiveRebelXml liverebelXml, File directory) throws IOException {
		VersionListing listing = new VersionListing(liverebelXml.getApplicationId(), liverebelXml.getVersionId());

		// directories, including empty ones, are listed as directory entries
		String rootPath = directory.getAbsolutePath();
		collectDirectories(listing, directory, rootPath);

		Iterator it = dh.a_3(directory, ds.b, ds.b);
		while (it.hasNext()) {
			File file = (File) it.next();
			String path = stripRootPathAndConvertSeparators(file.getAbsolutePath(), rootPath);
			VersionListingResource listingResource = new VersionListingResource(path, bQ.a(dh.a_11(file)));
			listing.resources.put(listingResource.getPath(), listingResource);
		}
		return listing;
	}
	
	/**
	 * Loads the listing from a file created with save().
	 */
	public static VersionListing load(File listingFile, String applicationId, String versionId) throws IOException {
		VersionListing listing = new VersionListing();
		listing.setApplicationId(applicationId);
		listing.setVersionId(versionId);
		
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(listingFile));
		Properties props = new Properties();
		try {
			props.load(is);
		} finally {
			dj.a(is);
		}
		for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			VersionListingResource res = new VersionListingResource();
			res.setPath((String) entry.getKey());
			// Only the exact DIR value marks a directory. An empty value is a null crc; every
			// other value is parsed as a Long crc.
			if (VersionListing.LISTING_DIRECTORY.equals(entry.getValue())) {
				res.setDirectory(true);
				res.setCrc(null);
			} else {
				res.setDirectory(false);
				res.setCrc(VersionListing.EMPTY_STRING.equals(entry.getValue()) ? null : Long.valueOf((String) entry.getValue()));
			}
			listing.resources.put(res.getPath(), res);
		}

		return listing;
	}

	/*---------------------------------
	 * Protected methods
	 *---------------------------------*/
	
	protected static void collectDirectories(VersionListing listing, File directory, String rootPath) {
		String[] subdirectories = directory.list(dm.b);
		for (int i = 0; i < subdirectories.length; i++) {
			String subdirectory = subdirectories[i];
			File file = new File(directory, subdirectory);
			final String path = stripRootPathAndConvertSeparators(file.getAbsolutePath(), rootPath);
			// The trailing "/" makes directory keys match the form zip directory entries use.
			VersionListingResource listingResource = new VersionListingResource(path+"/");
			listing.resources.put(listingResource.getPath(), listingResource);
			// Recurses depth first, so every nested directory is listed, including empty ones.
			collectDirectories(listing, file, rootPath);
		}

	}

	protected static String stripRootPathAndConvertSeparators(String fullPath, String rootPath) {
		// fullPath == rootPath+'/something/else'
		return di.a(fullPath.substring(rootPath.length() + 1));
	}
}
