/*
 * Static file helpers for the app's storage. The main routine extracts a zip archive into a
 * directory. It checks each entry's resolved path against the directory's canonical path before
 * writing anything for that entry, and reports the time of entries named with the offline_ prefix
 * to BookSmallUpdate. The other helpers read a text file into one string, create an empty file,
 * and place a .nomedia marker in the resource directory through createFile. The last two report
 * whether external storage is mounted and compute a file's MD5 as 32 hex digits.
 */
package com.brabevel.util;

import android.os.Environment;
import android.util.Log;

import com.brabevel.book.BookSmallUpdate;
import com.brabevel.perference.LocalSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * If the archive is missing, this only logs. Entries are gathered into a list first, then
     * extracted in archive order through one shared 4 KB buffer. An entry resolving outside the
     * output directory throws IOException and stops the run, and files already extracted stay in
     * place.
     */
    public static void upzipFile(String zipFileString, String outPathString) throws IOException {
		File zipFile = new File(zipFileString);
		if (zipFile.exists()) {
			Log.d("TWA", "解压课程 开始");
			InputStream inZip;
			// Without the trailing separator, entry names would join onto the last path segment,
			// so "/out" plus "a.txt" would give "/outa.txt" instead of a child of "/out".
			if (!outPathString.endsWith(File.separator))
				outPathString += File.separator;
			// The canonical output path is computed once and compared against the canonical path
			// of every entry target below.
			String outCanonicalPath = new File(outPathString).getCanonicalPath();
			ZipFile zipArchive = new ZipFile(zipFileString);
			try {
				byte[] buffer = new byte[4096];
				Enumeration<?> enumeration = zipArchive.entries();
				int fileCount = 0;
				int currentFileIndex = 0;
				List<ZipEntry> entryList = new ArrayList<ZipEntry>();
				int lastProgress = 0;
				while (enumeration.hasMoreElements()) {
					fileCount++;
					ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
					entryList.add(zipEntry);
				}
				float progressPerFile = 100f / fileCount;
				for (int i = 0; i < entryList.size(); i++) {
					ZipEntry zipEntry = entryList.get(i);
					currentFileIndex++;
					int newProgress = (int) (currentFileIndex * progressPerFile);
					if (newProgress >= lastProgress) {
						lastProgress = newProgress;
					}

					String current_file_name = zipEntry.getName();
					String target_file_name = outPathString + current_file_name;
					// Turns each backslash in the joined path into a forward slash, so entry names
					// that use backslashes become real subdirectories.
					target_file_name = target_file_name.replaceAll("\\\\", "/");
					// This check runs before any directory or file is created for the entry, so a
					// rejected name such as "../x" writes nothing.
					if (!isInsideDir(outCanonicalPath, new File(target_file_name))) {
						throw new IOException("Zip entry outside target folder: " + current_file_name);
					}
					if (zipEntry.isDirectory()) {
						File destDir = new File(target_file_name);
						destDir.mkdirs();
					} else {
						// Archives may list files without separate directory entries, so the
						// parent directories are created here.
						new File(target_file_name).getParentFile().mkdirs();
						File target_file = new File(target_file_name);
						FileOutputStream out = new FileOutputStream(target_file);
						inZip = zipArchive.getInputStream(zipEntry);

						try {
							int len;
							while ((len = inZip.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
						} finally {
							out.close();
							inZip.close();
						}
						// The test uses the full entry name, so a file inside a top-level
						// directory whose name starts with offline_ also matches. The call is made
						// once per matching file, in archive order.
						if (zipEntry.getName().startsWith("offline_")) {
							BookSmallUpdate.setLastModifyTime(zipEntry.getTime());
						}
					}
				}
			} finally {
				// Closes the archive on success, on a rejected entry and on any I/O failure.
				zipArchive.close();
			}
			Log.d("TWA", "解压课程 结束");
		} else {
			Log.d("TWA", "解压课程 未找到");
		}
	}

	/**
	 * The separator is appended before the prefix test so sibling names are not accepted. With
	 * base "/data/out", "/data/outside/x" fails because it does not start with "/data/out/", while
	 * "/data/out/a/b" passes.
	 */
	private static boolean isInsideDir(String baseCanonicalPath, File file) throws IOException {
		String path = file.getCanonicalPath();
		String prefix = baseCanonicalPath.endsWith(File.separator) ? baseCanonicalPath
				: baseCanonicalPath + File.separator;
		return path.equals(baseCanonicalPath) || path.startsWith(prefix);
	}

	/**
	 * Lines are joined with no line breaks, so "a\nb" becomes "ab". The whole content is logged at
	 * warning level. A missing path or a directory throws before any reading.
	 */
	public static String readFileToString(String fromPath) throws Exception {
		String ret = "";
		String str = null;
		File file = new File(fromPath);
		if (!file.exists() || !file.isFile()) {
			throw new Exception("File NOT found");
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			while ((str = in.readLine()) != null) {
				ret += str;
			}
			in.close();
		} catch (Exception e) {
			throw e;
		}
		Log.w("BOOKS", ret);
		return ret;
	}


    /**
     * An existing file is left untouched. Parent directories are not created, so a missing parent
     * makes createNewFile throw IOException, which is printed and rethrown.
     */
    public static void createFile(String filePath) throws Exception {
		try {
			File mkFile = new File(filePath);
			if (mkFile != null) {
				if (!mkFile.exists()) {
					mkFile.createNewFile();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


    /**
     * Runs only when the resource directory exists and has no .nomedia file yet. A failure to
     * create the marker is printed and not propagated.
     */
    public static void hideAudioFiles() {
		File srcFile = new File(LocalSetting.getResourcePath());
		File noMediaFile = new File(LocalSetting.getResourcePath() + "/"
				+ ".nomedia");
		if (srcFile.exists() && !noMediaFile.exists()) {
			try {
                Log.w("nomedia", "begin");
                FileUtil.createFile(LocalSetting.getResourcePath() + "/"
                        + ".nomedia");
                Log.w("nomedia", "end");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null if MD5 is unavailable, if the file cannot be opened or if a read fails.
     * Otherwise it returns lowercase hex.
     */
    public static String calculateMD5(final File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {

            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {

            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest read as a non-negative number, so toString(16) gives no
            // minus sign. Leading zero bytes still drop digits, which the padding below restores.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);

            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {

            return null;
        } finally {
            // Close errors are ignored because the result, digest or null, is already decided.
            try {
                is.close();
            } catch (IOException e) {

            }
        }
    }
}
