/*
 * Wraps the Universal Image Loader singleton to show remote images in ImageViews. It adds a shared
 * placeholder, memory and disk caching, and a fade-in the first time each URI finishes loading.
 * The constructor initialises the global loader once and builds base options. displayImage either
 * uses those options or rebuilds them from the same builder with a placeholder the caller
 * supplies.
 */
package com.telribex.expression.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telribex.expression.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;


public class ImageLoaderUtils {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private DisplayImageOptions.Builder builder;
	
	private DisplayImageOptions options;
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	public ImageLoaderUtils(Context context) {
		// The loader is a process-wide singleton, so it is initialised only if no earlier instance
		// has done it.
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.discovery_sgv_item_no_img)
			.showImageForEmptyUri(R.drawable.discovery_sgv_item_no_img)
			.showImageOnFail(R.drawable.discovery_sgv_item_no_img)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			;
		options = builder.build();
	}
	
	public void displayImage(String url, ImageView imageView, int defaultImg) {
		DisplayImageOptions displayOptions = options;
		// A value of -1 keeps the options built in the constructor.
		if (defaultImg == -1) {
			//use default image
		} else {
			// This changes the shared builder, so the new placeholder also carries into any later
			// build from it. The prebuilt options field is not affected.
			builder.showImageOnLoading(defaultImg)
				.showImageForEmptyUri(defaultImg)
				.showImageOnFail(defaultImg);
			displayOptions = builder.build();
		}
		imageLoader.displayImage(url, imageView, displayOptions, animateFirstListener);
	}
	
	/**
	 * Records URIs already shown by this instance in a synchronized list, so concurrent add and
	 * contains calls are serialized.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The 500 ms fade runs only the first time a URI completes for this instance;
				// later loads appear at once. A null bitmap does nothing.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
