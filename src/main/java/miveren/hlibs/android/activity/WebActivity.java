/*
 * Opens a web page in a WebView screen: start packs the URL and an optional title into the launch
 * intent, and onCreate reads them back and loads the page.
 */
package miveren.hlibs.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import miveren.hlibs.R;

/**
 Một ứng dụng mở web
 */

public class WebActivity extends HActivity{
    public static void start(String url,Context context){
        start(url,"",context);
    }
    public static void start(String url,String title,Context context){
        Intent intent=new Intent(context,WebActivity.class);
        intent.putExtra("url",url);
        // An empty title is not added, and onCreate then sets an empty title.
        if(!title.equals("")) intent.putExtra("title",title);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_web_activity);
        WebView webView=findViewById(R.id.webview);
        String url=getIntent().getStringExtra("url");
        String title=getIntent().getStringExtra("title");
        // A missing title extra becomes an empty string before setTitle.
        if(title==null) title="";
        setTitle(title);
        webView.loadUrl(url);
    }
}
