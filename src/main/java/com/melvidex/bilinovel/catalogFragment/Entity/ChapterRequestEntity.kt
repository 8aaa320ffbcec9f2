/*
 * Gson maps the novel/getchapter JSON keys onto the fields through SerializedName, and the same
 * object travels between screens as a Parcelable. A volume's chapters are nested instances of this
 * class, so parceling recurses: writeTypedList and createTypedArrayList(CREATOR) call back into
 * this class for each child, to any depth.
 */
package com.melvidex.bilinovel.catalogFragment.Entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One catalog node of novel/getchapter: a volume (its chapters in chapterList) or a chapter.
 * The first five fields are positional (author code builds it from an AuthorChapterRow).
 */
data class ChapterRequestEntity(
    @SerializedName("articleid") val articleid: Int = 0,
    @SerializedName("chapterid") val chapterid: Int = 0,
    @SerializedName("chaptername") val chaptername: String = "",
    @SerializedName("words") val words: Int = 0,
    @SerializedName("chaptertype") val chaptertype: Int = 0,
    @SerializedName("cover") val cover: String = "",
    @SerializedName("chapterList") val chapterList: List<ChapterRequestEntity> = emptyList(),
    @SerializedName("volNew") val volNew: Int = 0
) : Parcelable {

    /**
     * Fields are written in declaration order; createFromParcel reads them purely by position, so
     * adding or moving a field means changing both methods in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(articleid)
        dest.writeInt(chapterid)
        dest.writeString(chaptername)
        dest.writeInt(words)
        dest.writeInt(chaptertype)
        dest.writeString(cover)
        dest.writeTypedList(chapterList)
        dest.writeInt(volNew)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ChapterRequestEntity> {
        /**
         * A null string or list read back becomes empty, matching the non-null defaults of the
         * constructor.
         */
        override fun createFromParcel(source: Parcel): ChapterRequestEntity = ChapterRequestEntity(
            source.readInt(),
            source.readInt(),
            source.readString().orEmpty(),
            source.readInt(),
            source.readInt(),
            source.readString().orEmpty(),
            source.createTypedArrayList(CREATOR).orEmpty(),
            source.readInt()
        )

        override fun newArray(size: Int): Array<ChapterRequestEntity?> = arrayOfNulls(size)
    }
}
