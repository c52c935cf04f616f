package com.melridex.synapse.MiscIMRoom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.melridex.synapse.Utilities.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class <b>CONVERTS</b> user input text message to pre-defined images.
 */
@SuppressLint("UseSparseArrays")
public class IconPool
{
    /**
     * Resource ID value that means "no match"; lookups below return it for unknown keywords, bad
     * types and missing drawables.
     */
    public static final int    NOT_FOUND_RESOURCE_ID         = 0;

    public static final int    TYPE_RECENT                   = 0;
    public static final int    TYPE_EMOTICON                 = 1;
    public static final int    TYPE_STICON                   = 2;
    public static final int    TYPE_STICKER                  = 3;
    /**
     * Same value as TYPE_STICKER, so either name selects the same branch in getResourceId and
     * getDrawableIDs.
     */
    public static final int    TYPE_STICKER_BUSINESS         = 3;
    public static final int    TYPE_STICKER_FEELING          = 4;
    public static final int    TYPE_COUNT                    = 5;

    /**
     * Array indexes for the sticker tables, not menu types: business is slot 0 and feeling is slot
     * 1, while the menu types are 3 and 4.
     */
    private static final int   STICKER_TYPE_FEELING          = 1;
    private static final int   STICKER_TYPE_BUSINESS         = 0;

    /**
     * Resource-name prefixes, e.g. "kw_stc_1" for a sticon keyword array and "kw_stk_00_1" for a
     * sticker one.
     */
    private static final String STICON_KEYWORD_PREFIX        = "kw_stc";
    private static final String STICON_PATTERN_PREFIX        = "@stc";
    private static final String STICKER_KEYWORD_PREFIX       = "kw_stk";
    private static final String STICKER_PATTERN_PREFIX       = "@stk";

    private static final int   EMOTICON_COUNT                = 72;
    private static final int   STICKER_TYPE_COUNT            = 2;

    private static final String PATTERN_START                = "[";
    private static final String PATTERN_END                  = "]";

    /* static member */
    private static final Spannable.Factory              mSpannableFactory      = Spannable.Factory.getInstance();
    /**
     * Set at the end of the constructor, so getInstance returns null until one IconPool is built,
     * and the last one built afterwards.
     */
    private static IconPool                             instance               = null;

    /* member */
    private Context                                     mContext               = null;
    private int[]                                       mStickerCount          = new int[STICKER_TYPE_COUNT];

    /**
     * HashMap order is unspecified, so the order patterns are tried in reproduceEmoticon and the
     * first match in convertImageToText follow it.
     */
    private Map<Pattern, Integer>                       mEmoticonMap           = new HashMap<Pattern, Integer>();
    ArrayList<Integer>                                  mEmoticonDrawableIDs   = new ArrayList<Integer>();

    private Map<Integer, IconKeyword>                   mCommonIconKeywordMap  = new HashMap<Integer, IconKeyword>();

    /**
     * Four language slots per keyword, searched from slot 0 upward in getResourceId.
     */
    private Map<String, Integer>                        mSticonLanguageMaps[]  = new HashMap[4];
    ArrayList<Integer>                                  mSticonDrawableIDs     = new ArrayList<Integer>();
    /**
     * Maps a sticon thumbnail ID to its animated drawable ID.
     */
    private Map<Integer, Integer>                       mSticonGifMap          = new HashMap<Integer, Integer>();
    private int                                         mSticonCount;

    /**
     * Indexed [sticker slot][language], e.g. [1][0] is the first language of the feeling stickers.
     */
    private Map<String, Integer>                        mStickerLanguageMaps[][] = new HashMap[STICKER_TYPE_COUNT][4];
    private ArrayList<Integer>                          mStickerDrawableIDs[]  = new ArrayList[STICKER_TYPE_COUNT];

    private Pattern                                     mRegExpPattern;

    // menu
    private int                                         mMunuType;
    private boolean                                     mIsMenuItemSelected;
    private int                                         mMenuSelectedResId;
    private String                                      mMenuKeywordResMsg;

