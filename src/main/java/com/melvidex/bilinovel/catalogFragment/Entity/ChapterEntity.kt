/*
 * Parcelable catalog volume passed between screens. writeToParcel writes the six fields in
 * constructor order, and createFromParcel reads them back by position, so the two must change
 * together. Null strings come back as empty, a missing list comes back empty, and each chapter
 * goes through ChapterRequestEntity's own parcel code.
 */
package com.melvidex.bilinovel.catalogFragment.Entity

import android.os.Parcel
import android.os.Parcelable

/**
 * A catalog volume of one book, as the catalog sheet and the detail page show it.
 * title and volumeId read the volume's chaptername and chapterid.
 */
data class ChapterEntity(
    val articleId: Int = 0,
    val chaptername: String = "",
    val cover: String = "",
    val chapterList: List<ChapterRequestEntity> = emptyList(),
    val volNew: Int = 0,
    val chapterid: Int = 0
) : Parcelable {

    val title: String get() = chaptername

    val volumeId: Int get() = chapterid

    /**
     * The write order here must match the constructor arguments in createFromParcel exactly; a
     * swapped Int would be read into the wrong field without any error.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(articleId)
        dest.writeString(chaptername)
        dest.writeString(cover)
        dest.writeTypedList(chapterList)
        dest.writeInt(volNew)
        dest.writeInt(chapterid)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ChapterEntity> {
        override fun createFromParcel(source: Parcel): ChapterEntity = ChapterEntity(
            source.readInt(),
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.createTypedArrayList(ChapterRequestEntity.CREATOR).orEmpty(),
            source.readInt(),
            source.readInt()
        )

        override fun newArray(size: Int): Array<ChapterEntity?> = arrayOfNulls(size)
    }
}
