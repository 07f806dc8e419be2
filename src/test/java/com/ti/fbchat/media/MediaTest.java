package com.ti.fbchat.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talratec.smsboxad.BlockedSMSLogListView;
import com.talratec.smsboxad.DatabaseInterface;
import com.talratec.smsboxad.SMSData;
import com.talratec.smsboxad.SettingPreference;
import com.talratec.smsboxad.SmsBroadcastReceiver;
import com.ti.fbchat.R;
import com.ti.fbchat.facebook.FBService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Media against the local chat server (stubs/prosody/start.sh): alice is the app, bob a second client. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private static final String BOB = "bob@localhost";

	private Application app;
	private XMPPConnection bob;
	/**
	 * Filled on Smack's thread; every access holds the list's own lock.
	 */
	private final List<String> bobGot = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new DatabaseInterface(app).forceClose();
		SmsBroadcastReceiver.registeredHandler = null;

		// Bob connects before alice signs in, so what she sends reaches a listening client.
		bob = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
		bob.connect();
		bob.login("bob", "bobpw", "media");
		bob.addPacketListener(p -> {
			synchronized (bobGot) {
				bobGot.add(((Message) p).getBody());
			}
		}, new PacketTypeFilter(Message.class));

		SettingPreference.setValue("google_user", "alice@localhost", app);
		SettingPreference.setValue("google_user_pass", "alicepw", app);
		// Set off, since receivedImageIsDownloadedAndShown expects the download button to be shown
		// and clicks it.
		SettingPreference.setBoolValue("auto_download", false, app);
		Robolectric.buildService(FBService.class).create().startCommand(0, 1);
		waitFor("alice signed in", () -> FBService.fbSerivce != null && FBService.fbSerivce.getConnection() != null);
	}

	@After
	public void tearDown() {
		FBService.stopService(app);
		if (bob != null) {
			bob.disconnect();
		}
	}

	@Test
	public void pickedImageIsUploadedAndSentAsLink() throws Exception {
		// The file the picker will hand back, placed in the app's files folder.
		File png = writePng(new File(app.getFilesDir(), "picked.png"));
		MediaSender sender = Robolectric.buildActivity(MediaSender.class,
				new Intent(app, MediaSender.class).putExtra("sender", BOB)).setup().get();
		sender.findViewById(R.id.photo_pick_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(sender).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Answers the picker with the file's URI, and the sender must finish at once after that.
		shadowOf(sender).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(sender.isFinishing());

		// The body is "[Image] " followed by the link. Cutting off that prefix leaves the URL
		// fetched next.
		final String link = bobReceives("[Image] http://");
		assertTrue(Arrays.equals(readAll(png), get(link.substring("[Image] ".length()))));
		// Type and media type joined, e.g. "128/1".
		waitFor("row sent", () -> "128/1".equals(row(link, "_type || '/' || _mediatype")));
	}

	@Test
	public void receivedImageIsDownloadedAndShown() throws Exception {
		// bob uploads a picture himself and sends its link
		File png = writePng(new File(app.getCacheDir(), "bob.png"));
		// Registered on the ProviderManager singleton, so bob's connection parses the slot reply
		// into an UploadMediaFile.Slot.
		ProviderManager.getInstance().addIQProvider("slot", UploadMediaFile.UPLOAD_NAMESPACE,
				new UploadMediaFile.SlotProvider());
		UploadMediaFile.SlotRequest request = new UploadMediaFile.SlotRequest("bob.png", png.length(), "image/png");
		request.setTo("upload.localhost");
		// The collector exists before the request goes out, so a fast reply is still caught.
		PacketCollector collector = bob.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		bob.sendPacket(request);
		// Waits up to 10 s. A timeout gives null and a NullPointerException on slot below.
		UploadMediaFile.Slot slot = (UploadMediaFile.Slot) collector.nextResult(10000);
		collector.cancel();
		HttpURLConnection put = (HttpURLConnection) new URL(slot.putUrl).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.setRequestProperty("Content-Type", "image/png");
		put.setRequestProperty("Authorization", slot.headers.get("Authorization"));
		OutputStream out = put.getOutputStream();
		out.write(readAll(png));
		out.close();
		// Any 2xx answer passes, e.g. 201 / 100 = 2.
		assertEquals(2, put.getResponseCode() / 100);
		final String text = "[Image] " + slot.getUrl;
		bob.getChatManager().createChat("alice@localhost", null).sendMessage(text);

		// The conversation built next holds the message only once its row exists.
		waitFor("received row", () -> row(text, "_type") != null);
		BlockedSMSLogListView conversation = Robolectric.buildActivity(BlockedSMSLogListView.class,
				new Intent(app, BlockedSMSLogListView.class).putExtra("sms_number", BOB)).setup().get();
		View download = rowView(conversation, text).findViewById(R.id.otherbutton);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();

		// Both the new type and the stored file must exist before the bytes are compared.
		waitFor("downloaded", () -> "132".equals(row(text, "_type")) && new File(row(text, "_file")).exists());
		assertTrue(Arrays.equals(readAll(png), readAll(new File(row(text, "_file")))));
		// Runs what the download posted, before the row is bound again.
		ShadowLooper.idleMainLooper();
		View shown = rowView(conversation, text);
		assertEquals(View.GONE, shown.findViewById(R.id.otherbutton).getVisibility());
		ImageView thumb = (ImageView) shown.findViewById(R.id.othimageView);
		assertNotNull(thumb.getDrawable());
		// a bitmap of the file, not the placeholder resource
		assertTrue(shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.ic_gallery_empty2);
	}

	@Test
	public void locationIsSentAsMapLink() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The same numbers must come back in the map link, e.g. q=48.8584,2.2945.
		here.setLatitude(48.8584);
		here.setLongitude(2.2945);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);

		MediaSender sender = Robolectric.buildActivity(MediaSender.class,
				new Intent(app, MediaSender.class).putExtra("sender", BOB)).setup().get();
		sender.findViewById(R.id.location_button).performClick();
		assertTrue(sender.isFinishing());
		String text = bobReceives("[Location] http://maps.google.com/maps?q=48.8584,2.2945");
		assertEquals("128/4", row(text, "_type || '/' || _mediatype"));
	}

	/** The conversation row of the message, bound fresh from the list's adapter. */
	private static View rowView(BlockedSMSLogListView conversation, String text) {
		ListView list = conversation.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null recycled view makes getView build a new row on each call, so it shows the
			// current data. Every row's tag must be an SMSData.
			View v = adapter.getView(i, null, list);
			if (v != null && text.equals(((SMSData) v.getTag()).mMessage)) {
				return v;
			}
		}
		throw new AssertionError("no row for " + text);
	}

	/** One column expression of the row holding the text, or null. */
	private String row(String text, String column) {
		DatabaseInterface di = new DatabaseInterface(app);
		Cursor c = di.query("smshistory", new String[] { column }, "_text=?", new String[] { text }, null);
		String value = (c != null && c.moveToFirst()) ? c.getString(0) : null;
		DatabaseInterface.closeCursor(c);
		return value;
	}

	private String bobReceives(String prefix) throws Exception {
		// The wait and the return both take the first body with that prefix.
		waitFor("bob receives " + prefix, () -> bobGot(prefix) != null);
		return bobGot(prefix);
	}

	private String bobGot(String prefix) {
		synchronized (bobGot) {
			for (String body : bobGot) {
				if (body != null && body.startsWith(prefix)) {
					return body;
				}
			}
		}
		return null;
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition is tried before any idling. An exception from it fails the test at once,
		// unlike FBServiceTest.waitFor, and a null result throws on unboxing.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: " + what);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}

	private static File writePng(File file) throws Exception {
		BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
		// 16 x 12 pixels with one set per column at row x % 12, e.g. x = 13 sets row 1.
		for (int x = 0; x < 16; x++) {
			image.setRGB(x, x % 12, 0xff8800);
		}
		ImageIO.write(image, "png", file);
		return file;
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// Only 200 passes here, unlike the 2xx check on the upload.
		assertEquals(200, http.getResponseCode());
		return readAll(http.getInputStream());
	}

	private static byte[] readAll(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// Reads until the end of the stream, and then closes the stream.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
