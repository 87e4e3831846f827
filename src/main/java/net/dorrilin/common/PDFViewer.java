package net.dorrilin.common;

import android.os.Bundle;

/** Shows the PDF at the "url" extra through the Google Docs viewer, in a WebViewFragment. */
public class PDFViewer extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = new Bundle();
		arguments.putString("address", CustomLink.getGoogleDocViewerUrl(getIntent().getStringExtra("url")));
		setContentFragment(new WebViewFragment(), arguments);
	}
}
