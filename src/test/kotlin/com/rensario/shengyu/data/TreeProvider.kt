/*
 * Serves one folder in the app's cache as a document tree, so a download can be written through
 * DocumentsContract as into a folder the user picked. Document ids are plain file names in that
 * folder. Each document's display name is its own id, so the tree's root is named "root", which
 * gives the "root/" prefix in the download label.
 */
package com.rensario.shengyu.data

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File

/** A folder the user could pick (a SAF document tree), kept in the app's cache for the download test. */
class TreeProvider : DocumentsProvider() {
    /**
     * Evaluated on every access, so the folder exists before any listing, creation or open.
     */
    private val dir get() = File(context!!.cacheDir, "picked").apply { mkdirs() }

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID))

    /**
     * Every document, the root included, reports its id as its display name.
     */
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DISPLAY_NAME)).apply { addRow(arrayOf(documentId)) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID)).apply { dir.list()?.forEach { addRow(arrayOf(it)) } }

    /**
     * The display name is returned as the new id, so openDocument finds the file under the same
     * name; an existing file of that name is kept rather than replaced.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(dir, displayName).createNewFile()
        return displayName
    }

    /**
     * Only the root counts as a parent, whatever the child id.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String) = parentDocumentId == ROOT

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, documentId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        const val AUTHORITY = "com.rensario.shengyu.test.tree"
        const val ROOT = "root"
        // Builds the same path as dir without a provider instance, for reading the file back in
        // the test.
        fun file(context: android.content.Context, name: String) = File(File(context.cacheDir, "picked"), name)
    }
}
