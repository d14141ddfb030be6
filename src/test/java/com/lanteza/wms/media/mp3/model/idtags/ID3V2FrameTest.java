package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import org.junit.Test;

public class ID3V2FrameTest
{
	static final byte[] JPEG = {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0, 0x10, 0x4a, 0x46};

	// an APIC body: encoding, MIME type, picture type, description ended per encoding, picture data
	@Test
	public void attachedPictureUTF16Description()
	{
		byte[] body = {1, 'i', 'm', 'a', 'g', 'e', '/', 'j', 'p', 'e', 'g', 0, 3,
			(byte)0xff, (byte)0xfe, 'A', 0, 'b', 0, 0, 0,
			(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0, 0x10, 0x4a, 0x46};
		ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture();
		frame.deserializeBody(body, 0, body.length);
		assertEquals("image/jpeg", frame.getMimeType());
		assertEquals(3, frame.getPictureType());
		assertEquals("Ab", frame.getDescription());
		assertArrayEquals(JPEG, frame.getPictureData());

		// a description of several bytes a character, ended by one zero byte
		byte[] utf8 = {3, 0, 3, (byte)0xc3, (byte)0xa9, 0, (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0, 0x10, 0x4a, 0x46};
		frame = new ID3V2FrameAttachedPicture();
		frame.deserializeBody(utf8, 0, utf8.length);
		assertArrayEquals(JPEG, frame.getPictureData());

		// what is written in UTF-16 reads back
		frame = new ID3V2FrameAttachedPicture();
		frame.setMimeType(null);
		frame.setTextEncoding(ID3V2FrameBase.TEXTENCODING_UTF16);
		frame.setDescription("Cover");
		frame.setPictureData(JPEG);
		byte[] raw = new byte[frame.getBodySize()];
		assertEquals(raw.length, frame.serializeBody(raw, 0));
		ID3V2FrameAttachedPicture read = new ID3V2FrameAttachedPicture();
		read.deserializeBody(raw, 0, raw.length);
		assertEquals("Cover", read.getDescription());
		assertArrayEquals(JPEG, read.getPictureData());
	}

	// a COMM body: encoding, three byte language, description ended per encoding, text
	@Test
	public void commentLanguage()
	{
		byte[] body = {0, 'e', 'n', 'g', 'd', 'e', 's', 'c', 0, 't', 'e', 'x', 't'};
		ID3V2FrameComment frame = new ID3V2FrameComment();
		frame.deserializeBody(body, 0, body.length);
		assertEquals("eng", frame.getLanguage());
		assertEquals("desc", frame.getDescription());
		assertEquals("text", frame.getValue());

		// what is written reads back, the language in its place after the encoding
		frame = new ID3V2FrameComment();
		frame.setTextEncoding(ID3V2FrameBase.TEXTENCODING_UTF16);
		frame.setLanguage("deu");
		frame.setDescription("d");
		frame.setValue("Text");
		byte[] raw = new byte[frame.getBodySize()];
		assertEquals(raw.length, frame.serializeBody(raw, 0));
		assertEquals("deu", new String(raw, 1, 3));
		ID3V2FrameComment read = new ID3V2FrameComment();
		read.deserializeBody(raw, 0, raw.length);
		assertEquals("deu", read.getLanguage());
		assertEquals("d", read.getDescription());
		assertEquals("Text", read.getValue());
	}

	// an RBUF body: buffer size (3 bytes), flag, offset to the next tag (4 bytes, may be left out)
	@Test
	public void recommendedBufferSizeFieldsAtTheEnd()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.setBufferSize(0x012345);
		frame.setEmbeddedFlag((byte)1);
		frame.setOffsetToNextTag(0x10203040L);
		byte[] raw = new byte[frame.getBodySize()];
		assertEquals(8, frame.serializeBody(raw, 0));
		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(raw, 0, raw.length);
		assertEquals(0x012345, read.getBufferSize());
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(0x10203040L, read.getOffsetToNextTag());

		read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(raw, 0, 4);
		assertEquals(0x012345, read.getBufferSize());
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(0, read.getOffsetToNextTag());
	}

	// a SYLT body: encoding, language, time stamp format, content type, then text ended by a zero byte and a 4 byte time, each
	@Test
	public void synchronizedTextLastEntryAtTheEnd()
	{
		byte[] body = {3, 'e', 'n', 'g', 2, 1, 'A', 0, 0, 0, 0, 10, 'B', 0, 0, 0, 0, 20};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("B", frame.getContentDescriptors().get(1).getValue());
		assertEquals(20, frame.getContentDescriptors().get(1).getTimecode());
	}

	// each text steps on by its bytes, ended by one zero byte or, in UTF-16, two
	@Test
	public void synchronizedTextByEncoding()
	{
		byte[] body = {3, 'e', 'n', 'g', 2, 1, (byte)0xc3, (byte)0xa9, 0, 0, 0, 0, 10, 'B', 0, 0, 0, 0, 20};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(10, frame.getContentDescriptors().get(0).getTimecode());
		assertEquals("B", frame.getContentDescriptors().get(1).getValue());

		byte[] utf16 = {1, 'e', 'n', 'g', 2, 1, (byte)0xff, (byte)0xfe, 'A', 0, 0, 0, 0, 0, 0, 10};
		frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(utf16, 0, utf16.length);
		assertEquals("A", frame.getContentDescriptors().get(0).getValue());
		assertEquals(10, frame.getContentDescriptors().get(0).getTimecode());
	}
}
