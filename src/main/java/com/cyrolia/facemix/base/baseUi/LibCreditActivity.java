/*
 * Activity that shows, in the single text view of the platform's simple list-item layout, the text
 * of a stream that subclasses supply through openCreditStream.
 */
package com.cyrolia.facemix.base.baseUi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cyrolia.facemix.R;

import java.io.IOException;
import java.io.InputStream;

public abstract class LibCreditActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.simple_list_item_1);
		
		showCredits();
	}

	public void showCredits() {
		InputStream stream = openCreditStream();
		if (stream != null) {
			try {
				// The buffer is sized by available() and filled with one read, and the bytes are
				// decoded with the platform default charset; a null stream leaves the text empty.
				byte[] buffer = new byte[stream.available()];

				stream.read(buffer);
				stream.close();

				TextView libs = findViewById(android.R.id.text1);

				libs.setText(new String(buffer));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//override this method!
	public abstract InputStream openCreditStream();

}
