/*
 * Keeps at most one RFCOMM link at a time. connect() closes any earlier link and opens the new
 * socket on its own thread. connected() then takes the socket's streams under the object lock and
 * starts a daemon reader. write() sends only while the state is STATE_CONNECTED. mConnectThread
 * and mSocket work as tokens: close() clears them and a newer attempt replaces them, and a connect
 * thread or reader holding an old token is ignored. Any failure posts a toast message, then the
 * state drops to STATE_NONE and back to STATE_LISTEN.
 */
package com.fenvomex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvomex.Activity.HammerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connects to a vehicle's Bluetooth serial module over RFCOMM and writes frames to it. Every change
 * of state goes to the handler as MESSAGE_STATE_CHANGE with the state in arg1.
 */
public class BluetoothRfcommClient {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket;
	private OutputStream mOut;
	private Thread mConnectThread;

	public BluetoothRfcommClient(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Posts a message on every call, even when the state is unchanged, so the handler sees every
	 * step.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(HammerActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Drops any connection; the client is then ready to connect. */
	public synchronized void start() {
		close();
		setState(STATE_LISTEN);
	}

	/** Closes everything. */
	public synchronized void stop() {
		close();
		setState(STATE_NONE);
	}

	/** Opens, off the main thread, a serial port socket to the device. */
	public synchronized void connect(final BluetoothDevice device) {
		close();
		setState(STATE_CONNECTING);
		mConnectThread = new Thread() {
			@Override
			public void run() {
				BluetoothSocket socket;
				try {
					// Runs without the lock because the blocking connect may take a long time; a
					// stop() or connect() meanwhile only clears or replaces mConnectThread.
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					socket.connect();
				} catch (IOException e) {
					connectFailed(this);
					return;
				}
				connected(this, socket, device.getName());
			}
		};
		mConnectThread.start();
	}

	private synchronized void connectFailed(Thread connectThread) {
		if (connectThread == mConnectThread)
			fail("Unable to connect device");
	}

	private void connected(Thread connectThread, final BluetoothSocket socket, String name) {
		final InputStream in;
		synchronized (this) {
			// A connect(), start() or stop() issued after this attempt began has replaced or
			// cleared mConnectThread, so this late socket is closed and dropped.
			if (connectThread != mConnectThread) {
				closeQuietly(socket);
				return;
			}
			mConnectThread = null;
			try {
				in = socket.getInputStream();
				mOut = socket.getOutputStream();
			} catch (IOException e) {
				closeQuietly(socket);
				fail("Unable to connect device");
				return;
			}
			mSocket = socket;
			// Sent before the state change so that the handler, which takes messages in order,
			// already has the name when it handles STATE_CONNECTED.
			send(HammerActivity.MESSAGE_DEVICE_NAME, HammerActivity.DEVICE_NAME, name);
			setState(STATE_CONNECTED);
		}
		Thread reader = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[64];
				try {
					// Incoming bytes are read and thrown away; the loop exists so that end of
					// stream (-1) or an IOException reveals a dropped link.
					while (in.read(buffer) >= 0) {
					}
				} catch (IOException e) {
				}
				lost(socket);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized void lost(BluetoothSocket socket) {
		// A reader whose socket was already closed or replaced by a newer connection does nothing.
		if (socket == mSocket)
			fail("Device connection was lost");
	}

	private synchronized void fail(String text) {
		send(HammerActivity.MESSAGE_TOAST, HammerActivity.TOAST, text);
		close();
		// The handler receives STATE_NONE and then STATE_LISTEN, in that order.
		setState(STATE_NONE);
		setState(STATE_LISTEN);
	}

	/** Writes a frame while connected. */
	public void write(byte[] out) {
		OutputStream stream;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			// The stream is taken under the lock but written outside it, so a slow write does not
			// hold up state changes; a failed write is dropped, and a broken link is reported
			// through the reader instead.
			stream = mOut;
		}
		try {
			stream.write(out);
		} catch (IOException e) {
		}
	}

	private void send(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Called only from synchronized methods; clearing mConnectThread also voids any attempt still
	 * running.
	 */
	private void close() {
		if (mSocket != null)
			closeQuietly(mSocket);
		mSocket = null;
		mOut = null;
		mConnectThread = null;
	}

	private static void closeQuietly(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
