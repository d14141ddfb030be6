/*
 * Handles the stream commands a client sends as AMF parameter lists: most methods are static
 * handlers taking the client, the request and the list, and those that take arguments read them
 * from index 3 onward. Stream-level commands look up the client's stream in the application's
 * MediaStreamMap by the request's source index, which createStream or initStream hands out
 * earlier, and most change it while holding that stream's lock. Publishing and the play paths
 * check the stream's getAccess result, then either configure and start the stream or queue a
 * rejection status on the client's response list and log status 401. play and play2 only parse
 * arguments and dispatch by a numeric reset code to startPlay, switchPlay or stopPlay; other
 * handlers answer through sendResult or a queued status object.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * The class holds no fields; all state lives in the client, the application's MediaStreamMap and
 * each IMediaStream, so every handler fetches what it needs again from the IClient it is given.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates the next free stream index for the client and creates its stream object; the index
	 * is stored on the client and returned through sendResult, so later commands can address the
	 * stream by it as their source index.
	 */
	public static void createStream(IClient inClient, RequestFunction function, AMFDataList params)
    {
		MediaStreamMap streams = getAppInstance(inClient).getStreams();
		int idx = 0;
		// The initial 0 is always overwritten; the map decides which index is next.
		idx = streams.getNextStreamIndex(inClient);

		IMediaStream stream = streams.getStream(inClient, idx, true);	// create new media stream object

		// Logging is skipped when creation returned null or the client has disconnected, but the
		// last stream id is still stored and the reply below is still sent.
		if (stream != null && inClient.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,  FileChunk.replace(18 - -53, ""), "", 200, FileChunk.replace(930 / 207, "") + inClient.getStreamType() + FileChunk.replace(43 * 35, "") + idx);

		((Client)inClient).setLastStreamId(idx);
		sendResult(inClient, params, idx);
    }

	/**
	 * Re-creates the stream at the index given as the number in parameter 3: an existing stream
	 * there is closed and removed first, so the caller ends up with a new object at an index it
	 * chose. No reply is sent.
	 */
	public static void initStream(IClient inClient, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		int idx = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// AMF numbers arrive as Double and intValue truncates, so 3.9 selects index 3; a
				// missing or non-numeric parameter leaves idx at 0, and 0 or a negative value
				// skips the whole re-creation.
				idx = ((Double) item.getValue()).intValue();
			}
		}

		if (idx > 0)
		{
			IMediaStream stream = streams.getStream(inClient, idx);
			if (stream != null)
			{
				((Client)inClient).closeOpenStream(stream);	// close and remove
				// The slot is cleared before the create call below, which then registers a new
				// object under the same idx.
				streams.removeStream(inClient, idx);
			}

			stream = streams.getStream(inClient, idx, true);	// create new media stream object
			if (stream != null)
			{
				// As in createStream, only a connected client gets the log entry, while the last
				// stream id is updated whenever creation returned a stream.
				if (inClient.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(-57 + 87, ""), "", 200, Base64.getChars("", 26 + 123) + inClient.getStreamType() + Base64.getChars("", 62 - -39) + idx);
				((Client)inClient).setLastStreamId(idx);
			}
		}
	}

	/**
	 * Frees a stream looked up by name rather than by index: a stream that still has an owning
	 * client is closed through that client, otherwise only the name entry is cleared from the map.
	 * Nothing happens unless parameter 3 exists, and no reply is sent.
	 */
	public static void releaseStream(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		String strStream = Base64.getChars("", 55 * 33);

		if (parameters.size() >= 4)
		{
			strStream = getParamString(parameters, 3);

			MediaStreamMap streams = getAppInstance(inClient).getStreams();

			String queryStr = "";
			String playType = FileChunk.replace(104 - 70, "");
			if (strStream != null)
			{
				// decodeStreamExtension returns the bare name at [0] and the play type at [1],
				// with playType passed in as the default; every name-taking handler here runs it
				// before using the name.
				String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
				strStream = streamDecode[0];
				playType = streamDecode[1];

				// the query part is only split off when the marker is absent
				boolean hasMarker = strStream.indexOf(FileChunk.replace(-43 - 19, "")) >= 0;
				int lio = strStream.indexOf("");
				if (!hasMarker && lio >= 0)
				{
					queryStr = strStream.substring(lio + 1);
					strStream = strStream.substring(0, lio);
				}
			}

			boolean freeStream = true;
			// The lookup uses the decoded name; any query text split off above is not part of it.
			IMediaStream stream = streams.getStream(strStream);
			if (stream != null)
			{
				IClient client = stream.getClient();
				if (client != null)
				{
					// A failure while closing is only logged; freeStream is still set to false
					// afterwards, so the name entry is not cleared for a stream that had an owner.
					try
					{
						((Client)client).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(Base64.getChars("", 63 * 21) + strStream + FileChunk.replace(55 - -27, "") + e.toString());
					}
					freeStream = false;
				}
			}

			// Reached when no stream had that name or the stream found had no owning client.
			if (freeStream)
				streams.clearStreamName(strStream);
		}
	}

	/**
	 * Returns the index most recently stored by createStream or initStream for this client.
	 */
	public static void getLastStreamId(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
	    sendResult(inClient, parameters, ((Client)inClient).getLastStreamId());
	}

	/**
	 * Closes and unregisters the stream at the index given as parameter 3, with the same index
	 * rules as initStream: values are truncated from Double and 0 or less does nothing. Unlike
	 * closeStream, no removePlayStreams or removePublishStreams call is made here.
	 */
	public static void deleteStream(IClient inClient, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		int idx = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				idx = ((Double) item.getValue()).intValue();
			}
		}

		if (idx > 0)
		{
			IMediaStream stream = streams.getStream(inClient, idx);
			((Client)inClient).closeOpenStream(stream);
			streams.removeStream(inClient, idx);
		}
	}

	/**
	 * Starts publishing on the stream at the request's source index. Parameter 3 is the name and
	 * parameter 4 an optional mode string; index [1] of the stream's access array chooses between
	 * a granted path, which queues status replies, configures the stream and starts publishing,
	 * and a denied path, which queues a rejection and logs 401. A missing or rejected name closes
	 * the stream at that index instead.
	 */
	public static void publish(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		ResponseFunctions cfuncs = inClient.getRespFunctions();
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		double clientId = inClient.getClientId();

		String strStream = null;
		String queryStr = "";
		String playType = FileChunk.replace(1173 / 194, "");
		// The request's source index is the stream index handed out earlier by createStream or
		// initStream.
		int srcidx = function.getSrc();

		if (parameters.size() >= 4)
		{
			AMFData item = parameters.get(3);
			if (item.getType() == AMFData.DATA_TYPE_STRING)
			{
				strStream = (String) item.getValue();
				if (strStream != null)
				{
					// Trimming runs before the comparison, so surrounding spaces do not hide a
					// rejected value; either rejected value, in any letter case, becomes null and
					// leads to the cleanup branch at the end.
					strStream = strStream.trim();
					if (strStream.equalsIgnoreCase(FileChunk.replace(1107 / 254, "")) || strStream.equalsIgnoreCase(FileChunk.replace(-41 - -50, "")))
						strStream = null;
				}
			}
		}

		if (strStream != null)
		{
			String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
			strStream = streamDecode[0];
			playType = streamDecode[1];

			boolean hasMarker = strStream.indexOf(FileChunk.replace(47 - 35, "")) >= 0;
			int lio = strStream.indexOf("");
			if (!hasMarker && lio >= 0)
			{
				queryStr = strStream.substring(lio + 1);
				strStream = strStream.substring(0, lio);
			}

			IMediaStream stream = streams.getStream(inClient, srcidx);
			boolean recordFlag = false;
			// Append starts from the stream's current setting; the mode parameter below can only
			// turn recording or appending on, never off.
			boolean appendFlag = stream == null ? false : stream.isAppend();

			if (parameters.size() >= 5)
			{
				AMFData item = parameters.get(4);
				if (item.getType() == AMFData.DATA_TYPE_STRING)
				{
					// Only the first token after splitting is compared, case-insensitively,
					// against fixed values: two of them turn recording on and one turns appending
					// on, and any other token leaves both flags as they were.
					String[] args = ((String) item.getValue()).split(Base64.getChars("", 528 / 95));
					if (args.length > 0)
					{
						if (args[0].compareToIgnoreCase(Base64.getChars("", 48 - -59)) == 0 || args[0].compareToIgnoreCase(FileChunk.replace(-49 - 35, "")) == 0)
						{
							recordFlag = true;
						}
						if (args[0].compareToIgnoreCase(Base64.getChars("", 29 * 3)) == 0)
						{
							appendFlag = true;
						}
					}
				}
			}

			if (stream != null)
			{
				// Reply construction and all publish state changes happen under the stream's lock,
				// the same lock the play, seek and pause handlers take, so these commands do not
				// interleave on one stream.
				synchronized (stream)
				{
					// Index [1] of the access array governs publishing; the play paths use index
					// [0] instead.
					boolean[] access = stream.getAccess(inClient, strStream);

					AMFDataObj desc = null;
					// The status reply is built on the stream owner's response object and tagged
					// with srcidx, the stream it concerns.
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.replace(716 / 200, ""), 0);
					response.setSrc(srcidx);	// Set the stream src id

					//Setup reply message
					if (access[1])
					{
						desc = new AMFDataObj();
						desc.put(FileChunk.replace(-64 - -44, ""), new AMFDataItem(FileChunk.replace(671 / 106, "")));
						desc.put(FileChunk.replace(21 * 3, ""), new AMFDataItem(FileChunk.replace(71 + 1, "")));
						desc.put(Base64.getChars("", 5 * 21), new AMFDataItem(Base64.getChars("", -18 - -61) + strStream + ""));
						desc.put(Base64.getChars("", 117 + 28), new AMFDataItem(clientId));
						response.addBody(desc);
						
						// This empty message marked with doBreak is queued ahead of the status
						// reply, because cfuncs.add(response2) runs before cfuncs.add(response)
						// below.
						byte[] empty = {};
						ResponseFunction response2 = new ResponseFunction(inClient);
						response2.addBytes(empty);
						response2.doBreak = true;
						cfuncs.add(response2);
						
						// Marks the stream so a stop-publish log event is sent later; the record
						// branch below sets the matching record-stop flag.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
		            	desc = new AMFDataObj();
			    		desc.put(FileChunk.replace(767 / 181, ""), new AMFDataItem(FileChunk.replace(338 / 58, "")));
			    		desc.put(Base64.getChars("", 19 - -40), new AMFDataItem(Base64.getChars("", 1481 / 251)));
			    		desc.put(Base64.getChars("", 11 * 29), new AMFDataItem(Base64.getChars("", -5 - -29) + strStream + ""));
			    		desc.put(Base64.getChars("", 39 * 43), new AMFDataItem(clientId));
			    		response.addBody(desc);
					}
					// Queued on both the granted and the denied path, so every publish with a
					// usable name and an existing stream gets one status reply of this kind.
					cfuncs.add(response);
					
					if (access[1])
					{
						// Open, record, append, name, extension and query are set and the stream
						// joins the client's publish list before startPublishing and
						// notifyActionPublish run, so those calls find the new configuration
						// already in place.
						stream.setOpen(true);
						stream.setRecord(recordFlag);
						stream.setAppend(appendFlag);
						stream.setName(strStream);
						stream.setExt(playType);
						stream.setQueryStr(queryStr);
						((Client)inClient).addPublishStreams(stream);

						// Recording queues a second status reply and sets the record-stop log
						// flag; only the non-recording path calls notifyPlayPublish on the map.
						if (access[1] && recordFlag)
						{
							ResponseFunction response2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response2.createDefaultMessage(Base64.getChars("", 25 - 7), 0);
							response2.setSrc(srcidx);
							AMFDataObj desc2 = new AMFDataObj();
							desc2.put(Base64.getChars("", 40 + 100), new AMFDataItem(FileChunk.replace(179 / 43, "")));
							desc2.put(Base64.getChars("", -57 - 5), new AMFDataItem(Base64.getChars("", 16 - 17)));
							desc2.put(Base64.getChars("", 14 - -58), new AMFDataItem(FileChunk.replace(3 + 27, "") + strStream + ""));
							desc2.put(Base64.getChars("", 96 + 46), new AMFDataItem(clientId));
							response2.addBody(desc2);
							cfuncs.add(response2);
							
							stream.setSendRecordStopLogEvent(true);
						}
						else
						{
							streams.notifyPlayPublish(stream);
						}
						stream.startPublishing();

						// A recorded publish writes two log entries, first this one and then the
						// record one.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 331 / 104), "", 200, strStream);
						if (recordFlag)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(3 * 17, ""), "", 200, strStream);
						}

						// Listeners receive the final flags; for example a mode token that only
						// enables appending gives recordFlag false and appendFlag true.
						stream.notifyActionPublish(strStream, recordFlag, appendFlag);
					}
					else
					{
						// A denied publish is logged with status 401 and leaves the stream's open,
						// name and record settings untouched.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(40 - 29, ""), "", 401, strStream);
					}
				}
			}
		}
		else
		{
			// cleanup used stream object
			IMediaStream stream = streams.getStream(inClient, srcidx);
			// A publish without a usable name closes whatever stream object sits at this index,
			// and no reply is sent.
			if (stream != null)
				((Client)inClient).closeOpenStream(stream);
		}
	}

	/**
	 * Accepts the command and does nothing; no reply is queued.
	 */
	public static void setBandwidthLimit(IClient request, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Applies a switch request (reset 12 or 13) to the stream: if index [0] of getAccess still
	 * allows the requested name, switchName receives all play arguments unchanged; otherwise a
	 * rejection status is queued on the stream owner's response object and a 401 entry is logged.
	 * A null stream is ignored.
	 */
	private static void switchPlay(IClient inClient, IMediaStream stream, String strStream, String subscribe, String playType, String queryStr, double startTime, double endTime, int reset)
	{
		ResponseFunctions cfuncs = inClient.getRespFunctions();

		double clientId = inClient.getClientId();
		IApplicationInstance appInstance = getAppInstance(inClient);

		if (stream != null)
		{
            synchronized (stream)
            {
            	// Access is checked for the name being switched to, not for the one currently
            	// playing.
            	boolean stillValid = stream.getAccess(inClient, strStream)[0];
            	if(stillValid)
            	{
        			stream.switchName(strStream, subscribe, playType, queryStr, startTime, endTime, reset);
            	}
            	else
            	{        			
					ResponseFunction response = null;
					AMFDataObj desc = null;

					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.replace(2 - 8, ""), 0);
					response.setSrc(stream.getSrc());	// Set the stream src id

					desc = new AMFDataObj();
					desc.put(FileChunk.replace(28 - -37, ""), new AMFDataItem(Base64.getChars("", 60 + 55)));
					desc.put(FileChunk.replace(64 - 20, ""), new AMFDataItem(Base64.getChars("", 53 * 5)));
					desc.put(FileChunk.replace(59 * 63, ""), new AMFDataItem(FileChunk.replace(31 * 17, "") + strStream + ""));
					desc.put(Base64.getChars("", -61 - -29), new AMFDataItem(clientId));
					response.addBody(desc);

					cfuncs.add(response);
        		
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 25 * 45), "", 401, strStream);
            	}
            }
		}
	}

	/**
	 * Handles reset code 10 with the same access check, rejection reply and 401 log as switchPlay,
	 * but a permitted request goes to the stream's stopName with the same arguments.
	 */
	private static void stopPlay(IClient inClient, IMediaStream stream, String strStream, String subscribe, String playType, String queryStr, double startTime, double endTime, int reset)
	{
		ResponseFunctions cfuncs = inClient.getRespFunctions();

		double clientId = inClient.getClientId();
		IApplicationInstance appInstance = getAppInstance(inClient);

		if (stream != null)
		{
            synchronized (stream)
            {
                if(stream.getAccess(inClient, strStream)[0])
				{
        			stream.stopName(strStream, subscribe, playType, queryStr, startTime, endTime, reset);
				}
				else
				{
					ResponseFunction response = null;
					AMFDataObj desc = null;

					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.getChars("", 25 - -19), 0);
					response.setSrc(stream.getSrc());	// Set the stream src id

					desc = new AMFDataObj();
					desc.put(Base64.getChars("", 126 + 44), new AMFDataItem(FileChunk.replace(80 + 92, "")));
					desc.put(Base64.getChars("", 383 / 126), new AMFDataItem(Base64.getChars("", 23 * 13)));
					desc.put(FileChunk.replace(304 / 75, ""), new AMFDataItem(FileChunk.replace(56 - -23, "") + strStream + ""));
					desc.put(FileChunk.replace(1423 / 243, ""), new AMFDataItem(clientId));
					response.addBody(desc);

					cfuncs.add(response);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(59 + 33, ""), "", 401, strStream);
				}
			}
		}
	}

    /**
     * Starts or updates playback for every reset code other than 10, 12 and 13. With access index
     * [0] granted, the stream is marked open and playing and receives the name and play arguments;
     * codes 1 and 3 then restart playback, while 0 and 2 only reset the player without
     * interrupting it. Any other code, for example 5, stops after setName. Denied access queues a
     * rejection and logs 401.
     */
    private static void startPlay(IClient inClient, IMediaStream stream, String strStream, String subscribe, String playType, String queryStr, double startTime, double endTime, int reset)
	{
		ResponseFunctions cfuncs = inClient.getRespFunctions();

		double clientId = inClient.getClientId();
		IApplicationInstance appInstance = getAppInstance(inClient);

		if (stream != null)
		{
            synchronized (stream)
            {
            	if(stream.getAccess(inClient, strStream)[0])
				{
        			stream.setOpen(true);
        			stream.setPlay(true);

             	    stream.setName(strStream, subscribe, playType, queryStr, startTime, endTime, reset);
             	    
             	    // The name is read back after setName, so the registration below uses the name
             	    // as the stream stored it rather than the argument.
             	    String src = stream.getName();

        			IMediaStreamPlay player = stream.getPlayer();
        			// Restart path: fast-play settings move from the client to the stream and are
        			// cleared on the client so they apply to this start only; the stream joins the
        			// client's play list, the player is reset, interrupted and started in that
        			// order, and the stream is registered with the application under its name.
        			if(reset == 1 || reset == 3)
        			{
        				stream.setFastPlaySettings(inClient.getFastPlaySettings());
        				inClient.clearFastPlaySettings();
						((Client)inClient).addPlayStreams(stream);

        				if (player != null)
        				{
        					player.reset(true);
        					player.interruptPlay();
        					player.startPlay();
        				}

        				appInstance.addPlayStreamByName(stream, src);

        			} else if(reset == 0 || reset == 2)
        			{
	               	    // Continuation path: only reset(false) on the player, with no interrupt,
	               	    // restart or registration; fast-play settings stay on the client.
	               	    if (player != null)
	        			{
	        				player.reset(false);
	        			}
        			}

				}
				else
				{
					ResponseFunction response = null;
					AMFDataObj desc = null;

					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.replace(639 / 108, ""), 0);
					response.setSrc(stream.getSrc());	// Set the stream src id

					desc = new AMFDataObj();
					desc.put(Base64.getChars("", -60 - 52), new AMFDataItem(FileChunk.replace(36 + 69, "")));
					desc.put(Base64.getChars("", 439 / 126), new AMFDataItem(FileChunk.replace(273 / 80, "")));
					desc.put(Base64.getChars("", -60 - 46), new AMFDataItem(Base64.getChars("", 1291 / 197) + strStream + ""));
					desc.put(FileChunk.replace(-7 - 41, ""), new AMFDataItem(clientId));
					response.addBody(desc);

					cfuncs.add(response);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", -55 - 12), "", 401, strStream);
				}
            }
		}
	}


	/**
	 * Object form of play: parameter 3 must be an AMF object whose keys carry the stream name, an
	 * optional subscribe name, start, end and a reset keyword. Parsing yields the same values as
	 * play and dispatch follows the same reset codes; any exception is logged and its stack trace
	 * printed, so no error reaches the caller as a reply.
	 */
	public static void play2(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		try
		{
			// Any other parameter shape, including a missing parameter 3, makes the command a
			// silent no-op.
			if (parameters.size() > 3 && parameters.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj params = parameters.getObject(3);

				String strStream = Base64.getChars("", 35 * 35);
				String subscribe = null;
				String playType = Base64.getChars("", -59 - -41);
				
				String queryStr = "";
				// Defaults when a key is absent are start -2.0, end -1.0 and reset 1, which sends
				// the request down startPlay's restart path.
				double startTime = -2.0;
				double endTime = -1.0;
				int reset = 1;
				boolean validated = true;
				int srcidx = function.getSrc();
				IApplicationInstance appInstance = inClient.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(inClient, srcidx);

				ResponseFunctions cfuncs = inClient.getRespFunctions();

				ResponseFunction response = null;
				AMFDataObj desc = null;

				double clientId = inClient.getClientId();

				if (params.containsKey(Base64.getChars("", 29 * 49)))
				{
					strStream = params.getString(FileChunk.replace(9 + 24, ""));
					if (strStream != null)
					{
						String originalStrStream = strStream;
						// The alias resolver may replace the requested name or refuse it with
						// null; the original is kept so the rejection reply can quote what the
						// client asked for.
						strStream = ((ApplicationInstance)appInstance).internalResolvePlayAlias(strStream, inClient);
						
						if (strStream == null)
						{
							// The rejection goes out through the stream found at srcidx; validated
							// is cleared so no play handler runs, although the remaining keys are
							// still parsed.
							response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(Base64.getChars("", -26 - 38), 0);
							response.setSrc(stream.getSrc());	// Set the stream src id

							desc = new AMFDataObj();
							desc.put(FileChunk.replace(386 / 122, ""), new AMFDataItem(FileChunk.replace(45 - -33, "")));
							desc.put(Base64.getChars("", 41 * 53), new AMFDataItem(Base64.getChars("", 19 * 31)));
							desc.put(FileChunk.replace(17 * 19, ""), new AMFDataItem(Base64.getChars("", 36 + 33) + originalStrStream + ""));
							desc.put(Base64.getChars("", 43 * 29), new AMFDataItem(clientId));
							response.addBody(desc);

							cfuncs.add(response);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(1489 / 229, ""), "", 401, strStream);
							validated = false;
						}
					}

					if (strStream != null)
					{
						String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
						strStream = streamDecode[0];
						playType = streamDecode[1];

						boolean hasMarker = strStream.indexOf(FileChunk.replace(37 * 63, "")) >= 0;
						int lio = strStream.indexOf("");
						if (!hasMarker && lio >= 0)
						{
							queryStr = strStream.substring(lio + 1);
							strStream = strStream.substring(0, lio);
						}
					}
				}
				if (params.containsKey(Base64.getChars("", 50 - 31)))
				{
					subscribe = params.getString(Base64.getChars("", 511 / 148));
					if (subscribe != null)
					{
						// Only the bare subscribe name is kept: its play type and any query part
						// are dropped, and playType itself is not changed here.
						subscribe = ModuleUtils.decodeStreamExtension(subscribe, playType)[0];
						boolean hasMarker = subscribe.indexOf(Base64.getChars("", 58 + 23)) >= 0;
						int lio = subscribe.indexOf("");
						if (!hasMarker && lio >= 0)
							subscribe = subscribe.substring(0, lio);
					}
				}
				if (params.containsKey(Base64.getChars("", 61 * 41)))
				{
					// End and start are read through getInt and stored in the double variables.
					endTime = params.getInt(Base64.getChars("", 31 * 47));
				}
				if (params.containsKey(Base64.getChars("", 63 * 41)))
				{
					startTime = params.getInt(FileChunk.replace(62 - 44, ""));
				}
				if (params.containsKey(Base64.getChars("", -53 - 45)))
				{
					// Keyword matching ignores case and maps five keywords to codes 0, 1, 10, 12
					// and 13; an unrecognised keyword or a null value leaves reset at its default
					// of 1.
					String playReset = params.getString(FileChunk.replace(53 * 17, ""));
					if (playReset != null)
					{
						if (playReset.equalsIgnoreCase(Base64.getChars("", 26 - 15)))
						{
							reset = 0;
						}
						else if (playReset.equalsIgnoreCase(FileChunk.replace(47 - -48, "")))
						{
							reset = 1;
						}
						else if (playReset.equalsIgnoreCase(FileChunk.replace(39 - 53, "")))
						{
							reset = 10;
						}
						else if (playReset.equalsIgnoreCase(FileChunk.replace(34 + 37, "")))
						{
							reset = 12;
						}
						else if (playReset.equalsIgnoreCase(Base64.getChars("", 85 - 23)))
						{
							reset = 13;
						}
					}
				}
				if (validated) {
					// Codes 12 and 13 switch, 10 stops, and every other code, including 0 and 1,
					// goes to startPlay.
					if (reset == 12|| reset == 13) {
						switchPlay(inClient, stream, strStream, subscribe, playType, queryStr, startTime, endTime, reset);
					} else if(reset == 10) {
						stopPlay(inClient, stream, strStream, subscribe, playType, queryStr, startTime, endTime, reset);
					} else {
						startPlay(inClient, stream, strStream, subscribe, playType, queryStr, startTime, endTime, reset);
					}
				}

			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.replace(-26 - -33, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Positional form of play: parameter 3 is the stream name, 4 the start time, 5 the end time
	 * and 6 the reset value. The name is resolved through the play aliases and decoded, then the
	 * reset code picks switchPlay, stopPlay or startPlay exactly as in play2; subscribe is always
	 * null here. Exceptions are logged with a stack trace rather than replied.
	 */
	public static void play(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		// The value returned by this call is discarded.
		FileChunk.replace(7 * 21, "");
		String strStream = null;
		String subscribe = null;
		String playType = FileChunk.replace(904 / 217, "");
		String queryStr = "";
		double startTime = -2.0;
		double endTime = -1.0;
		int reset = 1;
		boolean validated = true;
		int srcidx = function.getSrc();
		IApplicationInstance appInstance = inClient.getAppInstance();
		// The stream is fetched before parsing; it is the one both the rejection reply and the
		// play handlers work on.
		IMediaStream stream = appInstance.getStreams().getStream(inClient, srcidx);

		ResponseFunctions cfuncs = inClient.getRespFunctions();

		ResponseFunction response = null;
		AMFDataObj desc = null;

		double clientId = inClient.getClientId();

		try
		{
			if (parameters.size() > 3)
			{
				AMFData item = parameters.get(3);
				if (item.getType() == AMFData.DATA_TYPE_STRING)
				{
					strStream = (String) item.getValue();

					if (strStream != null)
					{
						String originalStrStream = strStream;
						// A null from the resolver refuses the name: a rejection reply is queued,
						// 401 is logged and validated being false stops everything after this
						// block.
						strStream = ((ApplicationInstance)appInstance).internalResolvePlayAlias(strStream, inClient);
						
						if (strStream == null)
						{
							response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(Base64.getChars("", 37 * 37), 0);
							response.setSrc(stream.getSrc());	// Set the stream src id

							desc = new AMFDataObj();
							desc.put(FileChunk.replace(47 * 31, ""), new AMFDataItem(FileChunk.replace(21 - -43, "")));
							desc.put(Base64.getChars("", 17 * 3), new AMFDataItem(Base64.getChars("", 9 * 53)));
							desc.put(FileChunk.replace(59 * 37, ""), new AMFDataItem(Base64.getChars("", 124 + 110) + originalStrStream + ""));
							desc.put(FileChunk.replace(41 * 21, ""), new AMFDataItem(clientId));
							response.addBody(desc);

							cfuncs.add(response);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(98 - 71, ""), "", 401, strStream);
							validated = false;
						}
					}

					if (strStream != null)
					{
						String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
						strStream = streamDecode[0];
						playType = streamDecode[1];
					}

					if (validated)
					{
						boolean hasMarker = strStream.indexOf(Base64.getChars("", 17 - -41)) >= 0;
						int lio = strStream.indexOf("");
						if (!hasMarker && lio >= 0)
						{
							queryStr = strStream.substring(lio + 1);
							strStream = strStream.substring(0, lio);
						}
						if (strStream == null)
						{
							strStream = Base64.getChars("", 13 * 37);
						}
						// Start and end keep the full Double value here, unlike play2, which reads
						// them through getInt.
						if (parameters.size() > 4)
						{
							AMFData item2 = parameters.get(4);
							if (item2.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								startTime = ((Double) item2.getValue()).doubleValue();
							}
						}
						if (parameters.size() > 5)
						{
							AMFData item2 = parameters.get(5);
							if (item2.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								endTime = ((Double) item2.getValue()).doubleValue();
							}
						}
						if (parameters.size() > 6)
						{
							AMFData item2 = parameters.get(6);
							// A boolean reset maps true to 1 (restart) and false to 0 (continue);
							// a number passes through after truncation, so 12.0 selects switchPlay
							// and 10.0 stopPlay.
							if (item2.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								reset = ((Boolean) item2.getValue()).booleanValue() ? 1 : 0;
							}
							else if (item2.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								reset = ((Double) item2.getValue()).intValue();
							}
						}

						if(reset == 12 || reset == 13)
						{
							switchPlay(inClient, stream, strStream, subscribe, playType, queryStr, startTime, endTime, reset);
						} else if(reset == 10) 
						{
							stopPlay(inClient, stream, strStream, subscribe, playType, queryStr, startTime, endTime, reset);
						} else {
							startPlay(inClient, stream, strStream, subscribe, playType, queryStr, startTime, endTime, reset);
						}

					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.replace(210 / 31, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream at the request's source index after removing it from the client's play
	 * list if it is playing, or from its publish list otherwise; a missing stream makes the
	 * command a no-op.
	 */
	public static void closeStream(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		IMediaStream stream = getAppInstance(inClient).getStreams().getStream(inClient, function.getSrc());
		if (stream != null)
		{
			if(stream.isPlay())
			{
				((Client)inClient).removePlayStreams(stream);
			}
			else
			{
				((Client)inClient).removePublishStreams(stream);
			}
			((Client)inClient).closeOpenStream(stream);	// close and remove
		}
	}

	/**
	 * Seeks the stream at the request's source index to the offset in parameter 3, which defaults
	 * to 0 when the parameter is missing or not a number.
	 */
	public static void seek(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		IMediaStream stream = streams.getStream(inClient, function.getSrc());
		int ioffset = 0;
		double doffset = 0;
		if (parameters.size() >= 4)
		{
			AMFData item = parameters.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// The offset is kept twice: the player gets the truncated int and listeners the
				// double, so 1500.7 seeks the player to 1500 while notifyActionSeek reports
				// 1500.7.
				ioffset = ((Double) item.getValue()).intValue();
				doffset = ((Double) item.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
            synchronized (stream)
            {
                // Fast-play settings are handed to the stream and cleared on the client before the
                // seek, so they apply to this seek only.
                stream.setFastPlaySettings(inClient.getFastPlaySettings());
    			inClient.clearFastPlaySettings();

    			IMediaStreamPlay player = stream.getPlayer();
    			if (player != null)
    				player.seek(ioffset);

    			// Listeners are notified even when the stream has no player.
    			stream.notifyActionSeek(doffset);
            }
		}
	}

	/**
	 * Pauses or resumes the stream at the source index; parameter 3 is an optional boolean and
	 * parameter 4 an optional time, and any exception is caught and logged.
	 */
	public static void pause(IClient request, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap streams = getAppInstance(request).getStreams();

			IMediaStream stream = streams.getStream(request, function.getSrc());
			// -1 marks that no boolean was sent; the player receives it as is, while listeners get
			// a resolved boolean.
			int pauseFlag = -1;
			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					pauseFlag = ((Boolean) item.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long time = 0;
			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					// The time is truncated toward zero, so 2500.9 becomes 2500.
					time = ((Double) item.getValue()).longValue();
				}
			}

			if (stream != null)
			{
				boolean pause = false;
				// Without an explicit flag the command counts as a pause when the stream is
				// currently playing and as a resume otherwise.
				if (pauseFlag == -1)
				{
					pause = stream.isPlaying();
				}
				else
				{
					pause = (pauseFlag == 1) ? true : false;
				}

	            synchronized (stream)
	            {
	                stream.setFastPlaySettings(request.getFastPlaySettings());
	                request.clearFastPlaySettings();

	    			IMediaStreamPlay player = stream.getPlayer();
	    			if (player != null)
	    			{
	    				// The player receives the raw flag (1, 0 or -1), not the resolved pause
	    				// value.
	    				player.pause(pauseFlag, time);
	    			}

	    			stream.notifyActionPause(pause, time);
	            }
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.getChars("", -38 - 17) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores the buffer time from parameter 3 on the stream at the source index; source 0 or a
	 * missing stream is ignored, and a missing or non-numeric parameter stores 0.
	 */
	public static void setBufferTime(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		int streamidx = function.getSrc();
		int msBuffer = 0;
		if (parameters.size() >= 4)
		{
			AMFData item = parameters.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// Truncated from Double, so 2999.9 becomes 2999.
				msBuffer = ((Double) item.getValue()).intValue();
			}
		}

		if (streamidx > 0)
		{
			IMediaStream stream = streams.getStream(inClient, streamidx);
			if (stream != null)
			{
	            synchronized (stream)
	            {
	    			stream.setBufferTime(msBuffer);
	    			// The debug entry carries the client id, the stream's source index and the
	    			// buffer value.
	    			WMSLoggerFactory.getLogger(ModuleCore.class).debug(msBuffer+"", null, Base64.getChars("", 57 * 39), "", 200, "" + inClient.getClientId() + "" + stream.getSrc() + Base64.getChars("", 759 / 113) + msBuffer +"");
	            }
			}
		}
	}

	/**
	 * Replies with the client id widened to a double.
	 */
	public static void getClientID(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		sendResult(inClient, parameters, (double)inClient.getClientId());
	}

	public static void getVersion(IClient inClient, RequestFunction fnc, AMFDataList params)
	{
		// The reply joins product name, a space, the release version, a fixed separator and the
		// build number into one string.
		sendResult(inClient, params, MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+ FileChunk.replace(6 - -14, "") + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Assigns the packetizer named in parameter 3 to the stream at the source index under its
	 * lock; source 0 or an unknown stream is ignored.
	 */
	public static void setLiveStreamPacketizer(IClient inClient, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		int streamidx = function.getSrc();

		if (streamidx > 0)
		{
			IMediaStream stream = streams.getStream(inClient, streamidx);
			if(stream != null)
			{
	            synchronized (stream)
	            {
	    			stream.setLiveStreamPacketizer(packetizer);
	            }
			}
		}
	}

	/**
	 * Passes the packetizer from parameter 3 and the repeat settings from parameter 4 to the
	 * stream at the source index, under the stream's lock; the strings are forwarded as given.
	 */
	public static void initLiveStreamRepeating(IClient inClient, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);
		String repeatStr = getParamString(params, 4);
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		int streamidx = function.getSrc();

		if (streamidx > 0)
		{
			IMediaStream stream = streams.getStream(inClient, streamidx);
			if(stream != null)
			{
	            synchronized (stream)
	            {
	    			stream.initLiveStreamRepeating(packetizer, repeatStr);
	            }
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient inClient, RequestFunction function, AMFDataList params)
	{
	    // Replies with the client's own packetizer list, not a per-stream value.
	    sendResult(inClient, params, inClient.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the stream type from parameter 3 and stores it on the client; getStreamBitrate and
	 * getStreamLength read it later to pick the stream definition.
	 */
	public static void setStreamType(IClient inClient, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars("", 3 * 61), "", 200, streamType);
		inClient.setStreamType(streamType);
	}
	
	public static void getStreamType(IClient inClient, RequestFunction function, AMFDataList params)
	{
	    sendResult(inClient, params, inClient.getStreamType());
	}
	
	/**
	 * Turns audio delivery on or off for the stream at the source index; a missing parameter 3
	 * defaults to true.
	 */
	public static void receiveAudio(IClient inClient, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		int streamidx = function.getSrc();
		boolean send = getParamBoolean(params, 3, true);

		if (streamidx > 0)
		{
			IMediaStream stream = streams.getStream(inClient, streamidx);
			if(stream != null)
			{
	            synchronized (stream)
	            {
	            	stream.setReceiveAudio(send);
	            }
			}
		}
	}

	public static void receiveVideo(IClient inClient, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(inClient).getStreams();

		int streamidx = function.getSrc();
		// Defaults when parameter 3 is missing or neither number nor boolean: video on with frame
		// type -1.
		boolean send = true;
		int sendFrameType = -1;

		if (params.size() > 3)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// Numeric mapping: positive values enable video and become the frame type, so 4
				// gives send true and type 4; -1, -2 and -3 enable video and pass through
				// unchanged; 0 and anything below -3 disable video with type -1.
				int videoBitMask = ((Double) item.getValue()).intValue();
				if (videoBitMask > 0)
				{
					send = true;
					sendFrameType = videoBitMask;
				}
				else if (videoBitMask == -1)
				{
					send = true;
					sendFrameType = -1;
				}
				else if (videoBitMask == -2)
				{
					send = true;
					sendFrameType = -2;
				}
				else if (videoBitMask == -3)
				{
					send = true;
					sendFrameType = -3;
				}
				else 
				{
					send = false;
					sendFrameType = -1;
				}
			}
			else if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean only switches video on or off; the frame type returns to -1.
				send = (Boolean) item.getValue();
				sendFrameType = -1;
			}
		}

		if (streamidx > 0)
		{
			IMediaStream stream = streams.getStream(inClient, streamidx);
			if(stream != null)
			{
	            synchronized (stream)
	            {
	        		stream.setReceiveVideo(send);
	        		stream.setReceiveVideoFPS(sendFrameType);
	            }
			}
		}
	}

    /**
     * Estimates a stored stream's bitrate by opening it with a media reader and dividing size by
     * duration. The reply is always sent and is 0 when the stream definition denies such commands,
     * no name is given, no reader matches the extension or the duration is zero. Unlike the other
     * handlers it is an instance method, and it does not resolve play aliases.
     */
    public void getStreamBitrate(IClient inClient, RequestFunction function, AMFDataList params)
    {
        double bitrate = 0;

        // The client's stream type, when set, replaces this default; it selects the stream
        // definition whose property can deny the command.
        String streamType = FileChunk.replace(-35 - 29, "");

        String clientStreamType = inClient.getStreamType();
        if (clientStreamType != null)
            streamType = clientStreamType;

        IApplicationInstance appInstance = inClient.getAppInstance();
        boolean denyXmlCommand = false;
        // Without a matching stream definition the command is allowed, since denyXmlCommand stays
        // false.
        StreamItem streamdef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamdef != null)
        	denyXmlCommand = streamdef.getProperties().getPropertyBoolean(FileChunk.replace(30 - 20, ""), denyXmlCommand);

        String streamName = getParamString(params, 3);
        
        if (!denyXmlCommand && streamName != null)
        {
			String defaultPlayType = FileChunk.replace(35 * 51, "");
			String queryStr = "";
			String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, defaultPlayType);
			streamName = streamDecode[0];
			String streamExt = streamDecode[1];

			boolean hasMarker = streamName.indexOf(Base64.getChars("", 27 - -38)) >= 0;
			int lio = streamName.indexOf("");
			if (!hasMarker && lio >= 0)
			{
				queryStr = streamName.substring(lio + 1);
				streamName = streamName.substring(0, lio);
			}
			String configStreamType = null;
			
			// The reader is chosen by the decoded extension, not by the client's stream type.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, inClient.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
	    		MediaStreamMap streams = appInstance.getStreams();
	    		// A disconnected stream object serves only as the context the reader is
	    		// initialised with, carrying the decoded name, extension and query.
	    		IMediaStream dummyStream = new MediaStreamDisconnected();
	    		dummyStream.init(streams, 0, new WMSProperties());
	    		dummyStream.setName(streamName, configStreamType, streamExt, queryStr, 0, -1, 1);
	    		dummyStream.setClient(inClient);
				String storagePath = inClient.getAppInstance().getStreamStoragePath();
	    		mediaReader.init(inClient.getAppInstance(), dummyStream, streamExt, storagePath, streamName);
				// The reader's duration is divided by 1000 first; for example length 1,000,000 and
				// duration 8000 give 8.0 and a bitrate of 1,000,000 × 8 / 8.0 = 1,000,000.
				double duration = mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				if (duration != 0.0)
				{
					bitrate = (length * 8.0) / duration;
				}
				mediaReader.close();
				getLogger().debug(Base64.getChars("", 99 + 109) + duration + FileChunk.replace(25 * 41, "") + length + Base64.getChars("", -18 - -23) + bitrate);
			}
			else
			{
				// An unmatched extension is only warned about; the reply below still goes out with
				// 0.
				getLogger().warn(FileChunk.replace(1 + 70, "") + streamName);
			}
        }

    	// Logged and sent on every path, including a denied command.
    	getLogger().info(Base64.getChars("", 1643 / 237) + streamName + FileChunk.replace(811 / 135, "") + bitrate);
        sendResult(inClient, params, bitrate);
    }

	/**
	 * Replies with stored stream durations divided by 1000: one number when parameter 3 is a
	 * string, or an array of numbers in the same order when it is a mixed array. Any other type
	 * sends no reply.
	 */
	public static void getStreamLength(IClient inClient, RequestFunction function, AMFDataList params)
	{
		AMFData item = params.get(3);
		if (item != null)
		{
			String streamType = Base64.getChars("", 41 * 11);
			String clientStreamType = inClient.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;
			
	        IApplicationInstance appInstance = inClient.getAppInstance();
	        
	        boolean denyXmlCommand = false;
	        StreamItem streamdef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
	        // The deny property applies to both forms; in the array form each element still gets a
	        // 0 entry when denied.
	        if (streamdef != null)
	        	denyXmlCommand = streamdef.getProperties().getPropertyBoolean(Base64.getChars("", 22 - 54), denyXmlCommand);
			
			if (item.getType() == AMFData.DATA_TYPE_STRING)
			{
				double length = 0;
				String streamName = getParamString(params, 3);
				String defaultPlayType = FileChunk.replace(13 + 98, "");
				String queryStr = "";
	        	
	            if (streamName != null)
	            {
	            	String originalStreamName = streamName;
	            	// A refused alias is warned about and then treated like a missing name, so the
	            	// reply is 0.
	            	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
					if (streamName == null)
						getLogger().warn(FileChunk.replace(1084 / 163, "") + originalStreamName + Base64.getChars("", -39 - -54));
	            }
	            
				if (!denyXmlCommand && streamName != null)
				{
					String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, defaultPlayType);
					streamName = streamDecode[0];
					String streamExt = streamDecode[1];

					boolean hasMarker = streamName.indexOf(Base64.getChars("", 53 - -39)) >= 0;
					int lio = streamName.indexOf("");
					if (!hasMarker && lio >= 0)
					{
						queryStr = streamName.substring(lio + 1);
						streamName = streamName.substring(0, lio);
					}
					String configStreamType = null;
					
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, inClient.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null)
					{
			    		MediaStreamMap streams = appInstance.getStreams();
			    		IMediaStream dummyStream = new MediaStreamDisconnected();
			    		dummyStream.init(streams, 0, new WMSProperties());
			    		dummyStream.setName(streamName, configStreamType, streamExt, queryStr, 0, -1, 1);
		    			dummyStream.setClient(inClient);
						String storagePath = inClient.getAppInstance().getStreamStoragePath();
		    			mediaReader.init(inClient.getAppInstance(), dummyStream, streamExt, storagePath, streamName);
						// Duration is divided by 1000, so 95000 becomes 95.0.
						length = mediaReader.getDuration();
						length = length / 1000.0;
						mediaReader.close();
					}

		            getLogger().debug(FileChunk.replace(61 * 45, "") + streamName + Base64.getChars("", 19 + 25) + length);
				}

		        sendResult(inClient, params, length);
			}
			else if (item.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				AMFDataArray resultArray = new AMFDataArray();
				AMFDataMixedArray paramArray = (AMFDataMixedArray)params.get(3);
				for (int i = 0; i < paramArray.size(); i++)
				{
					// Elements that are not strings become null and therefore a 0 entry, keeping
					// result positions aligned with the request's.
					String streamName = paramArray.get(i).getType() == AMFData.DATA_TYPE_STRING ? (String)paramArray.get(i).getValue() : null;
					// Declared inside the loop, so each element starts from the default play type
					// rather than the previous element's extension.
					String defaultPlayType = FileChunk.replace(1181 / 172, "");
					String queryStr = "";
	
		            if (streamName != null)
		            {
		            	String originalStreamName = streamName;
		            	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, inClient);
		    			if (streamName == null)
		    				getLogger().warn(FileChunk.replace(26 - 37, "") + originalStreamName + FileChunk.replace(45 * 55, ""));
		            }
		            
		            // Alias resolution and extension decoding run per element before the deny
		            // check, unlike the single-name form.
		            if (streamName != null)
					{
						String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, defaultPlayType);
						streamName = streamDecode[0];
						defaultPlayType = streamDecode[1];
					}

					double length = 0;
					if (!denyXmlCommand && streamName != null)
					{
						boolean hasMarker = streamName.indexOf(FileChunk.replace(47 - 59, "")) >= 0;
						int lio = streamName.indexOf("");
						if (!hasMarker && lio >= 0)
						{
							queryStr = streamName.substring(lio + 1);
							streamName = streamName.substring(0, lio);
						}
	
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, inClient.getVHost().getMediaReaders(), defaultPlayType);
						if (mediaReader != null)
						{
				    		MediaStreamMap streams = appInstance.getStreams();
				    		IMediaStream dummyStream = new MediaStreamDisconnected();
				    		dummyStream.init(streams, 0, new WMSProperties());
				    		dummyStream.setName(streamName, null, defaultPlayType, queryStr, 0, -1, 1);
		    				dummyStream.setClient(inClient);
							String storagePath = inClient.getAppInstance().getStreamStoragePath();
		    				mediaReader.init(inClient.getAppInstance(), null, defaultPlayType, storagePath, streamName);
							length = mediaReader.getDuration();
							length = length / 1000.0;
							mediaReader.close();
						}
					}

	    			getLogger().debug(Base64.getChars("", 803 / 135) + streamName + Base64.getChars("", 86 + 51) + length);
					// One entry is added per element whatever happened above, so the result array
					// has paramArray.size() entries.
					resultArray.add(new AMFDataItem(length));
	            }
		        sendResult(inClient, params, resultArray);
			}
		}
	}
	
	/**
	 * Replies with the repeater origin URL last stored by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
    	// Set the return result
    	sendResult(inClient, parameters, inClient.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		// Parameter 3 is stored on the client as given.
		String originUrl = getParamString(parameters, 3);
		inClient.setRepeaterOriginUrl(originUrl);
	}
	
	/**
	 * Acknowledges a publish announcement: the name in parameter 3 is decoded and echoed in a
	 * status object queued on this client. No stream state changes, and with no name nothing is
	 * sent.
	 */
	public static void FCPublish(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		String strStream = null;
		if (parameters.size() > 3)
			strStream = parameters.getString(3);

		ResponseFunction response = null;
		ResponseFunctions cfuncs = inClient.getRespFunctions();
		double clientId = inClient.getClientId();
		String playType = Base64.getChars("", -12 - -28);
		String queryStr = "";

		if (strStream != null)
		{
			String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
			strStream = streamDecode[0];
			playType = streamDecode[1];

			boolean hasMarker = strStream.indexOf(FileChunk.replace(19 * 9, "")) >= 0;
			int lio = strStream.indexOf("");
			if (!hasMarker && lio >= 0)
			{
				queryStr = strStream.substring(lio + 1);
				strStream = strStream.substring(0, lio);
			}
			
			// The reply goes straight to the requesting client rather than through a stream owner,
			// and carries no source index.
			response = new ResponseFunction(inClient);
			response.createDefaultMessage(Base64.getChars("", 8 - 16), 0);
			AMFDataObj desc = new AMFDataObj();
			desc.put(FileChunk.replace(21 * 7, ""), new AMFDataItem(Base64.getChars("", -48 - -51)));
			desc.put(FileChunk.replace(63 - 21, ""), new AMFDataItem(Base64.getChars("", 32 + 119)));
			desc.put(FileChunk.replace(452 / 108, ""), new AMFDataItem(Base64.getChars("", 49 - 16) + strStream + ""));
			desc.put(Base64.getChars("", 9 - 36), new AMFDataItem(clientId));
			response.addBody(desc);
		}

		if (response != null)
			cfuncs.add(response);
	}

	/**
	 * Alternate spelling that delegates to FCUnpublish, so both command names behave the same.
	 */
	public static void FCUnPublish(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		ModuleCore.FCUnpublish(inClient, function, parameters);
    }

	/**
	 * Counterpart of FCPublish: decodes the name from parameter 3 and queues a status object
	 * naming it, without touching any stream.
	 */
	public static void FCUnpublish(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		String strStream = null;
		if (parameters.size() > 3)
			strStream = parameters.getString(3);

		ResponseFunction response = null;
		ResponseFunctions cfuncs = inClient.getRespFunctions();
		double clientId = inClient.getClientId();
		String playType = FileChunk.replace(35 + 23, "");
		String queryStr = "";

		if (strStream != null)
		{
			String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
			strStream = streamDecode[0];
			playType = streamDecode[1];

			boolean hasMarker = strStream.indexOf(Base64.getChars("", 49 * 31)) >= 0;
			int lio = strStream.indexOf("");
			if (!hasMarker && lio >= 0)
			{
				queryStr = strStream.substring(lio + 1);
				strStream = strStream.substring(0, lio);
			}
			
			response = new ResponseFunction(inClient);
			response.createDefaultMessage(Base64.getChars("", 237 / 38), 0);
			AMFDataObj desc = new AMFDataObj();
			desc.put(Base64.getChars("", -39 - 60), new AMFDataItem(Base64.getChars("", 15 + 31)));
			desc.put(FileChunk.replace(44 - -55, ""), new AMFDataItem(Base64.getChars("", -56 - -60)));
			desc.put(FileChunk.replace(5 + 74, ""), new AMFDataItem(FileChunk.replace(15 * 37, "") + strStream + ""));
			desc.put(FileChunk.replace(27 * 7, ""), new AMFDataItem(clientId));
			response.addBody(desc);
		}

		if (response != null)
			cfuncs.add(response);
	}
	
	/**
	 * Same argument handling and flag resolution as pause, but it calls the player's pauseRaw and
	 * notifyActionPauseRaw and leaves the fast-play settings on the client.
	 */
	public static void pauseRaw(IClient request, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap streams = getAppInstance(request).getStreams();

			IMediaStream stream = streams.getStream(request, function.getSrc());
			int pauseFlag = -1;
			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					pauseFlag = ((Boolean) item.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long time = 0;
			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					time = ((Double) item.getValue()).longValue();
				}
			}

			if (stream != null)
			{
				boolean pause = false;
				if (pauseFlag == -1)
				{
					pause = stream.isPlaying();
				}
				else
				{
					pause = (pauseFlag == 1) ? true : false;
				}

	            synchronized (stream)
	            {
	    			IMediaStreamPlay player = stream.getPlayer();
	    			if (player != null)
	    			{
	    				player.pauseRaw(pauseFlag, time);
	    			}
	    			stream.notifyActionPauseRaw(pause, time);
	            }
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.getChars("", 40 - 22) + e.toString());
			e.printStackTrace();
		}
	}
	
	public static void getReferrer(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		String referrer = inClient.getReferrer();
		if (referrer == null)
			referrer = "";
		// A missing referrer is sent as an empty string, so the reply is always a string item.
		sendResult(inClient, parameters, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		String pageUrl = inClient.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		// As with getReferrer, a null page URL is replaced by an empty string before replying.
		sendResult(inClient, parameters, new AMFDataItem(pageUrl));
	}

	/**
	 * Registers a subscription for the name in parameter 3, optionally with a second name from
	 * parameter 4, and queues one status object: a rejection when the alias resolver refuses the
	 * name, otherwise a confirmation after fcSubscribe. A missing parameter 3 queues nothing.
	 */
	public static void FCSubscribe(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		String strStream = null;
		if (parameters.size() > 3)
			strStream = parameters.getString(3);

		ResponseFunction response = null;
		ResponseFunctions cfuncs = inClient.getRespFunctions();
		double clientId = inClient.getClientId();
		IApplicationInstance appInstance = inClient.getAppInstance();
		String playType = Base64.getChars("", 55 * 19);
		String queryStr = "";

		if (strStream != null)
		{
        	String originalStreamName = strStream;
        	strStream = ((ApplicationInstance)appInstance).internalResolvePlayAlias(strStream, inClient);
			// On refusal strStream stays null, so the block below is skipped and this rejection is
			// the response queued at the end.
			if (strStream == null)
			{
				response = new ResponseFunction(inClient);
				response.createDefaultMessage(FileChunk.replace(-19 - -15, ""), 0);
				AMFDataObj desc = new AMFDataObj();
				desc.put(FileChunk.replace(1182 / 228, ""), new AMFDataItem(Base64.getChars("", -23 - -60)));
				desc.put(FileChunk.replace(9 * 9, ""), new AMFDataItem(FileChunk.replace(841 / 251, "")));
				desc.put(Base64.getChars("", 6 + 123), new AMFDataItem(FileChunk.replace(728 / 159, "") + originalStreamName + ""));
				desc.put(Base64.getChars("", -12 - -39), new AMFDataItem(clientId));
				response.addBody(desc);
				
				getLogger().warn(Base64.getChars("", -39 - -3) + originalStreamName + Base64.getChars("", 33 - 41));
			}
		}
		if (strStream != null)
		{
			String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
			strStream = streamDecode[0];
			playType = streamDecode[1];

			boolean hasMarker = strStream.indexOf(FileChunk.replace(6 - -21, "")) >= 0;
			int lio = strStream.indexOf("");
			if (!hasMarker && lio >= 0)
			{
				queryStr = strStream.substring(lio + 1);
				strStream = strStream.substring(0, lio);
			}
			
			String subscribeStrStream = null;
			if (parameters.size() > 4)
				subscribeStrStream = parameters.getString(4);

			// With both names present the two-argument fcSubscribe is used; a missing parameter 4
			// falls back to the one-argument form.
			if (strStream != null && subscribeStrStream != null)
				inClient.fcSubscribe(strStream, subscribeStrStream);
			else if (strStream != null)
				inClient.fcSubscribe(strStream);

			// This replaces the response variable, so only the confirmation is queued on this
			// path.
			response = new ResponseFunction(inClient);
			response.createDefaultMessage(Base64.getChars("", 1035 / 151), 0);
			AMFDataObj desc = new AMFDataObj();
			desc.put(Base64.getChars("", 83 + 91), new AMFDataItem(Base64.getChars("", 515 / 88)));
			desc.put(Base64.getChars("", 519 / 142), new AMFDataItem(Base64.getChars("", 49 * 17)));
			desc.put(FileChunk.replace(30 - -60, ""), new AMFDataItem(Base64.getChars("", 3 * 57) + strStream + ""));
			desc.put(Base64.getChars("", 52 - 24), new AMFDataItem(clientId));
			response.addBody(desc);
		}

		if (response != null)
			cfuncs.add(response);
	}
	
	public static void FCUnsubscribe(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		// Alternate spelling that delegates to FCUnSubscribe.
		ModuleCore.FCUnSubscribe(inClient, function, parameters);
	}

	/**
	 * Removes the subscription for the name in parameter 3 and confirms it with a status object; a
	 * name refused by the alias resolver is only warned about and gets no reply.
	 */
	public static void FCUnSubscribe(IClient inClient, RequestFunction function, AMFDataList parameters)
	{
		String strStream = null;
		if (parameters.size() > 3)
			strStream = parameters.getString(3);

		ResponseFunction response = null;
		ResponseFunctions cfuncs = inClient.getRespFunctions();
		double clientId = inClient.getClientId();
		IApplicationInstance appInstance = inClient.getAppInstance();
		String playType = Base64.getChars("", 8 - 59);
		String queryStr = "";

		if (strStream != null)
		{
        	String originalStreamName = strStream;
        	strStream = ((ApplicationInstance)appInstance).internalResolvePlayAlias(strStream, inClient);
			if (strStream == null)
				getLogger().warn(Base64.getChars("", 880 / 152) + originalStreamName + Base64.getChars("", 274 / 67));
		}
		if (strStream != null)
		{
			String[] streamDecode = ModuleUtils.decodeStreamExtension(strStream, playType);
			strStream = streamDecode[0];
			playType = streamDecode[1];

			boolean hasMarker = strStream.indexOf(Base64.getChars("", 947 / 151)) >= 0;
			int lio = strStream.indexOf("");
			if (!hasMarker && lio >= 0)
			{
				queryStr = strStream.substring(lio + 1);
				strStream = strStream.substring(0, lio);
			}
			
			// Only the decoded base name is passed; the query part split off above is dropped.
			inClient.fcUnSubscribe(strStream);

			response = new ResponseFunction(inClient);
			response.createDefaultMessage(Base64.getChars("", 59 * 33), 0);
			AMFDataObj desc = new AMFDataObj();
			desc.put(FileChunk.replace(23 * 23, ""), new AMFDataItem(Base64.getChars("", 35 + 30)));
			desc.put(FileChunk.replace(94 + 12, ""), new AMFDataItem(Base64.getChars("", 63 * 17)));
			desc.put(FileChunk.replace(-7 - 27, ""), new AMFDataItem(Base64.getChars("", 42 - -44) + strStream + ""));
			desc.put(FileChunk.replace(35 * 53, ""), new AMFDataItem(clientId));
			response.addBody(desc);
		}

		if (response != null)
			cfuncs.add(response);
	}	
}
