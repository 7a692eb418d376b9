package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Helper util class for actions related to Bitmaps or images.
 */
public final class BitmapUtil {
    /**
     * Sentinel for loadResizedBitmap meaning "keep the decoded width"; any other value is taken as
     * a target width in pixels.
     */
    public static final int FULL_BITMAP_WIDTH = -1;

    /**
     * Private constructor.
     * 
     */
    private BitmapUtil() {

    }

    /**
     * Looks at the Exif info of an image stored in the supplied pathToBitmap and rotates the underlying image to the
     * correct orientation.
     * 
     * @param pathToBitmap
     *            the path to the image file on the file system
     */
    public static void rotateToCorrectOrientation(String pathToBitmap) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 halves memory per pixel compared with ARGB_8888 but drops alpha and reduces
        // colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        // create bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(pathToBitmap, options);

        // create rotation matrix (if applicable)
        Matrix matrix = new Matrix();
        ExifInterface exifReader = new ExifInterface(pathToBitmap);
        // Missing orientation gives -1, which falls to the default case and leaves the matrix as
        // identity, so the file is still re-encoded unrotated.
        int rotationFlag = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        switch (rotationFlag) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }

        // The rotated bitmap is built from this copy, so the original can be recycled before the
        // file is overwritten.
        Bitmap nonMutableBitmap = bitmap.copy(bitmap.getConfig(), false);
        Bitmap rotatedBitmap = Bitmap.createBitmap(nonMutableBitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        bitmap.recycle();

        // save bitmap back to disk
        FileOutputStream fos = new FileOutputStream(pathToBitmap);
        // Quality 100 limits further loss, but the file is still rewritten as JPEG whatever its
        // original format.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
    }

    /**
     * Converts the supplied bitmap to a base-64 data string (base 64 image). The bitmap is recycled afterwards.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // The caller's bitmap is recycled here, so it must not be used after this call.
        bitmap.recycle();
        // Base64.DEFAULT inserts line breaks into the encoded text.
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Given the supplied bitmapInputStream, load and resize the bitmap to the supplied newWidth (and maintain aspect
     * ratio). If newWidth is -1, the bitmap will not be resized.
     * 
     * @param bitmapInputStream
     *            the stream holding the encoded image
     * @param newWidth
     *            the target width, or FULL_BITMAP_WIDTH to keep the original size
     * @return the loaded (and possibly scaled) bitmap
     * @throws IOException 
     */
    public static Bitmap loadResizedBitmap(InputStream bitmapInputStream, int newWidth) throws IOException {        
        
    	//load bitmap, perform resize if requested
        Bitmap bitmap = null;
        boolean performResize = true;
        
        byte[] data = IOUtils.toByteArray(bitmapInputStream);       
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        // First pass only reads the dimensions into options.outWidth and options.outHeight; the
        // bytes are kept in memory so they can be decoded twice, since a stream cannot be rewound.
        options.inJustDecodeBounds = true;
        options.inScaled = false;        		
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);        
        
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;     
        
        // No resize when the caller asks for full width or the width already matches, so the
        // second decode is returned as is.
        performResize = newWidth != FULL_BITMAP_WIDTH && newWidth != originalWidth;
        newWidth = newWidth == FULL_BITMAP_WIDTH ? originalWidth : newWidth;
        
        // Height keeps the aspect ratio, truncated toward zero: a 1000x750 image at newWidth 400
        // gives 750 * 0.4 = 300.
        final int newHeight = (int)(originalHeight * ((float)newWidth / (float)originalWidth));
        
        // Second pass decodes the pixels, reusing the same options so inScaled stays false and
        // density scaling does not alter the size.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (performResize) {
        	bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        }
        
        return bitmap;
    }

    /**
     * Resizes the supplied bitmap to the provided height and width.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float xScale = (float)width / (float)bitmap.getWidth();
        float yScale = (float)height / (float)bitmap.getHeight();
        float middleX = (float)width / 2f;
        float middleY = (float)height / 2f;
        Matrix matrix = new Matrix();
        // Scaling about the centre of the target, combined with drawing the source centred there,
        // maps the whole source onto the whole target.
        matrix.setScale(xScale, yScale, middleX, middleY);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        Canvas canvas = new Canvas(resizedBitmap);
        canvas.setMatrix(matrix);
        // Integer division halves odd source sizes downward, so the source can be offset by up to
        // half a pixel.
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, mPaint);
        return resizedBitmap;
    }
}
