/*
 * Loads images from URLs into ImageViews on one background thread. displayImage shows cached
 * bitmaps directly; otherwise it queues a request and shows a placeholder. The loader thread waits
 * on the request stack, pops the newest request, downloads and caches the bitmap, and then posts
 * it to the view on the UI thread. The stack is guarded by synchronizing on itself and also serves
 * as the wait/notify monitor, while the cache is a synchronized map.
 */
package es.valridor.idbcn.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import cat.bcn.idbcn.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageManager {

	private class ImageRef {
		public String url;
		public ImageView imageView;
		public ImageRef(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}
	}
	
	/**
	 * Cache keyed by URL; entries are only added, never evicted.
	 */
	private Map<String, Bitmap> imageMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * A stack, so the most recently requested image is loaded first.
	 */
	private Stack<ImageRef> imageRefs = new Stack<ImageRef>();
	private Thread imageLoaderThread;
	
	public ImageManager(Context context) {
		if (imageLoaderThread == null) {
			imageLoaderThread = new Thread(new ImageQueueManager());
			// One step below normal priority, so downloads yield to the UI thread.
			imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			imageLoaderThread.start();
		}
	}
	
	public void clean(ImageView view) {
		synchronized (imageRefs) {
			// i advances only when nothing is removed, because remove shifts the next element down
			// to index i.
			for (int i=0; i<imageRefs.size();) {
				if (imageRefs.get(i).imageView == view)
					imageRefs.remove(i);
				else ++i;
			}
		}
	}
	
	private void queueImage(String url, ImageView imageView) {
		// This ImageView might have been used for other images, so we clear 
        // the queue of old tasks before starting.
        clean(imageView);
        ImageRef p = new ImageRef(url, imageView);
        synchronized (imageRefs) {
                imageRefs.push(p);
                // notifyAll wakes the loader if it is waiting on an empty stack.
                imageRefs.notifyAll();
        }
        // Start thread if it's not started yet
        if (imageLoaderThread.getState() == Thread.State.NEW)
               imageLoaderThread.start();
	}	
	
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = imageMap.get(url);
	    
		if (bitmap == null) {
		    try {
		        URL aUrl = new URL(url);
		        URLConnection conn = aUrl.openConnection();
		        InputStream is = conn.getInputStream();
		        // A failed download or an undecodable stream leaves bitmap null, and the caller
		        // then leaves the view unchanged.
		        bitmap = BitmapFactory.decodeStream(is);
		        is.close();
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    }
		}
	    
		return bitmap;
	}
	
	
	private class ImageQueueManager implements Runnable {
		
	    @Override
	    public void run() {
			try {
				// The loop runs until the thread is interrupted while waiting, which ends run().
				while (true) {
					// Thread waits until there are images in the queue to be retrieved
					synchronized (imageRefs) {
						if (imageRefs.size() == 0) {
							// wait releases the stack's lock until queueImage pushes a request and
							// calls notifyAll.
							imageRefs.wait();
						}
					}
					// When there is at least one image in the queue, it is retrieved
					if (imageRefs.size() != 0) {	
						final ImageRef imageToLoad;
						Bitmap bmp;
						synchronized (imageRefs) {
							imageToLoad = imageRefs.pop();
							bmp=null;
						}
						try {
							bmp = getBitmap(imageToLoad.url);
						} catch (Throwable e) {
						}
						if (bmp != null) {
							imageMap.put(imageToLoad.url, bmp);
							// The view's context must be an Activity for runOnUiThread, since
							// views may be updated only from the UI thread.
							Activity a = (Activity)imageToLoad.imageView.getContext();
							final Bitmap finalBmp = bmp;
							// Need to do this to run on UI thread
							a.runOnUiThread(new Runnable() {
						        @Override
								public void run() {
									imageToLoad.imageView.setImageBitmap(finalBmp);
						        }
						    });
						}
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	public void displayImage(String url, Activity activity, ImageView imageView) {
        if (imageMap.containsKey(url)) {
        	imageView.setImageBitmap(imageMap.get(url));
        } else {
            queueImage(url, imageView);
            // The placeholder stays until the loader posts the downloaded bitmap, and stays for
            // good if the download fails.
            imageView.setImageResource(R.drawable.menu_default);
        }
    }

}
