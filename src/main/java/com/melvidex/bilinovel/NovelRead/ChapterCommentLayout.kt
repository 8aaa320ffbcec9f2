/*
 * Hides the soft keyboard when a chapter comment input has focus and the user taps blank space. On
 * down, dispatchTouchEvent marks the gesture blank if no control lies under it. Moving past touch
 * slop, a second pointer or a cancel clears that mark. A quick up that is still off any control
 * hides the keyboard, and children get a cancel instead of the up.
 */
package com.melvidex.bilinovel.NovelRead

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.melvidex.bilinovel.R

/** 评论输入法弹出时，轻点空白处收起键盘。 */
class ChapterCommentLayout(context: Context,attrs:AttributeSet?):FrameLayout(context,attrs){private val slop=ViewConfiguration.get(context).scaledTouchSlop
private var downX=0f
private var downY=0f
private var blankDown=false
fun hideCommentKeyboard():Boolean{if(!editingWithKeyboard())return false
val window=ViewCompat.getWindowInsetsController(this)?:return false
requestFocus();window.hide(WindowInsetsCompat.Type.ime());return true}
private fun editingWithKeyboard():Boolean{val edit=findFocus() as? EditText?:return false
return(edit.id==R.id.chapterNewInput||edit.id==R.id.chapterReplyInput)&&ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime())==true}
/**
 * A clickable tvContent counts as a control only within a text line's left-right extent, so
 * tapping the margin beside a short line still hides the keyboard.
 */
private fun hitsControl(child:View,x:Float,y:Float):Boolean{if(child.id==R.id.tvContent&&child is TextView&&child.isClickable){
val lay=child.layout?:return true;val lineY=y-child.totalPaddingTop+child.scrollY
if(lineY<0f||lineY>=lay.height)return false
val line=lay.getLineForVertical(lineY.toInt());val lineX=x-child.totalPaddingLeft+child.scrollX
return lineX>=lay.getLineLeft(line)&&lineX<=lay.getLineRight(line)};if(child is EditText||child.isClickable||child.isLongClickable)return true
// Checks children topmost first, in child coordinates, and follows only the first visible one
// under the point.
if(child is ViewGroup)for(i in child.childCount-1 downTo 0){val next=child.getChildAt(i);val nx=x+child.scrollX-next.x;val ny=y+child.scrollY-next.y
if(next.visibility==VISIBLE&&nx>=0f&&nx<next.width&&ny>=0f&&ny<next.height)return hitsControl(next,nx,ny)}
return false}
/**
 * Compares squared distances: with slop 8, moving 6 right and 6 down gives 72 > 64, so it counts
 * as moved.
 */
private fun moved(event:MotionEvent):Boolean=(event.x-downX)*(event.x-downX)+(event.y-downY)*(event.y-downY)>slop*slop
override fun dispatchTouchEvent(event:MotionEvent):Boolean{when(event.actionMasked){MotionEvent.ACTION_DOWN->{downX=event.x;downY=event.y;blankDown=editingWithKeyboard()&&!hitsControl(this,downX,downY)};MotionEvent.ACTION_MOVE->if(moved(event))blankDown=false
MotionEvent.ACTION_UP->{val clean=blankDown&&!moved(event)&&event.eventTime-event.downTime<ViewConfiguration.getLongPressTimeout();blankDown=false
// Children already saw the down, so they get a cancel in place of the up, which stops a click.
if(clean&&!hitsControl(this,event.x,event.y)&&hideCommentKeyboard()){val cancel=MotionEvent.obtain(event);cancel.action=MotionEvent.ACTION_CANCEL;super.dispatchTouchEvent(cancel);cancel.recycle();return true}};MotionEvent.ACTION_CANCEL,MotionEvent.ACTION_POINTER_DOWN->blankDown=false}
// A blank down returns true so that the rest of the gesture still reaches this layout.
return super.dispatchTouchEvent(event)||blankDown}}
