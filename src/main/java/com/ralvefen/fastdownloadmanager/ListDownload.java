/*
 * Holds one map per download that Main created, keyed by strings for the url, file name, row view,
 * status, byte counts and target path. Main calls addDownload while it builds a row and keeps the
 * returned index. Later reads go through get with that index.
 */
package com.ralvefen.fastdownloadmanager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The downloads of Main, in the order they were added. An entry is never removed, because its
 * index is its row's view id.
 */
public class ListDownload {

    private final ArrayList<HashMap<String,Object>> downloads=new ArrayList<>();

    public ListDownload(Context context) {
    }

    /**
     * The folder downloads are written to, made when missing. The Folder screen lists it.
     */
    public static File getFolder(){
        File folder=new File(Environment.getExternalStorageDirectory(),"FastDownloadManager");
        folder.mkdirs();
        return folder;
    }

    /**
     * Adds an entry for the link, shows its file name in the row and returns its index.
     */
    public int addDownload(String link, View view){
        Uri uri=Uri.parse(link);
        String name=uri.getLastPathSegment();
        if (name==null){
            name=uri.getHost();
        }

        HashMap<String,Object> download=new HashMap<>();
        download.put("url",link);
        download.put("name",name);
        download.put("view",view);
        download.put("status",Main.PREPARING);
        download.put("downloaded",0);
        download.put("length",0);
        download.put("modified","");
        // Links with the same last segment get the same destination path.
        download.put("destination",new File(getFolder(),name).getPath());
        ((TextView)view.findViewById(R.id.txtName)).setText(name);

        downloads.add(download);
        return downloads.size()-1;
    }

    public HashMap<String,Object> get(int index){
        return downloads.get(index);
    }

    public int size(){
        return downloads.size();
    }

}
