package com.oblerex.acuconf9;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.util.PermissionUtils;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class HomeActivity extends AppCompatActivity {

    /**
     * Shared settings object; Server and bSSL are read here to build the start address and are
     * reset by changeServer.
     */
    GlobalSettings m_Settings;

    private FrameLayout video_fullView;// 全屏时视频加载view
    /**
     * Non-null only while a full-screen video view is attached to video_fullView; inCustomView and
     * the Back key logic test it, and onShowCustomView uses it to refuse a second view.
     */
    private View xCustomView;
    /**
     * Kept from onShowCustomView so onHideCustomView can tell WebView the custom view has been
     * removed.
     */
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    /**
     * Held as a field, not only handed to the WebView, so hideCustomView can call onHideCustomView
     * directly.
     */
    private myWebChromeClient xwebchromeclient;

    private WebView webView;
    private RelativeLayout topbar;

    /**
     * Start address built once in onCreate and reloaded by the error dialog's refresh button, so a
     * retry returns to the portal entry page rather than to whatever page failed.
     */
    private String m_url;
    /**
     * One dialog instance is reused, so repeated BeginBusy calls only update its message.
     */
    private ProgressDialog m_busyDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        m_Settings = GlobalSettings.GetInstance();

        m_busyDlg = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        video_fullView = (FrameLayout) findViewById(R.id.video_fullView);
        webView = (WebView) findViewById(R.id.webView);
        topbar = (RelativeLayout) findViewById(R.id.topbar);

        // Wide viewport plus overview mode lets the page's own viewport decide the layout width
        // and starts it zoomed out to fit the screen.
        WebSettings settings = webView.getSettings();

        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // support file access
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        xwebchromeclient = new myWebChromeClient();
        webView.setWebChromeClient(xwebchromeclient);

        webView.setWebViewClient(new myWebViewClient());

        m_url = (m_Settings.bSSL) ? "https://" : "http://";
        m_url += m_Settings.Server;
        m_url += "/meeting/index.php?IsFast=1&IsEXE=1";

        webView.loadUrl(m_url);

        // The dialog stays up until onPageFinished or one of the error callbacks calls EndBusy.
        BeginBusy();
    }

    /**
     * Called for the first load, the refresh button and the unsupported-scheme path; the message
     * names the configured server.
     */
    public void BeginBusy() {
        m_busyDlg.setMessage(getString(R.string.connecting) + " " + m_Settings.Server + "...");
        m_busyDlg.show();
    }

    /**
     * The isShowing check makes repeated calls harmless, since onPageFinished, both
     * onReceivedError variants, onReceivedSslError and onDestroy all call it.
     */
    public void EndBusy() {
        if (m_busyDlg.isShowing())
            m_busyDlg.dismiss();
    }


    public boolean inCustomView() {
        return (xCustomView != null);
    }

    /**
     * Delegates to the chrome client so leaving full screen with Back runs the same teardown as
     * WebView's own exit request.
     */
    public void hideCustomView() {
        xwebchromeclient.onHideCustomView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();

        // resumeTimers and pauseTimers act on every WebView in the process, not only this one, so
        // the two calls must stay paired across onResume and onPause.
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();

        webView.pauseTimers();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the progress dialog before teardown keeps it from outliving the activity's
        // window.
        EndBusy();

        video_fullView.removeAllViews();
        // A blank page and stopLoading end the current content and any pending request before the
        // clients are detached and the WebView destroyed; webView is nulled afterwards, so nothing
        // may use it after onDestroy.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();

        webView = null;
    }

    // Back leaves full-screen video, then goes back in the web history, then moves the task to the background
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (inCustomView()) {
                hideCustomView();
                return true;
            } else if ((webView.canGoBack())) {
                webView.goBack();
                return true;
            } else {
                moveTaskToBack(true);
            }
            // Back is consumed in all three branches, so this activity is never finished by Back;
            // moveTaskToBack keeps it alive in the background.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void OnRefresh(View v) {
        // Reloads whatever page is current, unlike the error dialog, which reloads m_url.
        webView.reload();
    }

    public void OnMenu(View v) {
        PopupMenu popup = new PopupMenu(getApplicationContext(), v);
        popup.getMenuInflater().inflate(R.menu.settings, popup.getMenu());
        // Item ids are compared one after another; every click returns true, marking it handled
        // whatever the id.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.popupmenu_settings) {
                    DoSettings();
                }
                if (item.getItemId() == R.id.popup_menu_server) {
                    changeServer();
                }
                if (item.getItemId() == R.id.popupmenu_about) {
                    DoAbout();
                }
                return true;
            }
        });
        popup.show();
    }

    public void DoSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void DoAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Clears the server both in the "acuconf9" preferences (keys server and SSL) and in the
     * in-memory settings, so CoverActivity sees no server; apply writes to disk asynchronously
     * while the in-memory values change at once.
     */
    public void changeServer() {
        m_Settings.Server = "";
        SharedPreferences prefs = getSharedPreferences("acuconf9", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("server", "");
        e.putBoolean("SSL", false);
        e.apply();
        m_Settings.Server = "";
        m_Settings.bSSL = false;
        // ClearCache must run before finish because it uses webView, which onDestroy destroys and
        // nulls.
        ClearCache();

        Intent intent = new Intent(this, CoverActivity.class);
        // CLEAR_TOP removes activities above an existing CoverActivity instead of stacking another
        // one; finish then removes this activity too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Same return path as changeServer but keeps the saved server and the WebView data.
     */
    public void goToHome() {
        Intent intent = new Intent(this, CoverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);

        finish();
    }

    public void ClearCache() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        // createInstance sets up the legacy cookie sync manager that older platform versions need
        // before CookieManager is used; removeAllCookie then drops every stored cookie.
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();

        File dir = this.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            try {
                File[] children = dir.listFiles();
                // Works one level deep: for each child of the cache directory, its own entries are
                // deleted, while a top-level plain file yields null from listFiles and is skipped.
                // File.delete removes a nested directory only when it is already empty. If
                // listFiles on the cache directory returns null, the length access throws and the
                // catch logs it.
                if (children.length > 0) {
                    for (int i = 0; i < children.length; i++) {
                        File[] temp = children[i].listFiles();
                        for (int x = 0; temp != null && x < temp.length; x++) {
                            temp[x].delete();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Cache", "failed cache clean");
            }
        }

        // deleteDatabase returns false, without throwing, when a database by that name does not
        // exist.
        this.deleteDatabase("webview.db");
        this.deleteDatabase("webviewCache.db");
    }

    //--------------------------------------- W e b    C l i e n t --------------------------------------------------
    public class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("acustart://")) {
                String permissions[] = {
                        Manifest.permission.CAMERA,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // Permissions are checked in array order and the first missing one stops the loop,
                // so at most one dialog appears per tap; the user must grant it in settings and
                // tap the link again.
                for (String permission : permissions) {
                    if (!PermissionUtils.hasPermission(HomeActivity.this, permission)) {
                        PermissionUtils.showDialogNotCancelable(HomeActivity.this, getResources().getString(R.string.permission_title), getResources().getString(R.string.permission_prompt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionUtils.goToAppSettings(HomeActivity.this);
                            }
                        });

                        // Returning true cancels the navigation, leaving the current page shown.
                        return true;
                    }
                }

                Intent intent = new Intent(HomeActivity.this, EnterConferenceActivity.class);
                // The full acustart URL travels as the intent's data URI for
                // EnterConferenceActivity to read.
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }

            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also runs for blank pages, including the about:blank that handleError loads.
            EndBusy();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources such as images or scripts are ignored; only the top-level
            // document opens the error dialog. This overload runs on API 23 and later, the
            // four-argument one on earlier versions.
            if (!request.isForMainFrame())
                return;
            EndBusy();
            handleError(view, error.getErrorCode(), error.getDescription().toString());
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            EndBusy();
            handleError(view, errorCode, description);
        }

        private void handleError(final WebView view, int errorCode, String description) {
            // Replacing the failed page with a blank one keeps WebView's built-in error page from
            // showing behind the dialog.
            view.loadUrl("about:blank");

            String errorDescription = null;
            String title = null;

            // Codes with no branch below leave errorDescription null, so no dialog appears and the
            // page stays blank. Example: ERROR_TIMEOUT picks error_msg_timeout and
            // error_title_timeout and shows the dialog; ERROR_UNSUPPORTED_SCHEME also sets
            // need_refresh.
            boolean need_refresh = false;
            if (errorCode == WebViewClient.ERROR_AUTHENTICATION)            // 服务器需要证书
            {
                errorDescription = getString(R.string.error_msg_auth);
                title = getString(R.string.error_title_auth);
            } else if (errorCode == WebViewClient.ERROR_TIMEOUT)            // 连接超时
            {
                errorDescription = getString(R.string.error_msg_timeout);
                title = getString(R.string.error_title_timeout);
            } else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS)  // 在用户阅览器框架内，已有太多请求
            {
                errorDescription = getString(R.string.error_msg_many);
                title = getString(R.string.error_title_many);
            } else if (errorCode == WebViewClient.ERROR_UNKNOWN)           // 通用错误
            {
                errorDescription = getString(R.string.error_msg_unknown);
                title = getString(R.string.error_title_unknown);
            } else if (errorCode == WebViewClient.ERROR_BAD_URL)            // 网址无效
            {
                errorDescription = getString(R.string.error_msg_bad_url);
                title = getString(R.string.error_title_bad_url);
            } else if (errorCode == WebViewClient.ERROR_CONNECT) {
                errorDescription = getString(R.string.error_msg_connect);
                title = getString(R.string.error_title_connect);
            } else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)// SSL 握手失败
            {
                errorDescription = getString(R.string.error_msg_ssl);
                title = getString(R.string.error_title_ssl);
            } else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)       // 服务器或代理主机名查找失败
            {
                errorDescription = getString(R.string.error_msg_host);
                title = getString(R.string.error_title_host);
            } else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION)// 代理服务器上进行身份验证
            {
                errorDescription = getString(R.string.error_msg_proxy_auth);
                title = getString(R.string.error_title_proxy_auth);
            } else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) // 太多的服务器重定向
            {
                errorDescription = getString(R.string.error_msg_loop);
                title = getString(R.string.error_title_loop);
            } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) // 不支持的身份验证方案 (basic 或 digest)
            {
                errorDescription = getString(R.string.error_msg_auth_scheme);
                title = getString(R.string.error_title_auth_scheme);
            } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) // 不支持的 URI 方案
            {
                errorDescription = getString(R.string.error_msg_unsupported_scheme);
                title = getString(R.string.error_title_unsupported_scheme);
                need_refresh = true;
            } else if (errorCode == WebViewClient.ERROR_FILE)      // 一般文件错误
            {
                errorDescription = getString(R.string.error_msg_file);
                title = getString(R.string.error_title_file);
            } else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)      // 文件未找到
            {
                errorDescription = getString(R.string.error_msg_bad_file);
                title = getString(R.string.error_title_bad_file);
            } else if (errorCode == WebViewClient.ERROR_IO)      // IO 问题
            {
                errorDescription = getString(R.string.error_msg_io);
                title = getString(R.string.error_title_io);
            }

            if ((errorDescription != null)) {
                final Dialog dlg = new Dialog(HomeActivity.this, R.style.AppThemeDialog);

                final View.OnClickListener close_view = new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reloads the start address rather than the failing one, then shows the
                        // busy dialog again until onPageFinished.
                        view.loadUrl(m_url);

                        dlg.dismiss();

                        BeginBusy();
                    }
                };

                final View.OnClickListener back_home = new View.OnClickListener() {
                    public void onClick(View v) {
                        dlg.dismiss();

                        // changeServer forgets the saved server and finishes this activity, so the
                        // user picks a server again on CoverActivity.
                        changeServer();
                    }
                };

                dlg.setContentView(R.layout.dlg_message);

                TextView textMessage = (TextView) dlg.findViewById(R.id.textMessage);
                Button btnOk = (Button) dlg.findViewById(R.id.btnDlgok);
                Button btnYes = (Button) dlg.findViewById(R.id.btnDlgyes);
                Button btnNo = (Button) dlg.findViewById(R.id.btnDlgno);

                // The shared dlg_message layout has three buttons; only Yes and No are used here,
                // relabelled as refresh and logout.
                btnOk.setVisibility(View.GONE);
                btnYes.setVisibility(View.VISIBLE);
                btnNo.setVisibility(View.VISIBLE);
                setTitle(title);
                textMessage.setText(errorDescription);

                btnYes.setText(R.string.refresh);
                btnNo.setText(R.string.logout);

                btnYes.setOnClickListener(close_view);
                btnNo.setOnClickListener(back_home);

                // For an unsupported scheme the dialog is built but never shown; goToHome finishes
                // this activity while keeping the server, and the progress dialog shown next is
                // dismissed by EndBusy in onDestroy.
                if (need_refresh) {
                    goToHome();
                    BeginBusy();
                } else
                    dlg.show();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The progress dialog is closed first so the certificate prompt is not hidden behind
            // it.
            EndBusy();

            final Dialog dlg = new Dialog(HomeActivity.this, R.style.AppThemeDialog);

            final View.OnClickListener on_ok = new View.OnClickListener() {
                public void onClick(View v) {
                    handler.cancel();
                    dlg.dismiss();
                }
            };

            final View.OnClickListener on_cancel = new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancelling answers WebView's pending certificate decision so the load stops
                    // waiting, then changeServer forgets the server and leaves this screen.
                    handler.cancel();
                    dlg.dismiss();
                    changeServer();
                }
            };

            dlg.setContentView(R.layout.dlg_message);

            TextView textMessage = (TextView) dlg.findViewById(R.id.textMessage);
            Button btnOk = (Button) dlg.findViewById(R.id.btnDlgok);
            Button btnYes = (Button) dlg.findViewById(R.id.btnDlgyes);
            Button btnNo = (Button) dlg.findViewById(R.id.btnDlgno);

            btnOk.setVisibility(View.GONE);
            btnYes.setVisibility(View.VISIBLE);
            btnNo.setVisibility(View.VISIBLE);

            textMessage.setText(R.string.notification_error_ssl_cert_invalid);
            btnYes.setText(R.string.go_on);
            btnNo.setText(R.string.cancel);

            btnYes.setOnClickListener(on_ok);
            btnNo.setOnClickListener(on_cancel);

            dlg.show();
        }
    }

    /**
     * Moves full-screen HTML5 video out of the WebView into video_fullView and back, hiding the
     * WebView and the top bar meanwhile.
     */
    public class myWebChromeClient extends WebChromeClient {

        // Begin a video
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one

            // 应用运行时，保持屏幕高亮，不锁屏
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // FLAG_FULLSCREEN hides the status bar and FLAG_KEEP_SCREEN_ON stops the display
            // sleeping during playback; onHideCustomView clears both.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(lp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)//判断版本是否大于14
            {
                //设置全屏的相关属性，获取当前的屏幕状态，然后根据状态进行处理
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); //View.STATUSBAR_HIDDEN  is deprecated
            }

            webView.setVisibility(View.INVISIBLE);

            // A second request while a view is shown is refused by telling WebView the new view is
            // already hidden; the first view stays in place.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            video_fullView.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;

            video_fullView.setVisibility(View.VISIBLE);
            topbar.setVisibility(View.GONE);
        }

        // End a video
        @Override
        public void onHideCustomView() {
            // The guard makes this a no-op when no video is shown, so hideCustomView can be called
            // at any time.
            if (xCustomView == null) {
                return;
            }

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            lp.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setAttributes(lp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)//判断版本是否大于14
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); //View.STATUSBAR_VISIBLE  is deprecated
            }

            // Resets orientation to follow the device sensor after full-screen playback.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            xCustomView.setVisibility(View.GONE);
            video_fullView.removeView(xCustomView);
            // Nulled so inCustomView turns false and the next onShowCustomView is accepted.
            xCustomView = null;
            video_fullView.setVisibility(View.GONE);
            xCustomViewCallback.onCustomViewHidden();

            webView.setVisibility(View.VISIBLE);

            topbar.setVisibility(View.VISIBLE);

        }

        // To show something when a video is being buffered
        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and cached in xprogressvideo; later calls return the same view.
            if (xprogressvideo == null) {
                LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
                xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);

            }
            return xprogressvideo;
        }

        private View xprogressvideo;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
}
