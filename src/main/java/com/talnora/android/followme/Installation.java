/*
 * Keeps one random UUID string per installation in the app's private files directory and caches it
 * in a static field for the life of the process. id() builds a file name from the SyncEngine
 * abbreviation, or from the slug when isMSA holds and no abbreviation exists. It reads that scoped
 * file, falls back to the unsuffixed legacy file, and writes a new UUID when neither exists or the
 * one read is empty. createInstallation and deleteInstallation work on a slug-named file, and
 * resetInstall clears the cache so the next id() reads disk again. Every public method is
 * synchronized on the class.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation
{
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;

    public synchronized static String id(Context context)
    {
        String abbreviation = SyncEngine.abbreviation(context);
        if (abbreviation == null && SyncEngine.isMSA(context))
        {
            abbreviation = SyncEngine.slug(context);
        }
        // Hyphens become underscores, so an abbreviation "my-show" maps to the file
        // "INSTALLATION_my_show".
        final String INSTALLATION_ABBREV = INSTALLATION + "_" + abbreviation.replace("-", "_");

        // Once sID is set, later calls return it without touching disk, even if the abbreviation
        // has changed, until resetInstall clears it.
        if (sID == null)
        {
            File installationAbbrev = new File(context.getFilesDir(), INSTALLATION_ABBREV);
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try
            {
                if (!installationAbbrev.exists())
                {
                    if (!installation.exists())
                    {
                        writeInstallationFile(installationAbbrev);
                        sID = readInstallationFile(installationAbbrev);
                    }
                    else
                    {
                        // The legacy file is only read here; no scoped copy is written, so later
                        // uncached calls keep reaching this branch.
                        sID = readInstallationFile(installation);
                    }
                }
                else
                {
                    sID = readInstallationFile(installationAbbrev);
                }
                
                // Installation ID missing or empty. Regenerate it.
                if (sID == null || sID.isEmpty())
                {
                    // Only the scoped file is rewritten; the legacy file is left as it was.
                    writeInstallationFile(installationAbbrev);
                    sID = readInstallationFile(installationAbbrev);
                }
            } catch (Exception e)
            {
                // I/O failures are rethrown unchecked, so callers need no throws clause but can
                // crash on a failing disk.
                throw new RuntimeException(e);
            }
        }
        return sID != null ? sID : "";
    }
    
    public synchronized static void createInstallation(Context context, String slug)
    {
        // The slug is appended unchanged, without the hyphen replacement id() applies.
        final String INSTALLATION_ABBREV = INSTALLATION + "_" + slug;
        
        try 
        {
            File installationAbbrev = new File(context.getFilesDir(), INSTALLATION_ABBREV);
            if (!installationAbbrev.exists())
            {
                writeInstallationFile(installationAbbrev);
            }
            // Makes this slug's ID the cached current one, replacing whatever id() cached before.
            sID = readInstallationFile(installationAbbrev);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The cached sID is left alone, so call resetInstall too if the next id() must see the
     * deletion.
     */
    public synchronized static void deleteInstallation(Context context, String slug)
    {
        final String INSTALLATION_ABBREV = INSTALLATION + "_" + slug;
        
        File installationAbbrev = new File(context.getFilesDir(), INSTALLATION_ABBREV);
        if (installationAbbrev.exists())
        {
        	installationAbbrev.delete();
        }
    }

    
    public static synchronized void resetInstall(){
    	sID = null;
    }

    /**
     * Reads the whole file into a string with the platform default charset; an empty file yields
     * "".
     */
    private static String readInstallationFile(File installation) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * FileOutputStream truncates the file, so any old content is replaced by the 36-character UUID
     * text.
     */
    private static void writeInstallationFile(File installation) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
