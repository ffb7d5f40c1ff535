/*
 * Supplies the display strings for the screens from one fixed table. Callers pass a lower-case
 * key, and a key missing from the table comes back unchanged, so a mistyped key shows on screen as
 * the raw key instead of failing.
 */
package com.ralvefen.fastdownloadmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * The English texts the screens show, by key. An unknown key is returned as it is.
 */
public class Words {

    /**
     * Filled once by the static block when the class loads, and never changed afterwards.
     */
    private static final Map<String,String> WORDS=new HashMap<>();

    static {
        WORDS.put("about","About");
        WORDS.put("adddownload","Add download");
        WORDS.put("alldownloadswillbecancelled","All downloads will be cancelled");
        WORDS.put("browser","Browser");
        WORDS.put("cancel","Cancel");
        WORDS.put("cancelled","Cancelled");
        WORDS.put("cancelleddownloads","Cancelled downloads");
        WORDS.put("cannotdownload","Cannot download");
        WORDS.put("clean","Clean");
        WORDS.put("cleanthelist","Clean the list");
        WORDS.put("completed","Completed");
        WORDS.put("completeddownloads","Completed downloads");
        WORDS.put("delete","Delete");
        WORDS.put("download","Download");
        WORDS.put("doyouwantcloseapp","Do you want to close the app?");
        WORDS.put("erroneousdownloads","Erroneous downloads");
        WORDS.put("exit","Exit");
        WORDS.put("folder","Folder");
        WORDS.put("go","Go");
        WORDS.put("no","No");
        WORDS.put("open","Open");
        WORDS.put("options","Options");
        WORDS.put("pause","Pause");
        WORDS.put("paused","Paused");
        WORDS.put("permissiondenied","Permission denied");
        WORDS.put("preparing","Preparing");
        WORDS.put("privacy","Privacy");
        WORDS.put("restart","Restart");
        WORDS.put("resume","Resume");
        WORDS.put("running","Running");
        WORDS.put("urlincorrect","The URL is incorrect");
        WORDS.put("waitinginqueue","Waiting in queue");
        WORDS.put("yes","Yes");
    }

    public static String get(String key){
        String word=WORDS.get(key);
        // get("go") gives "Go", while get("nokey") gives "nokey" itself.
        return word==null?key:word;
    }

}
