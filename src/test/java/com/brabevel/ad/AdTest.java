package com.brabevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brabevel.Host;
import com.brabevel.R;
import com.brabevel.Servers;
import com.brabevel.state.Fresh;
import com.brabevel.taobao.TaoBaoAdActivity;

import cn.domob.android.ads.DomobAdView;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	/** Job 38: the server's ad reply caches the splash image, puts the Domob banner on the rank page, and the Taobao button opens its page, whose upload gets the picked file. */
	@Test
	public void splashCachedBannerShownTaobaoOpens() throws Exception {
		Fresh.reset();
		Fresh.register("ad");
		Servers.start().setAd(Fresh.email, AdHelper.TYPE_AD_DOMOB, AdHelper.SW_AD_SPLASH | AdHelper.SW_AD_BANNER, 1);
		Host h = Fresh.login();
		h.waitFor(2);
		assertTrue(AdHelper.getCachedAdFile().getPath(), AdHelper.getCachedAdFile().length() > 0);

		Fresh.sidebar(h, 2);
		h.waitFor(1);
		ViewGroup ads = (ViewGroup) h.top().findViewById(R.id.adcontainer);
		assertTrue(ads.getChildCount() > 0 && ads.getChildAt(0) instanceof DomobAdView);

		Fresh.sidebar(h, 0);
		h.tap("iv_btn_taobao");
		h.settle();
		assertEquals(TaoBaoAdActivity.class, h.top().getClass());

		// the page asks to upload a file, and the user picks a picture in the chooser
		WebView web = (WebView) h.find("wv_taobao");
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		Method chooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
		chooser.setAccessible(true);
		final List<Uri> picked = new ArrayList<Uri>();
		chooser.invoke(chrome, new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				picked.add(value);
			}
		}, "image/*");
		h.settle();
		h.image("src/main/res/drawable/icon.png");
		h.settle();
		assertEquals(Arrays.asList(Uri.fromFile(new File("src/main/res/drawable/icon.png"))), picked);
	}
}
