/*
 * Printer stand-ins for the example and the tests: a LAN printer listening on a local port, and a
 * USB printer put into Robolectric's UsbManager, whose written bytes come back from
 * ShadowUsbDeviceConnection.
 */
package com.altemex.kiosk;

import android.app.PendingIntent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class PrinterStandIns {
	private PrinterStandIns() {
	}

	/** A USB device with one interface of the given class, with a bulk IN and a bulk OUT endpoint. */
	static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass, int maxPacketSize) {
		UsbInterface iface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
		iface.setEndpoints(new UsbEndpoint[] {
			new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0),
			new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "default", 0, 50);
		config.setInterfaces(new UsbInterface[] { iface });
		String name = String.format("/dev/bus/usb/001/%04x%04x", vendorId, productId);
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
			new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x ", b));
		return sb.toString().trim();
	}

	/** Robolectric's UsbManager, keeping the last permission request made. */
	@Implements(UsbManager.class)
	public static class UsbHost extends ShadowUsbManager {
		static PendingIntent lastPermissionRequest;

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			lastPermissionRequest = pi;
		}
	}

	/**
	 * Robolectric's UsbDeviceConnection, whose outgoing pipe is read after each bulk transfer, as
	 * it is closed when the interface is released.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class UsbLink extends ShadowUsbDeviceConnection {
		/** The bytes written to every USB connection since the last reset. */
		static final ByteArrayOutputStream received = new ByteArrayOutputStream();

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			int sent = super.bulkTransfer(endpoint, buffer, length, timeout);
			try {
				InputStream in = getOutgoingDataStream();
				received.write(in.readNBytes(in.available()));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return sent;
		}
	}

	/** A LAN printer: accepts connections on a port of every local address, one at a time. */
	static final class LanPrinter {
		private final ServerSocket server = new ServerSocket();
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private final Thread thread = new Thread(this::serve);
		private volatile boolean stopping;

		LanPrinter(int port) throws IOException {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
			server.setSoTimeout(200);
			thread.start();
		}

		private void serve() {
			while (true) {
				try (Socket socket = server.accept()) {
					byte[] bytes = socket.getInputStream().readAllBytes();
					synchronized (received) {
						received.write(bytes);
					}
				} catch (SocketTimeoutException e) {
					if (stopping) return;
				} catch (IOException e) {
					return;
				}
			}
		}

		/** Reads the connections already made, closes the port and gives back all bytes received. */
		byte[] stop() throws Exception {
			stopping = true;
			thread.join();
			server.close();
			synchronized (received) {
				return received.toByteArray();
			}
		}
	}
}
