package net.dorrilin.common;

import android.os.Bundle;
import android.widget.FrameLayout;

/** Shows the PDF at the "url" extra through the Google Docs viewer, in a WebViewFragment. */
public class PDFViewer extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.root);
		setContentView(frame);
		if(savedInstanceState != null) return; // the fragment manager brings the fragment back
		Bundle arguments = new Bundle();
		arguments.putString("address", CustomLink.getGoogleDocViewerUrl(getIntent().getStringExtra("url")));
		WebViewFragment fragment = new WebViewFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).commit();
	}
}
