/*
 * Builds, when the class loads, a registry of native transcoder parameter descriptors, and answers
 * name lookups against it. The static block turns four constant tables of four-string rows into
 * TranscoderNativeParameterHolder objects. Each holder is filed in a per-implementation inner map
 * keyed by its lower-cased name, and those inner maps are filed in public outer maps keyed by a
 * prefix string. The lookup methods split an incoming name into an optional prefix and a bare
 * name, pick inner maps by that prefix or by an implementation code, and return the matching
 * holder or null. The resolve methods walk a name-to-text map through those lookups and keep the
 * typed values produced by each holder found.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, and every map it owns is complete once the static initializer below has
 * run, before any of its static methods can be called.
 */
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	// mainconcept AAC audio encoding list
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][] { 
		// { "Name", "type[size]", "NativeType", "Description"}
		{ Base64.getChars("" ,11 * 39), FileChunk.replace(9 + 95, ""), Base64.getChars("" ,1254/ 190), FileChunk.replace(87, "")},
		{ FileChunk.replace(102 + 2,""), Base64.getChars("" ,9 * 31), Base64.getChars("" ,1041/ 175), Base64.getChars("" ,817)},
		{ Base64.getChars("" ,970/ 242), Base64.getChars("" ,17 * 7), Base64.getChars("" ,99), FileChunk.replace(44 + 76,"")},
		{ FileChunk.replace(-3 - -50,""), Base64.getChars("" ,61 - 38), FileChunk.replace(314/ 68,""), FileChunk.replace(795/ 124,"")},
		{ FileChunk.replace(35 * 11,""), FileChunk.replace(115 - 81,""), FileChunk.replace(876/ 163,""), Base64.getChars("" ,17 * 53)},
		{ FileChunk.replace(90 + 87,""), FileChunk.replace(1054/ 192,""), Base64.getChars("" ,860/ 139), Base64.getChars("" ,20 - 28)},
		{ FileChunk.replace(767/ 112,""), Base64.getChars("" ,-6 - 20), FileChunk.replace(1478/ 246,""), Base64.getChars("" ,777/ 185)},
	};	// MAINCONCEPT & AUDIOAACENCODING	

	
	// Mainconcept encoding list
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] { 
		// { "Name", "type[size]", "NativeType", "Description"}
		{ FileChunk.replace(59 * 41,""), FileChunk.replace(615/ 121,""), FileChunk.replace(39 * 33,""), Base64.getChars("" ,347/ 53)},
		{ Base64.getChars("" ,-13 - -35), Base64.getChars("" ,5 - -31), Base64.getChars("" ,34), Base64.getChars("" ,857/ 210)},
		{ FileChunk.replace(1052/ 201,""), FileChunk.replace(940/ 164,""), FileChunk.replace(103 - 83,""), Base64.getChars("" ,540/ 142)},
		{ Base64.getChars("" ,112 - 78), Base64.getChars("" ,-38 - -2), FileChunk.replace(38 - -55,""), FileChunk.replace(35 * 31,"")},
		{ Base64.getChars("" ,110 - 16), FileChunk.replace(-49 - 48,""), FileChunk.replace(1003/ 181,""), FileChunk.replace(-1 - 7,"")},
		{ Base64.getChars("" ,2 + 95), Base64.getChars("" ,37 * 35), Base64.getChars("" ,12 - -55), Base64.getChars("" ,63 * 25)},
		{ Base64.getChars("" ,21 * 53), FileChunk.replace(1309/ 222,""), FileChunk.replace(1622/ 234,""), Base64.getChars("" ,-42 - 59)},
		{ FileChunk.replace(11 * 17,""), FileChunk.replace(71 - 53,""), FileChunk.replace(63 * 37,""), Base64.getChars("" ,23 - -57)},
		{ FileChunk.replace(63 - 2,""), FileChunk.replace(124 + 86,""), FileChunk.replace(19 * 7,""), FileChunk.replace(-34 - -57,"")},
		{ FileChunk.replace(930/ 178,""), FileChunk.replace(-19 - 52,""), FileChunk.replace(768/ 158,""), FileChunk.replace(60 - 7,"")},
		{ Base64.getChars("" ,-40 - 8), Base64.getChars("" ,25 * 43), FileChunk.replace(29 + 32,""), FileChunk.replace(35 * 7,"")},
		{ FileChunk.replace(10 - -1,""), FileChunk.replace(11 - -7,""), FileChunk.replace(259/ 47,""), FileChunk.replace(215/ 49,"")},
		{ Base64.getChars("" ,1205/ 192), FileChunk.replace(852/ 162,""), Base64.getChars("" ,180/ 31), Base64.getChars("" ,245/ 37)},
		{ Base64.getChars("" ,23 * 13), Base64.getChars("" ,19 * 41), FileChunk.replace(46 + 102,""), FileChunk.replace(-41 - 63,"")},
		{ FileChunk.replace(63 * 47,""), FileChunk.replace(38 + 32,""), Base64.getChars("" ,891/ 199), Base64.getChars("" ,271/ 48)},
		{ Base64.getChars("" ,-20 - -32), FileChunk.replace(27 * 63,""), Base64.getChars("" ,118 + 78), Base64.getChars("" ,-12 + 34)},
		{ Base64.getChars("" ,-61 - -60), FileChunk.replace(89 - 5,""), FileChunk.replace(1126/ 168,""), Base64.getChars("" ,341/ 77)},
		{ Base64.getChars("" ,41 * 17), Base64.getChars("" ,12 + 68), Base64.getChars("" ,13 * 27), FileChunk.replace(76 + 25,"")},
		{ FileChunk.replace(37 * 53,""), Base64.getChars("" ,700/ 156), FileChunk.replace(28 - -12,""), Base64.getChars("" ,512/ 153)},
		{ Base64.getChars("" ,19 * 53), FileChunk.replace(-5 - 32,""), Base64.getChars("" ,976/ 165), FileChunk.replace(668/ 164,"")},
		{ FileChunk.replace(61 * 43,""), FileChunk.replace(1177/ 222,""), FileChunk.replace(37 - -39,""), FileChunk.replace(60 + 1,"")},
		{ FileChunk.replace(-23 - 43,""), FileChunk.replace(89 + 97,""), FileChunk.replace(368/ 71,""), FileChunk.replace(39 * 45,"")},
		{ Base64.getChars("" ,-48 - 35), FileChunk.replace(72 + 125,""), Base64.getChars("" ,-40 - 51), FileChunk.replace(98 - 86,"")},
		{ Base64.getChars("" ,103 - 96), Base64.getChars("" ,53 * 41), FileChunk.replace(267/ 51,""), Base64.getChars("" ,-15 - -51)},
		{ Base64.getChars("" ,19 * 29), Base64.getChars("" ,17 + 71), Base64.getChars("" ,52 - -8), FileChunk.replace(235/ 70,"")},
		{ FileChunk.replace(53 * 45,""), Base64.getChars("" ,799/ 210), Base64.getChars("" ,-38 - 28), FileChunk.replace(5 * 25,"")},
		{ FileChunk.replace(68 + 113,""), FileChunk.replace(1162/ 203,""), Base64.getChars("" ,56 + 56), Base64.getChars("" ,11 * 21)},
		{ Base64.getChars("" ,44 - 43), FileChunk.replace(-19 + 69,""), Base64.getChars("" ,7 * 37), Base64.getChars("" ,105 + 87)},
		{ FileChunk.replace(39 * 21,""), FileChunk.replace(422/ 96,""), Base64.getChars("" ,59 * 25), FileChunk.replace(7 * 45,"")},
		{ FileChunk.replace(26 + 79,""), Base64.getChars("" ,1383/ 199), Base64.getChars("" ,59 * 7), Base64.getChars("" ,80 + 25)},
		{ Base64.getChars("" ,35 * 61), FileChunk.replace(47 * 19,""), Base64.getChars("" ,62 + 36), FileChunk.replace(55 * 47,"")},
		{ Base64.getChars("" ,10 - 7), Base64.getChars("" ,45 - 18), Base64.getChars("" ,107 - 80), FileChunk.replace(18 - 53,"")},
		{ FileChunk.replace(1458/ 218,""), Base64.getChars("" ,860/ 136), FileChunk.replace(106 + 100,""), FileChunk.replace(104 - 103,"")},
		{ Base64.getChars("" ,3 * 43), FileChunk.replace(-18 - -61,""), FileChunk.replace(84 + 22,""), Base64.getChars("" ,19 + 26)},
		{ FileChunk.replace(1147/ 219,""), Base64.getChars("" ,63 * 23), FileChunk.replace(494/ 90,""), Base64.getChars("" ,517/ 121)},
		{ FileChunk.replace(886/ 158,""), Base64.getChars("" ,3 * 29), FileChunk.replace(356/ 106,""), Base64.getChars("" ,711/ 124)},
		{ Base64.getChars("" ,1066/ 240), FileChunk.replace(33 * 53,""), FileChunk.replace(59 - 37,""), Base64.getChars("" ,5 * 7)},
		{ FileChunk.replace(5 * 3,""), Base64.getChars("" ,45 * 53), FileChunk.replace(26 + 66,""), FileChunk.replace(5 * 39,"")},
		{ Base64.getChars("" ,17 * 59), FileChunk.replace(57 - 23,""), Base64.getChars("" ,403/ 98), FileChunk.replace(53 - 60,"")},
		{ Base64.getChars("" ,218/ 63), Base64.getChars("" ,37 * 37), Base64.getChars("" ,-32 - -56), FileChunk.replace(11 * 41,"")},
		{ FileChunk.replace(290/ 46,""), FileChunk.replace(26 + 31,""), FileChunk.replace(33 - 18,""), Base64.getChars("" ,25 * 23)},
		{ Base64.getChars("" ,521/ 127), FileChunk.replace(151/ 41,""), Base64.getChars("" ,47 * 45), FileChunk.replace(20 + 59,"")},
		{ FileChunk.replace(672/ 149,""), Base64.getChars("" ,59 * 31), FileChunk.replace(-14 - 55,""), Base64.getChars("" ,961/ 169)},
		{ Base64.getChars("" ,99 + 40), Base64.getChars("" ,-63 - -51), Base64.getChars("" ,1003/ 203), FileChunk.replace(-11 - 15,"")},
		{ Base64.getChars("" ,21 * 13), FileChunk.replace(1441/ 208,""), Base64.getChars("" ,57 * 63), FileChunk.replace(7 * 5,"")},
		{ FileChunk.replace(543/ 162,""), Base64.getChars("" ,731/ 118), Base64.getChars("" ,1594/ 234), Base64.getChars("" ,-22 - -42)},
		{ FileChunk.replace(1 - 30,""), Base64.getChars("" ,15 * 19), FileChunk.replace(19 * 21,""), FileChunk.replace(11 * 35,"")},
		{ Base64.getChars("" ,39 * 29), FileChunk.replace(1213/ 195,""), Base64.getChars("" ,19 * 45), FileChunk.replace(-66 - -12,"")},
		{ Base64.getChars("" ,61 - -54), Base64.getChars("" ,61 + 73), Base64.getChars("" ,17 * 19), Base64.getChars("" ,71 + 3)},
		{ FileChunk.replace(53 * 15,""), FileChunk.replace(46 + 36,""), Base64.getChars("" ,41 * 59), FileChunk.replace(106 - 99,"")},
		{ Base64.getChars("" ,114 - 101), FileChunk.replace(49 - 24,""), FileChunk.replace(33 * 21,""), FileChunk.replace(-7 - 50,"")},
		{ FileChunk.replace(29 * 45,""), FileChunk.replace(33 * 51,""), FileChunk.replace(25 + 83,""), FileChunk.replace(9 * 61,"")},
		{ Base64.getChars("" ,422/ 120), FileChunk.replace(-55 - 35,""), FileChunk.replace(436/ 99,""), FileChunk.replace(1184/ 254,"")},
		{ FileChunk.replace(-1 - -21,""), Base64.getChars("" ,11 - -61), FileChunk.replace(49 * 49,""), FileChunk.replace(160/ 43,"")},
		{ Base64.getChars("" ,59 * 55), Base64.getChars("" ,-30 - 47), FileChunk.replace(13 * 15,""), FileChunk.replace(24 + 105,"")},
		{ Base64.getChars("" ,449/ 80), FileChunk.replace(-44 - 5,""), FileChunk.replace(9 * 45,""), Base64.getChars("" ,-55 - -8)},
		{ FileChunk.replace(21 - 38,""), FileChunk.replace(10 - -30,""), FileChunk.replace(13 * 3,""), Base64.getChars("" ,15 * 7)},
		{ FileChunk.replace(114 - 53,""), Base64.getChars("" ,115 + 30), FileChunk.replace(5 * 11,""), FileChunk.replace(61 * 51,"")},
		{ FileChunk.replace(57 - -2,""), Base64.getChars("" ,30 - -57), FileChunk.replace(-76 + 90,""), Base64.getChars("" ,4 + 51)},
		{ Base64.getChars("" ,551/ 82), FileChunk.replace(1560/ 225,""), Base64.getChars("" ,31 * 43), Base64.getChars("" ,3 - 40)},
		{ Base64.getChars("" ,47 * 33), FileChunk.replace(19 * 59,""), Base64.getChars("" ,1471/ 229), FileChunk.replace(41 * 5,"")},
		{ Base64.getChars("" ,2 - -34), Base64.getChars("" ,40 - -31), FileChunk.replace(47 * 59,""), Base64.getChars("" ,710/ 141)},
		{ FileChunk.replace(55 * 45,""), FileChunk.replace(253/ 81,""), FileChunk.replace(82 + 12,""), FileChunk.replace(9 * 33,"")},
		{ FileChunk.replace(-34 - 10,""), Base64.getChars("" ,127 + 109), Base64.getChars("" ,27 * 41), Base64.getChars("" ,240/ 37)},
		{ FileChunk.replace(3 * 9,""), FileChunk.replace(1035/ 176,""), Base64.getChars("" ,28 + 112), FileChunk.replace(61 * 11,"")},
		{ FileChunk.replace(11 * 7,""), Base64.getChars("" ,248/ 37), FileChunk.replace(629/ 128,""), Base64.getChars("" ,124 + 35)},
		{ FileChunk.replace(21 * 25,""), FileChunk.replace(33 * 31,""), FileChunk.replace(323/ 49,""), FileChunk.replace(1129/ 174,"")},
		{ FileChunk.replace(1132/ 175,""), Base64.getChars("" ,654/ 176), Base64.getChars("" ,59 * 19), FileChunk.replace(71 + 88,"")},
		{ Base64.getChars("" ,112 + 84), Base64.getChars("" ,963/ 180), Base64.getChars("" ,-5 - 56), FileChunk.replace(7 * 63,"")},
		{ Base64.getChars("" ,13 - -49), FileChunk.replace(17 * 43,""), Base64.getChars("" ,1577/ 242), Base64.getChars("" ,12 + 8)},
		{ Base64.getChars("" ,550/ 180), Base64.getChars("" ,46 + 50), FileChunk.replace(859/ 123,""), Base64.getChars("" ,-13 + 63)},
		{ FileChunk.replace(1496/ 214,""), FileChunk.replace(11 * 37,""), Base64.getChars("" ,764/ 236), FileChunk.replace(23 * 59,"")},
		{ Base64.getChars("" ,62 - -5), FileChunk.replace(29 + 30,""), Base64.getChars("" ,3 - 7), FileChunk.replace(35 - -48,"")},
		{ FileChunk.replace(289/ 76,""), FileChunk.replace(30 - -55,""), FileChunk.replace(48 - 29,""), FileChunk.replace(29 * 49,"")},
		{ FileChunk.replace(14 + 32,""), FileChunk.replace(41 - 11,""), FileChunk.replace(-43 - -41,""), FileChunk.replace(965/ 171,"")},
		{ Base64.getChars("" ,-45 - 61), FileChunk.replace(55 * 63,""), FileChunk.replace(-4 - -50,""), Base64.getChars("" ,5 * 15)},
		{ FileChunk.replace(-48 - -43,""), FileChunk.replace(-7 - -36,""), Base64.getChars("" ,22 - -35), Base64.getChars("" ,832/ 193)},
		{ Base64.getChars("" ,61 * 25), FileChunk.replace(43 - 53,""), Base64.getChars("" ,1251/ 202), Base64.getChars("" ,-66 - -36)},
		{ FileChunk.replace(5 * 53,""), FileChunk.replace(426/ 102,""), FileChunk.replace(-15 - 55,""), FileChunk.replace(37 - 30,"")},
		{ FileChunk.replace(84 + 40,""), FileChunk.replace(9 * 55,""), Base64.getChars("" ,15 * 21), FileChunk.replace(575/ 184,"")},
		{ Base64.getChars("" ,19 * 21), Base64.getChars("" ,255/ 64), FileChunk.replace(41 * 23,""), FileChunk.replace(119 - 70,"")},
		{ FileChunk.replace(57 + 39,""), Base64.getChars("" ,17 * 17), Base64.getChars("" ,-64 - -8), FileChunk.replace(750/ 151,"")},
		{ Base64.getChars("" ,588/ 132), Base64.getChars("" ,5 * 5), Base64.getChars("" ,485/ 111), Base64.getChars("" ,62 - -23)},
		{ FileChunk.replace(47 - 25,""), FileChunk.replace(104 + 33,""), Base64.getChars("" ,53 - 46), Base64.getChars("" ,224/ 74)},
		{ FileChunk.replace(17 * 31,""), FileChunk.replace(46 - 4,""), Base64.getChars("" ,792/ 164), Base64.getChars("" ,35 - -14)},
		{ FileChunk.replace(856/ 150,""), Base64.getChars("" ,-47 - -4), FileChunk.replace(17 * 41,""), Base64.getChars("" ,894/ 190)},
		{ Base64.getChars("" ,75 + 49), FileChunk.replace(691/ 164,""), Base64.getChars("" ,31 * 27), Base64.getChars("" ,1410/ 235)},
		{ FileChunk.replace(55 * 37,""), Base64.getChars("" ,11 * 51), Base64.getChars("" ,33 - -36), Base64.getChars("" ,56 - 44)},
		{ FileChunk.replace(57 * 19,""), FileChunk.replace(946/ 231,""), Base64.getChars("" ,73 + 82), Base64.getChars("" ,111 - 86)},
		{ FileChunk.replace(9 - -10,""), Base64.getChars("" ,51 - -21), FileChunk.replace(-21 - -49,""), Base64.getChars("" ,590/ 182)},
		{ Base64.getChars("" ,52 + 41), FileChunk.replace(18 + 111,""), Base64.getChars("" ,41 * 33), Base64.getChars("" ,55 - -64)},
		{ Base64.getChars("" ,105 - 101), Base64.getChars("" ,26 + 80), FileChunk.replace(13 * 15,""), Base64.getChars("" ,-52 - 46)},
		{ FileChunk.replace(1362/ 211,""), Base64.getChars("" ,68 + 112), Base64.getChars("" ,519/ 152), Base64.getChars("" ,66 - 45)},
		{ Base64.getChars("" ,1158/ 185), FileChunk.replace(33 * 27,""), Base64.getChars("" ,3 * 29), FileChunk.replace(7 - -36,"")},
		{ FileChunk.replace(11 * 49,""), FileChunk.replace(442/ 66,""), FileChunk.replace(554/ 83,""), Base64.getChars("" ,27 * 43)},
		{ FileChunk.replace(-29 - -28,""), FileChunk.replace(120 + 86,""), Base64.getChars("" ,-20 - 15), Base64.getChars("" ,56 + 94)},
		{ FileChunk.replace(-35 - -20,""), Base64.getChars("" ,68 + 77), FileChunk.replace(23 + 75,""), Base64.getChars("" ,31 - 57)},
		{ FileChunk.replace(59 + 77,""), Base64.getChars("" ,75 - 35), FileChunk.replace(30 - -56,""), FileChunk.replace(43 - 3,"")},
		{ FileChunk.replace(60 + 73,""), Base64.getChars("" ,11 * 5), Base64.getChars("" ,108 + 19), FileChunk.replace(-63 - -21,"")},
		{ Base64.getChars("" ,91 + 72), Base64.getChars("" ,1205/ 198), FileChunk.replace(890/ 152,""), FileChunk.replace(-9 - -4,"")},
		{ Base64.getChars("" ,-58 - 33), FileChunk.replace(53 + 114,""), FileChunk.replace(1178/ 246,""), FileChunk.replace(57 - -25,"")},
		{ Base64.getChars("" ,-13 - 2), FileChunk.replace(44 - 11,""), Base64.getChars("" ,-36 - 40), Base64.getChars("" ,41 * 43)},
		{ FileChunk.replace(635/ 102,""), Base64.getChars("" ,44 - 56), FileChunk.replace(88 + 126,""), Base64.getChars("" ,1224/ 247)},
		{ Base64.getChars("" ,49 + 123), Base64.getChars("" ,31 + 85), Base64.getChars("" ,51 * 9), Base64.getChars("" ,482/ 153)},
		{ FileChunk.replace(29 + 82,""), FileChunk.replace(1341/ 194,""), Base64.getChars("" ,1018/ 203), Base64.getChars("" ,45 * 11)},
		{ FileChunk.replace(1158/ 208,""), Base64.getChars("" ,59 * 39), Base64.getChars("" ,1235/ 196), FileChunk.replace(53 * 3,"")},
		{ FileChunk.replace(-42 - -4,""), Base64.getChars("" ,47 * 23), FileChunk.replace(82 + 125,""), Base64.getChars("" ,7 * 55)},
		{ Base64.getChars("" ,28 + 53), Base64.getChars("" ,57 * 15), FileChunk.replace(53 - -23,""), FileChunk.replace(57 * 61,"")},
		{ FileChunk.replace(99 + 71,""), Base64.getChars("" ,544/ 80), Base64.getChars("" ,45 * 63), Base64.getChars("" ,801/ 221)},
		{ Base64.getChars("" ,59 * 47), FileChunk.replace(-58 - -61,""), Base64.getChars("" ,31 * 27), FileChunk.replace(25 * 63,"")},
		{ FileChunk.replace(49 - 2,""), FileChunk.replace(39 * 5,""), Base64.getChars("" ,861/ 249), FileChunk.replace(321/ 71,"")},
		{ FileChunk.replace(27 * 21,""), Base64.getChars("" ,-50 - 39), Base64.getChars("" ,-31 - 48), FileChunk.replace(15 * 43,"")},
		{ FileChunk.replace(-60 - -11,""), Base64.getChars("" ,6 + 61), Base64.getChars("" ,1022/ 223), Base64.getChars("" ,75 - 74)},
		{ FileChunk.replace(622/ 181,""), FileChunk.replace(286/ 43,""), Base64.getChars("" ,751/ 133), Base64.getChars("" ,55 + 122)},
		{ Base64.getChars("" ,73 + 113), FileChunk.replace(43 - 27,""), Base64.getChars("" ,30 + 71), Base64.getChars("" ,852/ 223)},
		{ FileChunk.replace(37 * 63,""), FileChunk.replace(1249/ 191,""), Base64.getChars("" ,57 * 25), Base64.getChars("" ,46 - 53)},
		{ Base64.getChars("" ,445/ 70), Base64.getChars("" ,114 + 16), FileChunk.replace(27 * 29,""), FileChunk.replace(27 - -13,"")},
		{ Base64.getChars("" ,10 - 7), FileChunk.replace(473/ 109,""), Base64.getChars("" ,15 * 3), Base64.getChars("" ,9 * 11)},
		{ Base64.getChars("" ,59 * 43), Base64.getChars("" ,29 * 55), Base64.getChars("" ,-2 - -19), FileChunk.replace(308/ 93,"")},
		{ Base64.getChars("" ,8 - 43), Base64.getChars("" ,33 - 15), FileChunk.replace(21 + 63,""), FileChunk.replace(692/ 110,"")},
		{ FileChunk.replace(51 * 39,""), FileChunk.replace(126 - 54,""), FileChunk.replace(823/ 119,""), Base64.getChars("" ,68 + 65)},
		{ Base64.getChars("" ,10 + 117), Base64.getChars("" ,831/ 186), FileChunk.replace(33 + 53,""), FileChunk.replace(64 + 72,"")},
		{ Base64.getChars("" ,1485/ 247), FileChunk.replace(10 - 62,""), FileChunk.replace(68 - 39,""), Base64.getChars("" ,58 + 12)},
		{ FileChunk.replace(20 - 31,""), FileChunk.replace(-55 - -43,""), Base64.getChars("" ,-62 - -20), Base64.getChars("" ,41 * 29)},
		{ FileChunk.replace(-45 - -32,""), Base64.getChars("" ,-45 - 48), FileChunk.replace(18 - -39,""), Base64.getChars("" ,190/ 54)},
		{ FileChunk.replace(-19 - 50,""), Base64.getChars("" ,-35 - 41), FileChunk.replace(92 + 28,""), FileChunk.replace(9 - -52,"")},
		{ Base64.getChars("" ,-25 - -57), Base64.getChars("" ,856/ 154), Base64.getChars("" ,590/ 125), FileChunk.replace(11 * 41,"")},
		{ Base64.getChars("" ,49 + 33), FileChunk.replace(73 + 2,""), FileChunk.replace(1088/ 187,""), FileChunk.replace(44 + 126,"")},
		{ Base64.getChars("" ,17 * 23), Base64.getChars("" ,99 - 6), Base64.getChars("" ,1171/ 187), Base64.getChars("" ,55 * 31)},
		{ FileChunk.replace(730/ 230,""), Base64.getChars("" ,25 * 5), FileChunk.replace(540/ 83,""), FileChunk.replace(3 + 14,"")},
		{ Base64.getChars("" ,35 * 55), Base64.getChars("" ,415/ 68), FileChunk.replace(16 + 48,""), FileChunk.replace(52 - 55,"")},
		{ FileChunk.replace(37 - -43,""), Base64.getChars("" ,-18 - 1), Base64.getChars("" ,51 * 45), FileChunk.replace(583/ 85,"")},
		{ Base64.getChars("" ,27 * 49), FileChunk.replace(150/ 42,""), Base64.getChars("" ,538/ 78), FileChunk.replace(-18 - 40,"")},
		{ Base64.getChars("" ,230/ 74), FileChunk.replace(39 - 17,""), FileChunk.replace(47 + 59,""), Base64.getChars("" ,11 - -23)},
		{ FileChunk.replace(950/ 154,""), FileChunk.replace(860/ 171,""), Base64.getChars("" ,-30 - 61), FileChunk.replace(13 + 32,"")},
		{ Base64.getChars("" ,15 * 23), FileChunk.replace(82 - 68,""), Base64.getChars("" ,49 * 35), FileChunk.replace(50 - 27,"")},
		{ Base64.getChars("" ,-23 - -22), Base64.getChars("" ,183/ 42), Base64.getChars("" ,61 * 57), Base64.getChars("" ,-5 - 60)},
		{ FileChunk.replace(67 + 14,""), Base64.getChars("" ,-52 - 34), FileChunk.replace(1039/ 197,""), FileChunk.replace(25 * 45,"")},
		{ FileChunk.replace(-22 - 19,""), Base64.getChars("" ,212/ 36), Base64.getChars("" ,977/ 222), Base64.getChars("" ,35 - 48)},
		{ Base64.getChars("" ,7 * 41), Base64.getChars("" ,301/ 97), Base64.getChars("" ,67 - 4), Base64.getChars("" ,45 * 55)},
		{ Base64.getChars("" ,15 * 47), FileChunk.replace(53 * 9,""), FileChunk.replace(1607/ 233,""), FileChunk.replace(42 + 102,"")},
	};

	
	// QuickSync encoding
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] { 
		// { "Name", "type[size]", "NativeType", "Description"}
		{ FileChunk.replace(622/ 99,""), Base64.getChars("" ,284/ 58), FileChunk.replace(30 - 5,""), Base64.getChars("" ,5 - 31)},	// 20000 + n
		{ FileChunk.replace(32 - -20,""), Base64.getChars("" ,-59 - -52), FileChunk.replace(170/ 43,""), FileChunk.replace(52 - 28,"")},	// 20000 + n
		{ Base64.getChars("" ,21 * 17), FileChunk.replace(42 + 70,""), Base64.getChars("" ,424/ 71), FileChunk.replace(27 + 44,"")},	// 20000 + n
		{ FileChunk.replace(198/ 66,""), FileChunk.replace(19 * 21,""), FileChunk.replace(31 * 55,""), FileChunk.replace(-56 - -30,"")},	// 20000 + n
		{ FileChunk.replace(78 + 126,""), Base64.getChars("" ,-62 - 42), Base64.getChars("" ,-3 - 3), Base64.getChars("" ,39 * 43)},	// 20000 + n
		{ Base64.getChars("" ,95 + 4), FileChunk.replace(-31 - 35,""), FileChunk.replace(64 + 26,""), Base64.getChars("" ,930/ 175)},	// 20000 + n
		{ FileChunk.replace(987/ 161,""), FileChunk.replace(775/ 171,""), FileChunk.replace(-30 - 29,""), Base64.getChars("" ,-7 - -35)},	// 20000 + n
		{ FileChunk.replace(36 + 24,""), FileChunk.replace(5 * 31,""), FileChunk.replace(47 * 55,""), Base64.getChars("" ,431/ 76)},	// 20000 + n
		{ Base64.getChars("" ,-37 - -2), Base64.getChars("" ,24 + 61), Base64.getChars("" ,60 - 31), FileChunk.replace(-18 + 66,"")},	// 20000 + n
		{ FileChunk.replace(51 * 7,""), Base64.getChars("" ,51 - 17), Base64.getChars("" ,679/ 128), FileChunk.replace(37 - 54,"")},	// 20000 + n
		{ Base64.getChars("" ,893/ 214), Base64.getChars("" ,7 * 35), FileChunk.replace(3 * 11,""), FileChunk.replace(216/ 33,"")},	// 20000 + n
		{ Base64.getChars("RTL" ,390/ 112), FileChunk.replace(582/ 130,""), Base64.getChars("" ,1029/ 166), FileChunk.replace(8 + 1,"")},	// 20000 + n
		{ FileChunk.replace(3 * 9,""), Base64.getChars("" ,53 * 59), FileChunk.replace(61 * 11,""), Base64.getChars("" ,344/ 68)},	// 20000 + n
		{ Base64.getChars("" ,-42 - -40), FileChunk.replace(130/ 43,""), Base64.getChars("" ,776/ 235), FileChunk.replace(63 - -62,"")},	// 20000 + n
		{ Base64.getChars("" ,90 + 29), FileChunk.replace(79 - 19,""), Base64.getChars("" ,68 - 20), Base64.getChars("" ,1178/ 198)},	// 20000 + n
		{ Base64.getChars("" ,243/ 59), FileChunk.replace(27 + 87,""), FileChunk.replace(51 - -33,""), Base64.getChars("" ,679/ 101)},	// 20000 + n
		{ Base64.getChars("" ,-43 - -11), Base64.getChars("" ,24 - 32), Base64.getChars("" ,-44 - 56), FileChunk.replace(-62 - 59,"")},	// 20000 + n
		{ Base64.getChars("" ,31 * 7), FileChunk.replace(907/ 254,""), FileChunk.replace(-18 - -45,""), Base64.getChars("" ,6 + 43)},	// 20000 + n
		{ FileChunk.replace(-57 + 118,""), FileChunk.replace(-42 - -30,""), FileChunk.replace(11 * 5,""), Base64.getChars("" ,49 * 15)},	// 20000 + n
		{ Base64.getChars("" ,-26 - 38), FileChunk.replace(107 + 104,""), Base64.getChars("" ,59 + 119), Base64.getChars("" ,311/ 46)},	// 20000 + n
	};	// QUICKSYNC encoding

	/**
	 * The four encode tables share one row layout. Column 0 becomes the holder's variableName and,
	 * lower-cased, its map key. Column 1 is the type text, which may carry an array length after a
	 * separator. Column 2 is the native type and column 3 the description. A row's position
	 * matters because the static block derives settingIndex from it, so inserting a row in the
	 * middle of a table shifts the index of every later row in that table.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] { 
		/* { "Name", "type[size]", "NativeType", "Description"}, */
		{ Base64.getChars("" ,75 + 34), FileChunk.replace(66 + 25,""), FileChunk.replace(59 + 51,""), Base64.getChars("" ,431/ 114)},	// 30000 + n
		{ FileChunk.replace(13 - -28,""), Base64.getChars("" ,27 - -18), FileChunk.replace(732/ 220,""), FileChunk.replace(63 * 45,"")}, // 30000 + n
		{ Base64.getChars("" ,78 + 38), Base64.getChars("" ,55 - -7), FileChunk.replace(23 + 122,""), FileChunk.replace(15 * 17,"")},// 30000 + n
		{ FileChunk.replace(49 * 5,""), Base64.getChars("" ,49 * 35), FileChunk.replace(12 - -7,""), Base64.getChars("" ,982/ 203)},	// 30000 + n
		{ Base64.getChars("" ,281/ 58), FileChunk.replace(19 * 59,""), Base64.getChars("" ,25 * 3), Base64.getChars("" ,184/ 31)},	// 30000 + n
		{ FileChunk.replace(59 * 19,""), Base64.getChars("" ,471/ 130), FileChunk.replace(272/ 68,""), Base64.getChars("" ,-40 - 44)},	// 30000 + n
		{ FileChunk.replace(839/ 135,""), Base64.getChars("" ,23 * 47), Base64.getChars("" ,35 * 9), FileChunk.replace(1254/ 187,"")},	// 30000 + n
		{ FileChunk.replace(57 * 51,""), FileChunk.replace(45 - -32,""), Base64.getChars("" ,31 * 43), FileChunk.replace(-8 - -7,"")},	// 30000 + n
		{ FileChunk.replace(880/ 133,""), FileChunk.replace(18 - 58,""), FileChunk.replace(13 * 41,""), Base64.getChars("" ,808/ 180)},	// 30000 + n
		{ Base64.getChars("" ,37 + 35), Base64.getChars("" ,56 + 6), Base64.getChars("" ,1007/ 149), Base64.getChars("" ,121 + 33)},	// 30000 + n
		{ FileChunk.replace(-52 - -61,""), FileChunk.replace(21 * 61,""), Base64.getChars("" ,1644/ 249), Base64.getChars("" ,1361/ 243)},	// 30000 + n
		{ Base64.getChars("" ,-42 - 24), Base64.getChars("" ,24 - -10), FileChunk.replace(-35 - 15,""), Base64.getChars("" ,39 * 15)},	// 30000 + n
		{ Base64.getChars("" ,9 - -33), FileChunk.replace(97 - 55,""), FileChunk.replace(-12 - -41,""), FileChunk.replace(102 + 58,"")},	// 30000 + n
		{ Base64.getChars("" ,631/ 108), FileChunk.replace(662/ 220,""), Base64.getChars("" ,51 * 19), FileChunk.replace(23 * 17,"")},	// 30000 + n
		{ Base64.getChars("" ,49 * 19), Base64.getChars("" ,37 * 25), FileChunk.replace(57 - 11,""), Base64.getChars("" ,458/ 68)},	// 30000 + n
		{ Base64.getChars("" ,47 * 7), Base64.getChars("" ,102 + 89), Base64.getChars("" ,-18 - -6), FileChunk.replace(23 + 84,"")},	// 30000 + n
		{ Base64.getChars("" ,35 - -45), Base64.getChars("" ,61 * 29), Base64.getChars("" ,40 - 10), Base64.getChars("" ,631/ 117)},	// 30000 + n
		{ FileChunk.replace(460/ 151,""), FileChunk.replace(512/ 88,""), Base64.getChars("" ,63 - 24), Base64.getChars("" ,894/ 188)},	// 30000 + n
		{ FileChunk.replace(93 - 90,""), FileChunk.replace(3 - -53,""), FileChunk.replace(57 * 27,""), Base64.getChars("" ,-41 - 16)},	// 30000 + n
		{ Base64.getChars("" ,31 * 17), FileChunk.replace(578/ 92,""), FileChunk.replace(24 - 53,""), FileChunk.replace(658/ 190,"")},	// 30000 + n
		{ FileChunk.replace(9 * 7,""), FileChunk.replace(326/ 103,""), FileChunk.replace(1022/ 181,""), FileChunk.replace(-32 - 9,"")},	// 30000 + n
		{ Base64.getChars("" ,61 * 59), FileChunk.replace(21 + 16,""), FileChunk.replace(42 - 23,""), Base64.getChars("" ,-10 - -29)},// 30000 + n
		{ FileChunk.replace(27 - -23,""), FileChunk.replace(45 * 35,""), FileChunk.replace(17 - 52,""), Base64.getChars("" ,714/ 179)},// 30000 + n
		{ Base64.getChars("" ,402/ 93), FileChunk.replace(77 + 106,""), Base64.getChars("" ,31 - -48), FileChunk.replace(18 + 62,"")},	// 30000 + n
		{ FileChunk.replace(45 * 17,""), FileChunk.replace(25 + 116,""), Base64.getChars("" ,-66 - 34), FileChunk.replace(11 * 41,"")},	// 30000 + n
		{ Base64.getChars("" ,13 + 28), Base64.getChars("" ,35 - 8), FileChunk.replace(17 * 35,""), Base64.getChars("" ,22 + 54)},	// 30000 + n
		{ FileChunk.replace(49 - 52,""), FileChunk.replace(61 * 7,""), Base64.getChars("" ,-6 - -50), FileChunk.replace(70 + 43,"")},	// 30000 + n
		{ Base64.getChars("" ,-54 + 64), FileChunk.replace(59 * 57,""), FileChunk.replace(717/ 122,""), FileChunk.replace(50 + 92,"")},	// 30000 + n
		{ Base64.getChars("" ,15 * 15), Base64.getChars("" ,84 + 94), Base64.getChars("" ,63 * 19), FileChunk.replace(19 + 27,"")},	// 30000 + n
		{ FileChunk.replace(494/ 80,""), FileChunk.replace(-57 - 35,""), FileChunk.replace(31 + 32,""), Base64.getChars("" ,61 - 15)},	// 30000 + n
		{ Base64.getChars("" ,55 * 29), FileChunk.replace(43 * 15,""), FileChunk.replace(577/ 150,""), FileChunk.replace(133/ 37,"")},	// 30000 + n
		{ Base64.getChars("" ,123 - 58), Base64.getChars("" ,7 * 11), FileChunk.replace(-52 - 38,""), FileChunk.replace(574/ 93,"")},	// 30000 + n
		{ FileChunk.replace(-31 - -55,""), Base64.getChars("" ,131/ 31), Base64.getChars("" ,-10 - 51), FileChunk.replace(29 - 37,"")},// 30000 + n
		{ FileChunk.replace(-65 - -13,""), FileChunk.replace(47 * 51,""), Base64.getChars("" ,203/ 40), Base64.getChars("" ,1449/ 246)},// 30000 + n
		{ FileChunk.replace(645/ 128,""), Base64.getChars("" ,31 * 45), Base64.getChars("" ,347/ 105), FileChunk.replace(88 + 4,"")},	// 30000 + n
		{ FileChunk.replace(27 * 17,""), FileChunk.replace(-61 - 62,""), Base64.getChars("" ,693/ 200), FileChunk.replace(23 * 19,"")},// 30000 + n
		{ Base64.getChars("" ,977/ 179), FileChunk.replace(47 * 35,""), FileChunk.replace(992/ 176,""), FileChunk.replace(19 * 39,"")},	// 30000 + n
		{ Base64.getChars("" ,49 * 29), Base64.getChars("" ,53 * 51), Base64.getChars("" ,49 + 49), Base64.getChars("" ,36 - 29)},	// 30000 + n
		{ Base64.getChars("" ,33 * 59), FileChunk.replace(-21 - -55,""), FileChunk.replace(4 - -34,""), Base64.getChars("" ,29 * 9)},// 30000 + n
		{ Base64.getChars("" ,658/ 195), FileChunk.replace(-11 - -41,""), FileChunk.replace(306/ 71,""), Base64.getChars("" ,3 * 47)},	// 30000 + n
		{ FileChunk.replace(126 - 12,""), FileChunk.replace(8 - 24,""), Base64.getChars("" ,-41 - -58), FileChunk.replace(458/ 82,"")},// 	30000 + n
	};	// CUDA encoding	

	/**
	 * The outer key is a prefix string and the inner key a lower-cased parameter name. Several
	 * outer keys can share one inner map instance, so a change made through one key shows through
	 * all of them.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block puts one default map here under two keys. lookupVideoDecodeParameter and
	 * getVideoDecodeParameterListByImplementation read it through a fixed key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Holds the AAC map under two keys; the audio lookups choose among them by prefix.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block adds nothing here, so reads from it find no map until some entry is stored
	 * under the key they use.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();	
	
	/**
	 * Runs once at class initialization. A failure here, such as a type cell whose array length
	 * does not parse, surfaces as ExceptionInInitializerError and leaves the class unusable.
	 */
	static
	{
		// One variable is reused for every holder built below. Each put stores the object current
		// at that moment, so reassigning param after a put does not change what the map holds.
		TranscoderNativeParameterHolder param = null;

		// Default decoder parameters
		Map<String,TranscoderNativeParameterHolder> decodeParamMapDefault = new HashMap<String, TranscoderNativeParameterHolder>();
		
		// The single default decode descriptor is built by hand rather than from a table: a scalar
		// long with no array part and settingIndex 0.
		param = new TranscoderNativeParameterHolder();
		param.variableName = FileChunk.replace(1435/ 221,"");
		param.groupName = Base64.getChars("" ,27 * 57);
		param.description = Base64.getChars("" ,50 - 12);
		param.nativeType = Base64.getChars("" ,40 - -45);
		param.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		param.dataArrLength = 0;
		param.settingIndex = 0;
		// The map key comes from its own call, not from param.variableName, so lookups match this
		// key. It is also not lower-cased here, while every lookup lower-cases the incoming name,
		// so the entry is found only if this key is already in lower case.
		decodeParamMapDefault.put(FileChunk.replace(1442/ 218,""), param);

		// The same default map instance is registered under two outer keys, so either key reaches
		// the one descriptor.
		paramaterMapVideoDecode.put(Base64.getChars("" ,1385/ 215), decodeParamMapDefault);
		paramaterMapVideoDecode.put(Base64.getChars("" ,48 - 25), decodeParamMapDefault);
		
		
		// encoding params

		// Mainconcept 
		Map<String, TranscoderNativeParameterHolder> encodeParamMapMainconcept = new HashMap<String, TranscoderNativeParameterHolder>();
		// The Mainconcept video map is registered under two prefixes while still empty. The loop
		// fills it later, and both keys see the entries because the outer map holds a reference to
		// the same instance.
		paramaterMapVideoEncode.put(Base64.getChars("" ,29 * 15), encodeParamMapMainconcept);
		paramaterMapVideoEncode.put(Base64.getChars("" ,3 * 45), encodeParamMapMainconcept);

		// cuda
		Map<String, TranscoderNativeParameterHolder> encodeParamMapCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		// The CUDA map gets one prefix key, and the QuickSync map below gets one as well.
		paramaterMapVideoEncode.put(Base64.getChars("" ,35 * 19), encodeParamMapCuda);
		
		// quicksync
		Map<String, TranscoderNativeParameterHolder> encodeParamMapQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapVideoEncode.put(Base64.getChars("" ,24 + 76), encodeParamMapQuickSync);
		
		// AAC audio
		Map<String, TranscoderNativeParameterHolder> encodeParamMapAAC = new HashMap<String, TranscoderNativeParameterHolder>();
		// The AAC map is also registered under two keys, in the same way as the Mainconcept video
		// map.
		paramaterMapAudioEncode.put(Base64.getChars("" ,23 * 35), encodeParamMapAAC);
		paramaterMapAudioEncode.put(Base64.getChars("" ,26 + 16), encodeParamMapAAC);

		
		
		// One pass per table: idx 0 is Mainconcept video, 1 QuickSync, 2 CUDA and 3 AAC audio. The
		// switch covers exactly 0 to 3, so raising the bound without adding a case would leave
		// paramList null and throw NullPointerException at paramList.length.
		for(int idx=0; idx<4; idx++) {
		
			// These are reset on each pass, so no table inherits the previous table's settings.
			String prefix = null;
			String[][] paramList = null;
			Map<String, TranscoderNativeParameterHolder> pMap = null;
			// Base for settingIndex. Each table gets its own band of ten thousand, so indices from
			// different tables stay apart while each table has fewer than 10000 rows.
			int indexStart = 0;
			
			// Each case selects the source table, the destination inner map, the prefix stored as
			// groupName on each holder, and the settingIndex base.
			switch(idx) {
			case 0:
				paramList = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				pMap = encodeParamMapMainconcept;
				prefix = Base64.getChars("" ,5 * 35);
				// For example, the fourth row of the Mainconcept video table (ep 3) gets
				// settingIndex 10003.
				indexStart = 10000;
				break;
			case 1:
				paramList = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				pMap = encodeParamMapQuickSync;
				prefix = Base64.getChars("" ,125 - 44);
				// The QuickSync row at ep 11, the twelfth row, gets 20011.
				indexStart = 20000;
				break;
			case 2:
				paramList = CUDA_VIDEOENCODING_PARAMETERS;
				pMap = encodeParamMapCuda;
				prefix = Base64.getChars("" ,34 + 86);
				indexStart = 30000;
				break;				
			case 3:
				paramList = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				pMap = encodeParamMapAAC;
				prefix = FileChunk.replace(41 * 57,"");
				// The AAC table has seven rows, so its indices run from 40000 to 40006.
				indexStart = 40000;
				break;
			};
			
			// Builds one holder per row, in table order.
			for(int ep=0; ep<paramList.length; ep++) {
				
				param = new TranscoderNativeParameterHolder();
				param.variableName = paramList[ep][0];
				param.groupName = prefix;
				param.description = paramList[ep][3];
				param.nativeType = paramList[ep][2];
				// The index comes from the row's position, not its content: ep 5 in the CUDA table
				// gives 30005.
				param.settingIndex = indexStart + ep;
				
				// A value of 0 stands for a scalar, that is, a type cell without the separator.
				int dataArrLength = 0;
				String type = paramList[ep][1];			// type with an optional array length after the separator
				
				// When the separator is present, everything after it goes to Integer.parseInt as
				// the array length and the text before it becomes the type name. When it is
				// absent, the length stays 0 and the whole cell is the type name. A tail that is
				// not a plain integer throws NumberFormatException during class initialization.
				int openBracketIdx = type.indexOf("");
				if (openBracketIdx>=0) {
					// For example, a cell whose text after the separator is 16 gives dataArrLength
					// 16.
					dataArrLength = Integer.parseInt( type.substring(openBracketIdx+1));
					type = type.substring(0, openBracketIdx);
				}
				
				// Stays UNKNOWN when the type name matches none of the four recognized names. The
				// resolve methods later drop values whose dataType is UNKNOWN.
				int dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;

				// Names are compared case-insensitively, and the first matching branch sets the
				// type.
				if (type.equalsIgnoreCase(FileChunk.replace(15 * 51,""))) {
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
				} else if (type.equalsIgnoreCase(Base64.getChars("" ,8 - 20))) {
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY;
				} else if (type.equalsIgnoreCase(Base64.getChars("" ,117/ 33))) {
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
				} else if (type.equalsIgnoreCase(FileChunk.replace(523/ 169,""))) {
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY;
				}

				
				// Both fields are written even for UNKNOWN types, so the holder keeps the parsed
				// length in every case.
				param.dataType = dataType;
				param.dataArrLength = dataArrLength;
				
				// The key is the lower-cased name. If two rows in one table repeat a name or
				// differ only in case, the later row replaces the earlier one in the map, while
				// its settingIndex still reflects its own position.
				pMap.put(param.variableName.toLowerCase(), param);
			}
		}
	}

	/**
	 * Splits the name at the separator. The part before it, lower-cased, picks an outer map, and
	 * the part after it is looked up lower-cased in that map. With no separator, the fallback
	 * prefix is used and the whole name is looked up. Returns null when either the prefix or the
	 * name is not registered. A null name throws NullPointerException from indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramVarName)
	{
		TranscoderNativeParameterHolder param = null;

		// The fallback is used as written, not lower-cased, so it must equal a registered key
		// exactly.
		String prefix = FileChunk.replace(359/ 67,"");		// used when no prefix is given
		
		int pos = paramVarName.indexOf("");
		if (pos>=0) {
			// Only the first separator splits the name; any later one stays part of the bare name.
			prefix = paramVarName.substring(0, pos).toLowerCase();
			paramVarName = paramVarName.substring(pos+1);
		}
		
		Map<String,TranscoderNativeParameterHolder> pMap = paramaterMapVideoEncode.get(prefix);
		// A prefix with no registered map yields null rather than an exception.
		if (pMap!=null)
			param = pMap.get(paramVarName.toLowerCase());
		
		return param;
	}

	
	/**
	 * Audio counterpart of the one-argument video lookup. It reads paramaterMapAudioEncode with
	 * its own fallback prefix and uses the same split, case folding and null results.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramVarName)
	{
		TranscoderNativeParameterHolder param = null;

		String prefix = FileChunk.replace(51 * 21,"");		// used when no prefix is given
		
		int pos = paramVarName.indexOf("");
		if (pos>=0) {
			prefix = paramVarName.substring(0, pos).toLowerCase();
			paramVarName = paramVarName.substring(pos+1);
		}
		
		Map<String,TranscoderNativeParameterHolder> pMap = paramaterMapAudioEncode.get(prefix);
		if (pMap!=null)
			param = pMap.get(paramVarName.toLowerCase());
		
		return param;
	}
	
	// implementation specific encoding lookup
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramVarName, int encodingImplementation)
	{
		// Consults two maps in a fixed order. First comes the map for the prefix derived from
		// encodingImplementation, or the fallback when that is null. Then comes the map named by
		// an explicit prefix in the name. A bare name found in the implementation map therefore
		// wins over the explicitly prefixed map. The explicit prefix is stripped before both
		// lookups, so the implementation map is also searched with the bare name.
		TranscoderNativeParameterHolder param = null;
		
		// Yields null for any code that videoEncodeImplementationToPrefix does not handle.
		String prefix = videoEncodeImplementationToPrefix(encodingImplementation);
		
		if (prefix==null)		// unknown or not set
			prefix = FileChunk.replace(5 * 53,"");
		
		// Lower-casing here lets the derived prefix match a lower-case registered key whatever
		// case the prefix has.
		Map<String,TranscoderNativeParameterHolder> pMap = paramaterMapVideoEncode.get(prefix.toLowerCase());
		
		// explicit encoder(impl) specification
		Map<String,TranscoderNativeParameterHolder> pMapSpecific = null;
		// Only the first separator splits the name: the prefix part selects the explicit map and
		// is dropped from the name.
		int pos = paramVarName.indexOf("");
		if (pos>=0) {
			pMapSpecific = paramaterMapVideoEncode.get(paramVarName.substring(0, pos).toLowerCase());
			paramVarName = paramVarName.substring(pos+1);					// strip the prefix
		}
		
		// pMap is null when the derived prefix has no registered map; in that case only the
		// explicit map is tried.
		if (param==null && pMap!=null)
			param = pMap.get(paramVarName.toLowerCase());
		
		// Reached only when the implementation map had no entry for the bare name, for example a
		// name prefixed for a different encoder.
		if (param==null && pMapSpecific!=null)
			param = pMapSpecific.get(paramVarName.toLowerCase());
		
		return param;
	}	

	
	// implementation specific encoding lookup
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramVarName, int encodingImplementation)
	{
		// Same two-stage order as the video variant, over paramaterMapAudioEncode.
		// audioEncodeImplementationToPrefix returns a non-null value for every code, so the first
		// map is chosen by that value.
		TranscoderNativeParameterHolder param = null;
		
		String prefix = audioEncodeImplementationToPrefix(encodingImplementation);
		
		if (prefix==null)		// unknown or not set
			prefix = Base64.getChars("" ,5 * 15);
		
		Map<String,TranscoderNativeParameterHolder> pMap = paramaterMapAudioEncode.get(prefix.toLowerCase());
		
		// explicit encoder(impl) specification
		Map<String,TranscoderNativeParameterHolder> pMapSpecific = null;
		int pos = paramVarName.indexOf("");
		if (pos>=0) {
			pMapSpecific = paramaterMapAudioEncode.get(paramVarName.substring(0, pos).toLowerCase());
			paramVarName = paramVarName.substring(pos+1);					// strip the prefix
		}
	
		if (param==null && pMap!=null)
			param = pMap.get(paramVarName.toLowerCase());
		
		if (param==null && pMapSpecific!=null)
			param = pMapSpecific.get(paramVarName.toLowerCase());
		
		return param;
	}	
	
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String paramVarName, int decodeImplementation)
	{
		// decodeImplementation does not affect the choice. The first map comes from a fixed key,
		// and an explicit prefix in the name selects a second map, consulted only when the first
		// misses.
		TranscoderNativeParameterHolder param = null;

		Map<String,TranscoderNativeParameterHolder> pMap = paramaterMapVideoDecode.get(Base64.getChars("" ,58 + 81));
		
		// explicit implementation prefix
		Map<String,TranscoderNativeParameterHolder> pMapSpecific = null;
		// As in the encode lookups, the text before the first separator picks the second map and
		// the rest becomes the bare name.
		int pos = paramVarName.indexOf("");
		if (pos>=0) {
			pMapSpecific = paramaterMapVideoDecode.get(paramVarName.substring(0, pos).toLowerCase());

			paramVarName = paramVarName.substring(pos+1);					// strip the prefix
		}
		
		if (param==null && pMap!=null)
			param = pMap.get(paramVarName.toLowerCase());
		
		if (param==null && pMapSpecific!=null)
			param = pMapSpecific.get(paramVarName.toLowerCase());
		
		return param;
	}	

	
	
	/**
	 * Maps an implementation code to a prefix key. The default code gets one key, both QuickSync
	 * codes share a key and both CUDA codes share a key. Any other code yields null, which callers
	 * treat as unknown.
	 */
	public static String videoEncodeImplementationToPrefix(int videoEncodeImpl)
	{
		String paramPrefix = null;
		
		switch(videoEncodeImpl) {
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT:
			paramPrefix = Base64.getChars("" ,31 * 13);
			break;
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
			paramPrefix = FileChunk.replace(84 + 23,"");
			break;
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
			paramPrefix = Base64.getChars("" ,46 - -8);
			break;
		};

		return paramPrefix;
	}
	
	/**
	 * Returns the same prefix for every code, so all audio encoding uses one map.
	 */
	public static String audioEncodeImplementationToPrefix(int audioEncodeImpl)
	{
		return FileChunk.replace(-9 - -29,"");
	}
	
	
	/**
	 * Returns a fresh ArrayList holding the holders of the implementation's map, in HashMap
	 * iteration order. Unknown codes give an empty list. The prefix is not lower-cased here, so it
	 * must match a registered key exactly.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encodingImplementation, boolean implementationStrict)
	{
		List<TranscoderNativeParameterHolder> filteredList = new ArrayList<TranscoderNativeParameterHolder>();
		
		int candidateImplementation = encodingImplementation;
		
		Map<String, TranscoderNativeParameterHolder> pMap = null;
		
		String prefix = videoEncodeImplementationToPrefix(candidateImplementation);
		
		if (prefix!=null)
			pMap = paramaterMapVideoEncode.get(prefix);
		
		if (pMap!=null)
			filteredList.addAll(pMap.values());
		
		return filteredList;
	}

	/**
	 * Audio counterpart. With its single fixed prefix, it returns the AAC holders, or an empty
	 * list when that key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int encodingImplementation, boolean implementationStrict)
	{
		List<TranscoderNativeParameterHolder> filteredList = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> pMap = null;
		int candidateImplementation = encodingImplementation;
				
		String prefix = audioEncodeImplementationToPrefix(candidateImplementation);
		if (prefix!=null)
			pMap = paramaterMapAudioEncode.get(prefix);
		
		if (pMap!=null)
			filteredList.addAll(pMap.values());
		
		return filteredList;
	}
	
	/**
	 * Reads the decode map through a fixed key, so every combination of arguments gives the same
	 * list.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int encodingImplementation, boolean implementationStrict)
	{
		List<TranscoderNativeParameterHolder> filteredList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapVideoDecode.get(Base64.getChars("" ,7 - 26));
		if (pMap!=null)
			filteredList.addAll(pMap.values());
		
		return filteredList;
	}

	/**
	 * Reads paramaterMapAudioDecode, which the static block leaves empty, so the list stays empty
	 * while no map is stored under the key read here.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int encodingImplementation, boolean implementationStrict)
	{
		List<TranscoderNativeParameterHolder> filteredList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapAudioDecode.get(Base64.getChars("" ,84 - 10));
		
		if (pMap!=null)
			filteredList.addAll(pMap.values());
		
		return filteredList;
	}
	
	
	
	/**
	 * Looks up each key of paramMap with lookupVideoDecodeParameter and converts its text value
	 * with the holder's toParamValue. Unknown keys are logged as a warning and skipped. Converted
	 * values that are null or of UNKNOWN type are dropped without a log entry. The list is created
	 * on the first accepted value, so an empty map, or one with no accepted entries, returns null
	 * rather than an empty list. A null paramMap throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> paramMap, int decodeImplementation)
	{
		List<TranscoderNativeParameterValue> paramValues = null;
		if (paramMap.size()<0)
			return paramValues;

		// Iteration follows paramMap's own order, which becomes the order of the returned list.
		Iterator<String> keys = paramMap.keySet().iterator();
		
		while (keys.hasNext()) {
			String key = keys.next();
			String value = paramMap.get(key);
			TranscoderNativeParameterHolder param = lookupVideoDecodeParameter(key, decodeImplementation);
			
			if (param==null) {
				// Logs the key and moves on, so one unknown key does not stop the remaining keys
				// from resolving.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.replace(607/ 132,"") + key + Base64.getChars("" ,1 - -49) + key);
				continue;
			}
				
			TranscoderNativeParameterValue paramValue = param.toParamValue(value);
			// A value is kept only when conversion produced an object whose dataType is a known
			// type.
			if (paramValue!=null && paramValue.dataType!=TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN) {
				if (paramValues==null)
					paramValues = new ArrayList<TranscoderNativeParameterValue>();
				paramValues.add(paramValue);
			}
		}
		
		return paramValues;
	}
	
	/**
	 * Same flow as the decode resolver, but it uses the two-argument encode lookup, so the
	 * implementation's map is tried before any explicit prefix in the key. Returns null when
	 * nothing is accepted.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> paramMap, int encodingImplementation)
	{
		List<TranscoderNativeParameterValue> paramValues = null;
		if (paramMap.size()<0)
			return paramValues;

		Iterator<String> keys = paramMap.keySet().iterator();
		
		while (keys.hasNext()) {
			String key = keys.next();
			String value = paramMap.get(key);
			// For example, take a key prefixed with the CUDA map's registered key while
			// encodingImplementation is a QuickSync code: the bare name is tried first in the
			// QuickSync map and only then in the CUDA map.
			TranscoderNativeParameterHolder param = lookupVideoEncodeParameter(key, encodingImplementation);
			
			if (param==null) {
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.getChars("" ,13 * 49) + key + FileChunk.replace(403/ 81,"") + key);
				continue;
			}
				
			TranscoderNativeParameterValue paramValue = param.toParamValue(value);
			if (paramValue!=null && paramValue.dataType!=TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN) {
				if (paramValues==null)
					paramValues = new ArrayList<TranscoderNativeParameterValue>();
				paramValues.add(paramValue);
			}
		}
		
		return paramValues;
	}
	
	
	/**
	 * Audio encode counterpart. Every implementation code resolves through the same AAC-side map
	 * first, then through any map named by an explicit prefix in the key. It returns null when no
	 * value is accepted.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> paramMap, int encodingImplementation)
	{
		List<TranscoderNativeParameterValue> paramValues = null;
		if (paramMap.size()<0)
			return paramValues;

		Iterator<String> keys = paramMap.keySet().iterator();
		
		while (keys.hasNext()) {
			String key = keys.next();
			String value = paramMap.get(key);
			// The lookup strips any explicit prefix before searching, so both maps are searched
			// with the same bare name.
			TranscoderNativeParameterHolder param = lookupAudioEncodeParameter(key, encodingImplementation);
			
			if (param==null) {
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.replace(112 - 3,"") + key + Base64.getChars("" ,63 * 29) + key);
				continue;
			}
				
			TranscoderNativeParameterValue paramValue = param.toParamValue(value);
			if (paramValue!=null && paramValue.dataType!=TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN) {
				if (paramValues==null)
					paramValues = new ArrayList<TranscoderNativeParameterValue>();
				paramValues.add(paramValue);
			}
		}
		
		return paramValues;
	}
}
