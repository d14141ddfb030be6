/*
 * Decrypts PlayReady-protected audio and video samples, using the reader's first loaded decryptor
 * key and the per-sample IV and subsample data read from the movie container's track atoms. Audio
 * and video are each handled only when their encrypted flag is set and the matching track exists.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected void decryptPlayReady(List<? extends IHTTPCryptoHolder> cryptoPacketList)
	{
		QTAtommoov atomMOOV = super.container.getMoovAtom();

		QTAtomtrak audioAtomtrak = atomMOOV.getAudioTrack(super.trackIndexAudio);
		QTAtomtrak videoAtomtrak = atomMOOV.getVideoTrack(super.trackIndexVideo);

		// With no keys nothing is decrypted; the warning is logged only on the first such call per
		// reader, since the flag is then cleared for good.
		if (super.playReadyDecryptorKeys.size() <= 0)
		{
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(FileChunk.replace(1468 / 219, "")+super.stream.getContextStr()+Base64.getChars("", 1 - -27));
			playReadyReportKeyMissing = false;
			return;
		}
		
		// Only the first key the map yields is used, for every sample of both tracks.
		PlayReadyKeyInfo playReadyKeyInfo = super.playReadyDecryptorKeys.values().iterator().next();

		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.initDecrypt(playReadyKeyInfo);
		
		for(IHTTPCryptoHolder p : cryptoPacketList)
		{
			int type = p.getPacketType();
			long sample = p.getSample();
			// Entries without a sample index cannot be matched to track sample info, so they are
			// left untouched.
			if (sample < 0)
				continue;

			byte[] crypto_buffer = p.getBuffer();
			int crypto_size = p.getSize();
			int crypto_offset = p.getOffset();
			
			PlayReadySampleInfo playReadySampleInfo = null;
			
			if (type == 8) // audio
			{
				if (isPlayReadyEncryptedAudio && audioAtomtrak != null)
				{
					playReadySampleInfo = audioAtomtrak.getPlayReadySampleInfo(super.metaFileStream, sample);
					// A sample with no info or no IV is passed on undecrypted.
					if (playReadySampleInfo == null || playReadySampleInfo.iv == null)
						continue;
					// Each sample has its own IV, so decryption is started and stopped per sample
					// over the holder's buffer range.
					encryptor.startDecrypt(playReadySampleInfo.iv);
					encryptor.decryptChunk(crypto_buffer, crypto_offset, crypto_size, playReadySampleInfo.subSample);
					encryptor.stopDecrypt();
				}
			}
			else if (type == 9) // video
			{
				if (isPlayReadyEncryptedVideo && videoAtomtrak != null)
				{
					playReadySampleInfo = videoAtomtrak.getPlayReadySampleInfo(super.metaFileStream, sample);
					if (playReadySampleInfo == null || playReadySampleInfo.iv == null)
						continue;
					encryptor.startDecrypt(playReadySampleInfo.iv);
					encryptor.decryptChunk(crypto_buffer, crypto_offset, crypto_size, playReadySampleInfo.subSample);
					encryptor.stopDecrypt();
				}
			}
		}
	}
	
	
    protected boolean isPlayReadyEncryptedAudio = false;
    protected boolean isPlayReadyEncryptedVideo = false;
    protected boolean playReadyReportKeyMissing = true;
}
