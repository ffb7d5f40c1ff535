/*
 * Manages a list of HTTP downloads, each held as an entry in listDownload and read through the
 * keys "status", "view", "url", "destination", "downloaded", "length", "modified" and "task",
 * where an entry's index is also the id of its row view. A new link becomes an entry and a row,
 * then goes to DownloadOnPool, which either marks it DOWNLOADING and starts a DownloadFile task or
 * marks it QUEUE. The task writes the response body into the destination file at the saved offset,
 * and resumes use Range and If-Range. Pause, cancel and delete only change the shared status,
 * which the worker's read loop checks between chunks. When a download ends, addDownloadsfromQueue
 * starts waiting entries up to the limit set in preferences. The activity also posts an ongoing
 * notification, shows an ad banner and asks once for agreement to the policy, which is stored in a
 * SQLite config table.
 */
package com.ralvefen.fastdownloadmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public class Main extends AppCompatActivity {

    //ESTADOS
    public static final int PREPARING=1;
    /**
     * Status values stored under each entry's "status" key. They are compared with equals, so the
     * entry holds them as boxed Integers and PAUSED only matches a value put in as an int.
     */
    public static final int DOWNLOADING=2;
    public static final int PAUSED=3;
    public static final int COMPLETE=4;
    public static final int CANCELLED=5;
    public static final int QUEUE=6;
    public static final int ERROR=7;

    /**
     * Passed to showMessage only. They are never stored as a status, which is why they sit outside
     * the 1 to 7 status range.
     */
    public static final int MESSAGE_DOWNLOADING=8;
    public static final int MESSAGE_QUEUE=9;

    /**
     * Copies of the preference values taken in onCreate. onResume compares them with the current
     * preferences to find out what the options screen changed.
     */
    private int maxDownloads=10;
    /**
     * Bytes read per chunk. Each DownloadFile sizes its buffer from this when it starts, so a new
     * value applies only to tasks started afterwards.
     */
    private int bufferSize=1024;
    private boolean notifications=true;
    private boolean confirmExit=true;
    private String downloadMode;

    private Button btnAdd;
    private Button btnFolder;
    private Button btnClean;
    private Button btnExit;

    private LinearLayout linearTitle;
    private TextView txtDownloadsTitle;
    private LinearLayout linearDownload;

    /**
     * Entries are never removed in this class, even when their rows are emptied, so an index stays
     * valid as a list position and as a view id for the life of the activity.
     */
    private ListDownload listDownload;
    private ListDownloadAdapter listDownloadAdapter;
    private LayoutInflater mInflater;

    private SharedPreferences preference;
    /**
     * Bound again each time the clean dialog is built. cleanAll reads them, so it can only run
     * from that dialog's button.
     */
    private CheckBox ckbCancelledDownloads;
    private CheckBox ckbCompletedDownloads;
    private CheckBox ckbErroneousDownloads;

    private Button btnConfig;

    /**
     * Entry index of the row whose context menu was opened last, taken from the view id. It stays
     * -1 until a menu has opened, and onContextItemSelected acts only when it is 0 or more.
     */
    private int indexselected=-1;
    private Button btnBrowser;

    public int SDK_VERSION= Build.VERSION.SDK_INT;

    /**
     * Each request code names the action to repeat in onRequestPermissionsResult once storage
     * access is granted.
     */
    final int REQUESTCODE_STORAGE_PERMISSION_DOWNLOAD=30001;
    final int REQUESTCODE_STORAGE_PERMISSION_ADD=30002;
    final int REQUESTCODE_STORAGE_PERMISSION_FOLDER=30003;

    /**
     * True once the policy has been agreed to, either from the stored config row or from a dialog
     * button.
     */
    private boolean policy=false;

    /**
     * notify and cancel both use this id, so calling notification() again replaces the same
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ALERTA_ID = 1000283;
    NotificationManager notificationManager;

    /**
     * Needed only on Android O and newer, where a notification must belong to a channel.
     */
    final String CHANNEL_ID = "1330";

    /**
     * Passed to DBApp when policy() opens the database.
     */
    private String DB_NAME="fastdownloadmanager";
    private int DB_VERSION=1;

    /**
     * Used by ads() when TEST is false. With TEST true, ads() ignores it and uses its fixed test
     * id.
     */
    private String adUnitId="YOUR_AD_UNIT_ID";
    private boolean TEST=false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //CONFIGURACIONES
        preference= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The list preferences store numbers as strings, so they are parsed here. The defaults
        // match the field initialisers, so a first run with no saved options behaves the same.
        maxDownloads=Integer.parseInt(preference.getString("opt_maximumdownloads","10"));
        bufferSize=Integer.parseInt(preference.getString("opt_buffersize","1024"));
        notifications=preference.getBoolean("opt_notifications",true);
        confirmExit=preference.getBoolean("opt_confirmexit",true);
        downloadMode=preference.getString("opt_downloadmode","simultaneous");

        mInflater=LayoutInflater.from(this);

        //OBJETOS
        txtDownloadsTitle=findViewById(R.id.txtDownloadsTitle);
        linearTitle=findViewById(R.id.linearTitle);
        linearTitle.setVisibility(View.GONE);
        btnAdd=findViewById(R.id.btnAdd);
        btnFolder=findViewById(R.id.btnFolder);
        btnClean=findViewById(R.id.btnClean);
        btnExit=findViewById(R.id.btnExit);

        btnBrowser=findViewById(R.id.btnBrowser);

        //BOTON AGREGAR
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // From Android M storage access is a runtime permission. When storagePermitted
                // returns false it has already asked, and onRequestPermissionsResult opens the add
                // dialog if the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (storagePermitted(Main.this,REQUESTCODE_STORAGE_PERMISSION_ADD)){
                        addDownload();
                    }

                }else {
                    addDownload();
                }

            }
        });
        //BOTON LIMPIEZA
        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder=new AlertDialog.Builder(Main.this);
                builder.setTitle(Words.get("clean"));
                builder.setMessage(Words.get("cleanthelist"));
                //DEFINIMOS LA VISTA
                View inflate=mInflater.inflate(R.layout.clean,null);
                ckbCancelledDownloads=inflate.findViewById(R.id.ckbCancelledDownloads);
                ckbCancelledDownloads.setText(Words.get("cancelleddownloads"));
                ckbCompletedDownloads=inflate.findViewById(R.id.ckbCompletedDownloads);
                ckbCompletedDownloads.setText(Words.get("completeddownloads"));
                ckbErroneousDownloads=inflate.findViewById(R.id.ckbErroneousDownloas);
                ckbErroneousDownloads.setText(Words.get("erroneousdownloads"));
                builder.setView(inflate);
                builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Empties the rows of the entries whose status is ticked in this dialog.
                        cleanAll();
                    }
                });
                builder.setNegativeButton(Words.get("cancel"),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();

            }
        });
        //BOTON CARPETA
        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same permission pattern as the add button, with its own request code so that a
                // grant opens the explorer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (storagePermitted(Main.this,REQUESTCODE_STORAGE_PERMISSION_FOLDER)){
                        startActivity(new Intent(Main.this,Explorer.class));
                    }

                }else {
                    startActivity(new Intent(Main.this,Explorer.class));
                }

            }
        });
        //NAVEGADOR
        btnBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens without a storage check, unlike the add and folder buttons.
                startActivity(new Intent(Main.this,Browser.class));

            }
        });
        //BOTON EXIT
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });
        linearDownload=findViewById(R.id.linearDownload);
        // Must exist before download() below, which reads the launching intent and may add an
        // entry straight away.
        listDownload=new ListDownload(this);


        //NOTIFICACIONES
        if (preference.getBoolean("opt_notifications",true)){
            notification();
        }

        //CONSULTAMOS SI HAY EXTRAS (LINK)
        download();

        //ANUNCIOS
        ads(adUnitId,R.id.linearAds,TEST);

        //POLITICAS DE PRIVACIDAD
        policy();

    }

    public void download() {

        boolean matchfind=false;

        Uri extras_link=getIntent().getData();
        if (extras_link!=null){

            String link=extras_link.toString();

            //SOLO ACEPTAREMOS AQUELLOS ENLACES DE TIPO URL
            if (Utils.find(link,"://")&&Utils.find(link,"\\.")&&!Utils.find(link,"youtube")&&!Utils.find(link,"youtu\\.be")
                    &&!Utils.find(link,"google")){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (storagePermitted(Main.this,REQUESTCODE_STORAGE_PERMISSION_DOWNLOAD)){
                        matchfind=true;
                    }

                }else {
                    matchfind=true;
                }

                if (matchfind){
                    //DEFINIMOS LA VISTA
                    View inflate=mInflater.inflate(R.layout.download,null);

                    //AGREGAMOS LA DESCARGA A LA LISTA DE DESCARGAS
                    int index=listDownload.addDownload(link,inflate);

                    //AGREGAMOS LA VISTA AL LINEARDOWNLOAD
                    inflate.setId(index);
                    linearDownload.addView(inflate);

                    //CONFIGURACIONES ADICIONALES
                    inflate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContextMenu(view);
                        }
                    });

                    // On press, every row is set back to black and this one turns blue for 600 ms.
                    // Returning false lets the event go on, so the click listener above still
                    // opens the menu.
                    inflate.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View view, MotionEvent motionEvent) {

                            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){

                                cleanBackgroundList();

                                view.setBackgroundColor(Color.parseColor("#1F6D89"));
                                view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setBackgroundColor(Color.parseColor("#000000"));
                                    }
                                },600);

                            }else{

                                if (motionEvent.getAction()==MotionEvent.ACTION_UP) {

                                    view.setBackgroundColor(Color.parseColor("#000000"));

                                }

                            }

                            return false;
                        }
                    });

                    // openContextMenu in the click listener needs the row registered here,
                    // otherwise no menu appears.
                    registerForContextMenu(inflate);

                    //INICIAMOS LA DESCARGA
                    DownloadOnPool(index);

                }

            }

        }

    }

    /**
     * Same as download() but for a link that is already checked. It does no filtering and no
     * permission check, so callers such as addDownload must do both first.
     */
    public void download(String link) {

        //DEFINIMOS LA VISTA
        View inflate=mInflater.inflate(R.layout.download,null);

        //AGREGAMOS LA DESCARGA A LA LISTA DE DESCARGAS
        int index=listDownload.addDownload(link,inflate);

        //AGREGAMOS LA VISTA AL LINEARDOWNLOAD
        inflate.setId(index);
        linearDownload.addView(inflate);

        //CONFIGURACIONES ADICIONALES
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContextMenu(view);
            }
        });

        inflate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {

                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){

                    cleanBackgroundList();

                    view.setBackgroundColor(Color.parseColor("#1F6D89"));
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundColor(Color.parseColor("#000000"));
                        }
                    },600);

                }else{

                    if (motionEvent.getAction()==MotionEvent.ACTION_UP) {

                        view.setBackgroundColor(Color.parseColor("#000000"));

                    }

                }

                return false;
            }
        });

        registerForContextMenu(inflate);

        //INICIAMOS LA DESCARGA
        DownloadOnPool(index);

    }

    /**
     * Goes over every entry, including those whose rows clean has emptied, since entries stay in
     * the list.
     */
    public void cleanBackgroundList(){
        if (listDownload.size()>0){
            for (int i=0;i<listDownload.size();i++){
                ((View)listDownload.get(i).get("view")).setBackgroundColor(Color.parseColor("#000000"));
            }
        }
    }

    /**
     * Asks for a URL and applies the same filter as download(). A rejected link shows a toast and
     * opens a new dialog, so the user can try again until they cancel.
     */
    public void addDownload() {

        AlertDialog.Builder builder=new AlertDialog.Builder(Main.this);
        builder.setTitle(Words.get("adddownload"));
        builder.setMessage("URL:");
        final EditText input=new EditText(this);
        builder.setView(input);
        input.setText("");
        builder.setPositiveButton(Words.get("download"),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String link=input.getText().toString().trim();
                //SOLO ACEPTAREMOS AQUELLOS ENLACES DE TIPO URL
                if (Utils.find(link,"://")&&Utils.find(link,"\\.")&&!Utils.find(link,"youtube")&&!Utils.find(link,"youtu\\.be")&&!Utils.find(link,"google")){

                    //DESCARGA
                    download(link);

                }else{
                    Toast.makeText(getApplicationContext(),Words.get("urlincorrect"), Toast.LENGTH_LONG).show();
                    addDownload();
                }

            }
        });
        builder.setNegativeButton(Words.get("cancel"),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();

    }

    /**
     * Only empties the row layouts of entries in a ticked state. The entries keep their index and
     * status, so a cleaned COMPLETE entry still exists in the list. The row root must be a
     * LinearLayout for the cast.
     */
    public void cleanAll() {

        if (listDownload.size()>0){
            for (int i=0;i<listDownload.size();i++){

                if (listDownload.get(i).get("status").equals(COMPLETE)){
                    if (ckbCompletedDownloads.isChecked()){
                        ((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
                    }
                }

                if (listDownload.get(i).get("status").equals(CANCELLED)){
                    if (ckbCancelledDownloads.isChecked()){
                        ((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
                    }
                }

                if (listDownload.get(i).get("status").equals(ERROR)){
                    if (ckbErroneousDownloads.isChecked()){
                        ((LinearLayout)listDownload.get(i).get("view")).removeAllViews();
                    }
                }

            }
        }

    }

    /**
     * True if any entry is DOWNLOADING or PAUSED. Queued entries do not count. exit() uses this to
     * warn that downloads will end.
     */
    public boolean isDownloading(){
        boolean downloading=false;
        if (listDownload.size()>0){
            for (int i=0;i<listDownload.size();i++){
                if (listDownload.get(i).get("status").equals(DOWNLOADING)||listDownload.get(i).get("status").equals(PAUSED)){
                    downloading=true;
                    break;
                }
            }
        }
        return downloading;
    }

    /**
     * Counts the slots in use, and a paused entry keeps its slot. For example, 2 downloading, 1
     * paused and 4 queued gives 3.
     */
    public int getTotalDownloads(){
        int total=0;
        if (listDownload.size()>0){
            for (int i=0;i<listDownload.size();i++){
                if (listDownload.get(i).get("status").equals(DOWNLOADING)||listDownload.get(i).get("status").equals(PAUSED)){
                    total+=1;
                }
            }
        }
        return total;
    }

    /**
     * Starts queued entries in index order until the limit is reached. DownloadOnPool marks an
     * entry DOWNLOADING at once through showMessage, so the next getTotalDownloads call already
     * counts it. For example, with a limit of 3, two running, and entries 4 and 5 queued, entry 4
     * starts and the loop stops before 5.
     */
    public void addDownloadsfromQueue(){
        if (listDownload.size()>0){
            for (int i=0;i<listDownload.size();i++){
                if (listDownload.get(i).get("status").equals(QUEUE)){
                    //DESCARGAS SIMULTANEAS
                    if (preference.getString("opt_downloadmode","simultaneous").equals("simultaneous")){
                        if (getTotalDownloads()>= Integer.parseInt(preference.getString("opt_maximumdownloads","10"))){
                            break;
                        }else{
                            DownloadOnPool(i);
                        }
                    }else{ //UNA DESCARGA A LA VEZ
                        if (getTotalDownloads()>=1){
                            break;
                        }else{
                            DownloadOnPool(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the ongoing notification, and tapping it opens Main. The branches follow the API
     * levels: getNotification() before Jelly Bean, build() before Lollipop, setColor from
     * Lollipop, and a channel from O.
     */
    public void notification(){

        notificationManager =
                (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Main.class), 0);

        Notification notification;

        if (SDK_VERSION<Build.VERSION_CODES.JELLY_BEAN){
            notification=new Notification.Builder( this )
                    .setContentTitle( "Fast Download Manager" )
                    .setContentText( Words.get("running") )
                    .setSmallIcon( R.drawable.ic_notification_white)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)  //NO DESCARTABLE
                    .setAutoCancel(false)
                    .getNotification();
        }else if (SDK_VERSION<Build.VERSION_CODES.LOLLIPOP){
            notification=new Notification.Builder( this )
                    .setContentTitle( "Fast Download Manager" )
                    .setContentText( Words.get("running") )
                    .setSmallIcon( R.drawable.ic_notification_white)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)  //NO DESCARTABLE
                    .setAutoCancel(false)
                    .build();
        }else if (SDK_VERSION<Build.VERSION_CODES.O){
            notification=new Notification.Builder( this )
                    .setContentTitle( "Fast Download Manager" )
                    .setContentText( Words.get("running") )
                    .setSmallIcon( R.drawable.ic_notification_white)
                    .setColor(0x3887FF)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)  //NO DESCARTABLE
                    .setAutoCancel(false)
                    .build();
        }else{
            createNotificationChannel();
            notification=new Notification.Builder( this, CHANNEL_ID )
                    .setContentTitle( "Fast Download Manager" )
                    .setContentText( Words.get("running") )
                    .setSmallIcon( R.drawable.ic_notification_white)
                    .setColor(0x3887FF)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)  //NO DESCARTABLE
                    .setAutoCancel(false)
                    .build();
        }

        notificationManager
                .notify(NOTIFICATION_ALERTA_ID, notification);

    }

    /**
     * Called on each notification() from O on. Creating a channel whose id already exists does not
     * add a second one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "terminal";
            String description = "running";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);

        indexselected=view.getId();
        menu.setHeaderTitle(listDownload.get(indexselected).get("name").toString());

        if (listDownload.get(indexselected).get("status").equals(DOWNLOADING)){
            menu.add(Menu.NONE,1,Menu.NONE,Words.get("pause"));
            menu.add(Menu.NONE,2,Menu.NONE,Words.get("cancel"));
            menu.add(Menu.NONE,3,Menu.NONE,Words.get("delete"));
        }

        if (listDownload.get(indexselected).get("status").equals(PAUSED)){
            menu.add(Menu.NONE,4,Menu.NONE,Words.get("resume"));
            menu.add(Menu.NONE,2,Menu.NONE,Words.get("cancel"));
            menu.add(Menu.NONE,3,Menu.NONE,Words.get("delete"));
        }

        if (listDownload.get(indexselected).get("status").equals(COMPLETE)){
            menu.add(Menu.NONE,5,Menu.NONE,Words.get("open"));
            menu.add(Menu.NONE,6,Menu.NONE,Words.get("clean"));
        }

        if (listDownload.get(indexselected).get("status").equals(CANCELLED)||listDownload.get(indexselected).get("status").equals(ERROR)){
            menu.add(Menu.NONE,7,Menu.NONE,Words.get("restart"));
            menu.add(Menu.NONE,3,Menu.NONE,Words.get("delete"));
        }

        if (listDownload.get(indexselected).get("status").equals(QUEUE)){
            menu.add(Menu.NONE,2,Menu.NONE,Words.get("cancel"));
            menu.add(Menu.NONE,3,Menu.NONE,Words.get("delete"));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (indexselected>=0){
            if(item.getItemId()==1){
                pause(indexselected);
            }
        }

        if (indexselected>=0){
            if(item.getItemId()==2){
                cancel(indexselected);
            }
        }

        if (indexselected>=0){
            if(item.getItemId()==3){
                delete(indexselected);
            }
        }

        if (indexselected>=0){
            if(item.getItemId()==4){
                resume(indexselected);
            }
        }

        if (indexselected>=0){
            if(item.getItemId()==5){
                open(indexselected);
            }
        }

        if (indexselected>=0){
            if(item.getItemId()==6){
                clean(indexselected);
            }
        }

        if (indexselected>=0){
            if(item.getItemId()==7){
                restart(indexselected);
            }
        }

        return true;
    }

    /**
     * Only changes the status. The worker sees it after its next read, leaves the loop, and its
     * onPostExecute shows the row as paused. The file and "downloaded" are kept for resume, and
     * the entry still holds its slot.
     */
    public void pause(int index) {
        listDownload.get(index).put("status",PAUSED);
    }

    /**
     * A running worker stops at its next read because the status is no longer DOWNLOADING. A
     * queued entry has no worker. Either way a slot may now be free, so the queue is refilled
     * here.
     */
    public void cancel(int index) {

        listDownload.get(index).put("status",CANCELLED);
        ((ProgressBarText)(((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload))).setText(Words.get("cancelled"));
        ((TextView)(((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo))).setText("");

        addDownloadsfromQueue();

    }

    /**
     * Like cancel, but also removes the file at "destination" and empties the row. The entry stays
     * in the list as CANCELLED.
     */
    public void delete(int index) {

        listDownload.get(index).put("status",CANCELLED);

        //ELIMINAMOS EL ARCHIVO FISICO
        File file_delete=new File(listDownload.get(index).get("destination").toString());
        file_delete.delete();

        ((ProgressBarText)(((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload))).setText(Words.get("cancelled"));

        //ELIMINAMOS EL ELEMENTO DE LA VISTA
        ((LinearLayout)listDownload.get(index).get("view")).removeAllViews();

        addDownloadsfromQueue();
    }

    /**
     * The entry is still PAUSED here, which makes DownloadOnPool start it whatever the limit. The
     * new task continues from the stored "downloaded" offset and replaces the old one as the
     * entry's "task".
     */
    public void resume(int index) {
        DownloadOnPool(index);
    }

    /**
     * Opens the finished file with an app chosen by its MIME type and gives that app read access
     * to the URI. Any failure, such as no app for the type, is only logged.
     */
    public void open(int index) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(listDownload.get(index).get("destination").toString());
            String type = Utils.getMimeType(file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Utils.getUri(this, file), type);
            startActivity(intent);
        }catch (Exception ex){
            Log.d(getClass().getSimpleName(),"-------ERROR:"+ex.getMessage());
        }
    }

    public void clean(int index) {
        //ELIMINAMOS EL ELEMENTO DE LA VISTA
        ((LinearLayout)listDownload.get(index).get("view")).removeAllViews();
    }

    /**
     * With the offset at 0 and the file gone, the next task takes the fresh-download branch and
     * reads "modified" and "length" again. The status stays CANCELLED or ERROR, so DownloadOnPool
     * may queue the entry instead of starting it.
     */
    public void restart(int index) {
        listDownload.get(index).put("downloaded",0);

        //ELIMINAMOS EL ARCHIVO FISICO
        File file_delete=new File(listDownload.get(index).get("destination").toString());
        file_delete.delete();

        DownloadOnPool(index);
    }

    //RECIBIR DATOS VIA INTENT ACTIVITY
    @Override
    public void onNewIntent(Intent intent) {
        // download() reads getIntent(), so the new intent must be set first.
        setIntent(intent);
        download();
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {

        // The ongoing notification would otherwise stay after the activity is gone.
        cancelNotifications();

        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so running downloads go on.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_settings).setTitle(Words.get("options"));
        menu.findItem(R.id.action_info).setTitle(Words.get("about"));
        menu.findItem(R.id.action_privacy).setTitle(Words.get("privacy"));
        menu.findItem(R.id.action_exit).setTitle(Words.get("exit"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Changes made there are applied by onResume when this activity returns.
            startActivity(new Intent(Main.this,Options.class));
            return true;
        }

        if (id ==  R.id.action_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String version="1.0";
            try {
                // Any failure to read the package version leaves the "1.0" fallback. When TEST is
                // set, the version line ends in "*" instead of ".".
                version=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            }catch (Exception e){}

            builder.setMessage("\n" +
                    "Fast Download Manager " + "\n\n" +
                    "Version: " + version + " "+ (TEST ? "*" : ".") + "\n" +
                    "\n");
            builder.setCancelable(false)
                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                        }
                    });
            builder.create().show();
            return true;
        }

        if (id ==  R.id.action_privacy) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Privacy Policy");
            TextView message=new TextView(this);
            message.setPadding(40,80,40,40);
            message.setText(Html.fromHtml("<p>In order to use the app, you must agree the <a href='https://app.example/docs/terms-conditions.html'>Terms and Conditions</a>, and the <a href='https://app.example/docs/privacy-policy-fdm.html'>Privacy Policy</a>.</p>"));
            message.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(message);
            builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                    //APLICAMOS LAS POLITICAS Y CERRAMOS EL DIALOG
                    policy=true;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
            return true;
        }

        if (id == R.id.action_exit) {
            exit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        //SI HUBO CAMBIOS EN CONFIGURACIONES
        if (maxDownloads!=Integer.parseInt(preference.getString("opt_maximumdownloads","10"))||
                bufferSize!=Integer.parseInt(preference.getString("opt_buffersize","1024"))||
                notifications!=preference.getBoolean("opt_notifications",true)||
                confirmExit!=preference.getBoolean("opt_confirmexit",true)||
                !preference.getString("opt_downloadmode","simultaneous").equals(downloadMode)
        ){

            bufferSize=Integer.parseInt(preference.getString("opt_buffersize","1024"));
            confirmExit=preference.getBoolean("opt_confirmexit",true);

            if (notifications!=preference.getBoolean("opt_notifications",true)){

                //SI ON LAS NOTIFICACIONES
                if (preference.getBoolean("opt_notifications",true)){
                    notification();
                }else{ //SI APAGO LAS NOTIFICACIONES LAS ELIMINA
                    cancelNotifications();
                }
            }

            notifications=preference.getBoolean("opt_notifications",true);

            if (maxDownloads!=Integer.parseInt(preference.getString("opt_maximumdownloads","10"))
                    ||!preference.getString("opt_downloadmode","simultaneous").equals(downloadMode)
                    ){

                //AGREGAMOS LOS PENDIENTES EN LA COLA PREVIA
                downloadMode=preference.getString("opt_downloadmode","simultaneous");
                maxDownloads=Integer.parseInt(preference.getString("opt_maximumdownloads","10"));

                addDownloadsfromQueue();

            }

        }

        super.onResume();
    }

    /**
     * Starts the entry or queues it. The condition reads (simultaneous and active below the limit)
     * or (queue mode and none active) or the entry is PAUSED. A paused entry always resumes: with
     * a limit of 2, two downloading and one paused, the count is 3, yet the paused one starts.
     */
    public void DownloadOnPool(final int index){

        if (SDK_VERSION<Build.VERSION_CODES.DONUT){
            if (getTotalDownloads()>=1&&!listDownload.get(index).get("status").equals(PAUSED)){
                //COLA DE DESCARGAS
                showMessage(index,MESSAGE_QUEUE);
            }else{
                //INICIAR DESCARGA AUTOMATICA
                showMessage(index,MESSAGE_DOWNLOADING);
                // Below Donut only one download runs at a time, whatever the mode, unless it is a
                // paused entry resuming.
                new DownloadFile().execute(index);
            }
        }else if (SDK_VERSION<Build.VERSION_CODES.HONEYCOMB){
            if (preference.getString("opt_downloadmode","simultaneous").equals("simultaneous")&&getTotalDownloads()<Integer.parseInt(preference.getString("opt_maximumdownloads","10"))||
                    preference.getString("opt_downloadmode","simultaneous").equals("queue")&&getTotalDownloads()<1||
                    listDownload.get(index).get("status").equals(PAUSED)
                    ){
                //INICIAR DESCARGA AUTOMATICA
                showMessage(index,MESSAGE_DOWNLOADING);
                new DownloadFile().execute(index);
            }else{
                //COLA DE DESCARGAS
                showMessage(index,MESSAGE_QUEUE);
            }
        }else{ //3.0 HONEYCOMB
            // Code for Honeycomb and newer version
            if (preference.getString("opt_downloadmode","simultaneous").equals("simultaneous")&&getTotalDownloads()<Integer.parseInt(preference.getString("opt_maximumdownloads","10"))||
                    preference.getString("opt_downloadmode","simultaneous").equals("queue")&&getTotalDownloads()<1||
                    listDownload.get(index).get("status").equals(PAUSED)
                    ){
                //INICIAR DESCARGA AUTOMATICA
                showMessage(index,MESSAGE_DOWNLOADING);
                // From Honeycomb, plain execute runs AsyncTasks one after another, so a
                // thread-per-task executor is used to let downloads run in parallel. The limit is
                // kept only by the count above.
                new DownloadFile().executeOnExecutor(new ThreadPerTaskExecutor(), index);
            }else{
                //COLA DE DESCARGAS
                showMessage(index,MESSAGE_QUEUE);
            }
        }

    }

    /**
     * Runs on the UI thread before any task starts, so the status is already DOWNLOADING or QUEUE
     * when the next count is taken. A queued row gets a disabled play button. A starting row gets
     * an enabled pause button.
     */
    public void showMessage(int index,int mensaje){

        if (mensaje==MESSAGE_DOWNLOADING){

            listDownload.get(index).put("status",DOWNLOADING);
            ((TextView)(((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo))).setText(Words.get("preparing")+"...");
            ((ProgressBarText)(((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload))).setText("");

            ((ImageButton)(((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause))).setImageResource(R.drawable.ic_pause);
            ((ImageButton)(((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause))).setEnabled(true);

        }else{

            listDownload.get(index).put("status",QUEUE);
            ((TextView)(((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo))).setText(Words.get("waitinginqueue"));
            ((ProgressBarText)(((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload))).setText("");

            ((ImageButton)(((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause))).setImageResource(R.drawable.ic_play);
            ((ImageButton)(((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause))).setEnabled(false);

        }

    }

    /**
     * Returns true when storage access is already granted. Otherwise it starts the request and
     * returns false, and the caller does nothing now. The request code later tells
     * onRequestPermissionsResult which action to run.
     */
    private boolean storagePermitted(Activity activity,int requestcode){
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            //VERIFICAR SI EL PERMISO HA SIDO CONCEDIDO
            return true;
        }else{
            ActivityCompat.requestPermissions(activity,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestcode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUESTCODE_STORAGE_PERMISSION_DOWNLOAD:
                // CONSULTAMOS SI EL PERMISO HA SIDO APROBADO SI ES ELEMENTO NO ES NULO
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // AQUI CONTINUAMOS SI EL PERMISO A SIDO APROBADO
                    download();
                }else{ //PERMISO DENEGADO
                    Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUESTCODE_STORAGE_PERMISSION_ADD:
                //CONSULTAMOS SI EL PERMISO HA SIDO APROBADO SI ES ELEMENTO NO ES NULO
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //AQUI CONTINUAMOS SI EL PERMISO A SIDO APROBADO
                    addDownload();
                }else{ //PERMISO DENEGADO
                    Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUESTCODE_STORAGE_PERMISSION_FOLDER:
                //CONSULTAMOS SI EL PERMISO HA SIDO APROBADO SI ES ELEMENTO NO ES NULO
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //AQUI CONTINUAMOS SI EL PERMISO A SIDO APROBADO
                    startActivity(new Intent(Main.this,Explorer.class));
                }else{ //PERMISO DENEGADO
                    Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Downloads one list entry on a background thread. All state lives in the entry's map (status,
     * downloaded, length, modified, destination, task), so a paused task can end and a new task can
     * pick up where it stopped.
     */
    private class DownloadFile extends AsyncTask<Integer,Integer,Void> {

        String url;
        /**
         * Last percent published. It reaches 100 only when every byte up to length has been read,
         * and that decides COMPLETE.
         */
        int progress=0;
        long downloaded;
        long length;
        ProgressBarText prtDownload;
        TextView txtInfo;
        TextView txtSize;
        int index;
        ImageButton btnPause;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... indexs) {
            HttpURLConnection urlConnection=null;
            RandomAccessFile fileOutput=null;
            InputStream input=null;
            try{

                // Sized from the preference value at task start. See bufferSize.
                byte buffer[] = new byte[bufferSize];

                //INDICE
                index = indexs[0];
                // The entry keeps its newest task. An older task that is still reading, as after
                // a pause and a quick resume, leaves the entry and its row alone.
                listDownload.get(index).put("task",this);

                //SINCRONIZAMOS LOS OBJETOS
                prtDownload = ((View)listDownload.get(index).get("view")).findViewById(R.id.pbtDownload);
                txtInfo = ((View)listDownload.get(index).get("view")).findViewById(R.id.txtInfo);
                txtSize = ((View)listDownload.get(index).get("view")).findViewById(R.id.txtSize);
                downloaded = Long.valueOf(listDownload.get(index).get("downloaded").toString());

                btnPause = ((View)listDownload.get(index).get("view")).findViewById(R.id.btnPause);
                // Each new task binds the row's button again, and the action depends on the status
                // at the moment of the click. The button is disabled while the entry is QUEUE.
                btnPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int status=Integer.parseInt(listDownload.get(index).get("status").toString());

                        switch (status){
                            case DOWNLOADING: pause(index); break;
                            case PAUSED: resume(index);break;
                            case COMPLETE: open(index); break;
                            case ERROR: restart(index);break;
                            case CANCELLED: restart(index);break;
                        }

                    }
                });

                //CONVERTIR LA ruta EN URL
                url = listDownload.get(index).get("url").toString();
                // A malformed URL throws here and ends in the catch, which marks ERROR.
                URL url_comprobation=new URL(url);
                urlConnection = (HttpURLConnection) url_comprobation.openConnection();
                // 10000 ms, that is 10 seconds, limits the connect step and each read, so a server
                // that stops sending ends the task with ERROR.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // A zero offset means a fresh download with no Range header. Last-Modified and the
                // full Content-Length are stored for later resumes. The length is read as a long
                // so files over 2 GB keep it, and a missing length ends the task with ERROR.
                if (downloaded==0){
                    urlConnection.connect();

                    if(urlConnection.getHeaderField("Last-Modified") != null)
                        listDownload.get(index).put("modified",urlConnection.getHeaderField("Last-Modified"));

                    length=Long.parseLong(urlConnection.getHeaderField("Content-Length"));
                    listDownload.get(index).put("length",length);

                    if (urlConnection.getResponseCode() / 100 != 2)
                        listDownload.get(index).put("status",ERROR);

                }else{

                    //RANGE
                    urlConnection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    urlConnection.setRequestProperty("If-Range", listDownload.get(index).get("modified").toString());

                    urlConnection.connect();

                    //LONGITUD
                    length = Long.valueOf(listDownload.get(index).get("length").toString());

                    // A 200 means the whole file is coming again, so the offset goes back to 0 and
                    // writing starts at the beginning of the file. A 206 keeps the offset, and any
                    // other code marks ERROR.
                    if (urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                        downloaded=0;
                        listDownload.get(index).put("downloaded",downloaded);
                    }else{
                        if (urlConnection.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL){
                            listDownload.get(index).put("status",ERROR);
                        }
                    }

                }

                //RESPUESTA DE SERVIDOR CORRECTA
                if (urlConnection.getResponseCode() / 100 != 2)
                    listDownload.get(index).put("status",ERROR);

                // Together with the 2xx check above, this marks an empty response as ERROR, and a
                // response with no length throws here. The read loop then runs no body.
                if (Long.parseLong(urlConnection.getHeaderField("Content-Length"))<1)
                    listDownload.get(index).put("status",ERROR);

                //ESCRIBIMOS LOS DATOS EN RandomAccessFile
                fileOutput=new RandomAccessFile(listDownload.get(index).get("destination").toString(),"rw");

                //INICIAMOS LA ESCRITURA
                fileOutput.seek(downloaded);

                //ENTRADA DE DATOS
                input= urlConnection.getInputStream();

                //LEER LOS DATOS
                int bytesRead;

                // The read comes first. If the status changed or a newer task took over, that
                // chunk is dropped without being written or counted, and a resume asks for it
                // again from the saved offset.
                while((bytesRead = input.read(buffer)) != -1 && listDownload.get(index).get("status").equals(DOWNLOADING) && listDownload.get(index).get("task")==this){

                    //ACTUALIZAMOS EL PROGRESO
                    downloaded += bytesRead;
                    // Multiplying as a long before dividing avoids overflow on large files. For
                    // example, 512000 of 1024000 bytes gives 50, and 1023999 gives 99.
                    progress = (int) ((downloaded * 100L) / length);
                    publishProgress(progress);

                    //ESCRIBIMOS EN EL DOCUMENTO
                    fileOutput.write(buffer, 0, bytesRead);

                    //GUARDAMOS LA DESCARGA
                    listDownload.get(index).put("downloaded",downloaded);

                }

                //VERIFICAR PORCENTAJE DESCARGAR (100%)
                if (progress==100){
                    //CERRAMOS LA ESCRITURA Y LA LECTURA
                    fileOutput.close();
                    input.close();
                    //DESCARGA COMPLETE
                    listDownload.get(index).put("status",COMPLETE);
                }

            }catch (Exception erro){
                // Only the entry's current task may mark ERROR, so a failure in a replaced task
                // cannot overwrite the status of the task that replaced it.
                if (listDownload.get(index).get("task")==this)
                    listDownload.get(index).put("status",ERROR);
            }finally{
                // Every end, complete or not, releases the file, the stream and the connection.
                try{
                    if (fileOutput!=null) fileOutput.close();
                    if (input!=null) input.close();
                }catch (Exception ignored){
                }
                if (urlConnection!=null) urlConnection.disconnect();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and shows the worker's latest downloaded and length values.
            prtDownload.setProgress(values[0]);
            prtDownload.setText(values[0] + "%");
            txtInfo.setText(values[0] + "% [" + Utils.convertBytes(downloaded) + "]");
            txtSize.setText(Utils.convertBytes(length));
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the UI thread after the worker returns. COMPLETE, CANCELLED and ERROR free a
            // slot counted by getTotalDownloads, so they pull the next queued download. PAUSED
            // still holds its slot and does not.
            if (listDownload.get(index).get("task")!=this)
                return;

            if (listDownload.get(index).get("status").equals(COMPLETE)){
                prtDownload.setText(Words.get("completed"));
                txtInfo.setText("100% [" + Utils.convertBytes(downloaded) + "]");
                btnPause.setImageResource(R.drawable.ic_open);
                addDownloadsfromQueue();
            }

            if (listDownload.get(index).get("status").equals(PAUSED)){
                prtDownload.setText(Words.get("paused"));
                // A paused row keeps the last percent, so the user can see where resume will
                // continue.
                txtInfo.setText(progress + "% [" + Utils.convertBytes(downloaded) + "]");
                btnPause.setImageResource(R.drawable.ic_play);
            }

            if (listDownload.get(index).get("status").equals(CANCELLED)){
                prtDownload.setText(Words.get("cancelled"));
                txtInfo.setText("");
                btnPause.setImageResource(R.drawable.ic_play);
                addDownloadsfromQueue();
            }

            if (listDownload.get(index).get("status").equals(ERROR)){
                Log.d(getClass().getSimpleName(),"--------------- ERROR");
                txtInfo.setText(Words.get("cannotdownload"));
                btnPause.setImageResource(R.drawable.ic_play);
                addDownloadsfromQueue();
            }

        }

    }

    //EJECUCION DE PARALELO DE HILOS
    class ThreadPerTaskExecutor implements Executor{
        @Override
        public void execute(Runnable r) {
            new Thread(r).start();
        }
    }

    /**
     * With test set, a fixed test unit id is used instead of adUnitId.
     */
    public void ads(String adUnitId,int layoutId,boolean test){
        LinearLayout linearAds=findViewById(layoutId);
        AdView mAdView = new AdView(this);
        // The banner size adapts to the screen width.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        if (test){
            mAdView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        }else{
            mAdView.setAdUnitId(adUnitId);
        }
        // The view is placed in the container before the ad request is made, and the banner shows
        // once the ad loads.
        linearAds.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Reads the stored agreement from the second column of config row 1. When it is already given,
     * db closes at once; while the dialog is shown, db stays open for its buttons, which close it. Cancel closes the app through
     * finishActivity.
     */
    public void policy(){

        final DBApp admin=new DBApp(this, DB_NAME, null,DB_VERSION);
        final SQLiteDatabase db=admin.getWritableDatabase();

        // Reads the single config row with id 1. If there is no such row, policy keeps its earlier
        // value and, when that is false, the dialog below is shown.
        Cursor fila=db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);
        if (fila.moveToFirst()){

            if (fila.getString(1).equals("true")){
                policy=true;
            }else{
                policy=false;
            }

        }
        fila.close();
        if (policy)
            db.close();

        if (!policy){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Privacy Policy");
            TextView message=new TextView(this);
            message.setPadding(40,80,40,45);
            message.setText(Html.fromHtml("<p>In order to use the app, you must agree the <a href='https://app.example/docs/terms-conditions.html'>Terms and Conditions</a>, and the <a href='https://app.example/docs/privacy-policy-fdm.html'>Privacy Policy</a>.</p>"));
            message.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(message);
            builder.setPositiveButton("Accept",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){

                    //APLICAMOS LAS POLITICAS Y CERRAMOS EL DIALOG
                    policy=true;
                    dialog.cancel();

                    //ACTUALIZAMOS LOS DATOS EN LA BASE DE DATOS
                    ContentValues registro=new ContentValues();
                    registro.put("policy","true");
                    // Saves the agreement so the next onCreate reads "true" from this row and
                    // shows no dialog.
                    db.update("config",registro,"idconfig='1'",null);
                    db.close();

                }
            });
            builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){

                    policy=false;
                    db.close();
                    // Declining ends the app the same way as exit().
                    finishActivity();

                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    public void finishActivity(){
        // Any receiver registered for the finish_activity action is notified before this activity
        // finishes.
        sendBroadcast(new Intent("finish_activity"));
        finish();
    }

    public void cancelNotifications(){
        try {
            // notificationManager is set only in notification(), so it is null when notifications
            // were off from the start.
            if (notificationManager!=null){
                //ELIMINAMOS LA NOTIFICACION
                notificationManager.cancel(NOTIFICATION_ALERTA_ID);
            }
        }catch (Exception e){

        }
    }

    public void exit(){

        //CONFIRMAR SALIDA
        if (confirmExit){

            AlertDialog.Builder builder=new AlertDialog.Builder(Main.this);
            builder.setTitle(Words.get("exit"));
            // The stronger warning appears only while some entry is DOWNLOADING or PAUSED.
            if (isDownloading()){
                builder.setMessage(Words.get("alldownloadswillbecancelled")+". "+Words.get("doyouwantcloseapp"));
            }else{
                builder.setMessage(Words.get("doyouwantcloseapp"));
            }
            builder.setPositiveButton(Words.get("yes"),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    finishActivity();

                }
            });
            builder.setNegativeButton(Words.get("no"),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();

        }else{

            finishActivity();

        }

    }

}
