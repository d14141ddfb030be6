/*
 * Watches the stream storage folders of a configured set of application instances and keeps one
 * media caster stream running per matching file. onServerInit reads the server properties,
 * resolves each listed instance through its vhost and registers a StartupStreamsAppInstance for it
 * in appInstances. It then starts a daemon StartupStreamsMonitorThread. That thread wakes on a
 * fixed sleep interval and, once the monitor frequency has elapsed, runs a scan pass on every
 * registered instance. Each pass starts streams for newly found files and stops streams whose
 * files are gone. onServerShutdownStart asks the thread to stop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2 {

	/**
	 * Keyed by vhost name joined with the instance context string. It is filled only in
	 * onServerInit before the monitor thread starts, so Thread.start makes every entry visible to
	 * that thread, which then only reads the map.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null unless at least one instance was registered, and is cleared again when shutdown
	 * starts.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	class StartupStreamsFile {
		/**
		 * Set during a scan pass when the file is still present; any file still false when the
		 * pass ends is treated as removed.
		 */
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName) {
			this.fileName = fileName;
		}
		
		public boolean isTouched() {
			return touched;
		}

		public void setTouched(boolean touched) {
			this.touched = touched;
		}

		public String getFileName() {
			return fileName;
		}
	}
	
	class StartupStreamsAppInstance {
		String name = "";
		/**
		 * Keyed by the file's path relative to the storage folder, including its subfolder prefix.
		 * An entry is added when its stream is started and removed when it is stopped.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.getChars("", 22 + 32);
		String mediaCasterType = Base64.getChars("", -55 - 39);
		String[] extensionFilters = new String[0];
		String extensionFilterText = Base64.getChars("", 35 * 59);

		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance) {
			this.name = name;
			this.appInstance = appInstance;
		}
		
		/**
		 * Each lookup falls back to the field's current value, so values given through the setters
		 * before init act as defaults that the application instance's own properties can override.
		 * The filter array is rebuilt only here, so setExtensionFilter(String) has no effect until
		 * init runs.
		 */
		public void init() {
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(FileChunk.replace(42 - 46, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(FileChunk.replace(29 - 5, ""), mediaCasterType);
			extensionFilterText = props.getPropertyStr(Base64.getChars("", 1 - 36), extensionFilterText);
			this.loadExtensionFilters();

			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.replace(497 / 102, "")+this.name+FileChunk.replace(652 / 209, "")+streamStoragePath);
		}
		
		private final void loadExtensionFilters() {
			// Pieces are trimmed and blank ones dropped; for example the pieces " mp4 ", "" and
			// "flv" yield the filters "mp4" and "flv".
			String filterStrings[] = extensionFilterText.split(FileChunk.replace(40 - 36, ""));
			List<String> filterList = new ArrayList<String>();
			for(int i=0; i<filterStrings.length; i++) {
				String filterStr = filterStrings[i].trim();
				if(filterStr.length() > 0)
					filterList.add(filterStr);
			}
			// With no non-blank piece the array is empty, which makes scanDirectory skip every
			// file.
			if(filterList.size() > 0) {
				extensionFilters = new String[filterList.size()];
				int i=0;
				for(String filterStr : filterList) {
					extensionFilters[i] = filterStr;
					i++;
				}
			}
			else
				extensionFilters = new String[0];			
		}
		
		private final void resetTouched() {
			for(StartupStreamsFile streamsFile : files.values()) {
				streamsFile.setTouched(false);
			}
		}
		
		private final List<String> getUntouchedFileNames() {
			List<String> untouchedFiles = new ArrayList<String>();
			for(StartupStreamsFile streamsFile : files.values()) {
				if(!streamsFile.isTouched())
					untouchedFiles.add(streamsFile.getFileName());
			}
			return untouchedFiles;
		}
		
		// Marks known files as touched and collects files not yet known into newFiles
		private final void scanDirectory(File dir, String subFolder, List<String> newFiles) {
			try {
				// If listing fails or returns null, the folder contributes nothing, so known files
				// below it stay untouched and their streams are stopped on this pass.
				File files[] = null;
				try {
					files = dir.listFiles();		
				}
				catch (Exception e) {
				}
				
				if (files != null) {
					for (int x = 0; x < files.length; x++) {
						File file = files[x];
	
						String fileName = file.getName();
						if (fileName.equals("") || fileName.equals(FileChunk.replace(-16 - 57, "")))
							continue;
	
						if (file.isDirectory()) {
							String subDirName = subFolder;
							if(subDirName.length() > 0){
								subDirName += "";
							}
							// Files found below this folder are keyed with the subfolder name in
							// front, matching the keys stored in files.
							scanDirectory(file, subDirName + fileName, newFiles);
						} else if (file.isFile()) {
							int extensionIndex = 0;
							// Case-insensitive suffix test: "Clip.MP4" matches the filter "mp4".
							// When nothing matches, the index ends equal to the array length and
							// the file is skipped.
							for(; extensionIndex<extensionFilters.length; extensionIndex++) {
								if(fileName.toLowerCase().endsWith(extensionFilters[extensionIndex].toLowerCase()))
									break;
							}
							if(extensionIndex == extensionFilters.length)
								continue;
							
							if (subFolder.length() > 0) {
								fileName = subFolder + "" + fileName;
							}
							
							// A known file is only marked as still present; an unknown one is
							// reported back to run, which starts it after the scan.
							StartupStreamsFile foundFile = this.files.get(fileName);
							if(foundFile != null) {
								foundFile.setTouched(true);
							}
							else {
								newFiles.add(fileName);
							}
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
		
		/**
		 * Each file is registered before its stream is started, so a start that throws is only
		 * logged and the file stays known and is not retried while it remains in the folder.
		 */
		private final void startStreams(List<String> newFiles) {
    		for(String newFile : newFiles) {
    			StartupStreamsFile foundFile = new StartupStreamsFile(newFile);
    			files.put(newFile, foundFile);
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 486 / 75)+this.name+Base64.getChars("", 3 * 3)+newFile);
    			try {
    				appInstance.startMediaCasterStream(newFile, streamPrefix, this.mediaCasterType);
    			}
    			catch(Exception ex) {
    				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.replace(684 / 172, "")+this.name+""+newFile+FileChunk.replace(475 / 80, "")+ex.toString());
    			}
    		}
			
		}
		
		/**
		 * The entry is removed before the stop call, so a stop that throws is logged and the file
		 * is forgotten anyway.
		 */
		private final void stopStreams(List<String> untouchedFiles) {
    		for(String untouchedFile : untouchedFiles) {
    			files.remove(untouchedFile);
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 855 / 225)+this.name+FileChunk.replace(9 * 45, "")+untouchedFile);
    			
    			try {
    				appInstance.stopMediaCasterStream(untouchedFile);
    			}
    			catch(Exception ex) {
    				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.getChars("", 179 / 39)+this.name+""+untouchedFile+Base64.getChars("", 1187 / 190)+ex.toString());
    			}
    		}			
		}
		
		/**
		 * One scan pass. If the storage path is null or missing, nothing is reset or stopped, so
		 * running streams are left as they are.
		 */
		public void run() {

			try {
				String streamStoragePath = appInstance.getStreamStoragePath();
		        if(streamStoragePath != null) {
		            File storageDir = new File(streamStoragePath);
		            
		            if(storageDir.exists()) {
		            	resetTouched();
		            	
		            	ArrayList<String> newFiles = new ArrayList<String>();
		            	
		            	scanDirectory(storageDir, "", newFiles);
		            	
		            	// Must be taken before startStreams, since new entries are created
		            	// untouched and would otherwise be stopped at once. Example: known {a, b}
		            	// with folder now holding b and c gives newFiles [c] and untouched [a]; c
		            	// is started and a is stopped.
		            	List<String> untouchedFiles = getUntouchedFileNames();
		            	
		            	startStreams(newFiles);
		            	
		            	stopStreams(untouchedFiles);
		            }
		        }
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.getChars("", 1043 / 204)+this.name+FileChunk.replace(2 + 21, "")+e.toString());
			}
			
		}

		public String getStreamPrefix() {
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) {
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() {
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) {
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter() {
			return extensionFilters;
		}

		public void setExtensionFilter(String[] extensionFilters) {
			this.extensionFilters = extensionFilters;
		}
		
		public void setExtensionFilter(String extensionFilterText) {
			this.extensionFilterText = extensionFilterText;
		}
	}
	
	class StartupStreamsMonitorThread extends Thread {
		/**
		 * Both values are in milliseconds: scans are spaced by monitorFrequency, while
		 * sleepInterval sets how often the loop wakes to check.
		 */
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * A negative value forces a scan on the first loop iteration.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		public void stopRunning() {
			synchronized (this) {
				running = false;
			}
		}
		
		public void setMonitorFrequency(int frequency) {
			monitorFrequency = frequency;
		}
		
	    @Override
	    public void run()  
	    {  
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.replace(43 * 41, ""));
			
			while(true) {
				synchronized(this) {
					if(!running)
						break;
				}
				
				long currentRunTime = System.currentTimeMillis();
				// With frequency 1000 and sleep 250, a scan runs on roughly every fourth wake-up.
				if(lastRunTime < 0 || (currentRunTime-lastRunTime) >= monitorFrequency) {
					for(StartupStreamsAppInstance appInstance : appInstances.values()) {
						appInstance.run();
					}
					
					// Taken after all passes finish, so the time spent scanning does not count
					// toward the next interval.
					lastRunTime = System.currentTimeMillis();
				}
				
				try {
					// Checked again before sleeping so a stop request is seen without another
					// scan. The thread is never interrupted, so stopping waits for any pass in
					// progress plus at most one sleep.
					synchronized(this) {
						if(!running)
							break;
					}
					Thread.sleep(sleepInterval);
				}
				catch(Exception ex) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.getChars("", 1234 / 240)+ex.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.replace(1433 / 227, ""));
	    } 
	}
	
	public void onServerConfigLoaded(IServer server) {
		
	}

	public void onServerCreate(IServer server) {
		
	}

	public void onServerInit(IServer server) {
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.replace(3 - 8, ""));
		
		String streamInfo = "";
		int monitorFrequency = 1000;
		String defaultStreamPrefix = FileChunk.replace(11 * 37, "");
		String defaultMediaCasterType = Base64.getChars("", 62 - 35);
		String defaultExtensionFilter = FileChunk.replace(25 - -34, "");
		// The instance list, scan frequency and per-instance defaults all come from server-level
		// properties, each with the local fallback set just above.
		String originInfo = props.getPropertyStr(FileChunk.replace(-66 - -45, ""), streamInfo);
		int frequency = props.getPropertyInt(FileChunk.replace(44 - -37, ""), monitorFrequency);
		String defaultPrefix = props.getPropertyStr(Base64.getChars("", 88 - 61), defaultStreamPrefix);
		String defaultCaster = props.getPropertyStr(Base64.getChars("", 25 * 19), defaultMediaCasterType);
		String defaultFilters =props.getPropertyStr(Base64.getChars("", 58 - -46), defaultExtensionFilter);
		
		// A missing list is treated like an empty one, which leads to the warning at the end and
		// no monitor thread.
		if(originInfo == null)
			originInfo = "";
		
		if(originInfo.length() > 0) {
			String appNames[] = originInfo.trim().split(FileChunk.replace(45 + 68, ""));
			for(int x=0; x<appNames.length; x++) {
				String appName = appNames[x].trim();
				if(appName.length() > 0) {
					int indexOfDelimiter, indexOfDelimiterVHost;
					String appPath = appName;
					String instanceName = FileChunk.replace(60 - 37, "");
					String vhostName = FileChunk.replace(4 - -15, "");
					if((indexOfDelimiterVHost = appName.indexOf("")) >= 0) {
						vhostName = appName.substring(0, indexOfDelimiterVHost);
						appPath = appName.substring(indexOfDelimiterVHost+1);
					}
					if((indexOfDelimiter = appPath.indexOf("")) >= 0) {
						instanceName = appPath.substring(indexOfDelimiter+1);
						appPath = appPath.substring(0, indexOfDelimiter);
					}

					IApplicationInstance appInst = null;
					IApplication app = null; 
					IVHost vhost = VHostSingleton.getInstance(vhostName);
					if(vhost == null) {
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.getChars("", 369 / 101)+vhostName);
					}
					else {
						// The vhost's application write lock is held while the application and
						// instance are looked up, and the finally block releases it even when the
						// lookup throws.
						WMSReadWriteLock lock = vhost.getApplicationLock();
						
						lock.writeLock().lock();
						try {
							app = vhost.getApplication(appPath);
							if(app != null) {
								appInst = app.getAppInstance(instanceName);
								if(appInst != null) {
									appInst.setApplicationTimeout(0);
								}
							}
							else
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.replace(-19 - -12, "")+appPath+Base64.getChars("", 736 / 158));
						}
						catch(Exception ex) {
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.replace(36 + 89, "")+ex.toString());
						}
						finally {
							lock.writeLock().unlock();
						}
					}
					
					// appInst is still null when the vhost, application or instance could not be
					// found, in which case the entry is only warned about.
					if(appInst != null) {
						// A later entry producing the same key replaces the earlier registration
						// in appInstances.
						String appKey = vhost.getName()+""+appInst.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 43 * 25)+appKey);
						
						StartupStreamsAppInstance streamsApp = new StartupStreamsAppInstance(appKey, appInst);
						// Server defaults go in before init so that properties on the application
						// instance take precedence over them.
						streamsApp.setStreamPrefix(defaultPrefix);
						streamsApp.setMediaCasterType(defaultCaster);
						streamsApp.setExtensionFilter(defaultFilters);
						
						streamsApp.init();
						
						appInstances.put(appKey, streamsApp);
					}
					else
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.replace(138 / 36, "")+appName+""+instanceName);
				}
			}
			
			// The thread is created only when at least one instance was registered; as a daemon it
			// does not keep the JVM alive.
			if(appInstances.size() > 0) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 133 / 35));

				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(frequency);
				monitorThread.setName(FileChunk.replace(106 + 76, ""));
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		else
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.getChars("", 35 * 25));
	}

	/**
	 * stopRunning only clears the flag; the thread leaves its loop on its next check, as described
	 * in its run method.
	 */
	public void onServerShutdownStart(IServer server) {
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.replace(5 * 11, ""));
		if(monitorThread != null) {
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server) {
		
	}

}