    // input message
    private int                                         mIMMsgResId            = 0;
    private CharSequence                                mIMMsgExtraMsg         = null;
    private int                                         mIMMsgResItemType;

    /**
     * Loads every icon table from resources. getStringArray throws for a missing keyword array
     * (getIdentifier gives 0), so each listed item needs its array.
     */
    public IconPool(Context _context)
    {
        String resource = "";
        String pattern = "";
        int id = 0;

        mContext = _context;

        // The index is bumped before use, so names run "emoticon1" to "emoticon72" and patterns
        // "(emo1)" to "(emo72)".
        for (int i = 0; i < EMOTICON_COUNT;)
        {
            resource = "emoticon" + (++i);
            // get the resource ID
            id = mContext.getResources().getIdentifier(resource, "drawable", mContext.getPackageName());

            pattern = "(" + "emo" + i + ")";
            // map the pattern to the resource id

            addEmoticon(pattern, id);
        }

        // regular respression pattern for grab pattern such as "[sticon]"
        final String regExp = Pattern.quote(PATTERN_START) + "([^" + Pattern.quote(PATTERN_START)
                + Pattern.quote(PATTERN_END) + "]+)" + Pattern.quote(PATTERN_END);
        // Finds a bracketed run with no inner brackets, e.g. "[@stk00hello]" in "hi [@stk00hello]
        // there".
        mRegExpPattern = Pattern.compile(regExp);

        // get sticon count
        mSticonCount = getSticonCount();

        // for each language
        for (int i = 0; i < mSticonLanguageMaps.length; i++)
        {
            // create keyword map
            mSticonLanguageMaps[i] = new HashMap<String, Integer>();
        }

        // for each sticon
        for (int i = 0; i < mSticonCount;)
        {
            // get index (start with one)
            final int index = ++i;

            // sticon file name
            final String fileName = String.format(Locale.US, "sticon_%03d", index);

            // get resource id
            final int id_thumb = mContext.getResources().getIdentifier(fileName + "_thumb", "drawable", mContext.getPackageName());

            // get resource id
            final int id_gif = mContext.getResources().getIdentifier(fileName + "_ani", "drawable", mContext.getPackageName());

            // get sticon keyword array
            final int keywordId = mContext.getResources().getIdentifier(STICON_KEYWORD_PREFIX + "_" + index, "array", mContext.getPackageName());

            // add sticon
            addSticon(id_thumb, id_gif, mContext.getResources().getStringArray(keywordId));
        }

        // sticker count
        mStickerCount[STICKER_TYPE_BUSINESS] = getStickerCount(STICKER_TYPE_BUSINESS);
        // Counts are read before the loops below because they bound them. A header that isn't a
        // number throws here and stops construction.
        mStickerCount[STICKER_TYPE_FEELING] = getStickerCount(STICKER_TYPE_FEELING);

        // for each sticker type
        for (int type = 0; type < STICKER_TYPE_COUNT; type++)
        {
            // create sticker id array
            mStickerDrawableIDs[type] = new ArrayList<Integer>();

            // for each language
            for (int i = 0; i < mStickerLanguageMaps[type].length; i++)
            {
                // create keyword map
                mStickerLanguageMaps[type][i] = new HashMap<String, Integer>();
            }
        }

        // for each sticker type
        for (int type = 0; type < STICKER_TYPE_COUNT; type++)
        {
            // file name prefix
            final String prefix = String.format(Locale.US, "stk%02d", type);

            // for each sticker
            for (int i = 0; i < mStickerCount[type];)
            {
                // sticker index (start with one)
                final int index = ++i;

                // get resource id
                final int id_gif = mContext.getResources().getIdentifier(String.format(Locale.US, "%s_%03d", prefix, index), "drawable", mContext.getPackageName());

                // get sticker keyword array
                final int keywordId = mContext.getResources().getIdentifier(String.format(Locale.US, "%s_%02d_%d", STICKER_KEYWORD_PREFIX, type, index), "array", mContext.getPackageName());

                // add sticker
                addSticker(type, id_gif, mContext.getResources().getStringArray(keywordId));
            }
        }

        // select sticon by default
        setMenuType(TYPE_STICON);

        // assign instance for client use
        instance = this;
    }

