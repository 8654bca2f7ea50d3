/*
 * Turns a list of ImageItem into rows showing a label and an image. The image comes from a
 * resource id or is fetched by ImageLoader from a URL. The adapter holds the same list object that
 * ArrayAdapter received, so entries appended by addItem are read by getCount, getItem and getView.
 * getCachedPath asks the same loader for its file for a URL.
 */
package com.cyrolia.facemix.packA;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolia.facemix.base.baseB.ImageLoader;

import java.util.List;

public class ImageListAdapter extends ArrayAdapter<ImageItem> {
	List<ImageItem> items = null;
	private ImageLoader imageLoader = null;
	private int textViewId = 0;
	private int imageViewId = 0;

	public ImageListAdapter(Context context, int resource, int textViewResourceId, int imageViewResourceId, List<ImageItem> objects, int iconSize) {
		super(context, resource, textViewResourceId, objects);
		// Items refers to the caller's list object, not a copy.
		items = objects;
		if (imageLoader != null) {
			imageLoader.clearImages();
			imageLoader = null;
		}
		textViewId = textViewResourceId;
		imageViewId = imageViewResourceId;
		imageLoader = new ImageLoader(context);
		imageLoader.targetSize = iconSize;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ImageItem getItem(int position) {
		// Positions past the end give null instead of throwing; a negative position still throws
		// from List.get.
		if (position >= items.size()) return null;
		return items.get(position);
	}

	public void addItem(int id, int imageResId, String url, String desc) {
		// Ids are kept unique by a linear scan, so a repeated id is silently ignored.
		for (int i = 0; i < items.size(); i++) if (id == items.get(i).itemId) return; // exists already
		ImageItem c = new ImageItem();
		c.itemId = id;
		c.imageResId = imageResId;
		c.imageUrl = url;
		c.label = desc;
		items.add(c);
	}

	public String getCachedPath(String url) {
		return imageLoader.getFile(url).getAbsolutePath();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row, and the image and label are then overwritten.
		View v = super.getView(position, convertView, parent);
		if (position < items.size()) {
			ImageView image = v.findViewById(imageViewId);
			TextView name = v.findViewById(textViewId);
			ImageItem item = items.get(position);
			if (item != null) {
				// A resource id above zero wins, so the default -1 falls through to the URL. If
				// the URL is empty, a reused row keeps its old image.
				if (item.imageResId > 0)
					image.setImageResource(item.imageResId);
				else if (item.imageUrl != null && item.imageUrl.length() > 0)
					imageLoader.display(item.imageUrl, image);
				name.setText(item.label);
			}
		}
		return v;
	}
}
