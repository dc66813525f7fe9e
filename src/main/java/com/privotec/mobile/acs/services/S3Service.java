/*
 * Downloads remote files by key from the configured s3CloudFrontDomain, writes them to local paths
 * and reports each outcome to native code through S3ServiceWrapperJni. loadRemoteResource appends
 * to m_Queue and wakes one worker thread, started by internalInit, which handles requests one at a
 * time in FIFO order. A request is fetched only when a domain was configured at init and a network
 * is active; otherwise, or when the download yields nothing, "fileNotReachable" is sent. A missing
 * remote file gives "fileDoesntExist" and a written file "fileLoaded", each also passed to
 * ConfigurationService. Each fetched request logs through mainActivity, so setMainActivity needs
 * to run before the first one.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Singleton
public class S3Service {

	boolean m_validConfiguration = false;
	private BaseActivity mainActivity;
	SynchronizeObj m_Sync = new SynchronizeObj();
	Queue<requestData> m_Queue = new LinkedList<requestData>();
	/**
	 * Sentinel that request returns on FileNotFoundException; runRequest matches it with
	 * Arrays.equals, so a downloaded body of exactly these three bytes is handled the same way.
	 */
	static byte[] fileDoesNotExists = { '4', '0', '4' };

	@Inject
	ConfigurationService configurationService;
  @Inject
  private ApplicationService applicationService;
	
	private class requestData
	{
		public requestData(String resource, String path)
		{
			m_Resource = resource;
			m_Path = path;
		}
		
		String m_Resource;
		String m_Path;
	};
	
	/**
	 * Monitor the worker sleeps on while the queue is empty; loadRemoteResource wakes it after
	 * each add.
	 */
	private class SynchronizeObj
	{
	    public void doNotify()
	    {
	        synchronized (this)
	        {
	            notify();
	        }
	    }
	
	    public void doWait()
	    {
	        synchronized (this)
	        {
	            try
	            {
	                // One wait is enough: after any wakeup, including a spurious one or an
	                // interrupt, which is swallowed, the worker loop tests the queue again.
	                if (m_Queue.isEmpty()) wait();
	            }
	            catch (InterruptedException e) {}
	        }
	    }
	}

	/**
	 * Null or empty responses and write failures all end as "fileNotReachable"; missing parent
	 * directories are created before writing.
	 */
	private void runRequest(String resource, String path){
		byte[] response = request(resource);
		mainActivity.log("loadRemoteResource: "+resource);
		if( response != null && response.length > 0){
			if (Arrays.equals(response, fileDoesNotExists)) {
				updateFileDoesNotExist(resource);
				return;
			}
			
			File file = new File(path);
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			try {
				FileUtils.writeByteArrayToFile(file, response);
				configurationService.fileLoaded(resource);
				new S3ServiceWrapperJni().notifyWrapper("fileLoaded", resource);
			} catch (IOException e) {
				e.printStackTrace();
				new S3ServiceWrapperJni().notifyWrapper("fileNotReachable", resource);
			}
		}else{
			new S3ServiceWrapperJni().notifyWrapper("fileNotReachable", resource);
		}
	};
	
	private void updateFileDoesNotExist(String resource)
	{
		configurationService.fileDoesNotExists(resource);
		new S3ServiceWrapperJni().notifyWrapper("fileDoesntExist", resource);
	};
	
	void executeThread()
	{
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// The loop has no exit, so the worker runs for the life of the process.
				while(true){
					requestData request = null;
					// doWait checks the queue again under its lock, so a notify sent before it
					// waits is not lost.
					if(m_Queue.isEmpty())
					{
						m_Sync.doWait();
					}
					else
					{
						synchronized(m_Queue)
						{
							// Polled under the m_Queue lock, the same one loadRemoteResource holds
							// while adding.
							request = m_Queue.poll();
						}
						
						if(request != null){
							if(m_validConfiguration && hasNetwork()){
								runRequest(request.m_Resource, request.m_Path);
							}
							else{
								S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
								s3wrapperJni.notifyWrapper("fileNotReachable", request.m_Resource);
							}
						}
					}
				}
			}
		});
		t.start();
	}

	String getCloudFrontDomain()
	{
    String cloudFrontDomain = configurationService.get("s3CloudFrontDomain");
    // An empty setting counts as unset, which keeps m_validConfiguration false and makes request
    // return null.
    if (cloudFrontDomain == null || cloudFrontDomain.isEmpty()) {
      cloudFrontDomain = null;
    }

		return cloudFrontDomain;
	}

	public boolean hasNetwork()
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager) applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Only tests that an active network exists, not that it is connected.
	    return activeNetworkInfo != null;
	}
	
	@Inject
	public void internalInit() {
		try {
			if(getCloudFrontDomain()!=null){
				m_validConfiguration = true;
			}
		} catch (Exception e) {
			mainActivity.log("S3Service::internalInit (Exception) - " + e.getMessage());
		}
		executeThread();
	}

	public void loadRemoteResource(String resource, String path) {
		synchronized(m_Queue)
		{
			m_Queue.add(new requestData(resource, path));
		}
		m_Sync.doNotify();
	}
	
	public void remoteConfigurationUpdateDone(){
		new S3ServiceWrapperJni().notifyWrapper("remoteConfigUpdateDone", "");
	}

	byte[] request(String key) {
		byte[] responseBytes = null;
    String cloudFrontDomain = getCloudFrontDomain();
    if (cloudFrontDomain != null) {
			try {
				// Exactly one '/' joins domain and key: "cdn" with key "a/b.json" gives
				// "cdn/a/b.json", and "cdn/" gives the same.
				String urlStr = cloudFrontDomain;
				if (!urlStr.endsWith("/")) {
					urlStr = urlStr + "/";
				}
				urlStr = urlStr + key;
				URL myFileURL = new URL(urlStr);
				InputStream response = myFileURL.openStream();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {
					IOUtils.copy(response, outputStream);
				} finally {
					IOUtils.closeQuietly(response);
				}
				responseBytes = outputStream.toByteArray();
			}catch (FileNotFoundException Ex) {
				String errorCode = Ex.getMessage();
				if (errorCode != null) {
					mainActivity.log("S3Service::request (FileNotFoundException) - " + errorCode);
				}
				responseBytes = fileDoesNotExists; 
			}catch (Exception Ex) {
				String errorCode = Ex.getMessage();
				if (errorCode != null) {
					mainActivity.log("S3Service::request (Exception) - " + errorCode);
				}
			}
		}
		return responseBytes;
	}

	public void setMainActivity(BaseActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

}
