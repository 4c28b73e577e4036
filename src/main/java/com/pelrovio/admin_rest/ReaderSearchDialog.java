/*
 * Shows, replaces and hides one non-cancelable "Connecting Reader" alert for an Activity, always
 * touching it on the main thread. Every public show or update call goes through runOnUiThread,
 * dismisses whatever dialog is current and builds a fresh one via createDialog, so currentDialog
 * references at most one dialog at a time. Silent mode and a missing or finishing Activity make
 * createDialog return null, in which case nothing is shown. The retry counter only feeds the
 * percentage text of showSearchingDialog, and cleanup dismisses the dialog and drops both the
 * Activity and the Handler.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * ReaderSearchDialog - 读卡器搜索对话框管理类
 * 
 * 功能：
 * - 管理 "Connecting Reader" 对话框的显示和隐藏
 * - 处理重试计数和进度显示
 */
public class ReaderSearchDialog {
    /**
     * Retries counted so far: advanced by showRetryState, zeroed by resetRetryCount, and read when
     * showSearchingDialog computes its percentage.
     */
    private int mobySearchRetryCount = 0;
    /**
     * Divisor for the search percentage and the value filled into the final-failure message.
     */
    private final int MAX_RETRY_COUNT = 3;
    
    // 对话框状态
    private AlertDialog currentDialog = null;
    private Activity activity;
    /**
     * Bound to the main Looper so posted runnables run on the UI thread whichever thread built
     * this object.
     */
    private Handler mainHandler;

    
    // 静默模式（不显示对话框）
    private boolean silent = false;
    
    /**
     * 构造函数
     * @param activity Activity 实例，用于创建对话框
     */
    public ReaderSearchDialog(Activity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 设置静默模式（不显示对话框）
     * @param silent 是否静默
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
        // Entering silent mode also removes a dialog already on screen; leaving it shows nothing
        // until the next show or update call.
        if (silent) {
            hideSearchingDialog();
        }
    }
    
    /**
     * 检查是否静默模式
     */
    public boolean isSilent() {
        return silent;
    }
    
    /**
     * Reader identification dialog - shows window for reader searching
     */
    public void showSearchingDialog() {

        runOnUiThread(() -> {
            // Dismissing first keeps only one dialog on screen and referenced.
            dismissCurrentDialog();
            
            // Integer division: count 0 gives (0+1)*100/3 = 33, count 1 gives 66, count 2 gives
            // 100.
            int progress = (mobySearchRetryCount + 1) * 100 / MAX_RETRY_COUNT;
            String message = String.format("Searching for reader... (%d%%)", progress);
            
            currentDialog = createDialog("Connecting Reader", message, false, false, null);
            // Null when silent, when the Activity is gone or finishing, or when building failed.
            if (currentDialog != null) {
                currentDialog.show();
            }
        });
    }

    /**
     * Update dialog message
     */
    public void updateSearchingDialogMessage(String message, boolean showOkButton) {
        updateSearchingDialogMessage(message, showOkButton, null);
    }
    
    /**
     * Update dialog message with custom click listener
     */
    public void updateSearchingDialogMessage(String message, boolean showOkButton, DialogInterface.OnClickListener onOkClick) {

        runOnUiThread(() -> {
            // Updates rebuild the dialog instead of changing its text, so the old one is dismissed
            // before the replacement is shown.
            dismissCurrentDialog();
            currentDialog = createDialog("Connecting Reader", message, showOkButton, false, onOkClick);
            if (currentDialog != null) {
                currentDialog.show();
            }
        });
    }
    
    /**
     * Update dialog with progress information
     */
    public void updateSearchingDialogWithProgress(String baseMessage, int progress, boolean showOkButton) {
        // The caller supplies the percentage; for example "Pairing" and 40 give "Pairing (40%)".
        String message = String.format("%s (%d%%)", baseMessage, progress);
        updateSearchingDialogMessage(message, showOkButton);
    }
    
