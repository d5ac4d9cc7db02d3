/*
 * Checks KioskHardwarePlugin through the bridge's calls: each test builds a PluginCall from JSON
 * options, passes it to a plugin method reference, waits for resolve or reject, then compares the
 * answer, the usbChanged events or the bytes a printer received. setUp clears the static USB
 * state, loads the plugin with the app Context and opens a LAN printer on port 9100; tearDown
 * stops that printer and destroys the plugin, so no test sees another's bytes or receivers. USB
 * devices go into Robolectric's UsbManager with or without permission, and broadcasts reach
 * receivers only once the main looper is idled.
 */
package com.altemex.kiosk;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadows make UsbManager keep the last permission request and copy each bulk transfer into
 * UsbLink.received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PrinterStandIns.UsbHost.class, PrinterStandIns.UsbLink.class })
public class KioskHardwarePluginTest {
	// Single-quoted keys and values are accepted by org.json, so the card can sit in a Java
	// string; it covers alignment, bold text, a two-column line, a QR code and a feed.
	static final String CARD = "[{kind:'align',value:'center'},{kind:'text',value:'TICKET',bold:true},"
		+ "{kind:'align',value:'left'},{kind:'twoCol',left:'1x Cafe',right:'2,50',bold:true},"
		+ "{kind:'qr',data:'A1'},{kind:'feed',lines:1}]";
	/** CARD as print renders it; printKitchen sends the same without the init sequence 1b 40. */
	static final String CARD_BYTES = "1b 61 00 1b 40 1b 61 01 1b 45 01"
		+ " 20 20 20 20 20 20 20 20 20 20 20 20 20 54 49 43 4b 45 54 0a 1b 45 00 1b 61 00 1b 45 01"
		+ " 31 78 20 43 61 66 65 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 32 2c 35 30 0a"
		+ " 1b 45 00 1d 28 6b 04 00 31 41 32 00 1d 28 6b 03 00 31 43 06 1d 28 6b 03 00 31 45 31"
		+ " 1d 28 6b 05 00 31 50 30 41 31 1d 28 6b 03 00 31 51 30 1b 64 01 1b 64 03 1d 56 00";

	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	private final KioskHardwarePlugin plugin = new KioskHardwarePlugin();
	// Filled in order by the usbChanged listener added in setUp, one JSObject per event.
	private final List<JSObject> usbEvents = new ArrayList<>();
	private PrinterStandIns.LanPrinter lan;

	@Before
	public void setUp() throws Exception {
		// Both fields are static and outlive each test, so they are cleared before the plugin
		// loads.
		PrinterStandIns.UsbLink.received.reset();
		PrinterStandIns.UsbHost.lastPermissionRequest = null;
		plugin.setContext(context);
		plugin.load();
		plugin.addListener("usbChanged", usbEvents::add);
		// Made anew for each test; the constructor sets address reuse, so port 9100 can be bound
		// again after the previous tearDown closed it.
		lan = new PrinterStandIns.LanPrinter(9100);
	}

	@After
	public void tearDown() throws Exception {
		lan.stop();
		plugin.handleOnDestroy();
	}

	// Waits up to 60 s and throws TimeoutException when neither resolve nor reject came; the call
	// itself is returned so a rejection message can still be read.
	private PluginCall call(BiConsumer<KioskHardwarePlugin, PluginCall> method, String json) throws Exception {
		PluginCall call = new PluginCall(new JSObject(json));
		method.accept(plugin, call);
		call.await(60_000);
		return call;
	}

	private JSObject answer(BiConsumer<KioskHardwarePlugin, PluginCall> method, String json) throws Exception {
		// The call is already answered here, so await(0) returns at once: the resolved data, or
		// null for a rejection, which is why rejected calls go through call instead.
		return call(method, json).await(0);
	}

