/*
 * Builds a two-line list from the download folder and opens a tapped file in another app. The File
 * array is read once in onCreate and sorted, and the rows are built in that same order, so a
 * tapped position indexes straight into the array. The list does not refresh while the screen
 * stays open.
 */
package com.ralvefen.fastdownloadmanager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the files of the download folder by name, with their sizes. Tapping one opens it.
 */
public class Explorer extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer);
        setTitle(Words.get("folder"));

        final File[] files=ListDownload.getFolder().listFiles();
        // File.compareTo orders by path name, so entries come out alphabetical with case mattering
        // on Linux: "B.txt" sorts before "a.txt".
        Arrays.sort(files);
        List<Map<String,String>> rows=new ArrayList<>();
        for (File file:files){
            Map<String,String> row=new HashMap<>();
            row.put("name",file.getName());
            row.put("size",Utils.convertBytes(file.length()));
            rows.add(row);
        }

        ListView lstFiles=findViewById(R.id.lstFiles);
        lstFiles.setAdapter(new SimpleAdapter(this,rows,android.R.layout.simple_list_item_2,
                new String[]{"name","size"},new int[]{android.R.id.text1,android.R.id.text2}));
        lstFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // files is final so the listener can reach it, and position matches the array
                // index because the rows were added in array order.
                open(files[position]);
            }
        });
    }

    /**
     * As Main.open: any failure, such as no app for the file type, is only logged.
     */
    public void open(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the viewing app open the content uri without a storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Utils.getUri(this, file), Utils.getMimeType(file));
            startActivity(intent);
        }catch (Exception ex){
            Log.d(getClass().getSimpleName(),"-------ERROR:"+ex.getMessage());
        }
    }

}
