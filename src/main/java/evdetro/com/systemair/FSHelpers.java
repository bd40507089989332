/*
 * Saves a string as a new timestamped text file, by default in the public Downloads directory. The
 * constructor resolves the Downloads path once. The static saveToTextFile builds a name from the
 * description and the current epoch milliseconds, and refuses any file whose canonical path falls
 * outside the target directory. It reports the outcome as a boolean instead of throwing.
 */
package evdetro.com.systemair;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class FSHelpers {
    private Context _context;
    private String _downloadPath;

    public FSHelpers(Context context) {
        _context = context;
        _downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    public String getDownloadsDirPath() {
        return _downloadPath;
    }

    public static boolean saveToTextFile(String description, String string, String dirPath) {
        try {
            String filename = getFilename(description);

            File file = new File(dirPath + "/" + filename);
            // A description containing segments such as ../ resolves elsewhere; comparing
            // canonical paths returns false before anything is created.
            if (!isInsideDir(new File(dirPath + "/"), file)) {
                return false;
            }

            FileOutputStream outputStream = new FileOutputStream(file);
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
            try {
                outputWriter.write(string);
                // Closing the writer pushes its buffered characters into the stream; the finally
                // block still closes the stream if the write throws.
                outputWriter.close();
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as Download2 from passing the prefix test
        // for Download.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private static String getFilename(String description) {
        String inputString = description + "_" + Calendar.getInstance().getTime().getTime() + ".txt";
        // Colons become underscores, so a description "a:b" yields a_b_ followed by the
        // millisecond count and .txt.
        return inputString.replaceAll(":", "_");
    }
}
