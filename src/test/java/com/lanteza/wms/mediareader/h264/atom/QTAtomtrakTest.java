package com.lanteza.wms.mediareader.h264.atom;

import org.junit.Assert;
import org.junit.Test;

public class QTAtomtrakTest
{
	/**
	 * Builds the trak, mdia and minf chain with only the minf type set; the name stays empty and
	 * the positions stay zero.
	 */
	private static QTAtomtrak trak(String minfType)
	{
		QTAtomminf minf = new QTAtomminf("", 0, 0, 0);
		minf.setMinfType(minfType);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 0);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 0);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// the handler types are read from the file through a hidden charset name: the minf type is set as the parser would
	@Test
	public void trakWhoseHandlerIsListedIsVideoOrAudio()
	{
		Assert.assertTrue(trak(QTAtommoov.MINFTYPES_VIDEO[0]).isVideo());
		Assert.assertTrue(trak(QTAtommoov.MINFTYPES_AUDIO[0]).isAudio());
		// A handler type in neither list makes the trak neither video nor audio.
		Assert.assertFalse(trak("none").isVideo());
		Assert.assertFalse(trak("none").isAudio());
	}
}
