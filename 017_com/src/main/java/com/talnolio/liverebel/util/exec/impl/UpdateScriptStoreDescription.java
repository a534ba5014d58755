/*
 * Turns a JSON description of event scripts into a MapBasedUpdateScriptStore. The static parse
 * methods create an instance holding a mode, and init reads whichever of the perUpdate and
 * perServer arrays the mode selects. It passes each event object to consumeScriptDescriptions,
 * which builds a Script for its script and undoscript through makeScript. Two collections are
 * shared across all these calls while parsing: a list of zip entry sources and a map from each
 * JSON entry string to its generated entry name. When no entries archive is given, any collected
 * sources are packed into a temporary zip at the end; otherwise the scripts read named entries
 * from the given archive.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.bN;
import com.talnolio.javarebel.bO;
import com.talnolio.javarebel.dh;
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

/**
 * Builds a {@link MapBasedUpdateScriptStore} from a JSON description.
 *
 * <p>Usage:
 * <blockquote><pre>
 * UpdateScriptStore ss = UpdateScriptStoreDescription.parse(
 *    new File("/path/to/scripts.json"));
 * </pre></blockquote>
 *
 * <p>Source of scripts may be described with the following formats of <i>entry</i> field:
 * <code>[archive file]!/[entry name]</code> or <code>[file]</code>. Each of them results
 * to creation of new entries in the new update.
 *
 * <p>JSON format:
 * <pre>
{
    "perUpdate": [{
        "event": "server-down",
        "script": {
            "type": "file",
            "entry": "/paths/to/classpath/entry.sh",
            "timeout": 1000
        },
        "undoscript": {
            "type": "archive",
            "entry": "/path/to/archive.zip!/path/to/entry.sh",
            "timeout": 300
        }
     },
     {
         "event": "server-up",
         "undoscript": {
             "type": "archive",
             "entry": "/path/to/archive.zip!/path/to/entry.sh",
             "timeout": 300
         }
      },
    ]
}
</pre>
 */
public class UpdateScriptStoreDescription {

  private static final Logger log = LoggerFactory.getLogger(UpdateScriptStoreDescription.class);

  /**
   * MODE_ALL reads both arrays, MODE_PER_UPDATE reads only perUpdate and MODE_PER_SERVER only
   * perServer; any other value reads neither and yields an empty store.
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
   * Splits an archive entry such as /x/a.zip!/dir/run.sh into the archive path /x/a.zip and the
   * entry dir/run.sh.
   */
  public static final String ARCHIVE_URL_SEPARATOR = "!/";

  private final int mode;

  public UpdateScriptStoreDescription(int mode) {
    this.mode = mode;
  }

  public static MapBasedUpdateScriptStore parse(File file) throws IOException {
    return parse(MODE_ALL, file, null);
  }

  public static MapBasedUpdateScriptStore parse(int mode, File file, File entriesArchive) throws IOException {
    // A missing file is reported as IllegalArgumentException, not IOException.
    if (!file.exists()) {
      throw new IllegalArgumentException("File " + file + " doesn't exist");
    }
    String desc = dh.a_8(file);
    return parse(mode, desc, entriesArchive);
  }

  public static MapBasedUpdateScriptStore parse(int mode, String json, File entriesArchive) {
    UpdateScriptStoreDescription usdesc = new UpdateScriptStoreDescription(mode);
    return usdesc.init(json, entriesArchive);
  }

