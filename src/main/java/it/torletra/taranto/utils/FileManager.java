package it.torletra.taranto.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import android.os.Environment;
import android.util.Log;

/**
 * Cache su file: testo (JSON e valori di validazione) e oggetti serializzati, nelle cartelle
 * indicate dai chiamanti, più la cartella pubblica delle immagini da condividere.
 * Le letture rispondono null quando il file manca o non si legge.
 */
public class FileManager {

	private static final String TAG = "FileManager";

	public FileManager() {
	}

	public String readFromFile(File file) {
		try {
			return JSONParser.read(new FileInputStream(file));
		} catch (Exception e) {
			Log.e(TAG, "Lettura fallita: " + file, e);
			return null;
		}
	}

	public String readJSONFromFile(File file) {
		return readFromFile(file);
	}

	/** Scrive il testo in folder/fileName, creando la cartella; null scrive un file vuoto. */
	public boolean writeToFile(String data, String folder, String fileName) {
		try {
			OutputStream out = new FileOutputStream(new File(createFolder(folder), fileName));
			try {
				out.write((data != null ? data : "").getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Scrittura fallita: " + folder + fileName, e);
			return false;
		}
	}

	public boolean writeJSONToFile(String json, String folder, String fileName) {
		return writeToFile(json, folder, fileName);
	}

	public boolean writeObjToFile(Object obj, String folder, String fileName) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(createFolder(folder), fileName)));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Scrittura fallita: " + folder + fileName, e);
			return false;
		}
	}

	public Object readObjFromFile(File file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Lettura fallita: " + file, e);
			return null;
		}
	}

	/** Cartella pubblica Pictures/pkg per le immagini condivise, creata se manca. */
	public File getOrCreatePictureDirectory(String pkg) {
		File dir = sharingDir(pkg);
		if (!dir.isDirectory() && !dir.mkdirs())
			Log.w(TAG, "Impossibile creare " + dir);
		return dir;
	}

	/** Elimina la cartella delle immagini condivise quando è vuota. */
	public void RemoveSharingDir(String pkg) {
		File dir = sharingDir(pkg);
		String[] content = dir.list();
		if (content != null && content.length == 0)
			dir.delete();
	}

	private static File sharingDir(String pkg) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pkg);
	}

	private static File createFolder(String folder) {
		File dir = new File(folder);
		if (!dir.isDirectory())
			dir.mkdirs();
		return dir;
	}
}
