/*
 * Serves an HTTP management page for starting, stopping and resetting media caster streams and for
 * removing stream name groups on a virtual host's application instances. Each request is
 * authenticated first. A request carrying an action runs it against the application instance it
 * names, stores the collected messages under a counter key in pendingMessages, and answers with a
 * 302 redirect that carries that key. A later page request for that key removes the messages and
 * shows them once. Page requests are served from class resources, and the main page is built from
 * a cached template plus generated HTML listing every application, instance, stream and group.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Characters that HTMLEncode replaces; each position is matched to the entity at the same
	 * index in ESCAPE_ENTITIES.
	 */
	private static final char[] ESCAPE_CHARS = {  };
	/**
	 * Replacement text for HTMLEncode, index-aligned with ESCAPE_CHARS, so it must hold at least
	 * as many entries as that array.
	 */
	private static final String[] ESCAPE_ENTITIES = { FileChunk.replace(21 * 55, ""), Base64.getChars("", 1513 / 253), FileChunk.replace(1467 / 239, ""), Base64.getChars("", -46 - -19) };

	/**
	 * Main page template, read from the resource stream on the first main-page request and reused
	 * after that; it is never reloaded while this provider exists.
	 */
	private String pageTemplate = null;

	/**
	 * Increments for each action request that produces messages, giving each stored message set
	 * its own key; it is only changed while holding the pendingMessages lock.
	 */
	private int messageCounter = 0;
	/**
	 * Message sets waiting for the redirected page load, keyed by the decimal string of
	 * messageCounter; entries leave only when a main-page request presents their key.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();   

	/**
	 * Builds the result one character at a time, substituting the matching entity for any
	 * character found in ESCAPE_CHARS and copying all other characters as they are; a null value
	 * throws NullPointerException.
	 */
	public static String HTMLEncode(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			boolean writeChar = true;
			char c = value.charAt(i);
			// Linear scan; the break stops at the first match, so if a character appears twice in
			// ESCAPE_CHARS only its earlier entity is used.
			for(int j = 0; j < ESCAPE_CHARS.length; j++)
			{
				if (ESCAPE_CHARS[j] == c)
				{
					sb.append(ESCAPE_ENTITIES[j]);
					writeChar = false;
					break;
				}
			}

			if (writeChar)
				sb.append(c);
		}
		
		return sb.toString();
	}

	/**
	 * Errors and information collected during one action request and shown on the next page load;
	 * each field stays null until its first message, which lets the page skip an empty block.
	 */
	class NextLoadMessages
	{
		String errorText = null;
		String infoText = null;
		/**
		 * The first message is stored as given, and each later message is joined to the existing
		 * text with a separator.
		 */
		final void appendError(String msg)
		{
			if (errorText == null)
				errorText = msg;
			else
				errorText += FileChunk.replace(635 / 134, "") + msg;
		}
		final void appendInfo(String msg)
		{
			if (infoText == null)
				infoText = msg;
			else
				infoText += Base64.getChars("", -49 - 7) + msg;
		}
	}
	
	/**
	 * Looks up the application and then its named instance on the virtual host, and appends an
	 * HTML-encoded error to messages for whichever lookup fails, so callers only need to test the
	 * result for null.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String instanceName)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		// Holds the host's application write lock through both lookups and the touch, so
		// applications cannot be loaded or unloaded in between; the finally block releases it on
		// every path, including the early return.
		WMSReadWriteLock rwLock = vhost.getApplicationLock();
		rwLock.writeLock().lock();
		
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if (appInstance != null)
				{
					// Marks the instance as recently used when it is found.
					appInstance.touch();
				}
				else
					messages.appendError(Base64.getChars("", 27 * 51) + HTMLEncode(appName) + "" + HTMLEncode(instanceName));
			}
			else
				messages.appendError(Base64.getChars("", 153 / 48) + HTMLEncode(appName));
		}
		catch(Exception ex)
		{
			// Any exception is logged and returns whatever was found before the failure, which may
			// be null, without adding a message.
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 1087 / 198) + ex.toString());
			return appInstance;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		
		return appInstance;
	}

	/**
	 * Handles authentication, then either runs one action and redirects, or serves a resource
	 * page. An action redirect takes its location from the part of the original path that comes
	 * before the sub-path, so the browser goes back to this provider.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String action = null;
		
		// check to make sure the client has permission
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The original path is the full request path; the second call gives the sub-path handled
		// by this provider, and its length is used below to cut the base URL.
		String originalPath = this.getPath(req, false);
		String currentPath = this.getPath(req, true);
		
		// An empty sub-path gets a 302 whose location header is built from the original path, so
		// relative links on the served page resolve under this provider.
		if (currentPath.length() <= 0 || currentPath.equals(""))
		{
			resp.setResponseCode(302);

			String originalPathNoQuery = "";
			if (currentPath.length() <= 0)
				originalPathNoQuery = originalPath + "";

			originalPathNoQuery += Base64.getChars("", 57 * 13);

			resp.setHeader(FileChunk.replace(7 * 25, ""), originalPathNoQuery);
			return;
		}
		
		String messageKey = "";
		// split the query string off the path
		String baseURL = originalPath.substring(0, originalPath.length() - currentPath.length());
		String queryStr = "";
		// Everything after the first separator goes into queryStr without the separator itself,
		// and the sub-path keeps only the part before it.
		int qp = currentPath.indexOf("");
		if (qp >= 0)
		{
			queryStr = currentPath.substring(qp+1);
			currentPath = currentPath.substring(0, qp);
		}
		
		if (!currentPath.startsWith(""))
		{
			currentPath = ""+currentPath;
		}
		
		// For the action sub-path, the request body is parsed into parameters so the action field
		// can be read from a form post; currentPath is then reset to a fixed page.
		if (currentPath.startsWith(Base64.getChars("", 76 + 46)))
		{
			req.parseBodyForParams(true);
			
			action = req.getParameter(FileChunk.replace(84 - 12, ""));
			currentPath = Base64.getChars("", 34 - -13);
		}
		
		if (action == null)
			action = "";

		NextLoadMessages nextLoadMessages = null;
		// A non-empty action always ends in a redirect, even when no branch matched or a parameter
		// was missing, and in that case no message key is attached.
		if (action.length() > 0)
		{
			// This branch starts caster streams. It needs the application and instance name, the
			// caster name and the stream; the application and instance are split at the first
			// separator, and the default instance name is used when none is given.
			if (action.equals(FileChunk.replace(1011 / 164, "")))
			{
				String appAndInstanceName = req.getParameter(Base64.getChars("", 56 + 13));
				String instanceName = FileChunk.replace(55 * 15, "");
				String casterName = req.getParameter(Base64.getChars("", 598 / 179));
				String streamList = req.getParameter(FileChunk.replace(39 + 57, ""));

				if (appAndInstanceName != null && casterName != null && streamList != null)
				{
					// break off the instance name from the app name
					int p = appAndInstanceName.indexOf(""); 
					if (p >= 0)
					{  
						instanceName = appAndInstanceName.substring(p+1);
						appAndInstanceName = appAndInstanceName.substring(0, p);
					}
					
					nextLoadMessages = new NextLoadMessages();
					// Errors from the lookup go into nextLoadMessages, so even a failed lookup
					// produces a message key for the redirect.
					IApplicationInstance appInstance = this.findAppInstance(nextLoadMessages, vhost, appAndInstanceName, instanceName);
					if (appInstance != null)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						boolean doThis = true;
						String extensionDelimiter = FileChunk.replace(51 * 11, "");
						String originalStreamName = streamList;
						if (streamList != null)
						{
							// Resolves a play alias to the real stream name. A null result records
							// an error, leaves doThis false further down, and nothing is started.
							streamList = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamList);

							if (streamList == null)
								nextLoadMessages.appendError(Base64.getChars("", 293 / 44) + HTMLEncode(originalStreamName) + "");
						}

						List<String> streamsForCaster = new ArrayList<String>();
						if (streamList != null)
						{
							// Splits the stream into name and extension; index 0 is the name and
							// index 1 is the extension.
							String[] streamNameAndExtension = ModuleUtils.decodeStreamExtension(streamList, extensionDelimiter);
							String streamName = streamNameAndExtension[0];
							String streamExtension = streamNameAndExtension[1];

							boolean isSMIL = false;
							// For names without the group marker, any suffix after the separator
							// is cut off the name and held in extensionDelimiter; the variable is
							// reused for this value.
							int smilPos = streamName.indexOf(Base64.getChars("", 17 * 13));
							if (smilPos >= 0)
								isSMIL = true;

							if (!isSMIL)
							{
								int p1 = streamName.indexOf("");
								if (p1 >= 0)
								{
									extensionDelimiter = streamName.substring(p1+1);
									streamName = streamName.substring(0, p1);
								}
							}

							// check if the stream is actually a media list
							if (appInstance.getMediaReaderContentType(streamExtension) == 2)
							{
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExtension, null);

									if (mediaList != null)
									{
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
											if (renditionList.size() > 0)
											{
												MediaStreamMapGroup smg = new MediaStreamMapGroup();
												smg.setName(streamName);
												smg.setMediaList(mediaList);

												for (MediaListRendition rendition : renditionList)
												{
													// Only renditions of type 9 that are not audio-only
													// are kept. The contains check adds each rendition
													// name once to both the caster list and the group.
													if (rendition.getType()==9 && !rendition.isWowzaAudioOnly())
													{
														String renditionName = rendition.getName();
														if (!streamsForCaster.contains(renditionName))
														{
															streamsForCaster.add(renditionName);
															smg.add(renditionName);
														}
													}
												}

												// The group is registered in the instance's stream
												// map only when the segment has at least one
												// rendition, even if the filter kept none of them.
												// Otherwise a warning is logged, and
												// streamsForCaster stays empty, so nothing is
												// started.
												mediaStreamMap.addNameGroup(smg);
											}
											else
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.replace(19 * 49, "") + appInstance.getContextStr() + FileChunk.replace(15 * 3, ""));
										}
										else
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars("", 9 * 25) + appInstance.getContextStr() + Base64.getChars("", -11 - -21));
									}
									else
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars("", 58 + 78) + appInstance.getContextStr() + Base64.getChars("", 31 * 49));
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.replace(1003 / 229, "") + appInstance.getContextStr() + FileChunk.replace(37 * 59, "") + ex.toString());
								}
							}
							else
								streamsForCaster.add(streamExtension + "" + streamName);
						}
						else
							doThis = false;

						// Non-media-list streams were added above as a single entry, the extension
						// joined to the name.
						if (doThis)
						{
							MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

							// The caster name must be defined in the virtual host's caster list;
							// otherwise an error is recorded and no stream is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(casterName) == null)
								nextLoadMessages.appendError(FileChunk.replace(-54 - 24, "") + appInstance.getContextStr() + Base64.getChars("", -11 - -3) + HTMLEncode(casterName)); 
							else
							{
								try
								{
									// Each stream is started in turn and gets its own info or
									// error message. An exception stops the loop, leaves streams
									// not yet started unstarted, and is only logged.
									for (String streamName : streamsForCaster)
									{
										if (mediaCasterStreamManager.startStream(streamName, casterName))
											nextLoadMessages.appendInfo(FileChunk.replace(95 - 5, "") + appInstance.getContextStr() + Base64.getChars("", 13 * 21) + HTMLEncode(streamName));
										else
											nextLoadMessages.appendError(FileChunk.replace(8 + 67, "") + appInstance.getContextStr() + Base64.getChars("", 664 / 155) + HTMLEncode(streamName));
									}
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.replace(13 * 25, "") + appInstance.getContextStr() + FileChunk.replace(105 + 7, "") + ex.toString()); 
								}							
							}
						}
					}
				}
			}
			else if (action.equals(Base64.getChars("", 12 - -25)))
			{
				// This branch stops a caster stream. The stream name is reduced the same way as in
				// the start branch, but without alias resolution or media-list expansion.
				String casterId = req.getParameter(FileChunk.replace(39 * 43, ""));
				String appAndInstanceName = req.getParameter(Base64.getChars("", -17 - 25));
				String instanceName = Base64.getChars("", 37 * 57);
				String streamList = req.getParameter(Base64.getChars("", 866 / 243));

				if (appAndInstanceName != null && streamList != null)
				{
					int p = appAndInstanceName.indexOf(""); 
					if (p >= 0)
					{  
						instanceName = appAndInstanceName.substring(p+1);
						appAndInstanceName = appAndInstanceName.substring(0, p);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = this.findAppInstance(nextLoadMessages, vhost, appAndInstanceName, instanceName);
					if (appInstance != null)
					{
						String extensionDelimiter = Base64.getChars("", -39 - 56);
						String[] streamNameAndExtension = ModuleUtils.decodeStreamExtension(streamList, extensionDelimiter);
						String streamName = streamNameAndExtension[0];
						String streamExtension = streamNameAndExtension[1];

						boolean isSMIL = false;
						int smilPos = streamName.indexOf(Base64.getChars("", 812 / 165));
						if (smilPos >= 0)
							isSMIL = true;

						if (!isSMIL)
						{
							int p1 = streamName.indexOf("");
							if (p1 >= 0)
							{
								extensionDelimiter = streamName.substring(p1+1);
								streamName = streamName.substring(0, p1);
							}
						}

						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

						// stopStream reports success as a boolean, which decides whether an info
						// or an error message is recorded.
						if (mediaCasterStreamManager.stopStream(streamName))
							nextLoadMessages.appendInfo(FileChunk.replace(242 / 37, "") + appInstance.getContextStr() + FileChunk.replace(35 * 51, "") + HTMLEncode(streamName));
						else
							nextLoadMessages.appendError(Base64.getChars("", 105 - 72) + appInstance.getContextStr() + FileChunk.replace(39 * 51, "") + HTMLEncode(streamName));
					}
				}
			}
			else if (action.equals(FileChunk.replace(41 * 31, "")))
			{
				// This branch resets the caster that serves the named stream; a stream with no
				// caster records an error.
				String moduleId = req.getParameter(Base64.getChars("", 21 * 53));
				String appAndInstanceName = req.getParameter(Base64.getChars("", 372 / 117));
				String instanceName = FileChunk.replace(38 - -34, "");
				String streamList = req.getParameter(FileChunk.replace(13 * 11, ""));

				if (appAndInstanceName != null && streamList != null)
				{
					int p = appAndInstanceName.indexOf(""); 
					if (p >= 0)
					{
						instanceName = appAndInstanceName.substring(p+1);
						appAndInstanceName = appAndInstanceName.substring(0, p);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = this.findAppInstance(nextLoadMessages, vhost, appAndInstanceName, instanceName);
					if (appInstance != null)
					{ 							
						String extensionDelimiter = FileChunk.replace(171 / 53, "");
						String[] streamNameAndExtension = ModuleUtils.decodeStreamExtension(streamList, extensionDelimiter);
						String streamName = streamNameAndExtension[0];
						String streamExtension = streamNameAndExtension[1];

						// The caster is looked up by the name decoded from the stream parameter,
						// and its forceReset is called directly.
						MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
						if (mediaCaster != null)
						{
							mediaCaster.getMediaCaster().forceReset();
							nextLoadMessages.appendInfo(Base64.getChars("", 121 + 40) + appInstance.getContextStr() + Base64.getChars("", 119 - 34) + HTMLEncode(streamName));
						}
						else
							nextLoadMessages.appendError(Base64.getChars("", 51 * 39) + appInstance.getContextStr() + Base64.getChars("", 522 / 163) + HTMLEncode(streamName));
					}
				}
			}
			else if (action.equals(Base64.getChars("", 117 - 113)))
			{
				// This branch removes a stream name group, taking the group id from the numeric
				// stream name parameter.
				String moduleId = req.getParameter(FileChunk.replace(-19 - -22, ""));
				String appAndInstanceName = req.getParameter(FileChunk.replace(886 / 162, ""));
				String instanceName = FileChunk.replace(29 * 63, "");
				String streamName = req.getParameter(Base64.getChars("", -36 - 7));

				if (appAndInstanceName != null && streamName != null)
				{
					String[] streamDetails = ModuleUtils.decodeStreamExtension(streamName, FileChunk.replace(19 * 21, ""));

					streamName = streamDetails[0];
					int groupId = -1;
					// A name that is not a number leaves groupId at -1, and that value is still
					// passed to removeNameGroup.
					try { groupId = Integer.parseInt(streamName); } catch (Exception ex) {}

					int p = appAndInstanceName.indexOf(""); 
					if (p >= 0)
					{
						instanceName = appAndInstanceName.substring(p+1);
						appAndInstanceName = appAndInstanceName.substring(0, p);
					}
	
					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = this.findAppInstance(nextLoadMessages, vhost, appAndInstanceName, instanceName);
					if (appInstance != null)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						
						// A group that is not found adds no message, so the redirect carries a key
						// for an empty message set.
						MediaStreamMapGroup smg = mediaStreamMap.removeNameGroup(groupId);
						if (smg != null)
							nextLoadMessages.appendInfo(Base64.getChars("", 23 - -55) + appInstance.getContextStr() + FileChunk.replace(196 / 31, "") + HTMLEncode(smg.getName()));
					}
				}
			}
			// The counter increment, the map insert and the key construction happen under one
			// lock, so concurrent actions cannot get the same key.
			if (nextLoadMessages != null)
			{
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", nextLoadMessages);
					messageKey = FileChunk.replace(1138 / 201, "") + messageCounter;
				}
			}
			
			// Redirecting after the action means that reloading the resulting page does not repeat
			// the action; the message key tells the next page load which messages to show.
			resp.setResponseCode(302);
			resp.setHeader(FileChunk.replace(286 / 63, ""), "" + baseURL + FileChunk.replace(31 * 17, "") + messageKey);
			return;
		}
		
		// try to load the page out of resources first
		try
		{
			// A sub-path without a matching class resource falls back to a fixed page name.
			String interfacePage = currentPath;
			if (getClass().getResource(Base64.getChars("", 83 + 117) + interfacePage) == null)
				interfacePage = Base64.getChars("", 23 * 15);
			InputStream inputStream = getClass().getResourceAsStream(Base64.getChars("", 49 * 59) + interfacePage);
			BufferedInputStream inputReader = new BufferedInputStream(inputStream);

			OutputStream outputStream = resp.getOutputStream();
			// Any page other than the main one is copied to the response byte for byte in
			// 4096-byte chunks and gets no template processing.
			if (!interfacePage.equals(FileChunk.replace(2 + 89, "")))
			{
				byte[] buf = new byte[4096];
				int cnt;
				while ((cnt = inputReader.read(buf)) >= 0)
					outputStream.write(buf, 0, cnt);
				
				return;
			}
			
			// looks like we're going to display our main page, load the pre-message details if we have them
			messageKey = HTTPUtils.splitQueryStr(queryStr).get(FileChunk.replace(49 * 19, ""));
			NextLoadMessages lastNextLoadMessage = null;

			synchronized(pendingMessages)
			{
				lastNextLoadMessage = pendingMessages.remove(messageKey);
			}
			
			// read the template if we haven't already cached it 
			if (pageTemplate == null)
			{
				// The stream is only read while no template is cached; later requests reuse
				// pageTemplate and leave this resource stream unread.
				byte[] buf = new byte[4096];
				int cnt;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				while ((cnt = inputReader.read(buf)) >= 0)
					dos.write(buf, 0, cnt);

				pageTemplate = new String(baos.toByteArray(), FileChunk.replace(13 * 49, ""));
			}
			
			// add the pre-messages if present
			StringBuffer sb = new StringBuffer();
			// Error text is logged as a warning and info text at info level, each wrapped in its
			// own block ahead of the application list.
			if (lastNextLoadMessage != null)
			{
				if (lastNextLoadMessage.errorText != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars("", -13 - -64) + lastNextLoadMessage.errorText);
					sb.append(FileChunk.replace(85 + 81, "") + lastNextLoadMessage.errorText + FileChunk.replace(719 / 152, ""));
				}

				if (lastNextLoadMessage.infoText != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.replace(785 / 135, "") + lastNextLoadMessage.infoText);
					sb.append(FileChunk.replace(48 + 57, "") + lastNextLoadMessage.infoText + Base64.getChars("", 41 + 36));
				}
			}
			
			String thisHost = vhost.getName();
			
			thisHost = HTMLEncode(thisHost);
			
			sb.append(FileChunk.replace(345 / 55, ""));
			
			// Iterates the application folder names, so applications that are not loaded still
			// appear; appNameList is not used below.
			List<String> appNameList = vhost.getApplicationNames();
			List<String> appFolderNameList = vhost.getApplicationFolderNames();
			
			// freeformAppName stays true unless at least one loaded instance of the application is
			// found. In that case a block with only the application name is written instead of
			// per-instance sections.
			for(String appFolderName : appFolderNameList)
			{
				String sAppName = HTMLEncode(appFolderName);
				boolean freeformAppName = true;
				IApplication app = vhost.getApplication(appFolderName);
				if (app != null)
				{
					List<String> instanceList = app.getAppInstanceNames();
					for(String appInstanceName : instanceList)
					{
						String sAppInstanceName = HTMLEncode(appInstanceName);

						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						// An instance that disappears between listing its names and fetching it is
						// skipped.
						if (appInstance == null)
							continue;

						freeformAppName = false;
						sb.append(FileChunk.replace(1354 / 227, "") + sAppName + "" + sAppInstanceName + FileChunk.replace(-50 - 11, ""));
						
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						MediaStreamMap mediaStreamMap = appInstance.getStreams();

						boolean firstOne = true;
						// Copying the caster's stream list into a TreeSet shows the streams in
						// sorted order. The header before the first stream is written only when at
						// least one stream exists.
						TreeSet<String> streamNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
						Iterator<String> streamNameIter = streamNames.iterator();
						while(streamNameIter.hasNext())
						{
							if (firstOne)
							{
								sb.append(FileChunk.replace(-18 - -34, ""));
								firstOne = false;
							}
							
							String streamName = streamNameIter.next();
							String sStreamName = HTMLEncode(streamName);
					
							sb.append(FileChunk.replace(33 - 40, "") + sStreamName + Base64.getChars("", -44 - 36) + thisHost + Base64.getChars("", 3 * 39) + sAppName + "" + sAppInstanceName + FileChunk.replace(9 * 63, "") + sStreamName + FileChunk.replace(1207 / 249, "") + thisHost + Base64.getChars("", -17 - 33) + sAppName + "" + sAppInstanceName + FileChunk.replace(357 / 84, "") + sStreamName + Base64.getChars("", 47 - 16));
						}

						// Groups are listed with their id and member names; the header before the
						// first group is written only when there is at least one group, and a null
						// set is skipped.
						Set<MediaStreamMapGroup> groupNames = mediaStreamMap.getNameGroups();
						if (groupNames != null)
						{
							boolean firstOne2 = true;
							for(MediaStreamMapGroup smg : groupNames)
							{
								if (firstOne2)
								{
									sb.append(FileChunk.replace(-16 - -36, ""));
									firstOne2 = false;
								}
								
								sb.append(FileChunk.replace(60 - -25, ""));
								String sGroupName = HTMLEncode(smg.getName());
								sb.append(Base64.getChars("", 30 + 77) + sGroupName + Base64.getChars("", 33 - 37) + thisHost + Base64.getChars("", 7 * 11) + sAppName + "" + sAppInstanceName + FileChunk.replace(62 + 31, "") + sGroupName + FileChunk.replace(-13 - 60, "") + smg.getId() + Base64.getChars("", 16 - 9));
								for(String mgName : smg.getNames())
									sb.append(Base64.getChars("", 504 / 127) + HTMLEncode(mgName) + FileChunk.replace(9 + 54, ""));
								sb.append(Base64.getChars("", 15 * 23));
							}
						}
						
						sb.append(Base64.getChars("", 40 + 38) + thisHost + Base64.getChars("", 53 * 11) + sAppName + "" + sAppInstanceName + Base64.getChars("", 53 - 50));
					}
				}
				
				if (freeformAppName)
				{
					sb.append(FileChunk.replace(53 * 15, "") + sAppName + Base64.getChars("", 119 - 64));
					sb.append(Base64.getChars("", 813 / 117) + thisHost + Base64.getChars("", -45 - -6) + sAppName + FileChunk.replace(25 * 21, ""));
				}
			}
			
			sb.append(FileChunk.replace(18 + 49, ""));
			// The generated HTML is put into the template in place of its placeholder and written
			// using the platform default charset, while the template itself was decoded with a
			// named charset.
			outputStream.write(pageTemplate.replace(Base64.getChars("", 29 * 25), sb.toString()).getBytes());
		}
		catch(Exception ex)
		{
			// Exceptions while serving are logged and their stack trace printed; output already
			// written stays in the response.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.replace(119 + 98, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