	private UsbDevice attach(int vendorId, int productId, int interfaceClass, int maxPacketSize, boolean permission) {
		UsbDevice device = PrinterStandIns.usbDevice(vendorId, productId, interfaceClass, maxPacketSize);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	// sendBroadcast only queues the delivery; idling the main looper runs the receivers before
	// this returns, so events can be counted right after.
	private void broadcast(String action) {
		context.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The printers of an answer or event, by path or host. */
	private static Map<String, JSObject> printers(JSObject result, String key) throws Exception {
		Map<String, JSObject> byKey = new TreeMap<>();
		JSONArray list = result.getJSONArray("printers");
		for (int i = 0; i < list.length(); i++) {
			JSObject p = new JSObject(list.getJSONObject(i).toString());
			byKey.put(p.getString(key), p);
		}
		return byKey;
	}

	@Test
	public void detectListsKnownVendorsAndPrinterClassDevicesOnly() throws Exception {
		// Three cases: a known vendor with a vendor-specific interface, an unknown vendor with a
		// printer-class interface, and an unknown vendor with a HID interface, which must not be
		// listed.
		attach(0x04b8, 0x0e15, UsbConstants.USB_CLASS_VENDOR_SPEC, 64, true);
		attach(0x1234, 0x0001, UsbConstants.USB_CLASS_PRINTER, 64, true);
		attach(0x1234, 0x0002, UsbConstants.USB_CLASS_HID, 64, true);

		Map<String, JSObject> found = printers(answer(KioskHardwarePlugin::detect, "{}"), "path");

		assertEquals("[usb://0x04b8/0x0e15, usb://0x1234/0x0001]", found.keySet().toString());
		JSObject epson = found.get("usb://0x04b8/0x0e15");
		assertEquals("Epson (USB)", epson.getString("name"));
		assertEquals(0x04b8, epson.getInt("vendorId"));
		assertEquals(0x0e15, epson.getInt("productId"));
		assertTrue(epson.getBoolean("isKnownPrinterVendor"));
		// An unknown vendor gets the generic name and isKnownPrinterVendor false.
		assertEquals("Imprimante USB (USB)", found.get("usb://0x1234/0x0001").getString("name"));
		assertFalse(found.get("usb://0x1234/0x0001").getBoolean("isKnownPrinterVendor"));
	}

	@Test
	public void usbChangedPushesTheListOnAttachAndDetachUntilDestroyed() throws Exception {
		UsbDevice device = attach(0x04b8, 0x0e15, UsbConstants.USB_CLASS_PRINTER, 64, true);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// The device is removed before the DETACHED broadcast, so the second event carries an
		// empty list.
		shadowOf(usbManager).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);

		assertEquals(2, usbEvents.size());
		assertEquals("[usb://0x04b8/0x0e15]", printers(usbEvents.get(0), "path").keySet().toString());
		assertEquals(0, usbEvents.get(1).getJSONArray("printers").length());

		// After destroy the ATTACHED broadcast adds no event, so the count stays at 2.
		plugin.handleOnDestroy();
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		assertEquals(2, usbEvents.size());
	}

	@Test
	public void detectNetworkFindsTheLanPrinterOnEveryLocalAddress() throws Exception {
		// The LAN printer listens on every local address, so the scan finds it under both expected
		// hosts, with port 9100 in the path.
		Map<String, JSObject> found = printers(answer(KioskHardwarePlugin::detectNetwork, "{}"), "host");

		assertEquals("[192.168.77.1, 192.168.77.2]", found.keySet().toString());
		assertEquals("tcp://192.168.77.1:9100", found.get("192.168.77.1").getString("path"));
		assertEquals("port-scan", found.get("192.168.77.1").getString("source"));
	}

	@Test
	public void detectNetworkMergesMdnsWithTheScanOneEntryPerLanHost() throws Exception {
		ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
		PluginCall call = new PluginCall(new JSObject());
		plugin.detectNetwork(call);
		// detectNetwork registers its discovery listeners off the test thread, so this polls up to
		// 2 s for the _printer._tcp. one before taking the _ipp._tcp. one.
		long deadline = System.currentTimeMillis() + 2000;
		while (nsd.getDiscoveryListeners("_printer._tcp.") == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners("_ipp._tcp.").get(0);
		// One service on a host the scan also finds, one LAN host known only through mDNS, and one
		// outside the LAN.
		String[][] services = { { "Caisse", "192.168.77.1" }, { "Cuisine", "192.168.77.50" }, { "Ailleurs", "203.0.113.7" } };
		for (String[] service : services) {
			NsdServiceInfo info = new NsdServiceInfo();
			info.setServiceName(service[0]);
			info.setServiceType("_ipp._tcp.");
			// The service is found first, then given its host and passed to the resolve listener
			// the plugin registered for it.
			listener.onServiceFound(info);
			info.setHost(InetAddress.getByName(service[1]));
			nsd.getResolveListeners(info).get(0).onServiceResolved(info);
		}

		Map<String, JSObject> found = printers(call.await(60_000), "host");

		assertEquals("[192.168.77.1, 192.168.77.2, 192.168.77.50]", found.keySet().toString());
		assertEquals("port-scan", found.get("192.168.77.1").getString("source"));
		JSObject mdns = found.get("192.168.77.50");
		assertEquals("mdns", mdns.getString("source"));
		assertEquals("Cuisine", mdns.getString("name"));
		assertEquals("tcp://192.168.77.50:9100", mdns.getString("path"));
	}

	@Test
	public void checkConfiguredProbesTcpAndLooksForTheUsbDevice() throws Exception {
		// Added without permission: the usb check is expected to pass from the device being
		// attached alone.
		attach(0x04b8, 0x0e15, UsbConstants.USB_CLASS_PRINTER, 64, false);

		assertTrue(answer(KioskHardwarePlugin::checkConfigured, "{printerPath:'tcp://127.0.0.1:9100'}").getBoolean("ok"));
		assertTrue(answer(KioskHardwarePlugin::checkConfigured, "{printerPath:'usb://0x04b8/0x0e15'}").getBoolean("ok"));
		// Without a scheme the path is read as host:port; nothing listens on 9101 here, so ok is
		// false with no error.
		JSObject closed = answer(KioskHardwarePlugin::checkConfigured, "{printerPath:'127.0.0.1:9101'}");
		assertFalse(closed.getBoolean("ok"));
		assertNull(closed.getString("error"));
		assertFalse(answer(KioskHardwarePlugin::checkConfigured, "{printerPath:'usb://0x04b8/0x0001'}").getBoolean("ok"));
		// A public address is refused with an error rather than probed.
		JSObject refused = answer(KioskHardwarePlugin::checkConfigured, "{printerPath:'tcp://203.0.113.7'}");
		assertFalse(refused.getBoolean("ok"));
		assertEquals("Hote imprimante non autorise (LAN uniquement): 203.0.113.7", refused.getString("error"));
	}

	@Test
	public void printRawWritesTheBytesOverTcpAndOverUsbInPacketSizedChunks() throws Exception {
		// A packet size of 8 splits the 22 bytes into three transfers; UsbLink concatenates them,
		// so the text is checked whole.
		attach(0x04b8, 0x0e15, UsbConstants.USB_CLASS_PRINTER, 8, true);
		// "Bonjour, la cuisine !\n": 22 bytes, sent to USB as 8, 8 and 6
		String data = "{data:'Qm9uam91ciwgbGEgY3Vpc2luZSAhCg==',printerPath:";

		assertTrue(answer(KioskHardwarePlugin::printRaw, data + "'tcp://192.168.77.2:9100'}").getBoolean("success"));
		assertTrue(answer(KioskHardwarePlugin::printRaw, data + "'usb://0x04b8/0x0e15'}").getBoolean("success"));

		assertEquals("Bonjour, la cuisine !\n", new String(lan.stop(), "US-ASCII"));
		assertEquals("Bonjour, la cuisine !\n", PrinterStandIns.UsbLink.received.toString("US-ASCII"));
	}

	@Test
	public void printSendsTheRenderedCardWithTheInitSequence() throws Exception {
		// A bare host with no scheme or port is expected to reach the printer on 9100.
		assertTrue(answer(KioskHardwarePlugin::print, "{printerPath:'192.168.77.1',lines:" + CARD + "}").getBoolean("success"));
		assertEquals(CARD_BYTES, PrinterStandIns.hex(lan.stop()));
	}

	@Test
	public void printKitchenSendsTheSameCardWithoutTheInitSequence() throws Exception {
		assertTrue(answer(KioskHardwarePlugin::printKitchen, "{printerPath:'tcp://127.0.0.1',lines:" + CARD + "}").getBoolean("success"));
		assertEquals(CARD_BYTES.replace(" 1b 40", ""), PrinterStandIns.hex(lan.stop()));
	}

	@Test
	public void printReachesAUsbPrinter() throws Exception {
		attach(0x04b8, 0x0e15, UsbConstants.USB_CLASS_PRINTER, 64, true);
		// USB gets exactly the bytes the LAN print gets, init sequence included.
		assertTrue(answer(KioskHardwarePlugin::print, "{printerPath:'usb://0x04b8/0x0e15',lines:" + CARD + "}").getBoolean("success"));
		assertEquals(CARD_BYTES, PrinterStandIns.hex(PrinterStandIns.UsbLink.received.toByteArray()));
	}

	@Test
	public void printerPathsTakePort9100ByDefaultAndRefuseNonLanHostsAndMalformedUsbPaths() throws Exception {
		PrinterStandIns.LanPrinter other = new PrinterStandIns.LanPrinter(9101);
		String hello = "{data:'SGk=',printerPath:";
		assertTrue(answer(KioskHardwarePlugin::printRaw, hello + "'tcp://127.0.0.1'}").getBoolean("success"));
		assertTrue(answer(KioskHardwarePlugin::printRaw, hello + "'192.168.77.1:9101'}").getBoolean("success"));
		assertEquals("Hi", new String(lan.stop(), "US-ASCII"));
		assertEquals("Hi", new String(other.stop(), "US-ASCII"));

		// A public host with or without scheme, a USB path without the 0x prefixes, and a host
		// name, which is reported as a bad USB path.
		String[][] refused = {
			{ "tcp://203.0.113.7:9100", "Hote imprimante non autorise (LAN uniquement): 203.0.113.7" },
			{ "203.0.113.7", "Hote imprimante non autorise (LAN uniquement): 203.0.113.7" },
			{ "usb://04b8/0e15", "Chemin imprimante USB non autorise: usb://04b8/0e15" },
			{ "printer.local", "Chemin imprimante USB non autorise: printer.local" } };
		for (String[] path : refused) {
			JSObject printed = answer(KioskHardwarePlugin::printRaw, hello + "'" + path[0] + "'}");
			assertFalse(printed.getBoolean("success"));
			assertEquals(path[1], printed.getString("error"));
		}
	}

	@Test
	public void usbWithoutPermissionRequestsItAndFailsWithTheRetryMessage() throws Exception {
		attach(0x04b8, 0x0e15, UsbConstants.USB_CLASS_PRINTER, 64, false);

		// Without permission the print is expected to request it and fail with the retry message,
		// writing nothing.
		JSObject printed = answer(KioskHardwarePlugin::printRaw, "{data:'SGk=',printerPath:'usb://0x04b8/0x0e15'}");

		assertFalse(printed.getBoolean("success"));
		assertEquals("Autorisation USB demandee. Validez puis relancez l'impression.", printed.getString("error"));
		assertEquals(0, PrinterStandIns.UsbLink.received.size());
		// The system answers through the request's PendingIntent, and listeners get the list again.
		assertNotNull(PrinterStandIns.UsbHost.lastPermissionRequest);
		// Sending the kept PendingIntent reaches the plugin's receiver once the looper idles, and
		// it pushes exactly one usbChanged event.
		PrinterStandIns.UsbHost.lastPermissionRequest.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, usbEvents.size());
	}

	@Test
	public void emptyFieldsAreRefused() throws Exception {
		JSObject noPath = answer(KioskHardwarePlugin::checkConfigured, "{printerPath:''}");
		assertFalse(noPath.getBoolean("ok"));
		assertEquals("Chemin imprimante requis", noPath.getString("error"));

		// Missing data or lines reject the call instead of resolving it, so call is used and the
		// reject message read.
		assertEquals("Donnees d'impression manquantes", call(KioskHardwarePlugin::printRaw, "{printerPath:'127.0.0.1'}").getRejectMessage());
		assertEquals("Lignes de ticket manquantes", call(KioskHardwarePlugin::print, "{printerPath:'127.0.0.1'}").getRejectMessage());

		// "A" is not valid base64; the call still resolves, with success false and some error.
		JSObject badBase64 = answer(KioskHardwarePlugin::printRaw, "{printerPath:'127.0.0.1',data:'A'}");
		assertFalse(badBase64.getBoolean("success"));
		assertNotNull(badBase64.getString("error"));
		JSObject noPrinter = answer(KioskHardwarePlugin::printRaw, "{data:'SGk='}");
		assertFalse(noPrinter.getBoolean("success"));
		assertEquals("Chemin imprimante requis sur Android", noPrinter.getString("error"));
		// None of the calls above sent anything to the LAN printer.
		assertEquals(0, lan.stop().length);
	}
}