  private MapBasedUpdateScriptStore init(String desc, File archive) {
    MapBasedUpdateScriptStore store = new MapBasedUpdateScriptStore();
    log.trace("Initializing MapBasedUpdateScriptStore: desc = " + desc + ", entriesArchive = " + archive);

    List entries = new ArrayList();

    HashMap json2zipEntries = new HashMap();

    try {
      // JSONValue.parse gives null for unparseable text, while a top-level array fails the cast
      // and is caught below.
      JSONObject config = (JSONObject) JSONValue.parse(desc);
      if (config == null) {
        throw new IllegalArgumentException("String '" + desc + "' is not a valid script store description");
      }

      if (mode == MODE_ALL || mode == MODE_PER_UPDATE) {
        JSONArray perUpdateEvents = (JSONArray) config.get(PER_UPDATE_KEY);
        if (perUpdateEvents != null) {
          consumeScriptDescriptions(store, perUpdateEvents.iterator(), true, entries, json2zipEntries, archive);
        }
      }

      if (mode == MODE_ALL || mode == MODE_PER_SERVER) {
        JSONArray perServerEvents = (JSONArray) config.get(PER_SERVER_KEY);
        if (perServerEvents != null) {
          consumeScriptDescriptions(store, perServerEvents.iterator(), false, entries, json2zipEntries, archive);
        }
      }
    } catch (Exception e) {
      // Any failure inside the try is rethrown as a new IllegalArgumentException built through bN
      // and bO. This includes the IllegalArgumentExceptions from the helpers and the
      // ClassCastExceptions from JSON of the wrong shape.
      bO  bo = bN.a("String '" + desc + "' is not a valid script store description", e);
      IllegalArgumentException iae = new IllegalArgumentException(bo.a());
      bo.a(iae);
      throw iae;
    }

    store.setDescription(desc);

    // With a given archive, the sources already point into it and the collected mapping is not
    // handed to the store. Without one, the gathered sources are repackaged into a temporary zip,
    // but only if any file or archive scripts were seen.
    if (archive != null) {
      store.setEntriesArchive(archive);
    } else if (!entries.isEmpty()) {
      File entriesFile = SpaceUtil.createTempFile("scripts-repackaged.zip");
      store.initEntriesArchive(entriesFile, entries, json2zipEntries);
    }

    return store;
  }

  /**
   * Reads the event descriptions and adds their scripts and undo scripts to the store.
   */
  private void consumeScriptDescriptions(MapBasedUpdateScriptStore store,
                                         Iterator iterator,
                                         boolean perUpdate,
                                         List entries,
                                         Map json2zipEntries,
                                         File archive) {
    // The perUpdate flag decides two things: whether the store uses its global or per-server maps,
    // and whether generated entry names use the perUpdate or perServer folder.
    while (iterator.hasNext()) {
      JSONObject eventdesc = (JSONObject) iterator.next();

      String event = (String) eventdesc.get(EVENT_KEY);
      // Each event object must name its event, while the script and undoscript objects are each
      // optional.
      if (event == null) {
        throw new IllegalArgumentException("Event field cannot be null");
      }

      Script script = null;
      Script undoScript = null;

      Object s = eventdesc.get(SCRIPT_KEY);
      if (s != null) {
        JSONObject scriptdesc = (JSONObject) s;
        // An integer timeout comes back from the JSON parser as Long, which is why it is cast that
        // way; a missing key gives null.
        script = makeScript(event, (String) scriptdesc.get(SCRIPT_TYPE_KEY), (String) scriptdesc.get(SCRIPT_ENTRY_KEY),
          (Long) scriptdesc.get(SCRIPT_TIMEOUT_KEY), entries, perUpdate, json2zipEntries, archive);
      }

      s = eventdesc.get(UNDOSCRIPT_KEY);
      if (s != null) {
        JSONObject undodesc = (JSONObject) s;
        undoScript = makeScript(event, (String) undodesc.get(SCRIPT_TYPE_KEY), (String) undodesc.get(SCRIPT_ENTRY_KEY),
          (Long) undodesc.get(SCRIPT_TIMEOUT_KEY), entries, perUpdate, json2zipEntries, archive);
      }

      log.trace("Adding a script = " + script + ", undo = " + undoScript + ", global = " + perUpdate);
      // Both may be null here, in which case addScript stores nothing for this event.
      store.addScript(event, script, undoScript, perUpdate);
    }
  }

