package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.javarebel.cz;
import com.talnolio.javarebel.vm;
import com.talnolio.javarebel.vn;
import com.talnolio.liverebel.util.SpaceUtil;
import com.talnolio.liverebel.util.exec.Script;
import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipUtil;

public class UpdateScriptStoreDescription {
	
	private static final vm log = vn.a(UpdateScriptStoreDescription.class);
	
	/**
	 * Mode selects which top-level arrays init reads: 0 reads both, 1 only perUpdate, 2 only
	 * perServer. Any other value reads neither and yields a store with no scripts.
	 */
	public static final int MODE_ALL = 0;
	public static final int MODE_PER_UPDATE = 1;
	public static final int MODE_PER_SERVER = 2;
	
	private static final String PER_UPDATE_KEY = "perUpdate";
	private static final String PER_SERVER_KEY = "perServer";
	
	private static final String EVENT_KEY = "event";
	private static final String UNDOSCRIPT_KEY = "undoscript";
	private static final String SCRIPT_KEY = "script";
	private static final String SCRIPT_TIMEOUT_KEY = "timeout";
	private static final String SCRIPT_ENTRY_KEY = "entry";
	private static final String SCRIPT_TYPE_KEY = "type";
	
	private static final String TYPE_INLINE = "inlined";
	private static final String TYPE_ARCHIVE = "archive";
	private static final String TYPE_FILE = "file";
	
	/**
	 * Splits archive-type entries into archive path and entry path, e.g.
	 * "lib/app.war!/scripts/up.sh".
	 */
	public static final String ARCHIVE_URL_SEPARATOR = "!/";
	
	private final int mode;
	
