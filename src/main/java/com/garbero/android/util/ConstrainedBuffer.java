package com.garbero.android.util;

import com.garbero.android.session.MessageEntry;
import com.garbero.android.session.Storage;
import com.garbero.android.variant.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A packet of messages kept in one file: each entry is its time, its size and the serialized
 * item. The file is written with the first entry, so an empty buffer leaves nothing on disk.
 */
public class ConstrainedBuffer<T> {

	private static final int HEADER = 12;

	private File file;
	private final List<MessageEntry> entries = new ArrayList<MessageEntry>();
	private long length = 0;

	/**
	 * @param f a directory to start a new buffer in, or the file of a stored buffer
	 */
	public ConstrainedBuffer(File f) throws IOException {
		if (f.isDirectory()) {
			file = newFile(f);
		} else {
			file = f;
			if (f.exists()) load();
		}
	}

	private static File newFile(File dir) {
		return new File(dir, Storage.PACKET_PREFIX + UUID.randomUUID());
	}

	private void load() throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			while (true) {
				long time = in.readLong();
				int size = in.readInt();
				in.readFully(new byte[size]);
				entries.add(new MessageEntry(length + HEADER, size, time));
				length += HEADER + size;
			}
		} catch (EOFException e) {
			// a partly written entry at the end is left out
		} finally {
			in.close();
		}
		if (file.length() > length) {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.setLength(length);
			} finally {
				raf.close();
			}
		}
	}

	public void add(T item) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(item);
		oos.close();
		long time = java.lang.System.currentTimeMillis();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true));
		try {
			out.writeLong(time);
			out.writeInt(bytes.size());
			bytes.writeTo(out);
		} finally {
			out.close();
		}
		entries.add(new MessageEntry(length + HEADER, bytes.size(), time));
		length += HEADER + bytes.size();
	}

	public int size() {
		return entries.size();
	}

	@SuppressWarnings("unchecked")
	public T get(int i) throws IOException, ClassNotFoundException {
		MessageEntry e = entries.get(i);
		byte[] data = new byte[(int) e.size];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(e.location);
			raf.readFully(data);
		} finally {
			raf.close();
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return (T) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * @return true when the buffer holds as many messages or bytes as a packet may, or its
	 *         first message is older than a packet may wait
	 */
	public boolean isFull() {
		return entries.size() >= Constants.MAX_MESSAGE_COUNT || length >= Constants.MAX_MESSAGES_SIZE
				|| (!entries.isEmpty()
						&& java.lang.System.currentTimeMillis() - entries.get(0).time >= Constants.MAX_MESSAGE_TIME);
	}

	public File getStorageFile() {
		return file;
	}

	public void deleteStorage() throws IOException {
		if (file.exists() && !file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}

	/**
	 * Empties the buffer; its next entry starts a new file.
	 */
	public void resetStorage() throws IOException {
		entries.clear();
		length = 0;
		file = newFile(file.getParentFile());
	}
}
