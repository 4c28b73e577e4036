/*
 * Builds, in code, a settings screen that turns this register's local Go Edge host on or off,
 * switches store sharing, imports an install file and lets the user confirm the reported store
 * before returning to startup. Each change to host state passes through a confirmation dialog,
 * then calls GoEdgeHost, clears the cached status, re-renders and refreshes. refresh() reads host
 * status on a single background thread and posts it to the UI thread, where a generation counter
 * drops stale results. render() rebuilds both switches and the confirm button from GoEdgeHost and
 * the cached status, and the rendering flag keeps the switch listeners from reacting to those
 * updates.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GoEdgeSettingsActivity extends Activity {
  /**
   * Single worker, so status reads run one at a time off the UI thread; it is shut down in
   * onDestroy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private Switch toggle;
  private Switch shareToggle;
  private TextView statusText;
  private Button confirm;
  /**
   * Last status JSON delivered by refresh(); null when the host is off, the read failed, or a
   * change was just made and no fresh read has finished.
   */
  private JSONObject status;
  /**
   * Incremented by every refresh() and by onDestroy; a background result is applied only if the
   * token it captured still equals this value.
   */
  private int generation;
  /**
   * True while render() sets the switches from code, so their listeners return at once instead of
   * treating the change as a user action.
   */
  private boolean rendering;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    // 24 dp converted to pixels; at density 2.0 this gives 48 px of padding on each side.
    int pad=(int)(24*getResources().getDisplayMetrics().density);
    root.setPadding(pad,pad,pad,pad);
    ScrollView scroll=new ScrollView(this); scroll.addView(root); setContentView(scroll);
    TextView title=new TextView(this);
    title.setText("Go Edge · 本机离线主机");
    title.setTextSize(24); root.addView(title);
    TextView intro=new TextView(this);
    intro.setText(
        "Off by default. Enable only on the fixed register that owns this store’s offline data."
        +" Store sharing is a separate opt-in.\n"
        +"默认关闭；仅在固定主收银机启用。本店设备共享另行开启；当前仅支持 POS。\n\n"
        +"First setup: Cloud Admin → API Keys → Set up in-store box → download the complete"
        +" install file. Use a store without another active Edge host.\n"
        +"首次先在云端后台为门店开通主机，导入完整装机文件。已有 Linux 主机的门店须先规划"
        +"换机，不能复制其凭据。\n");
    root.addView(intro);
    toggle=new Switch(this);
    toggle.setText("Use this register as Go Edge host · 启用本机主机");
    root.addView(toggle);
    toggle.setOnCheckedChangeListener((b,checked)->{
      if(rendering) return;
      // render() first snaps the switch back to the stored state, so it only moves once a dialog's
      // positive button calls change() and re-renders; Cancel leaves it as it was.
      render(); if(checked) enable(); else disable();
    });
    shareToggle=new Switch(this);
    shareToggle.setText("Allow store devices · 允许本店设备连接");
    root.addView(shareToggle);
    shareToggle.setOnCheckedChangeListener((b,checked)->{
      // As with the host switch, the sharing switch is reset to the saved value until the dialog
      // is confirmed.
      if(rendering) return; render();
      new AlertDialog.Builder(this)
        .setTitle(checked?"Share local host · 共享本地主机"
            :"Stop sharing · 停止共享")
        .setMessage(checked
            ?"Other updated OpenPOS apps on this store network can discover this host,"
             +" confirm the store and sign in. Keep this fixed register powered on.\n"
             +"同一店内网络的新版 App 可发现此主机、确认门店并登录。请保持固定主机开机。"
            :"Other registers will lose this host connection. Coordinate their unfinished"
             +" operations first. This register and its data remain available.\n"
             +"其它收银机将与主机断开，请先协调未完成操作；本机收银与数据保留。")
        .setPositiveButton(checked?"Allow · 允许":"Stop sharing · 停止共享",(d,w)->{
          // On success the cached status is dropped, which hides confirm until refresh reports
          // again; on failure the error is shown and render() restores the switch.
          try { GoEdgeHost.setLANEnabled(this,checked); status=null; render(); refresh();
          } catch(Exception e){ message(e.getMessage()); render(); }
        }).setNegativeButton("Cancel",null).show();
    });
    Button importButton=new Button(this);
    importButton.setText("Import install file · 导入装机文件"); root.addView(importButton);
    importButton.setOnClickListener(v->{
      // Import is refused while business is not idle or the host is on; onActivityResult checks
      // again because either can change while the picker is open.
      if(!EdgeConnection.businessIdle() || GoEdgeHost.enabled(this)){
        message("Return to startup and turn the host off before importing."); return; }
      // Request code 7103 is the value onActivityResult matches to recognise this picker result.
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
          .addCategory(Intent.CATEGORY_OPENABLE),7103);
    });
    statusText=new TextView(this); statusText.setTextIsSelectable(true);
    root.addView(statusText);
    Button refreshButton=new Button(this); refreshButton.setText("Refresh status · 刷新状态");
    root.addView(refreshButton); refreshButton.setOnClickListener(v->refresh());
    confirm=new Button(this); confirm.setText("Confirm store and enter POS · 确认门店并进入");
    root.addView(confirm);
    confirm.setOnClickListener(v->{
      // Keep the status shown when the dialog opened; refresh may replace the field meanwhile.
      JSONObject shown=status;
      // Does nothing unless the snapshot says ready.
      if(shown==null || !shown.optBoolean("ready")) return;
      new AlertDialog.Builder(this).setTitle(shown.optString("restaurant_name"))
        .setMessage("Use this store on this offline register?\n确认本机离线收银使用这个门店？\n"
            +shown.optString("restaurant_id"))
        .setNegativeButton("Cancel",null).setPositiveButton("Confirm",(d,w)->{
          // Rechecks the host because it may have been turned off while the dialog was open.
          if(!GoEdgeHost.enabled(this)) return;
          // commit() writes synchronously and returns false on failure, so the screen only leaves
          // once the confirmed store id is stored.
          if(!getSharedPreferences("goedge_mode",MODE_PRIVATE).edit()
              .putString("confirmed_store",shown.optString("restaurant_id")).commit()){
            message("Cannot save store confirmation"); return; }
          // CLEAR_TOP reuses an existing StartupActivity in the task and finishes the activities
          // above it.
          Intent intent=new Intent(this,StartupActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("remote_assist_auto_enter",true); startActivity(intent); finish();
        }).show();
    });
    Button back=new Button(this); back.setText("Back · 返回");
    root.addView(back); back.setOnClickListener(v->finish());
    // First pass shows the stored switch states, then starts a status read.
    render(); refresh();
  }
  /**
   * Loads the imported config and compares its cloud_url with the environment derived from the
   * saved server URL; a mismatch or a config that cannot be loaded throws and is reported as
   * needing a valid install file. Only a match reaches the Enable dialog, which calls
   * change(true).
   */
  private void enable() {
    try {
      GoEdgeConfig config=GoEdgeHost.config(this);
      String saved=PreferenceManager.getDefaultSharedPreferences(this)
          .getString("server_url","https://router.pos-vendor.example/?");
      if(!config.json.optString("cloud_url").equals(GoEdgeConfig.cloudFor(saved)))
        throw new Exception("Application entry and host setup must use the same environment");
      new AlertDialog.Builder(this).setTitle("Enable local host · 启用本机主机")
        .setMessage("Environment: "+config.json.optString("cloud_url")
            +"\nThe first startup downloads this store’s data. Keep the register online until"
            +" ready.\n首次启动会下载门店数据，请保持联网；准备好后确认门店。")
        .setNegativeButton("Cancel",null).setPositiveButton("Enable",(d,w)->change(true)).show();
    } catch(Exception e){ message("Import a valid install file first.\n"+e.getMessage()); }
  }
  private void disable(){
    // Uses the unsynced and dead-letter counts from the last status; with no status the dialog
    // says sync state is unavailable but still allows stopping.
    String detail=status==null?"Sync state is unavailable.\n当前无法核对同步状态。"
        :"Unsynced records: "+status.optLong("unsynced")+" · Dead letters: "
        +status.optLong("dead");
    new AlertDialog.Builder(this).setTitle("Stop local host · 关闭本机主机")
      .setMessage(detail+"\nLocal data will be retained. Unsynced orders are not yet visible"
          +" in cloud; enable this host again to continue syncing.\n"
          +"本机数据会保留；未同步订单在云端不可见，重新开启后继续同步。")
      .setNegativeButton("Keep running",null).setPositiveButton("Stop",(d,w)->change(false)).show();
  }
  /**
   * Shared positive action of both host dialogs; true enables, false disables.
   */
  private void change(boolean value){
    try { GoEdgeHost.setEnabled(this,value); status=null; render(); refresh(); }
    catch(Exception e){ message(e.getMessage()); render(); }
  }
  /**
   * Host switch mirrors GoEdgeHost.enabled; the sharing switch mirrors the config's lanEnabled,
   * and is unchecked and disabled when loading the config throws.
   */
  private void render(){
    rendering=true; toggle.setChecked(GoEdgeHost.enabled(this));
    try {
      shareToggle.setChecked(GoEdgeHost.config(this).lanEnabled());
      shareToggle.setEnabled(true);
    } catch(Exception e){
      shareToggle.setChecked(false); shareToggle.setEnabled(false);
    }
    // The null check covers render() calls made before confirm exists; confirm shows only when the
    // host is on and the last status reports ready.
    rendering=false; if(confirm!=null)
      confirm.setVisibility(GoEdgeHost.enabled(this)&&status!=null&&status.optBoolean("ready")
          ?View.VISIBLE:View.GONE);
  }
  private void refresh(){
    // Captured token lets the worker's result be discarded if another refresh started meanwhile.
    final int token=++generation;
    // Host off is handled synchronously with no background read.
    if(!GoEdgeHost.enabled(this)){ status=null; statusText.setText("Off · 已关闭\nLocal data, if any, is retained."); render(); return; }
    statusText.setText("Checking local host… · 正在检查本机主机…");
    io.execute(()->{
      // This fallback text stays, and value stays null, if config() or status() throws, so confirm
      // remains hidden.
      JSONObject value=null; String text="Host is starting or unavailable. Keep online for first setup,"
          +" then refresh. Return to startup and tap Enter to retry starting.\n"
          +"主机正在启动或暂不可用；首次请保持联网后刷新。返回启动页点 Enter 可重试启动。";
      try {
        value=GoEdgeHost.status(GoEdgeHost.config(this));
        text=value.optString("message")
            +"\n"+value.optString("restaurant_name")+"\n"+value.optString("restaurant_id")
            +"\nUnsynced · 未同步: "+value.optLong("unsynced")
            +"\nDead letters · 同步异常: "+value.optLong("dead")
            +"\nStore sharing · 本店共享: "
            +(value.optBoolean("lan_available")?"Available · 可连接":"Not available · 尚不可连接")
            +"\n"+value.optString("lan_message");
      } catch(Exception e){}
      JSONObject finalValue=value; String finalText=text;
      // Drops the result if a newer refresh started or the activity is finishing or destroyed;
      // otherwise a late read could overwrite newer status.
      runOnUiThread(()->{ if(token!=generation || isFinishing() || isDestroyed()) return;
        status=finalValue; statusText.setText(finalText); render(); });
    });
  }
  @Override protected void onActivityResult(final int request,final int result,final Intent data){
    super.onActivityResult(request,result,data);
    // Only the picker's own request code with RESULT_OK and a document URI is handled.
    if(request!=7103 || result!=RESULT_OK || data==null || data.getData()==null) return;
    if(!EdgeConnection.businessIdle() || GoEdgeHost.enabled(this)){
      message("Close the active register before importing"); return; }
    // try-with-resources closes the stream whether import succeeds or throws.
    try (InputStream in=getContentResolver().openInputStream(data.getData())) {
      String saved=PreferenceManager.getDefaultSharedPreferences(this)
          .getString("server_url","https://router.pos-vendor.example/?");
      // The stream is handed to readBounded with 8192, and the result is imported against the
      // environment derived from the saved server URL.
      GoEdgeHost.importSetup(this,GoEdgeHost.readBounded(in,8192),GoEdgeConfig.cloudFor(saved));
      message("Install file saved privately. Enable the switch when ready.\n装机文件已保存，准备好后打开开关。");
      render();
    } catch(Exception e){ message(e.getMessage()); }
  }
  private void message(String text){ new AlertDialog.Builder(this)
      .setMessage(text).setPositiveButton("OK",null).show(); }
  /**
   * Bumping generation makes any pending UI callback ignore its result; shutdownNow interrupts the
   * worker.
   */
  @Override protected void onDestroy(){ generation++; io.shutdownNow(); super.onDestroy(); }
}
