/*
 * Loads pages of comments into a shared ArrayAdapter and keeps at most one request pending at a
 * time. reload and loadNewPage set the loading flag and ask WebUtil for a page. WebUtil later
 * calls fillComments, which rebuilds the adapter on the UI thread and clears the flag. Each
 * comment becomes a SpannableString with a smaller header line above its text.
 */
package com.welrizo.raintv;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.List;

public class CommentsLoader  {

    private WebUtil loader;
    private ArrayAdapter<SpannableString> adapter;
    private int page = 1;
    /**
     * Volatile because it is set on the caller's thread and cleared inside a runnable on the UI
     * thread.
     */
    private volatile boolean loading = false;

    public CommentsLoader() {
        loader = WebUtil.getInstance();
    }

    /**
     * Starts again from page 1. loading is cleared only in fillComments.
     */
    public void reload(final ArrayAdapter<SpannableString> adapter) {
        page = 1;
        this.adapter = adapter;
        this.loading = true;
        loader.loadComments(this);
    }


    public void fillComments(final List<WebUtil.Comment> comments) {
        Log.d("RainTV", "Comments size:" + comments.size());
        RainTVActivity.activity.runOnUiThread(new Runnable() {
            public void run() {
                // The adapter is cleared first, so each delivered page replaces the list instead
                // of being appended to it.
                adapter.clear();
                fill(comments, adapter);
                adapter.notifyDataSetChanged();
                try {
                    RainTVActivity.waitDialog.dismiss();
                    RainTVActivity.commentsViewHandler.sendEmptyMessage(0);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Cleared only after the adapter has been refilled, so a scroll that happens
                // during the refresh cannot start another page request.
                loading = false;
            }
        });

    }


    /**
     * Returns false and does nothing while a request is pending. Otherwise page goes up by one
     * before the request, so calls from 1 ask for page 2, then 3.
     */
    public boolean loadNewPage(ArrayAdapter<SpannableString> adapter) {
        boolean ret = true;
        if(loading) {
            ret = false;
        } else {
            loading = true;
            page++;
            this.adapter = adapter;
            loader.loadComments(page, this);
        }
        return ret;
    }
    
    private void fill(List<WebUtil.Comment> comments, ArrayAdapter<SpannableString> adapter) {
        Log.d("RainTV", "Comments size:" + comments.size());
        for (int i = 0; i < comments.size(); i++) {
            WebUtil.Comment c = comments.get(i);
            // The header reads time, " /// ", date and author, followed by the title in
            // parentheses when the title is not blank.
            String txt = c.time + " /// " + c.date + " " + c.author;
            if (c.title != null && c.title.trim().length() != 0) {
                txt = txt + "(" + c.title + ")";
            }
            txt += "\n";
            txt += c.text;
            SpannableString ss = new SpannableString(txt);
            // Colours characters 6 to 8. These are the slashes only when c.time is five characters
            // long: "12:30" plus a space fills indices 0 to 5, and "///" then starts at 6.
            ss.setSpan(new ForegroundColorSpan(TextUtil.RAINCOLOR), 6, 9, 0);
            int idx = txt.indexOf('\n');
            if (idx > 0) {
                // Shrinks everything before the first newline to 80% size, which is the header
                // line unless the time, date, author or title contains a newline.
                ss.setSpan(new RelativeSizeSpan(0.8f), 0, idx, 0);
            }
            adapter.add(ss);
        }
    }
}
