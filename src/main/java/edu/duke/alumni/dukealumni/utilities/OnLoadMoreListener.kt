/*
 * Callback for loading more items, handed an optional ProgressBar.
 */
package edu.duke.alumni.dukealumni.utilities

import android.widget.ProgressBar

interface OnLoadMoreListener {
    fun onLoadMore(progressIndicator: ProgressBar?)
}
