/*
 * Persists a BackendTransactionList as JSON in a fixed file under the platform data directory and
 * reads it back. Saving converts the list with BackendTransactionListJsonConverter, writes it to a
 * sibling .tmp file, then deletes the existing file and renames the temp file over it, so the old
 * content is removed only after the new bytes were written. Reading converts the whole file
 * content back and deletes the file when reading or parsing fails.
 */
package coreservices.models;

import coreservices.jsonconverter.BackendTransactionListJsonConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import mitetec.os.Environment;
import mitetec.util.Log;

/**
 * The Utility class for VTTL.
 */

public class BackendTransactionListUtil {

    private static final String LOG_TAG = "BackendTransactionListUtil";
    /**
     * Bare file name; save and read both resolve it against Environment.getDataDirectory(), so
     * they use the same path.
     */
    private final String mVehicleTransactionList = "BackendTransactionList.json";

    /**
     * Returns true only when the JSON was written and the rename succeeded; a write error returns
     * false and leaves the existing file untouched.
     */
    public boolean saveBackendTransactionListToFile(BackendTransactionList mVttlList) {
        File file = new File(Environment.getDataDirectory(), mVehicleTransactionList);
        boolean retVal = false;

        if (getBackendTransactionListFilename() == null || getBackendTransactionListFilename().isEmpty()) {
            return retVal;
        }

        File tempFile = makeTempFile(file);
        // Clean up the disposable temp file if exists
        if (tempFile.exists()) {
            tempFile.delete();
        }

        // Write the new file
        FileOutputStream fos = null;
        try {
            BackendTransactionListJsonConverter jsonConverter = new BackendTransactionListJsonConverter();
            String jsonString = jsonConverter.toJsonString(mVttlList);
            fos = new FileOutputStream(tempFile);
            // getBytes() uses the platform default charset, which is also what the
            // InputStreamReader in readBackendTransactionList decodes with.
            fos.write(jsonString.getBytes());

            Log.i(LOG_TAG, "Backend Transaction List file is written at : " + file);
            // Ensure that all buffers are flushed to the kernel (success r.t. writing out to
            // memory). Note that this does not save changes to disk.
            fos.flush();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find vehicle transaction type list file " + tempFile.getPath(), e);
            return retVal;
        } catch (java.io.IOException e) {
            Log.e(LOG_TAG, "Cannot save vehicle transaction type list file " + tempFile.getPath(), e);
            return retVal;
        } finally {
            if (fos != null) {
                try {
                    // A failed close is only logged and does not stop the replace step below.
                    fos.close();
                } catch (java.io.IOException e) {
                    Log.d(LOG_TAG, "Cannot close file output stream " + e.getMessage(), e);
                }
            }
        }

        // Delete the old file
        if (file.exists()) {
            // Removed first because File.renameTo may fail when the target already exists,
            // depending on the platform.
            file.delete();
        }

        // Rename the temp file to be the original file
        if (!tempFile.renameTo(file)) {
            Log.e(LOG_TAG, "Cannot rename file " + tempFile + " to file " + file);
            return retVal;
        }

        retVal = true;
        return retVal;
    }

    /**
     * Example: <dir>/BackendTransactionList.json becomes <dir>/BackendTransactionList.json.tmp, so
     * the later rename stays within one directory.
     */
    private static File makeTempFile(File file) {
        return new File(file.getPath() + ".tmp");
    }

    /**
     * Reads a JSON serialized BackendTransactionList file .
     *
     * @param vttlInputStream input stream to read from
     * @return the BackendTransactionList
     * @throws IOException when there is an error on read or parsing the JSON
     */
    public BackendTransactionList readBackendTransactionList(InputStream vttlInputStream) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(vttlInputStream));
        // Lines are joined with a newline, so CRLF endings become LF and a final line break is
        // dropped; the stream is not closed here, the caller owns it.
        String jsonString = reader.lines().collect(Collectors.joining("\n"));

        BackendTransactionListJsonConverter converter = new BackendTransactionListJsonConverter();
        BackendTransactionList vehicleTransactionList = (BackendTransactionList) converter.fromJsonString(jsonString);

        // A null from the converter becomes an IOException, so empty or corrupt content is handled
        // like a read error.
        if (vehicleTransactionList == null) {
            throw new IOException("Backend transaction list file is empty or corrupt.");
        }

        return vehicleTransactionList;
    }

    /**
     * Returns null when the file is absent or unreadable; in the unreadable case the file is also
     * deleted.
     */
    public BackendTransactionList readBackendTransactionListFromFile() {
        File file = new File(Environment.getDataDirectory(), getBackendTransactionListFilename());
        IOException io = null;
        BackendTransactionList vttl = null;

        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                vttl = readBackendTransactionList(inputStream);
                Log.i(LOG_TAG,
                        "Reading backend vehicle transaction list data from json file : " + vttl);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot read vehicle transaction list: " + file.getPath());
                io = e;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "Error closing input stream ", e);
                    }
                }
            }
        }

        // The exception is handled after the finally block so the stream is already closed when
        // the file is deleted.
        if (io != null) {
            Log.e(LOG_TAG, "Cannot read vehicle transaction list: " + file.getPath(), io);
            file.delete();
        }

        return vttl;
    }

    public String getBackendTransactionListFilename() {
        return mVehicleTransactionList;
    }
}
