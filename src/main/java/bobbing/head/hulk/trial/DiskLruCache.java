package bobbing.head.hulk.trial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept as PNG files in one folder, one file a key. The folder is kept under the given
 * size by deleting the least recently used files first; a cache opened later on the same folder
 * finds the files already there.
 */
public class DiskLruCache {

	private static String TAG = "Bobble Head Pengiun";
	private static final String FILE_PREFIX = "cache_";
	private final File cacheDir;
	private final long maxCacheByteSize;
	private long cacheByteSize;
	// key -> file, in access order: the first entry is the least recently used
	private final Map<String, File> files = new LinkedHashMap<String, File>(16, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		this.cacheDir = cacheDir;
		this.maxCacheByteSize = maxByteSize;
	}

	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		DiskLruCache cache = new DiskLruCache(cacheDir, maxByteSize);
		File[] found = cacheDir.listFiles();
		if (found != null) {
			Arrays.sort(found, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			for (File file : found) {
				if (file.getName().startsWith(FILE_PREFIX)) {
					cache.files.put(file.getName().substring(FILE_PREFIX.length()), file);
					cache.cacheByteSize += file.length();
				}
			}
		}
		return cache;
	}

	public synchronized boolean containsKey(String key) {
		File file = files.get(key);
		return file != null && file.exists();
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File old = files.remove(key);
		if (old != null) {
			cacheByteSize -= old.length();
		}
		File file = new File(cacheDir, FILE_PREFIX + key);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "cache write failed: " + e);
			return;
		}
		files.put(key, file);
		cacheByteSize += file.length();
		while (cacheByteSize > maxCacheByteSize && !files.isEmpty()) {
			Iterator<Map.Entry<String, File>> eldest = files.entrySet().iterator();
			File dropped = eldest.next().getValue();
			cacheByteSize -= dropped.length();
			dropped.delete();
			eldest.remove();
		}
	}

	/** The bitmap stored under the key, or null when there is none. */
	public synchronized Bitmap get(String key) {
		File file = files.get(key);
		if (file == null || !file.exists()) {
			return null;
		}
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}
}
