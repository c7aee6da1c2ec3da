/*
 * Saves and restores a Properties object for each tab id, either as a file under the storage
 * directory or in one of four static slots for ids 10, 20, 30 and 40. The persistent flag picks
 * the branch. It starts false and nothing in this class changes it, so state is kept in memory. A
 * slot holds the caller's own object, so later changes to it appear in the next load.
 */
package app.media;

import app.storage.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class StateStore {
	
	private static Properties slot10 = null;
	private static Properties slot20 = null;
	private static Properties slot30 = null;
	private static Properties slot40 = null;
	private static boolean persistent = false;
	
	public static void saveState(Properties state, int tab) {
		if (persistent) {
			try {
				OutputStream output = new FileOutputStream(stateFilePath(tab));
				state.store(output, null);
				output.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			// Tab ids other than 10, 20, 30 and 40 are dropped in memory mode.
			switch(tab) {
			case 10:
				slot10 = state;
				break;
			case 20:
				slot20 = state;
				break;
			case 30:
				slot30 = state;
				break;
			case 40:
				slot40 = state;
				break;
			}
		}
	}

	/**
	 * Returns null if nothing was saved, the tab id is unknown, or the state file is missing.
	 */
	public static Properties loadState(int tab) {

		Properties state = null;
		
		if (persistent) {
			try {
				File file = new File(stateFilePath(tab));
				if (file.exists()) {
					InputStream input = new FileInputStream(file);
					state = new Properties();
					state.load(input);
					input.close();
				}
			}
			catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			switch(tab) {
				case 10:
					state = slot10;
					break;
				case 20:
					state = slot20;
					break;
				case 30:
					state = slot30;
					break;
				case 40:
					state = slot40;
					break;
			}
		}

		return state;
	}
	
	private static String stateFilePath(int tab) {
		// No separator is added, so tab 20 gives the directory path followed directly by
		// "20state".
		return StorageUtil.getDirectoryPath() + String.valueOf(tab) + "state";
	}
	
	private static void clearState(int tab) {
		if (persistent) {
			File file = new File(stateFilePath(tab));
			if (file.exists()) {
				file.delete();
			}
		}
		else {
			switch(tab) {
				case 10:
					slot10 = null;
					break;
				case 20:
					slot20 = null;
					break;
				case 30:
					slot30 = null;
					break;
				case 40:
					slot40 = null;
					break;
			}
		}
	}
	
	/**
	 * Clears all four known tab ids.
	 */
	public static void clearAllStates() {
		clearState(10);
		clearState(20);
		clearState(30);
		clearState(40);
	}

}
