/*
 * Runs a time-limited scan for local edge hosts and lets the user pick a host, the cloud, or
 * cancel through dialogs. Each host reported by discovery and accepted by `candidates` is checked
 * on a background thread with `EdgeTunnel.identity`. The result is posted back to the main thread,
 * where `status` gets the new count. The scan ends after 6.5 s or when discovery fails;
 * `finishScan` then stops everything and shows the list if `choose` was already called. `close`
 * clears `choice`, so at most one callback of a `Choice` runs.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class EdgeHostPicker {
    interface Status { void changed(int count, boolean scanning); }
    interface Choice {
        void connect(EdgeHost host);
        void cloud();
        void cancelled();
    }

    private final Activity activity; final String url; private final Status status;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final EdgeCandidates candidates; private final EdgeDiscovery discovery;
    /**
     * Daemon threads, so pending checks do not keep the process alive.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2,
            runnable -> { Thread t=new Thread(runnable, "edge-first-use"); t.setDaemon(true); return t; });
    private final Runnable timeout = this::finishScan;
    private AlertDialog dialog; private boolean closed, finished; private Choice choice;

    EdgeHostPicker(Activity activity, String url, Status status) {
        this.activity=activity; this.url=url; this.status=status;
        candidates=new EdgeCandidates(EdgeHost.domainFor(url));
        discovery=new EdgeDiscovery(activity.getApplicationContext(), new EdgeDiscovery.Listener() {
            public void found(String id, String name, String key, EdgeTunnel.Endpoint endpoint) {
                if (closed || finished || !candidates.offer(id, name, key)) return;
                io.execute(() -> {
                    // Any check failure is passed on as null.
                    EdgeHost verified; try { verified=EdgeTunnel.identity(endpoint, id); }
                    catch (Exception error) { verified=null; }
                    final EdgeHost result=verified;
                    // The scan may have ended or been closed while the check ran, so the flags are
                    // checked again here.
                    main.post(() -> { if (!closed && !finished && candidates.verified(id, result))
                        status.changed(candidates.hosts().size(), true); });
                });
            }
            public void failed() { finishScan(); }
        });
        // The scan ends after 6500 ms at most.
        status.changed(0, true); main.postDelayed(timeout, 6500); discovery.start();
    }

    void choose(Choice callback) {
        // Only the first callback is kept. `close` sets `closed`, so `choose` cannot be used again
        // afterwards.
        if (closed || choice != null) return;
        choice=callback;
        // Before the scan ends, a waiting dialog is shown; `finishScan` later replaces it through
        // `showChoices`.
        if (finished) showChoices(); else dialog=new AlertDialog.Builder(activity)
                .setTitle("Local host · 本地主机").setMessage("Finding available hosts…\n正在查找可用主机…")
                .setNeutralButton("Use cloud · 使用云端", (d,w) -> chooseCloud())
                .setNegativeButton("Cancel · 取消", (d,w) -> cancelChoice())
                .setOnCancelListener(d -> cancelChoice()).show();
    }

    private void finishScan() {
        if (closed || finished) return;
        // `finished` is set first, so later verification results are dropped. `shutdownNow`
        // interrupts checks that are still running.
        finished=true; candidates.close(); discovery.stop(); io.shutdownNow();
        status.changed(candidates.hosts().size(), false);
        if (choice != null) showChoices();
    }

    private void showChoices() {
        dismiss();
        // If the activity is going away, the picker closes without calling the choice.
        if (closed || activity.isFinishing() || activity.isDestroyed()) { close(); return; }
        ArrayList<EdgeHost> hosts=candidates.hosts();
        // With no hosts found, the picker falls straight through to the cloud callback.
        if (hosts.isEmpty()) { chooseCloud(); return; }
        String[] labels=new String[hosts.size()];
        for (int i=0; i<hosts.size(); i++) { EdgeHost host=hosts.get(i);
            // Example label: "Till\n<domain> · Host 0123abcd". The 64-character key makes
            // substring(0,8) always valid.
            labels[i]=host.name+"\n"+host.domain+" · Host "+host.key.substring(0,8); }
        dialog=new AlertDialog.Builder(activity).setTitle("Hosts found · 发现本地主机")
                .setItems(labels, (d,w) -> confirm(hosts.get(w)))
                .setNeutralButton("Use cloud · 使用云端", (d,w) -> chooseCloud())
                .setNegativeButton("Cancel · 取消", (d,w) -> cancelChoice())
                .setOnCancelListener(d -> cancelChoice()).show();
    }

    private void confirm(EdgeHost host) {
        dismiss();
        dialog=new AlertDialog.Builder(activity)
                .setTitle("Connect to this host? · 连接此主机？")
                .setMessage(host.name+"\n"+host.domain+"\nStore · 门店: "+host.store
                        +"\nHost · 主机: "+host.key.substring(0,8)
                        +(host.http()?"\nLocal POS · 本地收银 POS（主机 "
                        +("android".equals(host.kind)?"Android":"Linux")+"）":"")
                        +"\n\nDetected · 已发现\nRemember this host and reconnect automatically.\n记住此主机，以后自动连接。")
                .setPositiveButton("Connect · 连接", (d,w) -> { EdgeHost selected=host;
                    // `choice` is saved before `close` because `close` clears it.
                    Choice selectedChoice=choice; close(); if (selectedChoice!=null) selectedChoice.connect(selected); })
                .setNegativeButton("Back · 返回", (d,w) -> showChoices())
                .setOnCancelListener(d -> cancelChoice()).show();
    }
    private void chooseCloud() { Choice selected=choice; close(); if (selected!=null) selected.cloud(); }
    private void cancelChoice() { Choice selected=choice; close(); if (selected!=null) selected.cancelled(); }
    private void dismiss() { if (dialog!=null) { dialog.dismiss(); dialog=null; } }
    void close() {
        // Running it twice does nothing. Removing the timeout stops a pending `finishScan` from
        // running later.
        if (closed) return; closed=true; choice=null; candidates.close(); main.removeCallbacks(timeout);
        discovery.stop(); io.shutdownNow(); dismiss();
    }
}
