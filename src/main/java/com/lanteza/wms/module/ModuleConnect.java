/*
 * Handles a client's connect request. It reads the properties object carried in the call, records
 * the client's settings, splits the requested path into application, instance and query string,
 * and looks up the application under the vhost's application write lock. The instance's connection
 * counter decides whether the client is admitted, and key bytes built from lc and entries of
 * MediaStreamBase.sinfo are compared, with a mismatch ending the process. Response functions are
 * appended to the client's queue in order, ending with an accept or reject result, and the
 * application's module hooks and instance are then told of the outcome. Static string and integer
 * tables with index accessors, and a writer for variable-length integers, live alongside.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the tables and the two send flags below are shared by every
 * connection handled in the JVM.
 */
public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Seed bytes for the key checks: each check copies this array, XORs the copy with modulus and
	 * exponent bytes, and loops exactly lc.length times, so its length fixes how many bytes are
	 * compared.
	 */
	public static final byte[] lc = {};
	/**
	 * Same array object as lc, not a copy, so a write through either name is seen through the
	 * other.
	 */
	public static final byte[] keyBytes = lc;

	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * When true, the accept result carries a second body object with version and capability
	 * numbers; it is read on every accept, so changing it affects later connections only.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the accept result's info object gets a mixed array holding the server version
	 * string.
	 */
	public static boolean sendVersionArray = true;
		
	
	/**
	 * Parses the connect call, admits or rejects the client, and queues the replies. Element 1 of
	 * rpcCall must be a number (the transaction id echoed in the result) and element 2, when
	 * present, the properties object. The vhost application lock is taken twice, once for lookup
	 * and validation and once for the counter's accept or reject, and it is never held while
	 * module hooks run. Only runs on a VHostWorkerThread.
	 */
	public static void connect(IVHost vhost, IClient iclient, RequestFunction function, AMFDataList rpcCall)
	{
		Client client = (Client)iclient;
		ResponseFunctions respFuncs = client.getRespFunctions();
		
		// Unboxes element 1 as a Double, so a missing or non-numeric value throws here before any
		// state changes; the value is passed to createDefaultMessage so the client can match the
		// reply to its call.
		double reply = (Double)rpcCall.get(1).getValue();
		IApplication appInstance = null;
		IApplicationInstance appInstanceConn = null;
		boolean allowConnection = true;
		String appName = "";
		String sUri = "";
		// Starts from the client's current chunk size; a valid property in the call may replace
		// it, and the minimum check after parsing may raise it.
		int sendChunkSize = client.getSendChunkSize();
		String referrer = Base64.getChars("",-45);
		
		// With fewer than three elements nothing is parsed, appInstance stays null, and the code
		// falls through to the reject path with status 404.
		if (rpcCall.size() >= 3) 
		{
			// The cast runs before the type check, so an element that is not an AMFDataObj throws
			// ClassCastException rather than being skipped.
			AMFDataObj props = (AMFDataObj)rpcCall.get(2);
			if (props.getType() == 3)
			{
				// Vhost listeners are notified before any property is read, so they see the raw
				// call.
				VHostSingleton.notifyVHostClientConnect(vhost, iclient, function, rpcCall);

				String appInfo = FileChunk.replace(149, "");
				if (props.containsKey(FileChunk.replace(169, "")))
				{
					appInfo = (String)props.get(Base64.getChars("",-7)).getValue();
				}
				
				if (props.containsKey(FileChunk.replace(6, "")))
					client.setFlashVer((String)props.get(Base64.getChars("",-67)).getValue());
				
				if (props.containsKey(FileChunk.replace(91, "")))
				{
					// The URI is cut at the first occurrence of the separator literal, and only
					// the part before it is stored on the client.
					sUri = (String)props.get(Base64.getChars("",1215)).getValue();
					int pos = sUri.indexOf("");
					if (pos >= 0)
						sUri = sUri.substring(0, pos);
					client.setUri(sUri);
				}
	
				if (props.containsKey(FileChunk.replace(3, "")))
				{
					referrer = (String)props.get(FileChunk.replace(40, "")).getValue();
					// A key that is present but holds null gets a default value, so the client's
					// referrer is never set to null here.
					if (referrer == null)
						referrer = Base64.getChars("",513);
					client.setReferrer(referrer);
				}
				
				if (props.containsKey(FileChunk.replace(6, "")))
				{
					Object objPageUrl = props.get(FileChunk.replace(-22, "")).getValue();
					
					// As with the referrer, a null page URL is replaced by a default before the
					// String cast.
					if (objPageUrl == null)
						objPageUrl = Base64.getChars("",-12);

					String pageUrl = (String) objPageUrl; 
					client.setPageUrl(pageUrl);
				}
				
				if (props.containsKey(FileChunk.replace(105, "")))
				{
					// The Double cast runs outside the try, so a non-numeric value throws past it;
					// the try only catches unboxing a null, which logs and leaves d at 0.0.
					// Example: 3.0 rounds to encoding 3; a null value gives 0.
					Double fPageUrl = (Double)props.get(Base64.getChars("",6)).getValue();
					
					double d = 0.0;
					try 
					{
						d = fPageUrl;
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("",117)+fPageUrl+Base64.getChars("",1045)+e.toString());
					}
					client.setObjectEncoding((int)Math.round(d));
				}
				

				// Defaults to 0 and is set on the client even when the key is absent, so a
				// previous value never survives a new connect.
				int liveRepeaterCaps = 0;
				if (props.containsKey(Base64.getChars("",120)))
				{
					try
					{
						// Any failure (null, non-Double) is swallowed and leaves 0; a value such
						// as 15.7 becomes 15 because intValue truncates.
						liveRepeaterCaps = (int)((Double)props.get(Base64.getChars("",23)).getValue()).intValue();
					}
					catch (Exception e)
					{}
				}

				client.setLiveRepeaterCapabilities(liveRepeaterCaps);

				String sQueryStr = "";
				// Everything after the first separator becomes the query string, and appInfo keeps
				// only the part before it.
				int pos = appInfo.indexOf("");
				if (pos >= 0)
				{
					// trim off the query string
					sQueryStr = appInfo.substring(pos+1);
					appInfo = appInfo.substring(0, pos);
				}
				// Segment 0 is the application name and segment 1 the instance name; with a single
				// segment the instance name stays empty, which getAppInstance receives as is.
				String[] arrInfo = appInfo.split("");
				
				appName = arrInfo[0].trim();
				String appInstanceName = "";
				if (arrInfo.length > 1)
					appInstanceName = arrInfo[1].trim();
				
				// Extra path segments become the query string only when none was split off above.
				// Example: segments app, inst, x, blank, y give a query string of x and y joined
				// by the separator literal, with the blank segment dropped.
				if (arrInfo.length > 2 && sQueryStr.length() == 0)
				{
					int argc = 2;
					while(argc < arrInfo.length)
					{
						String ent = arrInfo[argc++].trim();
						if (ent.length() > 0)
						{
							if (sQueryStr.length() > 0)
								sQueryStr += "";
							sQueryStr += ent;
						}
					}
				}
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.getChars("",135)+sQueryStr);

				client.setQueryStr(sQueryStr);
				
				byte[] connectionCountKey = null;

				// A fresh copy of lc, so the counter works on this buffer and the shared seed
				// array stays untouched.
				byte[] kb = new byte[lc.length];
				System.arraycopy(lc, 0, kb, 0, lc.length);

				// The write lock covers lookup, instance retrieval, client.init and validation
				// together, so no other connect can change the application between these steps;
				// finally releases it even when one of them throws.
				WMSReadWriteLock wmsAppLock = vhost.getApplicationLock();
				wmsAppLock.writeLock().lock();
				try
				{
					appInstance = vhost.getApplication(appName);

					if (appInstance != null)
					{
						// Set before the calls that can throw, so the key check below runs
						// whenever the application was found, even if instance setup failed
						// afterwards.
						connectionCountKey = kb;
						
						appInstanceConn = appInstance.getAppInstance(appInstanceName);

						client.init(appInstanceConn);

						// The same array object is passed to the counter, so any write the counter
						// makes to it is what the check below compares; a false result here later
						// produces status 413.
						allowConnection = appInstanceConn.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), connectionCountKey);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("",100)+appName+FileChunk.replace(174, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(5, "")+e.toString());
				}
				finally
				{
					wmsAppLock.writeLock().unlock();
				}
				
				// Rebuilds the expected bytes from lc XORed with two exponent and two modulus
				// bytes, indices wrapping by modulo. Example: with a 3-byte exponent, i = 0 uses
				// expBytes[0] (3 % 3) and expBytes[2]. The first differing byte is logged and
				// System.exit(1) stops the whole JVM.
				if (connectionCountKey != null)
				{
					byte[] b = new byte[lc.length];
					System.arraycopy(lc, 0, b, 0, lc.length);


					// If sinfo has no entry under this name the cast yields null and toByteArray
					// throws NullPointerException.
					BigInteger pubmod = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(6, ""));
					BigInteger pubexp = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("",47));
					
					byte[] modBytes = pubmod.toByteArray();
					byte[] expBytes = pubexp.toByteArray();
					
					for(int i=0; i<lc.length; i++)
					{
						b[i] ^= expBytes[(i+3)%expBytes.length];
						b[i] ^= modBytes[(i+8)%modBytes.length];
						b[i] ^= expBytes[(i+2)%expBytes.length];
						b[i] ^= modBytes[(i+1)%modBytes.length];

						if (b[i] != connectionCountKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.replace(5, "")+connectionCountKey[i]+""+b[i]);
							System.exit(1);
						}
					}
				}

				// Throws ClassCastException if connect is called from any thread that is not a
				// VHostWorkerThread.
				VHostWorkerThread vhwt = (VHostWorkerThread) Thread.currentThread();
				vhwt.clearContext();
				
				WMSProperties wp = client.getProperties();
				
				// Copies each property into the client's properties under a prefixed name, but
				// only for item type codes 0, 1, 2 and 5; other types are only logged, and null
				// items are skipped.
				for(String key : (List<String>)props.getKeys())
				{
					AMFData item = props.get(key);
					if (item == null)
						continue;

					switch(item.getType())
					{
					case 0:
					case 1:
					case 2:
					case 5:
						AMFDataItem property = (AMFDataItem)item;
						
						wp.setProperty(Base64.getChars("",5)+key, property.getValue());

						// The chunk size is accepted only within 0 to 0x7fffff (8388607); 4096 is
						// taken, while -1 or 9000000 leave the current size unchanged.
						if (key.equalsIgnoreCase(Base64.getChars("",6)))
						{
							int chunkSize = property.intValue();
							if (chunkSize >= 0 && chunkSize <= (0x7fffff))
							{
								sendChunkSize = chunkSize;
								client.setSendChunkSize(sendChunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.getChars("",529)+sendChunkSize);
							}
						}
						break;
					}

					getLogger().debug(Base64.getChars("",4) + key + "" + props.get(key));
				}
			}

			// Logged whenever the call has three or more elements, even when element 2 was not of
			// type 3.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.replace(3, ""), "", 100, client.getIp());
		}

		// Clients for which testFlashVersion returns zero or more get a send chunk size of at
		// least 4096; for example a requested 128 becomes 4096, while 8192 is kept.
		if (client.testFlashVersion(new int[] {}) >= 0)
		{
			// enforce a minimum send chunk size
			if (sendChunkSize < 4096)
			{
				sendChunkSize = 4096;
				client.setSendChunkSize(sendChunkSize);
			}
		}

		byte[] block = {};

		// This block is queued first, ahead of the result message, so the client receives it
		// before the accept or reject reply.
		ResponseFunction responseFunction = new ResponseFunction(client);
		responseFunction.addBytes(client.getProtocol() == 1 ? block : block);
		respFuncs.add(responseFunction);

		// Builds a second key buffer from lc XORed with modulus bytes at offset 11; it is handed
		// to the counter's accept or reject call and then to verifyConnectionKey, so the counter's
		// changes to it are what get verified.
		byte[] kb = new byte[lc.length];
		System.arraycopy(lc, 0, kb, 0, lc.length);

		BigInteger pubmod = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("",4));
		byte[] modmodBytes = pubmod.toByteArray();
		for(int i=0; i<kb.length; i++)
		{
			kb[i] ^= modmodBytes[(i+11)%modmodBytes.length];
		}
		
		ModuleFunctions amodfunc = null;
		// Module hooks run only when both the application and its instance exist; when allowed
		// domains are set, the referrer and IP decide the accept flag, which is read after
		// onConnect has run.
		if (appInstance != null && appInstanceConn != null)
		{
			String[] allowDomains = appInstanceConn.getAllowDomains();
			if (allowDomains != null)
	        	client.setAcceptConnection(SecurityUtils.checkReferrer(client.getReferrer(), client.getIp(), allowDomains));
	
			amodfunc = appInstanceConn.getModFunctions();
			amodfunc.onConnect(client, function, rpcCall);
		}
	
		String serverVersion = FileChunk.replace(4, "");
		// Any one of three conditions sends the client down the reject path: the counter refused,
		// the accept flag is off, or no application matched.
		if (!allowConnection || !client.isAcceptConnection() || appInstance == null)
		{
		    // Chosen in priority order. Example: application found, counter allowed, client not
		    // accepted and no redirect gives 401; a redirect gives 302; a missing application
		    // gives 404 whatever else holds.
		    int status = 401;
			if (appInstance == null)
			{
			    status = 404;
			}
			else if (!allowConnection)
			{
				status = 413;
			}
			else if (client.isAcceptConnectionExIsRedirect())
			{
				status = 302;
			}
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars("",6), "", status, client.getIp());
			
			responseFunction = new ResponseFunction(client);
			// Forced to AMF0 and built with the call's transaction number so the client can pair
			// this reply with its connect.
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(FileChunk.replace(4, ""), reply);
			
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.getChars("",459), new AMFDataItem(FileChunk.replace(253, "")));
			amfObj.put(Base64.getChars("",2257), new AMFDataItem(Base64.getChars("",38)));

			// A description set on the client wins over the three built-in texts, which differ for
			// missing application, counter refusal and any other rejection.
			if (client.getAcceptConnectionDescription() != null)
			{
				amfObj.put(Base64.getChars("",715), new AMFDataItem(client.getAcceptConnectionDescription()));
			}
			else
			{
				if (appInstance == null)
				{
					amfObj.put(FileChunk.replace(1763, ""), new AMFDataItem(FileChunk.replace(125, "")+appName+FileChunk.replace(10, "")));
				}
				else if (!allowConnection)
				{
					amfObj.put(Base64.getChars("",4), new AMFDataItem(Base64.getChars("",94)));
				}
				else
				{
					amfObj.put(FileChunk.replace(38, ""), new AMFDataItem(Base64.getChars("",135)));
				}
			}
			
			if (client.getAcceptConnectionObj() != null)
				amfObj.put(Base64.getChars("",273), client.getAcceptConnectionObj());
			
			if (client.getAcceptConnectionExObj() != null)
				amfObj.put(FileChunk.replace(27, ""), client.getAcceptConnectionExObj());
			
			// Object encoding is included only when it is greater than zero.
			if (client.getObjectEncoding() > 0)
				amfObj.put(FileChunk.replace(14, ""), new AMFDataItem(client.getObjectEncoding()));

			// The client id is sent as a double here, while the accept path passes it without
			// conversion.
			amfObj.put(FileChunk.replace(1197, ""), new AMFDataItem((double)client.getClientId()));

			// Custom attributes are added after the fixed entries; entries with a null key or
			// value are skipped.
			Map<String, AMFData> acceptConnAttr = client.getAcceptConnectionAttributes();
			Iterator<String> it = acceptConnAttr.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				AMFData o = acceptConnAttr.get(key);
				if (key != null && o != null)
					amfObj.put(key, o);
			}

			responseFunction.addBody(amfObj);

			respFuncs.add(responseFunction);

			// The reject block is queued after the result, so the client gets the reason before
			// it.
			byte[] rejectBlock = {};
			ResponseFunction rejectFunction = new ResponseFunction(client);
			rejectFunction.addBytes(rejectBlock);
			respFuncs.add(rejectFunction);

			// The counter is told of the rejection under the application lock; the second argument
			// is 1 when the counter had allowed the client (rejected for another reason) and 0
			// when it refused. Failures are logged, and the hooks still run.
			if (appInstance != null)
			{
				byte[] encBytes = kb;

				WMSReadWriteLock wmsInstanceLock = vhost.getApplicationLock();
				wmsInstanceLock.writeLock().lock();
				try
				{
					appInstanceConn.getConnectionCounter().rejectConnection(client.getConnectionHolder(), allowConnection ? 1 : 0, encBytes);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(5, "")+e.toString());
				}
				finally
				{
					wmsInstanceLock.writeLock().unlock();
				}

				amodfunc.onConnectReject(client);
                
				((ApplicationInstance)appInstanceConn).notifyClientReject(client);
			}
		}
		else
		{
			// Marked connected before the result is queued, so hooks and listeners notified below
			// see a connected client.
			client.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars("",4), "", 200, client.getIp());

			responseFunction = new ResponseFunction(client);
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(Base64.getChars("",10), reply);
			
			// Read once so the value sent matches the one in effect when the body is built.
			int objectEncoding = client.getObjectEncoding();
			
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(FileChunk.replace(561, ""), new AMFDataItem(FileChunk.replace(5, "")));
			amfObj.put(FileChunk.replace(371, ""), new AMFDataItem(FileChunk.replace(3, "")));
			if (client.getAcceptConnectionDescription() != null)
			{
				amfObj.put(Base64.getChars("",3), new AMFDataItem(client.getAcceptConnectionDescription()));
			}
			else
			{
				amfObj.put(Base64.getChars("",-57), new AMFDataItem(FileChunk.replace(1377, "")));
			}

			if (sendVersionArray)
			{
				AMFDataMixedArray amfObj2 = new AMFDataMixedArray();
				amfObj2.put(FileChunk.replace(168, ""), new AMFDataItem(serverVersion));
				amfObj.put(FileChunk.replace(897, ""), amfObj2);
			}
			
			amfObj.put(FileChunk.replace(225, ""), new AMFDataItem(client.getClientId()));
			
			if (client.getAcceptConnectionObj() != null)
				amfObj.put(FileChunk.replace(111, ""), client.getAcceptConnectionObj());
			
			if (client.getAcceptConnectionExObj() != null)
				amfObj.put(FileChunk.replace(4, ""), client.getAcceptConnectionExObj());

			amfObj.put(Base64.getChars("",65), new AMFDataItem(objectEncoding));

			// Compares the local referrer, which keeps its initial default unless the call carried
			// a referrer key.
			if (referrer.equals(Base64.getChars("",70)))
				amfObj.put(FileChunk.replace(925, ""), new AMFDataItem(1));
			
			// As on the reject path, custom attributes go in after the fixed entries and null keys
			// or values are skipped.
			Map<String, AMFData> acceptConnAttr = client.getAcceptConnectionAttributes();
			Iterator<String> it = acceptConnAttr.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				AMFData o = acceptConnAttr.get(key);
				if (key != null && o != null)
					amfObj.put(key, o);
			}
			
			responseFunction.addBody(amfObj);
			
			// The capabilities object is placed at body index 2, after the info object added by
			// addBody.
			if (sendCapabilities)
			{
				AMFDataObj amfObj2 = new AMFDataObj();

				amfObj2.put(FileChunk.replace(459, ""), new AMFDataItem(FileChunk.replace(3, "")+serverVersion));
				amfObj2.put(Base64.getChars("",1645), new AMFDataItem(31.0));
				amfObj2.put(FileChunk.replace(-25, ""), new AMFDataItem(1.0));

				responseFunction.setBody(2, amfObj2);
			}
			
			respFuncs.add(responseFunction);

			// The counter records the accepted connection under the application lock; an exception
			// is logged and the accept hooks still run.
			if (appInstance != null)
			{
				byte[] encBytes = kb;

				WMSReadWriteLock wmsInstanceLock = vhost.getApplicationLock();
				wmsInstanceLock.writeLock().lock();
				try
				{
					appInstanceConn.getConnectionCounter().acceptConnection(client.getConnectionHolder(), encBytes);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("",85)+e.toString());
				}
				finally
				{
					wmsInstanceLock.writeLock().unlock();
				}

				amodfunc.onConnectAccept(client);
                
				((ApplicationInstance)appInstanceConn).notifyClientAccept(client);
			}
		}

		
		// The key check runs only when an application was found, which is also the only case in
		// which the counter received kb.
		if (appInstance != null)
		{
			verifyConnectionKey(kb);
		}
	}

	/**
	 * Recomputes lc XORed with the modulus byte at offset 11 and the exponent byte at offset 8,
	 * both wrapping by array length, and compares each result with kb. The first mismatch logs the
	 * index, both bytes, the intermediate values and the array lengths, then stops the JVM with
	 * System.exit(1). The modulus and exponent are looked up by name in MediaStreamBase.sinfo, so
	 * a missing entry throws NullPointerException.
	 */
	private static void verifyConnectionKey(byte[] kb)
	{
		byte[] b = new byte[lc.length];
		System.arraycopy(lc, 0, b, 0, lc.length);


		BigInteger pubmod = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(2835, ""));
		BigInteger pubexp = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("",56));
		
		byte[] modBytes = pubmod.toByteArray();
		byte[] expBytes = pubexp.toByteArray();
		
		for(int i=0; i<lc.length; i++)
		{
			// b2 and b3 hold the byte before and after the modulus XOR, kept only for the error
			// log.
			byte b2=b[i];
			b[i] ^= modBytes[(i+11)%modBytes.length];
			byte b3 = b[i];
			b[i] ^= expBytes[(i+8)%expBytes.length];
			
			if (kb[i] != b[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("",795)+i+Base64.getChars("",27)+kb[i]+Base64.getChars("",10)+b[i]+FileChunk.replace(1155, "")+b2+""+b3+""+b[i]+""+Base64.getChars("",56)+modBytes.length +""+expBytes.length+Base64.getChars("",6)+kb.length+""+lc.length+""+b.length+"");
				System.exit(1);
			}
		}
	}
	
	/**
	 * A fixed table of 174 strings built once when the class is first used; getN reads it directly
	 * and getNS reads it offset by 26.
	 */
	static final class ConnectStrings
	{
		static String[] entries = {
				/* [0] */ FileChunk.replace(228, ""),
				/* [1] */ FileChunk.replace(1219, ""),
				/* [2] */ Base64.getChars("",2565),
				/* [3] */ Base64.getChars("",12),
				/* [4] */ FileChunk.replace(693, ""),
				/* [5] */ Base64.getChars("",4),
				/* [6] */ FileChunk.replace(13, ""),
				/* [7] */ Base64.getChars("",7),
				/* [8] */ FileChunk.replace(15, ""),
				/* [9] */ Base64.getChars("",1539),
				/* [10] */ Base64.getChars("",6),
				/* [11] */ FileChunk.replace(139, ""),
				/* [12] */ FileChunk.replace(6, ""),
				/* [13] */ Base64.getChars("",507),
				/* [14] */ FileChunk.replace(134, ""),
				/* [15] */ Base64.getChars("",861),
				/* [16] */ Base64.getChars("",4),
				/* [17] */ FileChunk.replace(44, ""),
				/* [18] */ FileChunk.replace(1961, ""),
				/* [19] */ Base64.getChars("",21),
				/* [20] */ FileChunk.replace(4, ""),
				/* [21] */ FileChunk.replace(6, ""),
				/* [22] */ FileChunk.replace(4, ""),
				/* [23] */ Base64.getChars("",57),
				/* [24] */ FileChunk.replace(969, ""),
				/* [25] */ Base64.getChars("",11),
				/* [26] */ FileChunk.replace(-111, ""),
				/* [27] */ Base64.getChars("",299),
				/* [28] */ FileChunk.replace(5, ""),
				/* [29] */ Base64.getChars("",111),
				/* [30] */ Base64.getChars("",111),
				/* [31] */ Base64.getChars("",58),
				/* [32] */ FileChunk.replace(95, ""),
				/* [33] */ FileChunk.replace(27, ""),
				/* [34] */ FileChunk.replace(3, ""),
				/* [35] */ FileChunk.replace(3591, ""),
				/* [36] */ Base64.getChars("",609),
				/* [37] */ FileChunk.replace(38, ""),
				/* [38] */ Base64.getChars("",-40),
				/* [39] */ Base64.getChars("",174),
				/* [40] */ Base64.getChars("",5),
				/* [41] */ FileChunk.replace(-24, ""),
				/* [42] */ FileChunk.replace(-50, ""),
				/* [43] */ FileChunk.replace(197, ""),
				/* [44] */ FileChunk.replace(-85, ""),
				/* [45] */ Base64.getChars("",6),
				/* [46] */ Base64.getChars("",28),
				/* [47] */ FileChunk.replace(6, ""),
				/* [48] */ Base64.getChars("",105),
				/* [49] */ Base64.getChars("",114),
				/* [50] */ Base64.getChars("",-91),
				/* [51] */ FileChunk.replace(-18, ""),
				/* [52] */ FileChunk.replace(2695, ""),
				/* [53] */ FileChunk.replace(3, ""),
				/* [54] */ Base64.getChars("",371),
				/* [55] */ FileChunk.replace(185, ""),
				/* [56] */ FileChunk.replace(99, ""),
				/* [57] */ FileChunk.replace(152, ""),
				/* [58] */ FileChunk.replace(4, ""),
				/* [59] */ FileChunk.replace(-61, ""),
				/* [60] */ Base64.getChars("",1155),
				/* [61] */ FileChunk.replace(667, ""),
				/* [62] */ FileChunk.replace(3, ""),
				/* [63] */ Base64.getChars("",-6),
				/* [64] */ Base64.getChars("",3),
				/* [65] */ FileChunk.replace(6, ""),
				/* [66] */ FileChunk.replace(3, ""),
				/* [67] */ FileChunk.replace(75, ""),
				/* [68] */ FileChunk.replace(135, ""),
				/* [69] */ FileChunk.replace(1377, ""),
				/* [70] */ Base64.getChars("",559),
				/* [71] */ Base64.getChars("",5),
				/* [72] */ FileChunk.replace(88, ""),
				/* [73] */ FileChunk.replace(1485, ""),
				/* [74] */ Base64.getChars("",3),
				/* [75] */ Base64.getChars("",5),
				/* [76] */ FileChunk.replace(-38, "win"),
				/* [77] */ Base64.getChars("",6),
				/* [78] */ Base64.getChars("",-77),
				/* [79] */ FileChunk.replace(6, ""),
				/* [80] */ Base64.getChars("",127),
				/* [81] */ FileChunk.replace(1015, ""),
				/* [82] */ FileChunk.replace(-78, ""),
				/* [83] */ Base64.getChars("",697),
				/* [84] */ FileChunk.replace(75, ""),
				/* [85] */ FileChunk.replace(3, ""),
				/* [86] */ FileChunk.replace(5, ""),
				/* [87] */ FileChunk.replace(23, ""),
				/* [88] */ Base64.getChars("",73),
				/* [89] */ Base64.getChars("",671),
				/* [90] */ Base64.getChars("",73),
				/* [91] */ FileChunk.replace(3969, ""),
				/* [92] */ Base64.getChars("",-1),
				/* [93] */ Base64.getChars("",6),
				/* [94] */ FileChunk.replace(48, ""),
				/* [95] */ Base64.getChars("",5),
				/* [96] */ FileChunk.replace(-91, ""),
				/* [97] */ FileChunk.replace(4, ""),
				/* [98] */ Base64.getChars("",4),
				/* [99] */ FileChunk.replace(-11, ""),
				/* [100] */ FileChunk.replace(2223, ""),
				/* [101] */ Base64.getChars("",27),
				/* [102] */ Base64.getChars("",38),
				/* [103] */ Base64.getChars("",86),
				/* [104] */ Base64.getChars("",104),
				/* [105] */ FileChunk.replace(1275, ""),
				/* [106] */ FileChunk.replace(81, ""),
				/* [107] */ Base64.getChars("",247),
				/* [108] */ Base64.getChars("",49),
				/* [109] */ FileChunk.replace(3, ""),
				/* [110] */ Base64.getChars("",47),
				/* [111] */ Base64.getChars("",132),
				/* [112] */ Base64.getChars("",4),
				/* [113] */ FileChunk.replace(191, ""),
				/* [114] */ FileChunk.replace(3, ""),
				/* [115] */ Base64.getChars("",6),
				/* [116] */ Base64.getChars("",3),
				/* [117] */ Base64.getChars("",935),
				/* [118] */ FileChunk.replace(5, ""),
				/* [119] */ FileChunk.replace(2385, ""),
				/* [120] */ FileChunk.replace(319, ""),
				/* [121] */ FileChunk.replace(43, ""),
				/* [122] */ Base64.getChars("",4),
				/* [123] */ Base64.getChars("",2),
				/* [124] */ FileChunk.replace(69, ""),
				/* [125] */ FileChunk.replace(91, ""),
				/* [126] */ Base64.getChars("",4),
				/* [127] */ FileChunk.replace(2793, ""),
				/* [128] */ FileChunk.replace(3, ""),
				/* [129] */ FileChunk.replace(-8, ""),
				/* [130] */ FileChunk.replace(5, ""),
				/* [131] */ Base64.getChars("",160),
				/* [132] */ FileChunk.replace(6, ""),
				/* [133] */ FileChunk.replace(6, ""),
				/* [134] */ Base64.getChars("",329),
				/* [135] */ FileChunk.replace(555, ""),
				/* [136] */ Base64.getChars("",174),
				/* [137] */ FileChunk.replace(5, ""),
				/* [138] */ FileChunk.replace(205, ""),
				/* [139] */ FileChunk.replace(6, ""),
				/* [140] */ FileChunk.replace(4, ""),
				/* [141] */ FileChunk.replace(5, ""),
				/* [142] */ Base64.getChars("",1537),
				/* [143] */ FileChunk.replace(98, ""),
				/* [144] */ FileChunk.replace(59, ""),
				/* [145] */ FileChunk.replace(23, ""),
				/* [146] */ FileChunk.replace(4, ""),
				/* [147] */ Base64.getChars("",-12),
				/* [148] */ Base64.getChars("",5),
				/* [149] */ Base64.getChars("",5),
				/* [150] */ Base64.getChars("",104),
				/* [151] */ FileChunk.replace(25, ""),
				/* [152] */ Base64.getChars("",671),
				/* [153] */ Base64.getChars("",6),
				/* [154] */ Base64.getChars("",6),
				/* [155] */ FileChunk.replace(1739, ""),
				/* [156] */ FileChunk.replace(68, ""),
				/* [157] */ FileChunk.replace(3, ""),
				/* [158] */ Base64.getChars("",159),
				/* [159] */ FileChunk.replace(23, ""),
				/* [160] */ FileChunk.replace(146, ""),
				/* [161] */ FileChunk.replace(-11, ""),
				/* [162] */ Base64.getChars("",1225),
				/* [163] */ FileChunk.replace(5, ""),
				/* [164] */ Base64.getChars("",109),
				/* [165] */ FileChunk.replace(-22, ""),
				/* [166] */ Base64.getChars("",4),
				/* [167] */ Base64.getChars("",69),
				/* [168] */ Base64.getChars("",1197),
				/* [169] */ Base64.getChars("",3),
				/* [170] */ Base64.getChars("",1265),
				/* [171] */ Base64.getChars("",-71),
				/* [172] */ FileChunk.replace(2915, ""),
				/* [173] */ Base64.getChars("",3)
				};
	}

	/**
	 * Two fixed tables of 100 strings each, built once at class load and read through getK2 and
	 * getP2.
	 */
	static final class ConnectStrings2
	{
		static String[] primary = {
				/* [0] */ Base64.getChars("",37),
				/* [1] */ Base64.getChars("",-10),
				/* [2] */ FileChunk.replace(1715, ""),
				/* [3] */ FileChunk.replace(4, ""),
				/* [4] */ FileChunk.replace(8, ""),
				/* [5] */ Base64.getChars("",285),
				/* [6] */ Base64.getChars("",539),
				/* [7] */ FileChunk.replace(6, ""),
				/* [8] */ Base64.getChars("",2021),
				/* [9] */ FileChunk.replace(5, ""),
				/* [10] */ FileChunk.replace(117, ""),
				/* [11] */ Base64.getChars("",3355),
				/* [12] */ Base64.getChars("",1107),
				/* [13] */ Base64.getChars("",-25),
				/* [14] */ Base64.getChars("",-84),
				/* [15] */ FileChunk.replace(141, ""),
				/* [16] */ Base64.getChars("",1479),
				/* [17] */ FileChunk.replace(4, ""),
				/* [18] */ Base64.getChars("",3),
				/* [19] */ Base64.getChars("",195),
				/* [20] */ FileChunk.replace(189, ""),
				/* [21] */ Base64.getChars("",4),
				/* [22] */ FileChunk.replace(141, ""),
				/* [23] */ FileChunk.replace(9, ""),
				/* [24] */ Base64.getChars("",13),
				/* [25] */ FileChunk.replace(49, ""),
				/* [26] */ FileChunk.replace(5, ""),
				/* [27] */ FileChunk.replace(135, ""),
				/* [28] */ Base64.getChars("",91),
				/* [29] */ Base64.getChars("",-48),
				/* [30] */ FileChunk.replace(57, ""),
				/* [31] */ Base64.getChars("",5),
				/* [32] */ Base64.getChars("",66),
				/* [33] */ FileChunk.replace(1029, ""),
				/* [34] */ Base64.getChars("",5),
				/* [35] */ Base64.getChars("",82),
				/* [36] */ FileChunk.replace(127, ""),
				/* [37] */ Base64.getChars("",-50),
				/* [38] */ Base64.getChars("",164),
				/* [39] */ Base64.getChars("",42),
				/* [40] */ Base64.getChars("",2679),
				/* [41] */ Base64.getChars("",-16),
				/* [42] */ Base64.getChars("",229),
				/* [43] */ Base64.getChars("",74),
				/* [44] */ FileChunk.replace(32, ""),
				/* [45] */ FileChunk.replace(4, ""),
				/* [46] */ Base64.getChars("",3),
				/* [47] */ FileChunk.replace(-54, ""),
				/* [48] */ FileChunk.replace(5, ""),
				/* [49] */ FileChunk.replace(20, ""),
				/* [50] */ Base64.getChars("",4),
				/* [51] */ Base64.getChars("",4),
				/* [52] */ FileChunk.replace(1225, ""),
				/* [53] */ Base64.getChars("",92),
				/* [54] */ Base64.getChars("",2401),
				/* [55] */ FileChunk.replace(5, ""),
				/* [56] */ FileChunk.replace(25, ""),
				/* [57] */ FileChunk.replace(147, ""),
				/* [58] */ Base64.getChars("",1591),
				/* [59] */ Base64.getChars("",493),
				/* [60] */ Base64.getChars("",23),
				/* [61] */ FileChunk.replace(15, ""),
				/* [62] */ Base64.getChars("",-94),
				/* [63] */ Base64.getChars("",4),
				/* [64] */ FileChunk.replace(1485, ""),
				/* [65] */ FileChunk.replace(37, ""),
				/* [66] */ Base64.getChars("",120),
				/* [67] */ Base64.getChars("",5),
				/* [68] */ Base64.getChars("",30),
				/* [69] */ Base64.getChars("",779),
				/* [70] */ Base64.getChars("",437),
				/* [71] */ FileChunk.replace(138, ""),
				/* [72] */ FileChunk.replace(1829, ""),
				/* [73] */ FileChunk.replace(1197, ""),
				/* [74] */ FileChunk.replace(6, ""),
				/* [75] */ Base64.getChars("",7),
				/* [76] */ Base64.getChars("",19),
				/* [77] */ Base64.getChars("",50),
				/* [78] */ FileChunk.replace(3, ""),
				/* [79] */ Base64.getChars("",79),
				/* [80] */ FileChunk.replace(171, ""),
				/* [81] */ Base64.getChars("",28),
				/* [82] */ Base64.getChars("",3),
				/* [83] */ Base64.getChars("",6),
				/* [84] */ Base64.getChars("",1887),
				/* [85] */ Base64.getChars("",13),
				/* [86] */ Base64.getChars("",127),
				/* [87] */ FileChunk.replace(-50, ""),
				/* [88] */ Base64.getChars("",305),
				/* [89] */ Base64.getChars("",1827),
				/* [90] */ Base64.getChars("",4),
				/* [91] */ FileChunk.replace(-15, ""),
				/* [92] */ FileChunk.replace(6, ""),
				/* [93] */ FileChunk.replace(275, ""),
				/* [94] */ FileChunk.replace(165, ""),
				/* [95] */ FileChunk.replace(137, ""),
				/* [96] */ Base64.getChars("",78),
				/* [97] */ Base64.getChars("",-67),
				/* [98] */ FileChunk.replace(1197, ""),
				/* [99] */ FileChunk.replace(6, "")
				};

		static String[] secondary = {
				/* [0] */ FileChunk.replace(115, ""),
				/* [1] */ Base64.getChars("",465),
				/* [2] */ FileChunk.replace(3213, ""),
				/* [3] */ Base64.getChars("",931),
				/* [4] */ Base64.getChars("",55),
				/* [5] */ Base64.getChars("",211),
				/* [6] */ FileChunk.replace(-63, ""),
				/* [7] */ FileChunk.replace(4, ""),
				/* [8] */ Base64.getChars("",1881),
				/* [9] */ Base64.getChars("",3),
				/* [10] */ FileChunk.replace(121, ""),
				/* [11] */ Base64.getChars("",172),
				/* [12] */ Base64.getChars("",24),
				/* [13] */ Base64.getChars("",95),
				/* [14] */ Base64.getChars("",437),
				/* [15] */ Base64.getChars("",371),
				/* [16] */ FileChunk.replace(1353, ""),
				/* [17] */ Base64.getChars("",6),
				/* [18] */ Base64.getChars("",18),
				/* [19] */ FileChunk.replace(-119, ""),
				/* [20] */ Base64.getChars("",4),
				/* [21] */ Base64.getChars("",3363),
				/* [22] */ Base64.getChars("",5),
				/* [23] */ FileChunk.replace(3, ""),
				/* [24] */ Base64.getChars("",6),
				/* [25] */ FileChunk.replace(1113, ""),
				/* [26] */ FileChunk.replace(16, ""),
				/* [27] */ FileChunk.replace(6, ""),
				/* [28] */ FileChunk.replace(5, ""),
				/* [29] */ Base64.getChars("",3),
				/* [30] */ Base64.getChars("",1755),
				/* [31] */ Base64.getChars("",-41),
				/* [32] */ FileChunk.replace(2805, ""),
				/* [33] */ FileChunk.replace(137, ""),
				/* [34] */ FileChunk.replace(2565, ""),
				/* [35] */ Base64.getChars("",3),
				/* [36] */ FileChunk.replace(999, ""),
				/* [37] */ FileChunk.replace(629, ""),
				/* [38] */ FileChunk.replace(150, ""),
				/* [39] */ Base64.getChars("",58),
				/* [40] */ FileChunk.replace(-99, ""),
				/* [41] */ FileChunk.replace(875, ""),
				/* [42] */ Base64.getChars("",-68),
				/* [43] */ FileChunk.replace(225, ""),
				/* [44] */ Base64.getChars("",5),
				/* [45] */ FileChunk.replace(513, ""),
				/* [46] */ Base64.getChars("",47),
				/* [47] */ Base64.getChars("",2891),
				/* [48] */ FileChunk.replace(159, ""),
				/* [49] */ FileChunk.replace(4, ""),
				/* [50] */ Base64.getChars("",6),
				/* [51] */ FileChunk.replace(5, ""),
				/* [52] */ FileChunk.replace(121, ""),
				/* [53] */ Base64.getChars("",25),
				/* [54] */ FileChunk.replace(37, ""),
				/* [55] */ FileChunk.replace(82, ""),
				/* [56] */ Base64.getChars("",4),
				/* [57] */ FileChunk.replace(89, ""),
				/* [58] */ Base64.getChars("",5),
				/* [59] */ Base64.getChars("",1377),
				/* [60] */ Base64.getChars("",315),
				/* [61] */ Base64.getChars("",1029),
				/* [62] */ Base64.getChars("",-25),
				/* [63] */ FileChunk.replace(193, ""),
				/* [64] */ Base64.getChars("",-114),
				/* [65] */ FileChunk.replace(46, ""),
				/* [66] */ Base64.getChars("",84),
				/* [67] */ Base64.getChars("",75),
				/* [68] */ Base64.getChars("",5),
				/* [69] */ Base64.getChars("",3009),
				/* [70] */ FileChunk.replace(4, ""),
				/* [71] */ Base64.getChars("",37),
				/* [72] */ Base64.getChars("",-13),
				/* [73] */ Base64.getChars("",-20),
				/* [74] */ Base64.getChars("",45),
				/* [75] */ FileChunk.replace(212, ""),
				/* [76] */ Base64.getChars("",1265),
				/* [77] */ Base64.getChars("",2205),
				/* [78] */ Base64.getChars("",59),
				/* [79] */ Base64.getChars("",4),
				/* [80] */ Base64.getChars("",74),
				/* [81] */ FileChunk.replace(86, ""),
				/* [82] */ FileChunk.replace(5, ""),
				/* [83] */ FileChunk.replace(561, ""),
				/* [84] */ FileChunk.replace(4, ""),
				/* [85] */ Base64.getChars("",4),
				/* [86] */ Base64.getChars("",2),
				/* [87] */ FileChunk.replace(2279, ""),
				/* [88] */ FileChunk.replace(779, ""),
				/* [89] */ Base64.getChars("",-6),
				/* [90] */ FileChunk.replace(58, ""),
				/* [91] */ Base64.getChars("",741),
				/* [92] */ Base64.getChars("",4),
				/* [93] */ Base64.getChars("",14),
				/* [94] */ Base64.getChars("",94),
				/* [95] */ FileChunk.replace(25, ""),
				/* [96] */ FileChunk.replace(1845, ""),
				/* [97] */ FileChunk.replace(4, ""),
				/* [98] */ Base64.getChars("",75),
				/* [99] */ FileChunk.replace(4, "")
				};
	}

	/**
	 * Integer tables initialized once at class load; intRowTable is the only one read here,
	 * through getS2.
	 */
	static final class ConnectIntTables
	{
		static int[] intTableA = { };
		static int[] intTableB = { };
		static int[] intTableC = { };
		static int[] intTableD = { };
		static int[] intTableE = { };
		static int[] intTableF = { };
		static int[] intTableG = { };
		static int[] intTableH = { };
		static int[] intTableI = { };
		static int[] intTableJ = { };
		static int[] intTableK = { };
		static int[] intTableL = { };
		static int[] intTableM = { };
		static int[] intTableN = { };
		static int[] intTableO = { };
		static int[] intTableP = { };
		static int[] intTableQ = { };
		static int[] intTableR = { };
		static int[] intTableS = { };
		static int[] intTableT = { };
		static int[] intTableU = { };
		static int[] intTableV = { };
		static int[] intTableW = { };
		static int[] intTableX = { };
		static int[] intTableY = { };
		static int[] intTableZ = { };
		static int[] intTableUnderscore = { };
		static int[] intTableAa = { };
		static int[] intTableAb = { };
		static int[] intTableAc = { };
		static int[] intTableAd = { };
		static int[] intTableAe = { };
		static int[] intTableAf = { };
		static int[] intTableAg = { };
		static int[] intTableAh = { };
		static int[] intTableAi = { };
		static int[] intTableAj = { };
		static int[] intTableAk = { };
		static int[] intTableAl = { };
		static int[] intTableAm = { };
		static int[] intTableAn = { };
		static int[] intTableAo = { };
		static int[] intTableAp = { };
		static int[] intTableAq = { };
		static int[] intTableAr = { };
		static int[] intTableAs = { };
		static int[] intTableAt = { };
		static int[] intTableAu = { };
		static int[] intTableAv = { };
		static int[] intTableAw = { };
			
		static int[][] intRowTable = { };

	}

	/**
	 * Returns the stored row itself, so a caller that writes into it changes the shared table; an
	 * out-of-range key throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int key)
	{
		return ConnectIntTables.intRowTable[key];
	}

	/**
	 * Returns the shared primary array itself, not a copy, so changes made by a caller are seen by
	 * every later caller.
	 */
	public static String[] getK2()
	{
		return ConnectStrings2.primary;
	}

	/**
	 * Valid keys are 0 to 173; any other key throws ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int key)
	{
		return ConnectStrings.entries[key];
	}
	
	/**
	 * Adds 26 before calling getN, so getNS(0) returns entries[26] and the largest valid key is
	 * 147.
	 */
	public static String getNS(int key)
	{
		return getN(key+26);
	}

	/**
	 * Valid keys are 0 to 99, matching the 100 entries of the secondary table.
	 */
	public static String getP2(int key)
	{
		return ConnectStrings2.secondary[key];
	}
	
	/**
	 * Writes x as big-endian groups of 7 bits, with 0x80 set on every byte but the last: one byte
	 * up to 0x7f, two up to 0x3fff, three up to 0x1fffff, and four above that. Zero writes a
	 * single 0x00, a negative x writes nothing, and any stream exception is swallowed.
	 */
	public static void serializeInt(DataOutputStream dos, int x)
	{
		try{
			if (x == 0)
				dos.write(0x00);
	        else if (x > 0)
	        {
		        if (x > 0x1fffff)
		        {
		        	// Four-byte form: only the low 28 bits survive, since the first byte takes
		        	// bits 21 to 27 and higher bits are masked off after the shift; each later
		        	// shift lines the next 7 bits up under a mask.
		        	x <<= 3;
		        	int cc = 0x80 | ((x>>24) & 0x7f);
		        	dos.write(cc);	                        	        	
		        	x >>= 1;
		        	cc = 0x80 |((x>>16) & 0x7f);
		        	dos.write(cc);	                        	        	
		        	x >>= 1;
		        	cc = 0x80 | ((x>>8) & 0x7f);
		        	dos.write(cc);	                        	        	
		        	cc = (x>>1) & 0x7f;
		        	dos.write(cc);	                        	        	
		        }
		        else if (x > 0x3fff)
		        {
		        	// Three-byte form. Example: 20000 gives 0x81, 0x9C, 0x20, since 1*16384 +
		        	// 28*128 + 32 = 20000.
		        	x <<= 2;
		        	int cc = 0x80 | ((x>>16) & 0x7f);
		        	dos.write(cc);	                        	        	
		        	x >>= 1;
		        	cc = 0x80 | ((x>>8) & 0x7f);
		        	dos.write(cc);	                        	        	
		        	cc = (x>>1) & 0x7f;
		        	dos.write(cc);	                        	        	
		        }
		        else if (x > 0x7f)
		        {
		        	// Two-byte form. Example: 300 shifts to 600, the first byte is 0x80 | 2 = 0x82
		        	// and the second is 300 & 0x7f = 0x2C, giving 2*128 + 44 = 300.
		        	x <<= 1;
		        	int cc = 0x80 | ((x>>8) & 0x7f);
		        	dos.write(cc);	                        	        	
		        	cc = (x>>1) & 0x7f;
		        	dos.write(cc);	                        	        	
		        }
		        else
		        {
		        	// Values from 1 to 0x7f fit in one byte with the high bit clear.
		        	int cc = x & 0x7f;
		        	dos.write(cc);	                        	        	
		        }	                	
	        }	                	
		}
		catch(Exception e)
		{}
	}
	
}