    /**
     * Hide dialog window
     */
    public void hideSearchingDialog() {

        runOnUiThread(() -> {
            dismissCurrentDialog();
        });
    }
    
    /**
     * Show reader searching retry state
     */
    public void showRetryState() {
        // Only moves the counter; the new value reaches the screen on the next
        // showSearchingDialog.
        mobySearchRetryCount++;
        int progress = (mobySearchRetryCount + 1) * 100 / MAX_RETRY_COUNT;

    }
    
    /**
     * Show reader found state
     */
    public void showFoundReaderState(String readerName) {
        String message = String.format("Found reader: %s", readerName);
        updateSearchingDialogMessage(message, false);
    }
    
    /**
     * Show connecting state
     */
    public void showConnectingState(int progress) {
        String message = String.format("Connecting... (%d%%)", progress);
        updateSearchingDialogMessage(message, false);
    }
    
    /**
     * Show final failure state (maximum retries reached); the message is a
     * format filled with the maximum retry count
     */
    public void showFinalFailureState(String messageFormat) {
        // The format must take one integer argument, which receives MAX_RETRY_COUNT (3).
        String message = String.format(messageFormat, MAX_RETRY_COUNT);
        // OK goes through dismissCurrentDialog, so the reference is cleared as well as the window
        // closed.
        updateSearchingDialogMessage(message, true, (dialog, which) -> {
            dismissCurrentDialog();
        });
    }
    
    /**
     * 创建对话框的内部方法
     */
    private AlertDialog createDialog(String title, String message, boolean showOkButton, 
                                     boolean showProgress, DialogInterface.OnClickListener onOkClick) {
        if (silent) return null; // 静默模式不创建对话框
        if (activity == null || activity.isFinishing()) return null;
        
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            // Back presses and outside taps cannot close it; it goes away only via
            // dismissCurrentDialog or an OK button.
            builder.setCancelable(false);

            if (showProgress) {
                builder.setView(createProgressView(message));
            } else {
                builder.setMessage(message);
            }

            if (showOkButton) {
                if (onOkClick == null) {
                    // Without a caller listener OK just dismisses; currentDialog keeps the
                    // reference until the next dismissCurrentDialog clears it.
                    onOkClick = (dialog, which) -> dialog.dismiss();
                }
                builder.setPositiveButton("OK", onOkClick);
            }
            
            return builder.create();
        } catch (Exception e) {
            // Any failure while building yields null, which every caller treats as nothing to
            // show.
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 创建带进度条的视图
     */
    private android.view.View createProgressView(String message) {
        // Message text above an indeterminate horizontal bar; built only when createDialog is
        // asked for a progress view.
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 30);
        
        android.widget.TextView textView = new android.widget.TextView(activity);
        textView.setText(message);
        textView.setTextSize(16);
        textView.setPadding(0, 0, 0, 20);
        layout.addView(textView);
        
        android.widget.ProgressBar progressBar = new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);
        
        return layout;
    }
    
    /**
     * 关闭当前对话框
     */
    private void dismissCurrentDialog() {
        // The reference is cleared even when the dialog was not showing or dismiss threw, so the
        // next show starts from no dialog.
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = null;
    }
    
    /**
     * 在 UI 线程执行操作
     */
    private void runOnUiThread(Runnable action) {
        // On the main thread the action runs at once and synchronously; from any other thread it
        // is queued and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
    
    /**
     * 获取当前重试计数
     */
    public int getRetryCount() {
        return mobySearchRetryCount;
    }
    
    /**
     * 重置重试计数
     */
    public void resetRetryCount() {
        mobySearchRetryCount = 0;
    }
    
    /**
     * 检查对话框是否正在显示
     */
    public boolean isShowing() {
        // Reports false after a plain OK dismiss even while the reference is still held, because
        // it also checks isShowing.
        return currentDialog != null && currentDialog.isShowing();
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        // Dismisses directly on the calling thread rather than through runOnUiThread.
        dismissCurrentDialog();
        activity = null;
        mainHandler = null;
    }
}
