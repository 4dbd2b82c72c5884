/*
 * Builds every dialog the activity shows and keeps the views that later callbacks need. The
 * comments dialog creates the shared adapter. The handler and the scroll listener then drive
 * CommentsLoader to fill it. The web dialog runs social-network logins: MyWebViewClient watches
 * for the redirect URLs and passes each one to sendCode. sendCode hands the result to the activity
 * as an Intent and updates the login dialogs. Several methods depend on fields that earlier calls
 * set, so creation order matters.
 */
package com.welrizo.raintv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DialogFactory {
	private RainTVActivity mActivity;
    private WebView webView;
    private Dialog webDialog;
    public Dialog pDialog;
    private boolean pDialogUpdated = false;
    private LinearLayout achievementLayout;
    public static String TAG = "RainTV";
    private static final int  FACEBOOK_AUTH = 0;
    private static final int VK_AUTH = 1;
    public Dialog offlineProfileDialog;
    private CommentsLoader mCommentsLoader;
    private ListView listView;
    private Dialog commentsDialog;
    ArrayAdapter<SpannableString> adapter;
    private Handler handler;

    public DialogFactory(RainTVActivity mActivity) {
        this.mActivity = mActivity;
        mCommentsLoader = new CommentsLoader();
        // A Handler built with no arguments is bound to the Looper of the constructing thread, so
        // handleMessage runs there. prepareCommentsDialog posts to it. createCommentsDialog must
        // have run first, since handleMessage reads commentsDialog and the adapter.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                DialogFactory.this.mCommentsLoader.reload(adapter);
                ProgressBar progressBar = (ProgressBar)commentsDialog.findViewById(R.id.commentsProgressBar);
                progressBar.setVisibility(View.GONE);
            }
        };
    }

	public ProgressDialog createWaitDialog() {
        ProgressDialog dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getString(R.string.wait_message));
		dialog.setIndeterminate(true);
		// Cancelable, so back dismisses the spinner without ending whatever work it stands for.
		dialog.setCancelable(true);
		return dialog;
	}

	public AlertDialog createNetworkErrorDialog() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle("Информация")
				.setPositiveButton("Выход",
						new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int whichButton) {
								// Leaving the activity is the only way out of this dialog; it
								// offers no retry.
								mActivity.finish();
							}
						})
				.setMessage(mActivity.getString(R.string.connection_error_message))
				.create();
		return dialog;
	}

	public AlertDialog createVideoErrorDialog() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle("Информация")
				.setPositiveButton("Выход",
						new DialogInterface.OnClickListener() {
                            // The button does nothing itself, because AlertDialog buttons dismiss
                            // the dialog on their own.
                            public void onClick(DialogInterface dialog,	int whichButton) {
							}
						})
				.setMessage(mActivity.getString(R.string.video_error_message))
				.create();
		return dialog;
	}
    
    public Dialog createProfileDialog() {
           Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar);
           // pDialog is assigned before updateProfileDialog is called, because that method fills
           // whatever pDialog holds and skips the work when it is null.
           pDialog = dialog;
           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           dialog.setContentView(R.layout.profile);
           TextView profileName = (TextView) dialog.findViewById(R.id.profileNameTextView);
           TextView profileInfo = (TextView) dialog.findViewById(R.id.profileInfoTextView );

           // A trailing comma is added to the name only when a city exists, so the name and city
           // read as "Name, City".
           if(mActivity.getUserCity()==null){
               profileName.setText(mActivity.getUserName());
           }else {
               profileName.setText(mActivity.getUserName() +  ",");
           }
           profileInfo.setText(mActivity.getUserCity());

           if(!pDialogUpdated){
               updateProfileDialog();
           }
           TextView logout = (TextView)dialog.findViewById(R.id.logout);

           logout.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   mActivity.logout();
                   authWait(false);
                   Log.d(TAG, "LOGOUT BUTTON CLICKED");
               }
           });
           TextView itsBetaLink = (TextView) dialog.findViewById(R.id.itsbetaLink);
           itsBetaLink.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   mActivity.openBrowser("http://itsbeta.com/ru/");
               }
           });
           // Reset after updateProfileDialog has set it, so every later call to this method
           // refreshes the profile again.
           pDialogUpdated = false;
           return dialog;
    }

    // clears the achievements and sets the social network icon in the profile dialog
   public void updateProfileDialog(){
       Log.d("RainTV", "update profile dialog");
       if(pDialog != null) {
           achievementLayout = (LinearLayout) pDialog.findViewById(R.id.achievements_layout);
           achievementLayout.removeAllViews();
           ImageView imageView = (ImageView) pDialog.findViewById(R.id.imageView);

           // Both checks run. When the user is connected to both networks, the VK icon set second
           // is the one shown.
           if(mActivity.isFacebookConnected()){
               imageView.setImageResource(R.drawable.profile_icon_fb);
           }
           if(mActivity.isVkAuthorized()){
               imageView.setImageResource(R.drawable.profile_icon_vk);
           }
           pDialogUpdated = true;
       }

   }

    /**
     * offlineProfileDialog must already exist, so createOfflineProfileDialog has to run before
     * this is used. Passing true shows the progress row in place of both login buttons.
     */
    public void authWait(boolean activated){
        TextView fbConnectTextView = (TextView)offlineProfileDialog.findViewById(R.id.facebook_connect);
        TextView vkConnectTextView = (TextView)offlineProfileDialog.findViewById(R.id.vk_connect);
        LinearLayout waitLayout = (LinearLayout)offlineProfileDialog.findViewById(R.id.auth_progress);
        if(activated){
            waitLayout.setVisibility(View.VISIBLE);
            fbConnectTextView.setVisibility(View.GONE);
            vkConnectTextView.setVisibility(View.GONE);
           } else{
            waitLayout.setVisibility(View.GONE);
            fbConnectTextView.setVisibility(View.VISIBLE);
            vkConnectTextView.setVisibility(View.VISIBLE);
        }
    }

    public Dialog createOfflineProfileDialog() {
        // One Dialog instance is reused. The no-title feature is requested only once, because a
        // window feature must be requested before the content view is first set.
        if(offlineProfileDialog ==null){
        offlineProfileDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar);
        offlineProfileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The layout is set again on every call, so the text views are new each time and their
        // click listeners are bound again below.
        offlineProfileDialog.setContentView(R.layout.profile_offline);
        TextView fbConnectTextView = (TextView)offlineProfileDialog.findViewById(R.id.facebook_connect);
        TextView vkConnectTextView = (TextView)offlineProfileDialog.findViewById(R.id.vk_connect);
         // hide the auth progress and show the login buttons
        authWait(false);
        fbConnectTextView.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   mActivity.facebookLogin(v);
                   // The activity is told which network the login used right after that network's
                   // login flow starts.
                   mActivity.loginThrough("facebook");
           }
       }  );
        vkConnectTextView.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  mActivity.vkLogin(v);
                  mActivity.loginThrough("vkontakte");
          }
       });
        return offlineProfileDialog;  
   }

    public Dialog createSchuduleDialog() {
        Dialog dialog = new Dialog(mActivity);
         try {
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.schedule_dialog);
            dialog.setCancelable(true);
             ExpandableListView expandableListView = (ExpandableListView)dialog.findViewById(R.id.expandableListView1);
            List<Map<String, CharSequence>> groupByDateData = new ArrayList<Map<String, CharSequence>>();
            List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

            WebUtil loader =  WebUtil.getInstance();
             LinkedHashMap<String, List<String>> groupedByDays = loader.getGroupedByDays();
             // When no schedule is cached, it is loaded on the calling thread and the cache is
             // read again.
             if(groupedByDays == null){
                 loader.loadTVSchedules();
                 groupedByDays = loader.getGroupedByDays();
             }

             WebUtil.SchuduleRecord nowItem = loader.findNow();

            // Group positions follow the LinkedHashMap's insertion order, and each group's child
            // positions follow its string list. nowItem's groupIdx and recordIdx are used as
            // positions in these lists.
            Iterator<String> it = groupedByDays.keySet().iterator();
            while(it.hasNext()) {
               String key = it.next();
                Map<String, CharSequence> curGroupMap = new HashMap<String, CharSequence>();
                groupByDateData.add(curGroupMap);
                curGroupMap.put("NAME", key);
                List<String> strings = groupedByDays.get(key);
                List<Map<String, String>> children = new ArrayList<Map<String, String>>();
                for (int j = 0; j < strings.size(); j++) {
                    String s = strings.get(j);
                    Map<String, String> curChildMap = new HashMap<String, String>();
                    children.add(curChildMap);
                    curChildMap.put("NAME", s);
                }
                childData.add(children);
            }

             SimpleExpandableListAdapter scheduleAdapter = new SimpleExpandableListAdapter(
                    mActivity,
                    groupByDateData,
                    android.R.layout.simple_expandable_list_item_1,
                    new String[] { "NAME" },
                    new int[] { android.R.id.text1 },
                    childData,
                    R.layout.schedule_row,
                    new String[] { "NAME" },
                    new int[] { android.R.id.text1 }
            );

             expandableListView.setAdapter(scheduleAdapter);

             String title = "Телеканал ДОЖДЬ /// Программа передач";
             if(nowItem != null) {
                 title = "Программа передач /// " + nowItem.title ;

                 // The group holding the current programme is expanded and its row selected, so
                 // the dialog opens on it. The title then names that programme.
                 expandableListView.expandGroup(nowItem.groupIdx);
                 expandableListView.setSelectedChild(nowItem.groupIdx, nowItem.recordIdx, true);
             }

             SpannableString ss = new SpannableString(title);
             TextUtil.highlight(ss, "///", TextUtil.RAINCOLOR);
             dialog.setTitle(ss);

             WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
             lp.copyFrom(dialog.getWindow().getAttributes());
             // Sets the dialog window to fill the screen in both directions, overriding the size
             // the theme gives it.
             lp.width = WindowManager.LayoutParams.FILL_PARENT;
             lp.height = WindowManager.LayoutParams.FILL_PARENT;
             dialog.getWindow().setAttributes(lp);
        }catch(NullPointerException e){
            e.printStackTrace();

        }

        return dialog;
    }

     public Dialog createCommentsDialog() {

        commentsDialog = new Dialog(mActivity);
        commentsDialog.setCanceledOnTouchOutside(true);
        commentsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        commentsDialog.setContentView(R.layout.comments_dialog);
        commentsDialog.setCancelable(true);

         listView = (ListView) commentsDialog.findViewById(R.id.commentsListView);
         // This adapter is shared by the list, the handler, the scroll listener and
         // CommentsLoader. Each call to this method replaces it, so a call made later fills the
         // new list.
         adapter = new ArrayAdapter<SpannableString>(mActivity, R.layout.comment_row);

         listView.setAdapter(adapter);

         String title = " /// Комментарии";
         SpannableString ss = new SpannableString(title);
         TextUtil.highlight(ss, "///", TextUtil.RAINCOLOR);

        TextView titleTextView = (TextView) commentsDialog.findViewById(R.id.commentsTitle);
        titleTextView.setText(ss);

        ImageButton addCommentButton = (ImageButton) commentsDialog.findViewById(R.id.addCommentButton);
        // Disabled and invisible, so the click listener below does not fire until other code shows
        // and enables the button.
        addCommentButton.setEnabled(false);
        addCommentButton.setVisibility(View.INVISIBLE);

         addCommentButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 mActivity.addCommentButtonPressed();
                 commentsDialog.hide();
             }
         });

        return commentsDialog;
    }

    public void reloadCommentsDialogScroller() {
        // listView comes from createCommentsDialog, which must run first. Each call installs a new
        // listener, and its scroll state starts again at idle.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // True when the user has scrolled to the last row. For example, first 10 + visible
                // 5 == total 15. Layout calls this too, while idle: a new page that replaces the
                // last one loads nothing more until the user scrolls. onScroll fires repeatedly,
                // and loadNewPage ignores calls while a load is pending.
                if (scrollState != SCROLL_STATE_IDLE && visibleItemCount + firstVisibleItem == totalItemCount) {
                    Log.d(RainTVActivity.TAG, "COMMENT END SCROLL:" +
                            firstVisibleItem + "," +
                            visibleItemCount + "," +
                            totalItemCount);
                    mCommentsLoader.loadNewPage(adapter);
                }

            }
        });
    }

     public Dialog createPostCommentDialog() {
         String title = " /// Добавить комментарий";
         SpannableString ss = new SpannableString(title);
         TextUtil.highlight(ss, "///", TextUtil.RAINCOLOR);

         final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.comment_post_dialog, null);

         Dialog dialog = new AlertDialog.Builder(mActivity)
                 .setTitle(ss)
                 .setView(dialogView)
                 .setPositiveButton(R.string.comment_post_ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface di, int whichButton) {
                         TextView textTextView = (TextView)dialogView.findViewById(R.id.comment_post_text);
                         // The text is read when OK is pressed, from the view inflated for this
                         // dialog instance.
                         String text = textTextView.getText().toString();
                         mActivity.postComment(text);
                     }
                 })
                 .setNegativeButton(R.string.comment_post_cancel, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,	int whichButton) {
                         // The dialog is dismissed through the activity's managed-dialog ID, so
                         // the activity's own record of it is cleared as well.
                         mActivity.dismissDialog(RainTVActivity.POST_COMMENT_DIALOG_ID);
                     }
                 })
                 .create();
         dialog.setCanceledOnTouchOutside(true);
         return dialog;

     }

    public void prepareCommentsDialog() {
        handler.sendEmptyMessage(0);
    }

    public Dialog createWebDialog(String url) {
        if(webDialog != null) {
            // The old reference is dropped and a fresh dialog with a fresh WebView is built on
            // every call.
            webDialog = null;
        }
        webDialog = new Dialog(mActivity, android.R.style.Theme_Black);

        webDialog.setContentView(R.layout.web_view);

        webView = (WebView)webDialog.findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // about:blank is loaded before the cookies are cleared and the real URL opened, so the
        // view starts from an empty page.
        webView.loadUrl("about:blank");
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The title shows load progress, such as "  40%", and changes to the app name at
                // 100.
                webDialog.setTitle("  " + String.valueOf(progress) + "%");
                if(progress == 100) {
                   webDialog.setTitle(R.string.app_name);

                }
            }
        });

        //CookieSyncManager keeps cookie storage
        CookieSyncManager cookieSyncManager =  CookieSyncManager.createInstance(webView.getContext());
        // cookieManager must be set before removeCookie, which uses the field. Every stored cookie
        // is removed before the login page loads, so the login starts with no earlier session.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        removeCookie();
        cookieSyncManager.sync();
        openURL(url);

       return webDialog;
    }




    public CookieManager cookieManager;
    private class MyWebViewClient extends WebViewClient
    {

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every link loads inside the same WebView instead of opening an external browser, so
            // the redirect URLs also reach onPageStarted.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only the part before any ? or # is logged, which leaves query strings and fragments
            // out of the log.
            Log.d("onPageStarted", url.split("[?#]")[0]);

            // The Facebook success URL counts only when it has no "error" in it. The VK blank page
            // is passed on either way, and sendCode checks for "error" itself.
            if( url.startsWith("https://www.facebook.com/connect/login_success.html") && !url.contains("error")) {
                sendCode(url, FACEBOOK_AUTH);
            }else if(url.startsWith("https://oauth.vk.com/blank.html")) {
                sendCode(url, VK_AUTH);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    }


    private void sendCode(String url, int codeType) {
        Uri uri;
        if(codeType == VK_AUTH){
          // VK returns its values after '#'. Each '#' becomes '?', so Uri reads those values as
          // query parameters.
          uri = Uri.parse(url.replace("#","?"));

        }else{
          uri = Uri.parse(url);
        }
        Intent intent = new Intent();
        intent.setData(uri);
        // sn_type tells the activity's onNewIntent which network sent the redirect: 0 for
        // Facebook, 1 for VK.
        intent.putExtra("sn_type", codeType);
        // A URL containing "error" produces no intent and no spinner. The web dialog still closes
        // and the profile dialog still appears.
        if(!url.contains("error")){
            authWait(true);
            mActivity.onNewIntent(intent);
        }
        webDialog.dismiss();
        if(pDialog!=null){
             pDialog.show();
        }
    }

    private void removeCookie(){
        CookieSyncManager cookieSyncManager =  CookieSyncManager.createInstance(webView.getContext());
        // Clears every cookie in the app's WebView cookie store, not only the ones for the login
        // sites, then syncs the change to storage.
        cookieManager.removeAllCookie();
        cookieSyncManager.sync();
    }

    public void openURL(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }


}
