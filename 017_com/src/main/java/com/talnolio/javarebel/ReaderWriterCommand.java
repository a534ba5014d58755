/*
 * RemoteCommand base for text commands: handle passes the request's reader and the response's
 * writer to process, which subclasses implement.
 */
package com.talnolio.javarebel;

import java.io.Reader;
import java.io.Writer;

public abstract class ReaderWriterCommand implements RemoteCommand {

    public void handle(HttpRequest request, HttpResponse response) throws Exception {
        process(request.getReader(), response.getWriter());
    }

    public abstract void process(Reader in, Writer out) throws Exception;
}
