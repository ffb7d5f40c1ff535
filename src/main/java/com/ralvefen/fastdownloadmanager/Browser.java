/*
 * Shows web pages inside the app and passes every download a page starts to Main, which fetches
 * it. The Go button gives a bare address a scheme and loads it. The WebView's download listener
 * builds an explicit ACTION_VIEW intent that carries the link, so the link goes to Main and not to
 * another app that could view it.
 */
package com.ralvefen.fastdownloadmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Loads the typed address in a WebView. A download that a page starts is handed to Main as the
 * data of an intent, which Main reads in download().
 */
public class Browser extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        setTitle(Words.get("browser"));

        final EditText edtAddress=findViewById(R.id.edtAddress);
        final WebView webView=findViewById(R.id.webView);
        // Without a WebViewClient, a followed link would open in another browser app; with the
        // default client, pages stay in this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), Browser.this, Main.class));
            }
        });

        Button btnGo=findViewById(R.id.btnGo);
        btnGo.setText(Words.get("go"));
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address=edtAddress.getText().toString().trim();
                if (!Utils.find(address,"://")){
                    address="http://"+address;
                }
                webView.loadUrl(address);
            }
        });
    }

}
