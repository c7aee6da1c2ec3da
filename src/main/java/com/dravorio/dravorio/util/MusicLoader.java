/*
 * Queries the media store for the tracks flagged as music and turns each row into a MusicInfo,
 * which screens can pass to each other as a Parcelable. A loader is made with from() around a
 * ContentResolver, and each load() call runs a fresh query, so nothing is cached between calls.
 */
package com.dravorio.dravorio.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the music tracks on the device from the media store.
 */
public class MusicLoader {

	private final ContentResolver resolver;

	private MusicLoader(ContentResolver resolver) {
		this.resolver = resolver;
	}

	public static MusicLoader from(ContentResolver resolver) {
		return new MusicLoader(resolver);
	}

	/** The tracks by title; empty when the media store has none or cannot be read. */
	public List<MusicInfo> load() {
		List<MusicInfo> list = new ArrayList<MusicInfo>();
		// Only rows whose IS_MUSIC flag is non-zero are read, sorted by the TITLE column, and the
		// four columns come back in the order of this projection.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				// Column indexes 0 to 3 follow the projection above: title, artist, file path,
				// duration.
				list.add(new MusicInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getInt(3)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** One track; the duration is in milliseconds. */
	public static class MusicInfo implements Parcelable {

		private final String title;
		private final String singer;
		private final String path;
		private final int duration;

		private MusicInfo(String title, String singer, String path, int duration) {
			this.title = title;
			this.singer = singer;
			this.path = path;
			this.duration = duration;
		}

		public String getTitle() {
			return title;
		}

		public String getSinger() {
			return singer;
		}

		public String getPath() {
			return path;
		}

		public int getDuration() {
			return duration;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order here must match the read order in createFromParcel, since a parcel
			// carries no field names.
			dest.writeString(title);
			dest.writeString(singer);
			dest.writeString(path);
			dest.writeInt(duration);
		}

		public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
			@Override
			public MusicInfo createFromParcel(Parcel in) {
				// Java evaluates arguments left to right, so the values are read back as title,
				// singer, path, duration.
				return new MusicInfo(in.readString(), in.readString(), in.readString(), in.readInt());
			}

			@Override
			public MusicInfo[] newArray(int size) {
				return new MusicInfo[size];
			}
		};
	}
}