	public UpdateScriptStoreDescription(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Parses script definition from the file
	 * 
	 * @param descFile script description file
	 * @return Script store
	 * @throws IOException
	 */
	public static MapBasedUpdateScriptStore parse(File descFile) throws IOException {
		// Uses mode all and no existing archive, so archive and file scripts, if any, are
		// repackaged into a new temporary zip.
		return parse(MODE_ALL, descFile, null);	
	}
	
	/**
	 * Parses script definition from the file
	 * 
	 * @throws IOException
	 */
	public static MapBasedUpdateScriptStore parse(int mode,  File descFile, File zipEntriesArchive) throws IOException {
		// A missing file raises IllegalArgumentException, not IOException; the declared
		// IOException can only come from the cz read call.
		if(!descFile.exists())
		{
			throw new IllegalArgumentException("File " + descFile + " doesn't exist");
		}
		return parse(mode, cz.a_8(descFile), zipEntriesArchive);	
	}
	
	/**
	 * Parses script definition from string
	 * 
	 * @return Script store
	 */
	public static MapBasedUpdateScriptStore parse(int mode, String scriptsDescription, File zipEntriesArchive)
	{
		UpdateScriptStoreDescription reader = new UpdateScriptStoreDescription(mode);
		return reader.init(scriptsDescription, zipEntriesArchive);
	}

	/**
	 * Both arrays share one entries list and one name map, so zip entry names stay unique across
	 * perUpdate and perServer.
	 */
	private MapBasedUpdateScriptStore init(String scriptsDescription, File zipEntriesArchive) {
		MapBasedUpdateScriptStore store = new MapBasedUpdateScriptStore();
		log.a("Initializing MapBasedUpdateScriptStore: desc = " + scriptsDescription + ", entriesArchive = " + zipEntriesArchive);
		
		List entries = new ArrayList();
		Map json2zipEntries  = new HashMap();
		
		try {
			// A non-object top-level value fails the cast. Every exception in this block,
			// including the one thrown just below and any from script parsing, is rewrapped as
			// IllegalArgumentException carrying the description text.
			JSONObject desc = (JSONObject)JSONValue.parse(scriptsDescription);
			if (desc == null) {
				throw new IllegalArgumentException("String '" + scriptsDescription + "' is not a valid script store description");
			}

			if (mode == MODE_ALL || mode == MODE_PER_UPDATE) {
				JSONArray scriptsPerUpdate = (JSONArray) desc.get(PER_UPDATE_KEY);
				if (scriptsPerUpdate != null)
					consumeScriptDescriptions(store, scriptsPerUpdate.iterator(), true, entries, json2zipEntries, zipEntriesArchive);
				
			}
			
			if(mode == MODE_ALL || mode == MODE_PER_SERVER) {
				JSONArray scriptsPerServer = (JSONArray) desc.get(PER_SERVER_KEY);
				if (scriptsPerServer != null)
					consumeScriptDescriptions(store, scriptsPerServer.iterator(), false, entries, json2zipEntries, zipEntriesArchive);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("String '" + scriptsDescription + "' is not a valid script store description", e);
		}
		
		store.setDescription(scriptsDescription);
		// The name map reaches the store only when a new zip is packed; with an existing archive,
		// or with no archive or file scripts, the store keeps its own empty map. With an existing
		// archive the entries list is always empty, because makeScript adds nothing to it in that
		// case.
		if (zipEntriesArchive != null) {
			// the archive already exists
			store.setEntriesArchive(zipEntriesArchive);
		} else {
			if (!entries.isEmpty()) {
				// init our own entries archive
				File entriesArchive = SpaceUtil.createTempFile("scripts-repackaged.zip");
				// initEntriesArchive writes the zip and records it together with the name map.
				store.initEntriesArchive(entriesArchive, entries, json2zipEntries);
			}
		}
		return store;
	}

	/**
	 * Each array item must be an object with a non-null "event". Script and undoscript are each
	 * optional; an item with neither still reaches addScript, which then stores nothing.
	 */
	private void consumeScriptDescriptions(MapBasedUpdateScriptStore store, Iterator itScriptsPerUpdate, boolean isGlobal, List zipEntries, Map json2zipEntries, File entriesArchive) {
		Script script, undoScript;
		JSONObject each, subscript;
		while(itScriptsPerUpdate.hasNext()) {
			each = (JSONObject)itScriptsPerUpdate.next();
			String event = (String)each.get(EVENT_KEY);
			if (event == null) {
				throw new IllegalArgumentException("Event field cannot be null");
			}
			script = null;
			undoScript = null;
			subscript = (JSONObject)each.get(SCRIPT_KEY);
			
			if(subscript != null)
			{
				// The timeout must be a JSON integer, which json-simple returns as Long; a
				// fractional value fails this cast and the error is rewrapped by init.
				script = makeScript(event, (String)subscript.get(SCRIPT_TYPE_KEY), (String)subscript.get(SCRIPT_ENTRY_KEY), (Long)subscript.get(SCRIPT_TIMEOUT_KEY), zipEntries, isGlobal, json2zipEntries, entriesArchive);
			}
			subscript = (JSONObject)each.get(UNDOSCRIPT_KEY);
			
			if(subscript != null)
			{
				undoScript = makeScript(event, (String)subscript.get(SCRIPT_TYPE_KEY), (String)subscript.get(SCRIPT_ENTRY_KEY), (Long)subscript.get(SCRIPT_TIMEOUT_KEY), zipEntries, isGlobal, json2zipEntries, entriesArchive);
			}
			log.a("Adding a script = " + script + ", undo = " + undoScript + ", global = " + isGlobal);
			store.addScript(event, script, undoScript, isGlobal);
		}		
	}
	
	/**
	 * The type is matched case-insensitively; any other or missing type leaves source null and
	 * throws. The name is "inlined" for inline scripts and the last path segment of entry
	 * otherwise.
	 */
	private Script makeScript(String event, String type, String entry, Long timeout, List zipEntries, boolean isGlobal, Map json2zipEntries, File entriesArchive) {
		ScriptSource source = null;
		String name = TYPE_INLINE;
		if (TYPE_INLINE.equalsIgnoreCase(type))
		{
			// inline scripts are already in the json description
			source = new StringScriptSource(entry);
		} else if (TYPE_ARCHIVE.equalsIgnoreCase(type))
		{
			// setup a source pointing to an entry in the archive
			int index = entry.indexOf(ARCHIVE_URL_SEPARATOR);
			if(index < 0)
				throw new IllegalArgumentException("archive type scripts want entry like: 'path/to/archive" + 
				ARCHIVE_URL_SEPARATOR + "path/to/entry', note '" + ARCHIVE_URL_SEPARATOR +"'"); 
			// For "lib/app.war!/scripts/up.sh" this gives archive "lib/app.war" and entry
			// "scripts/up.sh"; only the first separator splits.
			String archiveLocation = entry.substring(0, index);
			String entryInArchive = entry.substring(index + ARCHIVE_URL_SEPARATOR.length());
			String zipEntryName = makeScriptEntryName(event, entryInArchive, isGlobal, json2zipEntries);
			// Keyed by the full description entry. If the same entry string is used twice, the map
			// keeps only the later name, while each use still gets its own distinct name.
			json2zipEntries.put(entry, zipEntryName);
			
			if (entriesArchive == null)
			{
				// add to our repackaged archive
				File archive = new File(archiveLocation);
				// The bytes are copied from the source archive into the new zip now, while the
				// returned source keeps reading the original archive.
				byte[] scriptBytes = ZipUtil.unpackEntry(archive, entryInArchive);
				zipEntries.add(new ByteSource(zipEntryName, scriptBytes));
				source = new ArchiveEntryScriptSource(archive, entryInArchive);
			} else
			{
				// the archive already exists
				source = new ArchiveEntryScriptSource(entriesArchive, zipEntryName);
			}
			name = getName(entry);
		} else if (TYPE_FILE.equalsIgnoreCase(type))
		{
			String zipEntryName = makeScriptEntryName(event, entry, isGlobal, json2zipEntries);
			json2zipEntries.put(entry, zipEntryName);
			
			if (entriesArchive == null)
			{
				// add to our repackaged archive
				File file = new File(entry);
				source = new FileScriptSource(file);
				// The file itself becomes an entry of the zip packed later in init.
				zipEntries.add(new FileSource(zipEntryName, file));
			} else
			{
				// the archive already exists
				source = new ArchiveEntryScriptSource(entriesArchive, zipEntryName);
			}
			
			name = getName(entry);
		}
		
		if (source == null) {
			throw new IllegalArgumentException("Script source type " + type + " is not supported");
		}
		long t;
		// A missing timeout becomes 0, which Script treats as unset, so getTimeout falls back to
		// its one-hour default.
		if (timeout == null) {
			t = 0;
		}
		else {
			t = timeout.longValue();
		}
		return new Script(name, source, t);
	}

	/**
	 * Appends -1, -2, … until the name is not already a value in the map. For example, two "up.sh"
	 * files for event "appUp" per update become liverebel/scripts/perUpdate/appUp/up.sh and
	 * …/up.sh-1.
	 */
	private String makeScriptEntryName(String event, String entry, boolean isGlobal, Map zipEntryNames) {
		String zipEntryNameBase = makeNameBase(event, entry, isGlobal);
		String zipEntryName = zipEntryNameBase;
		int i = 1;
		while (zipEntryNames.containsValue(zipEntryName)) {
			zipEntryName = zipEntryNameBase + "-" + (i++);
		}
		return zipEntryName;
	}

	private String makeNameBase(String event, String entry, boolean isGlobal) {
		// The event is used as written in the description, not lowercased as the store keys are.
		return "liverebel/scripts/" + (isGlobal ? PER_UPDATE_KEY : PER_SERVER_KEY) + '/' + event + '/' + getName(entry);
	}

	private String getName(String urlPath) {
		// Only "/" counts as a separator, so "a\b.sh" is returned whole.
		int i = urlPath.lastIndexOf("/");
		if (i == -1)
		{
			return urlPath;
		}
		return urlPath.substring(i + 1);
	}
}
