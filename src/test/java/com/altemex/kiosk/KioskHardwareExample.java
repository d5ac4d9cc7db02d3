/*
 * The start: does the host's part, as Capacitor's bridge would, for one call of the KioskHardware
 * plugin, with a USB printer (usb://0x04b8/0x0e15, permission granted) and a LAN printer on port
 * 9100 standing in for the kiosk's printers.
 * Run: mvn -q test -Dtest=KioskHardwareExample -Dmethod=detect -Dcall='{}'
 */
package com.altemex.kiosk;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric with both PrinterStandIns shadows, so UsbManager keeps permission
 * requests and every USB bulk transfer is copied into UsbLink.received for the final print.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PrinterStandIns.UsbHost.class, PrinterStandIns.UsbLink.class })
public class KioskHardwareExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		KioskHardwarePlugin plugin = new KioskHardwarePlugin();
		// setContext must come before load, since the Plugin base gets its Context only through
		// setContext; the listener prints each usbChanged payload.
		plugin.setContext(context);
		plugin.load();
		plugin.addListener("usbChanged", data -> System.out.println("usbChanged: " + data));

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The device is added with permission granted, and idling the main looper delivers the
		// ATTACHED broadcast to any receiver registered by load before the call runs.
		shadowOf(usbManager).addOrUpdateUsbDevice(PrinterStandIns.usbDevice(0x04b8, 0x0e15, UsbConstants.USB_CLASS_PRINTER, 64), true);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		shadowOf(Looper.getMainLooper()).idle();

		// Bound before the call on port 9100 of every local address, so a TCP print made by the
		// call has a listener.
		PrinterStandIns.LanPrinter lan = new PrinterStandIns.LanPrinter(9100);
		String name = System.getProperty("method", "detect");
		// getMethod throws NoSuchMethodException when no public method of that name takes a
		// PluginCall; the annotation check then limits the choice to methods the web layer may
		// call.
		Method method = KioskHardwarePlugin.class.getMethod(name, PluginCall.class);
		if (!method.isAnnotationPresent(PluginMethod.class)) {
			throw new IllegalArgumentException(name + " is not a @PluginMethod");
		}
		PluginCall call = new PluginCall(new JSObject(System.getProperty("call", "{}")));
		method.invoke(plugin, call);
		// await throws TimeoutException after 60 s with no answer and returns null for a rejected
		// call, which picks the rejected branch below.
		JSObject answer = call.await(60_000);
		System.out.println(answer != null ? "resolved: " + answer.toString(2) : "rejected: " + call.getRejectMessage());
		// stop joins the accepting thread first, so bytes from connections the call already made
		// are included.
		System.out.println("LAN printer received: " + PrinterStandIns.hex(lan.stop()));
		System.out.println("USB printer received: " + PrinterStandIns.hex(PrinterStandIns.UsbLink.received.toByteArray()));
		plugin.handleOnDestroy();
	}
}
