package com.dravorio.dravorio.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object per private file of the app (e.g. the logged-in user in
 * "login_userInfo.dat").
 */
public class ObjectFileStore {

	/** A null object deletes the file, so later reads return null. */
	public static void writeObjectToFile(Context context, String fileName, Object object) {
		if (object == null) {
			context.deleteFile(fileName);
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Null when the file is missing or cannot be read back. */
	public static Object readObjectFromFile(Context context, String fileName) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
