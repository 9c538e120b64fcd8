/*
 * Gathers drawable resource ids as int constants in one nested class, each copied from the
 * R.drawable entry of the same name.
 */
package com.lanreza.kaman_reincarnated;

/**
 * Images that BitmapCache.loadBitmap finds by token: each field is named after its token.
 */
public class ImageResources
{
    /**
     * Adding an image means adding a field here whose name matches both its token and its
     * drawable.
     */
    public static class ImageResourceIds
    {
        public static final int actionbar_logo = R.drawable.actionbar_logo;
        public static final int teacher_avatar_placeholder = R.drawable.teacher_avatar_placeholder;
        public static final int smt_pause = R.drawable.smt_pause;
        public static final int smt_resume = R.drawable.smt_resume;
        public static final int speech_tick = R.drawable.speech_tick;
        public static final int speech_double_tick = R.drawable.speech_double_tick;
        public static final int speech_failed = R.drawable.speech_failed;
    }
}
