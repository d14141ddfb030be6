/*
 * Holds the list of encryption-info entries for a DVR packet and converts it to and from a binary
 * layout. The layout is one version byte, a 4-byte count, and then a 4-byte length plus the
 * entry's own bytes for each entry. getSerializeSize feeds DvrChunkCreator.getFragmentSize, and
 * serialize() supplies the bytes that writeAtomUUIDDvrChunkHeader copies into the header atom.
 * deserialize reads the same layout through DvrEncryptionInfoFactory and appends to the existing
 * entries rather than replacing them. Errors are logged and swallowed.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass= DvrEncryptionInfoHolder.class;
	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
	
	public DvrEncryptionInfoHolder()
	{}

	public int size()
	{
		return CollectionUtils.size(encryptions);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}
	
	/**
	 * Returns the first entry whose type matches, or null when the list is empty or has no match.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType) {
		if(encryptions == null || size()<=0)
			return null;
		
		for (IDvrEncryptionInfo dvrEncryptionInfo : encryptions) {
			if(dvrEncryptionInfo.getEncryptionType() == encryptionType) {
				return dvrEncryptionInfo;
			}
		}
		
		return null;
	}
	
	/**
	 * The entries are copied into a fresh list, so later changes to the caller's list do not reach
	 * this holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encryptionKeys) {
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encryptionKeys);
	}
	
	public void addEncryption(IDvrEncryptionInfo encryptionKey) {
		this.encryptions.add(encryptionKey);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionKeys) {
		this.encryptions.addAll(encryptionKeys);
	}
	
	/**
	 * Returns the internal list itself, so callers that modify it change this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts(){
		return this.encryptions;
	}
	
	/**
	 * Returns 0 for an empty holder instead of the 5 bytes serialize would write. For entries of
	 * 20 and 30 bytes the result is 5 + 24 + 34 = 63.
	 */
	public int getSerializeSize()
	{
		int serializeSize = 0;
		if(CollectionUtils.size(encryptions)>0) {
			serializeSize = 5; //version 1 + count 4
			for (IDvrEncryptionInfo encryptionKey : encryptions) {
				serializeSize+=4+encryptionKey.getSerializeSize();
			}
		}
		
		return serializeSize;
	}
	
	/**
	 * An entry whose serialize returns null is written with length 0, which deserialize later
	 * skips.
	 */
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); // version
			
			int encountSize = CollectionUtils.size(encryptions);
			dos.writeInt(encountSize);
			if(encountSize>0) {
				for (IDvrEncryptionInfo encryptionKey : encryptions) {
					byte[] encryptKeyBytes = encryptionKey.serialize();
					if(encryptKeyBytes !=null) {
						dos.writeInt(encryptKeyBytes.length);
						dos.write(encryptKeyBytes);
					} else {
						dos.writeInt(0);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 19 * 35)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(out);
		serialize(ds);
		return out.toByteArray();
	}
	
	public void deserializeBase64(String base64Data)
	{
		try
			{
				// A null or empty string, or an empty decoded result, leaves the holder unchanged.
				if(StringUtils.isEmpty(base64Data))
					return;
					
				byte[] bytes = Base64.decode(base64Data);
				if(ArrayUtils.isEmpty(bytes))
					return;
				
				deserialize(bytes);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(73 + 15, "") + e.toString());
				e.printStackTrace();
			}
	}
	
	public void deserialize(byte[] buffer)
	{
		deserialize(ByteBuffer.wrap(buffer));
	}
	
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			buffer.get(); // version
			
			// If an exception stops the loop partway, the entries already added stay in the list.
			int keyCount = buffer.getInt();
			if(keyCount>0) {
				for(int i=0; i<keyCount; i++) 
				{
					int encryptBufferLen = buffer.getInt();
					if(encryptBufferLen>0) {
						byte[] encryptionBuffer = new byte[encryptBufferLen];
						buffer.get(encryptionBuffer, 0, encryptBufferLen);
						IDvrEncryptionInfo drmInfo = DvrEncryptionInfoFactory.deserialize(encryptionBuffer);
						
						addEncryption(drmInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
			// The capacity and position in the message show how far reading got before the
			// failure.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 41 * 17)+buffer.capacity()+""+buffer.position()+FileChunk.replace(22 + 75, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.replace(22 + 43, ""), Base64.getChars("", 56 - -52), Integer.valueOf(CollectionUtils.size(encryptions)), encryptions);
	}
	
}
