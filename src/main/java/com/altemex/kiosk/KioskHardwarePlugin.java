/*
 * Exposes receipt-printer access to the Capacitor web layer on Android, over USB or raw TCP on
 * port 9100. Detection lists attached USB devices that look like printers, and network discovery
 * merges mDNS results with a subnet port scan. Every print path goes through resolveInterface,
 * which turns a path string into either a USB vendor/product pair or a LAN host and port, then
 * through writeTcp or writeUsb. The USB broadcast receiver registered in load pushes a fresh
 * printer list to JS listeners whenever a device is attached or detached, or a permission request
 * completes.
 */
package com.altemex.kiosk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "KioskHardware")
public class KioskHardwarePlugin extends Plugin {
	/**
	 * Action of the broadcast sent by the permission PendingIntent built in writeUsb; the receiver
	 * in load listens for it, so granting or denying permission refreshes the JS printer list.
	 */
	private static final String ACTION_USB_PERMISSION = "com.altemex.kiosk.USB_PERMISSION";
	private static final long MDNS_DISCOVERY_TIMEOUT_MS = 2500L;
	private static final int PRINTER_PORT = 9100;

	/**
	 * Vendor ids listed here count as printers in detectUsbPrinters even without a printer-class
	 * interface, and supply the display name.
	 */
	private static final HashMap<Integer, String> KNOWN_VENDORS = new HashMap<Integer, String>() {{
		put(0x04b8, "Epson");
		put(0x0519, "Star Micronics");
		put(0x1504, "Bixolon");
		put(0x1CB0, "Citizen");
		put(0x0DD4, "Custom");
		put(0x0FE6, "ICS (Longfly)");
		put(0x0416, "Winbond (POS)");
	}};

	/**
	 * Each type gets its own discovery listener, and the latch in discoverMdns is sized from this
	 * array's length.
	 */
	private static final String[] MDNS_SERVICE_TYPES = {
		"_ipp._tcp.",
		"_pdl-datastream._tcp.",
		"_printer._tcp."
	};

	private BroadcastReceiver usbReceiver;