  /**
   * Creates a script from its type and entry. Archive and file scripts are mapped to
   * entry names and, without an entries archive, collected for repackaging.
   */
  private Script makeScript(String event,
                            String type,
                            String entry,
                            Long timeout,
                            List entries, boolean perUpdate, Map json2zipEntries, File archive) {
    ScriptSource source = null;
    // Inline scripts keep this fixed name; file and archive scripts are renamed below to the last
    // path segment of their entry.
    String scriptName = TYPE_INLINE;

    // Type matching ignores case; a null or unknown type leaves source null and fails below as
    // unsupported.
    if (TYPE_INLINE.equalsIgnoreCase(type)) {
      // For inline scripts the entry field holds the script text itself.
      source = new StringScriptSource(entry);

    } else if (TYPE_ARCHIVE.equalsIgnoreCase(type)) {
      int sep = entry.indexOf(ARCHIVE_URL_SEPARATOR);
      if (sep < 0) {
        throw new IllegalArgumentException("archive type scripts want entry like: 'path/to/archive"+ARCHIVE_URL_SEPARATOR+"path/to/entry', note '!/'");
      }

      String path = entry.substring(0, sep);
      String arc = entry.substring(sep + ARCHIVE_URL_SEPARATOR.length());
      // The full JSON entry string is the mapping key. A repeated entry therefore gets a fresh
      // suffixed name, and its key is overwritten with the newer name.
      String scriptEntryName = makeScriptEntryName(event, arc, perUpdate, json2zipEntries);

      json2zipEntries.put(entry, scriptEntryName);

      // Without an entries archive, the entry bytes are copied now for repackaging and the script
      // reads from the original archive. With one, the script reads its generated entry name from
      // that archive.
      if (archive == null) {
        File arcEntryFile = new File(path);
        byte[] bytes = ZipUtil.unpackEntry(arcEntryFile, arc);
        entries.add(new ByteSource(scriptEntryName, bytes));
        source = new ArchiveEntryScriptSource(arcEntryFile, arc);
      } else {
        source = new ArchiveEntryScriptSource(archive, scriptEntryName);
      }

      scriptName = getName(entry);

      } else if (TYPE_FILE.equalsIgnoreCase(type)) {
        String scriptEntryName = makeScriptEntryName(event, entry, perUpdate, json2zipEntries);
        json2zipEntries.put(entry, scriptEntryName);

        // Same split as for archive scripts: the file is either queued for repackaging and read
        // from disk, or read from the entries archive under its generated name.
        if (archive == null) {
          File file = new File(entry);
          source = new FileScriptSource(file);
          entries.add(new FileSource(scriptEntryName, file));
        } else {
          source = new ArchiveEntryScriptSource(archive, scriptEntryName);
        }
        scriptName = getName(entry);
    }

    if (source == null) {
      throw new IllegalArgumentException("Script source type " + type + " is not supported");
    }

    // A missing timeout becomes 0.
    long longTimeout = timeout == null ? 0L : timeout.longValue();

    return new Script(scriptName, source, longTimeout);
  }

  /**
   * Returns an entry name not yet used in the mapping, adding a numeric suffix when needed.
   */
  private String makeScriptEntryName(String event, String name, boolean perUpdate, Map json2zipScript) {
    // Example: event server-down, name /opt/run.sh and perUpdate true give
    // liverebel/scripts/perUpdate/server-down/run.sh; if that value is already mapped, the result
    // is run.sh-1, then run.sh-2, and so on.
    String result = makeNameBase(event, name, perUpdate);

    int i = 1;
    // Collisions are checked against every name generated so far in this parse, across both
    // perUpdate and perServer events.
    while (json2zipScript.containsValue(result)) {
     result = makeNameBase(event, name, perUpdate) + "-" + (i++);
    }

    return result;
  }

  private String makeNameBase(String event, String name, boolean perUpdate) {
    // The event string goes into the entry path as written, not lower-cased.
    return "liverebel/scripts/" + (perUpdate ? PER_UPDATE_KEY : PER_SERVER_KEY) + "/" + event + "/" + getName(name);
  }

  /**
   * Returns the part after the last '/'.
   */
  private String getName(String entry) {
    // A name without '/' is returned whole.
    int sep = entry.lastIndexOf("/");
    if (sep == -1) {
      return entry;
    }
    return entry.substring(sep + 1);
  }
}