    /**
     * Quoting makes the parentheses literal. The compiled pattern then prints as "\Q(emo1)\E",
     * which convertImageToText trims back.
     */
    private void addEmoticon(String _pattern, int _id)
    {
        final Pattern pattern = Pattern.compile(Pattern.quote(_pattern));
        mEmoticonMap.put(pattern, _id);

        mEmoticonDrawableIDs.add(_id);
    }

    /**
     * Add sticker to this class
     * 
     * @param _stickerType sticker class
     * @param _id sticker id
     * @param _names sticker keyword
     */
    private void addSticker(int _stickerType, int _id, String[] _names)
    {
        // create icon keyword
        IconKeyword stickerKeyword = new IconKeyword(_names[0]);

        // add keyword for other supported language
        for (int i = 1; i < 4; i++)
        {
            if (_names.length == 4)
            {
                stickerKeyword.addKeyword(i, _names[i]);
            }
            else
            {
                if (i == 1)
                {
                    stickerKeyword.addKeyword(i, _names[i]);
                }
                else
                {
                    stickerKeyword.addKeyword(i, _names[0]);
                }
            }
        }

        // add icon keyword to common map
        mCommonIconKeywordMap.put(_id, stickerKeyword);

        // for each keyword
        for (int i = 0; i < 4; i++)
        {
            if (_names.length == 4)
            {
                mStickerLanguageMaps[_stickerType][i].put(_names[i], _id);
            }
            else
            {
                if (i == 1)
                {
                    mStickerLanguageMaps[_stickerType][i].put(_names[i], _id);
                }
                else
                {
                    mStickerLanguageMaps[_stickerType][i].put(_names[0], _id);
                }
            }
        }

        // add sticker id to array
        mStickerDrawableIDs[_stickerType].add(_id);
    }

    /**
     * Add sticon to this class
     * 
     * @param _id sticon id
     * @param _names sticon keyword
     */
    private void addSticon(int _id, int _resourceId, String[] _names)
    {
        // create icon keyword
        IconKeyword stickerKeyword = new IconKeyword(_names[0]);

        // for each keyword
        for (int i = 1; i < 4; i++)
        {
            stickerKeyword.addKeyword(i, _names[i]);
        }

        // add icon keyword to common map
        mCommonIconKeywordMap.put(_id, stickerKeyword);

        // add to map
        for (int i = 0; i < 4; i++)
        {
            // If a keyword repeats across sticons, the one added last wins for that language.
            mSticonLanguageMaps[i].put(_names[i], _id);
        }

        // add sticon id to array
        mSticonDrawableIDs.add(_id);

        // add sticon id
        mSticonGifMap.put(_id, _resourceId);
    }

    public static IconPool getInstance()
    {
        return instance;
    }

    /**
     * @param id The resource id to be converted to bitmap
     * 
     * @return the resized bitmap from resource
     */
    private Bitmap getReiszedBitmap(int id)
    {
        // Scaled to 60 by 60 pixels whatever the source size or screen density.
        final int expectedSize = 60;
        Bitmap bitmap_tmp = ImageUtils.decodeResource(mContext.getResources(), id);
        Bitmap bitmap = Bitmap.createScaledBitmap(bitmap_tmp, expectedSize, expectedSize, true);
        return bitmap;
    }

