/*
 * Moves bytes between streams, byte arrays, strings and files, and wraps file existence, size,
 * deletion, MD5 hashing, copying and moving. Each filename-based helper treats an absolute path as
 * a plain filesystem path and any other name as a file in the app's private storage through the
 * Context. The same name therefore has to be passed to the save, load, exists and delete calls to
 * reach the same file. Failures are swallowed and reported as false, an empty string, -1 or a
 * partial array. setFileUri points an install intent at a private file, using a content URI with
 * permission grants from Android N on.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtilities {
    /**
     * Receives the running total of bytes written so far, not the size of the latest chunk.
     */
    public interface BytesLoadedListener { public void OnBytesLoaded( int totalSize ); }

    public static boolean inputStreamToFile( Context context, InputStream in, String filename, boolean rewrite, MessageDigest md5, BytesLoadedListener bytesLoadedListener ) {
        try {
            File file = new File( filename );
            FileOutputStream out = null;
            // For absolute paths the append argument is the inverse of rewrite, matching the
            // MODE_APPEND choice below.
            if( file.isAbsolute() ) out = new FileOutputStream( file, !rewrite );
            else {
                // On Android M and earlier the private file is created world-readable; on later
                // versions the flags start at 0.
                int flags = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Context.MODE_WORLD_READABLE : 0;
                if( !rewrite ) flags |= Context.MODE_APPEND;
                out = context.openFileOutput( filename, flags );
            }
            byte[] buf = new byte[65536];
            int totalBytes = 0, bytesread = 0;
            // The digest, the listener and the file all see the same chunks in order; e.g. a
            // 150000-byte stream whose reads each fill the buffer reports 65536, 131072, then
            // 150000.
            while( ( bytesread = in.read( buf )) != -1)
            {
                totalBytes += bytesread;
                if( md5 != null ) md5.update( buf, 0, bytesread );
                if( bytesLoadedListener != null ) bytesLoadedListener.OnBytesLoaded( totalBytes );
                out.write( buf, 0, bytesread );
                out.flush();
            }
            out.close();
            return true;
        } catch (Exception ex) {
            // Any exception, including one thrown by the listener, yields false; bytes written
            // before it are not removed.
            return false;
        }
    }

    public static String inputStreamToString( InputStream stream ) {
        try {
            // Each chunk allocates an exact-size array and copies all earlier bytes into it, so
            // total copying grows with the square of the stream length.
            byte[] out_buf = new byte[0];
            byte[] in_buf = new byte[1024];
            int read_len = 0;
            while( ( read_len = stream.read( in_buf ) ) != -1 ) {
                byte[] new_buf = new byte[out_buf.length + read_len];
                System.arraycopy( out_buf, 0, new_buf, 0, out_buf.length );
                System.arraycopy( in_buf, 0, new_buf, out_buf.length, read_len );
                out_buf = new_buf;
            }
            // Decoded with the platform default charset; a read error returns "", which callers
            // cannot tell apart from an empty stream.
            return new String( out_buf );
        } catch( Exception e ) {
            return "";
        }
    }

    public static byte[] inputStreamToBytes( InputStream stream ) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[65536];
            int bytesread = 0;
            while( ( bytesread = stream.read( buf )) != -1) os.write( buf, 0, bytesread );
        }
        catch( Exception ex ) { }
        // Read errors are ignored, so the array holds whatever arrived before the failure.
        return os.toByteArray();
    }

    public static boolean saveFile( Context context, String filename, String text ) {
        try {
            File file = new File( filename );
            FileOutputStream os = null;
            if( file.isAbsolute() ) os = new FileOutputStream( file );
            else os = context.openFileOutput( filename, Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Context.MODE_WORLD_READABLE : 0 );
            // Encoded with the platform default charset, the same one loadFile's toString uses to
            // decode.
            byte[] bytesOut = text.getBytes();
            os.write( bytesOut, 0, bytesOut.length );
            os.close();
            return true;
        } catch( Exception e ) {
            return false;
        }
    }

    public static String loadFile( Context context, String filename ) {
        try {
            File file = new File( filename );
            FileInputStream is = null;
            if( file.isAbsolute() ) is = new FileInputStream( file );
            else is = context.openFileInput( filename );
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size;
            while( (size = is.read( buffer ) ) != -1 ) text.write( buffer, 0, size );
            is.close();
            return text.toString();
        } catch( Exception e ) {
            return "";
        }
    }

    public static boolean fileExists( Context context, String filename ) {
        File file = new File( filename );
        return ( file.isAbsolute() ? file : context.getFileStreamPath( filename ) ).exists();
    }

    public static int fileSize( Context context, String filename ) {
        File file = new File( filename );
        if( !file.isAbsolute() ) file = context.getFileStreamPath( filename );
        // Returns -1 only for a missing file, so 0 means an existing empty file.
        if( file.exists() ) return (int)file.length();
        return -1;
    }

    public static void deleteFile( Context context, String filename ) {
        File file = new File( filename );
        if( file.isAbsolute() ) {
            // For both path kinds the delete result is discarded.
            try { file.delete(); }
            catch( Exception e ) { }
        }
        else context.deleteFile( filename );
    }

    public static String calculateMd5Hex( Context context, String filename ) {
        try {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            File file = new File( filename );
            InputStream is =
                file.isAbsolute() ? new FileInputStream( file ) :
                    context.openFileInput( filename );
            byte[] buf = new byte[16384];
            int bytesread = 0;
            while((bytesread = is.read( buf, 0, buf.length )) != -1) md5.update(buf, 0, bytesread);
            is.close();
            byte[] digest = md5.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 32
            // characters for the 16-byte MD5; e.g. byte -1 becomes "ff".
            for( byte b : digest ) sb.append( String.format( "%02x", b & 0xff ) );
            return sb.toString();
        }
        catch( Exception ex ) { return ""; }
    }

    public static boolean delete(final File existedFile) {
        if (existedFile != null && existedFile.exists()) {
            // False for null or missing files; otherwise whatever File.delete reports.
            return existedFile.delete();
        } else {
            return false;
        }
    }

    public static boolean copy(final File existedFile, final File newFile) {
        if (existedFile == null || newFile == null) {
            return false;
        }

        // Try-with-resources closes both streams even when the copy fails; an existing newFile is
        // overwritten.
        try (InputStream in = new FileInputStream(existedFile);
             OutputStream out = new FileOutputStream(newFile)) {
            final byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A true result needs both the copy and the source deletion to succeed; if deletion fails the
     * copy stays at newFile but false is returned.
     */
    public static boolean move(final File existedFile, final File newFile) {
        if (copy(existedFile, newFile)) {
            return delete(existedFile);
        } else {
            return false;
        }
    }

    public static void setFileUri( Context context, Intent intent, String filename ) {
        Uri newUri = null;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            newUri = FileProvider.getUriForFile( context, "kz.telecom.tv_launcher.fileprovider",
                    context.getFileStreamPath( filename ) );
            // Grants go to both installer package names so whichever one handles the intent can
            // open the URI.
            context.grantUriPermission( "com.android.packageinstaller", newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            context.grantUriPermission( "com.google.android.packageinstaller", newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        }
        else {
            // Before N a plain file URI is used; files written by this class's save helpers at
            // those versions are world-readable.
            newUri = Uri.fromFile( context.getFileStreamPath( filename ) );
        }
        // filename is always resolved in private storage here, even if absolute; the APK MIME type
        // routes the intent to a package installer.
        intent.setDataAndType( newUri, "application/vnd.android.package-archive" );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        ScreenLog.message( "Updater", "apk file uri: " + newUri.toString() );
    }
}
