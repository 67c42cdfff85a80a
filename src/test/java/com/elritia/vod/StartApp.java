package com.elritia.vod;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp): the app on the Robolectric phone from its
 * launcher until the home screen shows; prints the home screen's texts and saves a screenshot to
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		final TestPhone phone = new TestPhone();
		phone.launchApp();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity);
		for (int i = 0; i < 30; i++) {
			phone.pump();
		}
		Activity home = phone.top();
		View root = home.getWindow().getDecorView();
		for (String text : TestPhone.texts(root)) {
			System.out.println(text);
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}
}
