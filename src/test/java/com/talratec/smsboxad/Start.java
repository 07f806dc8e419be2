package com.talratec.smsboxad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.ti.fbchat.R;
import com.ti.fbchat.facebook.FBService;
import com.ti.fbchat.facebook.SignInForm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way the launcher does, on Robolectric as the host: opens the launcher
 * activity, starts what it asks for, prints the texts of the screen on top and writes its
 * screenshot to target/start.png. With -Dpfc.user and -Dpfc.pass it fills in the sign-in form.
 * Not part of the test run: mvn test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// setup() runs create, start and resume, as the launcher would for this activity.
		ActivityController<PrivateMainTabActivity> list = Robolectric.buildActivity(PrivateMainTabActivity.class).setup();
		// Runs whatever the list started while it was created; top becomes the last activity
		// started, such as the sign-in form.
		Activity top = host(list.get());
		// Without -Dpfc.user the default is empty, and a form that is shown is left untouched.
		String user = System.getProperty("pfc.user", "");
		if (top instanceof SignInForm && !user.isEmpty()) {
			// the form covers the list
			list.pause().stop();
			// Dismissed so that the screenshot below is not taken of this dialog while it is still
			// showing.
			Dialog changeLog = ShadowDialog.getLatestDialog();
			if (changeLog != null) {
				changeLog.dismiss();
			}
			((EditText) top.findViewById(R.id.username_edit)).setText(user);
			((EditText) top.findViewById(R.id.password_edit)).setText(System.getProperty("pfc.pass", ""));
			top.findViewById(R.id.ok_btn).performClick();
			// Runs what the click started, such as the service. The returned activity is not kept,
			// so top stays the form.
			host(top);
			// Up to 200 rounds of 100 ms, 20 s in all. The sleep gives background threads time,
			// and the idle runs what they posted to the main thread.
			for (int i = 0; i < 200 && !top.isFinishing(); i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			if (top.isFinishing()) {
				// the form closed: the list under it comes back to the front
				top = list.restart().start().resume().get();
				host(top);
			}
		}
		// Gives background work 2 s to post its results before the screen is read.
		Thread.sleep(2000);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog still showing is what would be on screen, so it is captured instead of the
		// activity.
		View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
		System.out.println("== " + top.getClass().getSimpleName() + (dialog != null && dialog.isShowing() ? " (dialog)" : ""));
		System.out.println(TestSupport.texts(screen));
		screenshot(screen, new File("target/start.png"));
		FBService.stopService(top);
	}

	/** The running service of each class: Android hands a later start to it. */
	private static final Map<String, Service> services = new HashMap<String, Service>();

	/** Creates the services and activities the app started; returns the activity now on top. */
	private static Activity host(Activity top) {
		// Five rounds, since a started component may start another. Each round drains every queued
		// service but starts at most one activity.
		for (int round = 0; round < 5; round++) {
			Intent service;
			while ((service = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
				String name = service.getComponent().getClassName();
				if (services.containsKey(name)) {
					// A later start only reaches onStartCommand, always with flags 0 and start id
					// 1.
					services.get(name).onStartCommand(service, 0, 1);
					continue;
				}
				try {
					Class<? extends Service> c = Class.forName(name).asSubclass(Service.class);
					services.put(name, Robolectric.buildService(c, service).create().startCommand(0, 1).get());
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			if (shadowOf(TestSupport.app()).peekNextStartedActivity() != null) {
				top = TestSupport.startNext();
			}
			ShadowLooper.idleMainLooper();
		}
		return top;
	}

	private static void screenshot(View view, File file) throws Exception {
		// Laid out at a fixed 480 x 800 with EXACTLY specs, the same size as the bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
