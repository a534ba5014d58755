/*
 * Walks the entries of a zip file and, for every entry whose name starts with "plugins" and ends
 * with ".jar", builds a URL that points inside the zip. It submits a PluginJarTask for that URL to
 * the shared executor and adds the value returned by submit to the entries list. Entries that do
 * not match are ignored.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;

final class PluginJarVisitor implements ZipEntryVisitor {

    final File file;

    final List entries;

    final TaskExecutor executor;

    PluginJarVisitor(File file, List entries, TaskExecutor executor) {
        this.file = file;
        this.entries = entries;
        this.executor = executor;
    }

    public void visitEntry(ZipEntry entry) throws IOException {

        String name = entry.getName();

        if (name.startsWith("plugins") && name.endsWith(".jar")) {

            // For a file /a/b.zip and an entry plugins/x.jar, the URL is
            // jar:file:/a/b.zip!/plugins/x.jar.
            URL url = new URL("jar:" + file.toURI().toURL() + "!/" + entry.getName());

            Runnable task = new PluginJarTask(this, url);

            entries.add(executor.submit(task, null));
        }
    }
}
