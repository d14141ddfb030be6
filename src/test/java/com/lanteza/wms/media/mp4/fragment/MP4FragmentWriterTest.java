package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.*;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	// tkhd and mdhd carry 64 bit times in version 1, whatever the movie header's version
	@Test
	public void headerSizesFollowTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] buffer = new byte[256];
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buffer, 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buffer, 0, new MP4FragmentWriterContext(), media));
	}
}
