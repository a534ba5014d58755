/*
 * Keeps spare buffers in a fixed array. takeBuffer removes and returns a stored buffer of exactly
 * the requested size, or else allocates a new ByteBlock. releaseBuffer clears the buffer and
 * stores it in the first empty slot; if no slot is empty, the buffer is not kept.
 */
package com.talnolio.javarebel;

/**
 * BufferProvider that reuses buffers kept in a fixed array.
 */
public class BufferPool implements BufferProvider{

	ByteSource buffers [];

	public BufferPool(ByteSource [] buffers) {
		this.buffers = buffers;
	}
	
	public ByteSource takeBuffer(int size) {
		if(buffers!=null){
			for(int i=0;i<buffers.length;i++){
				if(buffers[i]!=null) {
					if(buffers[i].size()==size) {
						ByteSource buf = buffers[i];
						buffers[i] = null;
						return buf;
					}
				}
			}
		}
		return new ByteBlock(size);
	}

	public void releaseBuffer(ByteSource buffer) {
		buffer.clear();
		if(buffers!=null){
			for(int i=0;i<buffers.length;i++){
				if(buffers[i]==null) {
					buffers[i] = buffer;
					break;
				}
			}
		}
	}
}
