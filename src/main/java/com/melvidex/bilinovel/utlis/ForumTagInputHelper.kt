/*
 * Connects a formatting toolbar to a forum text editor, so that each button wraps the current
 * selection in a bracket tag pair. bind() attaches click listeners for each tag button whose view
 * is found. Each tag button goes straight to insertTag(), while the size button first opens a
 * dialog that asks for a number, clamps it, and then calls insertTag() with a size tag.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.R
import kotlin.math.max
import kotlin.math.min

object ForumTagInputHelper {

    /**
     * These bounds appear in the dialog prompt and also clamp the entered value, and defaultSize
     * pre-fills the field.
     */
    private const val minSize = 10

    private const val maxSize = 36

    private const val defaultSize = 16

    fun bind(root: View, editor: TextInputEditText) {
        bindTag(root, R.id.btnTagBold, editor, "[b]", "[/b]", "加粗文字")
        bindTag(root, R.id.btnTagItalic, editor, "[i]", "[/i]", "斜体文字")
        bindTag(root, R.id.btnTagUnderline, editor, "[u]", "[/u]", "下划线文字")
        bindTag(root, R.id.btnTagStrike, editor, "[d]", "[/d]", "删除线文字")
        bindSize(root, editor)
        bindTag(root, R.id.btnTagQuote, editor, "[quote]", "[/quote]", "引用内容")
        bindTag(root, R.id.btnTagSpoiler, editor, "[spoiler]", "[/spoiler]", "剧透内容")
        bindTag(root, R.id.btnTagCode, editor, "[code]", "[/code]", "代码内容")
        bindTag(root, R.id.btnTagUrl, editor, "[url]", "[/url]", "https://")
    }

    private fun bindTag(
        root: View,
        buttonId: Int,
        editor: TextInputEditText,
        open: String,
        close: String,
        placeholder: String,
    ) {
        // A button that is missing from the layout is skipped silently, so the same bind() works
        // with toolbars that leave some tags out.
        root.findViewById<View?>(buttonId)?.setOnClickListener {
            insertTag(editor, open, close, placeholder)
        }
    }

    private fun bindSize(root: View, editor: TextInputEditText) {
        root.findViewById<View?>(R.id.btnTagSize)?.setOnClickListener {
            showSizeDialog(root, editor)
        }
    }

    private fun insertTag(editor: TextInputEditText, open: String, close: String, placeholder: String) {
        val content = editor.text ?: return
        // A negative selection, meaning there is no cursor, falls back to offset 0, and min/max
        // below handle a selection made backwards.
        val start = editor.selectionStart.takeIf { it >= 0 } ?: 0
        val end = editor.selectionEnd.takeIf { it >= 0 } ?: 0
        val selectionStart = min(start, end)
        val selectionEnd = max(start, end)
        val selected = content.subSequence(selectionStart, selectionEnd).toString()
        // With nothing selected, the placeholder text is inserted between the tags.
        val body = selected.ifEmpty { placeholder }
        val replacement = open + body + close
        content.replace(selectionStart, selectionEnd, replacement)
        val contentStart = selectionStart + open.length
        // The body is left selected, so typing replaces the placeholder. For example, selecting
        // all of "hello" and pressing bold gives "[b]hello[/b]" with 3..8 selected.
        editor.setSelection(contentStart, contentStart + body.length)
        editor.requestFocus()
    }

    private fun showSizeDialog(root: View, editor: TextInputEditText) {
        val context = root.context
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_forum_size, null)
        val layout = dialogView.findViewById<TextInputLayout>(R.id.layoutForumSizeInput)
        val input = dialogView.findViewById<TextInputEditText>(R.id.etForumSize)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(defaultSize.toString())
        input.selectAll()
        dialogView.findViewById<TextView>(R.id.tvForumSizeMessage).text = "输入 $minSize-$maxSize 之间的字号"

        val dialog = LanguageMaterialDialogBuilder(context)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.btnForumSizeCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.btnForumSizeConfirm).setOnClickListener {
            layout.error = null
            // Text that is not a number shows an error and keeps the dialog open.
            val requested = input.text?.toString()?.toIntOrNull()
            if (requested == null) {
                layout.error = "请输入字号"
                return@setOnClickListener
            }
            // Out-of-range numbers are clamped instead of rejected, so 50 becomes 36 and 4 becomes
            // 10.
            val safeSize = requested.coerceIn(minSize, maxSize)
            dialog.dismiss()
            insertTag(editor, "[size=$safeSize]", "[/size]", "字号文字")
        }
        dialog.setOnShowListener {
            input.requestFocus()
            // Posted, so the keyboard request runs on a later pass of the UI thread, after the
            // focus request above.
            input.post {
                val imm = context.getSystemService(InputMethodManager::class.java)
                imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is 86% of the screen width, for example 1080 × 0.86 = 928.8, which truncates
        // to 928px. These window settings are applied after show().
        dialog.window?.setLayout((root.resources.displayMetrics.widthPixels * 0.86f).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
