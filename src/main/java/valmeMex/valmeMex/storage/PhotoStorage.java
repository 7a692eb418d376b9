package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import valmeMex.valmeMex.util.BitmapUtil;

public class PhotoStorage {
    private File photoStorageDirectory;
    private Context context;

    public PhotoStorage(Context context) {
        this.context = context;
        initializePhotoStorageDirectory();
    }

    private void initializePhotoStorageDirectory() {
        // Uses the shared public Pictures directory with a subfolder; mkdirs also creates any
        // missing parent directories.
        this.photoStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppSheet");
        if (!this.photoStorageDirectory.exists()) {
            this.photoStorageDirectory.mkdirs();
        }
    }

    public FileTokenPair createUniqueFile() {
        String newToken = UUID.randomUUID().toString();
        File newFile = generateFileForToken(newToken);
        // The mapping is stored before the file exists; the caller writes the photo to the
        // returned file.
        setFilePathForToken(newToken, newFile.getAbsolutePath());
        return new FileTokenPair(newFile, newToken);
    }

    public void setFilePathForToken(String token, String filePath) {
        AppSheetDatabaseOpenHelper openHelper = new AppSheetDatabaseOpenHelper(this.context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // The token is the row id; recording a token that already exists depends on the table's
        // constraints.
        SQLiteStatement statement = db.compileStatement("insert into assetmapping (id, asseturl) values (? ,?)");
        statement.bindAllArgsAsStrings(new String[]{token, filePath});
        statement.execute();
        statement.close();
        db.close();
        openHelper.close();
    }

    public InputStream openPhotoForToken(Context context, String token) throws FileNotFoundException {
        String filePathOrUri = getFilePathOrUriForToken(token);
        // URIs with this scheme are read through the content resolver; any other value is opened
        // as a file path.
        if (filePathOrUri.startsWith("content://")) {
            return context.getContentResolver().openInputStream(Uri.parse(filePathOrUri));
        } else {
            return new FileInputStream(filePathOrUri);
        }
    }

    public Bitmap getBitmapForToken(Context context, String token, int targetWidth) throws IOException {
        InputStream bitmapStream =  openPhotoForToken(context, token);
        return BitmapUtil.loadResizedBitmap(bitmapStream, targetWidth);
    }

    public Bitmap getBitmapForToken(Context context, String token) throws IOException {
        // Uses BitmapUtil's full width as the target instead of a caller-chosen one.
        return getBitmapForToken(context, token, BitmapUtil.FULL_BITMAP_WIDTH);
    }

    public String getFilePathOrUriForToken(String token) {
        AppSheetDatabaseOpenHelper openHelper = new AppSheetDatabaseOpenHelper(this.context);
        SQLiteDatabase db = openHelper.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement("select asseturl from assetmapping where id=?");
        statement.bindString(1, token);
        String filePath;
        try {
            // With no row for the token this throws SQLiteDoneException, and the finally block
            // still closes the statement, database and helper.
            filePath = statement.simpleQueryForString();
        } finally {
            statement.close();
            db.close();
            openHelper.close();
        }
        return filePath;
    }

    private File generateFileForToken(String token) {
        // The token is embedded in the name, e.g. token "abc" gives Track_abc.jpg in the photo
        // directory.
        return new File(this.photoStorageDirectory,
                String.format("Track_%s.jpg",
                        token));
    }

    public static class FileTokenPair {
        private File file;
        private String token;

        public FileTokenPair(File file, String token) {
            this.file = file;
            this.token = token;
        }

        public File getFile() {
            return file;
        }

        public String getToken() {
            return token;
        }
    }
}
