/*
 * Reserves a strip under each item and, after the items are drawn, paints one dot per adapter item
 * across the bottom of the RecyclerView. The dot of the first visible item is dark; without a
 * LinearLayoutManager, item 0 is marked.
 */
package com.obbevel.walkthewall

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a row of dots under the items, one per item, the current one darker.
 */
class CirclePagerIndicatorDecoration : RecyclerView.ItemDecoration() {

    /**
     * System display density turns the dp sizes below into pixels.
     */
    private val density = Resources.getSystem().displayMetrics.density
    private val indicatorHeight = (16 * density).toInt()
    private val radius = 3 * density
    private val spacing = 12 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = indicatorHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        val current = (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        // Centres the row. With 4 items and 24 px spacing on a 1080 px wide view, startX = (1080 -
        // 72) / 2 = 504, so the dots fall at 504, 528, 552 and 576 around 540.
        val startX = (parent.width - spacing * (count - 1)) / 2f
        val y = parent.height - indicatorHeight / 2f
        for (i in 0 until count) {
            paint.color = if (i == current) Color.DKGRAY else Color.LTGRAY
            c.drawCircle(startX + i * spacing, y, radius, paint)
        }
    }
}