    /**
     * For sticons, the result is the animated drawable ID. For stickers, it is the sticker
     * drawable ID itself. Any other iconType gives NOT_FOUND_RESOURCE_ID.
     */
    private int getResourceId(int iconType, int stickerType, String keyword)
    {
        Integer id = NOT_FOUND_RESOURCE_ID;

        if (iconType == TYPE_STICON)
        {
            // if more than one (with header)
            if (stickerType > 0)
            {
                // Only values above zero are rejected, so 0 and the -1 from parseType both go on
                // to the lookup.
                return NOT_FOUND_RESOURCE_ID;
            }

            // find
            for (Map<String, Integer> languageMap : mSticonLanguageMaps)
            {
                if (languageMap.containsKey(keyword))
                {
                    id = languageMap.get(keyword);
                    break;
                }
            }

            // check if found
            if (id == NOT_FOUND_RESOURCE_ID)
            {
                // A keyword mapped to 0 (drawable missing at load time) also ends here.
                return NOT_FOUND_RESOURCE_ID;
            }

            // if not found
            if (!mSticonGifMap.containsKey(id))
            {
                return NOT_FOUND_RESOURCE_ID;
            }

            // set id
            id = mSticonGifMap.get(id);
        }
        else if (iconType == TYPE_STICKER_BUSINESS)
        {
            // check sticker type range
            if (stickerType < 0 || stickerType >= mStickerLanguageMaps.length)
            {
                return NOT_FOUND_RESOURCE_ID;
            }

            // for each language
            for (Map<String, Integer> languageMap : mStickerLanguageMaps[stickerType])
            {
                // check if key present
                if (languageMap.containsKey(keyword))
                {
                    id = languageMap.get(keyword);
                    break;
                }
            }

            // check if found
            if (id == NOT_FOUND_RESOURCE_ID)
            {
                return NOT_FOUND_RESOURCE_ID;
            }

            // check if id present
            if (!mStickerDrawableIDs[stickerType].contains(id))
            {
                return NOT_FOUND_RESOURCE_ID;
            }
        }

        return id;
    }

