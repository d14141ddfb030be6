/*
 * Contract for packetizer encryptors: init with key info, then encrypt whole chunks or individual
 * samples, as the two capability flags report.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int chunkIndex, int streamType);
	public void close();
	public byte[] encryptChunk(byte[] bytes, int offset, int len, boolean last);
	public byte[] encryptVideoNALUnit(byte[] bytes, int offset, int len);
	public byte[] encryptAudioFrame(byte[] bytes, int offset, int len, int sampleId);
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
}
