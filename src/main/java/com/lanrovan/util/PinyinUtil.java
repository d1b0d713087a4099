/*
 * Converts one character at a time. pinyin4j gives every reading of a Han character and the first
 * is kept. Anything it cannot read is lower-cased instead.
 */
package com.lanrovan.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort key of a name: Han characters as lower-case pinyin without tones, other characters
 * lower-cased as they are.
 */
public final class PinyinUtil {

	private PinyinUtil() {
	}

	public static String toPinyin(String src) {
		if (src == null) {
			return null;
		}
		// The format asks for lower case, no tone marks, and ü written as v.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder(src.length() * 2);
		for (char ch : src.toCharArray()) {
			// A format error leaves spellings null, so the character falls back to itself,
			// lower-cased.
			String[] spellings = null;
			try {
				spellings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			// Non-Han characters give null from pinyin4j and take the else branch.
			if (spellings != null && spellings.length > 0) {
				sb.append(spellings[0]);
			} else {
				sb.append(Character.toLowerCase(ch));
			}
		}
		return sb.toString();
	}
}
