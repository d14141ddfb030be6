/*
 * Starts looping demo publishers when the server initializes, and closes them again when shutdown
 * starts. onServerInit reads one server property and splits it into entries. Each entry is split
 * into key/value parts that give the application, the instance, a file and a shuffle flag. The
 * file is either a list file, read line by line from the instance's storage path into a playlist,
 * or a single stream that forms the whole playlist. Valid entries get a repeating Stream that
 * plays the playlist and is kept in the publishers list. A failure in one entry is logged, and the
 * loop moves on to the next entry.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2 
{
    
    /**
     * Holds a publishing stream together with the entry it came from, and streamName stores the
     * whole entry text rather than a file name.
     */
    class DemoPublisher
    {
        Stream stream = null;
        String streamName = null;
    }

    private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;
    /**
     * Entries are added only by onServerInit and removed only by onServerShutdownStart, which also
     * clears the list.
     */
    private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
    
    public ServerListenerStreamDemoPublisher()
    {
    	
    }
        
    public void onServerCreate(IServer server)
	{
		
	}
	
	public void onServerConfigLoaded(IServer server)
	{
		
	}
	
	public void onServerInit(IServer server)
	{
		try
		{
			// The virtual host is fetched by a fixed name, and if it is absent the method logs a
			// warning and creates no publishers.
			IVHost vhost = VHostSingleton.getInstance(FileChunk.replace(837 / 252, ""));
			if(vhost == null)
			{
			    WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(23 - 18, ""));
			    return;
			}
			
			// Without this property there is nothing to publish, so the method returns after
			// logging a warning.
			String logStreams = server.getProperties().getPropertyStr(FileChunk.replace(-64 - 33, ""),null);
			if(logStreams == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(820 / 139, ""));
				return;
			}

			String streamInfos[] = logStreams.split(Base64.getChars("", 61 * 5));
			
			for(int i=0;i<streamInfos.length;i++)
			{
				String streamInfosStr = streamInfos[i].trim();
				// Entries that are blank after trimming are skipped.
				if(streamInfosStr.length()<=0)
				    continue;
			    String streamInfoStr = streamInfosStr;
			    
			    String appName = null;
			    String appInstanceName = null;
			    String streamInfoFile = null;
			    // This is the default extension handed to decodeStreamExtension for when the file
			    // value carries none.
			    String streamInfoExtension = FileChunk.replace(19 + 102, "");
			    List<String> streamFileList = new ArrayList<String>();
			    boolean shuffleFileList = false;
			    
			    // Each part is split at index t into a trimmed key and value. Keys are matched
			    // without regard to case, and an unknown key is logged and ignored.
			    String[] streamInfoArray = streamInfoStr.split(FileChunk.replace(242 / 54, ""));
			    for(int s=0;s<streamInfoArray.length;s++)
			    {
			        String streamInfoPropStr = streamInfoArray[s].trim();
			        if(streamInfoPropStr.length()<=0)
			            continue;
				    int t=streamInfoPropStr.indexOf("");
				    if(t<0)
				        continue;
				    String propKey = streamInfoPropStr.substring(0, t).trim();
				    String propVal = streamInfoPropStr.substring(t+1).trim();
				    if(propKey.equalsIgnoreCase(FileChunk.replace(-14 - 38, "")))
				    {
				        appName = propVal;
				    }
				    else if(propKey.equalsIgnoreCase(Base64.getChars("", 1308 / 206)))
				    {
				        appInstanceName = propVal;
				    }
				    else if(propKey.equalsIgnoreCase(FileChunk.replace(183 / 53, "")))
				    {
				        streamInfoFile = propVal;
				    }
				    else if(propKey.equalsIgnoreCase(FileChunk.replace(-65 - 60, "")))
				    {
				        shuffleFileList = (propVal.toLowerCase().startsWith("") || propVal.toLowerCase().startsWith(""));
				    }
				    else
				    {
				    	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(178 / 52, "")+streamInfoStr+FileChunk.replace(1441 / 221, "")+propKey);
				    	continue;
				    }
			    }
			    
			    if(streamInfoFile != null)
			    {
			    	// The decoded array holds the bare name at index 0 and the extension at index
			    	// 1. The extension decides between the list file branch and the single stream
			    	// branch.
			    	String streamInfos2[] = ModuleUtils.decodeStreamExtension(streamInfoFile, streamInfoExtension);
			    	streamInfoFile = streamInfos2[0];
			    	String streamInfoFileExt = streamInfos2[1];
		            if(streamInfoFileExt.equalsIgnoreCase(FileChunk.replace(751 / 191, "")))
		            {
		                IApplication app = vhost.getApplication(appName);
		                if(app == null)
		                {
		                	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(17 * 37, "")+streamInfoStr+FileChunk.replace(37 * 15, "")+appName);
		                }
		                else
		                {
			                // The instance used to locate the list file is fetched by a fixed name
			                // here, not by the entry's instance value.
			                IApplicationInstance appInstance = app.getAppInstance(Base64.getChars("", 6 + 67));
			                if(appInstance == null)
			                {
			                	WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 46 + 12)+streamInfoStr+FileChunk.replace(31 * 29, "")+appName);
			                }
			                else
			                {
				                // The list file path is the instance's stream storage path joined
				                // with the decoded file name.
				                String streamInfoFilePath = appInstance.getStreamStoragePath()+""+streamInfoFile;
				                File streamInfoFilePathFile = new File(streamInfoFilePath);
				                if(!streamInfoFilePathFile.exists())
				                {
				                	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(63 - 62, "")+streamInfoStr+FileChunk.replace(31 * 15, "")+streamInfoFilePath);
				                }
				                else
				                {
					                String fileStr = "";
					                // Try-with-resources closes the reader. If reading fails, the
					                // lines already added stay in the playlist and the error is
					                // logged.
					                try (BufferedReader reader = new BufferedReader(new FileReader(streamInfoFilePathFile)))
					                {
						                String line;
						                while((line = reader.readLine()) != null)
						                {
						                    line = line.trim();
						                    if(line.startsWith("") || line.length()==0)
						                        continue;
						                    streamFileList.add(line);
						                    if(fileStr.length()>0)
						                        fileStr+="";
						                    fileStr+=line;
						                }
					                }
					                catch(Exception e)
					                {
					                	WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 27 + 103)+streamInfoStr+Base64.getChars("", -49 - -54)+streamInfoFilePath+FileChunk.replace(-3 - 51, "")+e.toString());
					                }
						            // The joined list is logged even after a read error, so it
						            // shows what was actually loaded.
						            WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(15 * 3, "")+fileStr);                
				                }
			                }
		                }
		            }
		            else
		            {
		                // A single stream becomes the only playlist item, with its extension
		                // joined in front of its name.
		                streamFileList.add(streamInfoFileExt+""+streamInfoFile);
		            }
			    }
			    
			    // Each pass draws a random index from the items still left, removes that item and
			    // appends it. For example, with [a, b, c], nextInt(3)=1 moves b first and
			    // nextInt(2) then picks from [a, c]. The generator is seeded from the current
			    // time.
			    if(shuffleFileList && streamFileList.size()>0)
			    {
			        Random rand = new Random(System.currentTimeMillis());
			        List<String> newStreamFileList = new ArrayList<String>();
			        while(streamFileList.size()>0)
			        {
			            int t = rand.nextInt(streamFileList.size());
			            newStreamFileList.add(streamFileList.remove(t));
			        }
			        streamFileList = newStreamFileList;
			    }
				    
			    // These checks run after the playlist is built, and an entry missing its
			    // application, instance or file gets no publisher.
			    if(appName == null)
			    {
			    	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(25 - 49, "")+streamInfoStr+Base64.getChars("", 1044 / 240));
			    	continue;
			    }
			    if(appInstanceName == null)
			    {
			    	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(702 / 112, "")+streamInfoStr+FileChunk.replace(54 - -26, ""));
			    	continue;
			    }
			    if(streamInfoFile == null)
			    {
			    	WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 53 * 21)+streamInfoStr+FileChunk.replace(31 - -56, ""));
			    	continue;
			    }

			    try
			    {
			        DemoPublisher publisher = new DemoPublisher();
			        publisher.streamName = streamInfoStr;
			        publisher.stream = Stream.createInstance(vhost,appName,appInstanceName);
			        // Repeat makes the stream loop the playlist after its last item.
			        publisher.stream.setRepeat(true);
			        Iterator<String> streamIter = streamFileList.iterator();
			        // only the first item resets the playlist
			        boolean reset = true;
			        // An empty playlist still creates and tracks a publisher, with nothing queued.
			        while(streamIter.hasNext())
			        {			    
			        	String streamName = streamIter.next();
			        	publisher.stream.play(streamName, 0, -1, reset);
			        	reset = false;
			        }
			        WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 1475 / 228) + appName + Base64.getChars("", 347 / 98) + streamInfoFile + Base64.getChars("", 21 * 37) + appInstanceName);
					publishers.add(publisher);
			    }
			    catch (Exception e) 
			    {
			    	WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 48 - 18)+streamInfoStr+FileChunk.replace(-36 - 1, "")+e.toString());
				}
			}
			
		}
		catch(Exception e)
		{
		    // Any exception that escapes the per-entry handling ends setup for all remaining
		    // entries.
		    WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 170 / 34) + e.toString());
		}
	}
	
	/**
	 * Each stream is closed and waited on in turn. Close errors are swallowed so the remaining
	 * publishers still close, and the list is cleared at the end.
	 */
	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher publisher:publishers)
			{
				// Publishers whose stream is already null are skipped, since there is nothing to
				// close.
				if(publisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(89 + 72, "") + publisher.stream.getPublisher().getAppInstance().getContextStr() + ""+ publisher.stream.getName());
				try
				{
					publisher.stream.closeAndWait();
		    		// Nulling the reference marks this publisher as closed.
		    		publisher.stream =null;					
				}
				catch(Exception e)
				{
					
				}
			}
			publishers.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(119 - 44, "") + e.toString());
		}
	}
	
	public void onServerShutdownComplete(IServer server)
	{
		
	}

}
