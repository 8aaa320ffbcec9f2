/*
 * Applies one of 23 static one-argument functions to its input, chosen by kind, and returns the
 * result; it holds no state besides kind. Kinds 0 and 1 return the closing and opening tag of a
 * ReaderInlineTag, and 2 passes a Byte to byteToHex. Kind 3 and the default parse an emoji line
 * for the chat and reply composers. Kinds 4, 19 and 21 unwrap a Context. Kinds 6–10, 17, 18 and 20
 * pass an E3.e_2, and kinds 5 and 11–16 take a String to quote or wrap.
 */
package com.melvidex.bilinovel.utlis;

import android.content.Context;

import w3.l_2;

public final class UtilityFunctionDispatcher implements l_2 {
    public final int kind;

    public UtilityFunctionDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return ReaderRichTextFormatterKt.closingTagOf((ReaderInlineTag) obj);
            case 1:
                return ReaderRichTextFormatterKt.openingTagOf((ReaderInlineTag) obj);
            case 2:
                return AvatarLoader.byteToHex((Byte) obj);
            case 3:
                return ChatComposerDrawerController.Companion.parseEmojiLine((String) obj);
            case 4:
                return ContentActionPopup.unwrapBaseContext((Context) obj);
            case 5:
                return ForumEmojiRenderer.quoteLiteral((String) obj);
            case 6:
                return ForumTextFormatter.stripParamTagMatch((E3.e_2) obj);
            case 7:
                return ForumTextFormatter.replaceUrlTagsMatch((E3.e_2) obj);
            case 8:
                return ForumTextFormatter.replaceBareUrlsMatch((E3.e_2) obj);
            case 9:
                return ForumTextFormatter.stripSimpleTagMatch((E3.e_2) obj);
            case 10:
                return ForumTextFormatter.replaceVideoMatch((E3.e_2) obj);
            case 11:
                return ForumTextFormatter.wrapQuoteTag((String) obj);
            case 12:
                return ForumTextFormatter.wrapCodeTag((String) obj);
            case 13:
                return ForumTextFormatter.wrapBoldTag((String) obj);
            case 14:
                return ForumTextFormatter.wrapItalicTag((String) obj);
            case 15:
                return ForumTextFormatter.wrapUnderlineTag((String) obj);
            case 16:
                return ForumTextFormatter.wrapStrikeTag((String) obj);
            case 17:
                return ForumTextFormatter.replaceColorMatch((E3.e_2) obj);
            case 18:
                return ForumTextFormatter.replaceImagesMatch((E3.e_2) obj);
            case 19:
                return FrostedSheetDialog.baseContextOf((Context) obj);
            case 20:
                return HtmlTextLanguage.matchToText((E3.e_2) obj);
            case 21:
                return ReadingLoginKt.unwrapContext((Context) obj);
            // Kind 22 and any value outside 0–21 reach the reply composer's parser, so an
            // out-of-range kind parses a line rather than failing.
            default:
                return ReplyComposerDrawerController.Companion.parseEmojiLine((String) obj);
        }
    }
}
