/*
 * Keeps a local host program running as a child process under a foreground service, and mirrors
 * the device's network state into two JSON files in the host directory for that program to read.
 * The first start registers network callbacks and hands runHost to a single worker thread; later
 * starts only rewrite the files. runHost copies the child's output into host.log until it exits,
 * then stops the service. writeDNS, runHost and onDestroy synchronize on the service instance, so
 * the stopping flag and the process field change together.
 */
package com.pelrovio.admin_rest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoEdgeService extends Service {
	private static final String CHANNEL = "goedge_host";
	/**
	 * With one thread, a second runHost can never run alongside the first.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile Process process;
	/**
	 * Set only in onDestroy; once true, writeDNS writes nothing and runHost will not launch a
	 * process.
	 */
	private volatile boolean stopping;
	/**
	 * Never reset, so repeated start commands on this instance refresh the network files instead
	 * of launching a second host.
	 */
	private boolean starting;
	private ConnectivityManager connectivity;
	private ConnectivityManager.NetworkCallback networkCallback;
	private ConnectivityManager.NetworkCallback lanCallback;
	private WifiManager.MulticastLock multicast;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A disabled host stops the service, and START_NOT_STICKY keeps the system from restarting
		// it.
		if (!GoEdgeHost.enabled(this)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
									new android.app.NotificationChannel(CHANNEL, "Local Go Edge host", NotificationManager.IMPORTANCE_LOW));
		}
		PendingIntent open = PendingIntent.getActivity(this, 7102,
		                                               new Intent(this, StartupActivity.class),
		                                               PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL)
				: new Notification.Builder(this);
		Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("OpenPOS local host")
				.setContentText("This register is serving its local POS. Tap for status.")
				.setContentIntent(open)
				.setOngoing(true)
				.build();
		// Runs on every start command, including the refresh path, so the service is always in the
		// foreground before it returns.
		startForeground(7102, notification);
		if (!starting) {
			starting = true;
			GoEdgeHost.serviceStarted(this);
			watchNetwork();
			worker.execute(this::runHost);
		} else {
			// A repeated start command only refreshes dns.json and lan.json.
			writeDNS();
		}
		return START_STICKY;
	}

	private void watchNetwork() {
		connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				writeDNS();
			}
			@Override
			public void onLost(Network network) {
				writeDNS();
			}
			@Override
			public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
				writeDNS();
			}
		};
		// From API 24 the callback follows the default network; older versions watch any network
		// with internet capability instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			connectivity.registerDefaultNetworkCallback(networkCallback);
		} else {
			connectivity.registerNetworkCallback(new android.net.NetworkRequest.Builder()
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.build(), networkCallback);
		}
		lanCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				writeDNS();
			}
			@Override
			public void onLost(Network network) {
				writeDNS();
			}
			@Override
			public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
				writeDNS();
			}
		};
		// A second callback for Wi-Fi or Ethernet networks, so lan.json is rewritten when a LAN
		// changes even if it is not the default network.
		connectivity.registerNetworkCallback(new android.net.NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
				.build(), lanCallback);
		// Writes both files once at startup, before any callback fires.
		writeDNS();
	}

	/**
	 * Synchronized because network callbacks and onStartCommand can call this from different
	 * threads.
	 */
	private synchronized void writeDNS() {
		if (stopping) return;
		try {
			Network network = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				network = connectivity.getActiveNetwork();
			}
			// The connected-network scan runs only below API 23; from 23 on, a null active network
			// means dns.json is written as an empty array.
			if (network == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				for (Network candidate : connectivity.getAllNetworks()) {
					NetworkInfo info = connectivity.getNetworkInfo(candidate);
					if (info != null && info.isConnected()) {
						network = candidate;
						break;
					}
				}
			}
			LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
			JSONArray servers = new JSONArray();
			if (properties != null) {
				for (InetAddress server : properties.getDnsServers()) {
					servers.put(server.getHostAddress());
				}
			}
			// AtomicFile commits on finishWrite and rolls back on failWrite, so a reader sees
			// either the old list or the whole new one.
			AtomicFile destination = new AtomicFile(new File(GoEdgeHost.directory(this), "dns.json"));
			java.io.FileOutputStream output = destination.startWrite();
			try {
				output.write(servers.toString().getBytes(StandardCharsets.UTF_8));
				destination.finishWrite(output);
			} catch (Exception writeFailure) {
				destination.failWrite(output);
				throw writeFailure;
			}
		} catch (Exception ignored) {
			Log.w("GoEdge", "Network DNS update unavailable");
		}
		// Runs after the try block, so lan.json is still refreshed when the DNS write fails.
		writeLAN();
	}

	private void writeLAN() {
		boolean enabled;
		try {
			// A config that cannot be read counts as LAN off: the multicast lock is released and
			// an empty list is written.
			enabled = GoEdgeHost.config(this).lanEnabled();
		} catch (Exception ignored) {
			enabled = false;
		}
		try {
			if (enabled && multicast == null) {
				WifiManager wifi = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					multicast = wifi.createMulticastLock("openpos-host");
					// Not reference-counted, so the single release below frees it however many
					// times it was acquired.
					multicast.setReferenceCounted(false);
					multicast.acquire();
				}
			} else if (!enabled && multicast != null) {
				if (multicast.isHeld()) multicast.release();
				multicast = null;
			}
			JSONArray interfaces = new JSONArray();
			if (enabled) {
				for (Network network : connectivity.getAllNetworks()) {
					NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
					LinkProperties properties = connectivity.getLinkProperties(network);
					// Skips VPNs and any network whose transport is neither Wi-Fi nor Ethernet.
					if (capabilities == null || properties == null ||
					    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
					    (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
					     !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
						continue;
					NetworkInfo info = connectivity.getNetworkInfo(network);
					if (info == null || !info.isConnected())
						continue;
					String name = properties.getInterfaceName();
					if (name == null || name.isEmpty())
						continue;
					// Stays 0 when the interface cannot be looked up by name.
					int index = 0;
					try {
						NetworkInterface entry = NetworkInterface.getByName(name);
						if (entry != null)
							index = entry.getIndex();
					} catch (Exception ignored) {
					}
					for (LinkAddress link : properties.getLinkAddresses()) {
						InetAddress address = link.getAddress();
						// The cap of two applies across all networks: if a Wi-Fi network supplies
						// two addresses that EdgeHost.lanAddress accepts, an Ethernet network
						// checked later adds none.
						if (interfaces.length() < 2 && EdgeHost.lanAddress(address))
							interfaces.put(new JSONObject()
									.put("interface", name)
									.put("address", address.getHostAddress())
									.put("index", index));
					}
				}
			}
			AtomicFile destination = new AtomicFile(new File(GoEdgeHost.directory(this), "lan.json"));
			FileOutputStream output = destination.startWrite();
			try {
				// Permissions are set to owner read and write before any data is written.
				Os.fchmod(output.getFD(), 0600);
				output.write(interfaces.toString().getBytes(StandardCharsets.UTF_8));
				destination.finishWrite(output);
			} catch (Exception writeFailure) {
				destination.failWrite(output);
				throw writeFailure;
			}
		} catch (Exception ignored) {
			Log.w("GoEdge", "Local network mirror unavailable");
		}
	}

	private void runHost() {
		try {
			if (!GoEdgeHost.config(this).enabled() || stopping)
				return;
			File directory = GoEdgeHost.directory(this), log = new File(directory, "host.log");
			// A log over 2 MiB from an earlier run is renamed to host.previous.log before the new
			// process starts.
			if (log.exists() && log.length() > 2097152L)
				log.renameTo(new File(directory, "host.previous.log"));
			ProcessBuilder builder = new ProcessBuilder(GoEdgeHost.binary(this).getAbsolutePath(),
					"--config", GoEdgeHost.configFile(this).getAbsolutePath(),
					"--apk", getApplicationInfo().sourceDir);
			builder.directory(directory).redirectErrorStream(true);
			// Clearing the inherited environment leaves the child only TMPDIR and GOMEMLIMIT.
			builder.environment().clear();
			builder.environment().put("TMPDIR", getCacheDir().getAbsolutePath());
			builder.environment().put("GOMEMLIMIT", "384MiB");
			// Checking stopping under the same lock as onDestroy means a process started after
			// onDestroy ran is never left behind.
			synchronized (this) {
				if (stopping)
					return;
				process = builder.start();
			}
			try (InputStream output = process.getInputStream()) {
				byte[] buffer = new byte[4096];
				long size = 0;
				FileOutputStream append = new FileOutputStream(log, true);
				try {
					for (int count; (count = output.read(buffer)) != -1; ) {
						// Start the log over once this run has written past the limit.
						if (size > 2097152L) {
							// Reopening without append truncates the file. With 4096-byte reads,
							// size first exceeds 2097152 after 513 full reads, so the 514th read
							// starts the file over.
							append.close();
							append = new FileOutputStream(log);
							size = 0;
						}
						append.write(buffer, 0, count);
						size += count;
					}
				} finally {
					append.close();
				}
			}
			// Reached once the output stream hits end of file, which normally means the child has
			// closed it or exited.
			process.waitFor();
		} catch (Exception stopped) {
			Log.e("GoEdge", "Local host stopped: " + stopped.getClass().getSimpleName());
		} finally {
			// On any exit, normal or failed, the process is destroyed, the field is cleared, and
			// stopSelf is posted to the main thread.
			GoEdgeHost.invalidate(this);
			synchronized (this) {
				if (process != null)
					process.destroy();
				process = null;
			}
			new Handler(Looper.getMainLooper()).post(this::stopSelf);
		}
	}

	@Override
	public void onDestroy() {
		synchronized (this) {
			stopping = true;
			if (process != null) {
				try {
					// Closing the child's standard input tells it to shut down; it then has 30
					// seconds before it is killed.
					process.getOutputStream().close();
				} catch (IOException ignored) {
				}
				Process running = process;
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					// From API 26 a child that is still alive is killed forcibly; otherwise a
					// plain destroy is sent.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && running.isAlive()) {
						running.destroyForcibly();
					} else {
						running.destroy();
					}
				}, 30_000);
			}
		}
		if (connectivity != null && networkCallback != null)
			connectivity.unregisterNetworkCallback(networkCallback);
		if (connectivity != null && lanCallback != null)
			connectivity.unregisterNetworkCallback(lanCallback);
		if (multicast != null) {
			if (multicast.isHeld())
				multicast.release();
			multicast = null;
		}
		// shutdown does not interrupt runHost, which ends when the child process ends.
		worker.shutdown();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public android.os.IBinder onBind(Intent intent) {
		// The service cannot be bound; it is only started.
		return null;
	}
}
