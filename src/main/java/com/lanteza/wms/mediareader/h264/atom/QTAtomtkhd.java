package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}

	@Override
	public String toString()
	{
		return FileChunk.replace(1559/246,"WSI}efxffk0jfjdp,")+super.getType()+FileChunk.replace(9*31, ";8v|}oxj%")+super.getOffset()+FileChunk.replace(29+67, "la1*> |")+super.getSize()
		+Base64.getChars("-z}qryZp/", 25*53)+trackId+Base64.getChars("c 04&< %%v", 25*59)+duration+FileChunk.replace(1652/240, "&dzlk\u007feb`[y|w)")+creationDate
		+ Base64.getChars("~2/%+%-&'3!&$\u001f% +u", -42 - -8) + modificationDate+ FileChunk.replace(-59 - -41, "n;\"018\u0003<2#0c")+trackWidth+ FileChunk.replace(65-47, "2gftu|P|s|ti$")+trackHeight+"}";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// QuickTime times count seconds from 1904-01-01
		this.creationDate = new Date((this.creationTime-2082844800)*1000);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}
	
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		this.modificationDate = new Date((this.modificationTime-2082844800)*1000);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isTrackEnabled()
	{
		return ((this.flags&1)==1);
	}

	public boolean isTrackInMovie()
	{
		return ((this.flags&2)==2);
	}

	public boolean isTrackInPreview()
	{
		return ((this.flags&4)==4);
	}

	public boolean isTrackInPoster()
	{
		return ((this.flags&8)==8);
	}

}
