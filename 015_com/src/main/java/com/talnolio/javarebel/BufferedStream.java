/*
 * In-memory ByteStream: read copies bytes from the input block into the caller's ByteSource, and
 * write copies the caller's bytes into the output block, advancing whichever side was consumed.
 * The eof flag only changes what read reports once input runs out, and close makes read and write
 * throw until reset reopens the stream.
 */
package com.talnolio.javarebel;

import java.io.IOException;

/**
 * ByteStream backed by in-memory byte blocks.
 */
public class BufferedStream implements ByteStream {

	ByteBlock input;
	ByteBlock output;
	/**
	 * The array the input block was built from; getData returns it and reset restores the input
	 * limit to its length.
	 */
	byte buffer[];
	boolean closed;
	boolean eof;
	boolean autoExpand;
	
	public BufferedStream() {
	}

	public boolean isEof() {
		return eof;
	}

	public void setEof(boolean eof) {
		this.eof = eof;
	}

	public BufferedStream(byte[] input,int outputBufferLen) {
		buffer = input;
		this.input = new ByteBlock(input);
		output = new ByteBlock(outputBufferLen);
	}

	public ByteBlock getInput() {
		return this.input;
	}
	public void setInput(ByteBlock input) {
		this.input = input;
	}
	public ByteBlock getOutput() {
		return this.output;
	}

	public void setOutput(ByteBlock output) {
		this.output = output;
	}

	public boolean isOpen() {
		return !closed;
	}

	public boolean isReadable() {
		return !eof;
	}

	public boolean canSkipTo(long offset) {
		return true;
	}

	public boolean canRewindTo(long offset) {
		return true;
	}

	public void flush() throws IOException {
	}
	
	public void close() throws IOException {
		closed = true;
	}
		
	public int read(ByteSource dest) throws IOException {
		if(closed) throw new IOException("CLOSED");
		if(input==null) return -1;
		if(input.remaining() <= 0) {
			return eof ? 0 : -1; // -1 means no data available, 0 means EOF is reached
		}
		int filled = dest.fill(input);
		input.advance(filled);
		return filled;
	}

	
	public int write(ByteSource buffer) throws IOException {
		if(closed) throw new IOException("CLOSED");
		if(autoExpand) {
			// With autoExpand, a write that does not fit first tries compact; if it still does not
			// fit, output is replaced by a block of the old capacity plus the pending bytes, e.g.
			// 16 plus 20 gives 36.
			if(buffer.remaining() > output.spaceLeft()) {
				output.compact();
				if(buffer.remaining() > output.spaceLeft()) {
					ByteBlock retainedOutput = new ByteBlock(output.capacity() + buffer.remaining());
					retainedOutput.put(output.copy(0, output.capacity()));
					// The new block takes the old block's position, so later fills continue after
					// the bytes already held.
					if(output.position() > 0) {
						retainedOutput.rewind();
						retainedOutput.setPosition(output.position());
					} else {
						retainedOutput.rewind();
					}
					output = retainedOutput;
				}
			}
		}			
		// Without expansion only what fits is copied; the returned count equals how far buffer was
		// advanced.
		int total = output.fill(buffer);
		buffer.advance(total);
		return total;
	}
	
	public int writeGather(ByteSource b1, ByteSource b2, ByteSource b3) throws IOException {
		if(closed) throw new IOException("CLOSED");
		int total = 0;
		if(b1 != null && b1.remaining()>0)total = write(b1);			
		// b2 is written only once b1 is null or drained, and b3 only after b2 likewise, so a
		// partial write ends the gather and byte order is kept.
		if(b1 ==null || b1.remaining()==0){
			if(b2 !=null && b2.remaining()>0) total += write(b2);
			if(b2 ==null || b2.remaining()==0){
				if(b3!=null && b3.remaining()>0) total += write(b3);
			}
		}
		return total;
	}

	public void reset() {		
		closed = false;
		input.clear();
		output.clear();
		if (buffer!=null) input.setLimit(buffer.length);
	}

	public String getLocation() {
		return null;
	}

	public String getSource() {
		return null;
	}

	public int getOffset() {
		return 0;
	}

	public String getLabel() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public int getSize() {
		return 0;
	}

	public Object getData() {
		return buffer;
	}

	public void sync() throws IOException {
	}

	public boolean isDirect() {
		return false;
	}

	public boolean isPersistent() {
		return false;
	}
	
	public boolean isBlocking() {
		return false;
	}
	
	public boolean isAutoExpand() {
		return autoExpand;
	}

	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}
}
