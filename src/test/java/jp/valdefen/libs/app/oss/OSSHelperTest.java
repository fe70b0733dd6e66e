/*
 * Tests OSSHelper's licence support under Robolectric. One test parses the JSON that
 * getOSSLicenseNative returns and checks two library-to-licence entries. The other calls
 * showOSSLicenseNative, catches the intent it starts, builds OssLicensesMenuActivity from that
 * intent and reads its list.
 */
package jp.valdefen.libs.app.oss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import jp.valdefen.app.StartActivity;
import jp.valdefen.app.StartActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OSSHelperTest {

	@Test
	public void licencesMapEachLibraryToItsText() throws Exception {
		StartActivityTest.start(new Intent(Intent.ACTION_MAIN));
		JSONObject licences = new JSONObject(OSSHelper.getOSSLicenseNative());
		assertEquals(5, licences.length());
		assertEquals("The Apache Software License, Version 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0.txt",
				licences.getString("Android Support Library compat"));
		assertEquals("Android Software Development Kit License\nhttps://developer.android.com/studio/terms.html",
				licences.getString("play-services-basement"));
	}

	@Test
	public void licenceScreenListsTheLibraries() {
		StartActivity activity = StartActivityTest.start(new Intent(Intent.ACTION_MAIN));
		OSSHelper.showOSSLicenseNative();
		// The helper should start the licence screen from this activity, so the test reads the
		// intent back from it.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OssLicensesMenuActivity.class.getName(), started.getComponent().getClassName());
		ViewGroup content = Robolectric.buildActivity(OssLicensesMenuActivity.class, started).setup().get()
				.findViewById(android.R.id.content);
		// OssLicensesMenuActivity sets a bare ListView as its content, so that list is the content
		// frame's first child.
		ListView list = (ListView) content.getChildAt(0);
		assertEquals(5, list.getAdapter().getCount());
		// Items follow the line order of the raw resource third_party_license_metadata. Each item
		// is a line's text after its first whitespace-separated field.
		assertEquals("Android Support Library Annotations", list.getAdapter().getItem(0));
		assertEquals("play-services-basement", list.getAdapter().getItem(4));
	}
}
