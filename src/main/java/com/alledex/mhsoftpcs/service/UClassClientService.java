/*
 * Runs the RS link as a foreground service. onStartCommand opens one RsConnection from the intent
 * extras, and its packets reach handlePacket on the main looper through handler. A login packet is
 * answered with the stored identity, and a touch packet moves the overlay indicator and restarts
 * its frame animation. The disconnect listener calls stopSelf, and onDestroy then closes the link
 * and hides the overlay. The static running flag spans onCreate to onDestroy so other components
 * can ask whether the service exists.
 */
package com.alledex.mhsoftpcs.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.alledex.mhsoftpcs.R;
import com.alledex.mhsoftpcs.connection.PacketReader;
import com.alledex.mhsoftpcs.connection.RsConnection;
import com.alledex.mhsoftpcs.util.NetUtil;

/**
 * Foreground service that links to the classroom's remote server (RS) with the address and
 * identity MainActivity puts in its extras. It answers the RS's "login" with that identity and
 * shows "touch,X,Y" on the overlay. It stops itself when the link ends.
 */
public class UClassClientService extends Service {

	private static final String TAG = UClassClientService.class.getSimpleName();
	private static final String HEADER = "[RS00001]";
	private static final String CHANNEL_ID = "uclass";
	private static final int NOTIFICATION_ID = 1;
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final long FRAME_DELAY_MS = 100L;

	/**
	 * Read through isRunning without a service reference; volatile so a write made in the
	 * lifecycle callbacks is seen from other threads.
	 */
	private static volatile boolean running = false;

	private Handler handler = null;
	private RsConnection connection = null;
	private Bundle extras = null;
	private WindowManager windowManager = null;
	private TouchIndicator touchIndicator = null;

	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Bound to the main looper, so packet handling, the overlay and frameTask all run on one
		// thread and share touchIndicator without locking.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == RsConnection.MSG_PACKET) {
					handlePacket((PacketReader.Packet) msg.obj);
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start, before the extras check, so even a start without extras is
		// promoted to foreground.
		startForeground(NOTIFICATION_ID, buildNotification());
		// connection == null keeps a repeated start from opening a second link; only the first
		// start's extras are kept.
		if (connection == null && intent != null && intent.getExtras() != null) {
			extras = intent.getExtras();
			connection = new RsConnection(handler, extras.getString("LastRsIpAddress"), RsConnection.MODE_ADDRESS,
					extras.getString("LastRsPort"), CONNECT_TIMEOUT_MS, disconnectListener);
			connection.start();
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// frameTask is removed first, so a pending frame cannot run against the indicator that is
		// hidden below.
		handler.removeCallbacks(frameTask);
		if (connection != null) {
			connection.close();
			connection = null;
		}
		if (touchIndicator != null) {
			touchIndicator.hide(windowManager);
			touchIndicator = null;
		}
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * An error packet means the RS closed the link or sent a broken frame, so the link is closed.
	 */
	private void handlePacket(PacketReader.Packet packet) {
		if (packet.status == PacketReader.STATUS_ERROR) {
			connection.close();
			return;
		}
		String body = packet.body;
		String command = NetUtil.readUntilChar(body, 0, ',');
		if (command.equals("login")) {
			// The answer has the form "login,TeacherId,StudentNumber,StudentName,Booting". With
			// extras t7, 12, Kim and false, RsConnectionTest's "login,a,b" pattern gives
			// "login,t7,12,Kim,false", which is sent after HEADER.
			connection.setCommandBuffer("login,");
			connection.appendCommand(extras.getString("TeacherId"));
			connection.appendCommand(extras.getString("StudentNumber"));
			connection.appendCommand(extras.getString("StudentName"));
			connection.appendCommand(extras.getString("Booting"));
			String answer = connection.takeCommandList();
			connection.enqueueCommand(HEADER + answer);
			Log.i(TAG, "login answered: " + answer);
		} else if (command.equals("touch")) {
			// Walks the fields by comma. For "touch,120,300", pos first lands after "touch," so x
			// reads 120, then after "120," so y reads 300.
			int pos = NetUtil.indexAfterChar(body, 0, ',');
			int x = Integer.parseInt(NetUtil.readUntilChar(body, pos, ','));
			pos = NetUtil.indexAfterChar(body, pos, ',');
			int y = Integer.parseInt(NetUtil.readUntilChar(body, pos, ','));
			showTouch(x, y);
		}
	}

	private void showTouch(int x, int y) {
		// The indicator is created and shown on the first touch only, sized to the display's real
		// size, which includes system bars. Later touches just move it.
		if (touchIndicator == null) {
			Point displaySize = new Point();
			windowManager.getDefaultDisplay().getRealSize(displaySize);
			touchIndicator = new TouchIndicator();
			touchIndicator.show(this, windowManager, displaySize);
		}
		touchIndicator.showAt(windowManager, new Point(x, y));
		// Removing before posting restarts the animation from this touch and keeps at most one
		// frame pending, however fast touches arrive.
		handler.removeCallbacks(frameTask);
		handler.postDelayed(frameTask, FRAME_DELAY_MS);
		Log.i(TAG, "touch shown at " + x + "," + y);
	}

	private final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every FRAME_DELAY_MS while advanceFrame returns true, so the
			// animation stops when advanceFrame reports false or the indicator is gone.
			if (touchIndicator != null && touchIndicator.advanceFrame(windowManager)) {
				handler.postDelayed(this, FRAME_DELAY_MS);
			}
		}
	};

	private final RsConnection.DisconnectListener disconnectListener = new RsConnection.DisconnectListener() {
		@Override
		public void onDisconnect(boolean closedByTimeout) {
			Log.i(TAG, "link ended" + (closedByTimeout ? " by idle timeout" : ""));
			// stopSelf leads to onDestroy, which closes the connection once more and removes the
			// overlay.
			stopSelf();
		}
	};

	@SuppressWarnings("deprecation")
	private Notification buildNotification() {
		Notification.Builder builder;
		// From O on, a foreground notification needs a channel. Creating the same channel id on
		// later starts does not add a second one, and IMPORTANCE_LOW keeps it silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.drawable.touch_point0).setContentTitle(getString(R.string.app_name)).build();
	}
}
