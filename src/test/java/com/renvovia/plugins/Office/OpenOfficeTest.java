/*
 * Tests the OpenOffice plug-in against an HTTP server on the loopback address, with the external
 * storage directory mapped to a temporary folder. The server handler runs on its own thread and
 * reads served, status and unsent, which the tests change between calls. It counts requests, so
 * the tests can see whether a call fetched the document again. Downloads land in store, next to a
 * ".txt" file holding the copy's timestamp, and the tests read the WPS intent from the activity's
 * shadow.
 */
package com.renvovia.plugins.Office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenOfficeTest {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * The default body is 1536 bytes, which GetfilelastModified reports as 1.50KB.
	 */
	private volatile byte[] served = new byte[1536];
	private volatile int status = 200;
	/**
	 * Any value above zero declares a longer body than is written, so the response ends short of
	 * its stated length.
	 */
	private volatile int unsent;
	private HttpServer server;
	private Activity activity;
	private OpenOffice plugin;
	private File store;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; url reads back the port that was actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(status, served.length + unsent);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(served);
			}
		});
		server.start();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
		store = new File(sdcard.getRoot(), "Downloads/TT.EOSS.OnlineOffice/SignFiles");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new OpenOffice();
		plugin.cordova = () -> activity;
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private PluginResult exec(String action, String... args) {
		// The plug-in takes the older form, whose execute returns the result directly.
		return plugin.execute(action, new JSONArray(Arrays.asList(args)), "callback");
	}

	private String url(String name) {
		// Names are percent-encoded, so "report%201.doc" is stored as "report 1.doc".
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/" + name;
	}

	private String sidecar() throws Exception {
		// The second argument to openword is compared with this stored time.
		return new String(Files.readAllBytes(new File(store, "report 1.txt").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void openwordSavesTheDocumentAndOpensItInWps() throws Exception {
		served = "the report".getBytes(StandardCharsets.UTF_8);
		assertEquals(Status.OK, exec("openword", url("report%201.doc"), "", "", "Li").status);

		File doc = new File(store, "report 1.doc");
		assertArrayEquals(served, Files.readAllBytes(doc.toPath()));
		long stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sidecar()).getTime();
		// The compared values are in whole seconds because the stored text has no milliseconds.
		assertEquals(doc.lastModified() / 1000, stamped / 1000);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2"),
				intent.getComponent());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(doc), intent.getData());
		assertEquals("Normal", intent.getStringExtra("OpenMode"));
		// The fourth argument is the user name, and the plug-in appends "手机" to it.
		assertEquals("Li手机", intent.getStringExtra("UserName"));
		assertTrue(intent.getBooleanExtra("ClearTrace", false));
		// An empty mode argument gives "Normal" with revise mode turned on.
		assertTrue(intent.getBooleanExtra("EnterReviseMode", false));
	}

	@Test
	public void aFreshCopyIsKeptAndAStaleOneFetchedAgain() throws Exception {
		exec("openword", url("report%201.doc"), "", "", "Li");
		byte[] first = served;
		served = "new version".getBytes(StandardCharsets.UTF_8);
		File doc = new File(store, "report 1.doc");

		// Passing the stored time back means the copy is current: there is no second request, the
		// old bytes stay, and "ReadOnly" turns revise mode off.
		assertEquals(Status.OK, exec("openword", url("report%201.doc"), sidecar(), "ReadOnly", "Li").status);
		assertEquals(1, requests.get());
		assertArrayEquals(first, Files.readAllBytes(doc.toPath()));
		Intent readOnly = shadowOf(activity).getNextStartedActivity();
		assertEquals("ReadOnly", readOnly.getStringExtra("OpenMode"));
		assertFalse(readOnly.getBooleanExtra("EnterReviseMode", true));

		// A server time later than the stored copy forces a second download.
		assertEquals(Status.OK, exec("openword", url("report%201.doc"), "2100-01-01 00:00:00", "", "Li").status);
		assertEquals(2, requests.get());
		assertArrayEquals(served, Files.readAllBytes(doc.toPath()));
	}

	@Test
	public void aFailedDownloadLeavesTheStoredCopyAsItWas() throws Exception {
		status = 404;
		// A 404 still gives OK but saves no file.
		assertEquals(Status.OK, exec("openword", url("report%201.doc"), "", "", "Li").status);
		File doc = new File(store, "report 1.doc");
		assertFalse(doc.exists());

		status = 200;
		exec("openword", url("report%201.doc"), "", "", "Li");
		byte[] first = served;
		served = "new version".getBytes(StandardCharsets.UTF_8);
		unsent = 1;
		// The third request ends short, so the copy from the second request is kept.
		assertEquals(Status.OK, exec("openword", url("report%201.doc"), "2100-01-01 00:00:00", "", "Li").status);
		assertEquals(3, requests.get());
		assertArrayEquals(first, Files.readAllBytes(doc.toPath()));
	}

	@Test
	public void getfilelastModifiedTellsWhetherTheCopyWasEdited() throws Exception {
		exec("openword", url("report%201.doc"), "", "", "Li");
		// "false|" while the file's time still matches the stored time; after the time moves 60
		// seconds it becomes "true|" plus the size, here 1536 bytes / 1024 = 1.50KB.
		assertEquals("false|", exec("GetfilelastModified", "report 1.doc").message);

		File doc = new File(store, "report 1.doc");
		assertTrue(doc.setLastModified(doc.lastModified() + 60_000));
		assertEquals("true|1.50KB", exec("GetfilelastModified", "report 1.doc").message);
	}

	@Test
	public void badRequestsGiveErrorsAndUnknownActionsInvalidAction() throws Exception {
		// A name that decodes to climb out of the folder, and a missing user name, both give ERROR
		// before any request is made or any activity is started.
		assertEquals(Status.ERROR, exec("openword", url("..%2F..%2Fescape.doc"), "", "", "Li").status);
		assertEquals(Status.ERROR, exec("openword", url("report%201.doc"), "", "").status);
		assertEquals(0, requests.get());
		assertNull(shadowOf(activity).getNextStartedActivity());

		exec("openword", url("report%201.doc"), "", "", "Li");
		// Once a copy is stored, a server time that cannot be parsed gives ERROR.
		assertEquals(Status.ERROR, exec("openword", url("report%201.doc"), "yesterday", "", "Li").status);

		assertEquals(Status.INVALID_ACTION, exec("closeword").status);
	}
}
