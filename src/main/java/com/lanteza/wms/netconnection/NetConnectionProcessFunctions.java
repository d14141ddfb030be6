/*
 * Routes each complete request function of a connection to a handler chosen by its type code.
 * Types 18 and 15 go to the media stream named by the function's source id. Types 20 and 17 carry
 * a message list whose leading string picks the route: two fixed command names go to the
 * connection's call-result handler, and anything else goes to a stream or to the connection
 * itself. Any other type is logged at info level with the connection and client ids and a dump of
 * its raw bytes. Functions flagged partial are passed over and left in the list.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
    public static void processFunctions(INetConnection conn, List<RequestFunction> functions)
    {

        MediaStreamMap streams = conn.getStreams();

        int streamid = conn.getNetConnectionId();
        int clientid = conn.getClientId();

        int counter = 0;

        Iterator<RequestFunction> itrFunction = functions.iterator();
        while (itrFunction.hasNext())
        {
            counter++;

            RequestFunction function = itrFunction.next();

            // Partial functions are skipped here, not removed, so the caller still owns them.
            if (function.isPartial())
                continue;

            if (function.getType() == 18 || function.getType() == 15)
            {
                int src = function.getSrc();
                IMediaStream stream = null;
                // Only a positive source id addresses a stream, so for these types a source of 0
                // or below, or an id with no stream, drops the function without any handling.
                if (src > 0)
                {
                    stream = streams.getStream(conn, src);
                    if (stream != null)
                        stream.handleCallback(function);
                }
            }
            else if (function.getType() == 20 || function.getType() == 17)
            {
                AMFDataList msg = function.getMessage();
                if (msg != null)
                {
                    // Assumes the message list has at least one entry, since its first element
                    // decides the route; a non-string first element drops the function.
                    AMFData data = msg.get(0);
                    if (data.getType() == AMFData.DATA_TYPE_STRING)
                    {
                        String cmd = (String)data.getValue();
                        // Both command names are fixed strings, and a match hands the whole
                        // message to the call-result handler instead of any callback.
                        if (cmd.equals(FileChunk.replace(846 / 187, "")) || cmd.equals(FileChunk.replace(5 * 41, "")))
                        {
                            conn.getCallResults().handleResult(conn, function, msg);
                        }
                        else
                        {
                            int src = function.getSrc();
                            IMediaStream stream = null;
                            // A positive source goes to that stream: source 3 reaches stream 3's
                            // handleCallback. Source 0 or below falls to the connection-level
                            // callback.
                            if (src > 0)
                            {
                                stream = streams.getStream(conn, src);
                                if (stream != null)
                                    stream.handleCallback(function);
                            }
                            else
                            {
                                conn.handleCallback(function);
                            }
                        }
                    }
                }
            }
            else
            {
                // Unknown types are only logged, shown as the connection id, then the client id,
                // then the formatted bytes.
                WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.replace(669 / 188, "Ppwgiol*omyoT") + streamid + ":" + clientid + Base64.getChars("", 728 / 120) + DebugUtils.formatBytes(function.getData()) + "\n");
            }
        }
    }

}
