/*
 * Renders an atom tree as indented text for debugging, either one line per atom from its own
 * string form or, in the detailed variant, from a parsed description of each atom. Both formatters
 * walk the tree depth first, writing a node before its children and adding one more copy of a
 * fixed indent unit for each level down. Atoms with one fixed id are told apart by the leading
 * bytes of their data, matched in order against GUID byte arrays held by the fragment writer and
 * DVR chunk classes, and the first match wins.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.Iterator;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}

	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}

	public static String formatAtomTree(IAtom atom, String indent)
	{
		String tree = indent + toDisplayString(atom) + "\n";
		Iterator<IAtom> childAtoms = atom.getAtoms().iterator();
		IAtom child;
		while (childAtoms.hasNext())
		{
			child = childAtoms.next();
			// The fixed unit goes in front of the caller's indent, so a child at depth 2 carries
			// two copies of it; each child's whole subtree is appended in iteration order.
			tree += formatAtomTree(child, FileChunk.replace(59*45,"") + indent);
		}
		return tree;
	}

	private static String toDisplayString(IAtom atom)
	{
		String atomName = atom.toString();
		// Only atoms whose id equals this fixed id get a GUID type name; any other atom is shown
		// exactly as its toString returns.
		if (Base64.getChars("",106+105).equals(atom.getId()))
		{
			// Each occurrence of the fixed substring in the atom's text is replaced by a fixed
			// separator followed by the GUID type name.
			atomName = atomName.replace(Base64.getChars("",180/45), FileChunk.replace(108+115,"") + getGuidTypeName(atom));
		}
		return atomName;
	}

	private static String getGuidTypeName(IAtom atom)
	{
		byte[] guid = new byte[16];
		// The atom's data must hold at least 16 bytes, otherwise System.arraycopy throws before
		// any comparison runs.
		System.arraycopy(atom.getData(), 0, guid, 0, 16);
		// Fallback name, returned when none of the five GUIDs below match.
		String guidTypeName = FileChunk.replace(39-46,"");

		if (BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			guidTypeName = FileChunk.replace(-38-33,"");
		}
		else if (BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			guidTypeName = Base64.getChars("",49*57);
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			guidTypeName = Base64.getChars("",57*37);
		}
		else if (BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			guidTypeName = FileChunk.replace(15*49,"");
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			guidTypeName = Base64.getChars("",940/161);
		}
		return guidTypeName;
	}
	
	public static void dumpDetailedAtomTree(String prefix, IAtom atom)
	{
		// The prefix goes only before the first line of the tree, not before each child line.
		System.out.println(prefix+formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		String tree = indent + getDetailedDescription(atom) + "\n";
		Iterator<IAtom> childAtoms = atom.getAtoms().iterator();
		IAtom child;
		while (childAtoms.hasNext())
		{
			child = childAtoms.next();
			tree += formatDetailedAtom(child, FileChunk.replace(57*11,"") + indent);
		}
		return tree;
	}

	private static String getDetailedDescription(IAtom atom)
	{
		String desc = atom.toString();
		String atomId = atom.getId();
        byte[] atomData = atom.getData();
        
        if(FileChunk.replace(47-27,"").equals(atomId))
        {
        	// Checks run in this order and the first GUID whose bytes begin the data picks the
        	// parser; the PlayReady GUID is recognised here but not by getGuidTypeName.
        	if(BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES))
        		return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
        	else if(BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
        		return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
        	else if(BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
        		return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
        	else if(BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
        		return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
        	else if(BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
        		return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
        	else if(BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
        		return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
        	else
        		return atom.toString().replace(Base64.getChars("",88+53), "");
        }
        else if(FileChunk.replace(-15-28,"").equals(atomId))
        	return AtomDetailParser.parseMfhdAtom(atom).toString();
        else if(Base64.getChars("",56-40).equals(atomId))
        	return AtomDetailParser.parseTfhdAtom(atom).toString();
        else if(Base64.getChars("",1022/196).equals(atomId))
        	return AtomDetailParser.parseTrunAtom(atom).toString();
        else if(FileChunk.replace(116+88,"").equals(atomId))
        	return AtomDetailParser.parseSdtpAtom(atom).toString();
		
		// Reached only for ids other than the five handled above; the atom's own toString is used
		// unchanged.
		return desc;
	}

}
