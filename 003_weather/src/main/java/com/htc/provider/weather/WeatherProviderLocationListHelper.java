/*
 * Supplies read-only SQLite location-list databases, one per language code, extracted on demand
 * from a zip archive under /system/etc into the app's files folder. getDb maps a language code, or
 * the device locale through getOutputLanguage, to a file named WP_<code>.db. It reuses an open
 * handle cached in langDbMapping, or else extracts the matching zip entry with unzipFile and opens
 * it read-only. After each fresh extraction, every other file in that folder except the English
 * database is deleted, so at most two extracted databases stay on disk. The folder path is static
 * and set by the constructor, which must run before any path is built.
 */
package com.htc.provider.weather;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WeatherProviderLocationListHelper
{
    private static final String LOG_TAG = "Provider";
    private static final String PREFIX = "[WeatherProvider] ";
    private static final boolean LOG_FLAG = false;
    
    private static final String DATABASE_ZIP_PATH = "/system/etc/WPDB.zip";
    /**
     * Shared by all instances and by the static getDbPath; it stays empty until a constructor has
     * run.
     */
    private static String databaseFolder = "";
    
    /**
     * Language codes used as they are in database file names; getOutputLanguage picks one from the
     * device locale, e.g. LANG_DE gives WP_0407GER.db.
     */
    private static final String LANG_CS = "0405CSY";
    private static final String LANG_DA = "0406DAN";
    private static final String LANG_DE = "0407GER";
    private static final String LANG_EL = "0408GRK";
    private static final String LANG_EN = "0409WWE";
    private static final String LANG_ES = "0C0AESN";
    private static final String LANG_FI = "040BFIN";
    private static final String LANG_FR = "040CFRA";
    private static final String LANG_IT = "0410ITA";
    private static final String LANG_JA = "0411JPN";
    private static final String LANG_KO = "0412KOR";
    private static final String LANG_NB = "0414NOR";
    private static final String LANG_NL = "0413NLD";
    private static final String LANG_PL = "0415PLK";
    private static final String LANG_PT = "0816PTG";
    private static final String LANG_RU = "0419RUS";
    private static final String LANG_SV = "041DSVE";
    private static final String LANG_TH = "041ETHA";
    private static final String LANG_TR = "041FTRK";
    private static final String LANG_ZH_CN = "0804CHS";
    private static final String LANG_ZH_TW = "0404CHT";
    private static final String LANG_AR = "0401ARA";
    
    private Context context = null;
    
    /**
     * Open handles keyed by language code; getDb drops an entry whose database has closed and
     * opens the file again.
     */
    private HashMap<String, SQLiteDatabase> langDbMapping = null;
    private String defaultLanguage = LANG_EN;

    // deletes every extracted database except the English one and the one just loaded
    private class DatabaseKiller extends Thread
    {
        /**
         * Compared with bare names from listFiles, so it has the same format as getDbFilename's
         * output.
         */
        private String enDbFilename = getDbFilename(LANG_EN);
        private String currentDbFilename;

        public DatabaseKiller(String loadedDbFilename)
        {
            super();
            currentDbFilename = loadedDbFilename;
        }
        
        @Override
        public void run()
        {
            File folder = new File(databaseFolder);
            // Deletes any file in the folder whose name differs from both kept names, database or
            // not.
            for (File f : folder.listFiles())
            {
                String filename = f.getName();
                if (!filename.equals(this.enDbFilename) && !filename.equals(currentDbFilename))
                {
                    f.delete();
                }
           }
        }
    }
    
    public WeatherProviderLocationListHelper(Context context)
    {
        this.context = context;
        this.langDbMapping = new HashMap<String, SQLiteDatabase>();
        // The folder is static, so each new helper sets it for every instance.
        databaseFolder = this.context.getFilesDir().toString();
    }
    
    public void setDefaultLanguage(String lang)
    {
        defaultLanguage = lang;
    }
    
    /**
     * The language is resolved from the current locale on each call, so a locale change switches
     * databases on the next query.
     */
    public SQLiteDatabase getDb()
    {
        return getDb(getOutputLanguage());
    }
    
    public SQLiteDatabase getDb(String lang)
    {
        // try get db from langDBMapping first
        if (langDbMapping.containsKey(lang))
        {
            SQLiteDatabase db = langDbMapping.get(lang);
            if (db.isOpen())
            {
                return langDbMapping.get(lang);
            }
            else
            {
                langDbMapping.remove(lang);
            }
        }
        
        // if can't get db from langDBMapping, create one
        String filename = getDbFilename(lang);
        String loadedDbPath = getDbPath(lang);
        File unzipDbFile = new File(loadedDbPath);
        // Accepts only codes that form one plain file name: for lang "../x" the built name is
        // WP_../x.db, but File.getName gives "x.db", so they differ and null is returned.
        if (!filename.equals(unzipDbFile.getName()) || filename.indexOf('\0') >= 0)
        {
            Log.w(LOG_TAG, PREFIX + "invalid language for db file: " + lang);
            return null;
        }
        // An existing file is reused as is, without comparing it to the archive entry.
        if (!unzipDbFile.exists())
        {
            // extract db from the zip archive
            try (ZipFile zf = new ZipFile(DATABASE_ZIP_PATH))
            {
                // Scans for a non-directory entry named exactly like the built file name; if none
                // matches, nothing is written and the existence check below returns null.
                Enumeration<? extends ZipEntry> zipEntries = zf.entries();
                while (zipEntries.hasMoreElements())
                {
                    ZipEntry zipentry = zipEntries.nextElement();
                    String entryName = zipentry.getName();

                    if (!zipentry.isDirectory()) 
                    {
                        if (entryName.equals(filename))
                        {
                            unzipFile(zf, zipentry, loadedDbPath);
                            break;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.w(LOG_TAG, PREFIX + "can't extract db file " + loadedDbPath + " from " + DATABASE_ZIP_PATH + ", err msg: " + e.getMessage());
                unzipDbFile.delete(); // a file cut short would be reused as it is
            }
            File loadedDB = new File(loadedDbPath);
            if (loadedDB.exists())
            {
                // run() is called directly, so cleanup finishes on this thread before the database
                // is opened; it only happens after a new extraction.
                new DatabaseKiller(filename).run();
            }
            else
            {
                Log.w(LOG_TAG, PREFIX + "can't get db file " + loadedDbPath);
                return null;
            }
        }
        
        SQLiteDatabase db = null;
        try
        {
            // Opened read-only; the provider refuses writes on location-list URIs before they
            // reach this handle.
            db = SQLiteDatabase.openDatabase(loadedDbPath, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, PREFIX + "can't load " + lang + " database: " + e.getMessage() + " (default language: " + defaultLanguage + "), err msg: " + e.getMessage());
        }
        if (db != null)
        {
            // Only handles that opened are cached, so a language that failed to open is tried
            // again on the next call.
            langDbMapping.put(lang, db);
            return langDbMapping.get(lang);
        }
        else
        {
            return null;
        }
    }

    private static String getDbFilename(String lang)
    {
        // e.g. 0409WWE gives WP_0409WWE.db; this name must equal the zip entry name exactly.
        return "WP_" + lang + ".db";
    }
    
    private static String getDbPath(String lang)
    {
        return databaseFolder + "/" + getDbFilename(lang);
    }
    
    /**
     * Copies one entry to unzipPath in 1024-byte chunks, replacing any existing file, until read
     * returns -1. Both streams are closed in finally, and any exception is rethrown so getDb can
     * delete the partial file.
     */
    private void unzipFile(ZipFile zf, ZipEntry zipentry, String unzipPath) throws Exception
    {
        FileOutputStream fileout = null;
        InputStream is = null;
        try
        {
            fileout = new FileOutputStream(new File(unzipPath), false);
            is = zf.getInputStream(zipentry);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) 
            {
                fileout.write(buffer, 0, len);
            }
        }
        catch(Exception e)
        {
            throw e;
        }
        finally 
        {
            if (is != null) is.close();
            if (fileout != null)
            {
                fileout.flush();
                fileout.close();
            }
        }
    }
    
    /**
     * Maps the locale's language, and for Chinese also the country, to a code, starting from
     * English. zh-CN and zh-SG give LANG_ZH_CN, and zh-TW and zh-HK give LANG_ZH_TW. Other zh
     * countries keep English without a log line, and unmatched languages log a warning and also
     * use English.
     */
    private String getOutputLanguage()
    {
        String outputLanaguage = LANG_EN;
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        
        if ("cs".equals(language))
        {
            outputLanaguage = LANG_CS;
        }
        else if ("de".equals(language))
        {
            outputLanaguage = LANG_DE;
        }
        else if ("en".equals(language))
        {
            outputLanaguage = LANG_EN;
        }
        else if ("es".equals(language))
        {
            outputLanaguage = LANG_ES;
        }
        else if ("fr".equals(language))
        {
            outputLanaguage = LANG_FR;
        }
        else if ("it".equals(language))
        {
            outputLanaguage = LANG_IT;
        }
        else if ("nl".equals(language))
        {
            outputLanaguage = LANG_NL;
        }
        else if ("pl".equals(language))
        {
            outputLanaguage = LANG_PL;
        }
        else if ("ru".equals(language))
        {
            outputLanaguage = LANG_RU;
        }
        else if ("zh".equals(language))
        {
            if ("CN".equals(country) || "SG".equals(country))
            {
                // Chinese - CN (Simplified, China)
                outputLanaguage = LANG_ZH_CN;
            }
            else if ("TW".equals(country) || "HK".equals(country))
            {
                // Chinese -- (Traditional, Taiwan)
                outputLanaguage = LANG_ZH_TW;
            }
        }
        else if ("nb".equals(language))
        {
            // Norwegian Bokmal
            outputLanaguage = LANG_NB;
        }
        else if ("el".equals(language))
        {
            // Greek
            outputLanaguage = LANG_EL;
        }
        else if ("pt".equals(language))
        {
            // Portuguese
            outputLanaguage = LANG_PT;
        }
        else if ("ar".equals(language))
        {
            // Arabic
            outputLanaguage = LANG_AR;
        }
        else if ("th".equals(language))
        {
            // Thai
            outputLanaguage = LANG_TH;
        }
        else if ("da".equals(language))
        {
            // Danish
            outputLanaguage = LANG_DA;
        }
        else if ("sv".equals(language))
        {
            // Swedish
            outputLanaguage = LANG_SV;
        }
        else if ("fi".equals(language))
        {
            // Finnish
            outputLanaguage = LANG_FI;
        }
        else if ("tr".equals(language))
        {
            // Turkish
            outputLanaguage = LANG_TR;
        }
        else if ("ko".equals(language))
        {
            // Korean
            outputLanaguage = LANG_KO;
        }
        else if ("ja".equals(language))
        {
            // Japanese
            outputLanaguage = LANG_JA;
        }
        else
        {
            Log.w(LOG_TAG, PREFIX + "can't find language mapping for system lang " + language + ", use default labguage: " +outputLanaguage);
        }
        
        return outputLanaguage;
    }
}
