package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	/**
	 * Returns replacement bytes for a data sample, or null to keep the original bytes.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trackAtom, byte data[], int offset, int dataSize);
}
