package app.media.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import us.syvitro.musictagger.R;

public class FileUtils {

  /**
   * Copies in 8 KB chunks until end of stream. A read or write failure is printed and thrown, so
   * a caller never takes a partial copy for a whole one. Neither stream is closed here.
   */
  public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
    int numRead = 0;
    byte[] buffer = new byte[8192];
    while (true) {
      try {
        if (!((numRead = inputStream.read(buffer, 0, 8192)) != -1)) break;
      } catch (IOException iOException) {
        iOException.printStackTrace();
        throw iOException;
      }
      try {
        outputStream.write(buffer, 0, numRead);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        throw iOException;
      }
    }
  }

  /**
   * Copies the content of a document file into a {@link File}.
   *
   * @param context the application context
   * @param document the document file
   * @param file the file to write to
   * @return {@code true} if successful, {@code false} if not
   */
  
  public static boolean copyDocumentToFile(
      Context context, 
      DocumentFile document, 
      File file) throws IOException
  {
    // Every failed precondition returns false before any stream is opened.
    if (context == null || !document.canRead()) {
      return false;
    }
    if (!document.canWrite()) {
      return false;
    }

    // canRead is false for a missing file, so the target must already exist.
    if (!file.canRead()) {
      return false;
    }
    if (!file.canWrite()) {
      return false;
    }
    FileOutputStream outputFile = null;
    ContentResolver contentResolver = context.getContentResolver();
    InputStream inputStream = null;

    try {
      // Opening the output truncates the file before the input is known to be available.
      outputFile = new FileOutputStream(file);
      inputStream = contentResolver.openInputStream(document.getUri());

      if (inputStream == null) {
        return false;
      }

      // A failed read or write in copyStream throws, and false is returned.
      copyStream(inputStream, outputFile);
    } catch (Throwable throwable) {
      return false;
    } finally {
      if (outputFile != null) {
        try {
          outputFile.close();
        } catch (IOException e) {
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
        }
      }
    }
    return true;
  }
  
  /**
   * Copies a {@link File} into a document file, replacing the document; the file is deleted
   * after a successful copy.
   *
   * @param context the application context
   * @param file the file to read from
   * @param document the document file
   * @return {@code true} if successful, {@code false} if not
   */
  
  public static boolean copyFileToDocument(
          Context context, 
          File file, 
          DocumentFile document) {
    if (context == null) {
        return false;
    }

    if (!file.canRead()) {
        return false;
    }
    if (!file.canWrite()) {
        return false;
    }

    // Every failed check returns false before any document is created.
    if (!document.canRead()) {
        return false;
    }

    if (!document.canWrite()) {
        return false;
    }

    ContentResolver contentResolver = context.getContentResolver();
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      DocumentFile parent = document.getParentFile();
      String mimeType = document.getType();
      String displayName = document.getName();

      if (!parent.isDirectory()) {
          return false;
      }

      if(document.exists() && !document.delete()) {
        return false;
      }

      // A new entry is created under the parent with the same MIME type and display name.
      Uri copiedUri = parent.createFile(mimeType, displayName).getUri();
      outputStream = contentResolver.openOutputStream(copiedUri);

      inputStream = new FileInputStream(file);
      copyStream(inputStream, outputStream);
    } catch (Throwable throwable) {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Throwable ignored) {
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Throwable ignored) {
        }
      }
      return false;
    }

    try {
        inputStream.close();
        // The source file is removed only on this path, after the copy ran. The delete result is
        // ignored.
        file.delete();
    } catch (Throwable ignored) {
    }

    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (Throwable throwable) {
      }
    }

    return true;
  }
  
  /**
   * Creates a temporary file in the cache directory of the app of the specified file extension. If
   * the file already exists, this deletes the existing file.
   *
   * @param context the application context
   * @param extension the extension of the file to create
   * @return the temporary file, or {@code null} if unable to create a temporary file
   */
  public static File createTempMusicFile(
      Context context, 
      String extension) {
    // A null context or extension, or an unwritable cache directory, gives null.
    if (context != null && extension != null) {
      File cacheDir = context.getCacheDir();
      if (cacheDir != null && cacheDir.canWrite()) {
        String cachePath = cacheDir.getAbsolutePath();
        // The name is fixed per extension, so "mp3" always maps to <cache>/tempMusicFile.mp3 and a
        // second call replaces the first file.
        File tempFile = new File(cachePath + File.separator + "tempMusicFile" + "." + extension);
        if (tempFile.exists() && !tempFile.delete()) {
          return null;
        }
        try {
          // createNewFile returning false falls through to null.
          if (tempFile.createNewFile()) {
            return tempFile;
          }
        } catch (Throwable t) {
          return null;
        }
      }
    }
    return null;
  }
  
  public static int getStatusBarHeight(Context context) {
    int result = 0;
    // Returns 0 when the platform has no such dimension.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }
  
  
  /**
   * Resolves the document file for a file on a secondary storage, walking down from the stored
   * SD card tree uri.
   */
  public static DocumentFile getSdCardDocumentFile(Context context, File file) {
    
    // Without a stored tree uri, the method returns null after resolving the root.
    String sdRoot = AppPreferences.getInstance(context).getExternalSdUri();
    List<String> roots = new ArrayList<>();
    for (File dir : context.getExternalFilesDirs("external")) {
      if (dir == null) continue;
      // The primary volume's own directory is skipped. Only other volumes yield roots.
      if (dir.equals(context.getExternalFilesDir("external"))) continue;
      int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
      if (index < 0) {
        Log.w("AmazeFileUtils", "Unexpected external file dir: " + dir.getAbsolutePath());
        continue;
      }
      // The root is the part before "/Android/data". For example,
      // "/storage/XXXX-XXXX/Android/data/pkg/files/external" gives "/storage/XXXX-XXXX".
      String path = dir.getAbsolutePath().substring(0, index);
      try {
        path = new File(path).getCanonicalPath();
      } catch (IOException e) {
        // Keep non-canonical path.
      }
      roots.add(path);
    }
    // Used as the only candidate when no secondary volume is found.
    if (roots.isEmpty()) roots.add("/storage/sdcard1");
    String[] rootsArray = roots.toArray(new String[0]);
    String root = null;
    
    try {
      for (int i = 0; i < rootsArray.length; i++) {
        // The first root that prefixes the canonical path wins.
        if (file.getCanonicalPath().startsWith(rootsArray[i])) {
          root = rootsArray[i];
          break;
        }
      }
    } catch (IOException e) {
      return null;
    }
    if (root != null) {
      try {
        String fullPath = file.getCanonicalPath();
        if (!fullPath.contains(root)) return null;
        // The +1 drops the separator after the root, so "/storage/X/Music/a.mp3" gives
        // "Music/a.mp3".
        String path = fullPath.substring(root.length() + 1);
        if (sdRoot != null) {
          DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(sdRoot));
          String[] parts = path.split("\\/");

          // For each path segment, the first entry from listFiles() whose name equals it is taken. A
          // segment with no match returns null.
          for (String part : parts) {
            DocumentFile data = null;
            for (DocumentFile dataItem : document.listFiles()) {
              if (part.equals(dataItem.getName())) {
                data = dataItem;
                break;
              }
            }
            if (data == null) {
              return null;
            } else {
              document = data;
            }
          }
          return document;
        }
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isKitKatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void requestWriteAccess(final AppCompatActivity activity, final String path) {
    // Does nothing below Lollipop.
    if (!isLollipopOrLater()) {
      return;
    }

    FragmentPermissionCallback resultCallback = new FragmentPermissionCallback(null, activity);
    // No dialog is shown for a finishing activity.
    if (activity.isFinishing()) return;

    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity)
        .title(R.string.write_access_required)
        .content(activity.getString(R.string.write_access_required_msg, path))
        .positiveText(R.string.open)
        .negativeText(R.string.cancel)
        .onPositive(new TreePickerListener(resultCallback))
        .onNegative(new EmptyCallbackListener(resultCallback));
    DialogUtils.showDialogSafely(activity, dialogBuilder.build());
  }
}
