package com.lanteza.wms.transcoder.model;

/**
 * One log line with its level; context type and index default to -1 when not given.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;

	public TranscoderLogStatement(int level, int contextType, int contextIndex, String statement)
	{
		this.level = level;
		this.contextType = contextType;
		this.contextIndex = contextIndex;
		this.statement = statement;
	}
}
