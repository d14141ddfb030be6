package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	/**
	 * Joins the two parts with the file system separator. A null part becomes the text "null"
	 * through string concatenation.
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
}
