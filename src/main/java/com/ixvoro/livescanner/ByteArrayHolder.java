/*
 * Wraps a byte array in a mutable holder whose reference recycle clears, after which getData
 * returns null and length throws a NullPointerException.
 */
package com.ixvoro.livescanner;

/**
 * Holds the JPEG bytes of a shot so that the saver can let go of them as soon as it no longer
 * needs them, while the holder itself is still referenced.
 */
public class ByteArrayHolder {

	private byte[] data;

	public ByteArrayHolder(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int length() {
		return data.length;
	}

	/**
	 * Drops the bytes; getData returns null afterwards.
	 */
	public void recycle() {
		data = null;
	}
}
