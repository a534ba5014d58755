/*
 * Wraps another input stream and forwards each overridden stream call to it unchanged, so reads,
 * skips, marks and closing act directly on the wrapped stream. Alongside the stream it carries its
 * own copy of a list of monitored resources that a holder of the stream can read.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;

public class ClassLoaderResourcesInputStreamDecorator extends InputStream {

    public final InputStream inputStream;

    /**
     * A private copy of the constructor's list, so later changes to the caller's list do not show
     * up here.
     */
    public final List<MonitoredResource> loadedResources;

    public ClassLoaderResourcesInputStreamDecorator(InputStream inputStream, List<MonitoredResource> loadedResources) {
        this.inputStream = inputStream;
        // Copying the list means a null list throws NullPointerException here, while a null stream
        // is accepted and only fails on the first forwarded call.
        this.loadedResources = new ArrayList<MonitoredResource>(loadedResources);
    }

    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    @Override
    public void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        return inputStream.read(bytes, off, len);
    }

    @Override
    public void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return inputStream.read(bytes);
    }

    @Override
    public long skip(long l) throws IOException {
        return inputStream.skip(l);
    }
}
