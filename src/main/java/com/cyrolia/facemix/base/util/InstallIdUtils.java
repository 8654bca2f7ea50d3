package com.cyrolia.facemix.base.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class InstallIdUtils {
    /**
     * Gets previously generated install ID or generates new install ID if the
     * file holding it does not exist yet.
     * @param context Context to use.
     * @param fileName Name of the file that persist the install id.
     * @return Install ID as string or empty string if there is a problem creating the ID
     */
    public static String getOrCreateInstallId(Context context, String fileName) {
        // The ID is kept in a file under the storage directory. If the file is missing, a new ID
        // is created and written.
        File installIdDir = StorageUtils.getStorageDir(context);
        File idFile = new File(installIdDir, fileName);
        if(!idFile.exists())
            return writeNewInstallId(installIdDir, fileName);
        else {
            try (FileInputStream fin = new FileInputStream(idFile)) {
                byte[] buffer = new byte[1024];

                // zero the buffer
                for (int i = 0; i < 1024; i++)
                    buffer[i] = 0;

                String installId = "";
                // This is a single read of at most 1024 bytes. A UUID string is 36 bytes, so it
                // fits.
                int totalBytesRead = fin.read(buffer);

                // An empty file makes read return -1, which leads to the branch that writes a
                // fresh ID.
                if(0 <= totalBytesRead && totalBytesRead < 1024) {
                    installId = new String(buffer, 0, totalBytesRead);
                    fin.close();
                    return installId;
                }
                else{
                    fin.close();
                    // we have not correctly read the install ID.
                    // if buffer capacity has been reached we create a new ID, otherwise we write a new one to the file.
                    if(totalBytesRead >= 1024) {
                        // A file of 1024 bytes or more is left as it is. This random ID is not
                        // stored, so it changes on every call.
                        installId = UUID.randomUUID().toString();
                    }
                    else{
                        installId = writeNewInstallId(installIdDir, fileName);
                    }
                    return installId;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after an I/O error, so the caller gets an empty string instead of an ID.
        return "";
    }

    /**
     * Generates a new install ID and writes it to a file.
     * @param installIdDir Directory where install file is stored
     * @param fileName Name of the file that persist the install id.
     * @return Install ID as string and empty if there is a error while creating ID.
     */
    public static String writeNewInstallId(File installIdDir, String fileName) {
        // Creates or truncates the file, replacing any earlier ID.
        try (FileOutputStream fos = new FileOutputStream(new File(installIdDir, fileName))) {
            String installId = UUID.randomUUID().toString();
            // The UUID text is ASCII, so the platform charset gives the same bytes when the file
            // is read back.
            fos.write(installId.getBytes());
            fos.close();
            return installId;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
