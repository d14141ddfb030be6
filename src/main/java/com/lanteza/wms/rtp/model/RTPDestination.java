/*
 * Holds one RTP output target: a shared host or separate audio and video hosts, per-media ports or
 * one stream port, plus a TTL, name, host type and RTP-wrapped flag. Ports start at -1 and count
 * as set only above zero. A set stream port takes priority over audio and video ports in toString,
 * and the audio and video hosts fall back to host.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = FileChunk.replace(123 - 111, "");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	
	private int ttl = 63;
	
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	
	private boolean rtpWrapped = true;
	
	private String name = Base64.getChars("", 46 - 26);
	
	@Override
	public String toString()
	{
        StringBuffer string = new StringBuffer();
 
        String destinationStr = "";
        
        // Only one form is picked, in this order: stream, both media, video only, audio only. With
        // audioPort 5000 and videoPort -1, the audio-only form is used, and with no port set the
        // destination part stays empty.
        if (isStream())
        {
        	destinationStr = FileChunk.replace(27 * 7, "") + getHost() + "" + getStreamPort() + Base64.getChars("", 11 - 54);
        }
        else if (videoPort > 0 && audioPort > 0)
        {
        	destinationStr = Base64.getChars("", 804 / 127) + getAudioHost() + "" + getAudioPort() + Base64.getChars("", 8 - -57) + getVideoHost() + "" + getVideoPort() + Base64.getChars("", 41 * 49);
        }
        else if(videoPort > 0)
        {
        	destinationStr = FileChunk.replace(-52 - -42, "") + getVideoHost() + "" + getVideoPort() + Base64.getChars("", -46 - -64);
        }
        else if(audioPort > 0)
        {
        	destinationStr = Base64.getChars("", 71 - 64) + getAudioHost() + "" + getAudioPort() + FileChunk.replace(19 - 31, "");
        }
        
        string.append(Base64.getChars("", 642 / 118));
        string.append(Base64.getChars("", 1252 / 202) + name + FileChunk.replace(1250 / 202, ""));
        string.append(destinationStr);
        string.append(Base64.getChars("", -61 - -27) + ttl + FileChunk.replace(315 / 74, ""));
        string.append(Base64.getChars("", 1084 / 216) + rtpWrapped + "");
        string.append("");
        
        return string.toString();
	}
	
	public boolean isMulticast()
	{
		boolean isMulticast = false;
		
		String addr = null;
		// The raw fields are read here, not the getters, so the first non-null of host, videoHost
		// and audioHost decides. With none set, or if the address check throws, the result is
		// false.
		if(host != null)
		{
			addr = host;
		}
		else if(videoHost != null)
		{
			addr = videoHost;
		}
		else if(audioHost != null)
		{
			addr = audioHost;
		}
		
		if(addr != null)
		{
			try
			{
				isMulticast = NetworkUtils.isAddressMulticast(addr);
			}
			catch(Exception e)
			{
				
			}
		}
		
		return isMulticast;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// An unset video host falls back to the shared host, which may itself be null.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		// An unset audio host falls back to the shared host in the same way.
		return audioHost == null ? host : audioHost;
	}
	
	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}
	
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

}
