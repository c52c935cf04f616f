/*
 * Holds one keyword per language slot, indexed by the LANGUAGE_TYPE constants, with English set at
 * construction. getKeyword picks a slot from the locale's language code, and a slot that was never
 * set returns null.
 */
package com.melridex.synapse.MiscIMRoom;

import android.content.Context;

public class IconKeyword {
	public static final int LANGUAGE_TYPE_EN = 0;	// 최우선으로 참조되어야 함
	public static final int LANGUAGE_TYPE_KR = 1;
	public static final int LANGUAGE_TYPE_JP = 2;
	public static final int LANGUAGE_TYPE_CN = 3;

	public static final int LANGUAGE_COUNT = 4;
	
	private String[] mKeywords = null;

	public IconKeyword(String defaultKeyword){
		mKeywords = new String[LANGUAGE_COUNT];
		mKeywords[LANGUAGE_TYPE_EN] = defaultKeyword;
	}

	/**
	 * The index must be from 0 to LANGUAGE_COUNT - 1, or an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public void addKeyword(int languagetType, String keyword){
		mKeywords[languagetType] = keyword;
	}

	public String getKeyword(Context context){
		String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
		if(currentLanguage.contains("ko")){
			return mKeywords[LANGUAGE_TYPE_KR];
		}
		else if(currentLanguage.contains("ja")){
			return mKeywords[LANGUAGE_TYPE_JP];
		}
		else if(currentLanguage.contains("zh")){
			return mKeywords[LANGUAGE_TYPE_CN];
		}
		else{
			return mKeywords[LANGUAGE_TYPE_EN];
		}
	}
}
