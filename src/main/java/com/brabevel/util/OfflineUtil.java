/*
 * Keeps string settings in a SharedPreferences file named by Constants.cookieXml, with an
 * in-memory map in front and typed readers that fall back to defaults. It also serializes objects
 * to and from TEnviroment's external files directory, formats dates and draws a random skill type.
 * The preferences handle sp is opened lazily by whichever of setCookie or getCookie runs first,
 * and is then shared. sCacheMap gains entries only through setCookie, so values stored by other
 * means are read from the file on every call.
 */
package com.brabevel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brabevel.TowordsApp;
import com.brabevel.perference.TEnviroment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class OfflineUtil {
    private static SharedPreferences sp;

    /**
     * With sound on, nextInt(3) gives 0 to 2, so the result is 1 to 3. With sound off, 0 or 1 is
     * drawn and 1 is bumped to 2, so the result is 1 or 3 and never 2.
     */
    public static long getRandomSkillType(boolean soundOpen) {
        Random r = new Random();
        int i;

        if (soundOpen) {
            i = r.nextInt(3);
        }
        else {
            i = r.nextInt(2);

            if (i == 1) {
                i++;
            }
        }

        i++;

        return i;


    }
    /**
     * In getCookie, entries here take precedence over the preferences file. The map is a plain
     * unsynchronized HashMap that is never reloaded from disk.
     */
    public static HashMap<String, String> sCacheMap = new HashMap<String, String>();


    // /////////////////////Cookie/////////////////
    public static void setCookie(Context c, String key, String value) {
        // commit writes synchronously before the cache is updated. Any exception is printed and
        // swallowed and leaves the cache unchanged, while a false return from commit is ignored
        // and the cache is still updated.
        try {
            if (sp == null)
                sp = c.getSharedPreferences(Constants.cookieXml, 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
            sCacheMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overloads without a Context use TowordsApp.AppContext. Numbers and booleans are stored
     * through String.valueOf, so the typed getters can parse them back.
     */
    public static void setCookie(String key, String value) {
        setCookie(TowordsApp.AppContext, key, value);
    }

    public static void setCookie(String key, int value) {
        setCookie(TowordsApp.AppContext, key, String.valueOf(value));
    }

    public static void setCookie(String key, long value) {
        setCookie(TowordsApp.AppContext, key, String.valueOf(value));
    }

    public static void setCookie(String key, boolean value) {
        setCookie(TowordsApp.AppContext, key, String.valueOf(value));
    }

    /**
     * A cached value wins. Otherwise the file is read, and an absent key yields "". A value read
     * from disk is not added to the cache.
     */
    public static String getCookie(Context c, String key) {
        if (sCacheMap.containsKey(key)) {
            return sCacheMap.get(key);
        }
        else {
            if (sp == null)
                sp = c.getSharedPreferences(Constants.cookieXml, 0);
            return sp.getString(key, "");
        }
    }

    public static String getCookie(String key) {
        return getCookie(TowordsApp.AppContext, key);
    }

    /**
     * Empty or whitespace-only values give 0 without parsing. The check trims but the parse does
     * not, so " 5" throws, is printed and also gives 0.
     */
    public static int getIntCookie(String key) {
        int i = 0;
        try {
            String stored = getCookie(key);
            if (stored.trim().length() > 0)
                i = Integer.parseInt(stored);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Any value that does not parse, including the "" of a missing key, yields the default. A
     * never-set key with default 7 returns 7.
     */
    public static int getIntCookie(String key, int nDefaultValue) {
        int i = 0;
        try {

            String val = getCookie(key);
            i = Integer.parseInt(val);

        } catch (Exception e) {
            i = nDefaultValue;
        }
        return i;
    }

    /**
     * A missing key ("") yields the default; any other value than case-insensitive "true" yields
     * false. parseBoolean does not throw, so the catch is reached only if getCookie fails.
     */
    public static boolean getBoolCookie(String key, boolean bDefault) {
        boolean b = bDefault;
        try {

            String val = getCookie(key);
            if (val.length() > 0)
                b = Boolean.parseBoolean(val);

        } catch (Exception e) {
            b = bDefault;
        }
        return b;
    }

    /**
     * Same fallback rule as getIntCookie with a default: "" or non-numeric text returns
     * nDefaultValue.
     */
    public static long getLongCookie(String key, long nDefaultValue) {
        long i = 0;
        try {

            String val = getCookie(key);
            i = Long.valueOf(val);

        } catch (Exception e) {
            i = nDefaultValue;
        }
        return i;
    }

    // /////////////////////Cookie/////////////////

    public static String getDateString(Date date, String format) {
        // The pattern is parsed here on every call, outside the try. Only exceptions from format
        // are caught, and they make the method return null.
        Format dformat = new SimpleDateFormat(format);

        String ret = null;
        try {
            ret = dformat.format(date);
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * The name is resolved inside getCustomDir, and an existing file is overwritten. The result is
     * true only after both writeObject and flush succeed.
     */
    public static boolean saveObject(Serializable ser, String file) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        boolean ret = false;
        try {
            File dir = OfflineUtil.getCustomDir();
            File f = new File(dir, file);

            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(ser);
            oos.flush();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                oos.close();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns null for a missing file or any read failure. A file that throws
     * InvalidClassException is deleted. The cast is unchecked, so a stored object of another type
     * surfaces as ClassCastException in the caller.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T readObject(String file) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        T ret = null;
        File f = null;
        try {
            File dir = OfflineUtil.getCustomDir();
            f = new File(dir, file);

            // A missing file returns before any stream is opened. The finally block still runs,
            // and its null closes are swallowed.
            if (!f.exists()) {
                return null;
            }

            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            ret = (T) ois.readObject();

        } catch (FileNotFoundException e) {
            ret = null;
        } catch (Exception e) {
            e.printStackTrace();
            // a stale serialized format can never be read again, so drop the file
            if (e instanceof InvalidClassException) {
                f.delete();
            }
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Every saved and read object lives in this one directory.
     */
    private static File getCustomDir() {
        return TEnviroment.getExternalFilesDir();
    }
}