    /**
     * Any non-numeric text, e.g. "0a" or "", gives -1 instead of throwing.
     */
    private static int parseType(String strType)
    {
        try
        {
            return Integer.parseInt(strType);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private int getStickerCount(int type)
    {
        // The first item of "kw_stk_00_header" or "kw_stk_01_header" holds the count as decimal
        // text.
        String arrayName = String.format(Locale.US, "%s_%02d_header", STICKER_KEYWORD_PREFIX, type);
        final int keywordId = mContext.getResources().getIdentifier(arrayName, "array", mContext.getPackageName());
        String keyword = mContext.getResources().getStringArray(keywordId)[0];
        return Integer.valueOf(keyword).intValue();
    }

    private int getSticonCount()
    {
        String arrayName = STICON_KEYWORD_PREFIX + "_header";
        final int keywordId = mContext.getResources().getIdentifier(arrayName, "array", mContext.getPackageName());
        String keyword = mContext.getResources().getStringArray(keywordId)[0];
        return Integer.valueOf(keyword).intValue();
    }

    /**
     * Helper method to find emoticon from text and convert them to pre-defined icon
     * 
     * @param context The context
     * @param spannable The text need to be converted
     * @return true if found atleast one emoticon in text
     */
    private boolean reproduceEmoticon(Context context, Spannable spannable)
    {
        boolean hasChange = false;
        for (Map.Entry<Pattern, Integer> entry : mEmoticonMap.entrySet())
        {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find())
            {
                boolean set = true;
                // Image spans wholly inside the match are replaced. If any span reaches past the
                // match, the match stays plain text.
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else
                    {
                        set = false;
                        break;
                    }
                if (set)
                {
                    hasChange = true;
                    // A new bitmap is decoded and scaled for every match.
                    spannable.setSpan(new ImageSpan(context, getReiszedBitmap(entry.getValue())), matcher.start(),
                            matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChange;
    }

    public Spannable convertTextToImage(CharSequence text)
    {
        // Only "(emoN)" emoticons are converted here; bracketed sticon and sticker text is left as
        // it is.
        Spannable spannable = mSpannableFactory.newSpannable(text);
        reproduceEmoticon(mContext, spannable);
        return spannable;
    }

    /**
     * Looks only at the first bracketed pattern. The results go into the mIMMsg fields. Text
     * before the pattern is not kept. With no match, those fields keep the previous call's values.
     */
    public boolean findStickerLikeItemInText(CharSequence text)
    {
        if (text == null)
        {
            return false;
        }

        boolean result = false;

        // reproduce input message
        Spannable spannable = mSpannableFactory.newSpannable(text);

        // create matcher
        Matcher localMatcher = mRegExpPattern.matcher(spannable);

        // find first valid pattern
        if (localMatcher.find())
        {
            // first character of pattern
            int start = localMatcher.start();

            // last character of pattern
            int end = localMatcher.end();

            // pattern (eg [xxxx])
            CharSequence pattern = text.subSequence(start, end);

            // pattern content (match [xxxx] then match xxxx)
            String patternContent = text.subSequence(start, end).subSequence(1, pattern.length() - 1).toString();

            // if sticker pattern
            if (patternContent.startsWith(STICKER_PATTERN_PREFIX))
            {
                // get pattern content without sticker pattern prefix
                String keyword = patternContent.replaceAll(STICKER_PATTERN_PREFIX, "");

                // get type (first two character)
                String strType = keyword.length() >= 2 ? keyword.substring(0, 2) : keyword;

                // int type
                Integer type = parseType(strType);

                // get sticker keyword without type
                keyword = keyword.substring(strType.length());

                // find resource id
                mIMMsgResId = getResourceId(IconPool.TYPE_STICKER_BUSINESS, type, keyword);

                // set IMMsg resource type
                mIMMsgResItemType = IconPool.TYPE_STICKER_BUSINESS;

                // set result
                result = true;
            }
            // if sticon pattern
            else if (patternContent.startsWith(STICON_PATTERN_PREFIX))
            {
                // get pattern content without sticon pattern prefix
                String keyword = patternContent.replaceAll(STICON_PATTERN_PREFIX, "");

                // get type (first two character)
                String strType = keyword.length() >= 2 ? keyword.substring(0, 2) : keyword;

                // int type
                Integer type = parseType(strType);

                // get sticon keyword without type
                keyword = keyword.substring(strType.length());

                // find resource id
                mIMMsgResId = getResourceId(IconPool.TYPE_STICON, type, keyword);

                // set IMMsg resource type
                mIMMsgResItemType = IconPool.TYPE_STICON;

                // set result
                result = true;
            }
            // if no prefix is found
            else
            {
                // otherwise it is sticon

                // set IMMsg resource id
                mIMMsgResId = getResourceId(TYPE_STICON, 0, patternContent);

                // set IMMsg resource type
                mIMMsgResItemType = IconPool.TYPE_STICON;

                // if resource not found
                if (mIMMsgResId == IconPool.NOT_FOUND_RESOURCE_ID)
                {
                    // reset IMMsg resource message
                    mIMMsgExtraMsg = null;

                    // reset IMMsg resource id
                    mIMMsgResId = IconPool.NOT_FOUND_RESOURCE_ID;
                }
                // if resource found
                else
                {
                    // set result
                    result = true;
                }
            }

            // if more text content
            if (text.length() > end)
            {
                // set IMMsg extra message
                mIMMsgExtraMsg = text.subSequence(end, text.length());
            }
            // no more content
            else
            {
                // reset IMMsg message
                mIMMsgExtraMsg = null;
            }
        }

        return result;
    }

    /**
     * Returns the live internal lists, so changes by the caller alter the pool. Unknown types,
     * including TYPE_RECENT, get a new empty list.
     */
    public ArrayList<Integer> getDrawableIDs(int type)
    {
        switch (type)
        {
        case TYPE_EMOTICON:
            return mEmoticonDrawableIDs;
        case TYPE_STICON:
            return mSticonDrawableIDs;
        case TYPE_STICKER_BUSINESS:
            return mStickerDrawableIDs[STICKER_TYPE_BUSINESS];
        case TYPE_STICKER_FEELING:
            return mStickerDrawableIDs[STICKER_TYPE_FEELING];
        default:
            return new ArrayList<Integer>();
        }
    }

    public CharSequence getIMMsgExtraMsg()
    {
        return mIMMsgExtraMsg;
    }

    public int getIMMsgResId()
    {
        return mIMMsgResId;
    }

    public int getIMMsgResItemType()
    {
        return mIMMsgResItemType;
    }

    public String getMenuKeywordResMsg()
    {
        return mMenuKeywordResMsg;
    }

    public int getMenuSelectedResId()
    {
        return mMenuSelectedResId;
    }

    public int getMenuType()
    {
        return mMunuType;
    }

    public boolean isIsMenuItemSelected()
    {
        return mIsMenuItemSelected;
    }

    public boolean isMenuTypeSticker()
    {
        return (mMunuType == TYPE_STICKER_BUSINESS || mMunuType == TYPE_STICKER_FEELING);
    }

    public void resetMenuItem()
    {
        mIsMenuItemSelected = false;
        mMenuSelectedResId = 0;
        mMenuKeywordResMsg = null;
    }

    /**
     * resourceID must be a key of mCommonIconKeywordMap: the thumbnail ID for sticons and the
     * drawable ID for stickers.
     */
    public void setMenuItem(int resourceID)
    {
        final String keywordText = mCommonIconKeywordMap.get(resourceID).getKeyword(mContext);
        if (mMunuType == TYPE_STICON)
        {
            // The selection becomes the animated ID, while the keyword came from the thumbnail ID.
            mMenuSelectedResId = mSticonGifMap.get(resourceID);
            mMenuKeywordResMsg = PATTERN_START + keywordText + PATTERN_END;
        }
        else
        {
            mMenuSelectedResId = resourceID;
            // Every non-business menu type is written as "01". The result, e.g. "[@stk01smile]",
            // is the form findStickerLikeItemInText parses.
            final String header = mMunuType == TYPE_STICKER_BUSINESS ? "00" : "01";
            mMenuKeywordResMsg = STICKER_PATTERN_PREFIX + header + keywordText;
            mMenuKeywordResMsg = PATTERN_START + mMenuKeywordResMsg + PATTERN_END;
        }
        mIsMenuItemSelected = true;
    }

    public void setMenuType(int type)
    {
        mMunuType = type;
    }

    /**
     * Convert image to text for IMRoom
     *
     * @param text current input text
     * @param position cursor position index
     * @param resourceID image ID
     * @return Text with image
     */
    public Spannable convertImageToText(CharSequence text, Integer position, Integer resourceID)
    {
        // find pattern for eg (emo1)
        Pattern pattern = null;
        for (Map.Entry<Pattern, Integer> entry : mEmoticonMap.entrySet())
        {
            if (entry.getValue().intValue() == resourceID.intValue())
            {
                pattern = entry.getKey();
                break;
            }
        }

        // strip the quoting from the pattern, eg (emo1)
        final String emotionString = pattern.toString().substring(2, pattern.toString().length() - 2);

        // input text from bar
        final String textBarText = text.toString();

        // if found text in bar
        String resultText;
        if (textBarText.length() > 0)
        {
            // add string to edittext
            resultText = textBarText.substring(0, position);
            resultText += emotionString;
            resultText += textBarText.substring(position, text.length());
        }
        // if no text in bar
        else
        {
            resultText = emotionString;
        }

        // covert image to text
        Spannable spannable = mSpannableFactory.newSpannable(resultText);
        reproduceEmoticon(mContext, spannable);

        // returning new spannable
        return spannable;
    }

    /**
     * Convert image to text for IMRoom
     *
     * @param resourceID not used
     * @param drawableId Image ID
     * @return Eg (emo1) shown as image
     */
    public Spannable convertImageToText(Integer resourceID, Integer drawableId)
    {
        // find pattern for eg (emo1)
        Pattern pattern = null;
        for (Map.Entry<Pattern, Integer> entry : mEmoticonMap.entrySet())
        {
            if (entry.getValue().intValue() == drawableId.intValue())
            {
                pattern = entry.getKey();
                break;
            }
        }

        // strip the quoting from the pattern, eg (emo1)
        final String emotionString = pattern.toString().substring(2, pattern.toString().length() - 2);

        // covert image to text
        Spannable spannable = mSpannableFactory.newSpannable(emotionString);

        // One span covers the whole "(emoN)" text, so it is shown and deleted as a single image.
        spannable.setSpan(new ImageSpan(mContext, getReiszedBitmap(drawableId)), 0, emotionString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // returning new spannable
        return spannable;
    }
}
