/*
 * Builds and saves images and e-mails for the app: it reads text from assets or streams, writes
 * screenshots as JPEG files into the public pictures folder, and opens a send chooser with an
 * optional attachment. Both the screenshot-saving path and the mail path run on a new background
 * thread and go through takeScreenShot, which gets a bitmap from the screenshot interface, writes
 * it to disk and asks the media scanner to index it. The activity and the screenshot interface are
 * shared state set through the setters, and both must be set before the methods that use them are
 * called. The injected application service supplies the context for scanning.
 */
package com.privotec.mobile.acs.services;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.Display;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Singleton
public class EmailComposerService
{
	
	/**
	 * Supplies assets, the window manager, the UI thread and the logging switch; it is null until
	 * setMainActivity runs.
	 */
	private BaseActivity mainActivity;
	@Inject ApplicationService applicationService;
	/**
	 * Source of captured bitmaps; takeScreenShot dereferences it, so it must be set first.
	 */
	private TakeScreenShotInterface screenShotInterface;
	
	
	//Read content of the txt file.
	public String ReadTextFile(InputStream inputStream){
		// Bytes are copied in 1024-byte chunks until read returns -1. On an IOException the bytes
		// gathered so far are still returned, and toString decodes them with the platform default
		// charset.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		try{
			int result;
			while ((result = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, result);
			}
			outputStream.close();
			inputStream.close();
		}
		catch(IOException e){
			if (mainActivity.isLogEnable())
			{
				System.out.println("Something's wrong in reading the file");
				e.printStackTrace();
			}
		}
		return outputStream.toString();
	}
	
	public boolean canSave() {
		boolean canSave = checkExternalMedia();
		if (!canSave) return false;
		
		//Check whether a file can be created in the public pictures folder
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Probe file: createNewFile leaves an existing file alone, so the result is also true when
		// the probe is still there from an earlier call.
		File file = new File(path, "DemoPicture.jpg");
		try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.exists();
	}
	//Check Android device have external media to store the screenshot to disk
    public boolean checkExternalMedia(){
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts; media mounted read-only returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
        // Can read and write the media    
    }
	
	public String getDateTime() {
		 // Month-day-year with hours on a 12-hour clock and no AM/PM marker, in the PST zone, so
		 // 15:05 Pacific time ends in _03:05.
		 DateFormat df = new SimpleDateFormat("MM-dd-yyyy_hh:mm");
		 df.setTimeZone(TimeZone.getTimeZone("PST"));
		 return df.format(new Date());
	}
	
	//Read the txt file from assests folder.
	public String getHTMLContents(String path){

		// Returns the whole asset as text, or null when the asset can't be opened or read.
		AssetManager assetManager = mainActivity.getAssets();
		InputStream inputStream = null;
	
		try {

			inputStream = assetManager.open(path);
			return ReadTextFile(inputStream);
	
		} catch (IOException e) {
			if (mainActivity.isLogEnable())
			{
				System.out.println("Could not read File!!");
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (mainActivity.isLogEnable())
			{
				System.out.println("Something's wrong in reading file");
				e.printStackTrace();
			}
		}
		return null;
	}

	public void saveToPhotoGallery(final float originX, final float originY, final float width, final float height) {
		
		final File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
        Date dateNow = new Date();
       

        // Second-resolution name on a 24-hour clock: two saves in the same second target the same
        // file.
        SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd-HHmmss");
        StringBuilder nowYYYYMMDD = new StringBuilder( dateformatYYYYMMDD.format( dateNow ) );
        
        final File screenShotFile = new File(pictureDir, nowYYYYMMDD + ".jpg");
		
        Thread thread = new Thread() {
			public void run(){
				if (checkExternalMedia()){	
					
					// Removes any file of the same name first so the new capture replaces it.
					// Without mounted media nothing is written and nothing is logged.
					screenShotFile.delete();
					if (!takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, width, height)){
						mainActivity.log("Screenshot wasn't created.");
						return;
					}
					
				
					/* Let the media scanner index the new file */
					MediaScannerConnection.scanFile(applicationService.getContext(),
							new String[] { screenShotFile.getAbsolutePath() },
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									mainActivity.log("ExternalStorageScanned " + path + ":");
									mainActivity.log("ExternalStorage-> uri=" + uri);
								}

							});
				}
			}
			
		};
		// Returns at once; the capture and save finish later on the thread, so the caller gets no
		// result.
		thread.start();
	}
	
	//Move the given file into the public pictures folder
	public void saveToPhotoGallery(String fileName) {
		File destinationFile = null;
		File pictureDir = null;
		// The move uses renameTo, which returns false, for example when source and destination are
		// on different file systems; the source then stays where it was.
		File fileToMove = new File(fileName);
		pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		Date dateNow = new Date();
		SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd-HHmmss");
		StringBuilder nowYYYYMMDD = new StringBuilder( dateformatYYYYMMDD.format( dateNow ) );
		// The new name comes from the current time, as in the capture path, so the original file
		// name is dropped.
		destinationFile = new File(pictureDir, nowYYYYMMDD + ".jpg");
		
		if(fileToMove.renameTo(destinationFile)){
			System.out.println("File is moved successful!");
			/* Let the media scanner index the moved file */
			MediaScannerConnection.scanFile(applicationService.getContext(),
					new String[] { destinationFile.toString() },
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					mainActivity.log("ExternalStorageScanned " + path + ":");
					mainActivity.log("ExternalStorage-> uri=" + uri);
					}
					
			});
		}else{
			System.out.println("File is failed to move!");
		}
	}
	
	public void sendMail(final String mailTo, final String mailSubject, final String mailBody, 
									final String attachmentFilePath, 
									final float originX, final float originY, final float width, final float height,
									final boolean takeCapture)
	{
		final File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Fixed name: each screenshot captured for a mail overwrites the previous one.
		final File screenShotFile = new File(pictureDir, "PrivoTecScreenShot.jpg");
		
		Thread thread = new Thread() {
			public void run(){
				 final Intent i = new Intent(Intent.ACTION_SEND);
				 i.setType("text/html");
				 i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
				 i.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
				 // Html.fromHtml turns the HTML body into styled text, so markup shows as
				 // formatting rather than as tags.
				 i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
				 // A non-empty attachment path takes precedence: takeCapture is then ignored. A
				 // capture is attempted only when the path is null or empty.
				 if (attachmentFilePath != null && attachmentFilePath.length() != 0){
					File dir = applicationService.getExternalFilesDir();
					 // The attachment is added only when the app's external files directory is
					 // available.
					 if (dir != null){
						 File sourceFile = new File("", attachmentFilePath);
						 if (sourceFile.exists()){					 
							 // Save a compressed version of the image; a file that is no image is
							 // attached as it is.
							 Bitmap bmp = BitmapFactory.decodeFile(attachmentFilePath, null);
							 // The file at the attachment path is overwritten in place at JPEG
							 // quality 60. If writing fails the message is printed and the file is
							 // still attached.
							 if (bmp != null) {
								 try {
									 FileOutputStream fOut = new FileOutputStream(attachmentFilePath);
									 try {
										 bmp.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
										 fOut.flush();
									 } finally {
										 fOut.close();
									 }
								 } catch (FileNotFoundException e) {
									 System.out.println("Screenshot wasn't created.");
								 } catch (IOException e) {
									 System.out.println("Screenshot wasn't created.");
								 }
							 }
							 i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sourceFile));
							 
							 
						 }
						 else{
							 mainActivity.log("Screenshot wasn't created.");
						 }					 
					}					 
				 }
				 else{
					 // Without an attachment path a screenshot is attached only when takeCapture
					 // is set, media is mounted and the capture succeeds; otherwise the chooser
					 // opens with no attachment.
					 if (takeCapture)
					 {
						 if (checkExternalMedia()){
							screenShotFile.delete();
							if (takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, width, height))
							{
								if (screenShotFile.exists()){
									i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenShotFile));
								}
								else{
									mainActivity.log("Screenshot wasn't created.");
								}					 
					        }					
						}					 
					}					 
				}

				try {
					// The chooser is posted to the activity's UI thread. The intent is final so
					// the posted runnable can use it.
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
						}
					});

				} catch (android.content.ActivityNotFoundException ex) {
					mainActivity.log("There are no email clients installed.");
				}				
				
			}
			
		};
		thread.start();
	}

	// Setter method of mainActivity.
	public void setMainActivity(BaseActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	public void setScreenShotInterface(TakeScreenShotInterface ssInterface)
	{
		screenShotInterface = ssInterface;
	}
	
	public boolean takeScreenShot(String fileName, float originX, float originY, float width, float height)
	{
		// The interface captures the region first. A null result falls back to a solid magenta
		// bitmap covering the same share of the display.
		Bitmap bitmap = screenShotInterface.takeScreenShot(originX, originY, width, height);
		if (bitmap == null)
		{
			Display display = mainActivity.getWindowManager().getDefaultDisplay();
			// width and height are percentages of the display size, rounded up: a 1080-pixel-wide
			// display with width 33.3 gives ceil(359.64) = 360 pixels.
			int ssWidth = (int)Math.ceil((display.getWidth() * width) / 100.0);
			int ssHeight = (int)Math.ceil((display.getHeight() * height) / 100.0);
			bitmap = Bitmap.createBitmap(ssWidth, ssHeight, Bitmap.Config.ARGB_8888);						
		    bitmap.eraseColor(Color.MAGENTA);
		}
		
        boolean ret = false;

		try{
			File imgPath = new File(fileName);
			// Creates the parent folders the target path needs before the stream is opened.
			imgPath.getParentFile().mkdirs();
	        OutputStream fout = new FileOutputStream(imgPath);
	        // JPEG quality 80; the file is then handed to the media scanner so it shows up in the
	        // gallery.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
	        
	        fout.flush();
	        fout.close();

			/* Let the media scanner index the new file */
			MediaScannerConnection.scanFile(applicationService.getContext(),
  				 new String[] { imgPath.toString() }, null,
  				 new MediaScannerConnection.OnScanCompletedListener() {
  				 public void onScanCompleted(String path, Uri uri) {
   				mainActivity.log("ExternalStorageScanned " + path + ":");
   				mainActivity.log("ExternalStorage-> uri=" + uri);
  				}
 			});
	        ret = true;
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
        
        return ret;
	}
}