	@Override
	public void load() {
		// Every matching action rescans all USB devices instead of inspecting the intent's device,
		// so listeners always get the complete current list.
		usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
					|| UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
					|| ACTION_USB_PERMISSION.equals(action)
				) {
					JSObject data = new JSObject();
					data.put("printers", detectUsbPrinters());
					notifyListeners("usbChanged", data);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		// From Android 13 a dynamically registered receiver must declare whether it is exported,
		// and this one is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(usbReceiver, filter);
		}
	}

	@Override
	protected void handleOnDestroy() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// it is swallowed here; clearing the field stops a second destroy from trying again.
		if (usbReceiver != null) {
			try {
				getContext().unregisterReceiver(usbReceiver);
			} catch (IllegalArgumentException e) {
			}
			usbReceiver = null;
		}
		super.handleOnDestroy();
	}

	@PluginMethod
	public void detect(PluginCall call) {
		JSObject result = new JSObject();
		result.put("printers", detectUsbPrinters());
		call.resolve(result);
	}

	private JSArray detectUsbPrinters() {
		JSArray printers = new JSArray();
		UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

		for (UsbDevice device : deviceList.values()) {
			boolean isPrinter = false;
			if (KNOWN_VENDORS.containsKey(device.getVendorId())) {
				isPrinter = true;
			}
			// The loop stops as soon as isPrinter is set, so known vendors skip the interface
			// scan.
			for (int i = 0; i < device.getInterfaceCount() && !isPrinter; i++) {
				UsbInterface iface = device.getInterface(i);
				if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
					isPrinter = true;
				}
			}
			if (!isPrinter) continue;

			String path = String.format(Locale.US, "usb://0x%04x/0x%04x", device.getVendorId(), device.getProductId());
			String vendorName = KNOWN_VENDORS.get(device.getVendorId());
			JSObject p = new JSObject();
			p.put("path", path);
			p.put("name", (vendorName != null ? vendorName : "Imprimante USB") + " (USB)");
			p.put("vendorId", device.getVendorId());
			p.put("productId", device.getProductId());
			p.put("isKnownPrinterVendor", vendorName != null);
			printers.put(p);
		}
		return printers;
	}

	@PluginMethod
	public void detectNetwork(PluginCall call) {
		// The work runs off the plugin call thread because it can block for several seconds: up to
		// 2.5 s of mDNS listening, up to 2 s waiting for the stops, and then the port-scan wait.
		// shutdown lets the thread end once the single task finishes.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			// Results are keyed by host address, so a host found by both methods appears once;
			// port-scan entries are put last and replace the mDNS entry, dropping its service
			// name.
			HashMap<String, JSObject> map = new HashMap<>();

			for (JSObject printer : discoverMdns()) {
				map.put(printer.getString("host"), printer);
			}

			for (JSObject printer : scanPortForPrinters()) {
				map.put(printer.getString("host"), printer);
			}

			JSArray printers = new JSArray();
			for (JSObject printer : map.values()) {
				printers.put(printer);
			}

			JSObject result = new JSObject();
			result.put("printers", printers);
			call.resolve(result);
		});
		executor.shutdown();
	}

	/**
	 * Tries a TCP connect to port 9100 on hosts .1 to .254 of every local /24 prefix, with 32
	 * threads and a 300 ms timeout each; any host that accepts is listed. Connection failures are
	 * ignored, and the shared list is guarded by lock because tasks add to it concurrently.
	 */
	private List<JSObject> scanPortForPrinters() {
		final List<JSObject> printers = new ArrayList<>();
		List<String> prefixes = getLocalIpPrefixes();
		if (prefixes.isEmpty()) return printers;

		final int scanTimeoutMs = 300;
		ExecutorService executor = Executors.newFixedThreadPool(32);
		final Object lock = new Object();

		for (String prefix : prefixes) {
			for (int i = 1; i <= 254; i++) {
				final String ip = prefix + i;
				executor.execute(() -> {
					try (Socket socket = new Socket()) {
						socket.connect(new InetSocketAddress(ip, PRINTER_PORT), scanTimeoutMs);
						JSObject p = new JSObject();
						p.put("path", "tcp://" + ip + ":" + PRINTER_PORT);
						p.put("host", ip);
						p.put("port", PRINTER_PORT);
						p.put("source", "port-scan");
						synchronized (lock) {
							printers.add(p);
						}
					} catch (Exception ignored) {
					}
				});
			}
		}

		executor.shutdown();
		try {
			// Worst-case scan time across all prefixes plus a margin, at least 8 seconds
			long totalWaitMs = (long) prefixes.size() * 254 * scanTimeoutMs / 32 + 4000;
			executor.awaitTermination(Math.max(8, totalWaitMs / 1000), TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		return printers;
	}

	/**
	 * Starts one DNS-SD discovery per type in MDNS_SERVICE_TYPES, resolves each found service, and
	 * keeps only hosts that pass isAllowedLanHost. It listens for a fixed
	 * MDNS_DISCOVERY_TIMEOUT_MS, then stops every listener and waits up to 2 s for the stop
	 * callbacks.
	 */
	private List<JSObject> discoverMdns() {
		final List<JSObject> found = new ArrayList<>();
		NsdManager nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
		if (nsdManager == null) return found;

		final Object lock = new Object();
		final List<NsdManager.DiscoveryListener> discoveryListeners = new ArrayList<>();
		// One count per service type, released on a start failure, a stop, a stop failure or an
		// exception from discoverServices, so the final await usually ends early instead of taking
		// the full 2 s.
		final CountDownLatch latch = new CountDownLatch(MDNS_SERVICE_TYPES.length);

		for (String type : MDNS_SERVICE_TYPES) {
			NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
				@Override
				public void onStartDiscoveryFailed(String serviceType, int errorCode) {
					latch.countDown();
				}

				@Override
				public void onStopDiscoveryFailed(String serviceType, int errorCode) {
					latch.countDown();
				}

				@Override
				public void onDiscoveryStarted(String serviceType) {
				}

				@Override
				public void onDiscoveryStopped(String serviceType) {
					latch.countDown();
				}

				@Override
				public void onServiceFound(NsdServiceInfo serviceInfo) {
					// Resolution is asynchronous, so a service resolved after the stop phase is
					// not in the returned list.
					nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
						@Override
						public void onResolveFailed(NsdServiceInfo info, int errorCode) {
						}

						@Override
						public void onServiceResolved(NsdServiceInfo info) {
							InetAddress addr = info.getHost();
							if (addr == null) return;
							String host = addr.getHostAddress();
							if (host == null || !isAllowedLanHost(host)) return;

							JSObject p = new JSObject();
							// The service's own advertised port is not used; every entry points at
							// PRINTER_PORT.
							p.put("path", "tcp://" + host + ":" + PRINTER_PORT);
							p.put("host", host);
							p.put("port", PRINTER_PORT);
							p.put("name", info.getServiceName());
							p.put("source", "mdns");
							synchronized (lock) {
								found.add(p);
							}
						}
					});
				}

				@Override
				public void onServiceLost(NsdServiceInfo serviceInfo) {
				}
			};

			discoveryListeners.add(listener);
			try {
				nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
			} catch (Exception e) {
				latch.countDown();
			}
		}

		try {
			Thread.sleep(MDNS_DISCOVERY_TIMEOUT_MS);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}

		for (NsdManager.DiscoveryListener listener : discoveryListeners) {
			try {
				nsdManager.stopServiceDiscovery(listener);
			} catch (Exception ignored) {
			}
		}

		try {
			latch.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}

		return found;
	}

	/**
	 * Always resolves rather than rejects: ok is true only if a TCP connect succeeds within 1 s,
	 * or if a USB device with the matching ids is attached. USB permission is not checked. Parse
	 * errors from resolveInterface come back as ok false with the exception message.
	 */
	@PluginMethod
	public void checkConfigured(PluginCall call) {
		String printerPath = call.getString("printerPath", null);
		if (printerPath == null || printerPath.isEmpty()) {
			JSObject res = new JSObject();
			res.put("ok", false);
			res.put("error", "Chemin imprimante requis");
			call.resolve(res);
			return;
		}

		JSObject res = new JSObject();
		try {
			ResolvedInterface resolved = resolveInterface(printerPath);
			if (resolved.type.equals("tcp")) {
				res.put("ok", probeTcp(resolved.host, resolved.port, 1000));
			} else {
				res.put("ok", findUsbDevice(resolved.usbPath) != null);
			}
		} catch (Exception e) {
			res.put("ok", false);
			res.put("error", e.getMessage());
		}
		call.resolve(res);
	}

	private boolean probeTcp(String host, int port, int timeoutMs) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), timeoutMs);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@PluginMethod
	public void print(PluginCall call) {
		doPrint(call, true);
	}

	@PluginMethod
	public void printKitchen(PluginCall call) {
		doPrint(call, false);
	}

	/**
	 * A missing data field rejects the call, while a Base64 decode error
	 * (IllegalArgumentException) or a write failure resolves with success false and the message,
	 * so callers must handle both outcomes.
	 */
	@PluginMethod
	public void printRaw(PluginCall call) {
		String data = call.getString("data");
		if (data == null) {
			call.reject("Donnees d'impression manquantes");
			return;
		}
		String printerPath = call.getString("printerPath", null);
		try {
			byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
			writeToPrinter(printerPath, bytes);
			JSObject result = new JSObject();
			result.put("success", true);
			call.resolve(result);
		} catch (Exception e) {
			JSObject result = new JSObject();
			result.put("success", false);
			result.put("error", e.getMessage());
			call.resolve(result);
		}
	}

	/**
	 * The full flag is passed straight to EscPosRenderer.render; print sends true and printKitchen
	 * sends false. Error handling follows the same reject/resolve split as printRaw.
	 */
	private void doPrint(PluginCall call, boolean full) {
		JSArray lines = call.getArray("lines");
		if (lines == null) {
			call.reject("Lignes de ticket manquantes");
			return;
		}
		String printerPath = call.getString("printerPath", null);
		try {
			byte[] data = EscPosRenderer.render(lines, full);
			writeToPrinter(printerPath, data);
			JSObject result = new JSObject();
			result.put("success", true);
			call.resolve(result);
		} catch (Exception e) {
			JSObject result = new JSObject();
			result.put("success", false);
			result.put("error", e.getMessage());
			call.resolve(result);
		}
	}

	private void writeToPrinter(String printerPath, byte[] data) throws Exception {
		ResolvedInterface resolved = resolveInterface(printerPath);
		if (resolved.type.equals("tcp")) {
			writeTcp(resolved.host, resolved.port, data);
		} else {
			writeUsb(resolved.usbPath, data);
		}
	}

	/**
	 * The host is checked again here even though resolveInterface already checked it. The connect
	 * timeout is 8 s, and the socket is closed after the flush by try-with-resources.
	 */
	private void writeTcp(String host, int port, byte[] data) throws IOException {
		if (!isAllowedLanHost(host)) {
			throw new IOException("Hote imprimante non autorise: " + host);
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 8000);
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		}
	}

	private void writeUsb(String usbPath, byte[] data) throws Exception {
		UsbDevice device = findUsbDevice(usbPath);
		if (device == null) {
			throw new IOException("Imprimante USB introuvable: " + usbPath);
		}

		UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
		// Without permission, the system dialog is requested and the print fails at once, so the
		// user must retry after granting. The answer arrives as ACTION_USB_PERMISSION at the
		// receiver from load.
		if (!usbManager.hasPermission(device)) {
			PendingIntent permissionIntent = PendingIntent.getBroadcast(getContext(), 0,
				new Intent(ACTION_USB_PERMISSION),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
			usbManager.requestPermission(device, permissionIntent);
			throw new IOException("Autorisation USB demandee. Validez puis relancez l'impression.");
		}

		UsbInterface usbInterface = null;
		UsbEndpoint endpoint = null;
		// Uses the first bulk OUT endpoint found, scanning interfaces in order; the inner
		// break plus the outer check exit both loops on the first match.
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface iface = device.getInterface(i);
			for (int j = 0; j < iface.getEndpointCount(); j++) {
				UsbEndpoint ep = iface.getEndpoint(j);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
					&& ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					usbInterface = iface;
					endpoint = ep;
					break;
				}
			}
			if (endpoint != null) break;
		}

		if (usbInterface == null || endpoint == null) {
			throw new IOException("Endpoint USB OUT introuvable");
		}

		UsbDeviceConnection connection = usbManager.openDevice(device);
		if (connection == null) {
			throw new IOException("Connexion USB impossible");
		}

		try {
			// Passing true forces the kernel driver to detach so the interface can be claimed.
			if (!connection.claimInterface(usbInterface, true)) {
				throw new IOException("Interface USB indisponible");
			}
			int offset = 0;
			while (offset < data.length) {
				// Data is sent in chunks of at most the endpoint's max packet size, and offset
				// advances by the bytes actually sent. Example: 150 bytes with a 64-byte packet go
				// as 64, 64 and 22. A zero or negative transfer result aborts the print.
				int chunkSize = Math.min(endpoint.getMaxPacketSize(), data.length - offset);
				byte[] chunk = new byte[chunkSize];
				System.arraycopy(data, offset, chunk, 0, chunkSize);
				int sent = connection.bulkTransfer(endpoint, chunk, chunk.length, 3000);
				if (sent <= 0) {
					throw new IOException("Ecriture USB echouee");
				}
				offset += sent;
			}
		} finally {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
	}

	private UsbDevice findUsbDevice(String usbPath) {
		if (usbPath == null || !usbPath.startsWith("usb://")) return null;
		String[] parts = usbPath.replace("usb://", "").split("/");
		if (parts.length < 2) return null;

		int vendorId;
		int productId;
		try {
			vendorId = Integer.decode(parts[0]);
			productId = Integer.decode(parts[1]);
		} catch (NumberFormatException e) {
			return null;
		}

		UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getVendorId() == vendorId && device.getProductId() == productId) {
				return device;
			}
		}
		return null;
	}

	private List<String> getLocalIpPrefixes() {
		List<String> prefixes = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
				Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress address = addrs.nextElement();
					if (!(address instanceof Inet4Address)) continue;
					String ip = address.getHostAddress();
					if (ip == null || !isAllowedLanHost(ip)) continue;
					String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
					if (seen.add(prefix)) {
						prefixes.add(prefix);
					}
				}
			}
		} catch (Exception ignored) {
		}
		return prefixes;
	}

	/**
	 * Tagged by type "usb" or "tcp"; host and port are filled only for tcp, and usbPath only for
	 * usb.
	 */
	private static class ResolvedInterface {
		final String type;
		final String host;
		final int port;
		final String usbPath;

		ResolvedInterface(String type, String host, int port, String usbPath) {
			this.type = type;
			this.host = host;
			this.port = port;
			this.usbPath = usbPath;
		}
	}

	private static final Pattern USB_PATH_PATTERN = Pattern.compile("^usb://0x[0-9a-fA-F]{1,4}/0x[0-9a-fA-F]{1,4}$");
	private static final Pattern IP_PORT_PATTERN = Pattern.compile("^(\\d{1,3}(?:\\.\\d{1,3}){3})(?::(\\d+))?$");

	private static ResolvedInterface resolveInterface(String printerPath) throws IOException {
		if (printerPath == null || printerPath.isEmpty()) {
			throw new IOException("Chemin imprimante requis sur Android");
		}

		if (printerPath.startsWith("usb://")) {
			if (!USB_PATH_PATTERN.matcher(printerPath).matches()) {
				throw new IOException("Chemin imprimante USB non autorise: " + printerPath);
			}
			return new ResolvedInterface("usb", null, 0, printerPath);
		}

		int port = PRINTER_PORT;

		if (printerPath.startsWith("tcp://")) {
			String target = printerPath.substring(6);
			int portSep = target.lastIndexOf(':');
			if (portSep != -1 && target.substring(portSep + 1).matches("\\d+")) {
				port = Integer.parseInt(target.substring(portSep + 1));
				target = target.substring(0, portSep);
			}
			if (!isAllowedLanHost(target)) {
				throw new IOException("Hote imprimante non autorise (LAN uniquement): " + target);
			}
			return new ResolvedInterface("tcp", target, port, null);
		}

		Matcher m = IP_PORT_PATTERN.matcher(printerPath);
		if (m.matches()) {
			String host = m.group(1);
			if (m.group(2) != null) {
				port = Integer.parseInt(m.group(2));
			}
			if (!isAllowedLanHost(host)) {
				throw new IOException("Hote imprimante non autorise (LAN uniquement): " + host);
			}
			return new ResolvedInterface("tcp", host, port, null);
		}

		if (USB_PATH_PATTERN.matcher(printerPath).matches()) {
			return new ResolvedInterface("usb", null, 0, printerPath);
		}

		throw new IOException("Chemin imprimante USB non autorise: " + printerPath);
	}

	private static boolean isAllowedLanHost(String host) {
		if (host.matches("^192\\.168\\.\\d{1,3}\\.\\d{1,3}$")) return true;
		if (host.matches("^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) return true;
		if (host.matches("^172\\.(1[6-9]|2\\d|3[01])\\.\\d{1,3}\\.\\d{1,3}$")) return true;
		if ("127.0.0.1".equals(host) || "localhost".equals(host)) return true;
		return false;
	}
}
