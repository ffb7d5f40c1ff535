/*
 * Small helpers shared by the screens: pattern search, size formatting, and the mime type and
 * content uri that the Open actions put into their intents.
 */
package com.ralvefen.fastdownloadmanager;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

    /**
     * True when the regular expression matches somewhere in the text.
     */
    public static boolean find(String text, String regex){
        // The pattern is compiled on every call, and the text is searched rather than matched as a
        // whole.
        return Pattern.compile(regex).matcher(text).find();
    }

    /**
     * A readable size: bytes below 1 KB, then KB, MB or GB with two decimals.
     */
    public static String convertBytes(long bytes){
        if (bytes<1024){
            return bytes+" B";
        }
        String[] units={"KB","MB","GB"};
        double size=bytes/1024.0;
        int unit=0;
        // Divides by 1024 until the size is under 1024 or GB is reached: 3000 gives 2.93 KB,
        // 300000 gives 292.97 KB, and 1024⁴ bytes stays in GB as 1024.00 GB.
        while (size>=1024&&unit<units.length-1){
            size/=1024;
            unit++;
        }
        // Locale.US keeps the decimal mark a dot whatever the device language.
        return String.format(Locale.US,"%.2f %s",size,units[unit]);
    }

    /**
     * The mime type of the file's extension, or any type when it is unknown.
     */
    public static String getMimeType(File file){
        String name=file.getName();
        // With no dot, lastIndexOf gives -1, so the whole name is taken as the extension.
        String extension=name.substring(name.lastIndexOf('.')+1).toLowerCase(Locale.US);
        String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type==null?"*/*":type;
    }

    /**
     * A content uri for the file from the FileProvider that the manifest declares, so that the
     * app that views it may read it.
     */
    public static Uri getUri(Context context, File file){
        return FileProvider.getUriForFile(context,context.getPackageName()+".provider",file);
    }

}
